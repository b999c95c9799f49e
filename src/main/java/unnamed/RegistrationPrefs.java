/*
 * Saves a registration id to the app's private preferences file, named after the app_name string,
 * together with the version code of the app that saved it. getRegistrationId hands the id back
 * only while that version code still matches the installed one and returns null otherwise, so
 * callers register again after an update. All methods take the context from AlrafenApplication
 * rather than from an argument.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.alrafen.alrafen.R;
import com.alrafen.alrafen.layout.AlrafenApplication;

public class RegistrationPrefs {

    public static void saveRegistrationId(String registration) {
        Context context = AlrafenApplication.getAppContext();
        SharedPreferences preferences = getPreferences(context);
        // apply writes to disk in the background, but the new values are visible to
        // getRegistrationId at once.
        preferences.edit()
                .putString("registration_id", registration)
                .putInt("appVersion", getAppVersionCode())
                .apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(
                context.getString(R.string.app_name), Context.MODE_PRIVATE);
    }

    /**
     * Fails with a RuntimeException if the system can't find this app's own package.
     */
    private static int getAppVersionCode() {
        Context context = AlrafenApplication.getAppContext();
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * When no usable id exists, it logs the reason under the RegistrationService tag and returns
     * null, never an empty string.
     */
    public static String  getRegistrationId() {
        Context context = AlrafenApplication.getAppContext();
        final SharedPreferences prefs = getPreferences(context);
        String registrationId = prefs.getString("registration_id", "");
        if (registrationId.equals("")) {
            Log.i("RegistrationService", "Registration not found.");
            return null;
        }
        // An ID stored by another app version is treated as missing.
        int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
        if (registeredVersion != getAppVersionCode()) {
            Log.i("RegistrationService", "App version changed.");
            return null;
        }
        return registrationId;
    }
}
