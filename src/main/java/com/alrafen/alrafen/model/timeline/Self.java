/*
 * Holds one post record: type, id, creator, body, Long timestamps, int state and mood, tags,
 * mentions and an Appreciated value. All fields are private and only readable through getters.
 */
package com.alrafen.alrafen.model.timeline;

import com.alrafen.alrafen.model.HashTag;
import com.alrafen.alrafen.model.Mention;

import java.util.ArrayList;

public class Self {

    private String type,id,creator,body;
    /**
     * Boxed Long, so getDateSent and getExpires can return null, whereas state and mood default to
     * 0.
     */
    private Long dateSent,expires;
    private int state,mood;
    private Appreciated appreciated;
    private ArrayList<HashTag> tags;
    private ArrayList<Mention> mentions;

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getCreator() {
        return creator;
    }

    public Long getDateSent() {
        return dateSent;
    }

    public Long getExpires() {
        return expires;
    }

    public int getMood() {
        return mood;
    }

    public String getBody() {
        return body;
    }

    /**
     * Returns the Appreciated object, which may be null.
     */
    public Appreciated getAppreciated() {
        return appreciated;
    }

    public int getState() {
        return state;
    }

    public ArrayList<HashTag> getTags() {
        return tags;
    }

    public ArrayList<Mention> getMentions() {
        return mentions;
    }

    /**
     * Package-private, non-static inner class with no getters, so code outside this package cannot
     * name the type getAppreciated returns, and its ids and type are not readable through any
     * accessor.
     */
    class Appreciated {
        ArrayList<String> ids;
        String type;

    }
}
