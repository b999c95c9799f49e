package com.alrafen.alrafen.layout.find_friends;

import static com.alrafen.alrafen.Backend.signIn;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.profile.PublicProfileActivity;
import com.google.gson.JsonArray;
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
public class FriendsActivityTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private JsonObject ann, bob, cara, dan;
  private FriendsActivity screen;

  @Before
  public void setUp() throws Exception {
    StubBackend stub = Backend.fresh();
    ann = Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    bob = Backend.activeUser(stub, "Bob", "bob@mail.example", "4155550102", "secret77");
    cara = Backend.activeUser(stub, "Cara", "cara@mail.example", "4155550103", "secret77");
    dan = Backend.activeUser(stub, "Dan", "dan@mail.example", "4155550104", "secret77");
    request(cara, ann);
    accept(ann, request(dan, ann));
    signIn(ann);
    screen = Robolectric.setupActivity(FriendsActivity.class);
  }

  public static String profileId(JsonObject user) throws Exception {
    return Backend.call("GET", "user/" + user.get("userId").getAsString(), user.get("token").getAsString(), null)
        .getAsJsonObject("user").get("profileId").getAsString();
  }

  /** Sends a request from one user to another through the route; returns its id. */
  public static String request(JsonObject from, JsonObject to) throws Exception {
    JsonArray ids = new JsonArray();
    ids.add(profileId(to));
    JsonObject body = new JsonObject();
    body.add("friendId", ids);
    Backend.call("POST", "profile/" + profileId(from) + "/friend", from.get("token").getAsString(), body);
    return friends(to).get(friends(to).size() - 1).getAsJsonObject().getAsJsonObject("profile")
        .getAsJsonObject("friendRequest").get("id").getAsString();
  }

  public static void accept(JsonObject by, String requestId) throws Exception {
    Backend.call("PUT", "profile/" + profileId(by) + "/friend/" + requestId, by.get("token").getAsString(), new JsonObject());
  }

  public static JsonArray friends(JsonObject user) throws Exception {
    return Backend.call("GET", "profile/" + profileId(user) + "/friends", user.get("token").getAsString(), null)
        .getAsJsonArray("friends");
  }

  private View row(int list, String name) {
    ViewGroup rows = (ViewGroup) screen.findViewById(list);
    for (int i = 0; i < rows.getChildCount(); i++) {
      if (((TextView) rows.getChildAt(i).findViewById(R.id.profile_name)).getText().toString().startsWith(name)) {
        return rows.getChildAt(i);
      }
    }
    throw new AssertionError("no row " + name);
  }

  private TextView button(String name) {
    return (TextView) row(R.id.search_add_friends_list, name).findViewById(R.id.btn_search_add);
  }

  @Test
  public void searchSendsAndAcceptsFromTheRowsAndOpensAStrangersPublicProfile() throws Exception {
    Backend.waitUntil(() -> ((ViewGroup) screen.findViewById(R.id.search_friends_list)).getChildCount() == 2);
    ((EditText) screen.findViewById(R.id.search_field)).setText("tester");
    Backend.waitUntil(() -> ((ViewGroup) screen.findViewById(R.id.search_add_friends_list)).getChildCount() == 2);
    assertEquals(1, ((ViewGroup) screen.findViewById(R.id.search_friends_list)).getChildCount());
    row(R.id.search_friends_list, "Dan");

    button("Bob").performClick();
    button("Cara").performClick();

    Backend.waitUntil(() -> button("Bob").getText().toString().equals(screen.getString(R.string.public_profile_request_sent_label)));
    Backend.waitUntil(() -> button("Cara").getText().toString().equals("Friends"));
    assertEquals("incoming", friends(bob).get(0).getAsJsonObject().get("direction").getAsString());
    assertEquals(true, friends(cara).get(0).getAsJsonObject().get("isAccepted").getAsBoolean());
    row(R.id.search_add_friends_list, "Bob").performClick();
    assertEquals(PublicProfileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void staleRequestKeepsTheButtonAndShowsTheError() throws Exception {
    ((EditText) screen.findViewById(R.id.search_field)).setText("cara");
    Backend.waitUntil(() -> ((ViewGroup) screen.findViewById(R.id.search_add_friends_list)).getChildCount() == 1);
    accept(ann, friends(cara).get(0).getAsJsonObject().getAsJsonObject("profile").getAsJsonObject("friendRequest").get("id").getAsString());

    button("Cara").performClick();
    Backend.waitUntil(() -> "You cannot accept this request.".equals(ShadowToast.getTextOfLatestToast()));
    assertEquals("Accept", button("Cara").getText().toString());
  }
}
