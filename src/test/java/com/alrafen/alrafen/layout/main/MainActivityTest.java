/*
 * Drives MainActivity and the screens reached from it (search, notifications, the home menu) under
 * Robolectric against a StubBackend. setUp makes Ann and Bob friends, gives Bob a plan that
 * mentions Ann and carries a tag, and then signs in as Ann. Each test seeds server state through
 * Backend.call before building an activity, then waits with Backend.waitUntil for the asynchronous
 * loads to reach the views. It checks the views and also re-reads the server through the state,
 * request and notes helpers. Where no public hook exists, reflection reaches the swipe listener,
 * the static apiService of AuthenticatedApiClient and SearchActivity.populateResults.
 */
package com.alrafen.alrafen.layout.main;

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
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.about.AboutActivity;
import com.alrafen.alrafen.layout.account_info.AccountInfoActivity;
import com.alrafen.alrafen.layout.chat.ChatFragment;
import com.alrafen.alrafen.layout.find_friends.CombinedFriendsFragment;
import com.alrafen.alrafen.layout.find_friends.FriendsActivity;
import com.alrafen.alrafen.layout.menu.MenuActivity;
import com.alrafen.alrafen.layout.plan_details.ChooseStatusFragment;
import com.alrafen.alrafen.layout.post.PostActivity;
import com.alrafen.alrafen.layout.profile.MyProfileActivity;
import com.alrafen.alrafen.layout.profile.ProfileActivity;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.retrofit.Api;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowApplication;

