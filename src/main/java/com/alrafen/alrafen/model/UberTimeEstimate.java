/*
 * Holds one time estimate with a product id and display names; the snake_case fields are exposed
 * through camelCase getters.
 */
package com.alrafen.alrafen.model;

public class UberTimeEstimate {

  int estimate;
  String localized_display_name;
  String product_id;
  String display_name;

  public String getProductId() {
    return product_id;
  }

  public String getLocalizedDisplayName() {
    return localized_display_name;
  }

  public String getDisplayName() {
    return display_name;
  }

  public int getEstimate() {
    return estimate;
  }
}
