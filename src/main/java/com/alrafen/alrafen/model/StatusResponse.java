/*
 * Holds two separate UserStatus lists, statuses and states, each returned as stored by its own
 * getter.
 */
package com.alrafen.alrafen.model;

import java.util.ArrayList;

public class StatusResponse {

    private ArrayList<UserStatus> statuses;
    private ArrayList<UserStatus> states;

    public ArrayList<UserStatus> getStatuses() {
        return statuses;
    }
    public ArrayList<UserStatus> getStates() { return  states; }
}
