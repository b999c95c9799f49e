/*
 * Models a user with personal details, a list of profiles and a checked flag. The first profile
 * counts as default, and the image and user name getters all go through it, returning null when
 * the list is empty. Users sort by their combined first and last name.
 */
package com.alrafen.alrafen.model;

import android.text.TextUtils;

import com.alrafen.alrafen.model.timeline.TimelineItem;

import java.util.ArrayList;

public class User implements Comparable<User> {

    TimelineItem.Status status;
    /**
     * Starts as an empty list, so getDefaultProfile returns null rather than throwing while no
     * profiles are set.
     */
    ArrayList<Profile> profiles = new ArrayList<>();
    /**
     * Boxed and starts false; setChecked may store null.
     */
    Boolean checked = false;

    String gender;
    String name;
    String phone;
    String id;
    String firstLast;
    String birthday;
    City city;
    String email;
    ProfileInfo profileInfo;
    FriendRequest friendRequest;
    UserStatus xStatus;
    String firstName;
    String lastName;
    String profileId;

    public Boolean getChecked() {
        return checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }

    public TimelineItem.Status getStatus() {
        return status;
    }

    /**
     * Stores into xStatus, a field separate from status, so it doesn't change what getStatus
     * returns.
     */
    public void setStatus(UserStatus status) {
        this.xStatus = status;
    }

    public String getGender() {
        return gender;
    }

    public String getEmail() {
        return email;
    }

    public String getPhoneNum() {
        return phone;
    }

    public String getFirstLast() {
        return firstLast;
    }

    public String getName() {
        return name;
    }

    public ProfileInfo getProfileInfo() {
        return profileInfo;
    }

    public FriendRequest getFriendRequest() {
        return friendRequest;
    }

    public String getDefaultImage() {

        Profile defaultProfile = getDefaultProfile();
        if (defaultProfile != null) {
            // Needs the default profile's profileInfo and its cover to be non-null, otherwise
            // NullPointerException is thrown.
            return defaultProfile.getProfileInfo().getProfileImage();
        } else {
            return null;
        }
    }

    public String getDefaultCoverImage() {

        Profile defaultProfile = getDefaultProfile();
        if (defaultProfile != null) {
            return defaultProfile.getProfileInfo().getCoverImage();
        } else {
            return null;
        }
    }


    public String getDefaultCircleImage() {
        Profile defaultProfile = getDefaultProfile();
        if (defaultProfile != null) {
            return defaultProfile.getCircleImage();
        } else {
            return null;
        }
    }

    public ArrayList<Profile> getProfiles() {
        return profiles;
    }

    /**
     * The first profile counts as default; null when there is none.
     */
    public Profile getDefaultProfile() {
        return getProfiles().isEmpty() ? null : getProfiles().get(0);
    }

    public String getUserName() {
        return getDefaultProfile() != null ? getDefaultProfile().getScreenName() : null;
    }

    public String getFullName() {
        // Nulls become the text "null": firstName "Ana" with no lastName gives "Ana null".
        return firstName + " " + lastName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    @Override
    public int compareTo(User user) {
        // getFullName always contains the space, so ordering is a case-sensitive comparison of
        // full names: "Ana Lee" comes before "Bo Ray", and uppercase sorts before lowercase.
        return TextUtils.isEmpty(getFullName()) ? 0 : (getFullName().compareTo(user.getFullName()));
    }

    public String getId() {
        return id;
    }

    public City getCity() {
        return city;
    }

    public String getBirthdayFormatted() {
        return birthday;
    }
}
