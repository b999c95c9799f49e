/*
 * Robolectric tests of push notifications. They cover registering the device's token, turning a
 * delivered push into a system notification for each kind, what tapping one opens, and keeping the
 * token registered with the backend through login, token refresh and logout. setUp starts a fresh
 * stub and clears the logged-in user and the app's stored messages, friend requests and interested
 * items, because statics outlive a test. deliver replays what the stub last pushed to the device
 * as a broadcast and runs the listener service that broadcast starts. shown polls for a
 * notification by id, and the tests rely on each kind using its own id.
 */
package com.alrafen.alrafen.gcm;

import static com.alrafen.alrafen.Backend.befriend;
import static com.alrafen.alrafen.Backend.request;
import static com.alrafen.alrafen.Backend.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.landing.LandingActivity;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.layout.main.NotificationActivity;
import com.alrafen.alrafen.model.UserService;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.StubBackend;
import unnamed.ItemStore;
import unnamed.LoginController;
import unnamed.RegistrationPrefs;

@RunWith(RobolectricTestRunner.class)
public class GcmTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private StubBackend stub;
  private Application app;
  private NotificationManager notifications;

  @Before
  public void setUp() throws Exception {
    stub = Backend.fresh();
    app = RuntimeEnvironment.getApplication();
    notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    UserService.removeLoggedInUser();
    ItemStore.clearMessages();
    ItemStore.clearFriendRequests();
    ItemStore.clearInterested();
  }

  private static String id(JsonObject u, String key) {
    return u.get(key).getAsString();
  }

  /** Gets this device's push token as the app does at its first start. */
  private String registerDevice() throws Exception {
    // startCommand runs the service as the system would. The token is stored asynchronously, so
    // the wait polls the stored id.
    Robolectric.buildService(RegistrationIntentService.class, new Intent(app, RegistrationIntentService.class)).create().startCommand(0, 1);
    Backend.waitUntil(() -> RegistrationPrefs.getRegistrationId() != null);
    return RegistrationPrefs.getRegistrationId();
  }

  private void signIn(JsonObject u) throws Exception {
    Backend.signIn(u);
    // Waits until the stub lists this device's token for the user, which the app sends after
    // login.
    Backend.waitUntil(() -> stub.devices(id(u, "userId")).contains(RegistrationPrefs.getRegistrationId()));
  }

  /** Delivers the push as Play services does: a c2dm RECEIVE broadcast, then the service it starts. */
  private void deliver(String device) {
    Intent broadcast = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName());
    // Every field of the last push's data becomes a string extra, as Play services delivers them.
    for (Map.Entry<String, JsonElement> e : stub.lastSent("push", device).getAsJsonObject("data").entrySet()) {
      broadcast.putExtra(e.getKey(), e.getValue().getAsString());
    }
    app.sendBroadcast(broadcast);
    Backend.idleFor(10);
    // Robolectric only records that the receiver started the listener service, so the service is
    // built and run here from the recorded intent.
    Intent service = shadowOf(app).getNextStartedService();
    Robolectric.buildService(CustomGcmListenerService.class, service).create().startCommand(0, 1);
  }

  private Notification shown(int id) throws Exception {
    Backend.waitUntil(() -> shadowOf(notifications).getNotification(id) != null);
    return shadowOf(notifications).getNotification(id);
  }

  @Test
  public void chatMessagePushShowsNotificationThatOpensTheChats() throws Exception {
    String device = registerDevice();
    JsonObject ann = user(stub, "Ann", "4155550101");
    JsonObject bob = user(stub, "Bob", "4155550102");
    signIn(ann);
    // befriend has the second user accept the first user's request, so the chat that follows is
    // between friends.
    befriend(bob, ann);
    JsonObject message = new JsonObject();
    message.addProperty("sender", id(bob, "profileId"));
    message.addProperty("recipient", id(ann, "profileId"));
    message.addProperty("message", "Hi Ann");
    Backend.call("POST", "chat", id(bob, "token"), message);

    deliver(device);

    // The message must be counted in the app's store and shown under notification id 2.
    Backend.waitUntil(() -> ItemStore.getMessages().size() == 1);
    Notification notification = shown(2);
    assertEquals("Bob Tester sent you a message", shadowOf(notification).getContentText());
    // Another kind's push after it leaves the message's tap as it was.
    String planId = id(Backend.call("POST", "plan", id(ann, "token"), JsonParser.parseString("{statusId:'14',body:'Lunch'}").getAsJsonObject()), "id");
    Backend.call("PUT", "profile/" + id(bob, "profileId") + "/status/" + planId + "/interested", id(bob, "token"), new JsonObject());
    deliver(device);
    shown(5);
    Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
    assertEquals(id(bob, "profileId"), tap.getStringExtra("PROFILE_ID"));
    // A chat tap carries the sender's profile id and no NAVIGATION, so the main screen opens its
    // chat fragment, and opening it empties the stored messages.
    assertNull(tap.getStringExtra("NAVIGATION"));
    MainActivity main = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
    Backend.idleFor(100);
    assertTrue(main.getSupportFragmentManager().findFragmentByTag("CHAT").isResumed());
    assertTrue(ItemStore.getMessages().isEmpty());
  }

  @Test
  public void messageFromANewSenderOpensThatSendersChat() throws Exception {
    for (String sender : new String[] {"201", "202"}) {
      // Each round cancels the chat notification and sends a bare broadcast with no listener
      // service built here. The new notification's tap must name the newest sender, not the first
      // one.
      notifications.cancel(2);
      app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
          .putExtra("type", "message").putExtra("profileId", sender).putExtra("name", "Sender " + sender));
      assertEquals(sender, shadowOf(shown(2).contentIntent).getSavedIntent().getStringExtra("PROFILE_ID"));
    }
  }

  @Test
  public void friendAndPlanPushesShowTheirOwnNotificationsThatOpenTheNotificationsScreen() throws Exception {
    String device = registerDevice();
    JsonObject ann = user(stub, "Ann", "4155550101");
    JsonObject bob = user(stub, "Bob", "4155550102");
    JsonObject cid = user(stub, "Cid", "4155550103");
    signIn(ann);
    // Three pushes follow in turn: the acceptance, the new friend request and the plan interest,
    // each delivered right after the stub sends it.
    befriend(ann, bob);
    deliver(device);
    request(cid, ann);
    deliver(device);
    JsonObject plan = new JsonObject();
    plan.addProperty("statusId", "14");
    plan.addProperty("body", "Lunch");
    String planId = id(Backend.call("POST", "plan", id(ann, "token"), plan), "id");
    Backend.call("PUT", "profile/" + id(bob, "profileId") + "/status/" + planId + "/interested", id(bob, "token"), new JsonObject());
    deliver(device);

    // Ids used: 4 for the acceptance, 3 for the friend request, 5 for the plan interest. The later
    // pushes must leave the acceptance's tap intent active.
    assertEquals("Bob Tester accepted your friend request", shadowOf(shown(4)).getContentText());
    assertFalse(shadowOf(shown(4).contentIntent).isCanceled());
    assertEquals("Bob Tester", shadowOf(shown(5)).getContentTitle());
    Notification request = shown(3);
    assertEquals("Cid Tester sent you a friend request", shadowOf(request).getContentText());
    Intent tap = shadowOf(request.contentIntent).getSavedIntent();
    assertEquals("NOTIFICATIONS", tap.getStringExtra("NAVIGATION"));
    // A NOTIFICATIONS tap makes the main screen start the notifications screen once; resuming the
    // main screen again starts nothing more.
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, tap).setup();
    assertEquals(NotificationActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    main.pause().resume();
    assertNull(shadowOf(app).getNextStartedActivity());
    // Opening through the tap empties the stored friend requests, and no chat notification is
    // showing.
    assertTrue(ItemStore.getFriendRequests().isEmpty());
    assertNull(shadowOf(notifications).getNotification(2));
  }

  @Test
  public void deviceIsRegisteredAtLoginAgainAfterATokenRefreshAndRemovedAtLogout() throws Exception {
    String device = registerDevice();
    JsonObject ann = user(stub, "Ann", "4155550101");
    String userId = id(ann, "userId");
    signIn(ann);

    // On a token refresh, the instance-id service starts the registration service, which is run
    // here from that recorded intent. The new token is then registered for the signed-in user
    // alongside the old one.
    Robolectric.buildService(InstanceIDListenerService.class).create().startCommand(0, 1);
    Robolectric.buildService(RegistrationIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
    Backend.waitUntil(() -> stub.devices(userId).size() == 2);
    String renewed = RegistrationPrefs.getRegistrationId();
    assertNotEquals(device, renewed);
    assertTrue(stub.devices(userId).contains(renewed));

    // Logging out must remove the renewed token from the stub's device list for the user.
    new LoginController().logout(userId);
    Backend.waitUntil(() -> !stub.devices(userId).contains(renewed));
  }

  @Test
  public void tokenKeptByAnotherAppVersionIsAskedForAgainAtStart() throws Exception {
    // Stores a token under another app version, in the preferences named after the app, with the
    // keys registration_id and appVersion. Opening the landing screen must then start the
    // registration service to ask for a new token.
    app.getSharedPreferences(app.getString(R.string.app_name), Context.MODE_PRIVATE).edit()
        .putString("registration_id", "old").putInt("appVersion", 0).commit();

    Robolectric.setupActivity(LandingActivity.class);

    assertEquals(RegistrationIntentService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
  }
}
