/*
 * Lists the selected records of a master-detail field as buttons, each labelled from column
 * bindings over that record's DataContext, using form data held in the application's temp store
 * under a key from the intent. The select button opens ListViewActivity with every record's ID and
 * label plus the current selection, and onActivityResult replaces the selection with what comes
 * back; a long press on a button offers removal from the selection. Each change marks the state
 * dirty and resets the result intent. The option lists, columns and dirty flag are static, so
 * every instance shares them.
 */
package com.bravivia.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.data.Binding;

import java.util.ArrayList;

public class ListViewSummaryActivity extends Activity {
    /**
     * These three keys carry the lists to and from ListViewActivity; SELECTED_OPTIONS_IDS also
     * brings the starting selection into this screen.
     */
    public static final String ALL_OPTION_IDS = "allOptionIds";
    public static final String ALL_OPTION_VALUES = "allOptionValues";
    public static final String SELECTED_OPTIONS_IDS = "selectedOptionsIds";
    /**
     * FORM_DATA_KEY, COLUMNS, ACTIVITY_TITLE and READ_ONLY are read from the launching intent,
     * while DIRTY and SELECTED_OPTIONS_ID_LIST are written into the result.
     */
    public static final String FORM_DATA_KEY_EXTRA = "formDataKey";
    public static final String SELECTED_OPTIONS_ID_LIST_EXTRA = "dataContextIDs";
    public static final String COLUMNS_EXTRA = "columns";
    public static final String ACTIVITY_TITLE_EXTRA = "activityTitle";
    public static final String READ_ONLY_EXTRA = "readOnly";
    public static final String DIRTY_EXTRA = "dirty";


    /**
     * onCreate overwrites the IDs, selection and columns from its intent; the labels are rebuilt
     * on every refresh to stay index-aligned with ourAllOptionIdsArray.
     */
    private static ArrayList<String> ourAllOptionIdsArray = new ArrayList<>();
    private static ArrayList<String> ourAllOptionValuesArray = new ArrayList<>();
    private static ArrayList<String> ourSelectedOptionsArray = new ArrayList<>();
    private static ArrayList<MasterDetailColumn> ourColumnBindingKeys;
    /**
     * Set when the selection changes; decides whether the result carries the ID list.
     */
    private static boolean ourDirty = false;
    private String myFormDataKey;
    private static final int LIST_VIEW_REQUEST_CODE = 13003;
    private static final int DATA_CONTEXT_ID_TAG = -46;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        myFormDataKey = b.getString(FORM_DATA_KEY_EXTRA);
        ourAllOptionIdsArray = b.getStringArrayList(ListViewSummaryActivity.ALL_OPTION_IDS);
        ourSelectedOptionsArray = b.getStringArrayList(ListViewSummaryActivity.SELECTED_OPTIONS_IDS);
        // Read untyped and cast, so the extra must hold a list of MasterDetailColumn.
        ourColumnBindingKeys = (ArrayList<MasterDetailColumn>) b.get(COLUMNS_EXTRA);
        ourDirty = false;

        setContentView(R.layout.activity_listview_summary);
        setTitle(b.getString(ACTIVITY_TITLE_EXTRA));

        Button btnSelectRecords = (Button) this.findViewById(R.id.btnSelectRecords);
        // Read-only hides the select button, so ListViewActivity cannot be opened from here.
        if (b.getBoolean(READ_ONLY_EXTRA)) {
            btnSelectRecords.setVisibility(View.GONE);
        } else {
            btnSelectRecords.setOnClickListener(v -> selectRecordsButton());
            btnSelectRecords.getBackground().setColorFilter(getResources().getColor(R.color.green_multiplied), PorterDuff.Mode.MULTIPLY);
        }

