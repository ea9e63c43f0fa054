/*
 * A text-entry control that finds its EditText in the inflated template, mirrors the "Output"
 * binding into it and writes each edit back to that binding. onApplyTemplate has to have set
 * myEditText before a non-null data context arrives, because both the binding callback and the
 * text watcher use it. When the parent is a Field, that Field's label view is kept so isValid can
 * turn it red or black. The required check reads the binding's value, not the EditText.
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
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Utils;
import com.bravivia.mobile.data.ValidationType;

/**
 * A text box that writes typed text to the "Output" binding.
 */
public class TextBox extends BaseControl {
    /**
     * Package-private so a subclass in this package can change its input type and line count after
     * the template is applied.
     */
    EditText myEditText;
    private TextView myFieldText;
    private Binding myTextBinding;

    public TextBox(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {
        if (getParent().controlName.equals("Field")) {
            Field field = (Field) getParent();
            myFieldText = field.childContainingViewGroup.findViewById(R.id.myTextView);
        }
        myEditText = childContainingViewGroup.findViewById(R.id.myEditText);
        myEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        // The template's id is replaced after the lookup above, so R.id.myEditText no longer finds
        // this view.
        myEditText.setId(getActivity().getControlId());

        if (isReadOnly()) {
            myEditText.setEnabled(false);
        }
    }

    @Override
    protected void onDataContextChanged(final DataContext context) {
        if (context != null) {
            myTextBinding = Bind("Output", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String newValue) {
                    // Binding updates may arrive off the UI thread, so the EditText is touched
                    // only inside runOnUiThread.
                    getActivity().runOnUiThread(() -> {
                        // Skipped when the text already matches, so a value coming back from the
                        // binding does not re-run the watcher or move the cursor.
                        if (!myEditText.getText().toString().equals(newValue == null ? "" : newValue)) {
                            myEditText.setText(newValue);
                        }
                        validateForm();
                    });
                }
            });
            getActivity().runOnUiThread(() -> myEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                    if (myTextBinding != null && s != null) {
                        myTextBinding.setValue(s.toString());
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }
            }));
            // The base handler runs only after the binding and the watcher are set up, and only
            // for a non-null context.
            super.onDataContextChanged(context);
        }
    }

    @Override
    public boolean isValid(boolean suppressErrors) {
        boolean returnValue = true;
        if (getValidationType() == ValidationType.REQUIRED) {
            // Only REQUIRED is checked: a missing binding, a null value or "" fails, while
            // whitespace such as "  " passes.
            if (myTextBinding == null || myTextBinding.getValue() == null || myTextBinding.getValue().isEmpty()) {
                returnValue = false;
                if (!suppressErrors) {
                    Utils.setFieldTextRed(myFieldText, getContext());
                    showErrorAnimation(myEditText);
                }
            } else {
                Utils.setFieldTextBlack(myFieldText, getContext());
            }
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
