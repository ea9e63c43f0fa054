package com.bravivia.mobile;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import androidx.viewpager.widget.ViewPager;

// SKELETON: signatures only, so that the rest compiles; replaced by the real class.
public class PagerSlidingTabStrip extends HorizontalScrollView {
    public PagerSlidingTabStrip(Context context, AttributeSet attrs) { super(context, attrs); }

    public void setViewPager(ViewPager pager) { }
    public void setTabBackgrounds(StateListDrawable background) { }
    public void setTypeface(Typeface typeface, int style) { }
    public int getIndicatorHeight() { return 0; }
    public void setIndicatorHeight(int height) { }
    public void setTextSize(int size) { }
    public void setUnderlineColor(int color) { }
    public void setIndicatorColor(int color) { }
    public void setTextColor(int color) { }
    public void setDividerColor(int color) { }
    public void setShouldExpand(boolean shouldExpand) { }
}
