/*
 * Fills one contact field from a Type and an input string: EMAIL stores it in email with method
 * "email", and PHONE stores it in phone with method "sms".
 */
package com.alrafen.alrafen.model.post;

public class ForgotPassword {

    String method;

    public enum Type {
        EMAIL, PHONE, NONE
    }


    String email;
    String phone;

    /**
     * A null type throws NullPointerException at the switch.
     */
    public ForgotPassword(Type type, String input) {
        switch (type) {
            case EMAIL:
                method = "email";
                email = input;
                break;
            case PHONE:
                method = "sms";
                phone = input;
                break;
            // NONE leaves method, email and phone all null.
            default:
                break;
        }
    }

}
