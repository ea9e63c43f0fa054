/*
 * Panel whose template is the header panel layout; it can set the hosting activity's title bar
 * text.
 */
package com.bravivia.mobile.controls;

import android.app.Activity;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.R;

public class HeaderPanel extends Panel {

    public HeaderPanel(BaseFormActivity activity) {
        super(activity);
    }

    public void SetPageTitle(String title) {
        Activity activity = getActivity();
        // The activity can be missing, and then the title is skipped.
        if (activity != null) {
            activity.setTitle(title);
        }
    }

    @Override
    public int getTemplateID() {
        return R.layout.headerpanel_template;
    }

}
