/*
 * Lays out a panel with two regions: a header, tinted and partly transparent, and a content
 * region. Each region's child controls are loaded by region name into the matching view from the
 * layout.
 */
package com.bravivia.mobile.controls;

import android.view.ViewGroup;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.R;
import com.bravivia.mobile.data.ColorManager;

public class GroupPanel extends BaseControl {


    public GroupPanel(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {

        ViewGroup header = childContainingViewGroup.findViewById(R.id.headerControl);
        ViewGroup content = childContainingViewGroup.findViewById(R.id.contentControl);

        //Style the header region
        header.setBackgroundColor(ColorManager.getColor(getActivity(), R.color.deltek_header));
        // Alpha 150 out of 255 leaves the header tint about 59% opaque, so it reads lighter than
        // the full colour.
        header.getBackground().setAlpha(150);

        //Load both regions by region name
        LoadRegion("HeaderControl", header, this);
        LoadRegion("ContentControl", content, this);
    }

    @Override
    public int getTemplateID() {
        return R.layout.grouppanel_layout;
    }

}
