/*
 * Carries three counters for messages, notifications and activities; the constructor sets only the
 * message count, so the other two stay at zero.
 */
package com.alrafen.alrafen.model;

public class Blip {

    int messageCount;
    int notificationCount;
    int activityCount;

    public Blip(int messageCount) {
        this.messageCount = messageCount;
    }

    public int getMessageCount() {
        return messageCount;
    }
    public int getNotificationCount() {
        return notificationCount;
    }
    public int getActivityCount() {
        return activityCount;
    }
}
