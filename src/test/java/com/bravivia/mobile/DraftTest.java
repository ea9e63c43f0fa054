/*
 * Draft tests of the inspection action form. Every test signs in first, opens the form through
 * FormScreen, and types "12" into its first EditText. The tests then poll Saved_State until a
 * draft containing that answer appears, because typing does not write it at once. From there, each
 * test clears the draft, changes the stored form hash, saves and resumes the draft from the
 * in-progress list, or saves it after a failed refresh.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.bravivia.mobile.data.Crawler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

/** Drafts of an action form: J24 autosave and clear, J23 a saved draft resumed from the in-progress list. */
public class DraftTest extends ServerTest {
    /**
     * Runs before each test, so each one starts with a signed-in stub server session.
     */
    @Before
    public void signIn() throws Exception {
        mySession = new ServerSession(true);
    }

    @Test
    public void aDraftIsAutosavedAndCleared() {
        FormActivity form = FormScreen.openInspection();
        people(form).setText("12");
        // The draft is written some time after setText, so the test polls for the quoted answer in
        // the serialised data instead of reading it once.
        await(() -> draft().contains("\"12\""));
        // another record's draft of this form keeps its multi-select answers
        ContentValues answer = new ContentValues();
        answer.put("Form_Id", FormScreen.INSPECTION);
        answer.put("Data_Id", "another record");
        USQApplication.getOpenHelper().getWritableDatabase().insert("MultiSelect_Decision", null, answer);

        // The clear asks for confirmation first. Its positive button confirms it, the looper is
        // idled, and awaitForm waits for the rebuilt form before anything is asserted.
        shadowOf(form).clickMenuItem(R.id.action_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitForm(form);
        assertEquals(0, DatabaseUtils.queryNumEntries(USQApplication.getOpenHelper().getReadableDatabase(), "Saved_State"));
        assertEquals("", people(form).getText().toString());
        assertEquals(1, DatabaseUtils.queryNumEntries(USQApplication.getOpenHelper().getReadableDatabase(), "MultiSelect_Decision", "Data_Id = ?", new String[] {"another record"}));
    }

    @Test
    public void aDraftOfAChangedFormIsDroppedAndTheFormOpens() {
        FormActivity form = FormScreen.openInspection();
        people(form).setText("12");
        await(() -> draft().contains("\"12\""));
        // a sync brings a new definition of the form
        ContentValues changed = new ContentValues();
        changed.put("Form_Hash", "changed");
        USQApplication.getOpenHelper().getWritableDatabase().update("Form_Definition", changed, "Form_ID = ?", new String[] {FormScreen.INSPECTION});

        // Reopening the form finds a draft for a changed definition: the field comes up empty and
        // Saved_State has no rows.
        assertEquals("", people(FormScreen.openInspection()).getText().toString());
        assertEquals(0, DatabaseUtils.queryNumEntries(USQApplication.getOpenHelper().getReadableDatabase(), "Saved_State"));
    }

    @Test
    public void aSavedDraftIsResumedFromTheList() {
        FormActivity form = FormScreen.openInspection();
        people(form).setText("12");
        // A RoboMenu is filled through onCreateOptionsMenu, so that action_save can be passed
        // straight to onOptionsItemSelected.
        RoboMenu menu = new RoboMenu(form);
        form.onCreateOptionsMenu(menu);
        form.onOptionsItemSelected(menu.findItem(R.id.action_save));

        // the in-progress list is on the licensed drawer only: it is started directly
        InProgressListActivity drafts = Robolectric.buildActivity(InProgressListActivity.class).setup().get();
        ListView list = drafts.getListView();
        // Exactly one in-progress row is expected: the one draft saved above.
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
        FormActivity resumed = FormScreenTest.open(shadowOf(drafts).getNextStartedActivity());
        assertTrue(resumed.isAction());
        assertEquals("12", people(resumed).getText().toString());
    }

    @Test
    public void aDraftSavedAfterAQuickRefreshFailedStillOpens() {
        // Queues a failure with status 500 for the stub server's crawl endpoint, so the refresh
        // started from the home icon does not complete.
        mySession.server.failNext("crawl", 1, 500);
        MainActivity home = HomeScreenTest.returningHome();
        FormActivity form = FormScreen.openInspection();
        // J17 drops every cached form and its sync fails: the draft is saved with no form to match
        home.findViewById(R.id.activityHomeRightIcon).performClick();
        // The test waits until Crawler reports no crawl in progress, so the typing and autosave
        // happen after the failed refresh.
        await(() -> !Crawler.inProgress());
        people(form).setText("12");
        await(() -> draft().contains("\"12\""));

        // The required question being shown proves the form rendered even though the draft has no
        // cached form to match.
        assertTrue(HomeScreenTest.shows(FormScreen.openInspection(), "Safe to work?"));
    }

    private static EditText people(FormActivity form) {
        return FormScreen.first(form.findViewById(R.id.layoutRoot), EditText.class);
    }

    /**
     * The IFNULL around MAX gives an empty string when Saved_State has no rows, so the await's
     * contains call always has a string to test.
     */
    private static String draft() {
        return DatabaseUtils.stringForQuery(USQApplication.getOpenHelper().getReadableDatabase(),
                "SELECT IFNULL(MAX(Serialised_Data), '') FROM Saved_State", null);
    }
}
