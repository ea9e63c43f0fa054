/*
 * Checks LocalDB's upgrade path by rolling a fresh database back. The tables and columns of later
 * versions are dropped and the version is set to 8. A new helper then reopens the file, so the
 * upgrade runs.
 */
package com.bravivia.mobile;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.bravivia.mobile.data.LocalDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** LocalDB's upgrades: a version 8 database gets every table and column that versions 9 to 17 added. */
@RunWith(RobolectricTestRunner.class)
public class LocalDBUpgradeTest {
    private static final String[] ADDED_TABLES = { "User_Sync_File", "Background_image", "Pushpin_Points", "Markup", "Culture_Info",
            "Workflow_Version", "Downloaded_Files", "MultiSelect_Decision", "Mobile_Message", "Pim_Version", "Image_Exif_Data", "Stored_Mobile_Usage" };

    @Test
    public void aVersion8DatabaseIsUpgradedWhole() {
        LocalDB helper = new LocalDB(RuntimeEnvironment.getApplication());
        SQLiteDatabase db = helper.getWritableDatabase();
        for (String table : ADDED_TABLES) {
            db.execSQL("DROP TABLE " + table);
        }
        db.execSQL("ALTER TABLE File DROP COLUMN Markup_ID");
        db.execSQL("ALTER TABLE File DROP COLUMN Is_Sync_File");
        db.execSQL("ALTER TABLE Queue_Batch DROP COLUMN Deleted");
        db.setVersion(8);
        // Closing lets the next helper open the file afresh and see version 8, which starts the
        // upgrade.
        helper.close();

        db = new LocalDB(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String table : ADDED_TABLES) {
            // The count is unused; the query throws if the table is missing, which fails the test.
            DatabaseUtils.queryNumEntries(db, table);
        }
        // This query compiles only if all three columns exist again, and the cursor is closed at
        // once.
        db.rawQuery("SELECT f.Markup_ID, f.Is_Sync_File, b.Deleted FROM File f, Queue_Batch b", null).close();
    }
}
