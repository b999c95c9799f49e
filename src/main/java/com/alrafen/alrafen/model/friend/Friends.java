/*
 * Describes a friend entry with a profile, relationship flags and a nested list of friends.
 */
package com.alrafen.alrafen.model.friend;

import com.alrafen.alrafen.model.Profile;

import java.util.ArrayList;

public class Friends {

    String firstLast;
    Profile profile;
    Boolean isPending;
    Boolean isAccepted;
    Boolean isRevoked;
    String direction;
    ArrayList<FriendsItem> friends;

    public Friends() {
    }

    public ArrayList<FriendsItem> getAll() {
        return friends;
    }

    public Profile getProfile() {
        return profile;
    }

    /**
     * Reads the name from profile and ignores the firstLast field; throws NullPointerException if
     * profile is null.
     */
    public String getFirstLast() {
        return profile.getFirstlast();
    }

    /**
     * Unboxing the Boolean throws NullPointerException when the flag is null; the two getters
     * below behave the same way.
     */
    public boolean getIsPending() {
        return isPending;
    }

    public boolean getIsAccepted() {
        return isAccepted;
    }

    public boolean getIsRevoked() {
        return isRevoked;
    }

}
