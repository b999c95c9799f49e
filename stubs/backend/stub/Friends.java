/*
 * Part of the stub backend: friend requests and friendships, people search, finding friends among
 * phone contacts, and the notification list of each profile.
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import stub.StubBackend.Account;
import stub.StubBackend.Note;

final class Friends {

  /** A request from one profile to another; accepting it makes them friends with a chat channel. */
  static final class Request {
    String id;
    String from;
    String to;
    boolean accepted;
    String channel;
  }

  final StubBackend b;
  final List<Request> requests = new ArrayList<>();

  Friends(StubBackend b) {
    this.b = b;
    routes();
  }

  Request between(String p, String q) {
    for (Request r : requests) {
      if (r.from.equals(p) && r.to.equals(q) || r.from.equals(q) && r.to.equals(p)) {
        return r;
      }
    }
    return null;
  }

  boolean areFriends(Account a, Account c) {
    Request r = between(a.profileId, c.profileId);
    return r != null && r.accepted;
  }

  /** The request as the viewer, one of its two ends, sees it; flags all false for none. */
  JsonObject requestJson(Request r, Account viewer) {
    if (r == null) {
      return StubBackend.obj("pending", false, "accepted", false, "revoked", false);
    }
    return StubBackend.obj("id", r.id, "pending", !r.accepted, "accepted", r.accepted, "revoked", false,
        "channel", r.channel, "direction", r.from.equals(viewer.profileId) ? "outgoing" : "incoming");
  }

  /** A phone contact's match: the same e-mail, or phone numbers whose last digits agree. */
  Account byContact(JsonObject contact, Account me) {
    String email = contact.has("email") ? contact.get("email").getAsString() : null;
    String phone = contact.has("phone") ? contact.get("phone").getAsString().replaceAll("[^0-9]", "") : "";
    for (Account a : b.accounts.values()) {
      String digits = a.phone == null ? "" : a.phone.replaceAll("[^0-9]", "");
      boolean phoneMatch = Math.min(phone.length(), digits.length()) >= 7 && (phone.endsWith(digits) || digits.endsWith(phone));
      if (a != me && (email != null && email.equalsIgnoreCase(a.email) || phoneMatch)) {
        return a;
      }
    }
    return null;
  }

  /** Another user as the viewer sees them (User), with their profile info and friend request. */
  JsonObject userJson(Account a, Account viewer) {
    JsonObject profile = b.profileJson(a, viewer);
    JsonArray profiles = new JsonArray();
    profiles.add(profile);
    return StubBackend.obj("id", a.id, "firstName", a.firstName, "lastName", a.lastName, "firstLast", a.firstLast(),
        "name", a.firstLast(), "gender", a.gender, "profileId", a.profileId, "profileInfo", profile.get("profileInfo"),
        "friendRequest", profile.get("friendRequest"), "profiles", profiles);
  }

  void routes() {
    b.route("GET", "/v1/search/users", true, c -> {
      String q = c.query("q") == null ? "" : c.query("q").trim().toLowerCase(Locale.US);
      JsonArray users = new JsonArray();
      for (Account a : b.accounts.values()) {
        if (!q.isEmpty() && a.firstLast().toLowerCase(Locale.US).contains(q)) {
          users.add(b.profileJson(a, c.me));
        }
      }
      return b.json(StubBackend.obj("users", users));
    });

    // My friend requests, accepted and pending, sent and received.
    b.route("GET", "/v1/profile/([^/]+)/friends", true, c -> {
      if (!StubBackend.mine(c, 1)) {
        return b.error(403, "Not your profile.");
      }
      JsonArray list = new JsonArray();
      for (Request r : requests) {
        if (r.from.equals(c.me.profileId) || r.to.equals(c.me.profileId)) {
          Account other = b.byProfile(r.from.equals(c.me.profileId) ? r.to : r.from);
          list.add(StubBackend.obj("profile", b.profileJson(other, c.me), "firstLast", other.firstLast(),
              "isPending", !r.accepted, "isAccepted", r.accepted, "isRevoked", false,
              "direction", r.from.equals(c.me.profileId) ? "outgoing" : "incoming"));
        }
      }
      return b.json(StubBackend.obj("friends", list));
    });

    // Phone contacts: users not yet friends, contacts who are no users, and friends.
    b.route("POST", "/v1/profile/([^/]+)/friends", true, c -> {
      JsonElement contacts = c.body.get("friends");
      if (!StubBackend.mine(c, 1) || contacts == null || !contacts.isJsonArray()) {
        return b.error(400, "No contacts.");
      }
      JsonArray found = new JsonArray();
      JsonArray notFound = new JsonArray();
      JsonArray friends = new JsonArray();
      Set<Account> seen = new LinkedHashSet<>();
      for (JsonElement e : contacts.getAsJsonArray()) {
        Account a = byContact(e.getAsJsonObject(), c.me);
        if (a == null) {
          notFound.add(e);
        } else if (seen.add(a)) {
          (areFriends(c.me, a) ? friends : found).add(userJson(a, c.me));
        }
      }
      return b.json(StubBackend.obj("results", StubBackend.obj("found", found, "notFound", notFound, "friends", friends)));
    });

    b.route("POST", "/v1/profile/([^/]+)/friend", true, c -> {
      JsonElement ids = c.body.get("friendId");
      if (!StubBackend.mine(c, 1) || ids == null || !ids.isJsonArray()) {
        return b.error(400, "No profiles.");
      }
      List<Account> to = new ArrayList<>();
      for (JsonElement id : ids.getAsJsonArray()) {
        Account a = b.byProfile(id.getAsString());
        if (a == null || a == c.me) {
          return b.error(a == null ? 404 : 400, a == null ? "No such profile." : "You cannot befriend yourself.");
        }
        to.add(a);
      }
      for (Account a : to) {
        if (between(c.me.profileId, a.profileId) == null) {
          Request r = new Request();
          r.id = b.nextId();
          r.from = c.me.profileId;
          r.to = a.profileId;
          requests.add(r);
          b.note(a, "SEND_FRIEND_REQUEST", c.me, r.id);
          b.push(a, "friendRequest", c.me);
        }
      }
      return b.ok();
    });

    // Accept: only the recipient; the pair gets a chat channel.
    b.route("PUT", "/v1/profile/([^/]+)/friend/([^/]+)", true, c -> {
      Request r = byId(c.group(2));
      if (r == null || !StubBackend.mine(c, 1) || !r.to.equals(c.me.profileId) || r.accepted) {
        return r == null ? b.error(404, "No such friend request.") : b.error(403, "You cannot accept this request.");
      }
      r.accepted = true;
      r.channel = b.chats.friendChannel(r.from, r.to).id;
      forget(r);
      Account sender = b.byProfile(r.from);
      b.note(sender, "ACCEPT_FRIEND_REQUEST", c.me, r.id);
      b.push(sender, "friendAccepted", c.me);
      return b.ok();
    });

    // Decline, cancel or unfriend.
    b.route("DELETE", "/v1/profile/([^/]+)/friend/([^/]+)", true, c -> {
      Request r = byId(c.group(2));
      if (r == null || !StubBackend.mine(c, 1) || !r.to.equals(c.me.profileId) && !r.from.equals(c.me.profileId)) {
        return r == null ? b.error(404, "No such friend request.") : b.error(403, "Not your friend request.");
      }
      requests.remove(r);
      forget(r);
      return b.ok();
    });

    b.route("GET", "/v1/profile/([^/]+)/notification", true, c -> {
      if (!StubBackend.mine(c, 1)) {
        return b.error(403, "Not your profile.");
      }
      List<JsonObject> list = new ArrayList<>();
      for (Note n : b.notes) {
        if (n.to.equals(c.me.profileId)) {
          Account from = b.byProfile(n.from);
          JsonObject p = b.profileJson(from, c.me);
          list.add(StubBackend.obj("id", n.id, "type", n.type, "senderId", from.profileId, "senderName", from.firstLast(),
              "senderImage", from.image, "name", from.firstLast(),
              "sender", StubBackend.obj("profileInfo", p.get("profileInfo"), "friendRequest", p.get("friendRequest"))));
        }
      }
      Collections.reverse(list);
      JsonArray out = new JsonArray();
      list.forEach(out::add);
      return b.json(StubBackend.obj("notifications", out));
    });

    b.route("DELETE", "/v1/profile/([^/]+)/notification/([^/]+)", true, c -> {
      for (Note n : b.notes) {
        if (n.id.equals(c.group(2)) && n.to.equals(c.me.profileId) && StubBackend.mine(c, 1)) {
          b.notes.remove(n);
          return b.ok();
        }
      }
      return b.error(404, "No such notification.");
    });
  }

  Request byId(String id) {
    for (Request r : requests) {
      if (r.id.equals(id)) {
        return r;
      }
    }
    return null;
  }

  /** Drops the notifications about a request that is answered or gone. */
  void forget(Request r) {
    b.notes.removeIf(n -> r.id.equals(n.ref));
  }
}
