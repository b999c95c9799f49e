/*
 * Pairs a list of ids with a type string; the constructor and setters replace them, and the class
 * has no getters.
 */
package com.alrafen.alrafen.model;

import java.util.ArrayList;

public class Profiles {

    private ArrayList<String> ids;
    private String type;

    public void setIds(ArrayList<String> ids) {
        this.ids = ids;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Profiles(ArrayList<String> ids, String type) {
        this.ids = ids;
        this.type = type;
    }
}
