/*
 * Part of the stub backend: the plan state enums, plans with their members' states, appreciation
 * and tags, the feed ("scene") and profile pages built from them, and the place search, place
 * lookup and ride time estimate routes that answer from Places.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import stub.StubBackend.Account;

final class Plans {

  /**
   * The moods a plan's creator picks (statusId), as UserStatus reads them; the post screen lists
   * those other than 14 to 18 (PostActivity.loadStatuses).
   */
  static final JsonArray CREATORS = array(
      mood("1", "Chilling", "7ED321", "4A90E2", 90),
      mood("2", "Hungry", "F5A623", "D0021B", 180),
      mood("14", "Up For Anything", "F5A623", "F8E71C", 45),
      mood("15", "Looking To", "4A90E2", "50E3C2", 90),
      mood("16", "Going", "9115A7", "D0021B", 135));

  /** A member's states on a plan (Joined.type), as PlanDetails names them. */
  static final JsonArray MEMBERS = array(
      mood("-4", "Departed", "9B9B9B", "4A4A4A", 90),
      mood("-2", "Not Going", "D0021B", "9B9B9B", 90),
      mood("0", "No Relation", "FFFFFF", "9B9B9B", 90),
      mood("1", "Interested", "4A90E2", "50E3C2", 90),
      mood("2", "Going", "7ED321", "417505", 90),
      mood("3", "On My Way", "F5A623", "7ED321", 90),
      mood("4", "Here", "9115A7", "7ED321", 90));

  static final class Plan {
    String id;
    String creator;
    String statusId;
    String body;
    String image;
    String destination;
    long sent;
    JsonElement tags = new JsonArray();
    JsonElement mentions = new JsonArray();
    JsonElement cities = new JsonArray();
    JsonElement neighborhoods = new JsonArray();
    /** Member profile id to state. */
    final Map<String, Integer> states = new LinkedHashMap<>();
    final Set<String> appreciated = new LinkedHashSet<>();
  }

  final StubBackend b;
  final Map<String, Plan> plans = new LinkedHashMap<>();
  /** Tags used in plans, by lower-case text. */
  final Map<String, String> tags = new TreeMap<>();

  Plans(StubBackend b) {
    this.b = b;
    routes();
  }

  static JsonObject mood(String id, String text, String start, String end, int angle) {
    return StubBackend.obj("id", id, "mood", text, "startColor", start, "endColor", end, "angle", angle, "opacity", 1.0);
  }

  static JsonArray array(JsonObject... items) {
    JsonArray a = new JsonArray();
    for (JsonObject o : items) {
      a.add(o);
    }
    return a;
  }

  static JsonObject find(JsonArray enums, String id) {
    for (JsonElement e : enums) {
      if (e.getAsJsonObject().get("id").getAsString().equals(id)) {
        return e.getAsJsonObject();
      }
    }
    return null;
  }

  /** The profile's newest plan, or null. */
  Plan current(Account a) {
    Plan newest = null;
    for (Plan p : plans.values()) {
      newest = p.creator.equals(a.profileId) ? p : newest;
    }
    return newest;
  }

  int state(Plan p, Account viewer) {
    Integer s = viewer == null ? null : p.states.get(viewer.profileId);
    return s == null ? 0 : s;
  }

  List<Account> joined(Plan p) {
    List<Account> out = new ArrayList<>();
    for (Map.Entry<String, Integer> e : p.states.entrySet()) {
      if (e.getValue() > 0) {
        out.add(b.byProfile(e.getKey()));
      }
    }
    return out;
  }

  /** A feed item (NewTimelineItem); state is the viewer's own. */
  JsonObject itemJson(Plan p, Account viewer, String type) {
    JsonArray states = new JsonArray();
    for (Map.Entry<String, Integer> e : p.states.entrySet()) {
      states.add(StubBackend.obj("member", e.getKey(), "state", e.getValue()));
    }
    return StubBackend.obj("type", type, "id", p.id, "creator", p.creator, "destination", p.destination,
        "body", p.body, "image", p.image, "datesent", p.sent, "created", p.sent, "mood", Integer.parseInt(p.statusId),
        "state", state(p, viewer), "states", states, "tags", p.tags, "mentions", p.mentions);
  }

  /** A plan as a profile's status (TimelineItem.Status); interested is 1 when the viewer joined it. */
  JsonObject statusJson(Plan p, Account viewer) {
    JsonObject m = find(CREATORS, p.statusId);
    return StubBackend.obj("id", p.id, "moodId", p.statusId, "moodText", m.get("mood"), "text", p.body,
        "dateSent", String.valueOf(p.sent), "timeAgo", StubBackend.ago(p.sent), "image", p.image,
        "numberInterested", joined(p).size(), "interested", state(p, viewer) > 0 ? 1 : 0,
        "cities", p.cities, "freeFormNeighborhoods", p.neighborhoods, "startColor", m.get("startColor"),
        "endColor", m.get("endColor"), "angle", m.get("angle"), "opacity", m.get("opacity"),
        "tags", p.tags, "mentions", p.mentions);
  }

  List<Plan> newestFirst() {
    List<Plan> list = new ArrayList<>(plans.values());
    Collections.reverse(list);
    return list;
  }

  /** My newest plan as "self" and my friends' plans as "other", newest first, sent at or after since. */
  JsonObject scene(Account me, long since) {
    JsonObject out = new JsonObject();
    JsonArray active = new JsonArray();
    for (Plan p : newestFirst()) {
      if (p.sent < since) {
        continue;
      }
      if (p.creator.equals(me.profileId)) {
        if (!out.has("self")) {
          out.add("self", itemJson(p, me, "self"));
        }
      } else if (b.friends.areFriends(me, b.byProfile(p.creator))) {
        active.add(itemJson(p, me, "other"));
      }
    }
    out.add("active", active);
    return out;
  }

  /** Fills a plan from a SendNewPost body; returns an error message or null. */
  String apply(Plan p, StubBackend.Call c) {
    String statusId = c.str("statusId");
    if (statusId != null && find(CREATORS, statusId) == null || p.statusId == null && statusId == null) {
      return "Unknown mood.";
    }
    String body = c.str("body");
    if (p.body == null && (body == null || body.trim().isEmpty())) {
      return "A plan needs some text.";
    }
    String destination = c.str("destination");
    if (destination != null && Places.byId(destination) == null) {
      return "Unknown place.";
    }
    String image = c.str("imageData") == null ? p.image : b.storeImage(p.id, c.str("imageData"));
    if (c.str("imageData") != null && image == null) {
      return "The image is not base64 data.";
    }
    p.image = image;
    p.statusId = statusId != null ? statusId : p.statusId;
    p.body = body != null ? body : p.body;
    p.destination = destination != null ? destination : p.destination;
    p.cities = c.body.has("cities") ? c.body.get("cities") : p.cities;
    p.neighborhoods = c.body.has("freeFormNeighborhoods") ? c.body.get("freeFormNeighborhoods") : p.neighborhoods;
    if (c.body.has("tags")) {
      p.tags = c.body.get("tags");
      for (JsonElement t : p.tags.getAsJsonArray()) {
        String tag = t.getAsJsonObject().get("id").getAsString();
        tags.putIfAbsent(tag.toLowerCase(Locale.US), tag);
      }
    }
    if (c.body.has("mentions")) {
      Set<String> before = new LinkedHashSet<>();
      for (JsonElement m : p.mentions.getAsJsonArray()) {
        before.add(m.getAsJsonObject().get("id").getAsString());
      }
      p.mentions = c.body.get("mentions");
      for (JsonElement m : p.mentions.getAsJsonArray()) {
        Account to = b.byProfile(m.getAsJsonObject().get("id").getAsString());
        if (to != null && to != c.me && before.add(to.profileId)) {
          b.note(to, "WAS_MENTIONED_IN_PLAN", c.me, p.id);
        }
      }
    }
    return null;
  }

  /** Sets a member's state; a new positive state tells the owner (notification and push). */
  void join(Plan p, Account me, int state) {
    Integer old = p.states.put(me.profileId, state);
    if (state > 0 && (old == null || old <= 0)) {
      Account owner = b.byProfile(p.creator);
      b.note(owner, "joined", me, p.id);
      b.push(owner, "interest", me, "planId", p.id);
    }
  }

  JsonArray profiles(Iterable<Account> list, Account viewer) {
    JsonArray out = new JsonArray();
    for (Account a : list) {
      out.add(b.profileJson(a, viewer));
    }
    return out;
  }

  void routes() {
    b.route("GET", "/v1/enums/plans/states/creators", false, c -> b.json(StubBackend.obj("statuses", CREATORS)));
    b.route("GET", "/v1/enums/plans/states/members", false, c -> b.json(StubBackend.obj("states", MEMBERS)));

    b.route("POST", "/v1/plan", true, c -> {
      Plan p = new Plan();
      p.id = b.nextId();
      p.creator = c.me.profileId;
      p.sent = StubBackend.now();
      String error = apply(p, c);
      if (error != null) {
        b.images.remove(p.id);
        return b.error(400, error);
      }
      plans.put(p.id, p);
      return b.json(StubBackend.obj("id", p.id));
    });

    b.route("PUT", "/v1/plan/([^/]+)", true, c -> {
      Plan p = plans.get(c.group(1));
      if (p == null || !p.creator.equals(c.me.profileId)) {
        return p == null ? b.error(404, "No such plan.") : b.error(403, "Not your plan.");
      }
      String error = apply(p, c);
      return error != null ? b.error(400, error) : b.json(StubBackend.obj("id", p.id));
    });

    b.route("DELETE", "/v1/plan/([^/]+)", true, c -> {
      Plan p = plans.get(c.group(1));
      if (p == null || !p.creator.equals(c.me.profileId)) {
        return p == null ? b.error(404, "No such plan.") : b.error(403, "Not your plan.");
      }
      plans.remove(p.id);
      b.images.remove(p.id);
      return b.ok();
    });

    b.route("GET", "/v1/bourbon/scene", true, c ->
        b.json(scene(c.me, c.query("now") == null ? 0 : Long.parseLong(c.query("now")))));

    b.route("GET", "/v1/profile/([^/]+)/scene", true, c ->
        StubBackend.mine(c, 1) ? b.json(scene(c.me, 0)) : b.error(403, "Not your profile."));

    b.route("GET", "/v1/profile/([^/]+)/home", true, c -> {
      Account a = b.byProfile(c.group(1));
      if (a == null) {
        return b.error(404, "No such profile.");
      }
      JsonArray statuses = new JsonArray();
      for (Plan p : newestFirst()) {
        if (p.creator.equals(a.profileId)) {
          statuses.add(statusJson(p, c.me));
        }
      }
      return b.json(StubBackend.obj("statuses", statuses));
    });

    b.route("GET", "/v1/profile/([^/]+)", true, c -> {
      Account a = b.byProfile(c.group(1));
      return a == null ? b.error(404, "No such profile.") : b.json(StubBackend.obj("profile", b.profileJson(a, c.me)));
    });

    b.route("POST", "/v1/profiles", true, c -> {
      List<Account> list = new ArrayList<>();
      JsonElement ids = c.body.get("ids");
      if (ids != null && ids.isJsonArray()) {
        for (JsonElement id : ids.getAsJsonArray()) {
          Account a = b.byProfile(id.getAsString());
          if (a != null) {
            list.add(a);
          }
        }
      }
      return b.json(StubBackend.obj("profiles", profiles(list, c.me)));
    });

    // My state on someone's plan.
    b.route("PUT", "/v1/plan/([^/]+)/joined", true, c -> {
      Plan p = plans.get(c.group(1));
      JsonElement type = c.body.get("type");
      if (p == null) {
        return b.error(404, "No such plan.");
      }
      if (p.creator.equals(c.me.profileId)) {
        return b.error(403, "You cannot join your own plan.");
      }
      if (type == null || find(MEMBERS, type.getAsString()) == null) {
        return b.error(400, "Unknown state.");
      }
      join(p, c.me, type.getAsInt());
      return b.ok();
    });

    b.route("DELETE", "/v1/plan/([^/]+)/joined", true, c -> {
      Plan p = plans.get(c.group(1));
      if (p == null) {
        return b.error(404, "No such plan.");
      }
      p.states.remove(c.me.profileId);
      return b.ok();
    });

    // The owner sees who appreciated the plan, others whether they did.
    b.route("GET", "/v1/plan/([^/]+)/appreciated", true, c -> {
      Plan p = plans.get(c.group(1));
      if (p == null) {
        return b.error(404, "No such plan.");
      }
      if (p.creator.equals(c.me.profileId)) {
        JsonArray ids = new JsonArray();
        p.appreciated.forEach(ids::add);
        return b.json(StubBackend.obj("ids", ids));
      }
      return b.json(StubBackend.obj("appreciated", p.appreciated.contains(c.me.profileId)));
    });

    b.route("PUT", "/v1/plan/([^/]+)/appreciated", true, c -> {
      Plan p = plans.get(c.group(1));
      if (p == null) {
        return b.error(404, "No such plan.");
      }
      if (p.creator.equals(c.me.profileId)) {
        return b.error(403, "You cannot appreciate your own plan.");
      }
      if (p.appreciated.add(c.me.profileId)) {
        b.note(b.byProfile(p.creator), "PLAN_WAS_APPRECIATED", c.me, p.id);
      }
      return b.ok();
    });

    b.route("DELETE", "/v1/plan/([^/]+)/appreciated", true, c -> {
      Plan p = plans.get(c.group(1));
      if (p == null) {
        return b.error(404, "No such plan.");
      }
      p.appreciated.remove(c.me.profileId);
      return b.ok();
    });

    // Who joined a plan; joining (as interested) and leaving someone's plan.
    b.route("GET", "/v1/profile/([^/]+)/status/([^/]+)/interested", true, c -> {
      Plan p = plans.get(c.group(2));
      return p == null ? b.error(404, "No such plan.") : b.json(StubBackend.obj("interested", profiles(joined(p), c.me)));
    });

    b.route("PUT", "/v1/profile/([^/]+)/status/([^/]+)/interested", true, c -> {
      Plan p = plans.get(c.group(2));
      if (p == null || !StubBackend.mine(c, 1) || p.creator.equals(c.me.profileId)) {
        return p == null ? b.error(404, "No such plan.") : b.error(403, "You cannot join this plan.");
      }
      if (state(p, c.me) <= 0) {
        join(p, c.me, 1);
      }
      return b.ok();
    });

    b.route("DELETE", "/v1/profile/([^/]+)/status/([^/]+)/interested", true, c -> {
      Plan p = plans.get(c.group(2));
      if (p == null || !StubBackend.mine(c, 1)) {
        return p == null ? b.error(404, "No such plan.") : b.error(403, "Not your profile.");
      }
      p.states.remove(c.me.profileId);
      return b.ok();
    });

    b.route("GET", "/v1/tags", true, c -> {
      String q = c.query("q") == null ? "" : c.query("q").replace("#", "").trim().toLowerCase(Locale.US);
      JsonArray out = new JsonArray();
      for (Map.Entry<String, String> t : tags.entrySet()) {
        if (t.getKey().startsWith(q)) {
          out.add(t.getValue());
        }
      }
      return b.json(StubBackend.obj("tags", out));
    });

    // The search host: places nearest first, filtered by q.
    b.route("GET", "/places", false, c -> {
      String q = c.query("q") == null ? "" : c.query("q").trim().toLowerCase(Locale.US);
      List<JsonObject> found = c.query("lat") == null || c.query("lon") == null ? Places.PLACES
          : Places.nearest(Places.PLACES, Double.parseDouble(c.query("lat")), Double.parseDouble(c.query("lon")));
      JsonArray hits = new JsonArray();
      for (JsonObject p : found) {
        if ((p.get("name").getAsString() + " " + p.get("address").getAsString()).toLowerCase(Locale.US).contains(q)) {
          hits.add(StubBackend.obj("_id", p.get("_id"), "name", p.get("name"), "address", p.get("address")));
        }
      }
      return b.json(StubBackend.obj("result", StubBackend.obj("hits", hits)));
    });

    b.route("GET", "/destination/([^/]+)", false, c -> {
      JsonObject p = Places.byId(c.group(1));
      return p == null ? b.error(404, "No such place.") : b.json(StubBackend.obj("id", p.get("_id"), "name", p.get("name"),
          "type", "place", "address", StubBackend.obj("address", p.get("street"), "postcode", p.get("postcode"),
              "locality", p.get("locality"), "region", p.get("region"))));
    });

    // The ride service's pickup time: a car drives at 30 km/h from the nearest place, plus a minute.
    b.route("GET", "/v1/estimates/time", false, c -> {
      // Any server_token is accepted here, as long as one is sent, unlike the real ride service,
      // which refuses a token it does not know. The answer also names a single product, wherever
      // the start is.
      if (c.query("server_token") == null || c.query("start_latitude") == null || c.query("start_longitude") == null) {
        return b.error(400, "A server token and a start position are needed.");
      }
      double lat = Double.parseDouble(c.query("start_latitude"));
      double lon = Double.parseDouble(c.query("start_longitude"));
      JsonObject nearest = Places.nearest(Places.PLACES, lat, lon).get(0);
      double km = Places.km(lat, lon, nearest.get("lat").getAsDouble(), nearest.get("lon").getAsDouble());
      int seconds = 60 + (int) Math.round(km / 30 * 3600);
      JsonArray times = new JsonArray();
      times.add(StubBackend.obj("product_id", "ride", "display_name", "Ride", "localized_display_name", "Ride",
          "estimate", seconds));
      return b.json(StubBackend.obj("times", times));
    });
  }
}
