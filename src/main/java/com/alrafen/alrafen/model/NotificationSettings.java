/*
 * Holds six notification preference flags, set together by the constructor. SettingsResponse reads
 * these package-private fields directly, since both classes share a package.
 */
package com.alrafen.alrafen.model;

public class NotificationSettings {

    // Settings
    Boolean friendRequestReceived;
    Boolean friendRequestAccepted;
    Boolean chatMessageReceived;
    Boolean wasMentioned;
    Boolean canBeMentioned;
    Boolean interestInPost;

    /**
     * Arguments are boxed Booleans stored as given, so nulls are kept; the SettingsResponse
     * getters then throw when they unbox such a flag.
     */
    public NotificationSettings(Boolean friendRequestReceived, Boolean friendRequestAccepted, Boolean chatMessageReceived, Boolean wasMentioned, Boolean canBeMentioned, Boolean interestInPost) {
        this.friendRequestReceived = friendRequestReceived;
        this.friendRequestAccepted = friendRequestAccepted;
        this.chatMessageReceived = chatMessageReceived;
        this.wasMentioned = wasMentioned;
        this.canBeMentioned = canBeMentioned;
        this.interestInPost = interestInPost;
    }

}
