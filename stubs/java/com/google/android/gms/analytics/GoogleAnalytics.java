package com.google.android.gms.analytics;

import android.content.Context;

// SKELETON: signatures only, so that the rest compiles; replaced by the real stand-in.
public class GoogleAnalytics {
    public static GoogleAnalytics getInstance(Context context) { return new GoogleAnalytics(); }
    public void setLocalDispatchPeriod(int seconds) { }
    public Tracker newTracker(int configResId) { return new Tracker(); }
}
