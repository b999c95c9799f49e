/*
 * Part of the stub backend: the socket.io server (netty-socketio) that the app's SocketService
 * connects to, on the API host's address and a port of its own. Each chat channel is a namespace,
 * "/<channel id>"; a client joins a room with the "joinRoom" event (the app joins its profile id),
 * and each new message of a channel goes to the rooms of its other members as a "message" event
 * {"message", "senderId"}.
 */
package stub;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIONamespace;
import com.corundumstudio.socketio.SocketIOServer;

import java.util.LinkedHashMap;
import java.util.Map;

import stub.StubBackend.Account;

public final class SocketIo {

  public static final int PORT = 3000;

  final SocketIOServer server;

  SocketIo(StubBackend b, String host) {
    Configuration config = new Configuration();
    config.setHostname(host);
    config.setPort(PORT);
    config.getSocketConfig().setReuseAddress(true);
    // Each handshake opens the namespaces of the chat channels that exist by then.
    config.setAuthorizationListener(data -> {
      synchronized (b) {
        for (String id : b.chats.channels.keySet()) {
          channel(id);
        }
      }
      return true;
    });
    server = new SocketIOServer(config);
    server.start();
  }

  synchronized SocketIONamespace channel(String id) {
    SocketIONamespace ns = server.getNamespace("/" + id);
    if (ns == null) {
      ns = server.addNamespace("/" + id);
      ns.addEventListener("joinRoom", String.class, (client, room, ack) -> client.joinRoom(room));
    }
    return ns;
  }

  void post(Chats.Channel ch, Account from, String body) {
    Map<String, String> event = new LinkedHashMap<>();
    event.put("message", body);
    event.put("senderId", from.profileId);
    for (String m : ch.members) {
      if (!m.equals(from.profileId)) {
        channel(ch.id).getRoomOperations(m).sendEvent("message", event);
      }
    }
  }

  /** How many clients are in a profile's room on a channel (tests wait for the app's). */
  public int joined(String channelId, String profileId) {
    return channel(channelId).getRoomOperations(profileId).getClients().size();
  }
}
