/*
 * Plain holder of a place's id, name and address; the id's accessors are named get_id and setid.
 */
package com.alrafen.alrafen.model;

/**
 * A place from the search host's hits.
 */
public class Destination {

  String _id;
  String name;
  String address;

  public String get_id() {
    return _id;
  }

  public void setid(String id) {
    this._id = id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getAddress() {
    return address;
  }

  public void setAddress(String address) {
    this.address = address;
  }
}
