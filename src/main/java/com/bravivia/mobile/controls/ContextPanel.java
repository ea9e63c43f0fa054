/*
 * A Panel using panel_layout whose getMainView returns null, so it offers no view to receive
 * focus.
 */
package com.bravivia.mobile.controls;

import android.view.View;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.R;

@SuppressWarnings("WeakerAccess")
public class ContextPanel extends Panel {

    public ContextPanel(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public int getTemplateID() {
        return R.layout.panel_layout;
    }

    @Override
    public View getMainView() {
        return null;
    }
}
