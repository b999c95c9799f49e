/*
 * Keeps one socket.io connection inside an Android service and passes incoming chat messages to
 * the NotificationStore singleton. Start intents supply the host, port and channel, and a
 * connection opens only when no socket exists. After connecting, it joins the default profile's
 * room; joinedRooms lets each room be joined once per socket, and disconnectSocket resets both the
 * socket and that record.
 */
package com.alrafen.alrafen.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import com.alrafen.alrafen.model.Message;
import com.alrafen.alrafen.model.UserService;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import io.socket.emitter.Emitter;
import unnamed.NotificationStore;
import io.socket.client.Socket;
import io.socket.client.IO;

public class SocketService extends Service {
  /**
   * Static, so the channel from the latest start intent is shared class-wide; connectSocket
   * appends it after the host and port.
   */
  public static String channelId = "";

  private String baseSocketName;
  private String baseSocketPort;

  private Socket socket = null;
  /**
   * Holds the rooms joined on the current socket; it is emptied whenever the socket is dropped, so
   * a new socket joins them again.
   */
  private ArrayList<String> joinedRooms;

  private final IBinder binder = new LocalBinder();

  @Override
  public IBinder onBind(Intent intent) {
    return binder;
  }

  public class LocalBinder extends Binder {}

  @Override
  public void onCreate() {
    super.onCreate();
    joinedRooms = new ArrayList<>();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // The default start mode is sticky, and a sticky restart delivers a null intent, so the saved
    // address values are kept.
    if (intent != null) {
      baseSocketName = intent.getStringExtra("BASE_SOCKET_NAME");
      baseSocketPort = intent.getStringExtra("BASE_SOCKET_PORT");
      channelId = intent.getStringExtra("CHANNEL_ID");

      // Later start intents still overwrite the extras, but the new values reach the connection
      // only after disconnectSocket has nulled the socket.
      if (socket == null) {
        connectSocket();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    disconnectSocket();
  }

  // ****
  // PUBLIC SOCKETS METHODS
  // ****

  public void disconnectSocket() {
    if (socket != null) {
      Log.d("debug", "SocketIO: Disconnected");
      socket.disconnect();
      socket.off();
    }

    joinedRooms.clear();

    socket = null;
  }

  public void joinRoom(String roomId) {
    // Needs a socket from connectSocket; a room already in joinedRooms is skipped, so repeated
    // calls emit only once.
    if (!joinedRooms.contains(roomId)) {
      socket.emit("joinRoom", roomId);
      joinedRooms.add(roomId);
    }
  }

  // ****
  // PRIVATE SOCKETS METHODS
  // ****

  void handleReceivedEmit(Object emit) {
    Log.d("debug", "SocketIO: Received Emit: " + emit.toString());
    try {
      // Going through toString lets the payload be a JSONObject or a JSON string; a missing
      // message or senderId throws JSONException, and the event is dropped after its stack trace
      // prints.
      JSONObject jsonEmit = new JSONObject(emit.toString());
      String message = jsonEmit.getString("message");
      String profileId = jsonEmit.getString("senderId");
      Message friendsMessage = new Message(false, message, profileId);
      NotificationStore.getInstance().post(friendsMessage);
    } catch (JSONException e) {
      e.printStackTrace();
    }

  }

  void connectSocket() {
    String connectionAddress = baseSocketName;

    if (!baseSocketPort.equals("")) {
      connectionAddress += ":" + baseSocketPort;
    }

    connectionAddress += channelId;

    Log.d("debug", "SocketIO: Connecting new socket at: " + connectionAddress);

    try {
      socket = IO.socket(connectionAddress);
    } catch (URISyntaxException e) {
      e.printStackTrace();
      // On a malformed address the socket stays null, so no listeners are set and no room is
      // joined.
      return;
    }

    socket.on("connect", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        Log.d("debug", "SocketIO: Connected");
      }
    }).on("connect_error", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        Log.d("debug", "SocketIO: Connection Error");
      }
    }).on("disconnect", new Emitter.Listener() {
      @Override
      public void call(Object... args) {
        Log.d("debug", "SocketIO: Disconnected");
      }
    }).on("message", new Emitter.Listener() {
      @Override
      public void call(Object... emit) {
        handleReceivedEmit(emit[0]);
      }
    }).on("broadcastNewPost", new Emitter.Listener() {
      @Override
      public void call(Object... emit) {
        Log.d("debug", "SocketIO: Broadcasting");
      }
    }).on("connection", new Emitter.Listener() {
      @Override
      public void call(Object... emit) {
        JSONObject jsonEmit = (JSONObject)emit[0];
        Log.d("debug", "SocketIO: Connection: " + jsonEmit.toString() );
      }
    }).on("join", new Emitter.Listener() {
      @Override
      public void call(Object... emit) {
        Log.d("debug", "SocketIO: Joining");
      }
    }).on("reconnect", new Emitter.Listener() {
      @Override
      public void call(Object... emit) {
        Log.d("debug", "SocketIO: Reconnecting");
      }
    });

    socket.connect();

    joinRoom(UserService.get().getDefaultProfile().getId());
  }
}
