/*
 * Carries a version from a ping reply, with a nested comparable three-part version number.
 */
package com.alrafen.alrafen.model;

public class PingResponse {

  Version version;

  public static class Version implements Comparable<Version> {

    String full;
    int major;
    int minor;
    int patch;

    /**
     * Expects exactly three dot-separated integers, and otherwise all parts stay 0. A non-numeric
     * part such as "3-beta" makes parseInt throw NumberFormatException.
     */
    public Version(String full) {
      String[] split = full.split("\\.");
      if (split.length != 3)
        return;
      major = Integer.parseInt(split[0]);
      minor = Integer.parseInt(split[1]);
      patch = Integer.parseInt(split[2]);
    }

    @Override
    public int compareTo(Version o) {
      // Compares numerically by major, then minor, then patch: for 2.10.3 against 2.9.7 the majors
      // are equal and minor 10 > 9, giving 1.
      if (major == o.major) {
        if (minor == o.minor) {
          if (patch == o.patch) {
            return 0;
          } else if (patch <= o.patch) {
            return -1;
          } else {
            return 1;
          }
        } else if (minor <= o.minor) {
          return -1;
        } else {
          return 1;
        }
      } else {
        if (major <= o.major) {
          return -1;
        } else{
          return 1;
        }
      }
    }
  }

  public Version getVersion() {
    return version;
  }
}
