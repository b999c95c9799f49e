/*
 * Pairs a profile id with a list of Friend entries, both set only by the constructor, which keeps
 * the caller's list reference.
 */
package com.alrafen.alrafen.model.post;

import java.util.ArrayList;

public class FindFriends {

    public FindFriends(String profileId, ArrayList<Friend> friends) {
        this.profileId = profileId;
        this.friends = friends;
    }

    String profileId;
    ArrayList<Friend> friends;

}
