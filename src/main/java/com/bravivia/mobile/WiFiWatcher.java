package com.bravivia.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.Queue;

/**
 * Broadcast Receiver that makes sure when Wifi connectivity becomes available any submissions that
 * were done offline will be re-processed.
 */
public class WiFiWatcher extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Runs on every connectivity change, and the network state listeners are notified before
        // the Wi‑Fi check.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // fetch the active network info
        NetworkInfo nwInfo = cm.getActiveNetworkInfo();

        ConnectionUtils.NotifyNetworkStateChanged();

        // Only a connected Wi‑Fi network leaves offline mode and reprocesses the queue; mobile
        // data does not.
        if(nwInfo != null && nwInfo.getType() == ConnectivityManager.TYPE_WIFI && nwInfo.isConnected()) {
            //Set pref to ping
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            ConnectionUtils.setOfflineModeActive(false);

            SharedPreferences.Editor editor = sharedPreferences.edit();
            // This flag is persisted before reprocessing so the queue processing can see that a
            // ping is required.
            editor.putBoolean("pingRequired", true);
            editor.apply();

            Queue.reprocessItems(context);
        }

    }
}
