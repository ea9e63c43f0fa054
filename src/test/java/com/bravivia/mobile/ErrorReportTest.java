package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;

import com.bravivia.mobile.data.Queue;

import org.junit.Test;

/** J05: a crash on any thread is kept as an error report and sent to the site's error log when the queue next runs. */
public class ErrorReportTest extends ServerTest {
    @Test
    public void aCrashReachesTheSitesErrorLog() throws Exception {
        mySession = new ServerSession(true);
        Thread crash = new Thread(() -> {
            throw new IllegalStateException("Pump 4 jammed");
        });
        crash.start();
        crash.join();

        Queue.reprocessItems(app());
        mySession.runQueue();
        await(() -> mySession.server.received("logerror").stream().anyMatch(e -> e.text().contains("Pump 4 jammed")));
        assertEquals(0, DatabaseUtils.queryNumEntries(USQApplication.getOpenHelper().getReadableDatabase(), "Error_Item"));
    }
}
