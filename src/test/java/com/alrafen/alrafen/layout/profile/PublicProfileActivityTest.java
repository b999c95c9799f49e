/*
 * Robolectric tests of the single friend button on a non-friend's public profile, whose label and
 * action follow the state of the request. setUp creates Ann, Bob and Cara on a fresh stub and
 * signs Ann in, so no one starts out as friends. open() launches PublicProfileActivity for a user
 * and blocks until the button shows the expected label and has a click listener. The tests then
 * tap the button and read the result back from the backend's friend lists, from started intents or
 * from toasts.
 */
package com.alrafen.alrafen.layout.profile;

import static com.alrafen.alrafen.Backend.accept;
import static com.alrafen.alrafen.Backend.friends;
import static com.alrafen.alrafen.Backend.profileId;
import static com.alrafen.alrafen.Backend.request;
import static com.alrafen.alrafen.Backend.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class PublicProfileActivityTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private JsonObject ann, bob, cara;

  @Before
  public void setUp() throws Exception {
    StubBackend stub = Backend.fresh();
    ann = Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    bob = Backend.activeUser(stub, "Bob", "bob@mail.example", "4155550102", "secret77");
    cara = Backend.activeUser(stub, "Cara", "cara@mail.example", "4155550103", "secret77");
    signIn(ann);
  }

  private PublicProfileActivity open(JsonObject user, String label) throws Exception {
    Intent intent = new Intent().putExtra("PROFILE_ID", profileId(user));
    PublicProfileActivity screen = Robolectric.buildActivity(PublicProfileActivity.class, intent).setup().get();
    // Waiting for the listener as well as the label ensures that a tap made right after open()
    // reaches a handler.
    Backend.waitUntil(() -> button(screen).hasOnClickListeners() && label.equals(button(screen).getText().toString()));
    return screen;
  }

  private static TextView button(PublicProfileActivity screen) {
    return (TextView) screen.findViewById(R.id.btn_profile_send_friend_request);
  }

  @Test
  public void sendsARequestAndAcceptsAnIncomingOne() throws Exception {
    PublicProfileActivity bobs = open(bob, "Add Friend");
    button(bobs).performClick();
    Backend.waitUntil(() -> "Request Sent".equals(button(bobs).getText().toString()));
    // Seen from Bob's side, Ann's request is listed as incoming.
    assertEquals("incoming", friends(bob).get(0).getAsJsonObject().get("direction").getAsString());
    // Bob turns it down; tapping the pending button again sends nothing.
    String sent = friends(bob).get(0).getAsJsonObject().getAsJsonObject("profile").getAsJsonObject("friendRequest").get("id").getAsString();
    Backend.call("DELETE", "profile/" + profileId(bob) + "/friend/" + sent, bob.get("token").getAsString(), null);
    button(bobs).performClick();
    // A pending tap leaves nothing visible to wait on, so the test waits a fixed second. Bob's
    // empty friend list afterwards shows that no new request was sent.
    long answered = System.currentTimeMillis() + 1000;
    Backend.waitUntil(() -> System.currentTimeMillis() > answered);
    assertEquals(0, friends(bob).size());

    // Cara asks Ann, so Ann's view of Cara shows Accept. Accepting opens ProfileActivity for Cara
    // and marks the request as accepted on the backend.
    request(cara, ann);
    PublicProfileActivity caras = open(cara, "Accept");
    button(caras).performClick();
    // peekNextStartedActivity waits without consuming the intent, and getNextStartedActivity then
    // takes it.
    Backend.waitUntil(() -> shadowOf(caras).peekNextStartedActivity() != null);
    Intent next = shadowOf(caras).getNextStartedActivity();
    assertEquals(ProfileActivity.class.getName(), next.getComponent().getClassName());
    assertEquals(profileId(cara), next.getStringExtra("PROFILE_ID"));
    assertEquals(true, friends(cara).get(0).getAsJsonObject().get("isAccepted").getAsBoolean());
  }

  @Test
  public void aRequestAcceptedElsewhereShowsTheErrorAndStays() throws Exception {
    String id = request(cara, ann);
    PublicProfileActivity caras = open(cara, "Accept");
    // Ann accepts through the backend after the screen already shows Accept, so the tap's accept
    // is refused. A toast is shown and no screen is started.
    accept(ann, id);

    button(caras).performClick();

    Backend.waitUntil(() -> "You cannot accept this request.".equals(ShadowToast.getTextOfLatestToast()));
    assertNull(shadowOf(caras).getNextStartedActivity());
  }
}
