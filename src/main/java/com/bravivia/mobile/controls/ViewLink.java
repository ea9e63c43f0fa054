/*
 * Shows a button that opens another form, with its text built from child Label and Icon
 * definitions through the same slot scheme as ViewActionLink. A click starts FormActivity with the
 * Form binding as form_id. data_id is the Target binding if it has a value, otherwise this
 * control's row id. joinTextParts is the shared helper both classes use to build the text.
 */
package com.bravivia.mobile.controls;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.FormActivity;
import com.bravivia.mobile.IconDictionary;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ColorManager;

public class ViewLink extends Panel {

    private Button myButton;
    /**
     * The latest text of each child Label and glyph of each child Icon, in child order; the button
     * shows them joined, so a changed value or a new row replaces its part instead of adding to it.
     */
    private String[] myTextParts;
    @Override
    public int getTemplateID() { return R.layout.viewactionlink_wide_layout; }


    public ViewLink(BaseFormActivity act) {
        super(act);
    }

    @Override
    public void onApplyTemplate() {
        myButton = (Button) childContainingViewGroup.findViewById(R.id.myButton);
        myButton.setTextColor(ColorManager.getColor(getContext(),R.color.deltek_header));
        // Clears any colour filter on the background, so links never show a validation tint.
        myButton.getBackground().clearColorFilter();
        myButton.setOnClickListener(v -> showForm());
    }

    private void showForm() {
        Binding formNameBinding = Bind("Form");
        // Without a Form binding or with a null form name, a click does nothing.
        if (formNameBinding != null && formNameBinding.getValue() != null) {
            Binding targetBinding = Bind("Target");
            // An unset or null Target falls back to the current row's id.
            String targetToPass = (targetBinding != null && targetBinding.getValue() != null)? targetBinding.getValue(): getDataContext().getId();
            Activity activity = getActivity();
            Intent formIntent = new Intent(activity, FormActivity.class);
            formIntent.putExtra("form_id", formNameBinding.getValue());
            formIntent.putExtra("data_id", targetToPass);
            activity.startActivity(formIntent);
        }
    }

    @Override
    protected void onDataContextChanged(DataContext context) {
        // A null context returns early without notifying the base class.
        if (context == null) {
            return;
        }

        // Child Label and Icon definitions set the button text,
        // shown in the application icon font.
        myTextParts = new String[this.definition.getChildControls().size()];
        // One slot per child definition, rebuilt on each context change; unused slots stay null
        // and are skipped when joining.
        for (int i = 0; i < this.definition.getChildControls().size(); i++) {
            final int part = i;
            if (this.definition.getChildControls().get(i).getType().equals("Label")) {

                JsonControlDefinition iconLabelDef = this.definition.getChildControls().get(i);

                if (iconLabelDef != null) {

                    // Each Label's text or Icon's mapped glyph replaces only its own slot, then
                    // the whole text is redrawn.
                    Bind("Text", iconLabelDef, new Binding.Subscription<String>() {
                        @Override
                        public void onDataChanged(String value) {

                            getActivity().runOnUiThread(() -> {

                                myButton.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
                                myTextParts[part] = value;
                                showTextParts();
                            });

                        }
                    }, null);
                }
            }
            else if (this.definition.getChildControls().get(i).getType().equals("Icon")){

                JsonControlDefinition iconLabelDef = this.definition.getChildControls().get(i);

                if (iconLabelDef != null) {

                    Bind("iconName", iconLabelDef, new Binding.Subscription<String>() {
                        @Override
                        public void onDataChanged(String value) {

                            getActivity().runOnUiThread(() -> {

                                myButton.setTypeface(USQApplication.getFont("applicationIcon.ttf"));
                                myTextParts[part] = getActivity().getResources().getString(IconDictionary.getApplicationIcon(value));
                                showTextParts();
                            });

                        }
                    }, null);
                }

            }
        }

        super.onDataContextChanged(context);
    }

    private void showTextParts() {
        // Plain links have no leading separator.
        myButton.setText(joinTextParts(getActivity(), myTextParts, false));
    }

    /**
     * The parts joined by single spaces; the first one has a space before it only with
     * leadingSeparator, as ViewActionLink's button text has.
     */
    static String joinTextParts(Activity activity, String[] parts, boolean leadingSeparator) {
        // Null parts are skipped. Example with parts "A", null, "B" and no leading separator: text
        // becomes "A", then "A B". With leadingSeparator it becomes " A", then " A B". An empty
        // first part leaves text empty, so the next part again counts as first.
        String text = "";
        for (String part : parts) {
            if (part != null) {
                text = text.equals("") && !leadingSeparator ? part : String.format(activity.getResources().getString(R.string.viewActionLinkText), text, part);
            }
        }
        return text;
    }
}
