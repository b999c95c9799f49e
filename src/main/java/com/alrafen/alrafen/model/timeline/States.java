/*
 * Pairs a member string with an int state; both private and read-only.
 */
package com.alrafen.alrafen.model.timeline;

public class States {
    public int getState() {
        return state;
    }

    private int state;

    public String getMember() {
        return member;
    }

    private String member;


}
