/*
 * Part of the stub backend: chat channels (one per pair of friends, and groups), their messages
 * and unread counts, and the realtime websocket that sends each new message to the channel's open
 * sockets as {"message": {"body", "senderId"}} (and to socket.io, SocketIo.java).
 */
package stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import stub.StubBackend.Account;
import stub.StubBackend.Note;

final class Chats {

  static final class Channel {
    String id;
    String type;
    String name;
    long time;
    /** Raised by each new message, so that channels sort newest first within one second. */
    int touched;
    final List<String> members = new ArrayList<>();
    /** {senderId, body, time}, oldest first. */
    final List<JsonObject> messages = new ArrayList<>();
    final Map<String, Integer> unread = new HashMap<>();
  }

  /** An open realtime socket of a member on a channel. */
  static final class Socket {
    String channel;
    String profileId;
    WebSocket ws;
  }

  final StubBackend b;
  final Map<String, Channel> channels = new LinkedHashMap<>();
  final List<Socket> sockets = Collections.synchronizedList(new ArrayList<Socket>());

  Chats(StubBackend b) {
    this.b = b;
    routes();
  }

  Channel create(String type, String name, Set<String> members) {
    Channel ch = new Channel();
    ch.id = b.nextId();
    ch.type = type;
    ch.name = name;
    ch.time = StubBackend.now();
    ch.members.addAll(members);
    channels.put(ch.id, ch);
    return ch;
  }

  Channel findFriendChannel(String p, String q) {
    for (Channel ch : channels.values()) {
      if ("friend".equals(ch.type) && ch.members.contains(p) && ch.members.contains(q)) {
        return ch;
      }
    }
    return null;
  }

  /** The pair's channel, made on first friendship and kept for a later one. */
  Channel friendChannel(String p, String q) {
    Channel ch = findFriendChannel(p, q);
    return ch != null ? ch : create("friend", null, new HashSet<>(Arrays.asList(p, q)));
  }

  /** Closes every open socket, for a reset. */
  void closeAll() {
    synchronized (sockets) {
      for (Socket s : sockets) {
        s.ws.close(1001, "reset");
      }
      sockets.clear();
    }
  }

  int unread(Account a) {
    int n = 0;
    for (Channel ch : channels.values()) {
      n += ch.unread.getOrDefault(a.profileId, 0);
    }
    return n;
  }

  int listeners(String channel) {
    int n = 0;
    synchronized (sockets) {
      for (Socket s : sockets) {
        n += s.channel.equals(channel) ? 1 : 0;
      }
    }
    return n;
  }

  /** The first other member: the friend of a friend channel, or one of a group. */
  Account other(Channel ch, Account me) {
    for (String m : ch.members) {
      if (!m.equals(me.profileId)) {
        return b.byProfile(m);
      }
    }
    return me;
  }

  long lastActivity(Channel ch) {
    return ch.messages.isEmpty() ? ch.time : ch.messages.get(ch.messages.size() - 1).get("time").getAsLong();
  }

  JsonObject itemJson(Channel ch, Account me) {
    Account other = other(ch, me);
    JsonObject last = ch.messages.isEmpty() ? null : ch.messages.get(ch.messages.size() - 1);
    return StubBackend.obj("id", ch.id, "channelType", ch.type, "title", "friend".equals(ch.type) ? other.firstLast() : ch.name,
        "lastMessage", last == null ? null : last.get("body"), "timeAgoText", last == null ? null : StubBackend.ago(lastActivity(ch)),
        "unread", String.valueOf(ch.unread.getOrDefault(me.profileId, 0)), "profile", b.profileJson(other, me));
  }

  void post(Channel ch, Account me, String body) {
    ch.messages.add(StubBackend.obj("senderId", me.profileId, "body", body, "time", StubBackend.now()));
    ch.touched = ++b.seq;
    String frame = StubBackend.obj("message", StubBackend.obj("body", body, "senderId", me.profileId)).toString();
    List<Socket> open;
    synchronized (sockets) {
      open = new ArrayList<>(sockets);
    }
    for (Socket s : open) {
      if (s.channel.equals(ch.id) && !s.profileId.equals(me.profileId)) {
        s.ws.send(frame);
      }
    }
    b.socketIo.post(ch, me, body);
    for (String m : ch.members) {
      Account to = b.byProfile(m);
      if (to == me) {
        continue;
      }
      ch.unread.merge(m, 1, Integer::sum);
      b.push(to, "message", me, "message", body, "channelId", ch.id);
      boolean noted = false;
      for (Note n : b.notes) {
        noted |= n.type.equals("message") && n.to.equals(m) && n.from.equals(me.profileId);
      }
      if (!noted) {
        b.note(to, "message", me, ch.id);
      }
    }
  }

