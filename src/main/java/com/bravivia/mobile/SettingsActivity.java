package com.bravivia.mobile;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.bravivia.mobile.data.LocalDB;

/**
 * The settings screen: background sync on/off and its interval, sync over mobile data and the
 * theme, with the versions of the app, the server and its workflow. Settings the server locks
 * (prefs file "lockedsettings", written by the crawler) are shown but cannot be changed. Also keeps
 * the server's versions for the rest of the app.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final String[] LOCKABLE_SETTINGS = { "pref_sync", "pref_sync_interval", "transfer_over3g" };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		SharedPreferences lockedSettings = getSharedPreferences("lockedsettings", MODE_PRIVATE);
		for (String key : LOCKABLE_SETTINGS)
		{
			findPreference(key).setEnabled(!lockedSettings.getBoolean(key, false));
		}

		String[] pimVersion = readVersion(LocalDB.PIM_VERSION_TABLE_NAME, LocalDB.PIM_VERSION_COLUMN_FULL_VERSION);
		String[] workflowVersion = readVersion(LocalDB.WORKFLOW_VERSION_TABLE_NAME, LocalDB.WORKFLOW_VERSION_COLUMN_MAJOR, LocalDB.WORKFLOW_VERSION_COLUMN_MINOR);
		findPreference("version_app").setSummary(USQApplication.getVersionName());
		findPreference("version_pim").setSummary(pimVersion == null ? null : pimVersion[0]);
		findPreference("version_workflow").setSummary(getMajorVersion() == null ? null : workflowVersion[0] + "." + workflowVersion[1]);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	protected void onPause()
	{
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/**
	 * The sync alarm that USQApplication set up follows the sync settings: it is cancelled, and set
	 * again at the new interval while sync is on.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		if ("pref_sync".equals(key) || "pref_sync_interval".equals(key))
		{
			AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
			PendingIntent alarmIntent = PendingIntent.getBroadcast(this, 0, new Intent(this, ScheduledAlarmReceiver.class), 0);
			alarmManager.cancel(alarmIntent);
			if (sharedPreferences.getBoolean("pref_sync", true))
			{
				long interval = Long.parseLong(sharedPreferences.getString("pref_sync_interval", Long.toString(AlarmManager.INTERVAL_HALF_HOUR)));
				alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, interval, interval, alarmIntent);
			}
		}
	}

	/**
	 * Keeps the full version of the server last reached.
	 */
	public static void setPimVersion(String version)
	{
		ContentValues values = new ContentValues();
		values.put(LocalDB.PIM_VERSION_COLUMN_FULL_VERSION, version);
		writeVersion(LocalDB.PIM_VERSION_TABLE_NAME, values);
	}

	/**
	 * Keeps the workflow version the server's settings give; both are empty from a server before
	 * WF21.
	 */
	public static void setWorkflowVersion(String majorVersion, String minorVersion)
	{
		ContentValues values = new ContentValues();
		values.put(LocalDB.WORKFLOW_VERSION_COLUMN_MAJOR, majorVersion);
		values.put(LocalDB.WORKFLOW_VERSION_COLUMN_MINOR, minorVersion);
		writeVersion(LocalDB.WORKFLOW_VERSION_TABLE_NAME, values);
	}

	/**
	 * The workflow's major version, or null for a server before WF21 (none known, or empty).
	 */
	public static String getMajorVersion()
	{
		String[] version = readVersion(LocalDB.WORKFLOW_VERSION_TABLE_NAME, LocalDB.WORKFLOW_VERSION_COLUMN_MAJOR);
		return version == null || version[0] == null || version[0].isEmpty() ? null : version[0];
	}

	/**
	 * A version table holds one row: the latest replaces it.
	 */
	private static void writeVersion(String table, ContentValues values)
	{
		SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
		db.delete(table, null, null);
		db.insert(table, null, values);
	}

	private static String[] readVersion(String table, String... columns)
	{
		SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
		try (Cursor cursor = db.query(table, columns, null, null, null, null, null))
		{
			if (!cursor.moveToFirst())
				return null;
			String[] version = new String[columns.length];
			for (int i = 0; i < columns.length; i++)
				version[i] = cursor.getString(i);
			return version;
		}
	}
}
