package com.bravivia.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

/**
 * Main Form Activity. Handles all interaction with forms, and is responsible for viewing, creating,
 * editing, and submitting forms.
 */

public class FormActivity extends BaseFormActivity
{
    @Override
    public void onAfterFormLoaded()
    {
		// check if forms tour need to be displayed.
		if (isFormEditable())
		{
			// Only editable forms mark the tour as shown. The flag is set once and never cleared
			// here.
			SharedPreferences sp = getSharedPreferences("tourPrefs",
					Context.MODE_PRIVATE);
			if (!(sp.getBoolean("formActivityTour", false)))
			{
				Editor editor = sp.edit();
				//Mark the tour as already shown
				editor.putBoolean("formActivityTour", true);
				editor.apply();
			}
		}
    }
}
