/*
 * Holds the user id, email and active flag that LoginResponse decodes from a login token.
 */
package com.alrafen.alrafen.model;

public class LoginData {

  String userId;
  String email;
  boolean isActive;

  public String getEmail() {
      return email;
  }

  public String getUserId () {
      return userId;
  }

  public boolean isActive() {
      return isActive;
  }
}
