package unnamed;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.alrafen.alrafen.model.StatusResponse;
import com.alrafen.alrafen.model.UserStatus;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Response;

/**
 * Define a sync adapter for the app.
 */
public class StatusSyncAdapter extends AbstractThreadedSyncAdapter {
  /**
   * Content resolver, for performing database operations.
   */
  private final ContentResolver resolver;

  /**
   * Constructor. Obtains handle to content resolver for later use.
   */
  public StatusSyncAdapter(Context context, boolean autoInitialize) {
    super(context, autoInitialize);
    resolver = context.getContentResolver();
  }

  /**
   * Called by the Android system in response to a request to run the sync adapter. The work
   * required to read data from the network, parse it, and store it in the content provider is done
   * here. Extending AbstractThreadedSyncAdapter ensures that all methods within SyncAdapter run on
   * a background thread. For this reason, blocking I/O and other long-running tasks can be run
   * <em>in situ</em>, and you don't have to set up a separate thread for them.
   *
   */
  @Override
  public void onPerformSync(Account account, Bundle extras, String authority,
                            ContentProviderClient provider, SyncResult syncResult) {
    // Failures are recorded in syncResult rather than thrown, so the sync framework sees the error
    // counts.
    try {
      // Update only creators status
      syncCreatorsStatuses(syncResult);
    } catch (final MalformedURLException e) {
      Log.wtf("SyncAdapter", "Feed URL is malformed", e);
      syncResult.stats.numParseExceptions++;
    } catch (final IOException e) {
      Log.e("SyncAdapter", "Error reading from network: " + e.toString());
      syncResult.stats.numIoExceptions++;
    } catch (final RemoteException | OperationApplicationException e) {
      Log.e("SyncAdapter", "Error updating database: " + e.toString());
      syncResult.databaseError = true;
    }
  }

  /**
   * Read creators statuses from the cloud and perform a merge with our local statuses table.
   * Existing entries are updated, while new entries are inserted.
   * Local entries that are not present in the cloud are assumed to have been deleted.
   *
   */
  public void syncCreatorsStatuses(SyncResult syncResult)
      throws IOException, RemoteException, OperationApplicationException {

    ContentResolver contentResolver = getContext().getContentResolver();
    // Build hash table of incoming entries
    ArrayList<ContentProviderOperation> operations = new ArrayList<>();
    Map<String, UserStatus> statuses = new HashMap<>();

    Response<StatusResponse> response = AuthenticatedApiClient.getApi().getCreatorsStatuses()
        .execute();

    // A failed request returns before any database work, leaving the local table untouched.
    if (!response.isSuccessful()) {

      Log.d("CHEESE", response.message());
      return;
    }

    // Entries are keyed by id, so if the server repeats an id, the last entry wins.
    for (int i = 0; i < response.body().getStatuses().size(); i++) {
      statuses.put(response.body().getStatuses().get(i).getId(),
          response.body().getStatuses().get(i));
    }

    // Get list of all items
    final Uri uri = UserStatusContract.statusUri;
    Cursor c = contentResolver.query(uri, null, null, null, null);
    assert c != null;
    Log.i("SyncAdapter", "Found " + c.getCount() + " local entries. Computing merge solution...");

    // Find stale data
    int id;
    // Each local row is kept, updated or deleted. An empty server list therefore deletes every
    // local row.
    while (c.moveToNext()) {
      syncResult.stats.numEntries++;
      // The row's _id builds the item URI, while matching uses the server's string id read by
      // fromCursor.
      id = c.getInt(c.getColumnIndex("_id"));

      UserStatus userStatus = UserStatusContract.fromCursor(c);
      UserStatus match = statuses.get(userStatus.getId());
      if (match != null) {
        // Entry exists. Remove from entry map to prevent insert later.
        statuses.remove(userStatus.getId());
        // Check to see if the entry needs to be updated
        if (!userStatus.equals(match)) {
          // Update existing record
          Uri existingUri = uri.buildUpon().appendPath(Integer.toString(id)).build();
          operations.add(ContentProviderOperation.newUpdate(existingUri)
              .withValues(match.getContentValues())
              .build());
          syncResult.stats.numUpdates++;
        }
      } else {

        // Entry doesn't exist. Remove it from the database.
        Uri deleteUri = uri.buildUpon().appendPath(Integer.toString(id)).build();
        operations.add(ContentProviderOperation.newDelete(deleteUri).build());
        syncResult.stats.numDeletes++;
      }
    }

    c.close();
    // Add new items
    for (UserStatus e : statuses.values()) {
      operations.add(ContentProviderOperation.newInsert(uri)
          .withValues(e.getContentValues())
          .build());
      syncResult.stats.numInserts++;
    }

    Log.i("SyncAdapter", "Merge solution ready. Applying batch update");
    // This authority must match the one in UserStatusContract's URIs.
    resolver.applyBatch("com.alrafen.alrafen.provider.MainContentProvider", operations);

    resolver.notifyChange(
        uri, // URI where data was modified
        null, // No local observer
        false); // IMPORTANT: Do not sync to network
  }
}
