package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.OpenAuth;
import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.QueueItems.ActionItem;
import com.bravivia.mobile.data.UserAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * J12: signing out from the home screen drops the session and the saved login and goes back to the start;
 * the uploads queued before it wait for their user (J04) while another is signed in.
 */
public class LogoutTest extends ServerTest {
    @Test
    public void signingOutDropsTheSessionAndGoesBackToTheStart() throws Exception {
        mySession = new ServerSession(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitForm(main);
        // queued offline: a pin's data and a submission
        ConnectionUtils.setOfflineModeActive(true);
        Queue.Enqueue(QueueServiceTest.dataItem("b1"), "Pin", main);
        Queue.Enqueue(ActionItem.create(FormScreen.INSPECTION, null, QueueServiceTest.SUBMITTED, null, "Site inspection", Connection.getConnectedSystemID(), USER_ID, "b2"), "Site inspection", main);
        mySession.runQueue();

        main.findViewById(R.id.activityHomeLeftIcon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(new OpenAuth(app()).getToken());
        assertNull(app().getSharedPreferences("loginSaved", Context.MODE_PRIVATE).getString("userID", null));
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // another user signs in: the first one's uploads wait for them
        assertEquals(200, new UserAuth(app()).attemptLogon(mySession.server.root(), "surveyor", "Survey-2"));
        Queue.reprocessItems(app());
        mySession.runQueue();
        assertEquals(0, mySession.server.received("dataaccept").size() + mySession.server.received("postformdata").size());
        assertEquals(2, QueueServiceTest.status("Data_Item"));
        assertEquals(2, QueueServiceTest.status("Action_Item"));
    }
}
