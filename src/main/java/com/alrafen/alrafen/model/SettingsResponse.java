/*
 * Wraps NotificationSettings and exposes each flag through its own getter, reading the settings'
 * package-private fields directly.
 */
package com.alrafen.alrafen.model;

public class SettingsResponse {

    NotificationSettings notificationSettings;

    public NotificationSettings getNotificationSettings() {
        return notificationSettings;
    }


    // Settings
    public Boolean getFriendRequestReceived() {
        // Each getter unboxes and then reboxes its flag, so a null notificationSettings or a null
        // flag throws NullPointerException rather than returning null.
        return notificationSettings.friendRequestReceived.booleanValue();
    }
    public Boolean getFriendRequestAccepted() {
        return notificationSettings.friendRequestAccepted.booleanValue();
    }
    public Boolean getChatMessageReceived() {
        return notificationSettings.chatMessageReceived.booleanValue();
    }
    public Boolean getwasMentioned() {
        return notificationSettings.wasMentioned.booleanValue();
    }
    public Boolean getCanBeMentioned() {
        return notificationSettings.canBeMentioned.booleanValue();
    }
    public Boolean getInterestInPost() {
        return notificationSettings.interestInPost.booleanValue();
    }
}
