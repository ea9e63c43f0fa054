/*
 * Checks the first-run site setup screen. The user types any page of the site, and the check keeps
 * the server's workflow root and marks setup complete. The screen then starts MainActivity and
 * finishes.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.bravivia.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;

/** J07: the site the user types is checked (UserAuth.checkSite) and, when it answers as the app's server, kept. */
public class SiteSetupTest extends ServerTest {
    @Test
    public void aSiteThatAnswersIsKeptAndTheAppGoesOn() throws Exception {
        // Started directly rather than through ServerSession, so no site is set up yet; finally
        // stops it even when an assertion fails.
        StubServer server = StubServer.start();
        try {
            InitialSetupActivity activity = Robolectric.buildActivity(InitialSetupActivity.class).setup().get();
            // Strips /workflow and types another path, so with root R/workflow the text is
            // R/some/page, and the stored URL must come back as R/workflow.
            String site = server.root().replace("/workflow", "");
            ((EditText) activity.findViewById(R.id.siteUrl)).setText(site + "/some/page");
            activity.findViewById(R.id.getSettings).performClick();

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
            // The check runs in the background, so the test polls the setup flag.
            await(() -> prefs.getBoolean(InitialSetupActivity.KEY_INITIAL_SETUP_COMPLETE, false));
            assertEquals(server.root(), prefs.getString(InitialSetupActivity.KEY_CLIENT_URL, null));
            assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
            assertTrue(activity.isFinishing());
        } finally {
            server.stop();
        }
    }
}
