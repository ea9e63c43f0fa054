package com.espian.showcaseview;

// SKELETON: signatures only, so that the rest compiles; replaced by the real stand-in.
public interface OnShowcaseEventListener {
    void onShowcaseViewHide(ShowcaseView showcaseView);
    void onShowcaseViewDidHide(ShowcaseView showcaseView);
    void onShowcaseViewShow(ShowcaseView showcaseView);
}
