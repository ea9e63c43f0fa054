/*
 * Binds a numeric text box to the Output value and limits how many digits may follow the decimal
 * point. The Output subscription copies binding values into the box on the UI thread, while a text
 * watcher sends typed text back to the binding, cutting extra decimals and showing an error when
 * it does. isValid only checks that a required value is present.
 */
package com.bravivia.mobile.controls;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.R;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Utils;

public class Numeric extends BaseControl {
    private EditText myEditText;
    private TextView myFieldText;
    Binding myTextBinding;
    /**
     * Digits allowed after '.'; null means no limit, and zero drops the fraction entirely.
     */
    Integer myDecimals;

    public Numeric(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {
        if (getParent().controlName.equals("Field")) {
            Field field = (Field) getParent();
            myFieldText = field.childContainingViewGroup.findViewById(R.id.myTextView);
        }
        myEditText = childContainingViewGroup.findViewById(R.id.myEditText);

        // Allows a sign and a decimal point as well as digits.
        myEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);

        myEditText.setId(getActivity().getControlId());

        Boolean readOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
        if (readOnly != null && readOnly) {
            myEditText.setEnabled(false);
        }
    }

    @Override
    protected void onDataContextChanged(final DataContext context) {
        if (context != null) {
            Binding decimalsBinding = Bind("decimals");
            // Left as it was when the binding is missing or empty, so an earlier value stays in
            // force.
            if (!Utils.isBindingNullOrEmpty(decimalsBinding)) {
                myDecimals = Integer.parseInt(decimalsBinding.getValue());
            }

            myTextBinding = Bind("Output", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String newValue) {

                    BaseFormActivity activity = getActivity();
                    activity.runOnUiThread(() -> {
                        // Equal text is not set again, which keeps the cursor in place and avoids
                        // running the watcher on unchanged text.
                        if (!myEditText.getText().toString().equals(newValue)) {
                            myEditText.setText(newValue);
                        }
                        validateForm();
                    });
                }
            });
            getActivity().runOnUiThread(() -> {
                myEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        if (myTextBinding != null && s != null) {
                            String newValue = s.toString();
                            if ((myDecimals != null) && (newValue.contains("."))) {
                                // With zero decimals, '3.7' becomes '3'.
                                if (myDecimals == 0) {
                                    newValue = newValue.substring(0, newValue.indexOf("."));
                                    setTextBindingWithError(newValue);
                                } else if (newValue.substring(newValue.indexOf(".") + 1).length() > myDecimals) {
                                    newValue = newValue.substring(0, newValue.indexOf(".") + 1 + myDecimals);
                                    setTextBindingWithError(newValue);
                                } else {
                                    setTextBindingWithoutError(newValue);
                                }
                            } else {
                                setTextBindingWithoutError(newValue);
                            }
                        }
                    }

                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }

                });
            });
            super.onDataContextChanged(context);
        }
    }

    /**
     * setText runs afterTextChanged again with the shortened text, which now fits and clears the
     * error; setting the error last keeps the message shown. The selection then moves to the end
     * of the text.
     */
    final void setTextBindingWithError(String newValue) {
        myTextBinding.setValue(newValue);
        myEditText.setText(newValue);
        myEditText.setSelection(myEditText.getText().length());
        myEditText.setError("Decimal Places " + myDecimals.toString());
    }

    /**
     * Clears any earlier decimal-places message once the text fits.
     */
    final void setTextBindingWithoutError(String newValue) {
        myTextBinding.setValue(newValue);
        myEditText.setError(null);
    }

    /**
     * NONE passes; REQUIRED passes only when the bound value is non-empty; a validation type with
     * no case here returns false.
     */
    @Override
    public boolean isValid(boolean suppressErrors) {
        boolean returnValue = false;
        switch (getValidationType()) {
            case NONE:
                returnValue = true;
                break;
            case REQUIRED:
                // Clearing first also removes a decimal-places message left by the text watcher.
                myEditText.setError(null);
                if (myTextBinding == null || myTextBinding.getValue() == null || myTextBinding.getValue().isEmpty()) {
                    returnValue = false;
                    if (!suppressErrors) {
                        Utils.setFieldTextRed(myFieldText, getContext());
                        showErrorAnimation(myEditText);
                    }
                } else {
                    returnValue = true;
                    Utils.setFieldTextBlack(myFieldText, getContext());
                }
                break;
        }
        return returnValue;
    }

    @Override
    public int getTemplateID() {
        return R.layout.textbox_layout;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

}
