/*
 * Checks that the application's start, rerun after two preferences are saved, installs
 * DefaultExceptionHandler as the default uncaught-exception handler, takes Connection's root from
 * the saved client URL, and schedules a repeating alarm at the saved sync interval that is aimed
 * at ScheduledAlarmReceiver.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.bravivia.mobile.data.Connection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** J01: the app's start sets the crash handler, the saved site and the sync alarm at the chosen interval. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void startWiresCrashReportsSiteAndSyncAlarm() {
        USQApplication app = (USQApplication) RuntimeEnvironment.getApplication();
        // commit writes both values before onCreate is called again, so the rerun start reads them
        // rather than whatever the first start read.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("key_client_url", "https://site.example/workflow").putString("pref_sync_interval", "900000").commit();
        app.onCreate();

        assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof DefaultExceptionHandler);
        assertEquals("https://site.example/workflow", Connection.getRoot());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The interval is saved as the string "900000" but read back as a number of milliseconds
        // (15 minutes), so the start parses the preference.
        assertEquals(900000, alarm.interval);
        // The alarm's PendingIntent carries an Intent whose component must be the receiver class,
        // not just any broadcast.
        assertEquals(ScheduledAlarmReceiver.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
