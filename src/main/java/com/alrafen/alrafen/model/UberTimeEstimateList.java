/*
 * Wraps a list of time estimates held in its times field.
 */
package com.alrafen.alrafen.model;

import java.util.List;

public class UberTimeEstimateList {

  List<UberTimeEstimate> times;

  public List<UberTimeEstimate> getTimes() {
    return times;
  }
}
