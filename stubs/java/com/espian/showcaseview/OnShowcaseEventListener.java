// Stand-in for the ShowcaseView library (not served): the events of a showcase, as MainActivity
// listens for them.
package com.espian.showcaseview;

public interface OnShowcaseEventListener {
    void onShowcaseViewHide(ShowcaseView showcaseView);
    void onShowcaseViewDidHide(ShowcaseView showcaseView);
    void onShowcaseViewShow(ShowcaseView showcaseView);
}
