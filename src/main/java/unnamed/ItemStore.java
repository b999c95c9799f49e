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


    public static ArrayList<FriendRequestPush> friendRequests = new ArrayList<>();

    public static ArrayList<FriendRequestPush> getFriendRequests() {
        return friendRequests;
    }
    public static void addFriendRequest(FriendRequestPush friendRequest) {
        friendRequests.add(friendRequest);
    }
    public static void clearFriendRequests() {
        friendRequests.clear();
    }


    public static ArrayList<FriendAcceptedPush> acceptedRequests = new ArrayList<>();

    public static ArrayList<FriendAcceptedPush> getAcceptedRequests() {
        return acceptedRequests;
    }
    public static void addAcceptedRequest(FriendAcceptedPush acceptedRequest) {
        acceptedRequests.add(acceptedRequest);
    }
    public static void clearAcceptedRequests() {
        acceptedRequests.clear();
    }


    public static ArrayList<InterestedPush> interested = new ArrayList<>();

    public static ArrayList<InterestedPush> getInterested() {
        return interested;
    }
    public static void addInterested(InterestedPush interestedPush) {
        interested.add(interestedPush);
    }
    public static void clearInterested() {
        interested.clear();
    }

}
