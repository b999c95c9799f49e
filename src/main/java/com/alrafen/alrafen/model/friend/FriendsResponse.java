/*
 * Holds a list of Friends entries, exposed through getFriends.
 */
package com.alrafen.alrafen.model.friend;

import java.util.ArrayList;

public class FriendsResponse {

	ArrayList<Friends> friends;

	public FriendsResponse() {
	}

	public ArrayList<Friends> getFriends() {
		return friends;
	}
}
