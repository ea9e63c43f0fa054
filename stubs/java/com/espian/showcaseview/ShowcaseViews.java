// Stand-in for the ShowcaseView library (not served): a first-run tour of an activity's views.
// MainActivity creates it with no steps and never shows it, so it only keeps what it is given.
package com.espian.showcaseview;

import android.app.Activity;

public class ShowcaseViews {
    public interface OnShowcaseAcknowledged {
        void onShowCaseAcknowledged(ShowcaseView showcaseView);
    }

    private final Activity myActivity;
    private final OnShowcaseAcknowledged myAcknowledgedListener;

    public ShowcaseViews(Activity activity, OnShowcaseAcknowledged acknowledgedListener) {
        myActivity = activity;
        myAcknowledgedListener = acknowledgedListener;
    }
}
