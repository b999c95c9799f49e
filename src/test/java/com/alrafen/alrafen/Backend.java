/*
 * Test-side access to the stub backend and to Robolectric's main looper. call is the single HTTP
 * path that every helper uses. activeUser builds on it to sign up and verify a user, and the
 * friend helpers chain request and accept on those results. fresh must run in setup before any
 * users are made. signIn drives the app's own login, so the app's state matches the backend.
 * settle, used as a rule, ends each test by draining late answers.
 */
package com.alrafen.alrafen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.alrafen.alrafen.model.UserService;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.concurrent.Callable;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;
import stub.StubBackend;
import unnamed.LoginController;

/**
 * Test helper: the stub backend, reached only through its own routes, and waits that let Android's
 * main looper run while the app's requests come back.
 */
public final class Backend {

  public static final String API = "https://api.service.example/v1/";

  /**
   * One shared client for all helper calls, which run synchronously on the test thread.
   */
  private static final OkHttpClient http = new OkHttpClient();

  private Backend() {
  }

  /** The running stub, emptied. */
  public static StubBackend fresh() throws Exception {
    StubBackend stub = StubBackend.start();
    // Answers to an earlier test's screens land here first, before this test makes its state;
    // what they do to those gone screens is no part of this test.
    Thread.sleep(200);
    // Idles the main looper, retrying up to ten times when a stale screen's callback throws. The
    // tenth failure is rethrown, so an error that keeps happening still fails the test.
    for (int i = 0; ; i++) {
      try {
        shadowOf(Looper.getMainLooper()).idle();
        break;
      } catch (RuntimeException staleScreen) {
        if (i == 9) {
          throw staleScreen;
        }
      }
    }
    // Emptied only after the leftover replies have run, so the test starts from an empty stub.
    stub.reset();
    return stub;
  }

  public static JsonObject call(String method, String url, String token, JsonObject body) throws Exception {
    // Relative paths get the API prefix. A null body sends no request body, as GET needs.
    Request.Builder request = new Request.Builder().url(url.startsWith("http") ? url : API + url)
        .method(method, body == null ? null : RequestBody.create(MediaType.parse("application/json"), body.toString()));
    if (token != null) {
      request.header("Authorization", "Bearer " + token);
    }
    try (Response response = http.newCall(request.build()).execute()) {
      String text = response.body().string();
      // An empty reply becomes an empty object so the status can still be added to it; a reply
      // that is not a JSON object throws here.
      JsonObject json = text.isEmpty() ? new JsonObject() : JsonParser.parseString(text).getAsJsonObject();
      // The HTTP code goes in under status and overwrites any status field the server sent.
      json.addProperty("status", response.code());
      return json;
    }
  }

  /** Signs a user up and verifies the phone by the texted code; returns {userId, token, profileId}. */
  public static JsonObject activeUser(StubBackend stub, String first, String email, String phone, String password) throws Exception {
    JsonObject body = new JsonObject();
    body.addProperty("firstName", first);
    body.addProperty("lastName", "Tester");
    body.addProperty("email", email);
    body.addProperty("password", password);
    body.addProperty("gender", "female");
    // Sign-up needs no token; the userId it returns names the routes of the following steps.
    String userId = call("POST", "user", null, body).get("userId").getAsString();
    JsonObject verify = new JsonObject();
    verify.addProperty("method", "SMS");
    verify.addProperty("phone", phone);
    call("POST", "user/" + userId + "/verify", null, verify);
    String text = stub.lastSent("sms", phone).get("text").getAsString();
    // The verification code is the last four characters of the stub's latest SMS to that phone.
    // The verify answer carries the token.
    JsonObject login = call("GET", "user/" + userId + "/verify/" + text.substring(text.length() - 4), null, null);
    login.addProperty("userId", userId);
    // The profile id comes from the user record fetched with the new token, so the returned object
    // holds all three ids.
    login.add("profileId", call("GET", "user/" + userId, login.get("token").getAsString(), null)
        .getAsJsonObject("user").get("profileId"));
    return login;
  }

  /** A verified user "first Tester", first@mail.example in lower case, password secret77. */
  public static JsonObject user(StubBackend stub, String first, String phone) throws Exception {
    return activeUser(stub, first, first.toLowerCase() + "@mail.example", phone, "secret77");
  }

  public static String profileId(JsonObject user) {
    return user.get("profileId").getAsString();
  }

  public static String token(JsonObject user) {
    return user.get("token").getAsString();
  }

  /** Sends a friend request from one user to another through the route; returns its id. */
  public static String request(JsonObject from, JsonObject to) throws Exception {
    JsonArray ids = new JsonArray();
    ids.add(profileId(to));
    JsonObject body = new JsonObject();
    body.add("friendId", ids);
    call("POST", "profile/" + profileId(from) + "/friend", token(from), body);
    // Reads the recipient's friend list and takes the friendRequest id of its last entry, so this
    // relies on the new request being listed last.
    return friends(to).get(friends(to).size() - 1).getAsJsonObject().getAsJsonObject("profile")
        .getAsJsonObject("friendRequest").get("id").getAsString();
  }

  public static void accept(JsonObject by, String requestId) throws Exception {
    call("PUT", "profile/" + profileId(by) + "/friend/" + requestId, token(by), new JsonObject());
  }

  /** The first user asks, the second accepts. */
  public static void befriend(JsonObject from, JsonObject to) throws Exception {
    accept(to, request(from, to));
  }

  public static JsonArray friends(JsonObject user) throws Exception {
    return call("GET", "profile/" + profileId(user) + "/friends", token(user), null).getAsJsonArray("friends");
  }

  /**
   * Lets the answers to a test's last requests land before Robolectric ends the test, so that none
   * reaches the next test's main looper: use as a {@code @Rule}.
   */
  public static TestRule settle() {
    return new ExternalResource() {
      @Override
      protected void after() {
        try {
          // Sleeps first so that answers still on the network arrive, then gives the looper half a
          // second of time to run them and their delayed posts.
          Thread.sleep(300);
          idleFor(500);
        } catch (InterruptedException | RuntimeException goneScreen) {
          // What the last answers do to the test's finished screens is no part of the test.
        }
      }
    };
  }

  /** Signs the user in on this device through the app's own login step. */
  public static void signIn(JsonObject user) throws Exception {
    LoginController login = new LoginController();
    login.setCallback(new LoginController.LoginCallback() {
      @Override public void onSuccess() { }
      @Override public void onFailure() { }
      @Override public void onComplete() { }
    });
    String id = user.get("userId").getAsString();
    login.login(id, user.get("token").getAsString());
    // Login finishes asynchronously, so this polls until the app's current user id is this user's.
    waitUntil(() -> id.equals(UserService.get().getId()));
  }

  /** Runs the main looper until the condition holds, for at most ten seconds. */
  public static void waitUntil(Callable<Boolean> condition) throws Exception {
    // Each round checks the condition and fails with "timed out" once ten real seconds have
    // passed. It then advances the looper 50 ms and sleeps 10 ms so background threads can deliver
    // their results.
    long end = System.currentTimeMillis() + 10000;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      Thread.sleep(10);
    }
  }

  /** Lets the main looper's clock run on, so that delayed posts and animations happen. */
  public static void idleFor(long millis) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }
}
