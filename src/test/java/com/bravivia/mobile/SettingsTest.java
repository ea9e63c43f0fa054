/*
 * Checks two settings behaviours on SettingsActivity. A setting listed in the lockedsettings
 * preferences is shown disabled while an unlocked one stays enabled. Clicking the background sync
 * row turns pref_sync off and leaves no alarm scheduled, where exactly one existed when the test
 * began.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * J13: the settings screen shows a server-locked setting disabled, and turning background sync off
 * there cancels the sync alarm the app set up at start.
 */
public class SettingsTest extends ServerTest {
    @Test
    public void syncSwitchedOffCancelsTheAlarmAndLockedSettingsStayShut() {
        Context app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // The single alarm already exists before any screen is built, so the application start
        // alone has scheduled it.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // Written before SettingsActivity is built, so the screen sees the lock when it creates
        // its preferences.
        app.getSharedPreferences("lockedsettings", Context.MODE_PRIVATE).edit().putBoolean("transfer_over3g", true).commit();

        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertFalse(settings.findPreference("transfer_over3g").isEnabled());
        assertTrue(settings.findPreference("pref_sync").isEnabled());

        Preference sync = settings.findPreference("pref_sync");
        ListAdapter rows = settings.getListView().getAdapter();
        // The adapter position of the sync preference is found by identity, because a click has to
        // go through the list row for the preference to toggle.
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == sync) {
                settings.getListView().performItemClick(null, i, i);
            }
        }

        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("pref_sync", true));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
    }
}
