/*
 * Holds a list of channel strings, exposed through getChat; nothing here sets it.
 */
package com.alrafen.alrafen.model.chat;

import java.util.ArrayList;

public class GroupChatCheckResponse {

	ArrayList<String> channels;

	public GroupChatCheckResponse() {

	}

	public ArrayList<String> getChat() {
		return channels;
	}
}
