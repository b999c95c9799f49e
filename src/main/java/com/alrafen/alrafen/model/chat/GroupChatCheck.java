/*
 * Wraps a list of profile strings given at construction; it has no getters.
 */
package com.alrafen.alrafen.model.chat;

import java.util.ArrayList;

public class GroupChatCheck {

	ArrayList<String> profiles;

	public GroupChatCheck(ArrayList<String> profiles) {
		this.profiles = profiles;
	}

}
