/*
 * Holds a password and its confirmation side by side; nothing here checks that they match.
 */
package com.alrafen.alrafen.model.post;

public class PasswordReset {

    String password;
    String confirmPassword;

    public PasswordReset(String password, String confirmPassword) {
        this.password = password;
        this.confirmPassword = confirmPassword;
    }
}
