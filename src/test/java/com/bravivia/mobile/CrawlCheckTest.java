package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import com.bravivia.mobile.data.Crawler;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

/** Crawler's stats check: a crawl short of what its stats announce, or of malformed data, is no sync (no last-sync time) and says so. */
public class CrawlCheckTest extends ServerTest {
    @Test
    public void aCrawlShortOfItsStatsIsNotASync() throws Exception {
        // a server whose quick-nav entry names no record: announced in the stats, never stored
        File data = Files.createTempDirectory("stub-data").toFile();
        FileUtils.copyDirectory(new File(System.getProperty("stubserver.data")), data);
        FileUtils.writeStringToFile(new File(data, "quicknav.json"), "[{\"formid\": \"" + FormScreenTest.SITE + "\", \"name\": \"No record\"}]", "UTF-8");
        String shipped = System.setProperty("stubserver.data", data.getPath());
        try {
            mySession = new ServerSession(true);
        } finally {
            System.setProperty("stubserver.data", shipped);
        }

        MainActivity main = HomeScreenTest.home();
        assertEquals("Never", Crawler.GetLastCrawl(main));
        assertEquals(main.getString(R.string.sync_error_default), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void aCrawlOfMalformedDataIsNoSync() throws Exception {
        mySession = new ServerSession(true);
        mySession.server.setCrawlReply("[{\"type\": \"form\", \"ID\": \"read-first\"}, {\"type\": \"form\", \"ID\": }]");
        MainActivity main = HomeScreenTest.home();
        assertEquals("Never", Crawler.GetLastCrawl(main));
        // nor is what it read before the fault kept
        assertNull(USQApplication.getDataCache().RetrieveForm("read-first"));
    }
}
