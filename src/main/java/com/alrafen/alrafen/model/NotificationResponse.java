/*
 * Wraps the notifications list and hands out a new list built by switching on each notification's
 * type.
 */
package com.alrafen.alrafen.model;

import java.util.ArrayList;

public class NotificationResponse {

    ArrayList<Notification> notifications;

    /**
     * Every branch, including default, adds the notification, so the result is a new list holding
     * all stored notifications in their original order; changes to it leave the stored list
     * untouched.
     */
    public ArrayList<Notification> getNotifications () {

        ArrayList<Notification> filteredNotifications = new ArrayList<Notification>();
        for (Notification notification: notifications) {

            // Each type must be non-null, because a switch on a null String throws
            // NullPointerException. A null notifications list also throws when iterated.
            switch (notification.getType()) {
                case Notification.FRIEND_REQUEST:
                    filteredNotifications.add(notification);
                    break;
                case Notification.FRIEND_APPROVED:
                    filteredNotifications.add(notification);
                    break;
                case Notification.NEW_CHAT_MESSAGE:
                    filteredNotifications.add(notification);
                    break;
                case Notification.WHEN_IM_MENTIONED:
                    filteredNotifications.add(notification);
                    break;
                case Notification.APPRECIATED_PLAN:
                    filteredNotifications.add(notification);
                    break;
                case Notification.INTEREST:
                    filteredNotifications.add(notification);
                    break;
                default:
                    filteredNotifications.add(notification);
                    break;
            }
        }
       return filteredNotifications;
    }
}
