/*
 * Covers submission through the queue. One test submits a form and checks the ActionItem, the
 * named batch and the service start it leaves. Two tests drive the queue screen: one retries
 * failed submissions, the other deletes one from its failed tab and checks that download rows
 * offer no long-press menu. Another checks that a multi-word action name reaches the server
 * unchanged. The last checks that an upload refreshes both the form on screen and a sub-form
 * showing the same record. Each test signs in first and uses ServerSession.runQueue to let the
 * service work.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.QueueItems.ActionItem;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** Submitting: J26 a form is queued, J27 the queue screen retries a failed one and deletes the one pressed, J25 an upload refreshes the form on screen. */
public class SubmitTest extends ServerTest {
    /**
     * Each test signs in against a fresh StubServer before it runs.
     */
    @Before
    public void signIn() throws Exception {
        mySession = new ServerSession(true);
    }

    @Test
    public void aSubmittedFormIsQueuedUnderItsBatch() {
        FormScreen.submit(FormScreen.openInspection());

        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
        // The queued data carries a True value from the submitted inspection form.
        assertTrue(DatabaseUtils.stringForQuery(db, "SELECT Data FROM Action_Item", null).contains("\"value\":\"True\""));
        assertEquals("Site inspection", DatabaseUtils.stringForQuery(db, "SELECT Name FROM Queue_Batch", null));
        // The service start is requested asynchronously, so the test waits for it before reading
        // its typeID.
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(ActionItem.TYPE, start.getIntExtra("typeID", 0));
    }

    @Test
    public void theQueueScreenRetriesAFailedSubmission() throws Exception {
        // One 501 leaves the submission failed after the first run, which is what puts it on the
        // queue screen's failed tab.
        mySession.server.failNext("postformdata", 1, 501);
        Queue.Enqueue(ActionItem.create(FormScreen.INSPECTION, null, QueueServiceTest.SUBMITTED, null, "Site inspection",
                Connection.getConnectedSystemID(), USER_ID, "b1"), "Site inspection", app());
        mySession.runQueue();

        // the queue screen is on the licensed drawer only: it is started directly
        QueueFailedNotifications queue = Robolectric.buildActivity(QueueFailedNotifications.class).setup().get();
        ((ViewPager) queue.findViewById(R.id.pager)).setCurrentItem(2);
        // Tab 2 is created lazily by the pager, so the test waits until its list exists and shows
        // the one failed batch.
        await(() -> tabList(queue, 2) != null && tabList(queue, 2).getCount() == 1);
        // Retry all asks for a new service start, which runQueue then carries out; a successful
        // resend leaves Status_ID 3.
        shadowOf(queue).clickMenuItem(R.id.action_retry_all);
        await(() -> shadowOf(app()).peekNextStartedService() != null);
        mySession.runQueue();
        assertEquals(3, QueueServiceTest.status("Action_Item"));
    }

    @Test
    public void anActionNamedInWordsReachesTheServerWhole() throws Exception {
        // The action name has spaces and an ampersand, and the server must read it back as the
        // whole value of the action query parameter.
        Queue.Enqueue(ActionItem.create(FormScreen.INSPECTION, null, QueueServiceTest.SUBMITTED, "Close & sign off", "Site inspection",
                Connection.getConnectedSystemID(), USER_ID, "b1"), "Site inspection", app());
        mySession.runQueue();
        assertEquals("Close & sign off", mySession.server.received("postformdata").get(0).query().get("action"));
    }

