// Stand-in for the Piwik analytics SDK's Tracker (not served here): it sends nothing over the
// network and keeps each screen view and event, as a map, in the list sent.
package org.piwik.sdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    public final List<Map<String, String>> sent = new ArrayList<>();

    public void trackScreenView(String path, String title) {
        Map<String, String> hit = new HashMap<>();
        hit.put("path", path);
        hit.put("title", title);
        add(hit);
    }

    public void trackEvent(String category, String action) {
        trackEvent(category, action, null, null);
    }

    public void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, null);
    }

    public void trackEvent(String category, String action, String label, Integer value) {
        Map<String, String> hit = new HashMap<>();
        hit.put("category", category);
        hit.put("action", action);
        hit.put("label", label);
        hit.put("value", value == null ? null : value.toString());
        add(hit);
    }

    private synchronized void add(Map<String, String> hit) {
        sent.add(hit);
    }
}
