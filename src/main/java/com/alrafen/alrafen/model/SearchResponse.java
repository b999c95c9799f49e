/*
 * Wraps a list of Profile entries held in its users field.
 */
package com.alrafen.alrafen.model;

import java.util.ArrayList;

public class SearchResponse {

    ArrayList<Profile> users;

    public ArrayList<Profile> getUsers() {
        return users;
    }
}
