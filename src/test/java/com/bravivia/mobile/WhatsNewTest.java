package com.bravivia.mobile;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * J19: once a form has loaded, "What's new" shows this version's release notes.
 */
public class WhatsNewTest extends ServerTest {
    private static final String FORM = "{'FormControl':{'type':'FormControl','controls':[]}}";
    private static final String FORM_DATA = "{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[]}]}";

    @Test
    public void releaseNotesShowAfterAFormLoads() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_initial_setup_complete", true).putString("key_client_url", "http://127.0.0.1:1/workflow").commit();
        Intent formIntent = new Intent(RuntimeEnvironment.getApplication(), RestrictedViewFormActivity.class)
                .putExtra("formDef", FORM.replace('\'', '"')).putExtra("formData", FORM_DATA.replace('\'', '"'));
        // The splash screen is built only after awaitForm returns for the form activity.
        awaitForm(Robolectric.buildActivity(RestrictedViewFormActivity.class, formIntent).setup().get());

        SplashScreenActivity whatsNew = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        String notes = ((TextView) whatsNew.findViewById(R.id.splashMessage)).getText().toString();
        // The notes text doubles as the assertion message, so a failure shows what the screen
        // actually held.
        assertTrue(notes, notes.contains("20.0 Release"));
    }
}
