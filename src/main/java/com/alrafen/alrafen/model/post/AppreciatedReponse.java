/*
 * Holds a list of profile ids, an appreciated flag and a details string, each readable only
 * through a getter; nothing here assigns them.
 */
package com.alrafen.alrafen.model.post;

import java.util.ArrayList;

public class AppreciatedReponse {

    ArrayList<String> ids;

    /**
     * Returns the ids field under a different name.
     */
    public ArrayList<String> getProfilesIDs() {
        return ids;
    }

    Boolean appreciated;
    String details;

    public Boolean getAppreciated() {
        return appreciated;
    }

    public String getDetails() {
        return details;
    }
}
