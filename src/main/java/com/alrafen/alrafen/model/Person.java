/*
 * Holds a chat member's name, e-mail, gender, photo and profile. Because it is Serializable,
 * serializing a Person whose profile is non-null also requires Profile to be serializable.
 */
package com.alrafen.alrafen.model;

import java.io.Serializable;

/**
 * A chat member shown as a token in the recipients field.
 */
public class Person implements Serializable {

  String name;
  String email;
  String gender;
  String photoUrl;
  String profileId;
  Profile profile;

  /**
   * Leaves every field null.
   */
  public Person() {
  }

  public Person(String name, String email) {
    this.name = name;
    this.email = email;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setGender(String gender) {
    this.gender = gender;
  }

  public void setPhotoUrl(String photoUrl) {
    this.photoUrl = photoUrl;
  }

  public void setProfileId(String profileId) {
    this.profileId = profileId;
  }

  public Profile getProfile() {
    return profile;
  }

  public void setProfile(Profile profile) {
    this.profile = profile;
  }

  /**
   * The name, which removing a token matches against the members' full names.
   */
  @Override
  public String toString() {
    // Returns null when no name was set.
    return name;
  }
}
