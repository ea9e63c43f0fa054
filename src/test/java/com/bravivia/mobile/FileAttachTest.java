package com.bravivia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.Button;

import com.bravivia.stubserver.StubServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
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
        File picked = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "survey.pdf");
        picked.getParentFile().mkdirs();
        byte[] content = "%PDF-1.4 site survey".getBytes(StandardCharsets.UTF_8);
        Files.write(picked.toPath(), content);
        FormActivity form = FormScreen.openInspection();
        Button select = FormScreen.first(FormScreen.field(form.findViewById(R.id.layoutRoot), "Attach a file"), Button.class);

        select.performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
        Intent getContent = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, getContent.getAction());
        shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        ServerSession.settle(300);
        assertEquals("survey.pdf", select.getText().toString());

        FormScreen.submit(form);
        mySession.runQueue();

        StubServer.Exchange upload = mySession.server.received("fileaccept").get(0);
        assertEquals("survey.pdf", upload.query().get("filename"));
        assertArrayEquals(content, upload.body());
        assertEquals(upload.query().get("ID"), FormScreen.saved(mySession.server, "attachment"));
    }
}
