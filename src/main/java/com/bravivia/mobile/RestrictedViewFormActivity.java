package com.bravivia.mobile;

import android.os.Bundle;
import android.view.Menu;

import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.controls.utils.ControlOptions;

/**
 * Shows a form from the formDef and formData extras as read-only, with no options menu.
 */
public class RestrictedViewFormActivity extends BaseFormActivity
{
	@Override
	void loadForm()
	{
		setTitle("Untitled Form");

		Bundle extras = getIntent().getExtras();

		String formDef = null;
		FormData formData = null;

		// The form is built from the passed extras alone, never from saved state.
		setMyByPassSavedState(true);

		if (extras != null)
		{
			formDef = extras.getString("formDef");
			String formDataJSON = extras.getString("formData");
			formData = FormData.load(formDataJSON);
		}

		ControlOptions options = new ControlOptions();

		options.putBoolean(ControlOptions.KEY_READ_ONLY, Boolean.TRUE);

		BaseFormActivity.FormLoader formLoader = new BaseFormActivity.FormLoader(options, formDef, formData);

		formLoader.load(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false shows no menu.
		return false;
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
}
