/*
 * Exposes a nested Results holder with three lists: found users, Friend entries that were not
 * found, and friends; the list getters read straight through results.
 */
package com.alrafen.alrafen.model.post;

import com.alrafen.alrafen.model.User;

import java.util.ArrayList;

public class FindFriendsResponse {

    Results results;

    public Results getResults() {
        return results;
    }

    /**
     * Throws NullPointerException when results is null, as do getNotFound and getFriends.
     */
    public ArrayList<User> getFound() {
        return results.found;
    }

    public ArrayList<Friend> getNotFound() {
        return results.notFound;
    }

    public ArrayList<User> getFriends() {
        return results.friends;
    }

    /**
     * Non-static inner class, so each instance belongs to an enclosing FindFriendsResponse.
     */
    public class Results {
        ArrayList<User> found;
        ArrayList<Friend> notFound;
        ArrayList<User> friends;

    }
}
