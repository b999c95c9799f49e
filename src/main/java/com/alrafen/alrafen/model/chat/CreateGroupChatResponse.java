/*
 * Holds one channel string, read through getChannel; nothing here sets it.
 */
package com.alrafen.alrafen.model.chat;

public class CreateGroupChatResponse {

	String channel;

	public CreateGroupChatResponse() {

	}

	public String getChannel() {
		return channel;
	}

}
