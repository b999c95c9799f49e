/*
 * Holds a postal address (street line, extra line, postcode, locality and region), exposed only
 * through getters, since nothing in this class sets the fields.
 */
package com.alrafen.alrafen.model;

public class Address {

    private String address;
    private String address_ext;
    private String postcode;
    private String locality;
    private String region;

    public String getAddress() {
        return address;
    }

    public String getAddress_ext() {
        return address_ext;
    }

    public String getPostcode() {
        return postcode;
    }

    public String getLocality() {
        return locality;
    }

    public String getRegion() {
        return region;
    }
}
