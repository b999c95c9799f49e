/*
 * Wraps a single Profile, returned by its getter.
 */
package com.alrafen.alrafen.model;

public class ProfileResponse {

    Profile profile;

    public Profile getProfile() {
        return profile;
    }
}
