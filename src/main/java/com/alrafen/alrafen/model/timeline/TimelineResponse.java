/*
 * Bundles a list of active NewTimelineItem entries, a self NewTimelineItem, a list of
 * TimelineItem.Status posts, and a myPost item.
 */
package com.alrafen.alrafen.model.timeline;

import java.util.ArrayList;

public class TimelineResponse {

    private ArrayList<NewTimelineItem> active;


    private TimelineItem myPost;

    /**
     * Returns the active list; getMyPosts likewise returns the statuses field under another name.
     */
    public ArrayList<NewTimelineItem> getTimeline() {
        return active;
    }

    public ArrayList<TimelineItem.Status> getMyPosts() {
        return statuses;
    }

    private ArrayList<TimelineItem.Status> statuses;

    public NewTimelineItem getSelf() {
        return self;
    }

    private NewTimelineItem self;

}
