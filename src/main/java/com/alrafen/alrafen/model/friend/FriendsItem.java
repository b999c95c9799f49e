/*
 * Wraps one Profile, returned by getFriend; nothing here sets it.
 */
package com.alrafen.alrafen.model.friend;

import com.alrafen.alrafen.model.Profile;

public class FriendsItem {

	Profile profile;

	public FriendsItem() {
	}

	public Profile getFriend() {
		return profile;
	}
}
