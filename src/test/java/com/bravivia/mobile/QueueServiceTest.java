/*
 * Drives QueueService against a signed-in StubServer and reads the results back from the queue
 * tables. Items go in through Queue.Enqueue, and ServerSession.runQueue starts the service for
 * each start the app requested. Queue.reprocessItems gives held or failed items another pass
 * before the next run. Outcomes are checked by what the server received and by the Status_ID of
 * the newest row in a queue table.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.DatabaseUtils;

import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.QueueItems.ActionItem;
import com.bravivia.mobile.data.QueueItems.DataItem;

import org.junit.Before;
import org.junit.Test;

import java.util.UUID;

/** J04: the upload queue sends a submission's data before its action, and counts the failures it retries. */
public class QueueServiceTest extends ServerTest {
    /**
     * Submitted data for the inspection form with one dirty binding, summary, whose value the
     * server record must end up holding.
     */
    static final String SUBMITTED = ("{'formID':'" + FormScreen.INSPECTION + "','contexts':[{'id':'c1','isRootContext':true,'origin':'"
            + USER_ID + "','bindings':[{'n':'summary','value':'All clear','dirty':true}]}]}").replace('\'', '"');
    private final Context myApp = app();

    @Before
    public void signIn() throws Exception {
        mySession = new ServerSession(true);
    }

    @Test
    public void anActionWaitsForItsDataThenReachesTheRecord() throws Exception {
        // The action is queued before the data item of the same batch b1, so the service must hold
        // it back rather than go in queue order.
        Queue.Enqueue(ActionItem.create(FormScreen.INSPECTION, null, SUBMITTED, null, "Site inspection", Connection.getConnectedSystemID(), USER_ID, "b1"), "Site inspection", myApp);
        Queue.Enqueue(dataItem("b1"), "Site inspection", myApp);
        mySession.runQueue();
        // After one run only the data was accepted and no form post was made, so the action is
        // still waiting.
        assertEquals(1, mySession.server.received("dataaccept").size());
        assertEquals(0, mySession.server.received("postformdata").size());

        // as when the app next connects
        Queue.reprocessItems(myApp);
        mySession.runQueue();
        assertTrue(mySession.server.record(FormScreen.INSPECTION, USER_ID).toString().contains("\"All clear\""));
        // The newest Action_Item row must end with Status_ID 3, the same value the retry test in
        // SubmitTest expects after a successful resend.
        assertEquals(3, status("Action_Item"));
    }

    @Test
    public void aFailureIsRetriedUntilTheTenthOrA501() throws Exception {
        // The first two dataaccept requests answer 500, so the first run fails and leaves the item
        // at Status_ID 4.
        mySession.server.failNext("dataaccept", 2, 500);
        Queue.Enqueue(dataItem("b1"), "Form", myApp);
        mySession.runQueue();
        assertEquals(4, status("Data_Item"));
        // Forcing Failure_Count to 9 makes the next failure, the second 500, the tenth one, after
        // which the item reaches Status_ID 5.
        USQApplication.getOpenHelper().getWritableDatabase().execSQL("UPDATE Data_Item SET Failure_Count = ?", new Object[]{9});
        Queue.reprocessItems(myApp);
        mySession.runQueue();
        assertEquals(5, status("Data_Item"));
        Queue.reprocessItems(myApp);
        mySession.runQueue();
        // A further pass sends nothing: the server still counts only two dataaccept requests, so
        // the item is no longer retried.
        assertEquals(2, mySession.server.received("dataaccept").size());

        mySession.server.failNext("postformdata", 1, 501);
        Queue.Enqueue(ActionItem.create(FormScreen.INSPECTION, null, SUBMITTED, null, "Site inspection", null, USER_ID, "b2"), "Site inspection", myApp);
        mySession.runQueue();
        // A single 501 takes the action straight to the same Status_ID 5 as the tenth failure
        // above.
        assertEquals(5, status("Action_Item"));
    }

    /**
     * Each call uses a new random UUID, so items created by repeated calls never share an id.
     */
    static DataItem dataItem(String batch) {
        return DataItem.create(UUID.randomUUID(), "{\"#id\":\"p1\"}", "Pin", Connection.getConnectedSystemID(), USER_ID, batch);
    }

    /**
     * longForQuery reads the first row, and with ORDER BY _id DESC that is the most recently
     * inserted item of the named table.
     */
    static long status(String table) {
        return DatabaseUtils.longForQuery(USQApplication.getOpenHelper().getReadableDatabase(), "SELECT Status_ID FROM " + table + " ORDER BY _id DESC", null);
    }
}
