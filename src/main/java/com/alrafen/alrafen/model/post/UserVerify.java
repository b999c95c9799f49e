/*
 * Holds a method string and, only through the two-argument constructor, a phone number; otherwise
 * phone stays null.
 */
package com.alrafen.alrafen.model.post;

public class UserVerify {

    String method;

    String phone;


    public UserVerify(String method, String phone) {
        this.method = method;
        this.phone = phone;
    }

    public UserVerify(String method) {
        this.method = method;
    }

}
