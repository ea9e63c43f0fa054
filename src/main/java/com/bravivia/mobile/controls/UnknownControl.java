/*
 * Stands in for control types the app cannot render by filling its layout's text view with the
 * unsupportedControl message, formatted with the definition's controlType.
 */
package com.bravivia.mobile.controls;

import android.widget.TextView;

import com.google.gson.JsonElement;
import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.R;

public class UnknownControl extends BaseControl  {

    public UnknownControl(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate()
    {
        TextView txtControl;
        txtControl = childContainingViewGroup.findViewById(R.id.controlNameText);
        JsonElement controlTypeElement = definition.getJsonObject().get("controlType");
        // A definition without a controlType member formats the message with an empty string.
        String controlType = (controlTypeElement != null) ?
                controlTypeElement.getAsString() : "";

        txtControl.setText(String.format(getActivity().getResources().getString(R.string.unsupportedControl),controlType));
    }

    @Override
    public int getTemplateID() {
        return R.layout.unknowncontrol_layout;
    }
}
