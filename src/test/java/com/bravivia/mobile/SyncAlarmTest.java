/*
 * Fires the next alarm the app has scheduled, as Robolectric's AlarmManager shadow reports it. It
 * then waits until the "alarm" preferences hold the crawl outcome and the "lockedsettings"
 * preferences hold a sync interval. Finally it checks that the crawl succeeded and that the home
 * form reached the data cache.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;

/** J02: the sync alarm the app sets crawls the signed-in user's forms and data in the background, settings applied. */
public class SyncAlarmTest extends ServerTest {
    @Test
    public void theAlarmCrawlsAndKeepsTheOutcome() throws Exception {
        mySession = new ServerSession(true);
        AlarmManager alarms = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();

        SharedPreferences alarm = app().getSharedPreferences("alarm", Context.MODE_PRIVATE);
        SharedPreferences locked = app().getSharedPreferences("lockedsettings", Context.MODE_PRIVATE);
        // Both keys are awaited so the assertions below read the preferences only after the
        // alarm's work has written them.
        await(() -> alarm.contains(ScheduledAlarmReceiver.LAST_CRAWL_SUCCESSFUL) && locked.contains("pref_sync_interval"));
        assertTrue(alarm.getBoolean(ScheduledAlarmReceiver.LAST_CRAWL_SUCCESSFUL, false));
        assertNotNull(USQApplication.getDataCache().RetrieveForm(HOME_FORM));
    }
}
