/*
 * Wraps a single token string set once by the constructor.
 */
package com.alrafen.alrafen.model;

public class GCMToken {

    String token;

    public GCMToken(String token) {
        this.token = token;
    }
}
