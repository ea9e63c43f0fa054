/*
 * Presents a yes/no choice as two buttons bound to the definition's "Output" field, writing "True"
 * or "False" on click. onApplyTemplate builds both buttons, disabled when read-only.
 * onDataContextChanged binds Output and, on each change, tints the button matching the value and
 * revalidates the form. Under REQUIRED validation, isValid needs a non-empty Output value.
 */
package com.bravivia.mobile.controls;

import android.graphics.PorterDuff;
import android.view.ViewGroup;
import android.widget.Button;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.R;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Utils;

@SuppressWarnings("WeakerAccess")
public class Checkbox extends BaseControl {

    public Checkbox(BaseFormActivity activity) {
        super(activity);
    }

    private Button myTrueButton;
    private Button myFalseButton;

    /**
     * createButton reads this, so it must be set before the buttons are built, as onApplyTemplate
     * does.
     */
    private boolean myIsReadOnly = false;

    private Binding myOutputBinding;

    @Override
    protected void onApplyTemplate() {
        ViewGroup buttons = (ViewGroup)childContainingViewGroup.findViewById(R.id.buttons);
        Boolean readOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
        if (readOnly!=null && readOnly) {
            myIsReadOnly = true;
        }
        // "Yes" writes "True" and "No" writes "False" into the bound Output field.
        myTrueButton = createButton("Yes", "True");
        buttons.addView(myTrueButton);
        myFalseButton = createButton("No", "False");
        buttons.addView(myFalseButton);
    }

    @Override
    protected void onDataContextChanged(DataContext dc) {
        if (dc==null) {
            return;
        }
        // A new binding replaces myOutputBinding on every context change; earlier ones stay in the
        // base list until onDestroy.
        myOutputBinding = Bind("Output", new Binding.Subscription<String>() {
            @Override
            public void onDataChanged(final String val) {
                getActivity().runOnUiThread(() -> {
                    // Both filters are cleared first, so at most one button ends up tinted and a
                    // null or empty value leaves neither tinted.
                    myTrueButton.getBackground().clearColorFilter();
                    myFalseButton.getBackground().clearColorFilter();
                    if (val!=null && !val.isEmpty()) {
                        // parseBoolean ignores case, so "true" or "TRUE" tints Yes green, while
                        // any other non-empty text such as "False" or "0" tints No red.
                        if (Boolean.parseBoolean(val)) {
                            myTrueButton.getBackground().setColorFilter(getActivity().getResources().getColor(R.color.green_multiplied), PorterDuff.Mode.MULTIPLY);
                        } else {
                            myFalseButton.getBackground().setColorFilter(getActivity().getResources().getColor(R.color.red), PorterDuff.Mode.MULTIPLY);

                        }
                    }
                    validateForm();
                });
            }
        });
        // Children receive the context only after this control's own binding is in place.
        super.onDataContextChanged(dc);
    }

    private Button createButton(String txt, final String outVal) {
        Button myBtn = new Button(activity);
        myBtn.setMinWidth(Utils.dpToPx(100));
        myBtn.setText(txt);
        // Each button takes a fresh view id from the activity's counter.
        myBtn.setId(getActivity().getControlId());
        // myOutputBinding is read at click time, so a click writes through whichever binding the
        // latest data context created.
        myBtn.setOnClickListener(view -> myOutputBinding.setValue(outVal));
        if (myIsReadOnly) {
            myBtn.setEnabled(false);
        }
        return myBtn;
    }

    @Override
    public boolean isValid(boolean suppressDisplayErrors) {
        boolean valid;
        // NONE is always valid, REQUIRED needs a non-empty Output, and any other validation type
        // counts as invalid.
        switch (getValidationType()) {
            case NONE:
                return true;
            case REQUIRED:
                valid = myOutputBinding != null && myOutputBinding.getValue() != null && !myOutputBinding.getValue().isEmpty();
                if (!valid && !suppressDisplayErrors) {
                    showErrorAnimation(childContainingViewGroup);
                }
                return valid;
            default:
                return false;
        }
    }

    @Override
    protected int getTemplateID() {
        return R.layout.decision_layout;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
