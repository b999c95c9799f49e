package unnamed;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.alrafen.alrafen.provider.GenericAccountService;

public class AccountSetup {

  public static void setupAccount(Context context) {
    // Create account, if it's missing. (Either first run, or user has deleted account.)
    Account account = GenericAccountService.getAccount();
    AccountManager accountManager = (AccountManager) context.getSystemService(Context
        .ACCOUNT_SERVICE);

    // Returns false if the account already exists, so syncable, auto-sync and the hourly (3600
    // second) periodic sync are set only when it is first created.
    if (accountManager.addAccountExplicitly(account, null, null)) {
      // Inform the system that this account supports sync
      ContentResolver.setIsSyncable(account, "com.alrafen.alrafen.provider.MainContentProvider", 1);
      // Inform the system that this account is eligible for auto sync when the network is up
      ContentResolver.setSyncAutomatically(account, "com.alrafen.alrafen.provider.MainContentProvider", true);
      // Recommend a schedule for automatic synchronization. The system may modify this based
      // on other scheduled syncs and network utilization.
      ContentResolver.addPeriodicSync(account, "com.alrafen.alrafen.provider.MainContentProvider",
          new Bundle(), 3600L);
    }
    // Always schedule a sync, then mark the setup as complete
    requestSync();
    // commit writes synchronously, so the flag is stored before this method returns.
    PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("setup_complete", true).commit();
  }

  /**
   * MANUAL lets this sync run even when automatic sync is off, and EXPEDITED puts it ahead of
   * queued syncs.
   */
  public static void requestSync() {
    Bundle b = new Bundle();
    b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
    b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
    ContentResolver.requestSync(
        GenericAccountService.getAccount(), // Sync account
        "com.alrafen.alrafen.provider.MainContentProvider",       // Content authority
        b);                                      // Extras
  }
}
