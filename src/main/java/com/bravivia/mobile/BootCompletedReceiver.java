/*
 * On boot, replaces any pending broadcast to ScheduledAlarmReceiver with a fresh one and registers
 * it as an inexact repeating wake-up alarm whose period comes from the sync interval preference.
 */
package com.bravivia.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Receives the "android.intent.action.BOOT_COMPLETED" intent when a device has
 * booted up, and initialises the AlarmManager's async syncs.
 */

public class BootCompletedReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
		try
		{
			Intent alarmIntent = new Intent(context,
					ScheduledAlarmReceiver.class);
			// FLAG_NO_CREATE returns the matching PendingIntent only if one already exists,
			// otherwise null, so nothing is created just to be cancelled.
			PendingIntent existingPendingIntent = PendingIntent.getBroadcast(
					context, 0, alarmIntent, PendingIntent.FLAG_NO_CREATE);

			if (existingPendingIntent != null)
				existingPendingIntent.cancel();

			AlarmManager am = (AlarmManager) context
					.getSystemService(Context.ALARM_SERVICE);

			PendingIntent pi = PendingIntent
					.getBroadcast(context, 0, alarmIntent, 0);
			// The trigger time is measured from boot, so the first run comes about one minute
			// after boot; the interval string is parsed as milliseconds, defaulting to half an
			// hour (1800000).
			am.setInexactRepeating(
					AlarmManager.ELAPSED_REALTIME_WAKEUP,
					60000L,
					Long.parseLong(PreferenceManager
							.getDefaultSharedPreferences(context).getString(
									"pref_sync_interval", java.lang.Long
											.toString(AlarmManager.INTERVAL_HALF_HOUR))),
					pi);
		}
		catch (Exception ex)
		{
			// A non-numeric interval preference also ends here, leaving no alarm set.
			ex.printStackTrace();
		}
    }
}
