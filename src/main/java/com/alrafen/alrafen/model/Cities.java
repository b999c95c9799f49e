/*
 * Wraps a list of City entries, which the getter returns as the stored list itself.
 */
package com.alrafen.alrafen.model;

import java.util.ArrayList;

public class Cities {
    ArrayList<City> cities;

    public ArrayList<City> getCities() {
        return cities;
    }
}
