/*
 * Keeps the logged-in user and the access token in Android shared preferences, and caches the user
 * in a static field. The user is stored as Gson JSON under USER_TAG. Saving or removing the user
 * clears the cache, so the next get() reloads it from preferences. The token lives in its own
 * preferences file under ACCESS_TOKEN. Every method first fetches the application context; when
 * that is null it returns an empty result or leaves storage alone.
 */
package com.alrafen.alrafen.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.alrafen.alrafen.layout.AlrafenApplication;

public class UserService {

    public static User user;

    private static final String ACCESS_TOKEN = "ACCESS_TOKEN";

    private static final String USER_TAG = "USER_TAG";

    /**
     *
     * gets the user's profile, loading the stored one if it is not cached yet
     *
     * @return the user's profile, or an empty user if none is stored
     *
     */
    public static User get() {
        if (user == null) {
            user = getLoggedInUser();
            // Loading yields null when the stored string is empty, as after removal or on first
            // run, because Gson returns null for empty input. The fresh empty User is then
            // returned without being cached, so the next call tries loading again.
            if(user == null){
                return new User();
            }
        }
        return user;
    }

    private static User getLoggedInUser() {
        Context context = AlrafenApplication.getAppContext();
        if(context == null){
            // This empty User is cached by get(), unlike the null case above.
            return new User();
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences(USER_TAG, Context.MODE_PRIVATE);
            String userString = sharedPreferences.getString(USER_TAG, "");

            return new Gson().fromJson(userString, User.class);
        }
    }

    public static void removeLoggedInUser() {
        Context context = AlrafenApplication.getAppContext();
        if(context == null){
            resetUser();
        } else {
            SharedPreferences sharedPreferences = context.getSharedPreferences(USER_TAG, Context.MODE_PRIVATE);
            // Writes an empty string rather than removing the key; getLoggedInUser reads that back
            // as null.
            sharedPreferences.edit().putString(USER_TAG, "").apply();

            resetUser();
        }
    }

    public static void saveLoggedInUser(User user) {
        Context context = AlrafenApplication.getAppContext();
        if(context == null){
            resetUser();
        } else {
            String userString = new Gson().toJson(user);

            SharedPreferences sharedPreferences = context.getSharedPreferences(USER_TAG, Context.MODE_PRIVATE);
            sharedPreferences.edit().putString(USER_TAG, userString).apply();

            // Clears the cache instead of caching the argument, so the next get() reloads the JSON
            // just written.
            resetUser();
        }
    }

    private static void resetUser(){
        user = null;
    }

    public static String getAccessToken() {
        Context context = AlrafenApplication.getAppContext();
        return (context != null) ? context.getSharedPreferences(ACCESS_TOKEN, Context.MODE_PRIVATE).getString(ACCESS_TOKEN, "") : "";
    }

    public static void storeAccessToken(String accessToken) {
        Context context = AlrafenApplication.getAppContext();
        if (context != null)
            context.getSharedPreferences(ACCESS_TOKEN, Context.MODE_PRIVATE).edit().putString(ACCESS_TOKEN, accessToken).apply();
    }

    public static void removeAccessToken() {
        // The empty token matches what getAccessToken returns when nothing is stored or the
        // context is missing.
        storeAccessToken("");
    }
}
