/*
 * Shows a button that summarises a list of detail record IDs held as a JSON string array in the
 * Output binding, and opens MasterDetailActivity to view or edit them. onApplyTemplate wires the
 * button, onDataContextChanged binds minItems, maxItems, Output and ContextTemplate, and each
 * Output change reparses the IDs into myIds and relabels the button. A click stores the form data
 * in the USQApplication temp store under myFormDataKey and sends the IDs, columns and sub-form
 * definition to the activity; onActivityResultNotify writes the returned IDs back to Output and
 * releases the key. Before submit, each stored ID gets a hidden sub-form control whose own
 * before-submit hooks are fired, and isValid checks the ID count against the limits.
 */
package com.bravivia.mobile.controls;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.MasterDetailActivity;
import com.bravivia.mobile.MasterDetailColumn;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Logger;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class MasterDetail extends BaseControl {
	/**
	 * IDs parsed from the latest Output value; starts empty and is reset to an empty array rather
	 * than null, so isValid can read its length before any data arrives.
	 */
	private String[] myIds = {};
	/**
	 * Key of the form data put in the temp store by a click or by onBeforeSubmit; cleared after an
	 * activity result and released in onDestroy if still set.
	 */
	private String myFormDataKey;

	private Binding myOutputBinding;
	private Binding myTemplateContextBinding;
	/**
	 * Null when the definition has no minItems or maxItems binding; in isValid a null or 0 limit
	 * is skipped, and both are passed to the activity as intent extras.
	 */
	private Integer myMinItems;
	private Integer myMaxItems;
	private Button myButton;
	private TextView myFieldText;

	public MasterDetail(BaseFormActivity activity) {
		super(activity);
	}

	@Override
	public int getTemplateID() {
		// Reuses the multi-image capture layout; onApplyTemplate only looks up its view with id
		// button.
		return R.layout.multi_image_capture_layout;
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	public void onApplyTemplate() {

		myButton = (Button) childContainingViewGroup.findViewById(R.id.button);
		Drawable myButtonDrawable = getContext().getResources().getDrawable(R.drawable.btn_flat_grey);
		myButton.setBackground(myButtonDrawable);

		// When hosted in a Field, that field's label TextView is kept so isValid can colour it red
		// on failure and back to the normal colour on success.
		if (getParent().controlName.equals("Field")) {
			myFieldText = (TextView) ((Field) getParent()).childContainingViewGroup.findViewById(R.id.myTextView);
		}

		myButton.setOnClickListener(v -> buttonOnClick());
	}

	@Override
	protected void onDataContextChanged(DataContext context) {
		// Bind to the output
		Binding myMinItemBinding = Bind("minItems");
		if (myMinItemBinding != null) {
			// A non-numeric value makes parseInt throw, and the exception leaves this method.
			myMinItems = Integer.parseInt(myMinItemBinding.getValue());
		}
		Binding myMaxItemBinding = Bind("maxItems");
		if (myMaxItemBinding != null) {
			myMaxItems = Integer.parseInt(myMaxItemBinding.getValue());
		}
		// text for button
		myOutputBinding = Bind("Output", new Binding.Subscription<String>() {

			@Override
			public void onDataChanged(String string) {

				String count = null;
				try {
					// my label to show text....
					if (string != null && !string.isEmpty()) {

						// A value that is not a JSON array, or fails to parse, leaves myIds empty,
						// so the else branch shows "Add record".
						myIds = getDetailDataContextIDs(string);
						if (myIds == null) {
							myIds = new String[] {};
						}
						// For example, ["a","b"] gives myIds of length 2 and a label of 2, a
						// space, the record-count string and an s; a single ID gets no s.
						if (myIds != null && myIds.length > 0) {
							count = myIds.length + " " + getActivity().getResources().getString(R.string.master_detail_record_count) + (myIds.length > 1 ? "s" : "");
							// In read-only mode the button stays enabled when records exist so
							// they can still be opened, and is disabled with the no-data text when
							// there are none.
							Boolean isReadOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
							if (isReadOnly != null && isReadOnly) {
								myButton.setEnabled(true);
							}
						} else {
							count = "Add record";
							Boolean isReadOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
							if (isReadOnly != null && isReadOnly) {
								myButton.setEnabled(false);
								count = getActivity().getString(R.string.no_data_entered);
							}
						}

					} else {
						// A null or empty Output clears the IDs and shows Add record, without
						// checking the read-only option.
						myIds = new String[] {};
						count = "Add record";
					}

				} catch (Exception e) {
					// After an exception, count keeps whatever was assigned before the throw,
					// possibly null, and that is what the button shows.
					Logger.LogError(e);
				}

				final String labelText = count;
				getActivity().runOnUiThread(() -> {
					myButton.setText(labelText);
					// Validation reruns after each relabel so error styling follows the new ID
					// count.
					validateForm();
				});
			}

		});

		// bind our template context to the property
		myTemplateContextBinding = Bind("ContextTemplate");

	}

	/**
	 * Builds the MasterDetailActivity intent and starts it for a result with baseControlID as the
	 * request code, which onActivityResultNotify matches when the activity returns.
	 */
	private void buttonOnClick() {
		Intent intent = new Intent(getActivity(), MasterDetailActivity.class);
		// store form data somewhere it can be retrieved later
		this.myFormDataKey = USQApplication.putFormDataInTempStore(getFormData());

		intent.putExtra("formDataKey", myFormDataKey);
		intent.putExtra("templateContextID", myTemplateContextBinding.getValue());
		intent.putExtra("minItems", myMinItems);
		intent.putExtra("maxItems", myMaxItems);

		JsonControlDefinition subFormDef = getSubFormDefinition();
		if (subFormDef != null) {
			intent.putExtra("subFormDef", subFormDef.toString());
		}

		ArrayList<MasterDetailColumn> columnArray = getDetailColumns();
		intent.putExtra("columns", columnArray);

		// put ids into intent
		if (myOutputBinding != null) {
			// The IDs are reparsed from the current Output value rather than taken from myIds; a
			// value that is not an array leaves the dataContextIDs extra out.
			String[] dataIDs = getDetailDataContextIDs(myOutputBinding.getValue());
			if (dataIDs != null) {
				intent.putExtra("dataContextIDs", dataIDs);
			}
		}

		// Exact class comparison, so a subclass of Field gets no activityTitle extra.
		if (getParent().getClass() == Field.class) {
			intent.putExtra("activityTitle", ((Field) getParent()).getTextBindingValue());
		}

		intent.putExtra("readOnly", getOptions().getBoolean(ControlOptions.KEY_READ_ONLY));
		getActivity().startActivityForResult(intent, baseControlID);

	}

	/**
	 * Builds one MasterDetailColumn per child of type MasterDetailField, in definition order. The
	 * header binding is the Text of a Label under MasterDetailField.HeaderControl; the content
	 * binding comes from the first child of MasterDetailField.ContentControl when it is a Label,
	 * or from a Label's Text or a DatePicker's Output inside a ReadOnlyPanel, where a DatePicker
	 * also marks the column as Date. Other content types still add a column, just without a
	 * content binding.
	 */
	private ArrayList<MasterDetailColumn> getDetailColumns() {
		ArrayList<MasterDetailColumn> columnArray = new ArrayList<MasterDetailColumn>();
		List<JsonControlDefinition> children = this.definition.getChildControls();
		for (JsonControlDefinition currentChild : children) {
			if ("MasterDetailField".equals(currentChild.getType())) {
				MasterDetailColumn column = new MasterDetailColumn();

				// get the header binding
				JsonControlDefinition currentChildHeaderChild = currentChild.getFirstChild("MasterDetailField.HeaderControl");
				currentChildHeaderChild = currentChildHeaderChild.getFirstChild("Label");
				if (currentChildHeaderChild != null) {
					String headerBinding = currentChildHeaderChild.getBindingValue("Text");
					if (headerBinding != null) {
						column.setHeaderBindingValue(headerBinding);
					}
				}

				// get the contents binding
				JsonControlDefinition contentsControl = currentChild.getFirstChild("MasterDetailField.ContentControl");
				contentsControl = contentsControl.getFirstChild();
				if (contentsControl != null) {
					switch (contentsControl.getType()) {
					case "Label":
						// enter these values to object
						column.setContentBindingValue(contentsControl.getBindingValue("Text"));
						break;

					case "ReadOnlyPanel":
						JsonControlDefinition contentsControlChild = contentsControl.getFirstChild();
						if (contentsControlChild != null) {
							switch (contentsControlChild.getType()) {
							case "Label":
								column.setContentBindingValue(contentsControlChild.getBindingValue("Text"));
								break;

							case "DatePicker":
								column.setContentBindingValue(contentsControlChild.getBindingValue("Output"));

								column.setDataType(MasterDetailColumn.DataType.Date);
								break;

							default:
								break;
							}
						}
						break;

					default:
						break;
					}
				}

				// add column to array
				columnArray.add(column);
			}
		}
		return columnArray;
	}

	/**
	 * Returns the FormControl under MasterDetail.ContentControl, or null when that region is
	 * absent; used both as an intent extra and to build sub-forms in onBeforeSubmit.
	 */
	private JsonControlDefinition getSubFormDefinition() {
		JsonControlDefinition contentControl = definition.getFirstChild("MasterDetail.ContentControl");
		return contentControl == null ? null : contentControl.getFirstChild("FormControl");
	}

	/**
	 * Parses a JSON string array with Gson; only values starting with [ are tried. Null, empty or
	 * other values and parse failures (which are logged) return null, which callers treat as no
	 * IDs. For example, ["x","y"] gives a two-element array.
	 */
	private String[] getDetailDataContextIDs(String outputValue) {
		String[] dataIDs = null;

		if (outputValue != null && !outputValue.isEmpty() && outputValue.startsWith("[")) {
			try {
				Type listType = new TypeToken<String[]>() {
				}.getType();
				dataIDs = new Gson().fromJson(outputValue, listType);
			} catch (Exception e) {
				Logger.LogError(e);
			}
		}

		return dataIDs;
	}

	/**
	 * Handles only results for this control's request code. When the control is not read-only and
	 * the activity reports dirty, the returned IDs are rebuilt as a JSON array and written to
	 * Output.
	 */
	@Override
	public void onActivityResultNotify(int requestID, int resultID, Intent data) {

		if (requestID == baseControlID) {
			if (data != null) {
				if (!isReadOnly()) {
					Bundle b = data.getExtras();
					if (b != null) {
						boolean isDirty = b.getBoolean("dirty");
						if (isDirty) {
							// save the new ids
							String[] dataContexIDs = b.getStringArray("dataContextIDs");

							// The JSON is built by hand: IDs a and b give ["a","b"], with the
							// trailing comma deleted before the closing bracket. A null or empty
							// array leaves the builder empty, so Output becomes an empty string,
							// which the required check in isValid treats as no value.
							final StringBuilder stringBuilder = new StringBuilder();
							// add array data to builder
							if (dataContexIDs != null && dataContexIDs.length > 0) {
								stringBuilder.append("[");
								for (String item : dataContexIDs) {
									stringBuilder.append("\"");
									stringBuilder.append(item);
									stringBuilder.append("\"");
									stringBuilder.append(",");
								}
								stringBuilder.deleteCharAt(stringBuilder.length() - 1);
								stringBuilder.append("]");
							}
							final String idArrayJSON = stringBuilder.toString();
							if (myOutputBinding != null) {
								myOutputBinding.setValue(idArrayJSON, true);
							}
						}
					}
				}
			}

			// remove temp data from store
			USQApplication.removeFormDataFromTempStore(myFormDataKey);
			// The temp-store entry is released on every result for this request, whether dirty or
			// not and even when data is null.
			myFormDataKey = null;
		}
	}

	/**
	 * For each stored ID, creates a FormControl sub-form from the sub-form definition, initialises
	 * it in a hidden LinearLayout on the UI thread, points it at that ID's data context and fires
	 * its before-submit hooks. The calling thread waits for each UI-thread initialisation to set
	 * isDone before going on.
	 */
	@Override
	public void onBeforeSubmit() {
		if (!isReadOnly()) {
			if (myOutputBinding != null) {
				// Parse the output binding value into string array
				String[] dataContexIDs = getDetailDataContextIDs(myOutputBinding.getValue());

				if (dataContexIDs != null) {
					// put form data in temp data store
					myFormDataKey = USQApplication.putFormDataInTempStore(getFormData());

					// iterate through data context
					for (String item : dataContexIDs) {
						BaseControl masterDetailBaseForm = null;
						// create subform control
						masterDetailBaseForm = ControlFactory.createControl(getSubFormDefinition(), "FormControl", getActivity());
						// subform parent view
						LinearLayout parentLayout = new LinearLayout(getActivity());
						parentLayout.setVisibility(View.GONE);
						// initialise subform
						try {
							final AtomicBoolean isDone = new AtomicBoolean(false);
							final BaseControl subFormControl = masterDetailBaseForm;
							final LinearLayout subFormParentLayout = parentLayout;
							// The runner locks on itself, so its notify wakes the thread waiting
							// on runner below; isDone is rechecked in a loop so a spurious wakeup
							// does not end the wait early.
							Runnable runner = new Runnable() {
								@Override
								public void run() {
									synchronized (this) {
										// initialise subform
										subFormControl.initialise(subFormParentLayout, null);
										isDone.set(true);
										// notify waiting thread
										notify();
									}
								}
							};
							// run initialise on UI thread
							synchronized (runner) {
								getActivity().runOnUiThread(runner);
								// wait for runner to finish
								while (!isDone.get()) {
									runner.wait();
								}

								// set datacontext
								masterDetailBaseForm.setDataContext(getFormData().getContext(item));

								// call on before submit
								masterDetailBaseForm.fireOnBeforeSubmit();
							}

						} catch (InterruptedException e) {
							// An interrupted wait is logged and the loop moves on to the next ID.
							Logger.LogError(e);
						}
					}
				}
			}
		}
	}

	/**
	 * Checks whether the current control passes validation
	 */
	@Override
	public boolean isValid(boolean ignoreUI) {
		myButton.setError(null);
		boolean valid = false;
		switch (getValidationType()) {
		case REQUIRED:
			myButton.setError(null);
			if (myOutputBinding != null && myOutputBinding.getValue() != null && !myOutputBinding.getValue().isEmpty()) {

				if (myFieldText != null) {
					myFieldText.setTextColor(getContext().getResources().getColor(R.color.contents_text));
				}
				valid = true;
			} else {
				valid = false;
				if (!ignoreUI) {
					if (myFieldText != null) {
						myFieldText.setTextColor(getContext().getResources().getColor(R.color.red));
					}
					showErrorAnimation(myButton);
				} else {
					valid = true;
				}
			}

			break;

		default:
			valid = true;
			break;
		}

		// Check for min max items
		if (myMinItems != null && myMinItems != 0 && myIds.length < myMinItems) {
			valid = false;
			if (!ignoreUI) {
				if (myFieldText != null) {
					myFieldText.setTextColor(getContext().getResources().getColor(R.color.red));
				}
				showErrorAnimation(myButton);
			}
		} else if (myMaxItems != null && myMaxItems != 0 && myIds.length > myMaxItems) {
			valid = false;
			if (!ignoreUI) {
				if (myFieldText != null) {
					myFieldText.setTextColor(getContext().getResources().getColor(R.color.red));
				}
				showErrorAnimation(myButton);
			}
		}

		return valid;
	}

	@Override
	public void onDestroy() {
		// delete any form data
		if (myFormDataKey != null) {
			// A key still held here comes from an activity round trip that never returned a result
			// or from onBeforeSubmit.
			USQApplication.removeFormDataFromTempStore(myFormDataKey);
		}

		super.onDestroy();
	}

}
