/*
 * Lists the records of a repeating form section as tappable buttons, reading each record (a data
 * context) from form data held in the application's temp store under a key passed in the launch
 * intent. Each button's text is built from the column bindings, with one line per column. A tap
 * opens SubFormActivity on that record. The add button first copies the template context into a
 * new record, and a long press offers deletion. The list of record IDs and a dirty flag are kept
 * across recreation through saved state. Both go back to the caller as the activity result when
 * the user leaves by back or home.
 */
package com.bravivia.mobile;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.gson.Gson;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.controls.DatePicker;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.DateManager;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.Utils;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class MasterDetailActivity extends Activity {
  /**
   * Matches results from SubFormActivity in onActivityResult; any other request code only clears
   * the current context ID there.
   */
  private static final int SUB_FORM_SUBMIT_REQUEST_CODE = 13002;
  public static final String COLUMNS_EXTRA = "columns";
  public static final String MIN_ITEMS = "minItems";
  public static final String MAX_ITEMS = "maxItems";
  public static final String ACTIVITY_TITLE_EXTRA = "activityTitle";
  public static final String DIRTY_EXTRA = "dirty";
  public static final String READ_ONLY_EXTRA = "readOnly";
  public static final String DATA_CONTEXT_ID_LIST_EXTRA = "dataContextIDs";
  public static final String TEMPLATE_DATA_CONTEXT_ID = "templateContextID";
  public static final String FORM_DATA_KEY_EXTRA = "formDataKey";
  private static final int DATA_CONTEXT_ID_TAG = -45;

  private String myTemplateContextID;
  /**
   * Defines the lines shown on each record button; when null, buttons are created with no text.
   */
  private ArrayList<MasterDetailColumn> myColumnBindingKeys;
  private String mySubFormDefinition;
  private ArrayList<String> myDataContextIDs;
  /**
   * Set when a record is added, edited or deleted; setResult sends the ID list back only when this
   * is true.
   */
  private boolean myDirty;
  private String myFormDataKey;
  private boolean myReadOnly;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle extras = getIntent().getExtras();
    // After recreation the saved list wins over the launch extra, so additions and deletions made
    // since launch are kept; all other settings are still read from the extras.
    String[] dataContextIDs = savedInstanceState == null ? extras.getStringArray(DATA_CONTEXT_ID_LIST_EXTRA) : savedInstanceState.getStringArray(DATA_CONTEXT_ID_LIST_EXTRA);
    myDataContextIDs = dataContextIDs != null ? new ArrayList<>(Arrays.asList(dataContextIDs)) : new ArrayList<>();
    // A fresh launch starts clean; only a restored instance carries the dirty flag forward.
    if (savedInstanceState != null)
      myDirty = savedInstanceState.getBoolean(DIRTY_EXTRA);
    myFormDataKey = extras.getString(FORM_DATA_KEY_EXTRA);
    myTemplateContextID = extras.getString(TEMPLATE_DATA_CONTEXT_ID);
    mySubFormDefinition = extras.getString("subFormDef");
    myReadOnly = extras.getBoolean(READ_ONLY_EXTRA);
    // The extra must hold an ArrayList of MasterDetailColumn; the cast is unchecked, so another
    // type fails only when the list is used.
    myColumnBindingKeys = (ArrayList<MasterDetailColumn>) extras.get(COLUMNS_EXTRA);
    // Set Content
    setContentView(R.layout.activity_master_detail);
    this.setTitle(extras.getString(ACTIVITY_TITLE_EXTRA));
    TextView minMaxLabel = findViewById(R.id.recordsMinMax);
    int minItems = extras.getInt(MIN_ITEMS);
    int maxItems = extras.getInt(MAX_ITEMS);
    // With min 2 and max 5 the label reads "Minimum Records: 2 | Maximum Records: 5"; with only
    // max 5 it reads "Maximum Records: 5"; with both 0 it is hidden.
    String minMaxText = minItems > 0 ? "Minimum Records: " + minItems : "";
    if (maxItems > 0)
      minMaxText += (minMaxText.equals("") ? "" : " | ") + "Maximum Records: " + maxItems;
    if (minMaxText.equals(""))
      minMaxLabel.setVisibility(View.GONE);
    minMaxLabel.setText(minMaxText);
    // Show/Hide Add Button
    Button btnAdd = findViewById(R.id.btnAddRecord);
    if (myReadOnly)
      btnAdd.setVisibility(View.GONE);
    else {
      // A null ID tells loadSubForm to create a new record from the template.
      btnAdd.setOnClickListener(view -> loadSubForm(null));
      btnAdd.getBackground().setColorFilter(getResources().getColor(R.color.green_multiplied), PorterDuff.Mode.MULTIPLY);
    }
    // Must run after the fields above are set, since it reads the form data key, ID list and
    // columns.
    populateView();
    Utils.applyCustomisations(this);
    if (getActionBar() != null) {
      getActionBar().setDisplayHomeAsUpEnabled(true);
      getActionBar().setIcon(R.color.transparent);
    }
  }

  /**
   * SubFormActivity is given the same key, so edits it makes to a record are seen here without
   * passing data back.
   */
  private FormData getFormData() {
    return USQApplication.getFormDataFromTempStore(myFormDataKey);
  }

  private void populateView() {
    LinearLayout layout = findViewById(R.id.layoutRoot);
    // The list is rebuilt from scratch on each call; clearing first stops buttons being
    // duplicated.
    layout.removeAllViews();
    if (myDataContextIDs != null) {
      FormData formData = getFormData();
      TextView noOfRecordsTextView = findViewById(R.id.noOfRecords);
      noOfRecordsTextView.setVisibility(View.VISIBLE);
      if (myDataContextIDs.size() > 0)
        noOfRecordsTextView.setText("No. of Records: " + myDataContextIDs.size());
      else
        noOfRecordsTextView.setVisibility(View.GONE);
      for (String dcid : myDataContextIDs) {
        DataContext dc = formData.getContext(dcid);
        // IDs with no matching context are skipped, so the count label can exceed the number of
        // buttons shown.
        if (dc != null) {
          // Get Text
          String text = null;
          if (myColumnBindingKeys != null) {
            StringBuilder sb = new StringBuilder();
            boolean firstLoop = true;
            for (MasterDetailColumn column : myColumnBindingKeys) {
              if (!firstLoop)
                sb.append("\n");
              firstLoop = false;
              if (column.getHeaderBindingValue() != null) {
                Binding headerBinding = Binding.getBinding(column.getHeaderBindingValue(), dc);
                if (headerBinding != null) {
                  sb.append(headerBinding.getValue());
                  sb.append(": ");
                }
              }
              Binding binding = Binding.getBinding(column.getContentBindingValue(), dc);
              if (binding != null && binding.getValue() != null) {
                // Date columns are formatted by DatePicker; other values that DateManager
                // recognises as dates use its returned string; all else is shown raw. If parsing
                // fails, the error is logged and that line keeps only its header.
                String parsedDate = DateManager.isStringDate(binding.getValue(), true);

                if (column.getDataType() == MasterDetailColumn.DataType.Date) {
                  try {
                    sb.append(DatePicker.formatDate(binding.getValue(), false));
                  } catch (ParseException e) {
                    Logger.LogError(e);
                  }
                } else if (parsedDate != null) {
                  sb.append(parsedDate);
                } else {
                  sb.append(binding.getValue());
                }
              }
            }
            text = sb.toString();
          }
          createButton(text, dcid, layout);
        }
      }
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved so that a recreated activity keeps the additions and deletions not yet returned to the
    // caller.
    outState.putStringArray(DATA_CONTEXT_ID_LIST_EXTRA, myDataContextIDs.toArray(new String[0]));
    outState.putBoolean(DIRTY_EXTRA, myDirty);
  }

  private void createButton(String text, String dcid, LinearLayout layout) {
    LayoutInflater inflater = (LayoutInflater) this.getSystemService(LAYOUT_INFLATER_SERVICE);
    // The parent supplies layout params while attachment is deferred to addView, so buttons appear
    // in list order.
    ViewGroup view = (ViewGroup) inflater.inflate(R.layout.viewactionlink_layout, layout, false);
    final Button button = (Button) view.findViewById(R.id.myButton);
    button.setBackground(getResources().getDrawable(R.drawable.btn_flat_white));
    button.setText(text);
    // Handlers read the record ID back from the tag rather than capturing dcid.
    button.setTag(DATA_CONTEXT_ID_TAG, dcid);
    button.setOnClickListener(clickedView -> loadSubForm((String) clickedView.getTag(DATA_CONTEXT_ID_TAG)));
    final PopupMenu popupMenu = new PopupMenu(this, button);
    popupMenu.inflate(R.menu.master_detail_context_menu);
    popupMenu.setOnMenuItemClickListener(menuItem -> {
      if (menuItem.getItemId() == R.id.action_delete) {
        String deleteID = (String) button.getTag(DATA_CONTEXT_ID_TAG);
        // The record is marked dirty only if it was listed, but its context is removed from the
        // form data either way before the view is rebuilt.
        if (myDataContextIDs.contains(deleteID)) {
          myDataContextIDs.remove(deleteID);
          myDirty = true;
        }
        FormData formData = getFormData();
        if (formData != null) {
          formData.removeContext(deleteID);
        }
        populateView();
      }
      return true;
    });
    // Returning true consumes the long press, so the tap handler does not also open the sub-form.
    button.setOnLongClickListener(pressedView -> {
      popupMenu.show();
      return true;
    });
    layout.addView(view);
  }

  private void loadSubForm(String dataContextID) {
    FormData formData = getFormData();
    if (dataContextID == null) {
      Gson gson = new Gson();
      // A Gson round trip gives a copy that shares no objects with the template. The copy gets a
      // random UUID and is added to the form's contexts at once, but its ID joins myDataContextIDs
      // only when the sub-form returns RESULT_OK.
      DataContext dataContext = gson.fromJson(gson.toJson(formData.getContext(myTemplateContextID)), DataContext.class);
      String newDataContextID = UUID.randomUUID().toString();
      dataContext.setId(newDataContextID);
      formData.contexts.add(dataContext);
      dataContextID = newDataContextID;
    }
    // Marks the record being edited; onActivityResult clears it whatever the result.
    formData.currentContextId = dataContextID;
    Intent intent = new Intent(MasterDetailActivity.this, SubFormActivity.class);
    intent.putExtra("dataContextID", dataContextID);
    intent.putExtra(FORM_DATA_KEY_EXTRA, myFormDataKey);
    intent.putExtra("subFormDef", mySubFormDefinition);
    intent.putExtra(READ_ONLY_EXTRA, myReadOnly);
    startActivityForResult(intent, SUB_FORM_SUBMIT_REQUEST_CODE);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
    if (requestCode == SUB_FORM_SUBMIT_REQUEST_CODE) {
      if (resultCode == Activity.RESULT_OK) {
        String dcid = resultIntent.getExtras().getString("dataContextID");
        // A tap on an existing record returns an ID that is already listed, so it is not added
        // twice; an OK from either an add or an edit marks the list dirty.
        if (!myDataContextIDs.contains(dcid))
          myDataContextIDs.add(dcid);
        myDirty = true;
        populateView();
      }
    }
    FormData formData = getFormData();
    formData.currentContextId = null;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.master_detail_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = super.onOptionsItemSelected(item);
    // Home reports the result before finishing, the same way back does.
    if (item.getItemId() == android.R.id.home) {
      setResult();
      finish();
      result = true;
    }
    return result;
  }

  @Override
  public void onBackPressed() {
    setResult();
    super.onBackPressed();
  }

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

  private void setResult() {
    Intent resultIntent = new Intent();
    resultIntent.putExtra(DIRTY_EXTRA, myDirty);
    if (myDirty)
      resultIntent.putExtra(DATA_CONTEXT_ID_LIST_EXTRA, myDataContextIDs.toArray(new String[0]));
    setResult(Activity.RESULT_OK, resultIntent);
  }
}
