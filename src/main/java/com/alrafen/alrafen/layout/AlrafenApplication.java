/*
 * Sets up the app-wide state when the process starts. onCreate stores the instance for
 * getAppContext, builds the location tracker, loads the two shared animations and checks whether
 * one package can be launched. It then sets up the account and installs the lifecycle tracking.
 * Other classes read the public statics directly, so they hold null or false until onCreate has
 * run.
 */
package com.alrafen.alrafen.layout;

import android.content.Context;
import android.location.Location;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.alrafen.alrafen.R;
import com.google.android.gms.analytics.Tracker;

import org.piwik.sdk.PiwikApplication;

import unnamed.AccountSetup;
import unnamed.AppLifecycleTracker;
import unnamed.LocationTracker;

/**
 * The application. It holds the app-wide context, the two trackers, the last location and the
 * shared animations, and at start sets up the sync account and the screen tracking.
 */
public class AlrafenApplication extends PiwikApplication
{
    /**
     * Set first in onCreate, so getAppContext works for everything that onCreate starts after it.
     */
    private static AlrafenApplication instance;

    /**
     * Written by LocationTracker on each fix; null until the first one.
     */
    public static Location lastLocation;
    public static LocationTracker locationTracker;
    public static Animation fadeInAnimation;
    public static Animation slideUpAnimation;
    public static boolean isUberInstalled;

    private final Tracker googleTracker = new Tracker();

    @Override
    public void onCreate()
    {
        super.onCreate();
        instance = this;

        locationTracker = new LocationTracker(this);
        fadeInAnimation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        slideUpAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_up);
        // getLaunchIntentForPackage returns null when the package is missing or has no launchable
        // activity, so this flag is true only if the app can actually be opened.
        isUberInstalled = getPackageManager().getLaunchIntentForPackage("com.ubercab") != null;

        AccountSetup.setupAccount(this);
        AppLifecycleTracker.install(this);
    }

    /**
     * The application itself, so callers may cast it; null before onCreate.
     */
    public static Context getAppContext()
    {
        return instance;
    }

    public Tracker getGoogleTracker()
    {
        return googleTracker;
    }

    /**
     * Opens an installed app by its package name, e.g. "com.ubercab".
     */
    public static void launchPackage(Context context, String packageName)
    {
        // The package must have a launch intent; isUberInstalled checks exactly that for the one
        // package tested in onCreate.
        context.startActivity(context.getPackageManager().getLaunchIntentForPackage(packageName));
    }
}
