/*
 * Pairs a list of messages, read from the chats field, with a list of profiles.
 */
package com.alrafen.alrafen.model;

import java.util.ArrayList;

public class MessageResponse {

    ArrayList<Message> chats;
    ArrayList<Profile> profiles;

    public ArrayList<Message> getMessages() {
        return chats;
    }

    public ArrayList<Profile> getProfiles() {
        return profiles;
    }
}
