/*
 * Request body with the login identifier and password, both fixed at construction.
 */
package com.alrafen.alrafen.model.post;

public class UserLogin {

    /**
     * An e-mail address or a phone number.
     */
    String email;
    String password;

    public UserLogin(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
