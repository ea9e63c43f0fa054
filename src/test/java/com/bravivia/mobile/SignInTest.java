/*
 * Checks the sign-in path from a screen with no session. With the site set up but no sign-in,
 * MainActivity must start LoginActivity for a result. A wrong password shows the
 * incorrect-credentials dialog and keeps the screen open. The right one finishes it with
 * RESULT_OK, stores a token, and saves the user id and home form id in loginSaved.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.bravivia.mobile.data.OpenAuth;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/** J08: a form screen with no session opens the sign-in screen; a refused password is said so, a good one returns RESULT_OK. */
public class SignInTest extends ServerTest {
    @Test
    public void signingInKeepsTheSessionAndTheUsersHomeForm() throws Exception {
        // false sets the site up but skips signing in, so the app starts with no session.
        mySession = new ServerSession(false);
        // These permissions are granted before MainActivity is built.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The login screen is started from background work, so the main looper is run until the
        // request appears.
        await(() -> shadowOf(main).peekNextStartedActivityForResult() != null);
        Intent login = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());

        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
        ((EditText) activity.findViewById(R.id.username)).setText("inspector");
        ((EditText) activity.findViewById(R.id.password)).setText("wrong");
        activity.findViewById(R.id.sign_in_button).performClick();
        // The sign-in request runs off the main thread, so the test polls until the error dialog
        // is shown.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.error_incorrect_credentials), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A refused password leaves the screen open for another try.
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.password)).setText("Inspect-1");
        activity.findViewById(R.id.sign_in_button).performClick();
        // Finishing is how the screen reports a completed sign-in to the screen that started it.
        await(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull(new OpenAuth(app()).getToken());
        SharedPreferences loginSaved = app().getSharedPreferences("loginSaved", Context.MODE_PRIVATE);
        // The saved ids must equal the StubServer user's id and home form id held in ServerTest.
        assertEquals(USER_ID, loginSaved.getString("userID", null));
        assertEquals(HOME_FORM, loginSaved.getString("defaultUI", null));
    }
}
