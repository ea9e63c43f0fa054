package com.bravivia.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// SKELETON: signatures only, so that the rest compiles; replaced by the real class.
public class ScheduledAlarmReceiver extends BroadcastReceiver {
    public static final String LAST_CRAWL_SUCCESSFUL = "LAST_CRAWL_SUCCESSFUL";

    @Override
    public void onReceive(Context context, Intent intent) { }
}
