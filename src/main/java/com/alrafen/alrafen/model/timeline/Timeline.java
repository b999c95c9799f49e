/*
 * Wraps a list of TimelineItem entries, returned by getAll, and one UserStatus.
 */
package com.alrafen.alrafen.model.timeline;

import com.alrafen.alrafen.model.UserStatus;

import java.util.ArrayList;

public class Timeline {

    ArrayList<TimelineItem> statuses;
    UserStatus status;

    public ArrayList<TimelineItem> getAll() {
        return statuses;
    }

    public UserStatus getStatus() {
        return status;
    }
}
