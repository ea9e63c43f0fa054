/*
 * Hosts a whole form. It loads the header, footer and content regions from its definition into the
 * matching views of its template, in that order, and offers no main view of its own. Touching the
 * scroll region first drops focus from whatever child holds it.
 */
package com.bravivia.mobile.controls;

import android.view.View;
import android.view.ViewGroup;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.R;
import com.bravivia.mobile.controls.utils.CompatScrollView;

@BaseControlDefinition(controlName = "FormControl")
public class FormControl extends BaseControl {

    public FormControl(BaseFormActivity activity){
        super(activity);
    }

    @Override
    public void onApplyTemplate() {
        ViewGroup headerRegion = (ViewGroup)childContainingViewGroup.findViewById(R.id.headerControl);
        ViewGroup contentRegion = (ViewGroup)childContainingViewGroup.findViewById(R.id.contentControl);
        ViewGroup footerRegion = (ViewGroup)childContainingViewGroup.findViewById(R.id.footerControl);

        CompatScrollView scrollRegion = (CompatScrollView)childContainingViewGroup.findViewById(R.id.scrollRegion);
        if(scrollRegion != null){
            scrollRegion.setOnTouchListener((v, e)->{
                if (childContainingViewGroup != null) {
                    View focusView = childContainingViewGroup.getFocusedChild();
                    // Clearing focus here takes focus away from, for example, a text entry as soon
                    // as the user touches the scroll area.
                    if (focusView != null) {
                        focusView.clearFocus();
                    }
                }
                return false; //return false so the touch is still handled by the scroll view
            });
        }

        LoadRegion("HeaderControl", headerRegion, this);
        LoadRegion("FooterControl", footerRegion, this);
        LoadRegion("ContentControl", contentRegion, this);
    }

    @Override
    public View getMainView() {
        // Returns null, so the form has no single main view for callers to use.
        return null;
    }

    @Override
    public int getTemplateID() {
        return R.layout.formcontrol_template;
    }

}
