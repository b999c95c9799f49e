/*
 * Models one profile with ids, names, friendship data, status, counters, and nested ProfileInfo
 * and User objects. Equality and hashing rest on the profileInfo id, and the circle image is
 * derived from the profile image path.
 */
package com.alrafen.alrafen.model;

import com.google.gson.annotations.SerializedName;
import com.alrafen.alrafen.model.timeline.TimelineItem;

import java.io.Serializable;

public class Profile implements Serializable {

  String id;
  String areFriends;
  FriendRequest friendRequest;
  TimelineItem.Status status;
  ProfileInfo profileInfo;
  User user;
  String friendRequestId;
  String name;
  String lastMessage;
  String timeAgo;
  String screenName;
  String firstLast;
  String type;
  String direction;
  /**
   * Gson maps the JSON key "default", a reserved Java word, onto this field.
   */
  @SerializedName("default")
  boolean defaultProfile;
  int notifications;
  int messages;
  int activities;

  public ProfileInfo getProfileInfo() {
    return profileInfo;
  }

  public String getLastMessage() {
    return lastMessage;
  }

  public String getScreenName() {
    return screenName;
  }

  public String getFirstlast() {
    return firstLast;
  }

  public String getTimeAgo() {
    return timeAgo;
  }

  public String getType() {
    return type;
  }

  public String getDirection() {
    return direction;
  }

  public void setDirection(String direction) {
    this.direction = direction;
  }

  public boolean isDefaultProfile() {
    return defaultProfile;
  }

  public int getNotifications() {
    return notifications;
  }

  public int getMessages() {
    return messages;
  }

  public int getActivities() {
    return activities;
  }

  public String getId() {
    return id;
  }

  public FriendRequest getFriendRequest() {
    return friendRequest;
  }

  /**
   * Needs a non-null profileInfo. "p/3.jpeg" becomes "p/3_round.png"; a null image is returned as
   * null.
   */
  public String getCircleImage() {
    String profileImage = getProfileInfo().getProfileImage();
    if (profileImage != null) {
      return profileImage.replace(".jpeg", "_round.png");
    } else {
      return profileImage;
    }
  }

  public void setAreFriends(String areFriends) {
    this.areFriends = areFriends;
  }

  public TimelineItem.Status getStatus() {
    return status;
  }

  public User getUser() {
    return user;
  }

  public String getFriendRequestId() {
    return friendRequestId;
  }

  public String getName() {
    return name;
  }

  /**
   * Returns null when no User is attached, and otherwise that user's first-last name.
   */
  public String getUserName() {
    return user != null ? user.getFirstLast() : null;
  }

  public String getAreFriends() {
    return areFriends;
  }

  /**
   * Profiles are the same person when their profileInfo ids match; chat members are deduplicated
   * this way.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // With no profileInfo or a null id the key is null, so such a profile equals only itself.
    return o instanceof Profile && getProfileKey() != null
        && getProfileKey().equals(((Profile) o).getProfileKey());
  }

  @Override
  public int hashCode() {
    // Matches equals: equal keys give equal hashes, and every null-key profile hashes to 0.
    return getProfileKey() != null ? getProfileKey().hashCode() : 0;
  }

  /**
   * Reads the profileInfo id, not the top-level id field, so two profiles with different top-level
   * ids but the same profileInfo id are equal.
   */
  private String getProfileKey() {
    return profileInfo != null ? profileInfo.getProfileId() : null;
  }
}
