/*
 * The tab strip over a ViewPager, for TabControl and QueueFailedNotifications. Its one child is a
 * LinearLayout holding a TextView per page, titled from the adapter; tapping a tab selects its
 * page. Below the tabs it draws an underline, dividers between the tabs, and an indicator under
 * the selected tab that follows the pager as it scrolls. For a TabControl, the selected tab shows
 * the full form of its icon and the others the outline form.
 */
package com.bravivia.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bravivia.mobile.controls.TabControl;

/**
 * Tab content is rebuilt only by setViewPager. The style setters below only store values and
 * restyle the tabs that exist, so setters called before setViewPager take effect when it runs
 * updateTabs.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    private final LinearLayout myTabs;
    private final Paint myPaint = new Paint();
    private ViewPager myPager;
    /**
     * myPosition is the page the pager is on, or the page it is scrolling away from. myOffset is
     * how far, from 0 to 1, it has moved toward the next page. onDraw reads both to place the
     * indicator.
     */
    private int myPosition;
    private float myOffset;
    /**
     * Each tab gets its own copy of this drawable through its constant state, so one tab's pressed
     * or selected state does not show on the others.
     */
    private StateListDrawable myTabBackground;
    private Typeface myTypeface;
    private int myTypefaceStyle = Typeface.NORMAL;
    /**
     * In scaled pixels.
     */
    private int myTextSize = 14;
    private int myTextColor = 0xFF666666;
    private int myIndicatorColor = 0xFF666666;
    private int myUnderlineColor = 0x1A000000;
    private int myDividerColor = 0x1A000000;
    private int myIndicatorHeight;
    private final int myUnderlineHeight;
    private final int myTabPadding;
    private boolean myShouldExpand = false;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // fillViewport stretches the tab row to the strip's width when the tabs are narrower,
        // which lets the weights from setShouldExpand share that width. setWillNotDraw(false) is
        // needed because a ViewGroup skips onDraw by default, and then no underline or indicator
        // would appear.
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Sizes scale with density: at density 2 the indicator is 6px and the padding 24px. The
        // underline is never thinner than 1px, which holds even at density 0.75.
        myIndicatorHeight = (int) (3 * density);
        myUnderlineHeight = (int) Math.max(1, density);
        myTabPadding = (int) (12 * density);
        myTabs = new LinearLayout(context);
        myTabs.setOrientation(LinearLayout.HORIZONTAL);
        addView(myTabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        myPager = pager;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                myPosition = position;
                myOffset = positionOffset;
                View tab = myTabs.getChildAt(position);
                if (tab != null) {
                    // Keeps the tab being scrolled to centred. For a tab at left 300 and width
                    // 100, a strip 400 wide and offset 0.5, this gives 300 + 50 - 150 = 200.
                    // HorizontalScrollView clamps the result to its scroll range.
                    scrollTo(tab.getLeft() + (int) (positionOffset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2, 0);
                }
                invalidate();
            }

            @Override
            public void onPageSelected(int position) {
                showSelectedIcon(position);
            }
        });
        // Existing tabs are cleared so that the row holds exactly one tab per adapter page.
        myTabs.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        // The pager must already have its adapter set, since its count and titles drive the tabs.
        for (int i = 0; i < adapter.getCount(); i++) {
            TextView tab = new TextView(getContext());
            tab.setText(adapter.getPageTitle(i));
            tab.setGravity(Gravity.CENTER);
            tab.setSingleLine();
            tab.setPadding(myTabPadding, myTabPadding / 2, myTabPadding, myTabPadding / 2);
            // A final copy of the index is made for the click lambda to capture.
            final int position = i;
            tab.setOnClickListener(view -> myPager.setCurrentItem(position));
            myTabs.addView(tab);
        }
        // Setting the position lets the indicator draw under the current page before any scroll
        // callback has arrived.
        myPosition = pager.getCurrentItem();
        updateTabs();
    }

    /**
     * Swaps TabControl's icon tabs between the full icon, when selected, and the outline one.
     */
    private void showSelectedIcon(int selected) {
        // Other adapters have no icon names, so their tab titles are left as they are.
        if (!(myPager.getAdapter() instanceof TabControl.TabPagerAdapter)) return;
        TabControl.TabPagerAdapter adapter = (TabControl.TabPagerAdapter) myPager.getAdapter();
        for (int i = 0; i < myTabs.getChildCount(); i++) {
            String iconName = adapter.getTabIconName(i);
            // Only icon names holding "fonticon-" have full and outline forms; any other tab keeps
            // its text.
            if (iconName != null && iconName.contains("fonticon-")) {
                ((TextView) myTabs.getChildAt(i)).setText(getResources().getString(i == selected
                        ? IconDictionary.getFullApplicationIcon(iconName) : IconDictionary.getApplicationIcon(iconName)));
            }
        }
    }

    private void updateTabs() {
        for (int i = 0; i < myTabs.getChildCount(); i++) {
            TextView tab = (TextView) myTabs.getChildAt(i);
            if (myTabBackground != null) {
                tab.setBackground(myTabBackground.getConstantState().newDrawable());
            }
            tab.setTypeface(myTypeface, myTypefaceStyle);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, myTextSize);
            tab.setTextColor(myTextColor);
            // When expanding, every tab gets width 0 and weight 1, so the tabs share the row
            // equally; otherwise each tab is as wide as its text.
            tab.setLayoutParams(myShouldExpand
                    ? new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1)
                    : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();
        myPaint.setColor(myUnderlineColor);
        // The scroll view's canvas is already shifted by the scroll, so child coordinates can be
        // used directly. The underline spans the whole row, including tabs scrolled out of sight.
        canvas.drawRect(0, height - myUnderlineHeight, myTabs.getWidth(), height, myPaint);

        myPaint.setColor(myDividerColor);
        // The loop stops one short, so no divider is drawn after the last tab. Each divider is as
        // wide as the underline, centred on the tab's right edge and inset by the tab padding top
        // and bottom.
        for (int i = 0; i < myTabs.getChildCount() - 1; i++) {
            View tab = myTabs.getChildAt(i);
            canvas.drawRect(tab.getRight() - myUnderlineHeight / 2f, myTabPadding, tab.getRight() + myUnderlineHeight / 2f, height - myTabPadding, myPaint);
        }

        View current = myTabs.getChildAt(myPosition);
        // With no tabs yet, or a position past the last tab, no indicator is drawn.
        if (current == null) return;
        float left = current.getLeft();
        float right = current.getRight();
        View next = myTabs.getChildAt(myPosition + 1);
        // The indicator slides between the two tabs. With current left 0 and right 100, next left
        // 100 and right 250, and offset 0.4, it runs from 40 to 160.
        if (next != null && myOffset > 0) {
            left += (next.getLeft() - left) * myOffset;
            right += (next.getRight() - right) * myOffset;
        }
        myPaint.setColor(myIndicatorColor);
        canvas.drawRect(left, height - myIndicatorHeight, right, height, myPaint);
    }

    public void setTabBackgrounds(StateListDrawable background) {
        myTabBackground = background;
        updateTabs();
    }

    public void setTypeface(Typeface typeface, int style) {
        myTypeface = typeface;
        myTypefaceStyle = style;
        updateTabs();
    }

    public int getIndicatorHeight() {
        return myIndicatorHeight;
    }

    public void setIndicatorHeight(int height) {
        myIndicatorHeight = height;
        invalidate();
    }

    /**
     * The tab text size in scaled pixels, as TextView.setTextSize takes it.
     */
    public void setTextSize(int size) {
        myTextSize = size;
        updateTabs();
    }

    public void setUnderlineColor(int color) {
        myUnderlineColor = color;
        invalidate();
    }

    public void setIndicatorColor(int color) {
        myIndicatorColor = color;
        invalidate();
    }

    public void setTextColor(int color) {
        myTextColor = color;
        updateTabs();
    }

    public void setDividerColor(int color) {
        myDividerColor = color;
        invalidate();
    }

    public void setShouldExpand(boolean shouldExpand) {
        myShouldExpand = shouldExpand;
        updateTabs();
    }
}
