/*
 * Holds a Boolean autopost flag and an int type, both set by the constructor and changeable
 * through setters whose names use IsAutopost rather than autopost.
 */
package com.alrafen.alrafen.model.post;

public class Joined {
    public Boolean getIsAutopost() {
        return autopost;
    }

    public void setIsAutopost(Boolean autopost) {
        this.autopost = autopost;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Boxed, so getIsAutopost returns null when null was passed in.
     */
    Boolean autopost;
    int type;


    public Joined(Boolean autopost, int type) {
        this.autopost = autopost;
        this.type = type;
    }
}
