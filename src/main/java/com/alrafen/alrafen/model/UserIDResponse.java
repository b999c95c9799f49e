package com.alrafen.alrafen.model;

import java.util.StringTokenizer;

/**
 * Holds a user id and token; both stay null until assigned, since the constructor sets nothing.
 */
public class UserIDResponse {

	String userId;
	String token;

	public UserIDResponse() {

	}

	public String getUserId() {
		return userId;
	}

	/**
	 * Returns the second '.'-separated segment of the token and overwrites the field with it.
	 * Throws NoSuchElementException if the token has fewer than two segments.
	 */
	public String getToken() {
		StringTokenizer st = new StringTokenizer(token, ".");
		token = st.nextToken();
		token = st.nextToken();
		return token;
	}

}
