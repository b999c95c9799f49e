/*
 * Exposes a list of Profile entries, readable only through its getter.
 */
package com.alrafen.alrafen.model.timeline;

import com.alrafen.alrafen.model.Profile;

import java.util.ArrayList;

public class InterestedResponse {
    ArrayList<Profile> interested;

    public ArrayList<Profile> getInterested() {
        return interested;
    }
}
