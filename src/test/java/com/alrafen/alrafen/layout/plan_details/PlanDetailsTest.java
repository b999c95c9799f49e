/*
 * Robolectric tests of the plan details screen, run against a stub backend that the tests fill
 * over real calls. setUp makes Ann and Bob friends and has Bob post one plan that mentions Ann and
 * tags Friday. Each test then opens that plan as a chosen viewer through the home feed with
 * openFromFeed. That method keeps the controller in shown, so a test can later drive the screen's
 * lifecycle. The remaining helpers read view text, adapter rows and backend state, so each test
 * can check the screen against what the backend holds.
 */
package com.alrafen.alrafen.layout.plan_details;

import static com.alrafen.alrafen.Backend.befriend;
import static com.alrafen.alrafen.Backend.profileId;
import static com.alrafen.alrafen.Backend.signIn;
import static com.alrafen.alrafen.Backend.token;
import static com.alrafen.alrafen.Backend.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.layout.profile.ProfileActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class PlanDetailsTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private StubBackend stub;
  private ShadowApplication app;
  /**
   * Both users come from the stub and are passed back to the Backend helpers to get each one's
   * token and profile id.
   */
  private JsonObject ann;
  private JsonObject bob;
  private String planId;
  /**
   * Always the controller of the screen opened most recently, because openFromFeed replaces it on
   * every call.
   */
  private ActivityController<PlanDetails> shown;

  @Before
  public void setUp() throws Exception {
    stub = Backend.fresh();
    app = shadowOf((Application) RuntimeEnvironment.getApplication());
    // Location permission is granted before any screen opens, so the details screen can locate the
    // phone in the ride-cell test.
    app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    ann = user(stub, "Ann", "4155550101");
    bob = user(stub, "Bob", "4155550102");
    befriend(ann, bob);
    // Mention and tag indices are [start, length] into the body: "Beers with " is 11 characters
    // and "@Ann" is 4, giving [11,4]; "#Friday" starts at 11+4+1 = 16 and is 7 long, giving
    // [16,7].
    planId = Backend.call("POST", "plan", token(bob), json("{statusId:'16', body:'Beers with @Ann #Friday', destination:'p1',"
        + " mentions:[{id:'" + profileId(ann) + "', type:'profile', indices:[11,4]}], tags:[{id:'Friday', type:'tag', indices:[16,7]}]}"))
        .get("id").getAsString();
  }

  @Test
  public void detailsShowThePlanAndWhoJoinedIt() throws Exception {
    JsonObject cat = user(stub, "Cat", "4155550103");
    JsonObject dan = user(stub, "Dan", "4155550104");
    befriend(cat, ann);
    // Cat is Ann's friend and joins with type 2, which the lists show as "Going". Dan is a
    // stranger and joins with type 1, shown as "Interested". So from Ann's view the screen counts
    // 1 friend and 1 other.
    join(cat, 2);
    join(dan, 1);
    PlanDetails details = openFromFeed(ann);
    assertEquals("Bob Tester", text(details, R.id.plan_detail_profil_nm));
    assertTrue(TextUtils.isEmpty(details.getSupportActionBar().getTitle()));
    Backend.waitUntil(() -> text(details, R.id.plan_detail_neighborhood).equals("Ferry Building"));
    // The plan was posted in setUp a moment earlier, so the age part reads zero minutes.
    assertEquals("0 minutes ago \u2022 San Francisco, CA", text(details, R.id.plan_detail_time_loc));
    Backend.waitUntil(() -> text(details, R.id.going_tv).equals("1 others and 1 friends going"));
    View friends = details.findViewById(R.id.detail_plan_friend_list);
    View others = details.findViewById(R.id.detail_plan_other_list);
    assertEquals("1 friends going", text(friends, R.id.people_going_txt));
    assertEquals("1 others going", text(others, R.id.people_going_txt));
    assertEquals("Dan Tester Interested", person(others.findViewById(R.id.people_list), 0));

    TextView body = details.findViewById(R.id.plan_detail_comment);
    ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class)[0].onClick(body);
    assertEquals(profileId(ann), app.getNextStartedActivity().getStringExtra("PROFILE_ID"));

    ListView going = friends.findViewById(R.id.people_list);
    // Tapping a row of the friends' list opens the full going list. That activity is built from
    // the intent the tap started, because Robolectric does not launch started activities itself.
    going.performItemClick(going.getAdapter().getView(0, null, going), 0, 0);
    GoingListActivity list = Robolectric.buildActivity(GoingListActivity.class, app.getNextStartedActivity()).setup().get();
    assertEquals("1 friends going", text(list, R.id.people_going_txt));
    assertTrue(TextUtils.isEmpty(list.getSupportActionBar().getTitle()));
    ListView rows = list.findViewById(R.id.going_list);
    assertEquals("Cat Tester Going", person(rows, 0));
    // A row of the going list opens ProfileActivity with that person's id as PROFILE_ID.
    rows.getAdapter().getView(0, null, rows).performClick();
    Intent profile = app.getNextStartedActivity();
    assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    assertEquals(profileId(cat), profile.getStringExtra("PROFILE_ID"));
  }

  @Test
  public void rideCellOpensTheStoreOrTheInstalledRideApp() throws Exception {
    PlanDetails details = openFromFeed(bob);
    assertEquals(View.VISIBLE, details.findViewById(R.id.uberCell).getVisibility());
    assertEquals("Download Uber", text(details, R.id.uberDesc));
    // With no ride app registered, the description offers a download, and tapping it starts a
    // store intent for the app's package.
    details.findViewById(R.id.uberDesc).performClick();
    assertEquals("market://details?id=com.ubercab", app.getNextStartedActivity().getDataString());

    ComponentName ride = new ComponentName("com.ubercab", "com.ubercab.Main");
    shadowOf(details.getPackageManager()).addActivityIfNotPresent(ride);
    shadowOf(details.getPackageManager()).addIntentFilterForActivity(ride, launcher());
    // The static flag is set to match the launcher activity that was just registered, and only
    // then is the plan reopened. The second screen must show the installed-app state.
    AlrafenApplication.isUberInstalled = details.getPackageManager().getLaunchIntentForPackage("com.ubercab") != null;
    PlanDetails again = openFromFeed(bob);
    Location ferry = new Location(LocationManager.GPS_PROVIDER);
    ferry.setLatitude(37.7955);
    ferry.setLongitude(-122.3937);
    shadowOf((LocationManager) again.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(ferry);
    // Once a location close to the plan's place is simulated, the description turns into a travel
    // time.
    Backend.waitUntil(() -> text(again, R.id.uberDesc).equals("1 min away from you"));
    again.findViewById(R.id.launch_uber_tv).performClick();
    assertEquals(ride, app.getNextStartedActivity().getComponent());
    // shown now holds the controller of again, the second screen, so this tears down the screen
    // whose location listener is checked below.
    shown.pause().stop().destroy();
    assertFalse(shadowOf((LocationManager) again.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().contains(again));
  }

  @Test
  public void statusButtonsSetMyStateFromDetails() throws Exception {
    join(user(stub, "Cat", "4155550103"), 1);
    PlanDetails details = openFromFeed(ann);
    // With nobody but a stranger going, the friends' list is fitted to no rows.
    Backend.waitUntil(() -> text(details, R.id.going_tv).equals("1 others and 0 friends going"));
    View friends = details.findViewById(R.id.detail_plan_friend_list);
    assertEquals(0, friends.findViewById(R.id.people_list).getLayoutParams().height);
    details.findViewById(R.id.plan_details_interest_btn).performClick();
    Backend.waitUntil(() -> state(ann) == 1);
    assertEquals(details.getString(R.string.you_re_interested), text(details, R.id.plan_details_going_btn));
    details.findViewById(R.id.plan_detail_more_options).performClick();
    Backend.idleFor(100);
    ListView options = (ListView) app.getLatestPopupWindow().getContentView();
    // Picks the third entry of the more-options popup. The test then expects the backend state 4
    // and the "you're here" label.
    options.performItemClick(options.getAdapter().getView(2, null, options), 2, 2);
    Backend.waitUntil(() -> state(ann) == 4);
    assertEquals(details.getString(R.string.you_re_here), text(details, R.id.plan_details_going_btn));
  }

  @Test
  public void heartAppreciatesAndTakesItBack() throws Exception {
    PlanDetails details = openFromFeed(ann);
    ImageButton heart = details.findViewById(R.id.hearth_img);
    // Lets the screen's loading settle before the first tap, so the tap is not taken on a
    // half-loaded state.
    Backend.idleFor(200);
    heart.performClick();
    Backend.waitUntil(() -> appreciated().size() == 1);
    // A colour filter on the heart marks the plan as appreciated, and clearing it marks the
    // appreciation as taken back.
    Backend.waitUntil(() -> heart.getColorFilter() != null);
    assertEquals(profileId(ann), appreciated().get(0).getAsString());
    heart.performClick();
    Backend.waitUntil(() -> appreciated().size() == 0);
    Backend.waitUntil(() -> heart.getColorFilter() == null);
  }

  @Test
  public void ownerSeesWhoAppreciated() throws Exception {
    Backend.call("PUT", "plan/" + planId + "/appreciated", token(ann), new JsonObject());
    PlanDetails details = openFromFeed(bob);
    Backend.waitUntil(() -> text(details, R.id.plan_detail_nb_appreciated_txt).equals("1"));
    // The plan's owner is the viewer here, so the heart opens the list of who appreciated instead
    // of toggling an appreciation.
    details.findViewById(R.id.hearth_img).performClick();
    Backend.waitUntil(() -> app.peekNextStartedActivity() != null);
    GoingListActivity list = Robolectric.buildActivity(GoingListActivity.class, app.getNextStartedActivity()).setup().get();
    assertEquals("1 people appreciated this plan", text(list, R.id.people_going_txt));
    // The trailing space is there because person joins name and status with a space, and this
    // row's status is empty.
    assertEquals("Ann Tester ", person(list.findViewById(R.id.going_list), 0));
  }

  @Test
  public void answersAboutACancelledPlanAreShown() throws Exception {
    Backend.call("PUT", "plan/" + planId + "/appreciated", token(ann), new JsonObject());
    PlanDetails details = openFromFeed(ann);
    // Waits until the heart shows Ann's appreciation, so the screen has loaded before the plan is
    // deleted behind it.
    Backend.waitUntil(() -> ((ImageButton) details.findViewById(R.id.hearth_img)).getColorFilter() != null);
    Backend.call("DELETE", "plan/" + planId, token(bob), null);
    details.findViewById(R.id.plan_details_going_btn).performClick();
    Backend.waitUntil(() -> "No such plan.".equals(ShadowToast.getTextOfLatestToast()));
    // Clears the first toast so the next wait can only pass on a toast raised by the heart tap.
    ShadowToast.reset();
    details.findViewById(R.id.hearth_img).performClick();
    Backend.waitUntil(() -> "No such plan.".equals(ShadowToast.getTextOfLatestToast()));
  }

  /** Signs in as the viewer and opens the first plan of the feed. */
  private PlanDetails openFromFeed(JsonObject viewer) throws Exception {
    signIn(viewer);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    LinearLayout list = main.findViewById(R.id.recent_list);
    // Waits until the feed holds two children, then taps the one at index 1, which the test treats
    // as the plan. The short idle lets the feed finish laying out before the click.
    Backend.waitUntil(() -> list.getChildCount() == 2);
    Backend.idleFor(100);
    list.getChildAt(1).performClick();
    shown = Robolectric.buildActivity(PlanDetails.class, app.getNextStartedActivity()).setup();
    return shown.get();
  }

  /**
   * A MAIN/LAUNCHER filter makes getLaunchIntentForPackage return an intent for the registered
   * ride activity.
   */
  private static IntentFilter launcher() {
    IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
    filter.addCategory(Intent.CATEGORY_LAUNCHER);
    return filter;
  }

  private static String person(ListView list, int i) {
    // Inflates row i afresh with no view to reuse and returns "name status".
    View row = list.getAdapter().getView(i, null, list);
    return text(row, R.id.plan_detail_people_name) + " " + text(row, R.id.plan_detail_people_status);
  }

  private static String text(Object in, int id) {
    // Accepts a View or an Activity; any other type fails with a ClassCastException.
    View view = in instanceof View ? ((View) in).findViewById(id) : ((android.app.Activity) in).findViewById(id);
    return ((TextView) view).getText().toString();
  }

  private void join(JsonObject who, int state) throws Exception {
    Backend.call("PUT", "plan/" + planId + "/joined", token(who), json("{isAutopost:false, type:" + state + "}"));
  }

  private int state(JsonObject viewer) throws Exception {
    // Reads the state of the viewer's first active plan; these tests create only one plan.
    return Backend.call("GET", "bourbon/scene?now=0", token(viewer), null).getAsJsonArray("active")
        .get(0).getAsJsonObject().get("state").getAsInt();
  }

  private JsonArray appreciated() throws Exception {
    // The list of ids is read with the owner's token.
    return Backend.call("GET", "plan/" + planId + "/appreciated", token(bob), null).getAsJsonArray("ids");
  }

  private static JsonObject json(String s) {
    return JsonParser.parseString(s).getAsJsonObject();
  }

}
