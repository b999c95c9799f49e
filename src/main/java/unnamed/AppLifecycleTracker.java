/*
 * Reports app usage to a Piwik tracker through activity lifecycle callbacks that are registered
 * once on the application. Each resume of a BaseActivity records a screen view under its title. A
 * counter of started activities detects when the last one stops and then sends a single stop
 * event.
 */
package unnamed;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.alrafen.alrafen.view.BaseActivity;

import org.piwik.sdk.PiwikApplication;
import org.piwik.sdk.Tracker;

/**
 * Tracks a screen view when a {@link BaseActivity} resumes and sends an event
 * when the last started activity stops.
 */
public class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    public static AppLifecycleTracker instance;

    /**
     * Counts started activities minus stopped ones, so it returns to 0 only when every started
     * activity has stopped.
     */
    public int startedCount = 0;

    private PiwikApplication application;

    public AppLifecycleTracker(PiwikApplication application) {
        this.application = application;
    }

    /**
     * Creates and registers the tracker on the first call only; later calls keep the existing
     * instance.
     */
    public static void install(PiwikApplication application) {
        if (instance == null) {
            instance = new AppLifecycleTracker(application);
            application.registerActivityLifecycleCallbacks(instance);
        }
    }

    public Tracker getTracker() {
        return application.getTracker();
    }

    /**
     * Activities that are not BaseActivity are not recorded, and the title fills both arguments of
     * the screen view.
     */
    @Override public void onActivityResumed(Activity activity) {
        if (activity instanceof BaseActivity) {
            BaseActivity baseActivity = (BaseActivity) activity;

            String title = baseActivity.getActivityTitle();
            getTracker().trackScreenView(
                    title,
                    title
            );
        }
    }

    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override public void onActivityPaused(Activity activity) {
    }

    @Override public void onActivityDestroyed(Activity activity) {
    }

    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

    @Override public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override public void onActivityStopped(Activity activity) {
        startedCount--;

        // During a configuration change the old activity stops before the new one starts, so the
        // count briefly reaches 0; this check keeps that from being sent as a stop.
        if (startedCount == 0 && !activity.isChangingConfigurations())
            getTracker().trackEvent("Alrafen", "Application Stopped");
    }

}
