/*
 * Models one notification with its type, id, message and sender fields, plus a nested Sender
 * carrying profile info and a friend request. NotificationResponse switches on these type
 * constants. Recipient and its Cover are inner classes, so each instance belongs to an enclosing
 * Notification.
 */
package com.alrafen.alrafen.model;

public class Notification {

  /**
   * Each constant is matched exactly, case included, against the type field.
   */
  public static final String FRIEND_REQUEST = "SEND_FRIEND_REQUEST";
  public static final String FRIEND_APPROVED = "ACCEPT_FRIEND_REQUEST";
  public static final String NEW_CHAT_MESSAGE= "message";
  public static final String WHEN_IM_MENTIONED= "WAS_MENTIONED_IN_PLAN";
  public static final String APPRECIATED_PLAN= "PLAN_WAS_APPRECIATED";
  public static final String INTEREST= "joined";
  public static final String STATUS_POSTED= "POST_PROFILE_STATUS";

  String type;
  String id;
  String message;
  String senderId;
  String senderName;

  String senderImage;
  String name;

  Sender sender;

  public class Sender {

    ProfileInfo profileInfo;
    FriendRequest friendRequest;

    public ProfileInfo getProfileInfo (){
      return profileInfo;
    }

    public FriendRequest getFriendRequest () {
      return friendRequest;
    }
  }

  public class Recipient {

    String id;
    String firstLast;
    String userId;
    String notifications;
    Cover cover;

    public String getId() {
      return id;
    }
    public String getFirstLast() {
      return firstLast;
    }
    public String getUserId() {
      return userId;
    }

    public String getNotifications() {
      return notifications;
    }
    public Cover getCover() {
      return cover;
    }

    public class Cover {

      String profileImage;

      public String getProfileImage() {
        return profileImage;
      }
    }
  }

  public String getSenderId() {
    return senderId;
  }

  public String getSenderName() {
    return senderName;
  }

  public String getSenderImage() {
    return senderImage;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public String getId() {
    return id;
  }

  public String getMessage() {
    return message;
  }

  public Sender getSender() {
    return sender;
  }

  /**
   * Turns the sender image path into its round variant: "u/7.jpeg" becomes "u/7_round.png". Every
   * ".jpeg" occurrence is replaced; a path without one comes back unchanged, and a null
   * senderImage throws NullPointerException.
   */
  public String getCircleImage() {
    return senderImage.replace(".jpeg", "_round.png");
  }

}
