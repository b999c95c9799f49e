// Stand-in for the Piwik analytics SDK's PiwikApplication (not served here): an Application that
// holds one Tracker for the whole app.
package org.piwik.sdk;

import android.app.Application;

public class PiwikApplication extends Application {

    private Tracker tracker;

    /**
     * No tracker URL or site ID is needed here, unlike Piwik.
     */
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            tracker = new Tracker();
        }
        return tracker;
    }
}
