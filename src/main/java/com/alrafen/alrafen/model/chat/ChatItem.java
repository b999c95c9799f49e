/*
 * Describes one chat channel: its id and type, its messages, the other person's profile, the
 * unread count as text, and display strings for the title, last message and time. Every field is
 * read through a getter, and nothing in this class assigns them. The nested ChatFriend and
 * ChatMessage types describe the shape of the friend and message entries.
 */
package com.alrafen.alrafen.model.chat;

import com.alrafen.alrafen.model.Profile;

import java.util.ArrayList;

public class ChatItem {

	/**
	 * As a non-static inner class, each instance holds a reference to an enclosing ChatItem.
	 */
	public class ChatFriend {
		Profile friend;

	}

	public class ChatMessage {
		String body;

		public String getBody() {
			return body;
		}

	}

	public static final String STATUS_PENDING = "pending";

	String id;
	String channelType;

	ArrayList<ChatMessage> messages;
	ChatFriend friend;
	Profile profile;

	int messagesCount;

	boolean useFriend;

	String unread;
	boolean hasRecentActivity;

	String friendStatus;

	String lastMessage;

	String timeAgoText;

	String title;

	String lastSentText;
	String lastReceivedText;

	public String getTitle() {
		return title;
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public String getLastSentText() {
		return lastSentText;
	}

	public String getLastReceivedText() {
		return lastReceivedText;
	}

	public String getUnread() {
		return unread;
	}

	public String getId() {
		return id;
	}

	public String getChannelType() {
		return channelType;
	}

	/**
	 * Returns the profile field, not the nested ChatFriend held in friend.
	 */
	public Profile getFriend() {
		return profile;
	}

	public String getFriendStatus() {
		return friendStatus;
	}

	public int getMessagesCount() {
		return messagesCount;
	}

	public ArrayList<ChatMessage> getMessages() {
		return messages;
	}

	public boolean hasRecentActivity() {
		return hasRecentActivity;
	}

	public String getTimeAgo() {
		return timeAgoText;
	}
}
