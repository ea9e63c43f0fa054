/*
 * Tests of the FileUpload control against the stub server and Robolectric's content resolver. The
 * pick helper writes survey.pdf under Downloads, taps the control's button and checks that a
 * chooser wraps ACTION_GET_CONTENT. It then returns the file's URI as the chooser's result and
 * waits until the control shows the name. The tests check the upload on submit, choosing again a
 * file that is missing on this device, and that a file that cannot be read is not taken.
 * Unreadable is a provider that names files but opens none.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.widget.Button;

import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * J34: a file picked through the FileUpload control is shown by name, uploaded on submit, and the
 * record names it by its ID.
 */
public class FileAttachTest extends ServerTest {
    @Test
    public void pickedFileIsUploadedOnSubmit() throws Exception {
        mySession = new ServerSession(true);
        // These bytes are written to survey.pdf, and the upload's body must match them exactly.
        byte[] content = "%PDF-1.4 site survey".getBytes(StandardCharsets.UTF_8);
        FormActivity form = FormScreen.openInspection();
        pick(form, FormScreen.first(FormScreen.field(form.findViewById(R.id.layoutRoot), "Attach a file"), Button.class), content);

        // The upload reaches the server only when runQueue processes the items that the submit
        // queued.
        FormScreen.submit(form);
        mySession.runQueue();

        // The first fileaccept exchange carries the file's name and its ID in the query and its
        // bytes in the body. The record's attachment value must equal that ID.
        StubServer.Exchange upload = mySession.server.received("fileaccept").get(0);
        assertEquals("survey.pdf", upload.query().get("filename"));
        assertArrayEquals(content, upload.body());
        assertEquals(upload.query().get("ID"), FormScreen.saved(mySession.server, "attachment"));
    }

    /** A record's file uploaded from another device has no file here: the control offers to choose one, and takes it. */
    @Test
    public void fileNotOnThisDeviceCanBeChosenAgain() throws Exception {
        String uploadedElsewhere = "8e4a6c2b-1d3f-4a5b-9c7d-0e1f2a3b4c5d";
        FormData formData = FormData.load(("{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'File','value':'"
                + uploadedElsewhere + "'}]}]}").replace('\'', '"'));
        SubFormActivity form = MarkupSignatureTest.openForm("{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':["
                + "{'type':'FileUpload','bindings':[{'SelectedItem':'File'}]}]}]}", formData);
        Button select = FormScreen.first(form.findViewById(R.id.layoutRoot), Button.class);
        // With the bound file absent here, the control's button reads "Select file".
        assertEquals("Select file", select.getText().toString());

        pick(form, select, new byte[] { 1 });
        // After the pick, the bound value no longer holds the ID of the file uploaded elsewhere.
        assertNotEquals(uploadedElsewhere, formData.getRootContext().getValue("File"));
    }

    /** A picked file the provider cannot open, or that fails midway, is not taken: nothing is cached or bound. */
    @Test
    public void fileThatCannotBeReadIsNotTaken() throws Exception {
        // The File binding has no value, so the final check expects it to stay null.
        FormData formData = FormData.load("{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'File'}]}]}".replace('\'', '"'));
        SubFormActivity form = MarkupSignatureTest.openForm("{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':["
                + "{'type':'FileUpload','bindings':[{'SelectedItem':'File'}]}]}]}", formData);
        // Registers Unreadable under the authority "unreadable", which is the authority of the
        // URIs handed to the control below.
        Robolectric.setupContentProvider(Unreadable.class, "unreadable");
        // The stream returns 'x' while the counter is below 10, so ten reads succeed, and the
        // eleventh read throws, a copy that fails midway.
        shadowOf(form.getContentResolver()).registerInputStream(Uri.parse("content://unreadable/broken.pdf"), new InputStream() {
            int myRead;
            public int read() throws IOException {
                if (myRead++ < 10) return 'x';
                throw new IOException("connection lost");
            }
        });
        // none.pdf has no registered stream; broken.pdf gets the stream that fails after ten
        // bytes.
        for (String picked : new String[] { "none.pdf", "broken.pdf" }) {
            FormScreen.first(form.findViewById(R.id.layoutRoot), Button.class).performClick();
            // The request code is taken from the started chooser, so the result below is matched
            // to the control that asked for it.
            int requestCode = shadowOf(form).getNextStartedActivityForResult().requestCode;
            // The result is delivered on its own daemon thread and joined with a 20 second limit,
            // so a copy that never ends fails the assertion instead of hanging the test, and the
            // thread cannot keep the JVM alive.
            Thread result = new Thread(() -> form.onActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://unreadable/" + picked))));
            result.setDaemon(true);
            result.start();
            result.join(20000);
            assertFalse("the copy of " + picked + " never ends", result.isAlive());
            // No copy under the picked name may be left in the app's Documents directory.
            assertFalse(new File(form.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), picked).exists());
        }
        assertNull(formData.getRootContext().getValue("File"));
    }

    /** Names each file by its last path segment; opens none. */
    public static class Unreadable extends ContentProvider {
        /**
         * A row holding DISPLAY_NAME is added only when the projection is null; with any
         * projection given, the cursor comes back empty.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            if (projection == null) cursor.addRow(new Object[] { uri.getLastPathSegment() });
            return cursor;
        }

        /**
         * Returning null gives no file descriptor for any URI.
         */
        public ParcelFileDescriptor openFile(Uri uri, String mode) {
            return null;
        }

        /**
         * The remaining methods only satisfy ContentProvider's abstract members; onCreate reports
         * success so the provider can be set up.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
    }

    /** Picks a file (survey.pdf) through the control's chooser; the control shows its name. */
    private static void pick(Activity form, Button select, byte[] content) throws Exception {
        // The parent directory is created first, because Files.write fails if Downloads does not
        // exist yet.
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "survey.pdf");
        picked.getParentFile().mkdirs();
        Files.write(picked.toPath(), content);
        select.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
        // The control starts a chooser, and the ACTION_GET_CONTENT intent it asks for travels
        // inside it as EXTRA_INTENT.
        Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        // The result is sent against the chooser intent itself, carrying a file URI to survey.pdf.
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The copy and the caption update finish asynchronously, so the test waits for idle before
        // reading the button text.
        awaitIdle();
        assertEquals("survey.pdf", select.getText().toString());
    }
}
