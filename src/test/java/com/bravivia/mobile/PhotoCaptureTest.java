package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.data.UssFileUtils;
import com.bravivia.stubserver.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Map;

/**
 * J33: a photo taken through the ImageCapture control is kept in the file cache, whether the camera
 * answers with no data or with the URI it was given, uploaded on submit scaled to the form's long
 * edge and named by its title prefix, and the record names it by its ID; a retake replaces it.
 */
public class PhotoCaptureTest extends ServerTest {
    /** FileProvider keeps the storage folders of the first test that used it: each test starts afresh. */
    @Before
    @After
    public void forgetFileProviderRoots() throws Exception {
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @Test
    public void photoIsUploadedScaledAndNamedOnSubmit() throws Exception {
        // the camera writes its picture where it was asked to and returns an Intent with no data
        FormActivity form = takePhoto(false);

        FormScreen.submit(form);
        mySession.runQueue();

        StubServer.Exchange upload = mySession.server.received("fileaccept").get(0);
        assertTrue(upload.query().get("filename"), upload.query().get("filename").matches("Entrance \\d\\d-\\d\\d-\\d{4} \\d\\d-\\d\\d-\\d\\d\\.jpg"));
        Bitmap uploaded = BitmapFactory.decodeByteArray(upload.body(), 0, upload.body().length);
        assertEquals(1024, uploaded.getWidth());
        assertEquals(768, uploaded.getHeight());
        assertEquals(upload.query().get("ID"), FormScreen.saved(mySession.server, "photo"));
    }

    @Test
    public void photoAnsweredWithItsOutputUriIsKept() throws Exception {
        takePhoto(true);
    }

    @Test
    public void retakenPhotoIsTheOneShownAndUploaded() throws Exception {
        FormActivity form = takePhoto(false);
        // the retake, portrait, the camera keeps in the media store and answers with its media URI
        Uri media = portraitInMediaStore(form);
        View field = FormScreen.field(form.findViewById(R.id.layoutRoot), "Photo of the entrance");
        FormScreen.first(field, Button.class).performClick();
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(media));
        Bitmap thumbnail = ((BitmapDrawable) FormScreen.first(field, ImageView.class).getDrawable()).getBitmap();
        assertTrue(thumbnail.getHeight() > thumbnail.getWidth());

        FormScreen.submit(form);
        mySession.runQueue();

        StubServer.Exchange upload = mySession.server.received("fileaccept").get(0);
        Bitmap uploaded = BitmapFactory.decodeByteArray(upload.body(), 0, upload.body().length);
        assertEquals(768, uploaded.getWidth());
        assertEquals(1024, uploaded.getHeight());
    }

    @Test
    public void photoAnsweredWhileTheFormReloadsIsTakenOnce() throws Exception {
        FormActivity form = takePhoto(false);
        Uri media = portraitInMediaStore(form);
        FormScreen.first(FormScreen.field(form.findViewById(R.id.layoutRoot), "Photo of the entrance"), Button.class).performClick();
        ShadowActivity.IntentForResult capture = shadowOf(form).getNextStartedActivityForResult();
        // the camera answers while the form reloads (as on Retry): the photo is taken once it is loaded
        form.reloadForm(true);
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, new Intent().setData(media));
        awaitForm(form);
        assertNotNull(form.getFormData().getRootContext().getValue("photo"));
        // and not again by the next load, after Clear
        shadowOf(form).clickMenuItem(R.id.action_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        awaitForm(form);
        assertNull(form.getFormData().getRootContext().getValue("photo"));
    }

    /** A record's photo with no file on this device: a new one is taken under its ID. */
    @Test
    public void photoNotOnThisDeviceCanBeTakenAgain() {
        addCamera();
        String elsewhere = "3f9d2b7e-6a15-4c48-8e0d-1b2a3c4d5e6f";
        SubFormActivity form = MarkupSignatureTest.openForm("{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'ImageCapture','bindings':[{'Output':'photo'}]}]}]}",
                FormData.load(("{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'photo','value':'" + elsewhere + "'}]}]}").replace('\'', '"')));
        FormScreen.first(form.findViewById(R.id.layoutRoot), Button.class).performClick();
        Uri output = shadowOf(form).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(elsewhere + ".jpg", output.getLastPathSegment());
    }

    /** Takes a photo through the inspection form's ImageCapture; the camera may answer with the URI it was given as the result's data. */
    private FormActivity takePhoto(boolean answersWithOutputUri) throws Exception {
        mySession = new ServerSession(true);
        addCamera();
        FormActivity form = FormScreen.openInspection();

        Button button = FormScreen.first(FormScreen.field(form.findViewById(R.id.layoutRoot), "Photo of the entrance"), Button.class);
        assertEquals("Take photo", button.getText().toString());
        button.performClick();
        ShadowActivity.IntentForResult capture = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (OutputStream out = form.getContentResolver().openOutputStream(output)) {
            Bitmap.createBitmap(2048, 1536, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(capture.intent, Activity.RESULT_OK, answersWithOutputUri ? new Intent().setData(output) : new Intent());
        assertNotNull(UssFileUtils.getFileLocation(form.getFormData().getRootContext().getValue("photo")));
        return form;
    }

    private static void addCamera() {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "camera.Capture";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // as on a device, the public folders lie in external storage
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
    }

    /** A portrait photo, as a camera that keeps it in the media store writes it, and its media URI. */
    private static Uri portraitInMediaStore(Activity form) throws Exception {
        Uri media = form.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new ContentValues());
        try (OutputStream out = form.getContentResolver().openOutputStream(media)) {
            Bitmap.createBitmap(1536, 2048, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return media;
    }
}
