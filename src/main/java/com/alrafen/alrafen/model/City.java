/*
 * Pairs a city id with its display name; toString yields that name, so string conversion shows it.
 */
package com.alrafen.alrafen.model;

public class City {
  String id;
  String formattedName;

  public String getId() {
    return id;
  }

  public String getFormattedName() {
    return formattedName;
  }

  @Override
  public String toString() {
    return formattedName;
  }
}
