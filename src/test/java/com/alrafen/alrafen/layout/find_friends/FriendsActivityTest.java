/*
 * Drives the friends search screen under Robolectric against a fresh stub backend. setUp creates
 * four users, leaves Cara's request to Ann pending, has Ann accept Dan's request, signs Ann in,
 * and only then starts FriendsActivity, so the screen loads with that state already in place. row
 * scans a list's children for the one whose profile name starts with a given name, and button
 * takes the add/accept button from such a row in the search results list. Screen updates arrive
 * asynchronously, so every check on list contents or button text goes through Backend.waitUntil.
 */
package com.alrafen.alrafen.layout.find_friends;

import static com.alrafen.alrafen.Backend.accept;
import static com.alrafen.alrafen.Backend.friends;
import static com.alrafen.alrafen.Backend.request;
import static com.alrafen.alrafen.Backend.signIn;
import static com.alrafen.alrafen.Backend.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.profile.PublicProfileActivity;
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
    ann = user(stub, "Ann", "4155550101");
    bob = user(stub, "Bob", "4155550102");
    cara = user(stub, "Cara", "4155550103");
    dan = user(stub, "Dan", "4155550104");
    request(cara, ann);
    accept(ann, request(dan, ann));
    signIn(ann);
    screen = Robolectric.setupActivity(FriendsActivity.class);
  }

  private View row(int list, String name) {
    ViewGroup rows = (ViewGroup) screen.findViewById(list);
    for (int i = 0; i < rows.getChildCount(); i++) {
      // The match uses startsWith rather than equals, so a row whose name text carries more after
      // the first name still matches; the first match wins.
      if (((TextView) rows.getChildAt(i).findViewById(R.id.profile_name)).getText().toString().startsWith(name)) {
        return rows.getChildAt(i);
      }
    }
    // Failing with the missing name makes a wrong list or a slow load show up clearly, instead of
    // as a NullPointerException.
    throw new AssertionError("no row " + name);
  }

  private TextView button(String name) {
    return (TextView) row(R.id.search_add_friends_list, name).findViewById(R.id.btn_search_add);
  }

  @Test
  public void searchSendsAndAcceptsFromTheRowsAndOpensAStrangersPublicProfile() throws Exception {
    // Before any search there are two rows: Ann's pending request from Cara and her accepted
    // friendship with Dan.
    Backend.waitUntil(() -> ((ViewGroup) screen.findViewById(R.id.search_friends_list)).getChildCount() == 2);
    ((EditText) screen.findViewById(R.id.search_field)).setText("tester");
    Backend.waitUntil(() -> ((ViewGroup) screen.findViewById(R.id.search_add_friends_list)).getChildCount() == 2);
    assertEquals(1, ((ViewGroup) screen.findViewById(R.id.search_friends_list)).getChildCount());
    row(R.id.search_friends_list, "Dan");

    // Bob has no link to Ann, so his button sends a request; Cara has already asked Ann, so her
    // button accepts.
    button("Bob").performClick();
    button("Cara").performClick();

    Backend.waitUntil(() -> button("Bob").getText().toString().equals(screen.getString(R.string.public_profile_request_sent_label)));
    Backend.waitUntil(() -> button("Cara").getText().toString().equals("Friends"));
    // Checks the server side too: Bob's first entry is Ann's request, which Bob sees as incoming,
    // and Cara's entry is now accepted.
    assertEquals("incoming", friends(bob).get(0).getAsJsonObject().get("direction").getAsString());
    assertEquals(true, friends(cara).get(0).getAsJsonObject().get("isAccepted").getAsBoolean());
    row(R.id.search_add_friends_list, "Bob").performClick();
    assertEquals(PublicProfileActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

    // Cleared text shows my friends again, without the search's public hits.
    ((EditText) screen.findViewById(R.id.search_field)).setText("");
    Backend.waitUntil(() -> ((ViewGroup) screen.findViewById(R.id.search_friends_list)).getChildCount() == 3);
    assertFalse(screen.findViewById(R.id.search_add_friends_container).isShown());
  }

  @Test
  public void staleRequestKeepsTheButtonAndShowsTheError() throws Exception {
    ((EditText) screen.findViewById(R.id.search_field)).setText("cara");
    Backend.waitUntil(() -> ((ViewGroup) screen.findViewById(R.id.search_add_friends_list)).getChildCount() == 1);
    // Ann accepts Cara's request directly through the backend, using the request id found in
    // Cara's own friend list, so the Accept button on the screen now refers to a request that is
    // no longer open.
    accept(ann, friends(cara).get(0).getAsJsonObject().getAsJsonObject("profile").getAsJsonObject("friendRequest").get("id").getAsString());

    button("Cara").performClick();
    Backend.waitUntil(() -> "You cannot accept this request.".equals(ShadowToast.getTextOfLatestToast()));
    // After the server refuses, the row keeps its Accept label instead of switching to Friends.
    assertEquals("Accept", button("Cara").getText().toString());
  }
}
