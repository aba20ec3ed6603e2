// Stand-in for the Google Analytics v3 tracker: sends nothing, records the names of the views sent.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.List;

public class Tracker {

    private final String trackingId;
    private final List<String> sentViews = new ArrayList<>();

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public String getTrackingId() {
        return trackingId;
    }

    public synchronized void sendView(String screenName) {
        sentViews.add(screenName);
    }

    /** The view names sent so far, oldest first. */
    public synchronized List<String> getSentViews() {
        return new ArrayList<>(sentViews);
    }
}
