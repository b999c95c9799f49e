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
	 * Returns the second '.'-separated segment of the token; the field keeps the whole token.
	 * Throws NoSuchElementException if the token has fewer than two segments.
	 */
	public String getToken() {
		StringTokenizer st = new StringTokenizer(token, ".");
		st.nextToken();
		return st.nextToken();
	}

}
