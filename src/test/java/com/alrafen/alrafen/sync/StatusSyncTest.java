/*
 * Checks the status sync end to end against the stub backend. setUp seeds the local provider with
 * row "99", which the server lacks, and row "1", whose text is out of date. sync() plays the
 * system sync manager: it binds SyncService, calls startSync on its ISyncAdapter and waits on a
 * latch until onFinished. The first test also checks that app startup made the account syncable
 * with one sync request, and that the post screen then lists the synced moods. The second shows
 * that a failed fetch changes nothing.
 */
package com.alrafen.alrafen.sync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Process;

import com.alrafen.alrafen.Backend;
import com.alrafen.alrafen.layout.post.PostActivity;
import com.alrafen.alrafen.model.UserStatus;
import com.alrafen.alrafen.provider.GenericAccountService;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowContentResolver;

import stub.StubBackend;
import unnamed.UserStatusContract;

@RunWith(RobolectricTestRunner.class)
public class StatusSyncTest {

  @Rule
  public final TestRule settle = Backend.settle();

  /**
   * Used both for startSync and for the syncable and request checks below.
   */
  private static final String AUTHORITY = "com.alrafen.alrafen.provider.MainContentProvider";

  private StubBackend stub;
  private Application app;
  private ContentResolver resolver;

  @Before
  public void setUp() throws Exception {
    stub = Backend.fresh();
    app = RuntimeEnvironment.getApplication();
    resolver = app.getContentResolver();
    // A row the server no longer has, and one it has changed.
    resolver.insert(UserStatusContract.statusUri, new UserStatus("99", "Gone", "000000", "000000", 0, 1).getContentValues());
    resolver.insert(UserStatusContract.statusUri, new UserStatus("1", "Old", "000000", "000000", 0, 1).getContentValues());
  }

  /** Does the sync manager's part: runs SyncService's adapter through its binder, to the end. */
  private void sync() throws Exception {
    CountDownLatch done = new CountDownLatch(1);
    // The framework's sync adapter binder only starts a sync for a caller with the system uid, so
    // the test takes that uid before calling it.
    ShadowBinder.setCallingUid(Process.SYSTEM_UID);
    // Binding with the SyncAdapter action returns the adapter's binder; asInterface wraps it as a
    // local ISyncAdapter.
    ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(Robolectric.buildService(SyncService.class).create().get()
        .onBind(new Intent("android.content.SyncAdapter")));
    // Heartbeats are ignored, and onFinished releases the latch whatever the result, so a failed
    // sync also ends the wait.
    adapter.startSync(new ISyncContext.Stub() {
      @Override public void sendHeartbeat() { }
      @Override public void onFinished(SyncResult result) { done.countDown(); }
    }, AUTHORITY, GenericAccountService.getAccount(), new Bundle());
    // Fails the test if the adapter has not reported the end within ten seconds.
    assertTrue(done.await(10, TimeUnit.SECONDS));
  }

  /**
   * Lists the rows as "id mood;", sorted by id as text; for example "14" comes before "2", as the
   * expected string in the first test shows.
   */
  private String rows() {
    StringBuilder rows = new StringBuilder();
    try (Cursor c = resolver.query(UserStatusContract.statusUri, null, null, null, "id")) {
      while (c.moveToNext()) {
        rows.append(UserStatusContract.getId(c)).append(' ').append(UserStatusContract.getMood(c)).append(';');
      }
    }
    return rows.toString();
  }

  @Test
  public void startSetsUpTheAccountAndASyncFeedsThePostScreensMoods() throws Exception {
    Account account = GenericAccountService.getAccount();
    // Startup alone, with no call from the test, has already registered exactly one account of
    // this type.
    assertArrayEquals(new Account[]{account}, AccountManager.get(app).getAccountsByType(GenericAccountService.ACCOUNT_TYPE));
    assertEquals(1, ContentResolver.getIsSyncable(account, AUTHORITY));
    // Exactly one sync request has been recorded for the account and authority, so startup asks
    // for one sync and not more.
    assertEquals(1, ShadowContentResolver.getStatus(account, AUTHORITY).syncRequests);

    sync();

    // Row 99 is gone, row 1 carries the server's mood and rows 2, 14, 15 and 16 are new: the sync
    // deletes, updates and inserts.
    assertEquals("1 Chilling;14 Up For Anything;15 Looking To;16 Going;2 Hungry;", rows());
    // The field is static, so it is nulled first; the wait below can then tell when this activity
    // has set it.
    PostActivity.socialStatesList = null;
    Robolectric.buildActivity(PostActivity.class).setup();
    Backend.waitUntil(() -> PostActivity.socialStatesList != null);
    // The screen lists row 2 before row 1, which is not the table's id order.
    assertEquals("Hungry", ((UserStatus) PostActivity.socialStatesList.getAdapter().getItem(0)).getText());
    assertEquals("Chilling", ((UserStatus) PostActivity.socialStatesList.getAdapter().getItem(1)).getText());
  }

  @Test
  public void failedFetchLeavesTheRowsAlone() throws Exception {
    // With the stub backend down the fetch fails, and both seeded rows must still be there,
    // unchanged, after the sync.
    stub.down = true;

    sync();

    assertEquals("1 Old;99 Gone;", rows());
  }
}
