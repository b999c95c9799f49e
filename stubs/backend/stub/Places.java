/*
 * Part of the stub backend: the cities and places its search routes look in, and the lookups
 * (by name, nearest to a position, distance).
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class Places {

  static final List<JsonObject> CITIES = Arrays.asList(
      city("1", "San Francisco, CA", 37.7749, -122.4194),
      city("2", "Oakland, CA", 37.8044, -122.2712),
      city("3", "New York, NY", 40.7128, -74.0060),
      city("4", "Brooklyn, NY", 40.6782, -73.9442),
      city("5", "Chicago, IL", 41.8781, -87.6298));

  static final List<JsonObject> PLACES = Arrays.asList(
      place("p1", "Ferry Building", "1 Ferry Building", "San Francisco", "CA", "94111", 37.7955, -122.3937),
      place("p2", "Dolores Park", "Dolores St & 19th St", "San Francisco", "CA", "94114", 37.7596, -122.4269),
      place("p3", "Lake Merritt", "568 Bellevue Ave", "Oakland", "CA", "94610", 37.8024, -122.2585),
      place("p4", "Bryant Park", "42nd St & 6th Ave", "New York", "NY", "10018", 40.7536, -73.9832),
      place("p5", "Millennium Park", "201 E Randolph St", "Chicago", "IL", "60602", 41.8826, -87.6226));

  private Places() {
  }

  static JsonObject city(String id, String name, double lat, double lon) {
    return StubBackend.obj("id", id, "formattedName", name, "lat", lat, "lon", lon);
  }

  static JsonObject place(String id, String name, String address, String locality, String region,
      String postcode, double lat, double lon) {
    return StubBackend.obj("_id", id, "name", name, "address", address + ", " + locality,
        "locality", locality, "region", region, "postcode", postcode, "street", address, "lat", lat, "lon", lon);
  }

  static JsonArray citiesNamed(String input) {
    JsonArray out = new JsonArray();
    for (JsonObject c : CITIES) {
      if (c.get("formattedName").getAsString().toLowerCase(Locale.US).startsWith(input.trim().toLowerCase(Locale.US))) {
        out.add(StubBackend.obj("id", c.get("id"), "formattedName", c.get("formattedName")));
      }
    }
    return out;
  }

  /** "lat,lon" gives the cities nearest first. */
  static JsonArray nearestCities(String latLon) {
    String[] parts = latLon.split(",");
    JsonArray out = new JsonArray();
    for (JsonObject c : nearest(CITIES, Double.parseDouble(parts[0]), Double.parseDouble(parts[1]))) {
      out.add(StubBackend.obj("id", c.get("id"), "formattedName", c.get("formattedName")));
    }
    return out;
  }

  static List<JsonObject> nearest(List<JsonObject> all, double lat, double lon) {
    List<JsonObject> sorted = new ArrayList<>(all);
    sorted.sort(Comparator.comparingDouble(o -> Math.hypot(o.get("lat").getAsDouble() - lat, o.get("lon").getAsDouble() - lon)));
    return sorted;
  }

  /** Great-circle distance in kilometres. */
  static double km(double lat1, double lon1, double lat2, double lon2) {
    double dLat = Math.toRadians(lat2 - lat1);
    double dLon = Math.toRadians(lon2 - lon1);
    double h = Math.pow(Math.sin(dLat / 2), 2)
        + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
    return 6371 * 2 * Math.asin(Math.sqrt(h));
  }

  static JsonObject byId(String id) {
    for (JsonObject p : PLACES) {
      if (p.get("_id").getAsString().equals(id)) {
        return p;
      }
    }
    return null;
  }
}
