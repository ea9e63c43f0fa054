package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * J38: the home form's Hyperlink fetches an upgrade token from the server and opens the site's
 * page with it in a browser tab.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveBrowsingTest {
    @Test
    public void linkOpensThePageWithAnUpgradeToken() throws Exception {
        ServerSession session = new ServerSession(true);
        try {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            HomeTilesTest.waitForHome(home);
            while (shadowOf(home).getNextStartedActivity() != null) {
                // what the home screen started before the tap
            }

            home.findViewById(R.id.liveBrowsingLayout).performClick();
            ServerSession.settle(1500);

            assertEquals(1, session.server.received("upgrade").size());
            Intent opened = shadowOf(home).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            String page = session.server.root().replace("/workflow", "") + "/help/mobile?upgradeToken=";
            assertTrue(opened.getDataString(), opened.getDataString().startsWith(page) && opened.getDataString().length() > page.length() + 8);
        } finally {
            session.stop();
        }
    }
}
