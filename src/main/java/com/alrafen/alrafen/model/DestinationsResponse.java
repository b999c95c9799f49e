/*
 * Holds a place record with id, name, type and address, plus a nested Result whose hits list
 * supplies the destinations.
 */
package com.alrafen.alrafen.model;

import java.util.ArrayList;

public class DestinationsResponse {

  private String id;
  private Result result;

  private String name;
  private String type;

  private Address address;
  private ArrayList<Destination> destinations;

  public Address getAddress () {
    return address;
  }

  public String getId() {
      return id;
  }

  public String getName () {
    return name;
  }

  public String getType() {
    return type;
  }

  public Result getResult () {
    return result;
  }

  public class Result {

    ArrayList<Destination> hits;

    public ArrayList<Destination> getDestinations () {
      return hits;
    }
  }

  /**
   * Reads through result rather than the destinations field, so it needs a non-null result,
   * otherwise a NullPointerException is thrown.
   */
  public ArrayList<Destination> getDestinations() {
    return getResult().getDestinations();
  }
}
