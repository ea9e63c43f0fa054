package com.espian.showcaseview;

import android.app.Activity;

// SKELETON: signatures only, so that the rest compiles; replaced by the real stand-in.
public class ShowcaseViews {
    public interface OnShowcaseAcknowledged {
        void onShowCaseAcknowledged(ShowcaseView showcaseView);
    }

    public ShowcaseViews(Activity activity, OnShowcaseAcknowledged acknowledgedListener) { }
}
