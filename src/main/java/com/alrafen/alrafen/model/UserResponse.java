/*
 * Wraps a single User, read through getUser; nothing here assigns it.
 */
package com.alrafen.alrafen.model;

public class UserResponse {

	User user;
	
	public UserResponse(){
		
	}
	
	public User getUser(){
		return user;
	}
}
