/*
 * Wraps a form input with a label. The label text, help text and mandatory flag come from
 * bindings, and the input is loaded into a content region. getTemplateID must run before
 * onApplyTemplate, because it picks a full or side layout and records whether there is any content
 * child. When the data context changes, the mandatory flag becomes a validation type that is
 * pushed to the direct children, and validity is decided by those children alone.
 */
package com.bravivia.mobile.controls;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.R;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ValidationType;

@BaseControlDefinition(controlName = "Field")
public class Field extends BaseControl {

    public Field(BaseFormActivity activity) {
        super(activity);
    }

    private Boolean myContentIsEmpty;
    private Binding myTextBinding;
    private Binding myHelpTextBinding;
    private TextView myTextView;
    private TextView myMandatoryTextView;

    public String getTextBindingValue(){
        // Returns null when no Text binding has been made yet.
        return myTextBinding != null? myTextBinding.getValue():null;
    }

    @Override
    public void onApplyTemplate() {
        myTextView = (TextView)childContainingViewGroup.findViewById(R.id.myTextView);
        myMandatoryTextView = (TextView)childContainingViewGroup.findViewById(R.id.myMandatory);
        ViewGroup contentRegion = (ViewGroup)childContainingViewGroup.findViewById(R.id.contentControl);
        // Unboxing throws if getTemplateID has not yet set this flag.
        if (!myContentIsEmpty) {
            LoadRegion("ContentControl", contentRegion, this);
        }
    }

    @Override
    public int getTemplateID() {
        //Bind only the Template so we can decide which layout to use here
        Bind("Template");
        // A definition with no Field.ContentControl child gets the full-width layout and loads no
        // content region. One with that child gets the side layout.
        myContentIsEmpty = Boolean.valueOf(definition.getFirstChild("Field.ContentControl") == null);
        return myContentIsEmpty ? R.layout.field_layout_full : R.layout.field_layout_side;
    }

    @Override
    protected void onDataContextChanged(DataContext context) {
        super.onDataContextChanged(context);
        if (context != null) {
            //text field
            myTextBinding = Bind("Text", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(final String text) {
                    //TODO: When databound lists are implemented
                    // this will have to deal with diff data context for each list item
                    getActivity().runOnUiThread(() -> myTextView.setText(text));
                }
            });

            myHelpTextBinding = Bind("HelpText");

            boolean isMandatory;
            // A missing Mandatory binding counts as false, and parseBoolean treats any value other
            // than true (in any case) as false.
            Binding mandatory = Bind("Mandatory");
            if (mandatory != null)
                isMandatory = Boolean.parseBoolean(mandatory.getValue());
            else
                isMandatory = false;

            setValidationType(isMandatory?ValidationType.REQUIRED:ValidationType.NONE);
            if (isMandatory) {
                getActivity().runOnUiThread(()->myMandatoryTextView.setVisibility(View.VISIBLE));
            }

            // Each direct child gets the same type, so a mandatory field makes its input required.
            for (BaseControl c : children) {
                c.setValidationType(getValidationType());
            }

            //IF there is text bound to the help text value, set it
            if (myHelpTextBinding != null && myHelpTextBinding.getValue() != null && !myHelpTextBinding.getValue().isEmpty()){
                // The info icon goes after the label text. The dialog reads the help binding's
                // value when it is tapped, not when it is set up.
                getActivity().runOnUiThread(() -> {
                    myTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,android.R.drawable.ic_menu_info_details,0);
                    myTextView.setOnClickListener(v -> {
                        AlertDialog.Builder builder = new AlertDialog.Builder(owner.getContext());
                        builder.setMessage(myHelpTextBinding.getValue())
                                .setPositiveButton(R.string.ok, null);
                        builder.create().show();
                    });
                });
            }

        }
    }

    @Override
    public boolean isValid(boolean suppressDisplayErrors) {
        // Checking stops at the first invalid child, so later children neither run their checks
        // nor show errors. A field with no children is valid.
        for(BaseControl c : children) {
            if (!c.isValid(suppressDisplayErrors))
                return false;
        }
        return true;
    }
}
