package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import com.bravivia.mobile.data.OpenAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J12: signing out from the home screen drops the session and the saved login and goes back to the start. */
public class LogoutTest extends ServerTest {
    @Test
    public void signingOutDropsTheSessionAndGoesBackToTheStart() throws Exception {
        mySession = new ServerSession(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitForm(main);

        main.findViewById(R.id.activityHomeLeftIcon).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(new OpenAuth(app()).getToken());
        assertNull(app().getSharedPreferences("loginSaved", Context.MODE_PRIVATE).getString("userID", null));
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
