package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.Crawler;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.util.ArrayList;
import java.util.List;

/** The home screen: J14 the user's home form and drawer, J16 full sync, J17 quick refresh, J18 working offline. */
public class HomeScreenTest extends ServerTest {
    @Before
    public void signIn() throws Exception {
        mySession = new ServerSession(true);
    }

    @Test
    public void homeShowsTheUsersFormAndTheUnlicensedDrawer() throws Exception {
        MainActivity main = home();
        assertTrue(shows(main, "Welcome, Sam"));
        assertTrue(shows(main, "North depot"));
        ListView drawer = main.findViewById(R.id.drawer_listview);
        assertEquals(4, drawer.getCount());
        assertEquals("Logout", ((IconTextItem) drawer.getItemAtPosition(3)).text);
        // a home form is never editable, so Clear stays hidden though super inflates it after MainActivity removes it
        RoboMenu menu = new RoboMenu(main);
        main.onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.action_clear).isVisible());
    }

    @Test
    public void fullSyncFromTheDrawerFillsTheCache() throws Exception {
        MainActivity main = returningHome();
        ((ListView) main.findViewById(R.id.drawer_listview)).performItemClick(null, 1, 1);
        await(() -> !Crawler.inProgress() && !"Never".equals(Crawler.GetLastCrawl(main)));
        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
        assertEquals(4, DatabaseUtils.queryNumEntries(db, "Form_Definition"));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "QR_Data"));
        // the files the user's records name (plan image, manual) are downloaded and kept for the user
        for (long id = 0; shadowOf((DownloadManager) main.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id) != null; id++) {
            DownloadTest.download(id);
        }
        ArrayList<String> kept = new ArrayList<>();
        try (Cursor rows = db.rawQuery("SELECT UUID FROM File JOIN User_Sync_File ON File_ID = UUID WHERE User_ID = ?"
                + " AND Is_Sync_File = 1 AND Local_Path IS NOT NULL ORDER BY UUID", new String[]{USER_ID})) {
            while (rows.moveToNext()) {
                kept.add(rows.getString(0));
            }
        }
        assertEquals(List.of("7b1e5c3a-9d42-4f8e-a6b0-3c2d1e0f9a58", "8e4a6c2b-1d3f-4a5b-9c7d-0e1f2a3b4c5d"), kept);

        // a sync the server refuses after a new session is no sync: the files and the last sync time stay
        long synced = Crawler.GetLastCrawlMills(main);
        mySession.server.failNext("crawl", 1, 401);
        mySession.server.failNext("crawl", 1, 500);
        ((ListView) main.findViewById(R.id.drawer_listview)).performItemClick(null, 1, 1);
        await(() -> mySession.server.received("crawl").size() == 3 && !Crawler.inProgress());
        assertEquals(synced, Crawler.GetLastCrawlMills(main));
        assertEquals(2, DatabaseUtils.queryNumEntries(db, "File", "Is_Sync_File = 1"));
    }

    @Test
    public void aBackgroundThatFailedToDownloadIsFetchedAgain() throws Exception {
        mySession.server.failNext("image", 1, 500);
        home();
        awaitIdle();
        MainActivity main = home();
        awaitIdle();
        // no blank image is kept for the failed download, and the next screen shows the image
        assertEquals(0, DatabaseUtils.queryNumEntries(USQApplication.getOpenHelper().getReadableDatabase(), "Background_image", "Image = ''"));
        assertNotNull(((BitmapDrawable) ((ImageView) main.findViewById(R.id.layoutRootImage)).getDrawable()).getBitmap());
    }

    @Test
    public void aRecordOneCharacterPastAMillionIsReadWhole() {
        String data = "{\"v\":\"" + "x".repeat(999993) + "\"}";
        USQApplication.getDataCache().addData(data, HOME_FORM, USER_ID, USQApplication.getOpenHelper().getWritableDatabase());
        assertEquals(data, USQApplication.getDataCache().RetrieveData(HOME_FORM, USER_ID));
    }

    @Test
    public void quickRefreshDropsTheCacheAndCrawlsAgain() throws Exception {
        MainActivity main = returningHome();
        USQApplication.getDataCache().addForm("{}", "dropped-form", USQApplication.getOpenHelper().getWritableDatabase());
        // offline the crawl cannot reload the cache, so it is kept
        ConnectionUtils.setOfflineModeActive(true);
        main.findViewById(R.id.activityHomeRightIcon).performClick();
        await(() -> !Crawler.inProgress());
        assertNotNull(USQApplication.getDataCache().RetrieveForm(HOME_FORM));
        ConnectionUtils.setOfflineModeActive(false);
        main.findViewById(R.id.activityHomeRightIcon).performClick();
        await(() -> !Crawler.inProgress());
        assertEquals(HOME_FORM, mySession.server.received("crawl").get(0).query().get("form"));
        assertNull(USQApplication.getDataCache().RetrieveForm("dropped-form"));
        assertNotNull(USQApplication.getDataCache().RetrieveForm(HOME_FORM));
    }

    @Test
    public void theOfflineEntrySwitchesWorkingOffline() throws Exception {
        MainActivity main = returningHome();
        ListView drawer = main.findViewById(R.id.drawer_listview);
        View row = drawer.getAdapter().getView(0, null, drawer);
        // the entry's words are in a text font, not the icon font of its icon
        assertNotSame(USQApplication.getFont("applicationIcon.ttf"), ((TextView) row.findViewById(R.id.menuText)).getTypeface());
        // the entry is on the licensed drawer only (position 6): its listener is called directly
        drawer.getOnItemClickListener().onItemClick(drawer, row, 6, 6);
        assertFalse(ConnectionUtils.isConnectionAvailable());
        assertEquals(main.getString(R.string.go_online), ((TextView) row.findViewById(R.id.menuText)).getText().toString());
        drawer.getOnItemClickListener().onItemClick(drawer, row, 6, 6);
        assertTrue(ConnectionUtils.isConnectionAvailable());
    }

    /** The home screen of a user signed in for the first time (it crawls first). */
    static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitForm(main);
        return main;
    }

    /** The home screen of a user who synced before. */
    static MainActivity returningHome() {
        RuntimeEnvironment.getApplication().getSharedPreferences("crawler", Context.MODE_PRIVATE).edit()
                .putLong(Crawler.getLastCrawlTimeKey(), 1).commit();
        return home();
    }

    static boolean shows(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    /** Taps the view showing the text, or the nearest of its parents that takes taps. */
    static void click(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        View view = found.get(0);
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }
}
