/*
 * Wraps a list of Profile entries, returned as stored.
 */
package com.alrafen.alrafen.model;

import java.util.ArrayList;

public class ProfilesReponse {

    private ArrayList<Profile> profiles;

    public ArrayList<Profile> getProfiles () {
        return profiles;
    }
}
