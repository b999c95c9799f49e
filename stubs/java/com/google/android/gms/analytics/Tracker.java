// Stand-in for Play services' Google Analytics Tracker (not served here): it sends nothing over
// the network and keeps each hit, with the screen name set at the time, in the list sent.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps each hit in the public sent list and uploads nothing, unlike the library's Tracker.
 */
public class Tracker {

    public final List<Map<String, String>> sent = new ArrayList<>();

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public synchronized void send(Map<String, String> hit) {
        Map<String, String> copy = new HashMap<>(hit);
        if (screenName != null) {
            copy.put("screen", screenName);
        }
        sent.add(copy);
    }
}
