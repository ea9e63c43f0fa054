/*
 * Presents a bound list of items in a Spinner whose first row is a placeholder caption, and keeps
 * the Selected binding in step with the chosen row. onApplyTemplate must run first: it resolves
 * the Repeater whose first child formats each row's text and whose last later child, if any,
 * supplies the value pushed on selection. Each non-null data context rebuilds the rows from the
 * comma-separated ItemSource ids and keeps myIds aligned with rows 1 onwards. Changes to Selected
 * move the spinner to the matching row. User picks write the row's id or selected value back and
 * re-run form validation.
 */
package com.bravivia.mobile.controls;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.R;
import com.bravivia.mobile.SettingsActivity;
import com.bravivia.mobile.data.Binding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DropDown extends BaseControl {

    private Spinner mySpinner; // the Spinner that holds a user's Selected value
    private JsonControlDefinition myRepeater; //the Repeater Control in the layout
    private JsonControlDefinition myTextFormatLabel; //The Label that controls TextFormat
    private JsonControlDefinition mySelectedPropertyLabel; // The Label used to dereference an object for its Selected value, if Caption or Text displays Selected
    private String[] myIds; //the list of ids associated with the Spinner on load
    private List<String> myValues; //the list of values associated with the Spinner on load, specifically for use with Selected property dereferencing.
    //The above get us the values/ids an object will hold

    private TextView fieldText;

    /**
     * Stays null when ItemSource yields no value, so a required DropDown then fails validation.
     */
    private Binding mySelectedBinding;

    public DropDown(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {

        mySpinner = childContainingViewGroup.findViewById(R.id.mySpinner);
        JsonControlDefinition dropDownPanel = definition.getFirstChild("DropDown.DropDownPanel");
        // When the control sits inside a Field, the Field's text view is kept so isValid can
        // colour it red or restore it.
        if (this.getParent().controlName.equals("Field")) {
            fieldText = ((Field) this.getParent()).childContainingViewGroup.findViewById(R.id.myTextView);
        }
        if (dropDownPanel != null) {
            myRepeater = dropDownPanel.getFirstChild("Repeater");

            if (myRepeater != null) {

                // Only the first child becomes the text format label. Each later child overwrites
                // mySelectedPropertyLabel, so with three children the third one is used.
                for (JsonControlDefinition child : myRepeater.getChildControls()) {

                    if (myTextFormatLabel == null) {
                        myTextFormatLabel = child;
                    } else {
                        mySelectedPropertyLabel = child;
                    }

                }
            }
        }

        mySpinner.setId(getActivity().getControlId());
        // A read-only spinner is disabled up front, so no user pick can reach the Selected
        // binding.
        if (isReadOnly()) {
            mySpinner.setEnabled(false);
        }
    }



    @Override
    public void onDataContextChanged(DataContext data) {

        // A null context leaves the current rows and bindings in place.
        if (data == null) {
            return;
        }

        // ItemSource is read through the Repeater definition. A null value shows only the
        // placeholder row and leaves Selected unbound.
        Binding itemSourceBinding = Bind("ItemSource", myRepeater);
        if (itemSourceBinding != null) {
            String itemSource = itemSourceBinding.getValue();

            if(itemSource == null){
                List<String> defaultItem = new ArrayList<>();
                defaultItem.add(childContainingViewGroup.getContext().getResources().getString(R.string.dropown_default_item));
                ArrayAdapter<String> defaultArrayAdapter = new ArrayAdapter<>(childContainingViewGroup.getContext(), android.R.layout.simple_spinner_item, defaultItem);
                defaultArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                getActivity().runOnUiThread(() -> mySpinner.setAdapter(defaultArrayAdapter));
            }else {

                // After filtering, myIds is rebuilt below so it stays index-aligned with spinner
                // rows offset by the placeholder.
                myIds = itemSource.split(",");
                myValues = new ArrayList<>();

                List<String> mySpinnerValues = new ArrayList<>();
                List<String> mySourceIDs = new ArrayList<>(Arrays.asList(myIds));

                Binding captionBinding = Bind("Caption");
                // The placeholder is the Caption value when it is non-empty, otherwise the default
                // string; it always occupies row 0.
                String nullCaption = childContainingViewGroup.getContext().getResources().getString(R.string.dropown_default_item);

                if (captionBinding != null && captionBinding.getValue() != null && !captionBinding.getValue().isEmpty()) {
                    nullCaption = captionBinding.getValue();
                }

                mySpinnerValues.add(nullCaption);

                // An id becomes a row only when its context exists and its formatted text is
                // non-null and differs from the placeholder. For example, ids "a,b,c" where b's
                // text equals the caption give rows [caption, A, C] and myIds [a, c], so row 2
                // maps to myIds[1].
                for (String sourceId : myIds) {
                    DataContext sourceContext = getFormData().getContext(sourceId);

                    if (sourceContext != null) {
                        Binding dropDownData = Bind("Text", myTextFormatLabel, null, sourceContext);
                        if (dropDownData != null && dropDownData.getValue() != null && !nullCaption.equals(dropDownData.getValue())) {
                            mySpinnerValues.add(dropDownData.getValue());
                        } else {
                            // Removing by value drops the first equal id; duplicate ids are equal
                            // strings, so which copy goes does not change the rebuilt array.
                            mySourceIDs.remove(sourceId);
                            continue;
                        }

                        // myValues is filled only when a selected-property label exists. Otherwise
                        // it stays empty, which is why the lookup below checks its size before
                        // indexing.
                        if (mySelectedPropertyLabel != null) {
                            Binding selectedData = Bind("Text", mySelectedPropertyLabel, null, sourceContext);
                            if (selectedData != null && selectedData.getValue() != null) {
                                // myValues gets one entry per row kept, so myValues.get(i) is the
                                // value of myIds[i]; a row with no selected value holds its id.
                                myValues.add(selectedData.getValue());
                            } else {
                                myValues.add(sourceId);
                            }
                        }
                    } else {
                        // An id with no context gets no row, so it leaves myIds too.
                        mySourceIDs.remove(sourceId);
                    }

                }

                myIds = mySourceIDs.toArray(new String[0]);

                ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(childContainingViewGroup.getContext(), android.R.layout.simple_spinner_item, mySpinnerValues);
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                getActivity().runOnUiThread(() -> mySpinner.setAdapter(spinnerAdapter));

                // The subscription is made after filtering, so incoming values are matched against
                // the rebuilt myIds.
                mySelectedBinding = Bind("Selected", new Binding.Subscription<String>() {

                    @Override
                    public void onDataChanged(String data) {

                        if ((data != null) && (data.getClass() == String.class)) {

                            // Matching tries the id, then the stored selected value, then re-reads
                            // the selected label for generated contexts only. The loop index is
                            // kept after the break so the row can be derived from it.
                            boolean entryFound = false;
                            int i = 0;
                            for(i = 0; i < myIds.length; i++) {
                                if (myIds[i].equalsIgnoreCase(data) || (myValues.size() > 0 && myValues.get(i).equalsIgnoreCase(data))) {
                                    entryFound = true;
                                    break;
                                }
                                DataContext sourceContext = getFormData().getContext(myIds[i]);
                                if ((sourceContext == null) || !sourceContext.isGenerated()) {
                                    continue;
                                }
                                if (mySelectedPropertyLabel != null) {
                                    Binding identifier = Bind("Text", mySelectedPropertyLabel,null, sourceContext);
                                    if ((identifier != null) && (identifier.getValue() != null) && (identifier.getValue().equalsIgnoreCase(data))) {
                                        entryFound = true;
                                        break;
                                    }
                                }
                            }

                            if (entryFound) {
                                // The row is the id index plus one for the placeholder, so a match
                                // at myIds[1] selects row 2. The count check skips a row the
                                // current adapter does not have.
                                final int dataValue = i + 1;
                                getActivity().runOnUiThread(()-> {
                                    if (dataValue < mySpinner.getAdapter().getCount()) {
                                        mySpinner.setSelection(dataValue, true);
                                    }
                                });
                            }
                        } else {
                            // A null value resets the spinner to the placeholder row.
                            getActivity().runOnUiThread(()-> mySpinner.setSelection(0));
                        }

                    }
                });

                // User picks are turned back into ids through the same placeholder offset.
                mySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        if(mySelectedBinding != null) {

                            // Row 0 is the placeholder, so only rows from 1 map to myIds[position
                            // - 1]; choosing the placeholder clears Selected.
                            if(position >= 1 ) {
                                String selectedId = myIds[position-1];

                                if(mySelectedPropertyLabel != null){
                                    Binding pushData = Bind("Text", mySelectedPropertyLabel,null, getFormData().getContext(selectedId));

                                    // The selected-label value is pushed only when that binding
                                    // exists and a major version is known from settings; otherwise
                                    // the raw id is stored.
                                    if(pushData != null && SettingsActivity.getMajorVersion() != null) {
                                        mySelectedBinding.setValue(pushData.getValue());
                                    } else  {
                                        mySelectedBinding.setValue(selectedId);
                                    }

                                } else {
                                    mySelectedBinding.setValue(selectedId);
                                }

                            } else {
                                //reset that value.
                                mySelectedBinding.setValue(null);
                            }

                            // Validation re-runs after each pick, so a required-field error clears
                            // as soon as a real row is chosen.
                            validateForm();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                        if(mySelectedBinding != null) {
                            mySelectedBinding.setValue(null);
                        }
                    }
                });
            }
        }
    }

    @Override
    public boolean isValid(boolean silent) {
        // Validation types other than REQUIRED and NONE leave canBeValid false.
        boolean canBeValid = false;

        switch(getValidationType()) {
            case REQUIRED:
                // A non-empty Selected value passes and restores the Field's normal text colour.
                if(mySelectedBinding != null && mySelectedBinding.getValue() != null && !mySelectedBinding.getValue().isEmpty()) {
                    if(fieldText != null){
                        fieldText.setTextColor(getContext().getResources().getColor(R.color.contents_text));
                    }
                    return true;
                }
                // A silent check reports failure without touching the UI.
                if(silent) {
                    return canBeValid;
                }

                if(fieldText != null){
                    fieldText.setTextColor(getContext().getResources().getColor(R.color.red));
                }
                canBeValid = false;
                // A visible failure marks the Field text red and plays the error animation on the
                // spinner.
                showErrorAnimation(mySpinner);
                break;
            case NONE:
                canBeValid = true;
                break;
        }

        return canBeValid;
    }

    @Override
    public int getTemplateID() {
        return R.layout.dropdown_layout;

    }

    @Override
    public boolean isEditable() {
        return true;
    }

    @Override
    public void onDestroy() {
        // The listener is detached before the spinner reference is dropped, so later selection
        // events no longer write to the Selected binding.
        if (mySpinner != null) {
            mySpinner.setOnItemSelectedListener(null);
            mySpinner = null;
        }
        super.onDestroy();
    }
}
