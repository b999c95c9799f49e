/*
 * Holds a phone number given at construction and has no getters.
 */
package com.alrafen.alrafen.model;

public class UserPhone {

	String phone;

	public UserPhone(String phone) {
		this.phone = phone;
	}

}
