/*
 * Turns offline mode on and queues one data item for "Form", then fakes connectivity changes
 * through Robolectric's ConnectivityManager shadow. After a mobile-data change, no service has
 * been started. After a Wi-Fi change, offline mode is off, and running the queue delivers exactly
 * one post to the server's dataaccept endpoint.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.Queue;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

/** J03: Wi-Fi connecting ends forced offline mode and sends what was queued meanwhile; mobile data does not. */
public class WiFiWatcherTest extends ServerTest {
    private final Application myApp = app();

    @Test
    public void wifiConnectingSendsTheQueue() throws Exception {
        mySession = new ServerSession(true);
        ConnectionUtils.setOfflineModeActive(true);
        Queue.Enqueue(QueueServiceTest.dataItem("b1"), "Form", null);

        connect(ConnectivityManager.TYPE_MOBILE);
        assertNull(shadowOf(myApp).peekNextStartedService());
        connect(ConnectivityManager.TYPE_WIFI);
        assertFalse(ConnectionUtils.isOfflineModeActive());
        mySession.runQueue();
        assertEquals(1, mySession.server.received("dataaccept").size());
    }

    /**
     * Makes a connected network of the given type the active one and broadcasts
     * CONNECTIVITY_ACTION. It then idles the main looper so receivers run before the caller
     * asserts.
     */
    private void connect(int type) {
        shadowOf(myApp.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
        myApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
