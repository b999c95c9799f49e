/*
 * Wraps a single id string set once by the constructor.
 */
package com.alrafen.alrafen.model;

public class RegistrationID {

    String id;

    public RegistrationID(String id) {
        this.id = id;
    }
}
