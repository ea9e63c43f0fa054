/*
 * Shows a button that summarises a multi-record selection and opens ListViewSummaryActivity to
 * edit it. onApplyTemplate finds the optional repeater and the enclosing Field's caption.
 * onDataContextChanged binds "output", which holds a JSON string array of selected data-context
 * IDs, and collects every available ID from "ItemSource". The button click hands both lists, the
 * column layout and a temp-store key for the form data to the activity. onActivityResultNotify
 * writes the returned selection back to "output" and always frees the temp store entry.
 */
package com.bravivia.mobile.controls;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.ListViewSummaryActivity;
import com.bravivia.mobile.MasterDetailColumn;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

public class ListView extends BaseControl {

    private Binding myOutputBinding;
    private Button myButton;
    private JsonControlDefinition myRepeater;
    /**
     * Available IDs come from the comma-split ItemSource value, and selected IDs are rebuilt from
     * the output JSON each time it changes.
     */
    private ArrayList<String> myAllOptions = new ArrayList<>();
    private ArrayList<String> mySelectedOptions = new ArrayList<>();
    private TextView myFieldText;
    /**
     * Set on each click and cleared once the matching activity result arrives, so the stored form
     * data lives only while the summary screen is open.
     */
    private String myFormDataKey;

    public ListView(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {

        myButton = childContainingViewGroup.findViewById(R.id.button);
        myButton.setBackground(getContext().getResources().getDrawable(R.drawable.btn_flat_grey));

        // When the parent is a Field, its caption TextView is kept so isValid can turn it red or
        // restore its colour.
        if (getParent().controlName.equals("Field")){
            myFieldText = ((Field) getParent()).childContainingViewGroup.findViewById(R.id.myTextView);
        }

        myButton.setOnClickListener(v -> buttonOnClick());

        // The repeater, if present, is the template that the ItemSource binding is made against.
        JsonControlDefinition listViewPanel = definition.getFirstChild("ListView.listviewPanel");
        if(listViewPanel != null) {
            myRepeater = listViewPanel.getFirstChild("Repeater");
        }
    }

    private void buttonOnClick(){

        Intent intent = new Intent(getActivity(), ListViewSummaryActivity.class);
        intent.putExtra("allOptionIds", myAllOptions); // All the options available.
        intent.putExtra("selectedOptionsIds", mySelectedOptions); // The id's of the selected options (if any).

        // The form data is kept in an application-level store and passed only by key.
        myFormDataKey = USQApplication.putFormDataInTempStore(getFormData());
        intent.putExtra("formDataKey", myFormDataKey);
        // The flag may be null when the option is absent; it is passed through as-is.
        Boolean readOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
        intent.putExtra("readOnly", readOnly);

        if(this.getParent().getClass() == Field.class){
            String activityTitle = ((Field) this.getParent()).getTextBindingValue();
            intent.putExtra("activityTitle", activityTitle);
        }

        intent.putExtra("columns", getColumns());
        getActivity().startActivityForResult(intent, baseControlID);

    }

    /**
     * Builds at most one column, from the first ColumnDefinition. The column is added whenever a
     * ContentControl child exists, even if that child has no content control to supply a "Text"
     * binding.
     */
    private ArrayList<MasterDetailColumn> getColumns(){

        ArrayList<MasterDetailColumn> mdColumns = new ArrayList<>();

        JsonControlDefinition columnDefinition = definition.getFirstChild("ColumnDefinition");
        if(columnDefinition != null){

            MasterDetailColumn column = new MasterDetailColumn();

            JsonControlDefinition controlContent = columnDefinition.getFirstChild("ColumnDefinition.ContentControl");
            if(controlContent != null){
                JsonControlDefinition contentDetail = controlContent.getFirstChild();
                if(contentDetail != null){
                    column.setContentBindingValue(contentDetail.getBindingValue("Text"));
                }
                mdColumns.add(column);
            }
        }

        return mdColumns;
    }

    @Override
    public void onDataContextChanged(DataContext context) {

        if (context == null) return;

        myOutputBinding = Bind("output", new Binding.Subscription<String>() {
            @Override
            public void onDataChanged(String value) {
                mySelectedOptions = new ArrayList<>();
                // Shown when the output is null or empty, e.g. after the summary screen returns an
                // empty selection.
                String newValue = "Select records";

                if (value != null && !value.isEmpty())
                {
                    // getOutputArray returns an empty array for values that are not a JSON array
                    // or fail to parse, so they show no selection.
                    String[] outputValues = getOutputArray(value);
                    Collections.addAll(mySelectedOptions, outputValues);

                    if (outputValues.length > 0) {
                        Resources res = getActivity().getResources();
                        // With three IDs the text becomes "3 " plus the record-count string plus
                        // "s"; with one ID no "s" is added.
                        newValue = outputValues.length + " " + res.getString(R.string.master_detail_record_count);
                        if(outputValues.length > 1){
                            newValue += "s";
                        }

                        // If read-only, but the output length > 0, allow the button to be pressed.
                        Boolean readOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
                        if (readOnly != null && readOnly)
                            myButton.setEnabled(true);

                    } else {
                        // If read-only, but the output length = 0, reset the button to "No data entered".
                        Boolean readOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
                        if (readOnly != null && readOnly) {
                            myButton.setEnabled(false);
                            newValue = ListView.this.getActivity().getResources().getString(R.string.no_data_entered);
                        }
                    }
                }

                final String finalNewValue = newValue;

                // Ensure the UI update is performed on the primary thread.
                getActivity().runOnUiThread(() -> {
                    myButton.setText(finalNewValue);
                    validateForm();
                });
            }
        });

        // The ItemSource value is split on commas, so "a,b,c" adds three IDs; they are added to
        // the existing list, not replacing it.
        Binding itemSourceBinding = Bind("ItemSource", myRepeater);
        if(itemSourceBinding != null) {
            Collections.addAll(myAllOptions, itemSourceBinding.getValue().toString().split(","));
        }
    }

    private String[] getOutputArray(String outputBindingVal){

        // Defaults to an empty array, so null, empty, non-array or unparseable input all mean no
        // selection.
        String[] returnArray = new String[0];

        if (outputBindingVal != null && !outputBindingVal.isEmpty()){
            //Create array of values
            Gson gson = new Gson();
            // Only values that start with "[" are parsed; anything else returns an empty array.
            if (outputBindingVal.startsWith("[")){

                try{
                    Type stringArrayType = new TypeToken<String[]>(){}.getType();
                    returnArray = gson.fromJson(outputBindingVal, stringArrayType);
                }
                catch(Exception e){
                    Logger.LogError(e);
                }
            }
        }

        return returnArray;

    }

    @Override
    public void onActivityResultNotify(int requestCode, int resultCode, Intent data) {

        // If we have an Intent with data...
        if (requestCode == baseControlID) {
            if (data != null) {
                // In read-only mode the result is ignored and the output binding is left
                // unchanged.
                if (!isReadOnly()) {
                    Bundle bundle = data.getExtras();

                    if (bundle != null) {
                        // Get flag indicating it the option-set changed.
                        boolean isDirty = bundle.getBoolean("dirty");
                        // Only a dirty result rewrites the output, so cancelling without changes
                        // keeps the current selection.
                        if (isDirty) {
                            // Get the data context ids of the new values and build a string e.g. ["1","2","3","4"]
                            StringBuilder sbContextIds = new StringBuilder();

                            // Get the data-context ids based on user selection.
                            ArrayList<String> dataContextIDs = bundle.getStringArrayList("dataContextIDs");
                            // With no IDs the builder stays empty and the output is set to "",
                            // which clears the selection. Two IDs 1 and 2 give ["1","2"] once the
                            // trailing comma is removed.
                            if (dataContextIDs != null && dataContextIDs.size() > 0) {
                                sbContextIds.append("[");

                                for (String dataContextID : dataContextIDs) {
                                    sbContextIds.append("\"").append(dataContextID).append("\"").append(",");
                                }
                                // Remove trailing comma...
                                sbContextIds.deleteCharAt(sbContextIds.length() - 1);

                                sbContextIds.append("]");
                            }

                            // Set the data-context id's as a string.
                            if (myOutputBinding != null) {
                                myOutputBinding.setValue(sbContextIds.toString(), true);
                            }
                        }
                    }
                }
            }

            // Remove the form data from the temp store.
            USQApplication.removeFormDataFromTempStore(myFormDataKey);
            myFormDataKey = null;
        }
    }

    @Override
    public boolean isValid(boolean suppressDisplayErrors) {

        switch (getValidationType()) {
            case NONE:
                return true;
            case REQUIRED:
                // A missing or empty output fails REQUIRED. Unless errors are suppressed, the
                // Field caption turns red and the button shakes.
                if (myOutputBinding == null || myOutputBinding.getValue() == null || myOutputBinding.getValue().isEmpty()) {
                    if (!suppressDisplayErrors){
                        if (myFieldText != null) {
                            myFieldText.setTextColor(getContext().getResources().getColor(R.color.red));
                        }
                        showErrorAnimation(myButton);
                    }
                    return false;
                }
                // On success the caption colour is restored, undoing an earlier red error state.
                if (myFieldText != null) {
                    myFieldText.setTextColor(getContext().getResources().getColor(R.color.contents_text));
                }
                return true;
            default:
                // Any other validation type is reported as invalid.
                return false;
        }
    }

    @Override
    public int getTemplateID() {
        return R.layout.multi_image_capture_layout;
    }
}
