/*
 * Robolectric tests of the friend profile screen, run against a fresh StubBackend for each test.
 * setUp makes Ann and Bob friends and signs Ann in, so every screen shows Bob as seen by Ann.
 * open() starts ProfileActivity for Bob and blocks until the post row has a child, because the
 * card is filled from an asynchronous backend answer. Each test then taps views and confirms the
 * outcome in two ways: through started intents, and by polling the backend with Backend.waitUntil
 * until the expected state appears.
 */
package com.alrafen.alrafen.layout.profile;

import static com.alrafen.alrafen.Backend.accept;
import static com.alrafen.alrafen.Backend.friends;
import static com.alrafen.alrafen.Backend.profileId;
import static com.alrafen.alrafen.Backend.request;
import static com.alrafen.alrafen.Backend.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.chat.ChatActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private JsonObject ann, bob;
  private String requestId;

  @Before
  public void setUp() throws Exception {
    StubBackend stub = Backend.fresh();
    ann = Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    bob = Backend.activeUser(stub, "Bob", "bob@mail.example", "4155550102", "secret77");
    // Bob sends the request and Ann accepts it, so the two are friends before any screen opens.
    // The request id is kept so a test can delete the friendship from Bob's side.
    requestId = request(bob, ann);
    accept(ann, requestId);
    signIn(ann);
  }

  /** Posts a plan as the user; returns its id. */
  static String plan(JsonObject user, String text) throws Exception {
    JsonObject body = new JsonObject();
    body.addProperty("statusId", "14");
    body.addProperty("body", text);
    return Backend.call("POST", "plan", user.get("token").getAsString(), body).get("id").getAsString();
  }

  /** Posts a plan in San Francisco whose neighborhood list is null, as the server may send it. */
  static void planInTheCity(JsonObject user) throws Exception {
    JsonObject body = new JsonObject();
    body.addProperty("statusId", "14");
    body.addProperty("body", "Tacos");
    JsonArray cities = new JsonArray();
    cities.add("San Francisco");
    body.add("cities", cities);
    // JsonNull.INSTANCE writes the key with an explicit null value, which is not the same as
    // leaving the key out.
    body.add("freeFormNeighborhoods", JsonNull.INSTANCE);
    Backend.call("POST", "plan", user.get("token").getAsString(), body);
  }

  /**
   * The PROFILE_ID extra selects Bob. setup() runs the activity up to resumed. The wait ends only
   * once profile_post exists and holds at least one child, so callers can look up views inside the
   * card right away.
   */
  private ProfileActivity open() throws Exception {
    Intent intent = new Intent().putExtra("PROFILE_ID", profileId(bob));
    ProfileActivity screen = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
    Backend.waitUntil(() -> screen.findViewById(R.id.profile_post) != null
        && ((android.view.ViewGroup) screen.findViewById(R.id.profile_post)).getChildCount() > 0);
    return screen;
  }

  /**
   * Counts the entries in the "interested" array that the backend returns for the plan, requested
   * with Ann's profile id and token. Taps send their requests asynchronously, so callers poll this
   * count instead of checking it once.
   */
  private int joined(String planId) throws Exception {
    return Backend.call("GET", "profile/" + profileId(ann) + "/status/" + planId + "/interested",
        ann.get("token").getAsString(), null).getAsJsonArray("interested").size();
  }

  @Test
  public void friendsPlanCardJoinsRidesChatsAndUnfriends() throws Exception {
    // The plan must exist before open(), so the card shows it rather than the empty state.
    String planId = plan(bob, "Tacos at seven");
    ProfileActivity screen = open();
    assertEquals("Bob Tester", ((TextView) screen.findViewById(R.id.timeline_name)).getText().toString());
    assertEquals("Up For Anything", ((TextView) screen.findViewById(R.id.timeline_mood)).getText().toString());
    TextView join = (TextView) screen.findViewById(R.id.yesButton);

    // The first tap joins the plan. The test waits until the backend reports one entry.
    join.performClick();
    Backend.waitUntil(() -> joined(planId) == 1);
    // A second, freshly opened screen shows JOINED, which confirms that the state is read back
    // from the server and not only set on the tapped button.
    assertEquals("JOINED", open().<TextView>findViewById(R.id.yesButton).getText().toString());
    // Tapping the same button again leaves the plan, and the count returns to 0.
    join.performClick();
    Backend.waitUntil(() -> joined(planId) == 0);

    join.performClick();
    screen.findViewById(R.id.tvGetARide).performClick();
    screen.findViewById(R.id.uberDesc).performClick();
    assertEquals("market://details?id=com.ubercab", shadowOf(screen).getNextStartedActivity().getDataString());

    // Chat starts ChatActivity with Bob's profile id and the channel of their friend request. That
    // channel is taken from Ann's only friend entry.
    screen.findViewById(R.id.btn_profile_chat).performClick();
    Intent chat = shadowOf(screen).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    assertEquals(profileId(bob), chat.getStringExtra("PROFILE_ID"));
    assertEquals(friends(ann).get(0).getAsJsonObject().getAsJsonObject("profile")
        .getAsJsonObject("friendRequest").get("channel").getAsString(), chat.getStringExtra("CHANNEL_ID"));

    // Removing a friend asks for confirmation first. Its positive button finishes the screen,
    // empties Ann's friend list and starts PublicProfileActivity.
    screen.findViewById(R.id.btn_profile_remove_friend).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    Backend.waitUntil(screen::isFinishing);
    assertEquals(0, friends(ann).size());
    assertEquals(PublicProfileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void withoutAPlanTheCardInvitesToChat() throws Exception {
    // No plan exists, yet open() still returns, so the empty card counts as a child of the post
    // row.
    ProfileActivity screen = open();

    TextView empty = (TextView) screen.findViewById(R.id.empty_status);
    // startsWith is used because more text follows the first sentence.
    assertTrue(empty.getText().toString().startsWith("Bob Tester hasn't posted today."));
    empty.performClick();
    assertEquals(ChatActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void unfriendingSomeoneWhoAlreadyLeftKeepsTheScreen() throws Exception {
    ProfileActivity screen = open();
    // Bob ends the friendship first, so Ann's unfriend request finds nothing to delete.
    Backend.call("DELETE", "profile/" + profileId(bob) + "/friend/" + requestId, bob.get("token").getAsString(), null);

    screen.findViewById(R.id.btn_profile_remove_friend).performClick();
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    // No view changes to wait on, so the test waits a fixed second for the answer and then checks
    // that the screen neither finished nor started anything.
    long answered = System.currentTimeMillis() + 1000;
    Backend.waitUntil(() -> System.currentTimeMillis() > answered);

    assertFalse(screen.isFinishing());
    assertEquals(null, shadowOf(screen).getNextStartedActivity());
  }

  @Test
  public void aPlanWithACityButNoNeighborhoodsShowsTheCity() throws Exception {
    planInTheCity(bob);

    ProfileActivity screen = open();

    // The second location line falls back to the city when the neighborhood list is null.
    assertEquals("San Francisco", ((TextView) screen.findViewById(R.id.tvLocationLine2)).getText().toString());
  }

  @Test
  public void profileFragmentsFillThePlanRowAndSkipAnswersAfterLeaving() throws Exception {
    // A plan exists so that the fragments have a filled plan row to show.
    plan(bob, "Tacos at seven");
    ProfileActivity host = open();
    Bundle args = new Bundle();
    args.putString("PROFILE_ID", profileId(bob));
    // Fragments in shown stay attached. Fragments in left are removed as soon as they are added,
    // so their backend answers arrive after they are detached. The test fails if handling those
    // late answers throws.
    Fragment[] shown = {new ProfileFragment(), new MyProfileFragment()};
    Fragment[] left = {new ProfileFragment(), new MyProfileFragment(), new PublicProfileFragment()};
    for (Fragment f : shown) {
      f.setArguments(args);
      // commitNow applies the transaction at once, so each fragment is attached before the next
      // step.
      host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
    }
    for (Fragment f : left) {
      f.setArguments(args);
      host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, f).commitNow();
      host.getSupportFragmentManager().beginTransaction().remove(f).commitNow();
    }

    for (Fragment f : shown) {
      // Fragment views are filled asynchronously, so each kept fragment is polled until its name
      // view exists.
      Backend.waitUntil(() -> f.getView().findViewById(R.id.timeline_name) != null);
      assertEquals("Bob Tester", ((TextView) f.getView().findViewById(R.id.timeline_name)).getText().toString());
    }
    // The sleep and the idle let the late answers for the removed fragments come back and be
    // handled while the test is still running.
    Thread.sleep(300);
    Backend.idleFor(500);
  }
}
