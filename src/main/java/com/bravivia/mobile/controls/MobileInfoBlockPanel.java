/*
 * Lays out a block with header and content containers and fills them from the definition's
 * HeaderControl and ContentControl regions through LoadRegion, with this panel as the parent
 * control.
 */
package com.bravivia.mobile.controls;

import android.view.ViewGroup;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.R;

public class MobileInfoBlockPanel extends BaseControl {
    public MobileInfoBlockPanel(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {

        // find the header container
        ViewGroup headerContainer = (ViewGroup) childContainingViewGroup.findViewById(R.id.headerControl);
        ViewGroup contentContainer = (ViewGroup) childContainingViewGroup.findViewById(R.id.contentControl);

        // load the regions
        LoadRegion("HeaderControl", headerContainer, this);
        LoadRegion("ContentControl", contentContainer, this);

    }

    @Override
    public int getTemplateID() {
        return R.layout.mobile_info_block_panel_layout;
    }
}