  void routes() {
    b.route("GET", "/v1/profile/([^/]+)/channels", true, c -> {
      if (!StubBackend.mine(c, 1)) {
        return b.error(403, "Not your profile.");
      }
      List<Channel> mine = new ArrayList<>();
      for (Channel ch : channels.values()) {
        if (ch.members.contains(c.me.profileId)) {
          mine.add(ch);
        }
      }
      mine.sort((x, y) -> lastActivity(y) != lastActivity(x) ? Long.compare(lastActivity(y), lastActivity(x)) : Integer.compare(y.touched, x.touched));
      JsonArray out = new JsonArray();
      for (Channel ch : mine) {
        out.add(itemJson(ch, c.me));
      }
      return b.json(StubBackend.obj("channels", out));
    });

    // History of a channel, or of the channel with a friend; reading it clears my unread count.
    b.route("GET", "/v1/profile/([^/]+)/chat/([^/]+)", true, c -> {
      Channel ch = channels.get(c.group(2));
      if (ch == null) {
        ch = findFriendChannel(c.me.profileId, c.group(2));
      }
      if (!StubBackend.mine(c, 1) || ch == null || !ch.members.contains(c.me.profileId)) {
        return b.error(404, "No such conversation.");
      }
      ch.unread.remove(c.me.profileId);
      JsonArray chats = new JsonArray();
      for (JsonObject m : ch.messages) {
        chats.add(StubBackend.obj("self", m.get("senderId").getAsString().equals(c.me.profileId),
            "body", m.get("body"), "senderId", m.get("senderId")));
      }
      JsonArray profiles = new JsonArray();
      for (String m : ch.members) {
        if (!m.equals(c.me.profileId)) {
          profiles.add(b.profileJson(b.byProfile(m), c.me));
        }
      }
      return b.json(StubBackend.obj("chats", chats, "profiles", profiles));
    });

    // Direct to a friend (recipient) or to a channel I am in (channelId).
    b.route("POST", "/v1/chat", true, c -> {
      String body = c.str("message");
      if (body == null || body.isEmpty() || c.str("sender") != null && !c.str("sender").equals(c.me.profileId)) {
        return b.error(400, "No message.");
      }
      Channel ch;
      if (c.str("recipient") != null) {
        Account to = b.byProfile(c.str("recipient"));
        ch = to != null && b.friends.areFriends(c.me, to) ? findFriendChannel(c.me.profileId, to.profileId) : null;
      } else {
        ch = c.str("channelId") == null ? null : channels.get(c.str("channelId"));
      }
      if (ch == null || !ch.members.contains(c.me.profileId)) {
        return b.error(403, "You cannot write to this conversation.");
      }
      post(ch, c.me, body);
      return b.ok();
    });

    b.route("POST", "/v1/groupchat", true, c -> {
      JsonElement invited = c.body.get("invited");
      if (!c.me.profileId.equals(c.str("creator")) || invited == null || !invited.isJsonArray()) {
        return b.error(400, "A group needs its creator and the invited profiles.");
      }
      Set<String> members = new HashSet<>();
      members.add(c.me.profileId);
      for (JsonElement id : invited.getAsJsonArray()) {
        if (b.byProfile(id.getAsString()) == null) {
          return b.error(404, "No such profile.");
        }
        members.add(id.getAsString());
      }
      return b.json(StubBackend.obj("channel", create("group", c.str("name"), members).id));
    });

    // My group channels whose members are exactly the given profiles.
    b.route("POST", "/v1/groupchat/check", true, c -> {
      Set<String> wanted = new HashSet<>();
      JsonElement profiles = c.body.get("profiles");
      if (profiles != null && profiles.isJsonArray()) {
        profiles.getAsJsonArray().forEach(e -> wanted.add(e.getAsString()));
      }
      JsonArray out = new JsonArray();
      for (Channel ch : channels.values()) {
        if ("group".equals(ch.type) && ch.members.contains(c.me.profileId) && new HashSet<>(ch.members).equals(wanted)) {
          out.add(ch.id);
        }
      }
      return b.json(StubBackend.obj("channels", out));
    });

    // The realtime socket (port 8080) of a channel member.
    b.route("GET", "/realtime/message/([^/]+)", false, c -> {
      Channel ch = channels.get(c.group(1));
      if (c.me == null) {
        return b.error(401, "Not signed in.");
      }
      if (ch == null || !ch.members.contains(c.me.profileId)) {
        return b.error(403, "Not a member of this channel.");
      }
      final Socket s = new Socket();
      s.channel = ch.id;
      s.profileId = c.me.profileId;
      return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
          s.ws = webSocket;
          sockets.add(s);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
          sockets.remove(s);
          webSocket.close(1000, null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
          sockets.remove(s);
        }
      });
    });
  }
}
