package com.bravivia.mobile.controls;

import android.text.InputType;

import com.bravivia.mobile.BaseFormActivity;

/**
 * A TextBox for several lines of text: Enter starts a new line.
 */
public class MultiLineTextBox extends TextBox {
    private static final int MIN_LINES = 3;

    public MultiLineTextBox(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {
        super.onApplyTemplate();
        myEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        myEditText.setMinLines(MIN_LINES);
    }
}
