// Stand-in for the ShowcaseView library (not served): one step of a first-run tour, known by its
// tracking id.
package com.espian.showcaseview;

public class ShowcaseView {
    private final int myTrackingId;

    public ShowcaseView(int trackingId) {
        myTrackingId = trackingId;
    }

    public int getTrackingId() {
        return myTrackingId;
    }
}
