package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Files;

/** J15: at start the app takes over a legacy database left on the storage root, and the outstanding files beside it. */
public class ImportTest extends ServerTest {
    @Test
    public void aLegacyDatabaseAndItsFilesAreImported() throws Exception {
        mySession = new ServerSession(false);
        // the legacy install's database: a cached form and a file waiting for its upload
        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        USQApplication.getDataCache().addForm("{}", "legacy-form", db);
        db.execSQL("INSERT INTO File (UUID) VALUES (?)", new Object[]{"9f8e7d6c-0000-4000-8000-000000000001"});
        File legacy = new File(db.getPath());
        USQApplication.destroyOpenHelper();
        File root = Environment.getExternalStorageDirectory();
        Files.move(legacy.toPath(), new File(root, "usq.sqlite").toPath());
        File outstanding = new File(root, "USS Outstanding File Uploads/9f8e7d6c-0000-4000-8000-000000000001.jpg");
        outstanding.getParentFile().mkdirs();
        outstanding.createNewFile();

        Robolectric.buildActivity(MainActivity.class).create();
        db = USQApplication.getOpenHelper().getReadableDatabase();
        assertEquals(1, DatabaseUtils.queryNumEntries(db, "Form_Definition", "Form_ID = ?", new String[]{"legacy-form"}));
        assertEquals(outstanding.getPath(), DatabaseUtils.stringForQuery(db, "SELECT Local_Path FROM File", null));
        assertTrue(new File(root, "usq.sqlite.imported").exists());
    }
}