import stub.StubBackend;
import unnamed.AuthenticatedApiClient;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

  /**
   * JUnit applies this rule around every test in the class, so each test's waits run inside
   * whatever Backend.settle sets up.
   */
  @Rule
  public final TestRule settle = Backend.settle();

  /**
   * Taken anew in every setUp; tests that need more users create them on it, and one test sets its
   * down flag.
   */
  private StubBackend stub;
  private JsonObject ann;
  private JsonObject bob;
  /**
   * The id of Bob's first plan, kept so the empty-feed test can delete it.
   */
  private String bobsPlan;

  @Before
  public void setUp() throws Exception {
    stub = Backend.fresh();
    ann = user(stub, "Ann", "4155550101");
    bob = user(stub, "Bob", "4155550102");
    // The friendship comes before the plan is posted; the notification test later expects the
    // accepted request to be listed as the oldest entry.
    befriend(ann, bob);
    // Mention and tag indices are [start, length] into the body: "@Ann" starts at 11 and is 4
    // characters long, and "#Friday" starts at 16 and is 7 characters long.
    bobsPlan = plan(bob, "{statusId:'16', body:'Beers with @Ann #Friday', destination:'p1', imageData:'image/jpeg;base64,/9j/4AAQ',"
        + " mentions:[{id:'" + profileId(ann) + "', type:'profile', indices:[11,4]}], tags:[{id:'Friday', type:'tag', indices:[16,7]}]}");
    // Signing in comes last, so every activity built in a test loads as Ann and sees the data
    // created above.
    signIn(ann);
  }

  @Test
  public void feedShowsFriendsPlansAndPullReloads() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    LinearLayout list = main.findViewById(R.id.recent_list);
    // The list holds one child more than there are plans, and the plan rows start at index 1. With
    // one plan that makes 2 children, and the row sits at index 1.
    Backend.waitUntil(() -> list.getChildCount() == 2);
    View row = list.getChildAt(1);
    assertEquals("Bob Tester", text(row, R.id.timeline_name));
    assertEquals("Going", text(row, R.id.timeline_mood));
    ImageView mood = row.findViewById(R.id.timeline_status_square);
    // A plan with statusId 16 is shown as "Going", and its mood square is a gradient running from
    // top-left to bottom-right.
    assertEquals(GradientDrawable.Orientation.TL_BR, ((GradientDrawable) mood.getDrawable()).getOrientation());
    // The plan was posted moments earlier in setUp, so its age rounds to zero minutes.
    assertEquals("0 minutes ago", text(row, R.id.timeline_time_ago));
    // The location lines fill in after the rest of the row, so the test waits for them rather than
    // asserting straight away.
    Backend.waitUntil(() -> text(row, R.id.tvLocationLine2).equals("Ferry Building"));
    assertEquals("1 Ferry Building, CA 94111", text(row, R.id.tvLocationLine1));
    assertEquals(View.VISIBLE, row.findViewById(R.id.ivPlanPhoto).getVisibility());
    TextView body = row.findViewById(R.id.timeline_body_text);
    // One span is expected for the @Ann mention and one for the #Friday tag. The asserts that
    // follow show that the first span is the mention.
    ClickableSpan[] links = ((Spanned) body.getText()).getSpans(0, body.length(), ClickableSpan.class);
    assertEquals(2, links.length);
    links[0].onClick(body);
    // Robolectric records started activities instead of launching them, so the test inspects the
    // recorded intent.
    Intent profile = shadowOf(main.getApplication()).getNextStartedActivity();
    assertEquals(ProfileActivity.class.getName(), profile.getComponent().getClassName());
    assertEquals(profileId(ann), profile.getStringExtra("PROFILE_ID"));

    plan(bob, "{statusId:'14', body:'Later: cinema'}");
    // Two pulls in a row: rows come from the last one only, each with one status fragment.
    refresh(main);
    // The two pulls overlap. One extra child plus two plans gives 3 rows. If the results of both
    // pulls were appended, the count would rise above 3.
    refresh(main);
    Backend.waitUntil(() -> list.getChildCount() == 3);
    // The sleep and idle give a late second response time to land before the count is checked
    // again.
    Thread.sleep(300);
    Backend.idleFor(100);
    assertEquals(3, list.getChildCount());
    int statusFragments = 0;
    for (Fragment f : main.getSupportFragmentManager().getFragments()) {
      statusFragments += f instanceof ChooseStatusFragment ? 1 : 0;
    }
    // There is one ChooseStatusFragment per plan row; duplicates would show that both pulls built
    // rows.
    assertEquals(2, statusFragments);
  }

  /** Pulls the feed down: the listener that the swipe gesture calls when it ends. */
  private static void refresh(MainActivity main) throws Exception {
    // The listener is a private support-library field named mListener. Calling its onRefresh
    // directly starts the reload without simulating the swipe.
    Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
    listener.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) listener.get(main.findViewById(R.id.swipe_container))).onRefresh();
  }

  @Test
  public void failedStatusListsAreAskedOnceAndTheFeedStillLoads() throws Exception {
    // apiService is a static field, which is why get and set are passed null. Swapping it affects
    // every caller in the process until it is restored.
    Field field = AuthenticatedApiClient.class.getDeclaredField("apiService");
    field.setAccessible(true);
    Api api = (Api) field.get(null);
    // The counter is a one-element array so the proxy lambda can change it.
    int[] asked = {0};
    // Both status lists answer with an error (the missing profile's 404).
    field.set(null, Proxy.newProxyInstance(Api.class.getClassLoader(), new Class<?>[]{Api.class}, (proxy, method, args) -> {
      // Any method whose name ends in "Statuses" is counted and answered with the call for a
      // profile that does not exist. Every other method is forwarded unchanged to the real client.
      if (method.getName().endsWith("Statuses")) {
        asked[0]++;
        return api.getProfile("none");
      }
      return method.invoke(api, args);
    }));
    try {
      MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
      LinearLayout list = main.findViewById(R.id.recent_list);
      Backend.waitUntil(() -> list.getChildCount() == 2);
      // Exactly two requests means each status list was asked for once and not retried after its
      // error, while the feed rows still appeared.
      assertEquals(2, asked[0]);
    } finally {
      // Restoring the field in finally keeps the proxy out of later tests, even when an assertion
      // above fails.
      field.set(null, api);
    }
  }

  @Test
  public void feedWithoutPlansShowsItsEmptyState() throws Exception {
    // Deleting Bob's only plan leaves Ann's feed empty before MainActivity loads.
    Backend.call("DELETE", "plan/" + bobsPlan, token(bob), null);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    Backend.waitUntil(() -> main.findViewById(R.id.feed_container_empty).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, main.findViewById(R.id.feed_container).getVisibility());

    // A new plan followed by a pull must swap the empty view back out for the feed container.
    plan(bob, "{statusId:'14', body:'Later: cinema'}");
    refresh(main);
    Backend.waitUntil(() -> main.findViewById(R.id.feed_container).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, main.findViewById(R.id.feed_container_empty).getVisibility());
  }

  @Test
  public void homeStopsLocationUpdatesWhenClosed() throws Exception {
    // With the location permission granted, the activity registers itself as a location listener
    // during setup, which the next assert checks.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
    ShadowLocationManager location = shadowOf((LocationManager) home.get().getSystemService(Context.LOCATION_SERVICE));
    assertTrue(location.getLocationUpdateListeners().contains(home.get()));
    // The lifecycle is taken through pause, stop and destroy; after that the activity must no
    // longer be among the listeners.
    home.pause().stop().destroy();
    assertFalse(location.getLocationUpdateListeners().contains(home.get()));
  }

  @Test
  public void tabsSwapTheHomeContent() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    FragmentManager fragments = main.getSupportFragmentManager();
    // The feed is drawn and has asked for its rows' profiles; another tab replaces it before they come.
    LinearLayout list = main.findViewById(R.id.recent_list);
    // Main-looper tasks are run one at a time until the first row appears. When the looper is
    // idle, the short sleep lets background responses post their callbacks.
    while (list.getChildCount() == 0) {
      if (shadowOf(Looper.getMainLooper()).isIdle()) {
        Thread.sleep(5);
      } else {
        shadowOf(Looper.getMainLooper()).runOneTask();
      }
    }
    // The tab is switched while the rows' profile requests may still be in flight. The sleep and
    // idle then let those late responses arrive after the feed has been replaced.
    main.findViewById(R.id.btn_chats).performClick();
    fragments.executePendingTransactions();
    Thread.sleep(300);
    Backend.idleFor(100);
    // Cycling through the tabs, including repeats, checks that each button becomes the selected
    // one after its click.
    for (int tab : new int[]{R.id.btn_add_contacts, R.id.btn_chats, R.id.btn_add_contacts, R.id.btn_show_feed}) {
      main.findViewById(tab).performClick();
      Backend.idleFor(100);
      assertTrue(main.findViewById(tab).isSelected());
    }
    // Returning to the feed removes the FRIENDS fragment and leaves a FeedFragment under the FEED
    // tag.
    assertTrue(fragments.findFragmentByTag("FRIENDS") == null && fragments.findFragmentByTag("FEED") instanceof FeedFragment);
    main.findViewById(R.id.btn_chats).performClick();
    Backend.idleFor(100);
    assertTrue(fragments.findFragmentByTag("CHAT") instanceof ChatFragment);
    main.findViewById(R.id.btn_add_contacts).performClick();
    Backend.idleFor(100);
    assertTrue(fragments.findFragmentByTag("FRIENDS") instanceof CombinedFriendsFragment);
    // The post button starts PostActivity instead of switching the home content.
    main.findViewById(R.id.btn_make_post).performClick();
    assertEquals(PostActivity.class.getName(), shadowOf(main.getApplication()).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void searchFieldFiltersTheFeedByTag() throws Exception {
    // "#Sunday" starts at index 7 and is 7 characters long. Counting the extra child, the feed now
    // has 3 children for Bob's two plans.
    plan(bob, "{statusId:'15', body:'Brunch #Sunday', tags:[{id:'Sunday', type:'tag', indices:[7,7]}]}");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    LinearLayout list = main.findViewById(R.id.recent_list);
    Backend.waitUntil(() -> list.getChildCount() == 3);

    // homeToolbar is static on MenuActivity. On the feed tab the search action opens a field
    // inside this activity; on the chats tab, as another test shows, it starts SearchActivity.
    MenuActivity.homeToolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
    ((TextView) main.findViewById(R.id.toolbar_search_et)).setText("#fri");
    Backend.idleFor(200);
    Backend.waitUntil(() -> list.getChildCount() == 2);
    // A second idle and recount confirm that no later filter pass changes the result.
    Backend.idleFor(500);
    assertEquals(2, list.getChildCount());
    assertEquals("Beers with @Ann #Friday", text(list.getChildAt(1), R.id.timeline_body_text));
  }

  @Test
  public void feedRowSetsMyStateOnAFriendsPlan() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    LinearLayout list = main.findViewById(R.id.recent_list);
    Backend.waitUntil(() -> list.getChildCount() == 2);
    Backend.idleFor(100);
    View row = list.getChildAt(1);

    row.findViewById(R.id.plan_details_going_btn).performClick();
    // The server reports state 2 for Ann once she is going, and state 0 after she picks "Not
    // Going".
    Backend.waitUntil(() -> state(ann) == 2);
    assertEquals(main.getString(R.string.you_re_going), text(row, R.id.plan_details_going_btn));
    row.findViewById(R.id.plan_detail_more_options).performClick();
    pick("Not Going");
    Backend.waitUntil(() -> state(ann) == 0);
  }

  @Test
  public void searchRowsAddAcceptAndCancelRequests() throws Exception {
    // Cat has no link to Ann, Dan has sent Ann a request, and Ann has sent Eve one. This gives the
    // three button states checked below, in that row order.
    JsonObject cat = user(stub, "Cat", "4155550103");
    JsonObject dan = user(stub, "Dan", "4155550104");
    JsonObject eve = user(stub, "Eve", "4155550105");
    Backend.request(dan, ann);
    Backend.request(ann, eve);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // On the chats tab the search action starts SearchActivity. Its intent is taken from the
    // recorded starts and built by hand.
    main.findViewById(R.id.btn_chats).performClick();
    MenuActivity.homeToolbar.getMenu().performIdentifierAction(R.id.action_search, 0);
    Intent opened = shadowOf(main.getApplication()).getNextStartedActivity();
    SearchActivity search = Robolectric.buildActivity(SearchActivity.class, opened).setup().get();
    ((TextView) search.findViewById(R.id.search_field)).setText("tester");
    LinearLayout publicRows = search.findViewById(R.id.search_add_friends_list);
    Backend.waitUntil(() -> publicRows.getChildCount() == 3);
    LinearLayout friendRows = search.findViewById(R.id.search_friends_list);
    // Bob is already a friend, so he appears in the friends list with the label "Friends" and not
    // among the public rows.
    assertEquals("Bob Tester Friends", text(friendRows.getChildAt(0), R.id.profile_name) + " " + text(friendRows.getChildAt(0), R.id.btn_search_add));

    String[] before = {"Add Friend", "Accept", "Request Sent"};
    String[] after = {"Request Sent", "Friends", "Add Friend"};
    // A click sends a request to Cat, accepts Dan's request and cancels the request to Eve. Each
    // button must then show the matching entry of after.
    for (int i = 0; i < 3; i++) {
      View row = publicRows.getChildAt(i);
      assertEquals(before[i], text(row, R.id.btn_search_add));
      row.findViewById(R.id.btn_search_add).performClick();
      // The lambda needs an effectively final copy of i.
      int at = i;
      Backend.waitUntil(() -> after[at].equals(text(row, R.id.btn_search_add)));
    }
    assertEquals("outgoing", request(ann, cat, "direction"));
    View first = publicRows.getChildAt(0);
    // Clicking Cat's button, which now reads "Request Sent", cancels that request. The server then
    // reports it as no longer pending.
    first.findViewById(R.id.btn_search_add).performClick();
    Backend.waitUntil(() -> "Add Friend".equals(text(first, R.id.btn_search_add)));
    assertEquals("false", request(ann, cat, "pending"));
    assertEquals("true", request(ann, dan, "accepted"));
    assertEquals("false", request(ann, eve, "pending"));

    ((TextView) search.findViewById(R.id.search_field)).setText("nobody");
    Backend.waitUntil(() -> search.findViewById(R.id.search_no_results).getVisibility() == View.VISIBLE);
    // clearText is called directly with a null view. It must hide both the no-results view and the
    // results container.
    search.clearText(null);
    assertEquals(View.GONE, search.findViewById(R.id.search_no_results).getVisibility());
    assertEquals(View.GONE, search.findViewById(R.id.search_results_container).getVisibility());
  }

  @Test
  public void searchRowsWithoutProfileInfoShowTheirNames() throws Exception {
    // populateResults is invoked directly with profiles built by Gson that carry only a name, a
    // type and an empty friendRequest. The rows must still show firstLast.
    SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
    ArrayList<Profile> friends = new ArrayList<>();
    ArrayList<Profile> strangers = new ArrayList<>();
    friends.add(new Gson().fromJson("{type:'friend', firstLast:'Bob Tester', friendRequest:{}}", Profile.class));
    strangers.add(new Gson().fromJson("{type:'public', firstLast:'Cat Tester', direction:'none', friendRequest:{}}", Profile.class));
    Method populate = SearchActivity.class.getDeclaredMethod("populateResults", ArrayList.class, ArrayList.class, String.class);
    populate.setAccessible(true);
    populate.invoke(search, friends, strangers, "tester");
    assertEquals("Bob Tester", text(((ViewGroup) search.findViewById(R.id.search_friends_list)).getChildAt(0), R.id.profile_name));
    assertEquals("Cat Tester", text(((ViewGroup) search.findViewById(R.id.search_add_friends_list)).getChildAt(0), R.id.profile_name));
  }

  @Test
  public void notificationsShowEachKindAndAnswerRequests() throws Exception {
    // These calls give Ann a join, an appreciation, a message and two friend requests. Together
    // with the mention and the accepted request from setUp, that makes the seven rows expected
    // below.
    JsonObject cat = user(stub, "Cat", "4155550103");
    JsonObject dan = user(stub, "Dan", "4155550104");
    String mine = plan(ann, "{statusId:'15', body:'Picnic'}");
    // Bob joins Ann's plan; type 1 is the value the stub is sent for the join.
    Backend.call("PUT", "plan/" + mine + "/joined", token(bob), json("{isAutopost:false, type:1}"));
    Backend.call("PUT", "plan/" + mine + "/appreciated", token(bob), new JsonObject());
    Backend.call("POST", "chat", token(bob), json("{message:'Hi', recipient:'" + profileId(ann) + "'}"));
    Backend.request(cat, ann);
    Backend.request(dan, ann);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // The logo starts MyMenuActivity and the Notifications entry starts NotificationActivity. Each
    // recorded intent is built into a real activity by hand.
    main.findViewById(R.id.toolbar_logo).performClick();
    MyMenuActivity menu = Robolectric.buildActivity(MyMenuActivity.class, shadowOf(main.getApplication()).getNextStartedActivity()).setup().get();
    menu.findViewById(R.id.tvNotifications).performClick();
    Intent opened = shadowOf(main.getApplication()).getNextStartedActivity();
    NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class, opened).setup().get();
    LinearLayout rows = notifications.findViewById(R.id.notification_container);
    Backend.waitUntil(() -> rows.getChildCount() == 7);
    StringBuilder shown = new StringBuilder();
    for (int i = 0; i < 7; i++) {
      TextView name = rows.getChildAt(i).findViewById(R.id.profile_name);
      // The action text is the second child of the name's parent view.
      shown.append(name.getText()).append(' ').append(((TextView) ((ViewGroup) name.getParent()).getChildAt(1)).getText()).append('\n');
    }
    // Rows are listed newest first: Dan's request, which was made last, comes first, and the
    // accepted friend request from setUp comes last.
    assertEquals("Dan Tester sent you a friend request\nCat Tester sent you a friend request\nBob Tester sent you a message\n"
        + "Bob Tester appreciated your plan\nBob Tester joined your plan\nBob Tester mentioned you in a plan\n"
        + "Bob Tester accepted your friend request\n", shown.toString());
    // The server holds two notification entries for Ann while seven rows are shown. The final
    // assert checks that both are gone once the requests are answered.
    Backend.waitUntil(() -> notes(ann).size() == 2);

    // Row 1 is Cat's request. After accepting it, the list goes down to one row, which the next
    // step declines.
    rows.getChildAt(1).findViewById(R.id.notification_request_accept).performClick();
    Backend.waitUntil(() -> rows.getChildCount() == 1);
    assertEquals("true", request(ann, cat, "accepted"));
    rows.getChildAt(0).findViewById(R.id.notification_request_Decline).performClick();
    Backend.waitUntil(() -> notifications.findViewById(R.id.notification_container_empty).getVisibility() == View.VISIBLE);
    assertEquals("false", request(ann, dan, "pending"));
    assertEquals(0, notes(ann).size());
  }

  @Test
  public void notificationsThatFailToLoadShowTheEmptyView() throws Exception {
    // With the stub down, the load fails; the empty view must show and the progress bar must be
    // hidden.
    stub.down = true;
    NotificationActivity notifications = Robolectric.buildActivity(NotificationActivity.class).setup().get();
    Backend.waitUntil(() -> notifications.findViewById(R.id.notification_container_empty).getVisibility() == View.VISIBLE);
    assertEquals(View.GONE, notifications.findViewById(R.id.progress_bar).getVisibility());
  }

  @Test
  public void homeMenuShowsMeAndOpensMyScreens() throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    main.findViewById(R.id.toolbar_logo).performClick();
    ShadowApplication app = shadowOf(main.getApplication());
    MyMenuActivity menu = Robolectric.buildActivity(MyMenuActivity.class, app.getNextStartedActivity()).setup().get();
    assertEquals("Ann Tester", text(menu.getWindow().getDecorView(), R.id.tvName));
    // The count badge shows after an asynchronous load, so the test waits for it before reading
    // its text.
    Backend.waitUntil(() -> menu.findViewById(R.id.red_blip).getVisibility() == View.VISIBLE);
    assertEquals("2", text(menu.getWindow().getDecorView(), R.id.red_blip));

    // These menu handlers take a View and are called with null. Each one records one started
    // activity, and the following line takes it.
    menu.startMyProfile(null);
    assertEquals(MyProfileActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    menu.startMyFriends(null);
    assertEquals(FriendsActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    menu.startAccountInfo(null);
    assertEquals(AccountInfoActivity.class.getName(), app.getNextStartedActivity().getComponent().getClassName());
    menu.startSettings(null);
    // The settings entry starts AboutActivity. Pressing the Up item there finishes it.
    AboutActivity about = Robolectric.buildActivity(AboutActivity.class, app.getNextStartedActivity()).setup().get();
    assertEquals("Version 1.0.0", text(about.getWindow().getDecorView(), R.id.about_version));
    shadowOf(about).clickMenuItem(android.R.id.home);
    assertTrue(about.isFinishing());
    menu.findViewById(R.id.tvClose).performClick();
    assertTrue(menu.isFinishing());
  }

  /** The viewer's state on the first friend's plan of the feed, as the server has it. */
  private static int state(JsonObject viewer) throws Exception {
    // now=0 is passed as a query parameter. Entry 0 of "active" is Bob's plan, the only friend
    // plan in the test that uses this helper.
    return Backend.call("GET", "bourbon/scene?now=0", token(viewer), null).getAsJsonArray("active")
        .get(0).getAsJsonObject().get("state").getAsInt();
  }

  /** Taps an option of the popup list that is showing. */
  private static void pick(String option) {
    // Idling first lets the popup that the click opened be shown before it is looked up.
    Backend.idleFor(100);
    ListView options = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    for (int i = 0; i < options.getAdapter().getCount(); i++) {
      // Every item whose text equals option is clicked. If nothing matches, nothing is clicked,
      // and the caller's next wait fails.
      if (option.equals(options.getAdapter().getItem(i))) {
        options.performItemClick(options.getAdapter().getView(i, null, options), i, i);
      }
    }
  }

  private static String text(View row, int id) {
    // Throws ClassCastException if the view with that id is not a TextView.
    return ((TextView) row.findViewById(id)).getText().toString();
  }

  /** A flag of the friend request between viewer and other, as the server shows it to viewer. */
  private static String request(JsonObject viewer, JsonObject other, String flag) throws Exception {
    // The flag is read from the other user's profile as seen by the viewer. Booleans come back as
    // the strings "true" or "false".
    return Backend.call("GET", "profile/" + profileId(other), token(viewer), null).getAsJsonObject("profile")
        .getAsJsonObject("friendRequest").get(flag).getAsString();
  }

  private static JsonArray notes(JsonObject u) throws Exception {
    return Backend.call("GET", "profile/" + profileId(u) + "/notification", token(u), null).getAsJsonArray("notifications");
  }

  private String plan(JsonObject who, String body) throws Exception {
    // Posts the plan as who and returns the id the server assigns.
    return Backend.call("POST", "plan", token(who), json(body)).get("id").getAsString();
  }

  private static JsonObject json(String s) {
    // Gson's parseString reads leniently, which is what allows the single quotes and unquoted
    // names in the JSON literals above.
    return JsonParser.parseString(s).getAsJsonObject();
  }

}
