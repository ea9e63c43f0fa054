/*
 * Arranges children left to right and wraps to a new row when the next child would pass the
 * available width. onMeasure measures each visible child with that width as an upper bound and
 * simulates the wrapping to find the height. It also stores the tallest child height plus spacing
 * in myLineHeight. onLayout repeats the wrapping with the measured widths, gathers each row in
 * myRow and hands it to drawRow, which places the children and steps down by myLineHeight.
 * onMeasure must therefore run before onLayout.
 */
package com.bravivia.mobile.controls.utils;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class FlowLayout extends ViewGroup {

    static class LayoutParams extends ViewGroup.LayoutParams{

        /**
         * Gap that drawRow adds after each child when it advances x.
         */
        final int horizontal_spacing;

        LayoutParams(int hSpace, int vSpace /*unused*/){
            super(0, 0);

            horizontal_spacing = hSpace;
        }
    };

    /**
     * Pixel gap between children in a row; it is also added to each child's height to form the row
     * height.
     */
    private int myDefaultSpacing = 14;
    /**
     * myLineHeight is written by onMeasure and read by onLayout and drawRow; myPrevWidth keeps the
     * last layout width for passes where the bounds did not change.
     */
    private int myLineHeight, myPrevWidth = 0;
    /**
     * Reused across layout passes and cleared before each use, so no list is allocated per pass.
     */
    private final ArrayList<View> myRow = new ArrayList<>();
    private final Rect myTempRect = new Rect();

    public FlowLayout(Context context) {
        super(context);
    }

    public FlowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        boolean noWidthGiven = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        if(noWidthGiven){
            //no width given: keep the current size
            setMeasuredDimension(getWidth(), getHeight());
            return;
        }

        // Content width and height inside the padding; each child is measured against maxWidth.
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int maxHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();

        int count = getChildCount();

        int x = getPaddingLeft(), y = getPaddingTop();

        int childHeightMeasureSpec = 0, lineHeight = 0;
        if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST){
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST); //if there's any max height, then pass it along
        }else{
            // For EXACTLY or UNSPECIFIED height, children choose their own height.
            childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }

        for (int i=0; i<count; i++){
            final View child = getChildAt(i);

            if (child.getVisibility() == GONE){
                continue;
            }

            //Measure everything
            child.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), childHeightMeasureSpec);
            int wChild = child.getMeasuredWidth();
            // Spacing is folded into the height, so rows are separated by the same gap as the
            // children in a row.
            int hChild = child.getMeasuredHeight() + myDefaultSpacing;

            // Not reset on a wrap, so it ends as the tallest child in the whole layout and every
            // row gets that height.
            lineHeight = Math.max(lineHeight, hChild);

            // With no padding, a maxWidth of 300 and children 100 wide: the first leaves x at 114
            // and the second at 228; the third gives 228+100 = 328 > 300, so it wraps.
            if (x + wChild > maxWidth){
                x = getPaddingLeft();
                y += lineHeight;
            }
            // Advances past the child and one gap whether or not a wrap happened.
            x += wChild + myDefaultSpacing;
        }

        myLineHeight = lineHeight;

        int width = maxWidth;
        int height = maxHeight;

        // UNSPECIFIED uses the rows so far plus the last row, AT_MOST uses the same but caps it at
        // maxHeight, and EXACTLY keeps maxHeight.
        if(MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED){
            height = y + lineHeight;
        }else if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST){
            if (y + lineHeight < maxHeight){
                height = y + lineHeight;
            }else{
                height = maxHeight;
            }
        }
        //add 5 to the height
	height += 5;

        // Width always fills the offered content width, however few children there are.
        setMeasuredDimension(width, height);
    }

    /**
     * Children added without params get this class's LayoutParams, which checkLayoutParams
     * requires; the spacing stored here is not read, since drawRow builds its own params.
     */
    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams(){
        //use some default values as params to generate the layout
        return new LayoutParams(1, 1);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p){
        return (p instanceof LayoutParams);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int count = getChildCount();
        // When the bounds are unchanged, the width from the last changed pass is reused.
        int maxWidth = (changed ? (r-l) : myPrevWidth);
        if (changed){
            myPrevWidth = r-l;
        }

        myRow.clear();

        int x = getPaddingLeft(), y = getPaddingTop();

        //go through the children and create rows along the way
        for (int i=0; i<count; i++){
            final View child = getChildAt(i);

            if (child.getVisibility() == View.GONE) continue;

            int wChild = child.getMeasuredWidth();

            if (x + wChild > maxWidth){
                // A child that does not fit closes the current row and is then added as the first
                // child of the next one.
                drawRow(getPaddingLeft(), y, maxWidth, myRow);
                myRow.clear();

                x = getPaddingLeft();
                // Rows advance by the uniform height computed in onMeasure.
                y += myLineHeight;
            }

            myRow.add(child);

            x += wChild + myDefaultSpacing;
        }

        //lay out the last row
        drawRow(getPaddingLeft(), y, maxWidth, myRow);
    }

    /**
     * Places the children of one row starting at x with a fixed gap of 14; if a child still
     * overflows, it moves down one row height and restarts 10 pixels from the left padding.
     */
    private void drawRow(int x, int y, int maxWidth, ArrayList<View> row){

        Rect finalResult = new Rect();

        for (int j=0; j<row.size(); j++){
            View child = row.get(j);

            if (child.getVisibility() == View.GONE) continue;

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            final LayoutParams lp = new LayoutParams(14, 14);

            if (x + childWidth > maxWidth){
                x = getPaddingLeft() + 10;
                //move on to a new line
                y += myLineHeight;
            }

            int remainingX = maxWidth;
            // horizontal gravity
            int maxKidsPerLine = (int)Math.floor((remainingX + lp.horizontal_spacing) / (childWidth + lp.horizontal_spacing));
            int occupiedX = maxKidsPerLine * (childWidth + lp.horizontal_spacing) - lp.horizontal_spacing;
            int minHGravityOffset = (remainingX - occupiedX) / 2;

            // Only children whose class is exactly android.widget.Button (not subclasses) get a
            // fixed offset of 10 instead.
            minHGravityOffset = child.getClass().getName().equals("android.widget.Button") ? 10 : minHGravityOffset;
            myTempRect.left = x + minHGravityOffset;
            myTempRect.top = y;
            myTempRect.right = maxWidth -x;
            myTempRect.bottom = y + childHeight;
            // START gravity anchors a rectangle of the child's own measured size at the rect's
            // start edge, so the child keeps its measured width and height.
            Gravity.apply(Gravity.START, childWidth, childHeight, myTempRect, finalResult);

            child.layout(finalResult.left, finalResult.top, finalResult.right, finalResult.bottom);

            x += childWidth + lp.horizontal_spacing;

        }
    }
}
