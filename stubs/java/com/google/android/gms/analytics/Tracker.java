package com.google.android.gms.analytics;

import java.util.Map;

// SKELETON: signatures only, so that the rest compiles; replaced by the real stand-in.
public class Tracker {
    public void send(Map<String, String> hit) { }
}
