package com.bravivia.mobile;

import android.content.Intent;
import android.os.Bundle;

import com.google.gson.JsonParser;
import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.controls.ControlFactory;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.NonBindingSubscribable;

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

		ControlOptions options = new ControlOptions();
		options.putBoolean(ControlOptions.KEY_READ_ONLY, extras.getBoolean(MasterDetailActivity.READ_ONLY_EXTRA));

		// Built as FormLoader builds a form, but bound once, to the record's context: a control
		// bound first to the root context (as FormLoader binds) writes and shows the root's values.
		JsonControlDefinition definition = new JsonControlDefinition(new JsonParser().parse(extras.getString("subFormDef")).getAsJsonObject());
		setFormData(formData);
		removeAllFromLayoutRoot();
		resetMyFormControls();
		setMyValidationBinding(new NonBindingSubscribable<>(false));
		setRootControl(ControlFactory.createControl(definition, definition.getType(), this));
		setRootControlOptions(options);
		initialiseRootControl();
		AsyncSetDataContext binder = new AsyncSetDataContext();
		binder.setInitialControl(getRootControl());
		binder.setRootContext(getFormDataContext(myDataContextID));
		binder.setContext(getBaseContext());
		binder.execute();
	}

	/**
	 * Built from the intent's extras, with no form id of its own to fetch again (an upload's
	 * REBIND_FORM_DATA reloads every open form): it is built again from them.
	 */
	@Override
	public void reloadForm(boolean fromCache)
	{
		loadForm();
	}

	@Override
	public void onAfterFormLoaded()
	{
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
