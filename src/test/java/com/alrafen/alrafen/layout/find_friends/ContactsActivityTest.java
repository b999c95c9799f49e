/*
 * Provides the shared fixture for the contacts screens: an in-memory contacts provider, a
 * signed-in Ann with Bob, Cara and Eve as users and Zed as a contact who is not a user, and
 * helpers that wait for and read list rows. The fixture resets the static fragment instances,
 * request bars and selections, because those statics outlive a single test. Each test here then
 * drives the ContactsActivity built in setUp, switching between its add and invite tabs and
 * checking the rows, the backend's friend lists or the intents started.
 */
package com.alrafen.alrafen.layout.find_friends;

import static com.alrafen.alrafen.Backend.friends;
import static com.alrafen.alrafen.Backend.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.main.MainActivity;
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

import stub.StubBackend;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest {

  @Rule
  public final TestRule settle = Backend.settle();

  /** The phone's contacts provider as the loaders query it: the data rows, phone and e-mail. */
  public static class PhoneContacts extends ContentProvider {
    /**
     * One in-memory database per provider instance, with a single data table holding the mime
     * type, display name and data1 value.
     */
    SQLiteDatabase db;

    @Override public boolean onCreate() {
      // SQLiteDatabase.create(null) makes an in-memory database that is lost when the provider
      // goes away.
      db = SQLiteDatabase.create(null);
      db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, mimetype TEXT, display_name TEXT, data1 TEXT)");
      return true;
    }
    /**
     * Takes a moment, as a phone's does: the screens first ask the server with the contacts they
     * already hold, and the answers of that and the next request could otherwise cross.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      try {
        Thread.sleep(300);
      } catch (InterruptedException e) {
        // query cannot throw checked exceptions, so an interrupt is rethrown unchecked.
        throw new IllegalStateException(e);
      }
      // The URI is ignored: every query reads the data table with the given projection, selection,
      // arguments and order.
      return db.query("data", projection, selection, args, null, null, order);
    }
    @Override public Uri insert(Uri uri, ContentValues values) {
      // Returns the URI with the new row id appended; SQLiteDatabase.insert gives -1 when the row
      // could not be added.
      return ContentUris.withAppendedId(uri, db.insert("data", null, values));
    }
    @Override public String getType(Uri uri) { return null; }
    @Override public int delete(Uri uri, String s, String[] a) { return 0; }
    @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
  }

  /** Bob (phone) and Cara (e-mail) are users, Eve a friend already, Zed no user; Ann signs in. */
  static JsonObject[] phoneWithContacts() throws Exception {
    // A fresh process: no contacts screen nor selection yet.
    AddContactsFragment.instance = null;
    InviteContactsFragment.instance = null;
    InviteContactsFragmentCombined.instance = null;
    InviteContactsFragment.requestBar = null;
    InviteContactsFragmentCombined.requestBar = null;
    AddContactsFragment.selectedUsers.clear();
    InviteContactsFragment.selectedFriends.clear();
    InviteContactsFragmentCombined.selectedFriends.clear();
    // A fresh stub each time; the fixture is also used by the combined page's tests.
    StubBackend stub = Backend.fresh();
    JsonObject ann = Backend.activeUser(stub, "Ann", "ann@mail.example", "4155550101", "secret77");
    JsonObject bob = Backend.activeUser(stub, "Bob", "bob@mail.example", "4155550102", "secret77");
    JsonObject cara = Backend.activeUser(stub, "Cara", "cara@mail.example", "4155550103", "secret77");
    JsonObject eve = Backend.activeUser(stub, "Eve", "eve@mail.example", "4155550105", "secret77");
    // Ann requests Eve and Eve accepts, so Eve is a friend before any screen opens.
    Backend.accept(eve, Backend.request(ann, eve));
    // The provider is registered under the contacts authority before any contact is inserted,
    // since contact inserts through the resolver.
    Robolectric.setupContentProvider(PhoneContacts.class, ContactsContract.AUTHORITY);
    // Numbers are written in several formats and Cara is matched by e-mail; Zed has a phone and an
    // invalid e-mail, yet his two rows make a single invite row.
    contact("Bob Tester", Phone.CONTENT_ITEM_TYPE, "(415) 555-0102");
    contact("Cara Tester", Email.CONTENT_ITEM_TYPE, "cara@mail.example");
    contact("Eve Tester", Phone.CONTENT_ITEM_TYPE, "+1 415 555 0105");
    contact("Zed Nobody", Phone.CONTENT_ITEM_TYPE, "+1 (212) 555-0199");
    contact("Zed Nobody", Email.CONTENT_ITEM_TYPE, "not an address");
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
    signIn(ann);
    return new JsonObject[] {ann, bob, cara};
  }

  static void contact(String name, String mimeType, String data) {
    ContentValues values = new ContentValues();
    values.put(ContactsContract.Data.MIMETYPE, mimeType);
    values.put(ContactsContract.Data.DISPLAY_NAME, name);
    values.put(ContactsContract.Data.DATA1, data);
    RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
  }

  /** The list's rows as its adapter draws them; waits until it holds count rows. */
  static View[] rows(Activity activity, int count) throws Exception {
    // The list must exist, be shown, have an adapter and hold exactly count rows, so the rows of a
    // hidden tab do not satisfy the wait.
    Backend.waitUntil(() -> {
      ListView list = (ListView) activity.findViewById(R.id.lvFriends);
      return list != null && list.isShown() && list.getAdapter() != null && list.getAdapter().getCount() == count;
    });
    ListView list = (ListView) activity.findViewById(R.id.lvFriends);
    View[] rows = new View[count];
    for (int i = 0; i < count; i++) {
      // Each row is drawn fresh by the adapter with no recycled view, so it shows the adapter's
      // current state.
      rows[i] = list.getAdapter().getView(i, null, list);
    }
    return rows;
  }

  static String name(View row) {
    return ((TextView) row.findViewById(R.id.profile_name)).getText().toString();
  }

  static void tick(View row) {
    ((CheckBox) row.findViewById(R.id.checkbox_add_friend)).performClick();
  }

  private JsonObject[] users;
  private ActivityController<ContactsActivity> controller;
  private ContactsActivity screen;

  @Before
  public void setUp() throws Exception {
    users = phoneWithContacts();
    controller = Robolectric.buildActivity(ContactsActivity.class).setup();
    screen = controller.get();
  }

  @Test
  public void contactsWhoAreUsersGetRequestsFromTheBar() throws Exception {
    // After the first load, pause and resume; 1.5 seconds of real time give any reload started by
    // resume time to run before the rows are read again.
    rows(screen, 2);
    controller.pause().resume();
    long reloaded = System.currentTimeMillis() + 1500;
    Backend.waitUntil(() -> System.currentTimeMillis() > reloaded);
    View[] rows = rows(screen, 2);
    assertEquals("Bob Tester", name(rows[0]));
    assertEquals("Cara Tester", name(rows[1]));
    // The side selector's C jumps to Cara, the first name from C on.
    assertEquals(1, ((SectionIndexer) ((ListView) screen.findViewById(R.id.lvFriends)).getAdapter()).getPositionForSection(2));
    tick(rows[0]);
    tick(rows[1]);
    TextView number = (TextView) screen.getSupportFragmentManager().findFragmentByTag("ADD_CONTACTS").getView().findViewById(R.id.friend_request_number);
    // The counter reflects both ticks.
    assertEquals("2 friends selected", number.getText().toString());

    ((View) number.getParent()).performClick();

    // The sent page with its add-more button replaces the list once the requests went out.
    Backend.waitUntil(() -> screen.findViewById(R.id.tvAddMore) != null);
    // Both Bob and Cara now see an incoming request from Ann.
    assertEquals("incoming", friends(users[1]).get(0).getAsJsonObject().get("direction").getAsString());
    assertEquals("incoming", friends(users[2]).get(0).getAsJsonObject().get("direction").getAsString());
  }

  @Test
  public void contactsWhoAreNoUsersAreInvitedBySms() throws Exception {
    screen.findViewById(R.id.btn_invite_contacts).performClick();
    View[] rows = rows(screen, 1);
    assertEquals("Zed Nobody", name(rows[0]));
    View bar = screen.getSupportFragmentManager().findFragmentByTag("INVITE_CONTACTS").getView().findViewById(R.id.request_bar);
    tick(rows[0]);
    tick(rows[0]);
    // A tick and an untick leave nothing selected, so the bar hides.
    assertFalse(bar.isShown());
    // The rows are read again so that the tick lands on a freshly drawn row.
    tick(rows(screen, 1)[0]);
    rows(screen, 1);
    // The friends tab's selection, whose page is not open, holds Zed once, however often his
    // checked row is drawn.
    assertEquals(1, InviteContactsFragmentCombined.selectedFriends.size());

    bar.performClick();

    Intent sms = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    assertEquals(Intent.ACTION_SENDTO, sms.getAction());
    assertEquals("smsto:+12125550199;", sms.getDataString());
    // The SMS body is the app's text_message string.
    assertEquals(screen.getString(R.string.text_message), sms.getStringExtra("sms_body"));
    Backend.idleFor(100);
    // After the SMS intent, the sent page with add-more is shown.
    assertTrue(screen.findViewById(R.id.tvAddMore).isShown());
  }

  @Test
  public void theHomeScreensInvitePageTicksAfterThisScreenLeftItsInvitePageUnopened() throws Exception {
    // The home screen's invite page is opened while this test's ContactsActivity never opened its
    // own; ticking there must still update its own counter.
    MainActivity main = Robolectric.setupActivity(MainActivity.class);
    main.findViewById(R.id.btn_add_contacts).performClick();
    Backend.idleFor(100);
    main.findViewById(R.id.btn_invite_contacts_tab).performClick();
    Backend.idleFor(100);

    tick(rows(main, 1)[0]);

    View page = main.getSupportFragmentManager().findFragmentById(R.id.contacts_container).getView();
    assertEquals("1 friend selected", ((TextView) page.findViewById(R.id.friend_request_number)).getText().toString());
  }

  @Test
  public void contactsWithABlankOrIndentedNameAreListedForInvites() throws Exception {
    // A blank name and a name with a leading space; together with Zed they make three invite rows.
    contact("", Phone.CONTENT_ITEM_TYPE, "+1 212 555 0166");
    contact(" Yan Spacey", Phone.CONTENT_ITEM_TYPE, "+1 212 555 0177");

    screen.findViewById(R.id.btn_invite_contacts).performClick();

    View[] rows = rows(screen, 3);
    // The blank name sorts first and has empty initials, while the leading space does not keep
    // Yan's initials from being "Y S".
    assertEquals("", ((TextView) rows[0].findViewById(R.id.tvInitials)).getText().toString());
    assertEquals("Y S", ((TextView) rows[1].findViewById(R.id.tvInitials)).getText().toString());
  }

  @Test
  public void leavingTheUsersTabBeforeTheRequestsAreSentKeepsTheScreen() throws Exception {
    // sentUsers is static, so it is cleared so that only this test's send is counted.
    AddContactsFragment.sentUsers.clear();
    tick(rows(screen, 2)[0]);
    screen.getSupportFragmentManager().findFragmentByTag("ADD_CONTACTS").getView().findViewById(R.id.request_bar).performClick();
    // The tab changes right after the send started; the request must still complete and the invite
    // tab must still list Zed.
    screen.findViewById(R.id.btn_invite_contacts).performClick();

    Backend.waitUntil(() -> AddContactsFragment.sentUsers.size() == 1);
    assertEquals("Zed Nobody", name(rows(screen, 1)[0]));
  }

  @Test
  public void withoutAMessagingAppTheInviteSaysSo() throws Exception {
    screen.findViewById(R.id.btn_invite_contacts).performClick();
    tick(rows(screen, 1)[0]);
    // With checkActivities on, starting an intent that no activity handles fails, and the screen
    // reports that in a toast.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

    screen.getSupportFragmentManager().findFragmentByTag("INVITE_CONTACTS").getView().findViewById(R.id.request_bar).performClick();

    assertEquals("Cannot find messaging application!", ShadowToast.getTextOfLatestToast());
  }

  @Test
  public void deniedContactsPermissionLeavesForTheHomeScreen() throws Exception {
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
    ContactsActivity denied = Robolectric.buildActivity(ContactsActivity.class).setup().get();

    // -1 is PackageManager.PERMISSION_DENIED, given for request code 0.
    denied.onRequestPermissionsResult(0, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {-1});

    // A denial starts the home screen and finishes this one.
    assertEquals(MainActivity.class.getName(), shadowOf(denied).getNextStartedActivity().getComponent().getClassName());
    assertTrue(denied.isFinishing());
  }
}
