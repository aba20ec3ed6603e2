// Stand-in for the Google Analytics v3 tracker: sends nothing, records each view sent in the log.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void sendView(String screenName) {
        Log.i("Tracker", trackingId + " view: " + screenName);
    }
}
