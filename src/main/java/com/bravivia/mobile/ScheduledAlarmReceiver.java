package com.bravivia.mobile;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.Crawler;
import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.UserAuth;

/**
 * Fired by the sync alarm (USQApplication, BootCompletedReceiver): sends what the queue holds and
 * crawls the signed-in user's forms and data in the background, recording in the "alarm"
 * preferences whether that crawl succeeded.
 */
public class ScheduledAlarmReceiver extends BroadcastReceiver implements ISubscribableDownload {
    public static final String LAST_CRAWL_SUCCESSFUL = "LAST_CRAWL_SUCCESSFUL";

    private Context myContext;

    @Override
    public void onReceive(Context context, Intent intent) {
        myContext = context.getApplicationContext();
        if (!PreferenceManager.getDefaultSharedPreferences(myContext).getBoolean("pref_sync", true)) {
            return;
        }
        String userID = UserAuth.getUserID();
        String defaultUI = USQApplication.getUserAuthProvider().getDefaultUI();
        // a signed-in user (the held token is refreshed by the requests themselves)
        if (userID == null || defaultUI == null || Crawler.inProgress() || !ConnectionUtils.isConnectionAvailable()) {
            Queue.reprocessItems(myContext);
            return;
        }
        // the crawl sends the queue first
        final PendingResult pendingResult = goAsync();
        Crawler.SubscribeToStatus(new Binding.Subscription<Crawler.CrawlResult>() {
            @Override
            public void onDataChanged(Crawler.CrawlResult result) {
                if (!result.inProgress) {
                    Crawler.UnsubscribeToStatus(this);
                    myContext.getSharedPreferences("alarm", Context.MODE_PRIVATE).edit()
                            .putBoolean(LAST_CRAWL_SUCCESSFUL, result.successful).apply();
                    pendingResult.finish();
                }
            }
        });
        new Crawler().start(this, null, defaultUI, userID, myContext);
    }

    @Override
    public void subscribeToDownload(long downloadID, Binding.Subscription<ContentValues> subscription) {
        DownloadReceiver.subscribeToDownload(downloadID, subscription);
    }

    @Override
    public Context getDownloadContext() {
        return myContext;
    }
}
