/*
 * Gathers first and last name, email, city, birthday, gender and password for one registration,
 * all set in the constructor.
 */
package com.alrafen.alrafen.model.post;

public class UserRegister {

    String firstName;
    String lastName;
    String email;
    String city;
    String birthday,gender;

    String password;

    /**
     * Takes password before gender, unlike the field order.
     */
    public UserRegister(String firstName, String lastName, String email, String city, String birthday, String password, String gender) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.city = city;
        this.birthday = birthday;
        this.password = password;
        this.gender = gender;
    }
}
