/*
 * Finds the left and right view groups in the split-panel template. It fills them through
 * LoadRegion from the definition regions named "LeftControl" and "RightControl", with this control
 * as parent.
 */
package com.bravivia.mobile.controls;

import android.view.ViewGroup;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.R;

public class SplitPanel extends BaseControl {
    public SplitPanel(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {
        ViewGroup leftChild = childContainingViewGroup.findViewById(R.id.leftControl);
        ViewGroup rightChild = childContainingViewGroup.findViewById(R.id.rightControl);
        LoadRegion("LeftControl", leftChild, this);
        LoadRegion("RightControl", rightChild, this);
    }

    @Override
    public int getTemplateID() {
        return R.layout.splitpanel_layout;
    }
}
