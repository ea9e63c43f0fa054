package com.espian.showcaseview;

// SKELETON: signatures only, so that the rest compiles; replaced by the real stand-in.
public class ShowcaseView {
    public int getTrackingId() { return 0; }
}
