/*
 * Tests of the post screen, opened from the home screen's post button against a stub backend with
 * Ann signed in. They type into the static PostActivity.messageEditText, pick mention and tag
 * suggestions, choose a social state and send. Each test then checks the plan that the backend
 * records for Ann through myPlan. Place picking goes through CityActivity, and its result comes
 * back to the post screen or to the camera map. The stub's down flag forces sends to fail, and
 * static fields of PostActivity and CameraActivity carry state across screens, so tests reset or
 * wait on them.
 */
package com.alrafen.alrafen.layout.post;

import static com.alrafen.alrafen.Backend.befriend;
import static com.alrafen.alrafen.Backend.token;
import static com.alrafen.alrafen.Backend.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.CameraActivity;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.model.ProfileInfo;
import com.google.gson.JsonParser;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private StubBackend stub;
  private Application app;
  private JsonObject ann;

  @Before
  public void setUp() throws Exception {
    stub = Backend.fresh();
    app = RuntimeEnvironment.getApplication();
    ann = user(stub, "Ann", "4155550101");
    Backend.signIn(ann);
  }

  private static JsonObject json(String text) {
    return JsonParser.parseString(text).getAsJsonObject();
  }

  /** Bob, Ann's friend, whose plan used the tag Beach. */
  private JsonObject friendWithTag() throws Exception {
    JsonObject bob = user(stub, "Bob", "4155550102");
    befriend(bob, ann);
    // The tag uses [start, length] indices: "#Beach" starts at 0 and is 6 long.
    Backend.call("POST", "plan", token(bob), json("{statusId:'16',body:'#Beach day',tags:[{id:'Beach',indices:[0,6]}]}"));
    return bob;
  }

  /** The post screen, opened from the home screen's post button, on a phone that may locate Ann. */
  private ActivityController<PostActivity> openPost() throws Exception {
    // Location permission is granted before the screens are built, so place search and location
    // updates can start.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.btn_make_post).performClick();
    ActivityController<PostActivity> post = Robolectric.buildActivity(PostActivity.class, shadowOf(app).getNextStartedActivity()).setup();
    // The static list can still point at a view from an earlier screen. Waiting until it is this
    // screen's own view ensures the new screen has set it.
    Backend.waitUntil(() -> PostActivity.socialStatesList == post.get().findViewById(R.id.lvSocialStates));
    return post;
  }

  private static View find(Activity activity, String text) {
    ArrayList<View> found = new ArrayList<>();
    // findViewsWithText matches TextViews whose text contains the string, ignoring case; null is
    // returned when nothing matches.
    activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
    return found.isEmpty() ? null : found.get(0);
  }

  private JsonObject myPlan() throws Exception {
    return Backend.call("GET", "bourbon/scene?now=0", token(ann), null).getAsJsonObject("self");
  }

  @Test
  public void postsAPlanWithMentionTagAndMood() throws Exception {
    JsonObject bob = friendWithTag();
    PostActivity post = openPost().get();
    ListView suggestions = post.findViewById(R.id.contact_mention_list);

    // Typing "@Bo" starts a friend search that lists only Bob.
    PostActivity.messageEditText.append("Picnic with @Bo");
    Backend.waitUntil(() -> suggestions.getVisibility() == View.VISIBLE);
    assertEquals(1, suggestions.getAdapter().getCount());
    // A suggestion keeps its id and cover through a parcel, as saved instance state holds it.
    Parcel parcel = Parcel.obtain();
    ((ProfileInfo) suggestions.getAdapter().getItem(0)).writeToParcel(parcel, 0);
    // Rewinds the parcel so the read starts at the first written byte.
    parcel.setDataPosition(0);
    ProfileInfo restored = (ProfileInfo) ProfileInfo.CREATOR.createFromParcel(parcel);
    assertEquals(Integer.parseInt(bob.get("profileId").getAsString()), restored.getSuggestibleId());
    assertNull(restored.getProfileImage());
    // Choosing the suggestion replaces "@Bo" with the full name followed by a space, as the final
    // text below shows.
    suggestions.performItemClick(null, 0, 0);
    PostActivity.messageEditText.append("at the #bea");
    Backend.waitUntil(() -> suggestions.getVisibility() == View.VISIBLE);
    suggestions.performItemClick(null, 0, 0);
    post.findViewById(R.id.tvSelectState).performClick();
    // Picks the third social state; the test expects the plan's mood to be recorded as 15.
    PostActivity.socialStatesList.getAdapter().getView(2, null, PostActivity.socialStatesList).performClick();
    String text = PostActivity.messageEditText.getText().toString();
    assertEquals("Picnic with Bob Tester at the #beach ", text);
    // The counter is 200 minus the length of the text. The text here is 37 characters long, so it
    // reads 163.
    assertEquals(String.valueOf(200 - text.length()), ((TextView) post.findViewById(R.id.text_counter)).getText().toString());
    post.findViewById(R.id.btn_post_new_status).performClick();

    Backend.waitUntil(post::isFinishing);
    JsonObject plan = myPlan();
    assertEquals(15, plan.get("mood").getAsInt());
    assertEquals(bob.get("profileId").getAsString(), plan.getAsJsonArray("mentions").get(0).getAsJsonObject().get("id").getAsString());
    // "Picnic with Bob Tester at the " is 30 characters and "#beach" is 6, giving [30,6].
    assertEquals("[30,6]", plan.getAsJsonArray("tags").get(0).getAsJsonObject().get("indices").toString());
    // A finished post starts the home screen, whose feed must show the new plan.
    MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    Backend.waitUntil(() -> find(main, "Picnic with") != null);
  }

  @Test
  public void counterLimitsPostingAndATypedTagIsSentAsATag() throws Exception {
    PostActivity post = openPost().get();
    View send = post.findViewById(R.id.btn_post_new_status);
    TextView counter = post.findViewById(R.id.text_counter);
    assertFalse(send.isEnabled());
    // 201 characters is one over the limit, so the counter reads -1 in red and sending stays
    // disabled.
    PostActivity.messageEditText.append(new String(new char[201]).replace('\0', 'a'));
    assertEquals("-1", counter.getText().toString());
    assertEquals(Color.RED, counter.getCurrentTextColor());
    assertFalse(send.isEnabled());
    PostActivity.messageEditText.setText("");
    assertFalse(send.isEnabled());
    PostActivity.messageEditText.append("Dinner at #sunset");
    send.performClick();

    Backend.waitUntil(post::isFinishing);
    JsonObject plan = myPlan();
    assertEquals("Dinner at #sunset ", plan.get("body").getAsString());
    // A typed tag that was never picked from suggestions is still sent as a tag, with a
    // capitalised id and indices [10,7]: "Dinner at " is 10 characters and "#sunset" is 7.
    assertEquals(json("{id:'Sunset',type:'tag',indices:[10,7]}"), plan.getAsJsonArray("tags").get(0));
    // No social state was chosen, and the test expects mood 16 in that case.
    assertEquals(16, plan.get("mood").getAsInt());
  }

  @Test
  public void aFailedPostStaysOpenAndTheRetrySendsEachMentionOnce() throws Exception {
    friendWithTag();
    PostActivity post = openPost().get();
    ListView suggestions = post.findViewById(R.id.contact_mention_list);
    PostActivity.messageEditText.append("Hi @B");
    Backend.waitUntil(() -> suggestions.getVisibility() == View.VISIBLE);
    suggestions.performItemClick(null, 0, 0);
    // While down is set, the stub fails every call, so the send fails and shows a toast.
    stub.down = true;
    post.findViewById(R.id.btn_post_new_status).performClick();

    Backend.waitUntil(() -> ShadowToast.showedToast("Could not send post"));
    assertFalse(post.isFinishing());
    stub.down = false;
    post.findViewById(R.id.btn_post_new_status).performClick();
    Backend.waitUntil(post::isFinishing);
    // One mention after the retry shows that the failed attempt left no duplicate behind.
    assertEquals(1, myPlan().getAsJsonArray("mentions").size());
  }

  @Test
  public void aFriendIsSuggestedAfterATagSearchFoundNothing() throws Exception {
    friendWithTag();
    PostActivity post = openPost().get();
    ListView suggestions = post.findViewById(R.id.contact_mention_list);
    PostActivity.messageEditText.append("@Bo");
    Backend.waitUntil(() -> suggestions.getVisibility() == View.VISIBLE);
    PostActivity.messageEditText.append(" #zz");
    // Real time passes first and the main looper is then idled, so the tag search has finished
    // before the list is checked as hidden.
    Thread.sleep(300);
    Backend.idleFor(100);
    assertEquals(View.GONE, suggestions.getVisibility());
    PostActivity.messageEditText.append(" @Bo");
    Backend.waitUntil(() -> suggestions.getVisibility() == View.VISIBLE);
    assertEquals(1, suggestions.getAdapter().getCount());
  }

  /** Ann's phone finds her near Dolores Park. */
  private void locate() {
    Location here = new Location(LocationManager.GPS_PROVIDER);
    here.setLatitude(37.7601);
    here.setLongitude(-122.4275);
    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    // The short idle lets the simulated location reach the listeners.
    Backend.idleFor(10);
  }

  /** Searches places for the text on CityActivity and taps the first result. */
  private void pickPlace(String text) throws Exception {
    CityActivity city = Robolectric.buildActivity(CityActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    ListView places = city.findViewById(R.id.lvLocations);
    // Waits for the five places first listed. Searching for text that matches nothing then empties
    // the list, so the results read next can only come from the real query.
    Backend.waitUntil(() -> places.getAdapter() != null && places.getAdapter().getCount() == 5);
    ((TextView) city.findViewById(R.id.profile_location)).setText("nowhere");
    Backend.waitUntil(() -> places.getChildCount() == 0);
    ((TextView) city.findViewById(R.id.profile_location)).setText(text);
    Backend.waitUntil(() -> places.getAdapter().getCount() > 0);
    // Lets the list lay out its rows before the first child is clicked.
    Backend.idleFor(100);
    places.getChildAt(0).performClick();
  }

  @Test
  public void placeFoundNearMeIsPostedWithThePlan() throws Exception {
    ActivityController<PostActivity> post = openPost();
    locate();
    post.get().findViewById(R.id.ivLocation).performClick();
    pickPlace("park ");
    // The place result is delivered to the same post screen through newIntent, not through a new
    // activity.
    post.newIntent(shadowOf(app).getNextStartedActivity());
    assertEquals("Dolores Park, Dolores St & 19th St, San Francisco", ((TextView) post.get().findViewById(R.id.tvBasicPlanLocation)).getText().toString());
    PostActivity.messageEditText.append("Frisbee");
    post.get().findViewById(R.id.btn_post_new_status).performClick();

    Backend.waitUntil(post.get()::isFinishing);
    assertEquals("p2", myPlan().get("destination").getAsString());
    // The location updates that the post screen started end with it.
    LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    int asked = shadowOf(locations).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size();
    post.destroy();
    // Destroying the screen must remove exactly one GPS request, the one the screen added.
    assertEquals(asked - 1, shadowOf(locations).getLegacyLocationRequests(LocationManager.GPS_PROVIDER).size());
  }

  @Test
  public void placePickedForAnImHerePlanGoesBackToTheCameraMap() throws Exception {
    // selectedDestination is static and survives across tests, so it is cleared before the wait
    // below depends on it.
    CameraActivity.selectedDestination = null; // as in a freshly started app
    ActivityController<PostActivity> post = openPost();
    locate();
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    post.get().findViewById(R.id.tvImHere).performClick();
    CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    // The camera screen sets the static destination once it has located the phone; the location
    // box is tapped only after that.
    Backend.waitUntil(() -> CameraActivity.selectedDestination != null);
    camera.findViewById(R.id.rlLocationBox).performClick();
    pickPlace("ferry");

    // The picked place reopens the camera screen in its map form, showing the chosen place's name.
    CameraActivity map = Robolectric.buildActivity(CameraActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    assertEquals(View.VISIBLE, map.findViewById(R.id.mapview).getVisibility());
    assertEquals("Ferry Building", ((TextView) map.findViewById(R.id.locationBoxName)).getText().toString());
  }

  @Test
  public void placeSearchClosesWhenLocationIsRefused() throws Exception {
    PostActivity post = openPost().get();
    shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    post.findViewById(R.id.ivLocation).performClick();
    CityActivity city = Robolectric.buildActivity(CityActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    String[] asked = shadowOf(city).getLastRequestedPermission().requestedPermissions;
    // Coarse location is the first permission asked for. Answering it with a denial must close the
    // place search.
    assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, asked[0]);
    city.onRequestPermissionsResult(0, asked, new int[]{PackageManager.PERMISSION_DENIED});
    assertTrue(city.isFinishing());
  }

  @Test
  public void tutorialClosesOnGotIt() {
    PostTutorialActivity tutorial = Robolectric.setupActivity(PostTutorialActivity.class);
    find(tutorial, "Got it").performClick();
    assertTrue(tutorial.isFinishing());
  }
}
