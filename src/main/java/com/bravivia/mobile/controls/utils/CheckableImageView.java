/*
 * Wraps an inflated layout holding an image and a check box in a frame that implements Checkable.
 * setChecked stores the flag and asks for a drawable-state refresh. The framework then calls
 * onCreateDrawableState, which copies the flag into the check box, shows or hides it, and adds the
 * checked state so that state-list drawables react. toggle goes through setChecked, so every
 * change takes the same path.
 */
package com.bravivia.mobile.controls.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravivia.mobile.R;

public class CheckableImageView extends FrameLayout implements Checkable {
    /**
     * Merged into the drawable state while checked, so selectors keyed on state_checked match this
     * view.
     */
    private static final int [] CHECKED_STATE_SET = {
            android.R.attr.state_checked
    };
    /**
     * Starts unchecked; it is read by isChecked and through that by onCreateDrawableState.
     */
    private boolean myChecked = false;

    public CheckableImageView(Context context) {
        super(context);

        //the check box only shows the state, it does not take input itself
        LayoutInflater.from(context).inflate(R.layout.checkable_imageview_layout, this);
        CheckBox checkBox = findViewById(R.id.checkBox);
        checkBox.setEnabled(false);
        checkBox.setFocusable(false);
        checkBox.setClickable(false);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CheckableImageView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is requested because mergeDrawableStates writes into this array and needs
        // room for the single checked state.
        final int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        CheckBox checkBox = findViewById(R.id.checkBox);
        checkBox.setChecked(this.isChecked());
        //show the check box only while checked
        if (this.isChecked()){
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
            checkBox.setVisibility(View.VISIBLE);
        }
        else
            checkBox.setVisibility(View.INVISIBLE);
        return drawableState;
    }

    public ImageView getImageView() {
        // Looked up again on each call rather than cached.
        return findViewById(R.id.imageView);
    }

    @Override
    public boolean isChecked() {
        return myChecked;
    }

    @Override
    public void setChecked(boolean checked) {
        myChecked = checked;
        // Leads to onCreateDrawableState, which is where the check box itself is updated.
        refreshDrawableState();
    }

    @Override
    public void toggle() {
        setChecked(!isChecked());
    }
}
