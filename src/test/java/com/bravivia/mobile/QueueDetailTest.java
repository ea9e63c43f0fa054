/*
 * Checks that a form submitted offline can be reopened from the queue as a read-only view of the
 * values it sent. The form definition is put in the data cache and an ActionItem is queued under
 * batch batch-1. SubmissionDetailView is then opened for that batch and its single row is clicked.
 * The intent that click starts is handed to RestrictedViewFormActivity, whose text box must hold
 * the submitted note and be disabled.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.QueueItems.ActionItem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * J28: a submitted form, opened from its batch in the queue, shows read-only with what was sent.
 */
public class QueueDetailTest extends ServerTest {
    /**
     * A single text box bound to Note under a static Note label; single quotes become double
     * quotes before the JSON is used.
     */
    private static final String FORM = "{'FormControl':{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'Panel','controls':["
            + "{'type':'Field','bindings':[{'Text':'static:Note'}],'controls':[{'type':'Field.ContentControl','controls':[{'type':'TextBox','bindings':[{'Output':'Note'}]}]}]}]}]}]}}";
    /**
     * Root-context data that gives Note its submitted value; formID f1 matches the id the form is
     * cached under.
     */
    private static final String FORM_DATA = "{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'Note','value':'Pump 4 checked'}]}]}";

    @Test
    public void submittedFormOpensReadOnlyFromItsBatch() {
        Context app = RuntimeEnvironment.getApplication();
        // Marks setup as done and sets a client URL without starting a StubServer, so this test
        // needs no sign-in.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("key_initial_setup_complete", true).putString("key_client_url", "http://127.0.0.1:1/workflow").commit();
        // The form as the crawl caches it, then submitted as ViewActionLink queues it
        USQApplication.getDataCache().addForm(FORM.replace('\'', '"'), "f1", USQApplication.getOpenHelper().getWritableDatabase());
        // The hash is read after addForm, so it belongs to the form just cached; batch-1 is the id
        // the detail screen is opened with below.
        Queue.Enqueue(ActionItem.create("f1", USQApplication.getDataCache().getFormHash("f1"), FORM_DATA.replace('\'', '"'),
                null, "Inspection", "s1", "u1", "batch-1"), "Inspection", app);

        Intent detailIntent = new Intent(app, SubmissionDetailView.class).putExtra(QueueFailedNotifications.EXTRA_BATCH_GLOBAL_ID, "batch-1");
        SubmissionDetailView detail = Robolectric.buildActivity(SubmissionDetailView.class, detailIntent).setup().get();
        ListView items = detail.getListView();
        assertEquals(1, items.getCount());
        // The row shows the name the item was queued under.
        assertEquals("Inspection", ((TextView) items.getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        items.performItemClick(items.getChildAt(0), 0, items.getItemIdAtPosition(0));

        // Robolectric records the started intent instead of launching it, so the test builds the
        // read-only screen from that intent itself.
        Intent viewIntent = shadowOf(detail).getNextStartedActivity();
        RestrictedViewFormActivity form = Robolectric.buildActivity(RestrictedViewFormActivity.class, viewIntent).setup().get();
        awaitForm(form);
        EditText note = MasterDetailRecordTest.findAll(form.findViewById(R.id.layoutRoot), EditText.class).get(0);
        assertEquals("Pump 4 checked", note.getText().toString());
        assertFalse(note.isEnabled());
    }
}
