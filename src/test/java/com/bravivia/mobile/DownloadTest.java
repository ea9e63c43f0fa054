/*
 * Tests of a document link's download, run against the stub server. openInspection signs in and
 * opens the inspection form, and a tap on the link enqueues a request with the shadow
 * DownloadManager. The static download method then does the system's part: it fetches the
 * request's URI with the request's headers into its destination, marks the request successful,
 * broadcasts completion and runs the main looper. The File table row for the manual is read by
 * UUID: its Download_ID after the tap, and its Local_Path after download returns.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.util.Pair;
import android.widget.Button;

import com.bravivia.mobile.JsonObjects.FormData;

import org.apache.commons.io.FileUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

/** J37 and J06: a document link downloads its file, which is recorded in the File table and handed to the link when done. */
public class DownloadTest extends ServerTest {
    /**
     * The manual's UUID is the File table key and also the stub server's file name,
     * stubs/server/data/files/<UUID>.txt, which the downloaded bytes are compared against.
     */
    private static final String MANUAL = "8e4a6c2b-1d3f-4a5b-9c7d-0e1f2a3b4c5d";

    @Test
    public void aDocumentLinkDownloadsItsFileAndOpensIt() throws Exception {
        FormActivity form = openInspection();

        // The tap has to come first, because the query that follows reads the Download_ID that the
        // tap writes to the manual's File row.
        form.findViewById(R.id.downloadLinkLayout).performClick();
        long downloadID;
        try (Cursor row = USQApplication.getOpenHelper().getReadableDatabase().rawQuery("SELECT Download_ID FROM File WHERE UUID = ?", new String[]{MANUAL})) {
            row.moveToFirst();
            downloadID = row.getLong(0);
        }
        // Local_Path is checked only after download returns, so it is compared with the
        // destination of a download that has finished and been broadcast.
        ShadowDownloadManager.ShadowRequest request = download(downloadID);
        try (Cursor row = USQApplication.getOpenHelper().getReadableDatabase().rawQuery("SELECT Local_Path FROM File WHERE UUID = ?", new String[]{MANUAL})) {
            row.moveToFirst();
            assertEquals(request.getDestination().toString(), row.getString(0));
        }
        // The check is byte for byte, between the stub server's source file and what download
        // copied to the request's destination.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/files/" + MANUAL + ".txt")), FileUtils.readFileToByteArray(new File(request.getDestination().getPath())));
        // no viewer on this device: the link, handed the file, says so
        assertNotNull(form.getFragmentManager().findFragmentByTag("notAvailableDialog"));
    }

    /** A link with no document bound: a tap does nothing. */
    @Test
    public void aLinkWithNoDocumentDoesNothing() {
        // The root context has an empty bindings array, so the DownloadLink has no document bound
        // to it.
        SubFormActivity form = MarkupSignatureTest.openForm("{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'DownloadLink'}]}]}",
                FormData.load("{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[]}]}".replace('\'', '"')));
        form.findViewById(R.id.downloadLinkLayout).performClick();
        // Doing nothing is proved by the absence of any toast after the tap.
        assertNull(ShadowToast.getLatestToast());
    }

    /** The Markup control on the same form opens once its server image has landed. */
    @Test
    public void aMarkupControlOpensOnceItsImageLands() throws Exception {
        FormActivity form = openInspection();
        // Walks request IDs upward from 1 and completes each one, stopping at the first ID the
        // shadow DownloadManager has no request for. So every download the form enqueued under
        // consecutive IDs lands, including the Markup control's image.
        for (long id = 1; shadowOf((DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(id) != null; id++) {
            download(id);
        }
        boolean markupOpens = false;
        // The |= keeps markupOpens true once any button captioned btn_add_markup is found enabled,
        // whatever order the buttons come in.
        for (Button button : MasterDetailRecordTest.findAll(form.findViewById(R.id.layoutRoot), Button.class)) {
            markupOpens |= button.getText().toString().equals(form.getString(R.string.btn_add_markup)) && button.isEnabled();
        }
        assertTrue(markupOpens);
    }

    /** Opens the server's inspection form, signed in. */
    private FormActivity openInspection() throws Exception {
        // as on a device, the app's external files lie under external storage (the FileProvider's root)
        ShadowEnvironment.setExternalStorageDirectory(app().getExternalFilesDir(null).getParentFile().getParentFile().getParentFile().toPath());
        mySession = new ServerSession(true);
        // Unlike FormScreen.openInspection, no isaction, islocalaction or action_id extras are
        // added, so the same form ID opens for the USER_ID record without the action extras.
        Intent open = new Intent(app(), FormActivity.class).putExtra("form_id", "0c6f2d8a-51e3-4b7a-9d24-8e1f3a5b6c70").putExtra("data_id", USER_ID);
        return FormScreenTest.open(open);
    }

    /** The system's part: fetches the request as enqueued, then reports it done. */
    static ShadowDownloadManager.ShadowRequest download(long downloadID) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The inner shadowOf gives the shadow manager, which returns the enqueued request; the
        // outer shadowOf turns that request into its shadow, which exposes the URI, headers and
        // destination.
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(downloads).getRequest(downloadID));
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
        // Each header of the enqueued request is copied to the connection, so the stub server
        // receives the same request the app enqueued.
        for (Pair<String, String> header : request.getRequestHeaders()) {
            connection.setRequestProperty(header.first, header.second);
        }
        File target = new File(request.getDestination().getPath());
        FileUtils.copyInputStreamToFile(connection.getInputStream(), target);
        // The status is set before the broadcast, so a receiver that looks up the request sees it
        // as successful.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, downloadID));
        // Idling the main looper lets the app's completion receiver run before the caller asserts
        // on the File table or the form.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }
}