    @Test
    public void theQueueScreenDeletesTheSubmissionPressed() throws Exception {
        // Two 501s make both submissions, one per batch, fail and show as two rows.
        mySession.server.failNext("postformdata", 2, 501);
        for (String batch : new String[] {"b1", "b2"}) {
            Queue.Enqueue(ActionItem.create(FormScreen.INSPECTION, null, QueueServiceTest.SUBMITTED, null, "Site inspection",
                    Connection.getConnectedSystemID(), USER_ID, batch), "Site inspection", app());
        }
        mySession.runQueue();
        // and the counts of a sync's downloads
        USQApplication.getOpenHelper().getWritableDatabase().execSQL("INSERT INTO Downloaded_Files (Status, Value) VALUES (?, ?)", new Object[] {"New Files", "2"});
        QueueFailedNotifications queue = Robolectric.buildActivity(QueueFailedNotifications.class).setup().get();
        ((ViewPager) queue.findViewById(R.id.pager)).setCurrentItem(2);
        await(() -> tabList(queue, 2) != null && tabList(queue, 2).getCount() == 2);
        ListView failed = tabList(queue, 2);
        // The Global_ID of the first row is read before deletion, to compare with the row marked
        // deleted afterwards.
        Cursor pressed = (Cursor) failed.getItemAtPosition(0);
        String batch = pressed.getString(pressed.getColumnIndex("Global_ID"));
        failed.getOnItemLongClickListener().onItemLongClick(failed, null, 0, 0);
        // Picks the third entry of the long-press menu, which the test then confirms with the
        // dialog's positive button.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        // the list draws its second row before the user confirms
        failed.getAdapter().getView(1, null, failed);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitIdle();
        // stringForQuery returns the first matching row, so the check passes only if the pressed
        // batch is marked Deleted.
        assertEquals(batch, DatabaseUtils.stringForQuery(USQApplication.getOpenHelper().getReadableDatabase(), "SELECT Global_ID FROM Queue_Batch WHERE Deleted = 1", null));

        // a row of the download counts offers no menu
        ((ViewPager) queue.findViewById(R.id.pager)).setCurrentItem(3);
        await(() -> tabList(queue, 3) != null && tabList(queue, 3).getCount() == 1);
        // false means the long press is not handled, so no menu opens for a download row.
        assertFalse(tabList(queue, 3).getOnItemLongClickListener().onItemLongClick(tabList(queue, 3), null, 0, 0));
    }

    @Test
    public void anUploadRefreshesTheFormOnScreen() throws Exception {
        // A sub-form on the same record is opened alongside the form, so both screens must react
        // to a single upload.
        FormActivity form = FormScreenTest.open(FormScreenTest.siteForm());
        // a record open in a sub-form, which has no form id of its own, is built again from what it was given
        SubFormActivity record = Robolectric.buildActivity(SubFormActivity.class, new Intent(app(), SubFormActivity.class)
                .putExtra("formDataKey", USQApplication.putFormDataInTempStore(form.getFormData())).putExtra("dataContextID", FormScreenTest.NORTH)
                .putExtra("subFormDef", "{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'Label','bindings':[{'Text':'name'}]}]}]}"
                        .replace('\'', '"'))).setup().get();
        // Changes the address of the record NORTH, with the record named North depot in the queue
        // entry.
        String moved = ("{'formID':'" + FormScreenTest.SITE + "','contexts':[{'id':'c1','isRootContext':true,'origin':'" + FormScreenTest.NORTH
                + "','bindings':[{'n':'address','value':'2 Depot Road, Northtown','dirty':true}]}]}").replace('\'', '"');
        Queue.Enqueue(ActionItem.create(FormScreenTest.SITE, null, moved, null, "North depot", Connection.getConnectedSystemID(), USER_ID, "b1"), "North depot", app());
        mySession.runQueue();
        // The refresh reaches the form asynchronously, so the test polls until the new address is
        // shown.
        await(() -> HomeScreenTest.shows(form, "2 Depot Road, Northtown"));
        assertTrue(HomeScreenTest.shows(record, "North depot"));
    }

    /**
     * FragmentPagerAdapter tags each page fragment android:switcher:<pager id>:<position>, so the
     * fragment is found by that tag. The method returns null while the page or its view does not
     * exist yet, which the await callers poll past.
     */
    private static ListView tabList(QueueFailedNotifications queue, int tab) {
        QueueFailedNotifications.DummySectionFragment failed = (QueueFailedNotifications.DummySectionFragment)
                queue.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab);
        return failed == null || failed.getView() == null ? null : failed.getListView();
    }
}
