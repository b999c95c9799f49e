/*
 * Carries a list of chat channels, exposed through getChat.
 */
package com.alrafen.alrafen.model.chat;

import java.util.ArrayList;

public class ChatResponse {

	ArrayList<ChatItem> channels;

	public ChatResponse() {

	}

	public ArrayList<ChatItem> getChat() {
		return channels;
	}
}
