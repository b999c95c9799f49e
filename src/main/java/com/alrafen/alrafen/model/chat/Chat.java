/*
 * Groups a status with recent and not-recent chat item lists. The fields are only read here,
 * through getters; nothing in this class assigns them.
 */
package com.alrafen.alrafen.model.chat;

import com.alrafen.alrafen.model.UserStatus;

import java.util.ArrayList;

public class Chat {

	ArrayList<ChatItem> recent;
	ArrayList<ChatItem> notRecent;
	UserStatus status;

	public Chat() {

	}

	public ArrayList<ChatItem> getRecent() {
		return recent;
	}

	public ArrayList<ChatItem> getNotRecent() {
		return notRecent;
	}

	public UserStatus getStatus() {
		return status;
	}

}
