/*
 * Carries a list of subscriber strings, kept as the exact list passed to the constructor.
 */
package com.alrafen.alrafen.model;

import java.util.ArrayList;

public class GCMSubscriber {

    ArrayList<String> subscribers;

    public GCMSubscriber(ArrayList<String> subscribers) {
        this.subscribers = subscribers;
    }
}
