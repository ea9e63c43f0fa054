package com.bravivia.mobile;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.controls.utils.ControlOptions;

/**
 * Edits one record of a master-detail list: the sub-form definition (extra subFormDef) is built
 * over the record's data context (dataContextID) in the form data that MasterDetail put in the
 * temp store (formDataKey). Saving hands the record's id back to MasterDetailActivity.
 */
public class SubFormActivity extends BaseFormActivity
{
	private String myDataContextID;

	@Override
	void loadForm()
	{
		Bundle extras = getIntent().getExtras();
		myDataContextID = extras.getString("dataContextID");
		FormData formData = USQApplication.getFormDataFromTempStore(extras.getString(MasterDetailActivity.FORM_DATA_KEY_EXTRA));

		// The record lives in the parent form's data, which the parent saves: no draft of its own.
		setMyByPassSavedState(true);

		// FormLoader reads the root control from a definition's "FormControl" member.
		JsonObject definition = new JsonObject();
		definition.add("FormControl", new JsonParser().parse(extras.getString("subFormDef")));

		ControlOptions options = new ControlOptions();
		options.putBoolean(ControlOptions.KEY_READ_ONLY, extras.getBoolean(MasterDetailActivity.READ_ONLY_EXTRA));

		new FormLoader(options, definition.toString(), formData).load(true);
	}

	@Override
	public void onAfterFormLoaded()
	{
		// The loader binds the form data's root context; the sub-form edits the record's context.
		getRootControl().setDataContext(getFormDataContext(myDataContextID));
	}

	/**
	 * Called by the sub-form's submit button: the edits are already in the record's context.
	 */
	public void save()
	{
		Intent result = new Intent();
		result.putExtra("dataContextID", myDataContextID);
		setResult(RESULT_OK, result);
		finish();
	}
}
