/*
 * Builds one toggle button for each option from the ID and label lists in the launching intent,
 * tinting blue the options already selected, and keeps a working list of selected IDs that each
 * tap edits. Each button stores its own ID and selected flag in view tags, so the click handler
 * needs no index. After any tap the result intent already holds the current list, so a back press
 * returns it as well as the up action.
 */
package com.bravivia.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Lets the user pick options from the full list passed in by ListViewSummaryActivity and returns
 * the chosen IDs when the user goes up or back.
 */
public class ListViewActivity extends Activity {

    /**
     * Keys for setTag(int, Object) that hold each button's option ID and its Boolean selected
     * state.
     */
    private static final int BUTTON_ID_TAG = -475;
    private static final int BUTTON_SELECTED_TAG = -687;
    /**
     * The ID and value lists are parallel: the label at index i belongs to the ID at index i.
     * mySelectedIDs is the list received from the caller and is edited in place before being
     * returned.
     */
    private ArrayList<String> myAllIDs, myAllValues, mySelectedIDs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras();
        setContentView(R.layout.listview_layout);
        setTitle("Select Options");

        myAllIDs = b.getStringArrayList(ListViewSummaryActivity.ALL_OPTION_IDS);
        myAllValues = b.getStringArrayList(ListViewSummaryActivity.ALL_OPTION_VALUES);
        mySelectedIDs = b.getStringArrayList(ListViewSummaryActivity.SELECTED_OPTIONS_IDS);
        // Both lists must be non-empty; otherwise the layout is left with no buttons.
        if(myAllIDs != null && myAllIDs.size() > 0 && myAllValues != null && myAllValues.size() >0){
            populateListView();
        }
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            getActionBar().setIcon(R.color.transparent);
        }
    }

    /**
     * Walks the IDs in order and takes each label by a running index, so myAllValues must be at
     * least as long as myAllIDs. For example, IDs [a, b] with values [One, Two] and selection [b]
     * give a plain One button and a blue Two button flagged as selected.
     */
    private void populateListView() {

        int currentListIndex = 0;
        final LinearLayout layoutRoot = (LinearLayout) this.findViewById(R.id.layoutRoot);
        // Cleared first so a repeat call doesn't stack a second set of buttons.
        layoutRoot.removeAllViews();

        for (String listItemID : myAllIDs) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            ViewGroup buttonContainer = (ViewGroup) inflater.inflate(R.layout.viewactionlink_layout, layoutRoot, false);

            final Button button = (Button) buttonContainer.findViewById(R.id.myButton);
            button.setBackground(getResources().getDrawable(R.drawable.btn_flat_white));
            button.setText(myAllValues.get(currentListIndex));

            button.setTag(BUTTON_ID_TAG, listItemID);

            PorterDuffColorFilter colorFilter = null;
            if (mySelectedIDs != null && mySelectedIDs.size() > 0 && mySelectedIDs.contains(listItemID)) {
                colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.blue_multiplied), PorterDuff.Mode.MULTIPLY);
                button.getBackground().setColorFilter(colorFilter);
                button.setTag(BUTTON_SELECTED_TAG, true);
            } else {
                button.setTag(BUTTON_SELECTED_TAG, false);
            }

            // The handler reads the tags when clicked rather than capturing state here, so
            // repeated toggles stay consistent.
            button.setOnClickListener(view -> {
                onButtonClick(button);
            });
            layoutRoot.addView(buttonContainer);
            currentListIndex++;
        }
    }

    /**
     * Reads the ID and flag from the tags, then removes or adds the ID, flips the flag and swaps
     * the tint.
     */
    private void onButtonClick(Button button) {
        String tagId = button.getTag(BUTTON_ID_TAG).toString();
        Boolean isSelected = (Boolean) button.getTag(BUTTON_SELECTED_TAG);

        // Multiplying by white leaves the drawable's colours unchanged, which clears the blue when
        // an option is deselected.
        PorterDuffColorFilter colorFilter = new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY);
        if (isSelected) {
            mySelectedIDs.remove(tagId);
            button.setTag(BUTTON_SELECTED_TAG, false);
        } else {
            mySelectedIDs.add(tagId);
            colorFilter = new PorterDuffColorFilter(getResources().getColor(R.color.blue_multiplied), PorterDuff.Mode.MULTIPLY);
            button.setTag(BUTTON_SELECTED_TAG, true);

        }
        button.getBackground().setColorFilter(colorFilter);
        // The result is reset on every tap, so a later back press still delivers the edited list.
        setResult(RESULT_OK, new Intent().putExtra(ListViewSummaryActivity.SELECTED_OPTIONS_IDS, mySelectedIDs));
    }

    /**
     * The up action returns the selection and closes; other items keep the base class's answer.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = super.onOptionsItemSelected(item);

        if (item.getItemId() == android.R.id.home) {
            Intent returnIntent = new Intent();
            returnIntent.putExtra(ListViewSummaryActivity.SELECTED_OPTIONS_IDS, mySelectedIDs);
            setResult(RESULT_OK, returnIntent);
            finish();
            result = true;
        }
        return result;
    }
}
