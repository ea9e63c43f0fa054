/*
 * A ScrollView that does not intercept touches when its content cannot scroll in either direction,
 * so the children receive them instead.
 */
package com.bravivia.mobile.controls.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class CompatScrollView extends ScrollView {
    public CompatScrollView(Context context) {
        super(context);
    }
    public CompatScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    public CompatScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // canScrollVertically(1) tests downward and -1 upward; if neither is possible the event is
        // never intercepted and the base class is not consulted.
        return (canScrollVertically(1) || canScrollVertically(-1)) && super.onInterceptTouchEvent(ev);
    }
}