        populateListViewSummary();

        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setIcon(R.color.transparent);
        }
    }

    /**
     * ListViewActivity edits the selection list it receives and returns it under
     * SELECTED_OPTIONS_IDS, which onActivityResult picks up.
     */
    private void selectRecordsButton() {
        Intent intent = new Intent(this, ListViewActivity.class);

        intent.putExtra(ListViewSummaryActivity.ALL_OPTION_IDS, ourAllOptionIdsArray);
        intent.putExtra(ListViewSummaryActivity.ALL_OPTION_VALUES, ourAllOptionValuesArray);
        intent.putExtra(ListViewSummaryActivity.SELECTED_OPTIONS_IDS, ourSelectedOptionsArray);

        startActivityForResult(intent, LIST_VIEW_REQUEST_CODE);
    }

    /**
     * Looks the form data up again on each call, using the key from the launching intent.
     */
    private FormData getFormData() {
        return USQApplication.getFormDataFromTempStore(myFormDataKey);
    }

    /**
     * Rebuilds the summary: it clears the layout, recomputes a label for every record, selected or
     * not, so ListViewActivity gets a full label list, adds buttons only for selected IDs and
     * writes the selected count. For example, IDs [1, 2, 3] with selection [3, 1] give three
     * labels, buttons for 1 then 3 in ID order, and a count of 2.
     */
    private void populateListViewSummary() {
        final LinearLayout layoutRoot = (LinearLayout) this.findViewById(R.id.layoutRoot);
        layoutRoot.removeAllViews();

        if (ourAllOptionIdsArray != null) {
            // A fresh list on each pass, so labels never accumulate across refreshes.
            ourAllOptionValuesArray = new ArrayList<>();

            for (String listItemID : ourAllOptionIdsArray) {
                // The record's DataContext, fetched by its ID, is the source the column bindings
                // below are resolved against.
                DataContext context = getFormData().getContext(listItemID);
                String optionValue = "";
                // The last column with a non-null bound value gives the label ("" when none
                // has one); one entry per record keeps the values at the positions
                // ListViewActivity pairs them with the IDs by.
                for (MasterDetailColumn mdc : ourColumnBindingKeys) {
                    Binding binding = Binding.getBinding(mdc.getContentBindingValue(), context);
                    if (binding != null && binding.getValue() != null) {
                        optionValue = binding.getValue();
                    }
                }
                ourAllOptionValuesArray.add(optionValue);
                // optionCount is the size of the whole selection rather than a running tally, so
                // it is the same for every record; it stays 0 when the selection is null or empty.
                int optionCount = 0;
                if(ourSelectedOptionsArray != null && ourSelectedOptionsArray.size() >0){
                    optionCount = ourSelectedOptionsArray.size();
                    if(ourSelectedOptionsArray.contains(listItemID)){
                        createSummaryButtons(optionValue, listItemID, layoutRoot);
                    }

                }
                TextView noOfRecords = ((TextView)findViewById(R.id.noOfRecords));
                noOfRecords.setText("No. of Records: "+optionCount);
            }
        }


    }
    /**
     * The button is tagged with its record ID; a long press opens a menu whose delete item removes
     * that ID from the selection, marks the state dirty, resets the result and rebuilds the list,
     * which discards this button.
     */
    private void createSummaryButtons(String optionValue, String listItemID, LinearLayout layoutRoot){

        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewGroup buttonContainer = (ViewGroup) inflater.inflate(
                R.layout.viewactionlink_layout, layoutRoot, false);
        final Button button = (Button) buttonContainer.findViewById(R.id.myButton);
        button.setBackground(getResources().getDrawable(R.drawable.btn_flat_white));

        button.setText(optionValue);
        button.setTag(DATA_CONTEXT_ID_TAG, listItemID);



        final PopupMenu popupMenu = new PopupMenu(ListViewSummaryActivity.this, button);
        popupMenu.inflate(R.menu.master_detail_context_menu);

        popupMenu.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_delete) {
                // The ID is read back from the tag when the item is chosen, not when the menu is
                // built.
                String deleteID = (String) button.getTag(DATA_CONTEXT_ID_TAG);
                if (ourSelectedOptionsArray.contains(deleteID)) {
                    ourSelectedOptionsArray.remove(deleteID);
                    ourDirty = true;
                    setResult();
                }
                // Rebuilt even when the ID was already absent, so the list matches the current
                // selection.
                populateListViewSummary();
            }
            return true;
        });
        button.setOnLongClickListener(view -> {
            popupMenu.show();
            return true;
        });
        layoutRoot.addView(buttonContainer);

    }

    /**
     * Up resets the result before finishing, so the dirty flag and selection are current.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home) {
            setResult();
            finish();
            result = true;
        }
        return result;
    }

    /**
     * Any OK result with data replaces the selection and marks it dirty, whatever the request code
     * and whether or not the list changed; the summary is rebuilt in every case, including
     * cancelled returns.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK && data != null) {
            Bundle b = data.getExtras();
            ourSelectedOptionsArray = b.getStringArrayList(ListViewSummaryActivity.SELECTED_OPTIONS_IDS);
            ourDirty = true;
            setResult();
        }
        populateListViewSummary();
    }

    /**
     * Pause and resume report this screen's visibility to the application.
     */
    @Override
    protected void onPause() {
        USQApplication.setApplictionVisible(false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        USQApplication.setApplictionVisible(true);
        super.onResume();
    }

    /**
     * DIRTY is always included and the selection list only when dirty; for example, closing by up
     * with no changes returns dirty false and no list.
     */
    private void setResult(){
        Intent returnIntent = new Intent();

        returnIntent.putExtra(DIRTY_EXTRA, ourDirty);
        if(ourDirty){
            returnIntent.putExtra(SELECTED_OPTIONS_ID_LIST_EXTRA, ourSelectedOptionsArray);
        }
        setResult(RESULT_OK, returnIntent);
    }
}
