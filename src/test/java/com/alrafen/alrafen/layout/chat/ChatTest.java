/*
 * Covers the chats tab, one-to-one and group chats, friend search and the chat detail screen, with
 * Ann and Bob made friends in setUp. Other users' messages are posted straight to the backend by
 * send, while Ann's side is driven through views; the tests then poll views or the backend with
 * waitUntil. To navigate, each test reads the next started intent from the application shadow and
 * builds that activity from it, so extras such as PROFILE_ID and CHANNEL_ID reach it as in the
 * app. stub.listeners counts the subscribers on a channel, and tests wait on it before relying on
 * live delivery.
 */
package com.alrafen.alrafen.layout.chat;

import static com.alrafen.alrafen.Backend.befriend;
import static com.alrafen.alrafen.Backend.profileId;
import static com.alrafen.alrafen.Backend.request;
import static com.alrafen.alrafen.Backend.token;
import static com.alrafen.alrafen.Backend.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.TextUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.alrafen.alrafen.model.Message;
import com.alrafen.alrafen.model.Profile;
import com.alrafen.alrafen.model.UserService;
import com.alrafen.alrafen.view.ContactsCompletionView;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;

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
import unnamed.AuthenticatedApiClient;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

  @Rule
  public final TestRule settle = Backend.settle();

  private StubBackend stub;
  private JsonObject ann;
  private JsonObject bob;

  @Before
  public void setUp() throws Exception {
    stub = Backend.fresh();
    ann = user(stub, "Ann", "4155550101");
    bob = user(stub, "Bob", "4155550102");
    befriend(ann, bob);
  }

  @Test
  public void chatsTabListsChatsWithUnreadBadgeRefreshesAndOpensAChat() throws Exception {
    signIn(ann);
    LinearLayout rows = chatsTab();
    // With one chat the list has two children and the chat row is child 1; openFromChatsTab relies
    // on the same odd-index layout.
    Backend.waitUntil(() -> rows.getChildCount() == 2);
    // Before Bob writes, the row shows no unread badge.
    assertEquals(View.GONE, rows.getChildAt(1).findViewById(R.id.timeline_chat_notification).getVisibility());

    send(bob, "recipient", profileId(ann), "Hi Ann");
    // The pull-to-refresh listener is private, so it is read by reflection and called directly;
    // this runs the same refresh a swipe would.
    Field pull = SwipeRefreshLayout.class.getDeclaredField("mListener");
    pull.setAccessible(true);
    ((SwipeRefreshLayout.OnRefreshListener) pull.get(rows.getRootView().findViewById(R.id.swipe_container))).onRefresh();
    // Both the row count and the new last message are checked, since the rows may be rebuilt while
    // the refresh runs.
    Backend.waitUntil(() -> rows.getChildCount() == 2 && "Hi Ann".equals(text(rows.getChildAt(1), R.id.timeline_message)));
    View row = rows.getChildAt(1);
    assertEquals("Bob Tester", text(row, R.id.timeline_name));
    assertEquals(View.VISIBLE, row.findViewById(R.id.timeline_chat_notification).getVisibility());

    row.performClick();
    Intent chat = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
    // The chat is started for Bob's profile id.
    assertEquals(profileId(bob), chat.getStringExtra("PROFILE_ID"));
  }

  @Test
  public void noChatsShowTheEmptyView() throws Exception {
    // Cat has no friends and no chats, so only the empty view is expected.
    signIn(user(stub, "Cat", "4155550103"));
    View empty = chatsTab().getRootView().findViewById(R.id.feed_container_empty);
    Backend.waitUntil(() -> empty.getVisibility() == View.VISIBLE);
  }

  @Test
  public void chatShowsHistorySendsAndReceivesLive() throws Exception {
    // Bob writes before Ann signs in, so the message is already history when her chat opens.
    send(bob, "recipient", profileId(ann), "Hi Ann");
    signIn(ann);
    ChatActivity chat = openFromChatsTab(0);
    ListView list = chat.findViewById(R.id.chatList);
    Backend.waitUntil(() -> list.getAdapter().getCount() == 1);
    assertEquals("Hi Ann", ((Message) list.getAdapter().getItem(0)).getBody());

    say(chat, "Hi Bob");
    Backend.waitUntil(() -> list.getAdapter().getCount() == 2);
    // Bob's side of the chat, read from the backend, shows Ann's reply as the second entry after
    // his own message.
    JsonObject history = Backend.call("GET", "profile/" + profileId(bob) + "/chat/" + profileId(ann), token(bob), null);
    assertEquals("Hi Bob", history.getAsJsonArray("chats").get(1).getAsJsonObject().get("body").getAsString());

    // Waits until the open chat listens on the channel named by its CHANNEL_ID extra, so that
    // Bob's next message has a subscriber to reach.
    Backend.waitUntil(() -> stub.listeners(chat.getIntent().getStringExtra("CHANNEL_ID")) == 1);
    send(bob, "recipient", profileId(ann), "Live");
    // The third message appears without any refresh, delivered through the channel.
    Backend.waitUntil(() -> list.getAdapter().getCount() == 3);
    assertEquals("Live", ((Message) list.getAdapter().getItem(2)).getBody());
  }

  @Test
  public void searchPicksAFriendToChatWith() throws Exception {
    // Cat only sent Ann a request and was never accepted, so the search lists Bob alone.
    request(user(stub, "Cat", "4155550103"), ann);
    send(bob, "recipient", profileId(ann), "Hi Ann");
    signIn(ann);
    SearchChatFriendsActivity search = searchFromChatsTab();
    LinearLayout rows = search.findViewById(R.id.search_friends_list);
    Backend.waitUntil(() -> rows.getChildCount() == 1);
    assertEquals("Bob Tester", text(rows.getChildAt(0), R.id.profile_name));

    EditText field = search.findViewById(R.id.search_field);
    // A name no friend matches shows the no-results view; the shared surname "Tester" brings back
    // the list with Bob only.
    field.setText("Zed");
    Backend.waitUntil(() -> search.findViewById(R.id.search_no_results).getVisibility() == View.VISIBLE);
    field.setText("Tester");
    Backend.waitUntil(() -> search.findViewById(R.id.search_friends_container).getVisibility() == View.VISIBLE);
    assertEquals(1, rows.getChildCount());
    assertEquals("Bob Tester", text(rows.getChildAt(0), R.id.profile_name));
    rows.getChildAt(0).performClick();
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(profileId(bob), intent.getStringExtra("PROFILE_ID"));
    ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
    ListView list = chat.get().findViewById(R.id.chatList);
    String channel = intent.getStringExtra("CHANNEL_ID");
    // The chat both loads Bob's one message and subscribes to the channel before teardown is
    // tested.
    Backend.waitUntil(() -> list.getAdapter().getCount() == 1 && stub.listeners(channel) == 1);
    // A full teardown must drop the subscription, bringing the listener count back to 0.
    chat.pause().stop().destroy();
    Backend.waitUntil(() -> stub.listeners(channel) == 0);
  }

  @Test
  public void groupChatIsMadeOnceThenReusedAndListsItsMembers() throws Exception {
    JsonObject cat = user(stub, "Cat", "4155550103");
    befriend(ann, cat);
    signIn(ann);
    ChatActivity chat = groupWithBobAndCat();
    // Picking a second member turns the chat into a group.
    Backend.waitUntil(() -> chat.isGroup);
    say(chat, "Hi both");
    // String.valueOf turns a null from group into "null", so the wait keeps polling while Cat has
    // no group channel yet.
    Backend.waitUntil(() -> String.valueOf(group(cat)).contains("\"Hi both\""));
    String id = group(cat).get("id").getAsString();
    // Cat's message is sent only after Ann's chat listens on the group channel.
    Backend.waitUntil(() -> stub.listeners(id) == 1);
    send(cat, "channelId", id, "Hi Ann");
    ListView list = chat.findViewById(R.id.chatList);
    Backend.waitUntil(() -> list.getAdapter().getCount() == 2);
    say(chat, "Again");
    Backend.waitUntil(() -> String.valueOf(group(cat)).contains("\"Again\""));

    // Choosing the same two members again must reuse the group: its history already holds all
    // three messages.
    ChatActivity reused = groupWithBobAndCat();
    ListView again = reused.findViewById(R.id.chatList);
    Backend.waitUntil(() -> again.getAdapter().getCount() == 3);
    ContactsCompletionView field = reused.findViewById(R.id.search_field);
    // Objects are ordered [Bob Tester, Cat Tester], so index 1 removes Cat and leaves a one-to-one
    // with Bob, which has no messages here.
    field.removeObject(field.getObjects().get(1));
    Backend.waitUntil(() -> again.getAdapter().getCount() == 0);
    // Adding Cat back by typing "Ca" must bring back the same group history.
    pick(reused, "Ca");
    Backend.waitUntil(() -> again.getAdapter().getCount() == 3);
    // Cat still has exactly two channels, so re-adding her found the existing group instead of
    // creating another one.
    assertEquals(2, Backend.call("GET", "profile/" + profileId(cat) + "/channels", token(cat), null).getAsJsonArray("channels").size());

    // The group is now the first chat row on the tab.
    ChatActivity opened = openFromChatsTab(0);
    TextView title = opened.findViewById(R.id.toolbar_title);
    ListView history = opened.findViewById(R.id.chatList);
    // A group's name fills the custom toolbar title and leaves the action bar's own title empty.
    Backend.waitUntil(() -> title.getText().length() > 0 && history.getAdapter().getCount() == 3);
    assertTrue(TextUtils.isEmpty(opened.getSupportActionBar().getTitle()));
    // Tapping the title opens ChatDetailActivity, which lists the two other members.
    title.performClick();
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    LinearLayout members = Robolectric.buildActivity(ChatDetailActivity.class, intent).setup().get().findViewById(R.id.search_friends_list);
    assertEquals(2, members.getChildCount());
  }

  @Test
  public void profilesWithoutInfoAreListedWithoutAvatar() throws Exception {
    signIn(ann);
    // selectedProfiles is static and is read by the detail screen; a Profile from the no-argument
    // constructor must still give a row.
    ChatActivity.selectedProfiles = new ArrayList<>(Collections.singletonList(new Profile()));
    LinearLayout members = Robolectric.setupActivity(ChatDetailActivity.class).findViewById(R.id.search_friends_list);
    assertEquals(1, members.getChildCount());
    SearchChatFriendsActivity search = Robolectric.setupActivity(SearchChatFriendsActivity.class);
    LinearLayout rows = search.findViewById(R.id.search_friends_list);
    Backend.waitUntil(() -> rows.getChildCount() == 1);
    // friends is the search screen's list; clearText(null) redraws the rows from it, so the added
    // empty Profile becomes a second row.
    search.friends.add(new Profile());
    search.clearText(null);
    assertEquals(2, rows.getChildCount());
  }

  @Test
  public void aGroupThatCannotBeMadeSendsNothing() throws Exception {
    befriend(ann, user(stub, "Cat", "4155550103"));
    signIn(ann);
    ChatActivity chat = groupWithBobAndCat();
    Backend.waitUntil(() -> chat.isGroup);
    // From here the client sends a token the backend does not know, so making the group on the
    // first send fails.
    UserService.storeAccessToken("expired");
    say(chat, "Hi both");
    // When the failure is handled, the post button is no longer activated and no message was
    // listed.
    Backend.waitUntil(() -> !chat.postButton.isActivated());
    assertEquals(0, ((ListView) chat.findViewById(R.id.chatList)).getAdapter().getCount());
  }

  /**
   * Returns the first of u's channels whose channelType is "group", or null when u has none.
   */
  private JsonObject group(JsonObject u) throws Exception {
    for (JsonElement ch : Backend.call("GET", "profile/" + profileId(u) + "/channels", token(u), null).getAsJsonArray("channels")) {
      if (ch.getAsJsonObject().get("channelType").getAsString().equals("group")) {
        return ch.getAsJsonObject();
      }
    }
    return null;
  }

  private static void say(ChatActivity chat, String text) {
    ((EditText) chat.findViewById(R.id.send_message_text)).setText(text);
    chat.findViewById(R.id.chat_post_button).performClick();
  }

  /**
   * The search lists Bob and Cat; tapping row 0 opens a chat with Bob, and picking Cat in its
   * member field makes it a group, which pick checks by the order Bob, Cat.
   */
  private ChatActivity groupWithBobAndCat() throws Exception {
    SearchChatFriendsActivity search = searchFromChatsTab();
    LinearLayout rows = search.findViewById(R.id.search_friends_list);
    Backend.waitUntil(() -> rows.getChildCount() == 2);
    rows.getChildAt(0).performClick();
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    pick(chat, "Cat ");
    return chat;
  }

  /** Types into the chat's member field and picks the one suggestion. */
  private static void pick(ChatActivity chat, String typed) throws Exception {
    ContactsCompletionView field = chat.findViewById(R.id.search_field);
    field.requestFocus();
    // append keeps the members already chosen; the suggestion list must hold exactly one match and
    // be visible before it is clicked.
    field.append(typed);
    ListView friends = chat.findViewById(R.id.search_friends_list);
    Backend.waitUntil(() -> friends.getAdapter().getCount() == 1 && friends.getVisibility() == View.VISIBLE);
    friends.performItemClick(null, 0, 0);
    Backend.idleFor(100);
    // Both members must now be tokens, Bob first.
    assertEquals("[Bob Tester, Cat Tester]", field.getObjects().toString());
  }

  /** Opens the chats tab of the home screen; returns its list of rows. */
  private LinearLayout chatsTab() {
    // Each call sets up a new MainActivity, so every call starts from a fresh home screen.
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    main.findViewById(R.id.btn_chats).performClick();
    Backend.idleFor(100);
    // The tab's fragment is tagged "CHAT"; its recent_list holds the rows.
    return main.getSupportFragmentManager().findFragmentByTag("CHAT").getView().findViewById(R.id.recent_list);
  }

  private SearchChatFriendsActivity searchFromChatsTab() {
    // The floating button on the chats tab starts the friend search.
    chatsTab().getRootView().findViewById(R.id.myFAB).performClick();
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    return Robolectric.buildActivity(SearchChatFriendsActivity.class, intent).setup().get();
  }

  /** Taps the given row of the chats tab; returns the started chat. */
  private ChatActivity openFromChatsTab(int row) throws Exception {
    LinearLayout rows = chatsTab();
    // Chat rows sit at odd indexes: row 0 is child 1 and row 1 is child 3, so the list must hold
    // more than 2 * row + 1 children first.
    Backend.waitUntil(() -> rows.getChildCount() > 2 * row + 1);
    rows.getChildAt(2 * row + 1).performClick();
    Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /**
   * Posts a message as from; key is "recipient" with a profile id or "channelId" with a channel
   * id, and to holds that id.
   */
  private JsonObject send(JsonObject from, String key, String to, String text) throws Exception {
    JsonObject m = new JsonObject();
    m.addProperty("sender", profileId(from));
    m.addProperty("message", text);
    m.addProperty(key, to);
    return Backend.call("POST", "chat", token(from), m);
  }

  /**
   * Signs in without the login screen: u's token is stored first, because the user fetch through
   * the app's API client needs it, and the fetched user is then saved as logged in.
   */
  private void signIn(JsonObject u) throws Exception {
    UserService.storeAccessToken(token(u));
    UserService.saveLoggedInUser(AuthenticatedApiClient.getApi().getUser(u.get("userId").getAsString()).execute().body().getUser());
  }
}
