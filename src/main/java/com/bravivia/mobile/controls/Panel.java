/*
 * Builds a container control whose children come from its definition's child control list. Each
 * child is made through ControlFactory, given this panel's options and initialised into the
 * panel's child view group. A validation type set on the panel is passed down to every control in
 * the inherited children list.
 */
package com.bravivia.mobile.controls;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.R;
import com.bravivia.mobile.data.ValidationType;

public class Panel extends BaseControl {
    public Panel(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    protected void onApplyTemplate() {
        for (JsonControlDefinition c : definition.getChildControls()) {
            BaseControl ctrl = ControlFactory.createControl(c, c.getType(), getActivity());
            if (ctrl != null) {
                // Options are set before initialise, so they are already in place while the child
                // builds itself; ReadOnlyPanel relies on this.
                ctrl.setOptions(getOptions());
                ctrl.initialise(childContainingViewGroup, this);
            }
        }
    }

    @Override
    public void setValidationType(ValidationType validationType)
    {
        super.setValidationType(validationType);

        for(BaseControl c: children)
        {
            c.setValidationType(getValidationType());
        }
    }

    @Override
    public int getTemplateID() {
        return R.layout.panel_layout;
    }
}
