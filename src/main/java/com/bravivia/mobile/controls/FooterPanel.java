/*
 * Reuses Panel's behaviour and changes only the template, which becomes the footer panel layout.
 */
package com.bravivia.mobile.controls;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.R;

@BaseControlDefinition(controlName = "FooterPanel")
public class FooterPanel extends Panel {

    public FooterPanel(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public int getTemplateID() {
        return R.layout.footerpanel_template;
    }

}
