/*
 * Sets up process-wide static state when the application starts: the app context, data cache, user
 * auth, a crash handler, an in-memory FormData store, the version name and the device ID. It also
 * schedules a repeating sync alarm when the sync preference is on. Other code reads this state
 * through static getters, so these return null before onCreate has run. The database helper and
 * the analytics tracker are created lazily on first request, and fonts are loaded from assets once
 * and cached for the life of the process.
 */
package com.bravivia.mobile;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.DataCache;
import com.bravivia.mobile.data.LocalDB;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.UserAuth;

import java.util.HashMap;
import java.util.Hashtable;
import java.util.UUID;

public class USQApplication extends Application {

    public static final String FONT_AWESOME_PATH = "fontawesome-webfont.ttf";
    public static final String ICOMOON_PATH = "icomoon.ttf";
    public static final String APPLICATION_ICON = "applicationIcon.ttf";
    public static final String ACTIVITY_ICON = "activityIcon.ttf";
    public static final String KNOCKOUT_ICON = "activityKnockoutIcon.ttf";

    // Font cache to store the loaded fonts for whole application life time.
    private static final Hashtable<String, Typeface> sFontCache = new Hashtable<>();
    private static String sDeviceID;

    @Override
    public void onCreate() {
        System.setProperty("http.maxRedirects", "5");
        super.onCreate();
        ConnectionUtils.setContext(getApplicationContext());
        sAppContext = getApplicationContext();
        sDataCache = new DataCache();
        sUserAuth = new UserAuth(getBaseContext());

        // The handler that was in place before is captured and handed to the new one, so it stays
        // reachable after it is replaced.
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new DefaultExceptionHandler(defaultHandler));
        formDataHashMap = new HashMap<String, FormData>();

        // Any failure in this block is only logged. The static fields set above stay in place, but
        // the later steps in the block are skipped.
        try {
            sVersionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            sDeviceID  = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);

            //Sync preferences check and setup
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
            // Sync is on when the preference has never been set.
            boolean syncEnabled = sharedPref.getBoolean("pref_sync", true);
            if(syncEnabled)
            {

                Intent alarmIntent = new Intent(this, ScheduledAlarmReceiver.class);
                // The interval is stored as a string of milliseconds and defaults to
                // INTERVAL_HALF_HOUR, which is 1,800,000 ms. A non-numeric value throws
                // NumberFormatException, which is caught below, so no alarm is set.
                long interval = Long.parseLong(sharedPref.getString("pref_sync_interval", Long.toString(AlarmManager.INTERVAL_HALF_HOUR)));
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

                // ELAPSED_REALTIME_WAKEUP measures the trigger time from boot. Passing interval as
                // the trigger time therefore targets interval ms after boot, which is usually
                // already past, so the first run comes soon. Later runs follow roughly every
                // interval.
                alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, interval, interval, PendingIntent.getBroadcast(this, 0, alarmIntent, 0));
            }

            getContentResolver().acquireContentProviderClient(Uri.parse("content://downloads/my_downloads"));

        } catch (Exception e) {
            Logger.LogError(e);
        }
    }

    public static String getVersionName() {
        return sVersionName != null ? sVersionName : "";
    }

    public static DataCache getDataCache() {
        return sDataCache;
    }

    public static UserAuth getUserAuthProvider() {
        return sUserAuth;
    }

    /**
     * The helper is built on first call and reused until destroyOpenHelper closes it. After that,
     * the next call builds a fresh one.
     */
    public static LocalDB getOpenHelper(){
        if(sOpenHelper == null) {
            sOpenHelper = new LocalDB(getAppContext());
            sOpenHelper.setWriteAheadLoggingEnabled(true);
        }

        return sOpenHelper;
    }

    public static void destroyOpenHelper(){
        if (sOpenHelper != null) {
            sOpenHelper.close();
            sOpenHelper = null;
        }
    }

    private static UserAuth sUserAuth;
    private static LocalDB sOpenHelper;

    public static Context getAppContext() {
        return sAppContext;
    }

    //Application visibility code

    /**
     * @param value - App has become visible.
     */
    public static void setApplictionVisible(boolean value) {
        isVisible = value;
    }

    /**
     * @return TRUE if any activity resumed & not paused, otherwise FALSE.
     */
    public static boolean isApplicationVisible() {

        Log.d("App visible", String.valueOf(isVisible));
        return isVisible;
    }


    //Analytics code
    private Tracker mGlobalTracker;
    /**
     * This method is synchronized so that concurrent first calls create only one tracker. Hits are
     * dispatched every 10 seconds.
     */
    synchronized public Tracker getTracker() {
        if(mGlobalTracker == null)
        {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.setLocalDispatchPeriod(10);
            mGlobalTracker = analytics.newTracker(R.xml.global_tracker);
        }

        return mGlobalTracker;
    }

    public static String getDeviceID() { return  sDeviceID; } // Android ID of this device.



    private static Context sAppContext;
    private static String sVersionName;
    private static DataCache sDataCache;
    private static boolean isVisible = false;
    /**
     * This map is created in onCreate, and the temp-store methods below use it without a null
     * check.
     */
    private static HashMap<String, FormData> formDataHashMap;

    /**
     * Looks up a FormData by the UUID key that putFormDataInTempStore returned. An unknown key
     * gives null.
     */
    public static FormData getFormDataFromTempStore(String key) {
        if (formDataHashMap.containsKey(key)) {
            return formDataHashMap.get(key);
        }
        return null;
    }

    /**
     * Returns whether the key was present. A null key is rejected before the map is touched.
     */
    public static boolean removeFormDataFromTempStore(String key) {
        if (key != null && formDataHashMap.containsKey(key)) {
            formDataHashMap.remove(key);
            return true;
        }
        return false;
    }

    /**
     * Each call makes a fresh random key, so storing the same FormData twice gives two entries.
     */
    public static String putFormDataInTempStore(FormData formData) {
        String key = UUID.randomUUID().toString();
        formDataHashMap.put(key, formData);
        return key;
    }

    /**
     * 	Returns a cached font loaded from the application assets.
     * 	Uses a hash table-based cache for very fast access.
     *
     * 	@param fontName name of the font to be retrieved
     *
     * 	@return The cached font, or null if it could not be loaded
     */
    public static Typeface getFont(String fontName)
    {
        Typeface font;
        // The lock covers the check, the load and the put together, so two threads asking for an
        // uncached font load it only once. A failed load returns null and caches nothing, so the
        // next call tries again.
        synchronized (sFontCache) {
            if (!sFontCache.containsKey(fontName)) {
                try {
                    font = Typeface.createFromAsset(getAppContext().getAssets(), fontName);
                    sFontCache.put(fontName, font);
                } catch (Exception e) {
                    return null;
                }
            }

            font = sFontCache.get(fontName);
        }

        return font;
    }
}
