package com.bravivia.mobile.controls;

import com.bravivia.mobile.BaseFormActivity;

/**
 * A Label under the TextBlock type name; ControlFactory builds it through the public
 * (BaseFormActivity) constructor, as it does every control.
 */
class TextBlock  extends Label{

    public TextBlock(BaseFormActivity activity) {
        super(activity);
    }
}
