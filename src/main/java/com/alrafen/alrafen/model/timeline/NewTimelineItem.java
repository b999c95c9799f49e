/*
 * Holds one timeline entry: type, id, creator, member, destination, body and image strings, three
 * Long timestamps, int state and mood, and lists of States, tags and mentions. Only destination,
 * mood and state have setters; every other field is private and read-only through getters.
 */
package com.alrafen.alrafen.model.timeline;

import com.alrafen.alrafen.model.HashTag;
import com.alrafen.alrafen.model.Mention;

import java.util.ArrayList;

public class NewTimelineItem {

    private String type,id,creator,destination,body,image,member;
    /**
     * Boxed Long, so these getters can return null when no value was set, while state and mood
     * default to 0.
     */
    private Long datesent,created,expires;
    private int state,mood;
    /**
     * Each States entry pairs a member string with its own state integer.
     */
    private ArrayList<States> states;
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

    public Long getDatesent() {
        return datesent;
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

    public int getState() {
        return state;
    }

    public String getImage() {
        return image;
    }

    public String getDestination() {
        return destination;
    }

    public ArrayList<HashTag> getTags() {
        return tags;
    }

    public ArrayList<Mention> getMentions() {
        return mentions;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }
    public ArrayList<States> getStates(){
        return states;
    }

    public void setMood(int mood) {
        this.mood = mood;
    }

    public void setState(int state) {
        this.state = state;
    }

    public Long getCreated() {
        return created;
    }

    public String getMember() {
        return member;
    }
}
