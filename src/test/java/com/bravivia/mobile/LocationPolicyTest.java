/*
 * Opens the location policy screen as if from settings and declines. The test then checks the
 * request body, the stored choice, and that MainActivity starts with the home form.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J11: declining the location policy is sent to the server, kept, and the app goes home to the form the server names. */
public class LocationPolicyTest extends ServerTest {
    @Test
    public void aDeclineIsSentAndKept() throws Exception {
        mySession = new ServerSession(true);
        Intent fromDrawer = new Intent(app(), LocationPolicyActivity.class).putExtra("calledFrom", "settingsPage");
        LocationPolicyActivity policy = Robolectric.buildActivity(LocationPolicyActivity.class, fromDrawer).setup().get();
        policy.findViewById(R.id.decline_button).performClick();

        // The test polls until an activity has been started on the application, which marks the
        // decline as finished.
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        // Declining sends 0 as Terms_And_Conditions_Accepted in the body of the terms request.
        assertEquals(0, com.google.gson.JsonParser.parseString(mySession.server.received("terms").get(0).text())
                .getAsJsonObject().get("Terms_And_Conditions_Accepted").getAsInt());
        assertFalse(LocationPolicyActivity.getHasAcceptedPolicy(app()));
        Intent home = shadowOf(app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // The form_id extra must be the form the server named, HOME_FORM.
        assertEquals(HOME_FORM, home.getStringExtra("form_id"));
    }
}
