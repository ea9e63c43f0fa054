package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drafts of an action form: J24 autosave and clear, J23 resume from the in-progress list. */
public class DraftTest extends ServerTest {
    @Before
    public void signIn() throws Exception {
        mySession = new ServerSession(true);
    }

    @Test
    public void aDraftIsAutosavedAndCleared() {
        FormActivity form = FormScreenTest.open(inspection());
        people(form).setText("12");
        await(() -> draft().contains("\"12\""));
        

        shadowOf(form).clickMenuItem(R.id.action_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitForm(form);
        
        assertEquals(0, DatabaseUtils.queryNumEntries(USQApplication.getOpenHelper().getReadableDatabase(), "Saved_State"));
        assertEquals("", people(form).getText().toString());
    }

    @Test
    public void aDraftLeftIsResumedFromTheList() {
        ActivityController<FormActivity> left = Robolectric.buildActivity(FormActivity.class, inspection()).setup();
        awaitForm(left.get());
        people(left.get()).setText("12");
        left.pause();

        // the in-progress list is on the licensed drawer only: it is started directly
        InProgressListActivity drafts = Robolectric.buildActivity(InProgressListActivity.class).setup().get();
        ListView list = drafts.getListView();
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        FormActivity resumed = FormScreenTest.open(shadowOf(drafts).getNextStartedActivity());
        assertTrue(resumed.isAction());
        assertEquals("12", people(resumed).getText().toString());
    }

    /** The inspection form as the home form's "Start an inspection" opens it. */
    static Intent inspection() {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), FormActivity.class).putExtra("form_id", QueueServiceTest.INSPECTION)
                .putExtra("data_id", USER_ID).putExtra("isaction", true).putExtra("action_id", "a0c7e2f4-1b3d-4c5e-9f8a-7b6c5d4e3f21");
    }

    static EditText people(FormActivity form) {
        return MasterDetailRecordTest.findAll(form.findViewById(R.id.layoutRoot), EditText.class).get(0);
    }

    private static String draft() {
        return DatabaseUtils.stringForQuery(USQApplication.getOpenHelper().getReadableDatabase(),
                "SELECT IFNULL(MAX(Serialised_Data), '') FROM Saved_State", null);
    }
}
