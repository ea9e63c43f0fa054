/*
 * A Panel that sets its options to a fresh set with KEY_READ_ONLY true before Panel builds its
 * children, so the options each child receives carry that flag.
 */
package com.bravivia.mobile.controls;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.controls.utils.ControlOptions;

public class ReadOnlyPanel extends Panel {
    public ReadOnlyPanel(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {
        ControlOptions options = new ControlOptions();
        options.putBoolean(ControlOptions.KEY_READ_ONLY, Boolean.TRUE);
        setOptions(options);
        // Must run after setOptions, because Panel reads getOptions() while creating each child.
        super.onApplyTemplate();
    }
}
