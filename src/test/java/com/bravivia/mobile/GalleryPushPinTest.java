/*
 * Drives the MultiImageCapture control end to end in Robolectric. A form opens
 * MultiImageCaptureGallery with the intent the form started, and the gallery in turn starts
 * PushPinActivity, a picker, a viewer or the camera. Each result is fed back by hand with
 * receiveResult. The first test pins a cached photo, checks its Pushpin_Points row, caps picked
 * images at MaxImageCount and checks form validity against MinImageCount. The second test uses a
 * cached video with video mode on, and checks that cancelled captures add nothing.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.GridView;

import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.data.UssFileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * J29: a pin placed on a gallery image is kept under the ids of the form it was placed from, and
 * pictures picked from the gallery are kept only up to its limit, counting the images it holds;
 * a video opens in the viewer, and a cancelled capture adds nothing.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryPushPinTest extends ServerTest {
    /**
     * The control binds its images to Photos, allows pins, and accepts from 1 to 3 images; single
     * quotes stand for JSON double quotes.
     */
    private static final String FORM = "{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'MultiImageCapture','bindings':[{'Output':'Photos'},{'AllowPushpin':'static:True'},{'MaxImageCount':'static:3'},{'MinImageCount':'static:1'}]}]}]}";
    /**
     * Photos holds a JSON string with an array of one id, photo1, so the gallery opens holding one
     * image; formID f1 and context root are what the pin row must carry.
     */
    private static final String FORM_DATA = "{'dataID':'d1','formID':'f1','currentContextId':'root','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'Photos','value':'[\\\"photo1\\\"]'}]}]}";

    @Test
    public void pinIsKeptUnderTheFormsIds() throws Exception {
        // External storage holds the app's external files, as on a device
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath().resolve("../../../..").normalize());
        // A 200x150 grey PNG in the app's pictures folder gives the pin view a real image, whose
        // centre is (100, 75) in source pixels.
        File photo = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "photo1.png");
        Bitmap image = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.GRAY);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Registers the file under the id photo1, the id the form data names, so the gallery can
        // resolve it to this path.
        UssFileUtils.AddFileToCache(photo.getPath(), "photo1", RuntimeEnvironment.getApplication());
        SubFormActivity form = MarkupSignatureTest.openForm(FORM, FormData.load(FORM_DATA.replace('\'', '"')));

        // The intent the form started is kept, because results are later delivered back to the
        // form with that same intent.
        ShadowActivity.IntentForResult opened = MarkupSignatureTest.openFromControl(form);
        MultiImageCaptureGallery gallery = Robolectric.buildActivity(MultiImageCaptureGallery.class, opened.intent).setup().get();
        GridView grid = gallery.findViewById(R.id.gridview);
        // With one image held, the last grid position is that photo; clicking it starts
        // PushPinActivity for it.
        grid.performItemClick(null, grid.getAdapter().getCount() - 1, 0);
        PushPinActivity pushPin = Robolectric.buildActivity(PushPinActivity.class, shadowOf(gallery).getNextStartedActivityForResult().intent).setup().get();
        PinView pinView = pushPin.findViewById(54564);
        MarkupSignatureTest.show(pinView);
        // Maps the image centre (100, 75), half of 200 by 150, to view coordinates, so the tap
        // lands on the image at whatever scale it is shown.
        PointF middle = pinView.sourceToViewCoord(100, 75);
        long time = SystemClock.uptimeMillis();
        // A down and an up at the same point 50 ms apart make a tap, which places a pin.
        pinView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, middle.x, middle.y, 0));
        pinView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, middle.x, middle.y, 0));

        // The pin row for photo1 must carry the form id f1 and context id root taken from
        // FORM_DATA.
        try (Cursor pins = USQApplication.getOpenHelper().getReadableDatabase().query("Pushpin_Points", new String[] {"Form_OID", "Context_OID"}, "Image_OID = ?", new String[] {"photo1"}, null, null, null)) {
            assertTrue(pins.moveToFirst());
            assertEquals("f1", pins.getString(0));
            assertEquals("root", pins.getString(1));
        }

        // with a limit of 3 and one photo held, of three pictures picked from the gallery two are kept
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Position 1 starts the picker; the result below hands back the same file three times as
        // clip items.
        grid.performItemClick(null, 1, 0);
        ClipData picks = ClipData.newRawUri(null, Uri.fromFile(photo));
        picks.addItem(new ClipData.Item(Uri.fromFile(photo)));
        picks.addItem(new ClipData.Item(Uri.fromFile(photo)));
        Intent picked = new Intent();
        picked.setClipData(picks);
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked);
        gallery.onBackPressed();
        // One held plus three picked would make 4; with MaxImageCount 3 only two are kept, so 3 is
        // reported.
        assertEquals(3, shadowOf(gallery).getResultIntent().getIntExtra(MultiImageCaptureGallery.RESULT_KEY_NUM_IMAGES, 0));

        // a gallery closed with no result changes nothing; one left with no image is short of the minimum of 1
        assertTrue(form.isFormValid());
        // A cancelled result with no data leaves the form's one photo in place, so the form stays
        // valid.
        shadowOf(form).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
        // An OK result reporting 0 images drops the count below MinImageCount 1.
        shadowOf(form).receiveResult(opened.intent, Activity.RESULT_OK, new Intent().putExtra(MultiImageCaptureGallery.RESULT_KEY_NUM_IMAGES, 0));
        // Runs what the results posted to the main looper before validity is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(form.isFormValid());
    }

    @Test
    public void aVideoOpensInTheViewerAndCancelledCapturesLeaveNothing() throws Exception {
        new PhotoCaptureTest().forgetFileProviderRoots();
        // Four levels up from the app's external files folder is the storage root, so that folder
        // lies inside external storage.
        ShadowEnvironment.setExternalStorageDirectory(RuntimeEnvironment.getApplication().getExternalFilesDir(null).toPath().resolve("../../../..").normalize());
        // a recorded video the grid cannot make a thumbnail of
        File clip = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "clip1.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        }
        UssFileUtils.AddFileToCache(clip.getPath(), "clip1", RuntimeEnvironment.getApplication());
        // The same form, with clip1 in place of photo1 in the Photos array.
        SubFormActivity form = MarkupSignatureTest.openForm(FORM, FormData.load(FORM_DATA.replace("photo1", "clip1").replace('\'', '"')));
        // Video mode is switched on by an extra added to the intent the form started.
        Intent opened = MarkupSignatureTest.openFromControl(form).intent.putExtra(MultiImageCaptureGallery.MODE_ALLOW_VIDEO, true);
        MultiImageCaptureGallery gallery = Robolectric.buildActivity(MultiImageCaptureGallery.class, opened).setup().get();
        GridView grid = gallery.findViewById(R.id.gridview);
        // With video mode on, position 3 is the held clip and position 2 starts a video capture.
        grid.performItemClick(null, 3, 0);
        // The viewer intent must grant read access to the clip's URI, or the activity it opens
        // could not read the file.
        assertTrue((shadowOf(gallery).getNextStartedActivityForResult().intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        // a video capture the user cancels adds nothing
        grid.performItemClick(null, 2, 0);
        shadowOf(gallery).receiveResult(shadowOf(gallery).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        gallery.onBackPressed();
        // The cancelled capture added no item, so the count is still the one clip.
        assertEquals(1, shadowOf(gallery).getResultIntent().getIntExtra(MultiImageCaptureGallery.RESULT_KEY_NUM_IMAGES, 0));

        // an empty gallery opens the camera once; cancelled, it is not opened again when the screen turns
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The copied intent keeps the form's extras but replaces the ids with an empty array and
        // turns video off.
        ActivityController<MultiImageCaptureGallery> empty = Robolectric.buildActivity(MultiImageCaptureGallery.class,
                new Intent(opened).putExtra(MultiImageCaptureGallery.REQUEST_KEY_IMAGE_ID_ARRAY, new String[0]).putExtra(MultiImageCaptureGallery.MODE_ALLOW_VIDEO, false)).setup();
        // Cancels the camera request that setup started for the empty gallery.
        shadowOf(empty.get()).receiveResult(shadowOf(empty.get()).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // recreate rebuilds the activity from its saved state, as a screen turn does; no new
        // request may be started.
        assertNull(shadowOf(empty.recreate().get()).getNextStartedActivityForResult());
    }
}
