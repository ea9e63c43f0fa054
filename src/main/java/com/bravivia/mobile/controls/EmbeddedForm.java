/*
 * Reuses FormControl's behaviour unchanged and only supplies the embedded-form layout as its
 * template.
 */
package com.bravivia.mobile.controls;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.R;

public class EmbeddedForm extends FormControl {
    public EmbeddedForm(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public int getTemplateID() {
        return R.layout.embeddedform_template;
    }
}
