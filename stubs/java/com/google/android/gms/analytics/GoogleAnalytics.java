// Stand-in for Google Analytics (play-services-analytics, whose classes the registry does not
// serve): the analytics service is not rebuilt. Trackers log the hits they are sent; nothing
// leaves the device.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** No hits are dispatched, so the period has nothing to time. */
    public void setLocalDispatchPeriod(int seconds) { }

    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
