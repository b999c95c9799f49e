/*
 * Each list is a static field shared by the whole process, and it is public, so it can also be
 * changed without its helpers. The getters return the live list rather than a copy, and clear
 * empties it in place, so everyone holding a reference sees the same contents. Nothing here is
 * saved; entries last until cleared or until the process ends.
 */
package unnamed;

import java.util.ArrayList;

/**
 * Static in-memory lists of the pushes received: chat messages, friend requests, accepted requests
 * and interested people.
 */
public class ItemStore {

    public static ArrayList<ChatMessage> messages = new ArrayList<>();

    public static ArrayList<ChatMessage> getMessages() {
        return messages;
    }
    public static void addMessage(ChatMessage chatMessage) {
        messages.add(chatMessage);
    }
    public static void clearMessages() {
        messages.clear();
    }


    /**
     * Friend requests are kept as Interest values, and accepted requests, below, as Category
     * values.
     */
    public static ArrayList<Interest> friendRequests = new ArrayList<>();

    public static ArrayList<Interest> getFriendRequests() {
        return friendRequests;
    }
    public static void addFriendRequest(Interest friendRequest) {
        friendRequests.add(friendRequest);
    }
    public static void clearFriendRequests() {
        friendRequests.clear();
    }


    public static ArrayList<Category> acceptedRequests = new ArrayList<>();

    public static ArrayList<Category> getAcceptedRequests() {
        return acceptedRequests;
    }
    public static void addAcceptedRequest(Category acceptedRequest) {
        acceptedRequests.add(acceptedRequest);
    }
    public static void clearAcceptedRequests() {
        acceptedRequests.clear();
    }


    public static ArrayList<Hobby> interested = new ArrayList<>();

    public static ArrayList<Hobby> getInterested() {
        return interested;
    }
    public static void addInterested(Hobby interestedPush) {
        interested.add(interestedPush);
    }
    public static void clearInterested() {
        interested.clear();
    }

}
