/*
 * Checks the home screen's combined friends page and its friends, add-contacts and invite-contacts
 * tabs, using the contacts and users from ContactsActivityTest.phoneWithContacts and that class's
 * row helpers. setUp also has Cara request Ann and Ann accept, then opens the page from the home
 * screen and waits for two friend rows. page returns whatever fragment the contacts container
 * holds at that moment, so tests read it again after each tab switch. The last test holds back one
 * backend answer to force the order in which two loads complete.
 */
package com.alrafen.alrafen.layout.find_friends;

import static com.alrafen.alrafen.layout.find_friends.ContactsActivityTest.name;
import static com.alrafen.alrafen.layout.find_friends.ContactsActivityTest.rows;
import static com.alrafen.alrafen.layout.find_friends.ContactsActivityTest.tick;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.main.MainActivity;
import com.google.gson.JsonObject;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class CombinedFriendsFragmentTest {

  private JsonObject[] users;
  private MainActivity main;
  private View[] friends;

  @Before
  public void setUp() throws Exception {
    users = ContactsActivityTest.phoneWithContacts();
    // users[2] is Cara; once Ann accepts her request, Ann has two friends, Eve from the fixture
    // and Cara.
    Backend.accept(users[0], Backend.request(users[2], users[0]));
    main = Robolectric.setupActivity(MainActivity.class);
    main.findViewById(R.id.btn_add_contacts).performClick();
    Backend.idleFor(100);
    friends = rows(main, 2);
  }

  private Fragment page() {
    return main.getSupportFragmentManager().findFragmentById(R.id.contacts_container);
  }

  @Test
  public void friendsTabListsFriendsThenRequestsAndInvitesContacts() throws Exception {
    // Cara sorts before Eve.
    assertEquals("Cara Tester", name(friends[0]));
    // The side selector's E jumps to Eve, the first name from E on.
    assertEquals(1, ((SectionIndexer) ((ListView) main.findViewById(R.id.lvFriends)).getAdapter()).getPositionForSection(4));
    ((EditText) main.findViewById(R.id.search_field)).setText("eve");
    // Filtering by "eve" leaves Eve as the one row.
    assertEquals("Eve Tester", name(rows(main, 1)[0]));

    main.findViewById(R.id.btn_add_contacts_tab).performClick();
    Backend.idleFor(100);
    // On the add tab only Bob remains, since Cara is now a friend.
    tick(rows(main, 1)[0]);
    page().getView().findViewById(R.id.request_bar).performClick();
    // After the bar sends the request, the container switches to the sent page, and Bob sees the
    // request as incoming.
    Backend.waitUntil(() -> page() instanceof HamburgerContactsSentFragment);
    assertEquals("incoming", Backend.friends(users[1]).get(0).getAsJsonObject().get("direction").getAsString());

    main.findViewById(R.id.btn_invite_contacts_tab).performClick();
    Backend.idleFor(100);
    tick(rows(main, 1)[0]);
    page().getView().findViewById(R.id.request_bar).performClick();
    Intent sms = shadowOf(main).getNextStartedActivity();
    // Zed's "+1 (212) 555-0199" is sent with the spaces and brackets removed.
    assertEquals("smsto:+12125550199;", sms.getDataString());
    Backend.idleFor(100);
    // Add more leads back to the combined page in the content container.
    main.findViewById(R.id.tvAddMore).performClick();
    Backend.idleFor(100);
    assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.content_container) instanceof CombinedFriendsFragment);
  }

  @Test
  public void theFriendsPageTakesTypingBeforeItsFriendsCameAndIsLeftBeforeThem() throws Exception {
    main.findViewById(R.id.btn_add_contacts_tab).performClick();
    main.findViewById(R.id.btn_friends_tab).performClick();
    // The tab switch is made at once, so the friends page is current before its friends arrived.
    main.getSupportFragmentManager().executePendingTransactions();

    ((EditText) page().getView().findViewById(R.id.search_field)).setText("eve");
    main.findViewById(R.id.btn_add_contacts_tab).performClick();

    assertEquals("Bob Tester", name(rows(main, 1)[0]));
  }

  @Test
  public void withoutTheContactsPermissionBothContactPagesAskForIt() throws Exception {
    // The permission is denied only after setUp, so both contact pages must show the permission
    // view when opened.
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);

    main.findViewById(R.id.btn_add_contacts_tab).performClick();
    Backend.idleFor(100);
    assertTrue(page().getView().findViewById(R.id.contacts_permission).isShown());
    main.findViewById(R.id.btn_invite_contacts_tab).performClick();
    Backend.idleFor(100);
    assertTrue(page().getView().findViewById(R.id.contacts_permission).isShown());
  }

  @Test
  public void bothInvitePagesKeepTheirContactsWhenAnAnswerForNoContactsLandsLast() throws Exception {
    StubBackend stub = StubBackend.start();
    // The private api field holds the stub's MockWebServer; a dispatcher is put in front of it and
    // hands every request on to the stub, which is itself a Dispatcher.
    Field api = StubBackend.class.getDeclaredField("api");
    api.setAccessible(true);
    MockWebServer server = (MockWebServer) api.get(stub);
    CountDownLatch listed = new CountDownLatch(1);
    server.setDispatcher(new Dispatcher() {
      @Override public MockResponse dispatch(RecordedRequest request) throws InterruptedException {
        // An ask with no contacts is answered only after both pages list theirs.
        if (request.getBody().clone().readUtf8().contains("\"friends\":[]")) {
          // Holds the answer for at most 10 seconds; the result of await is ignored, so the answer
          // still goes out after a timeout.
          listed.await(10, TimeUnit.SECONDS);
        }
        return stub.dispatch(request);
      }
    });
    ContactsActivity screen;
    try {
      main.findViewById(R.id.btn_invite_contacts_tab).performClick();
      assertEquals("Zed Nobody", name(rows(main, 1)[0]));
      screen = Robolectric.setupActivity(ContactsActivity.class);
      screen.findViewById(R.id.btn_invite_contacts).performClick();
      assertEquals("Zed Nobody", name(rows(screen, 1)[0]));
    } finally {
      // finally releases the held answer and puts back the plain stub even when an assertion
      // failed.
      listed.countDown();
      server.setDispatcher(stub);
    }
    // Sleeps in real time so the released answer can arrive, then idles so its handling runs.
    Thread.sleep(300);
    Backend.idleFor(100);

    // Each page still lists Zed alone, though the answer for no contacts arrived last.
    assertEquals(1, ((ListView) main.findViewById(R.id.lvFriends)).getAdapter().getCount());
    assertEquals(1, ((ListView) screen.findViewById(R.id.lvFriends)).getAdapter().getCount());
  }
}
