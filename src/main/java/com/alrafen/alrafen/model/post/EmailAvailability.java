/*
 * Wraps a single email string, assigned only in the constructor and without a getter.
 */
package com.alrafen.alrafen.model.post;

public class EmailAvailability {

    String email;

    public EmailAvailability(String email) {
        this.email = email;
    }
}
