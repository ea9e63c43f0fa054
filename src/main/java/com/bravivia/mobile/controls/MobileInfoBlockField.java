/*
 * Displays a label and a value: the label follows this control's Text binding, and the value
 * follows the Text binding of the first child in its ContentControl region. onApplyTemplate finds
 * the views and sets the value once; onDataContextChanged then subscribes both texts, formatting
 * date values and turning web, e-mail, map and phone text into links.
 */
package com.bravivia.mobile.controls;

import android.text.util.Linkify;
import android.view.Gravity;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.PhoneLinkify;
import com.bravivia.mobile.R;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.DateManager;

public class MobileInfoBlockField extends BaseControl {

    private TextView myFieldText;
    private TextView myValueText;
    /**
     * First child of the ContentControl region, found in onApplyTemplate and used as the binding
     * source in onDataContextChanged, so the template is applied before the context is set.
     */
    private JsonControlDefinition myRegionFirstChild;

    public MobileInfoBlockField(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {
        myFieldText = (TextView) childContainingViewGroup.findViewById(R.id.infoBlockField);
        myFieldText.setGravity(Gravity.END);
        myValueText = (TextView) childContainingViewGroup.findViewById(R.id.infoBlockValue);

        // The region name comes from controlName; a controlName of MobileInfoBlockField looks up
        // MobileInfoBlockField.ContentControl.
        JsonControlDefinition contentControl = definition.getFirstChild(controlName + ".ContentControl");

        if (contentControl != null) {
            myRegionFirstChild = contentControl.getFirstChild();
            if (myRegionFirstChild != null) {
                Binding textBinding = Bind("Text", myRegionFirstChild);
                // set the binding value
                String textReadOnlyValue = textBinding != null ? textBinding.getValue() : "";
                myValueText.setText(textReadOnlyValue);
            }
        }

    }

    @Override
    protected void onDataContextChanged(DataContext context) {
        super.onDataContextChanged(context);

        // With a null context nothing is bound and both texts keep their current values.
        if (context == null) return;
        Bind("Text", new Binding.Subscription<String>() {

            @Override
            public void onDataChanged(String text) {
                getActivity().runOnUiThread(() -> myFieldText.setText(text));
            }

        });

        Bind("Text", myRegionFirstChild, new Binding.Subscription<String>() {

            @Override
            public void onDataChanged(String text) {
                getActivity().runOnUiThread(() -> {
                    if (text != null) {
                        // A non-null result is the text formatted as a date, shown without links;
                        // a null result means the raw text is shown and linkified.
                        String formattedDate = DateManager.isStringDate(text, false);
                        if (formattedDate != null) {
                            myValueText.setText(formattedDate);
                        } else {
                            myValueText.setText(text);
                            // links for web, e-mail and map addresses, then phone numbers
                            Linkify.addLinks(myValueText, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.MAP_ADDRESSES);
                            Linkify.addLinks(myValueText, PhoneLinkify.PHONE_PATTERN,
                                    "tel:", PhoneLinkify.sPhoneNumberMatchFilter, null);
                        }
                    } else {
                        // A null value clears the text.
                        myValueText.setText("");
                    }
                });

            }
        }, null);

    }

    @Override
    public int getTemplateID() {
        return R.layout.mobile_info_block_field_layout;
    }
}
