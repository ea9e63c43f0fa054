/*
 * Checks that an expired session is renewed without the user noticing. The StubServer is told to
 * refuse its issued tokens before MainActivity starts. The test then expects the home form to
 * load, a refresh_token grant to reach the token endpoint, and no started activity to be the
 * sign-in screen.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J09: a session the server no longer takes (401) is renewed silently and the request sent again. */
public class ReconnectTest extends ServerTest {
    @Test
    public void aRefusedSessionIsRenewedAndTheHomeFormStillLoads() throws Exception {
        mySession = new ServerSession(true);
        mySession.server.expireTokens();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitForm(main);
        assertEquals("Home", main.getTitle().toString());
        assertTrue(mySession.server.received("token").stream().anyMatch(e -> e.text().contains("grant_type=refresh_token")));
        // Drains every activity start recorded for the main screen, so a LoginActivity start
        // anywhere in the sequence fails the test.
        for (Intent started = shadowOf(main).getNextStartedActivity(); started != null; started = shadowOf(main).getNextStartedActivity()) {
            assertNotEquals(LoginActivity.class.getName(), started.getComponent().getClassName());
        }
    }
}
