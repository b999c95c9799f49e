/*
 * Bundles a chat name, its creator and the invited list, all fixed by the constructor, with no
 * getters.
 */
package com.alrafen.alrafen.model;

import java.util.ArrayList;

public class GroupChat {

    String name;
    String creator;
    ArrayList<String> invited;

    public GroupChat(String name, String creator, ArrayList<String> invited) {
        this.name = name;
        this.creator = creator;
        this.invited = invited;
    }
}
