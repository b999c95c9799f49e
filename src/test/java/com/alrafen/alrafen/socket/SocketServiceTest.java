/*
 * Follows one chat message from the backend's REST route to an open chat screen over the realtime
 * socket. Bob and Ann become friends on a fresh stub backend, and one message is sent before Ann
 * opens the chat, so its history shows one item. Then SocketService joins the friends' channel,
 * and a second message must appear as item two. ChatActivity.initialProfile is static and the
 * signed-in user is app-wide, so both are set here before the activity is built.
 */
package com.alrafen.alrafen.socket;

import static com.alrafen.alrafen.Backend.befriend;
import static com.alrafen.alrafen.Backend.user;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.chat.ChatActivity;
import com.alrafen.alrafen.model.Message;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.UserService;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import stub.SocketIo;
import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private StubBackend stub;

  /**
   * Reads a string field of a user object from the backend helpers; a missing key makes get return
   * null, and the call then throws a NullPointerException.
   */
  private static String id(JsonObject u, String key) {
    return u.get(key).getAsString();
  }

  /**
   * Posts through the backend's chat route with the sender's token, naming both ends by profile
   * id, as the app's chat screen does.
   */
  private static void say(JsonObject from, JsonObject to, String text) throws Exception {
    JsonObject message = new JsonObject();
    message.addProperty("sender", id(from, "profileId"));
    message.addProperty("recipient", id(to, "profileId"));
    message.addProperty("message", text);
    Backend.call("POST", "chat", id(from, "token"), message);
  }

  @Test
  public void messageEventToMyRoomShowsInTheOpenChat() throws Exception {
    stub = Backend.fresh();
    // Clears any signed-in user left from before, so that only Ann's sign-in below is in effect.
    UserService.removeLoggedInUser();
    JsonObject ann = user(stub, "Ann", "4155550101");
    JsonObject bob = user(stub, "Bob", "4155550102");
    befriend(bob, ann);
    // Takes the first entry of Ann's channel list as the friends' channel; its id names the socket
    // room the service joins below.
    String channel = Backend.call("GET", "profile/" + id(ann, "profileId") + "/channels", id(ann, "token"), null)
        .getAsJsonArray("channels").get(0).getAsJsonObject().get("id").getAsString();
    // Sent before the chat opens, so the history loaded at setup already holds one message.
    say(bob, ann, "Hello");
    Backend.signIn(ann);
    // Ann opens her chat with Bob, as his profile's chat button does.
    ChatActivity.initialProfile = new Gson().fromJson(Backend.call("GET", "profile/" + id(bob, "profileId"), id(ann, "token"), null)
        .get("profile"), Profile.class);
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, new Intent(RuntimeEnvironment.getApplication(), ChatActivity.class)
        .putExtra("PROFILE_ID", id(bob, "profileId")).putExtra("USER_NAME", "Bob Tester")).setup().get();
    ListView list = chat.findViewById(R.id.chatList);
    // Waits for the history to fill the list before the socket starts, so a second item can only
    // come from the realtime path.
    Backend.waitUntil(() -> list.getAdapter().getCount() == 1);

    // The channel id is passed with a leading slash, and the port is the stub's socket.io port;
    // startCommand runs the service's command handling once after create.
    ServiceController<SocketService> service = Robolectric.buildService(SocketService.class, new Intent()
        .putExtra("BASE_SOCKET_NAME", "http://api.service.example").putExtra("BASE_SOCKET_PORT", String.valueOf(SocketIo.PORT))
        .putExtra("CHANNEL_ID", "/" + channel)).create().startCommand(0, 1);
    // Bob writes only after Ann has joined the room once; posting earlier could send the message
    // before anyone listens, and the count would never reach 2.
    Backend.waitUntil(() -> stub.socketIo.joined(channel, id(ann, "profileId")) == 1);
    say(bob, ann, "Hi Ann");

    Backend.waitUntil(() -> list.getAdapter().getCount() == 2);
    // Index 1 is the message that came through the socket; index 0 is the one from the loaded
    // history.
    assertEquals("Hi Ann", ((Message) list.getAdapter().getItem(1)).getBody());
    // Stops the service, so its socket connection does not outlive the test.
    service.destroy();
  }
}
