package com.bravivia.mobile.controls;

import com.bravivia.mobile.BaseFormActivity;

// SKELETON: signatures only, so that the rest compiles; replaced by the real class.
public class TextBox extends BaseControl {
    public TextBox(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    protected int getTemplateID() { return com.bravivia.mobile.R.layout.textbox_layout; }
}
