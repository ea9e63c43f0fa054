package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.bravivia.mobile.data.ConnectionUtils;

import org.junit.Test;

/**
 * J38: the home form's Hyperlink fetches an upgrade token from the server and opens the site's
 * page with it in a browser tab.
 */
public class LiveBrowsingTest extends ServerTest {
    @Test
    public void linkOpensThePageWithAnUpgradeToken() throws Exception {
        mySession = new ServerSession(true);
        MainActivity home = HomeTilesTest.homeWithTiles();
        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the home screen started before the tap
        }

        home.findViewById(R.id.liveBrowsingLayout).performClick();
        await(() -> shadowOf(home).peekNextStartedActivity() != null);

        assertEquals(1, mySession.server.received("upgrade").size());
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        String page = mySession.server.root().replace("/workflow", "") + "/help/mobile?upgradeToken=";
        assertTrue(opened.getDataString(), opened.getDataString().startsWith(page) && opened.getDataString().length() > page.length() + 8);

        // offline, the dimmed link opens nothing
        ConnectionUtils.setOfflineModeActive(true);
        home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        awaitIdle();
        assertFalse(home.findViewById(R.id.liveBrowsingLayout).hasOnClickListeners());
    }
}
