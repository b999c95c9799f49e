package unnamed;

import org.piwik.sdk.Tracker;

/**
 * The app's Piwik tracker, with the names the screens use for its screen views and events.
 */
public class AnalyticsTracker extends Tracker {

    public void trackScreen(String path, String title) {
        trackScreenView(path, title);
    }

    public void sendScreen(String path, String title) {
        trackScreenView(path, title);
    }

    public void logEvent(String category, String action) {
        trackEvent(category, action);
    }

    public void logEvent(String category, String action, String label) {
        trackEvent(category, action, label);
    }

    public void logButtonPress(String category, String action) {
        trackEvent(category, action);
    }

    public void sendEvent(String category, String action) {
        trackEvent(category, action);
    }

    public void sendEvent(String category, String action, String label, Integer value) {
        trackEvent(category, action, label, value);
    }
}
