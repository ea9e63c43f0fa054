/*
 * Creates its definition's child controls in order inside a flow layout, building each one through
 * the control factory.
 */
package com.bravivia.mobile.controls;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.R;

@BaseControlDefinition(controlName = "FlowPanel")
public class FlowPanel extends BaseControl {

    public FlowPanel(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {
        for (JsonControlDefinition childDefinition : definition.getChildControls()) {
            BaseControl child = ControlFactory.createControl(childDefinition,childDefinition.getType(),getActivity());
            // Types the factory cannot build are skipped. Each built child inherits this panel's
            // options before it is initialised with this panel as its parent.
            if (child != null) {
                child.setOptions(getOptions());
                child.initialise(childContainingViewGroup,this);
            }
        }
    }

    @Override
    public int getTemplateID() {
        return R.layout.flow_layout;
    }
}
