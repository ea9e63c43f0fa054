/*
 * Shows a five-star rating input whose value lives in a bound "output" property as a string such
 * as "3", or null when no star is chosen. onApplyTemplate wires the five star views so that a tap
 * calls starClicked, which either writes a new count through highlightStars or clears the binding.
 * The binding's subscription then recolours the stars, updates mySelectedStars and revalidates the
 * form on the UI thread, so a tap changes mySelectedStars only by way of the binding. isValid
 * reads the binding's current value, so a required rating passes once any star is chosen.
 */
package com.bravivia.mobile.controls;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.IconDictionary;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ValidationType;

public class StarRating extends BaseControl {

    /**
     * Star count last applied from the binding, 0 when none; starClicked compares a tap against it
     * to choose between clearing and selecting.
     */
    private Integer mySelectedStars;
    private Binding myOutputBinding;
    private TextView myStar1;
    private TextView myStar2;
    private TextView myStar3;
    private TextView myStar4;
    private TextView myStar5;
    /**
     * Label of the enclosing Field, found in onApplyTemplate; it stays null under any other
     * parent, and isValid then colours nothing.
     */
    private TextView myFieldText;

    public StarRating(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {

        if (getParent().controlName.equals("Field")) {
            ViewGroup parentViewGroup = ((Field) getParent()).childContainingViewGroup;
            myFieldText = parentViewGroup.findViewById(R.id.myTextView);
        }
        // Starting at 0 means the first tap on any star selects rather than clears.
        mySelectedStars = 0;
        myStar1 = childContainingViewGroup.findViewById(R.id.star1TextView);
        myStar1.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
        myStar1.setText(IconDictionary.getApplicationIcon("fonticon-star"));
        // Each star passes its own 1-based position; the five blocks differ only in view ID and
        // that number.
        myStar1.setOnClickListener(view -> starClicked(1));
        myStar2 = childContainingViewGroup.findViewById(R.id.star2TextView);
        myStar2.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
        myStar2.setText(IconDictionary.getApplicationIcon("fonticon-star"));
        myStar2.setOnClickListener(view -> starClicked(2));
        myStar3 = childContainingViewGroup.findViewById(R.id.star3TextView);
        myStar3.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
        myStar3.setText(IconDictionary.getApplicationIcon("fonticon-star"));
        myStar3.setOnClickListener(view -> starClicked(3));
        myStar4 = childContainingViewGroup.findViewById(R.id.star4TextView);
        myStar4.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
        myStar4.setText(IconDictionary.getApplicationIcon("fonticon-star"));
        myStar4.setOnClickListener(view -> starClicked(4));
        myStar5 = childContainingViewGroup.findViewById(R.id.star5TextView);
        myStar5.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
        myStar5.setText(IconDictionary.getApplicationIcon("fonticon-star"));
        myStar5.setOnClickListener(view -> starClicked(5));
        // All five start grey until a bound value colours the selected ones.
        dehighlightStars(5);
    }

    @Override
    protected void onDataContextChanged(DataContext dataContext) {
        if (dataContext != null) {
            // The subscription is only made for a non-null data context, so myOutputBinding stays
            // null until then and the click handler ignores taps.
            myOutputBinding = Bind("output", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(final String value) {
                    // Binding changes may arrive off the UI thread, so star colours and validation
                    // are applied on it, posted even from the UI thread (a tab page binds there):
                    // the first call comes from inside Bind, before myOutputBinding is set.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        // A later value has overtaken this one: applying it would write it back,
                        // and the two would follow each other without end.
                        if (!TextUtils.equals(value, myOutputBinding.getValue())) {
                            return;
                        }
                        if (value != null) {
                            // The value must be a decimal integer string, as Integer.parseInt
                            // throws NumberFormatException otherwise; "3" sets mySelectedStars to
                            // 3, colours stars 1 to 3 and writes "3" back through highlightStars.
                            mySelectedStars = Integer.parseInt(value);
                            highlightStars(Integer.parseInt(value));
                        } else {
                            dehighlightStars(5);
                            myOutputBinding.setValue(null);
                            mySelectedStars = 0;
                        }
                        // Form validation re-runs after every applied value, whether it came from
                        // a tap or from the data context.
                        validateForm();
                    });
                }
            });
        }
    }

    private void starClicked(final Integer starNum) {
        // A tap before a data context is bound has no output to write to, so it is ignored.
        if (myOutputBinding == null) {
            return;
        }
        // With 3 selected, tapping star 3 greys all five and writes null, and the subscription
        // then resets mySelectedStars to 0; tapping star 5 instead writes "5".
        if (mySelectedStars.equals(starNum)) {
            dehighlightStars(5);
            myOutputBinding.setValue(null);
        } else {
            highlightStars(starNum);
        }
    }

    /**
     * All five are greyed first so that lowering the count works: going from 4 to 2 leaves stars 3
     * and 4 grey and colours 1 and 2. The count is then written to the binding, so myOutputBinding
     * must already be set.
     */
    private void highlightStars(Integer starCount) {
        dehighlightStars(5);
        int color = getActivity().getResources().getColor(R.color.star_rating_yellow);


        for (int starNum = 1; starNum <= starCount; starNum++) {
            switch (starNum) {
                case 1:
                    myStar1.setTextColor(color);
                    break;
                case 2:
                    myStar2.setTextColor(color);
                    break;
                case 3:
                    myStar3.setTextColor(color);
                    break;
                case 4:
                    myStar4.setTextColor(color);
                    break;
                case 5:
                    myStar5.setTextColor(color);
                    break;
            }
        }
        myOutputBinding.setValue(starCount.toString());
    }

    /**
     * Greys stars 1 to numStars; every caller passes 5, and positions above 5 match no case.
     */
    private void dehighlightStars(Integer numStars) {
        int color = getActivity().getResources().getColor(R.color.button_text_disabled);
        for (int starNum = 1; starNum <= numStars; starNum++) {
            switch (starNum) {
                case 1:
                    myStar1.setTextColor(color);
                    break;
                case 2:
                    myStar2.setTextColor(color);
                    break;
                case 3:
                    myStar3.setTextColor(color);
                    break;
                case 4:
                    myStar4.setTextColor(color);
                    break;
                case 5:
                    myStar5.setTextColor(color);
                    break;
            }
        }
    }

    @Override
    public int getTemplateID() {
        // The layout must hold the star1TextView to star5TextView views that onApplyTemplate looks
        // up.
        return R.layout.star_rating_layout;
    }

    @Override
    public boolean isValid(boolean suppressErrorMessage) {
        // Because this starts false, any validation level other than NONE or REQUIRED reports
        // invalid.
        boolean returnValue = false;
        ValidationType validationLevel = getValidationType();
        if (validationLevel == ValidationType.NONE) {
            returnValue = true;
        } else if (validationLevel == ValidationType.REQUIRED) {
            // A missing binding (no data context yet), a null value and an empty value all count
            // as no rating.
            if (myOutputBinding == null || myOutputBinding.getValue() == null || myOutputBinding.getValue().isEmpty()) {
                // With suppressErrorMessage set the check still fails, but the label colour and
                // the animation are left alone.
                if (!suppressErrorMessage) {
                    if (myFieldText != null) {
                        myFieldText.setTextColor(getContext().getResources().getColor(R.color.red));
                    }
                    showErrorAnimation(childContainingViewGroup);
                }
            } else {
                // A valid rating restores the normal label colour, undoing red left by an earlier
                // failed check, even when errors are suppressed.
                if (myFieldText != null) {
                    myFieldText.setTextColor(getContext().getResources().getColor(R.color.contents_text));
                }
                returnValue = true;
            }
        }
        return returnValue;
    }
}
