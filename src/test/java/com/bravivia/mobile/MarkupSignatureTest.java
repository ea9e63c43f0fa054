/*
 * Drives a signature round trip through the Markup control. openForm builds a SubFormActivity over
 * a one-control form, and openFromControl clicks that control's button and captures the intent it
 * starts. swipe draws a stroke once show has let the image load, and the save's result is handed
 * back to the form with receiveResult. The test reads the Markup row by the Output OID the form
 * then holds, reopens and clears the signature, and signs once more. The MasterDetail and PushPin
 * tests reuse the static helpers openForm and show.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.widget.Button;

import com.bravivia.mobile.JsonObjects.FormData;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileInputStream;

/**
 * J30: a signature drawn in MarkupActivity over the Markup control's blank canvas is saved as the
 * Markup row's SVG and JPEG and becomes the control's Output; clearing it again clears the Output.
 * The screen is xhdpi, so the view shows the canvas at twice its pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class MarkupSignatureTest extends ServerTest {
    /**
     * Single quotes keep the JSON readable inside Java strings and are swapped for double quotes
     * before parsing. The Markup's Output binds to the root's Signature value.
     */
    private static final String FORM = "{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'Markup','bindings':[{'Output':'Signature'}]}]}]}";
    /**
     * One root context whose Signature value is empty, so the Markup opens on its blank canvas.
     */
    private static final String FORM_DATA = "{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'Signature','value':''}]}]}";

    @Test
    public void signatureIsSavedAndCleared() throws Exception {
        FormData formData = FormData.load(FORM_DATA.replace('\'', '"'));
        SubFormActivity form = openForm(FORM, formData);

        // The form only records the start, so MarkupActivity is built by hand from the recorded
        // intent; Robolectric does not launch started activities itself.
        ShadowActivity.IntentForResult opened = openFromControl(form);
        MarkupActivity markup = Robolectric.buildActivity(MarkupActivity.class, opened.intent).setup().get();
        // The stroke crosses the middle of the canvas, which the pixel check on the saved JPEG
        // relies on.
        swipe(markup.findViewById(54564));
        shadowOf(markup).clickMenuItem(R.id.action_markup_save);
        // Replaying the save's result code and intent into the form is what sets Signature;
        // without it the query below has no OID to match.
        shadowOf(form).receiveResult(opened.intent, shadowOf(markup).getResultCode(), shadowOf(markup).getResultIntent());

        // The Output value is the OID of the saved Markup row, so it keys the query.
        String outputOid = formData.getRootContext().getValue("Signature");
        try (Cursor row = USQApplication.getOpenHelper().getReadableDatabase().query("Markup", new String[] {"Output_Filepath", "SVG_Data"}, "Output_OID = ?", new String[] {outputOid}, null, null, null)) {
            assertTrue(row.moveToFirst());
            // The SVG must hold at least one path, meaning the stroke was kept as vector data.
            assertTrue(row.getString(1).contains("<path d=\"M "));
            Bitmap saved = BitmapFactory.decodeStream(new FileInputStream(row.getString(0)));
            // The horizontal stroke runs through the centre, so the test expects that pixel to be
            // dark; a red channel under 64 of 255 tolerates JPEG blur rather than demanding an
            // exact colour.
            assertTrue(Color.red(saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2)) < 64);
        }

        // Opened again, the signature comes back from its SVG; Clear and Back clear the Output
        opened = openFromControl(form);
        markup = Robolectric.buildActivity(MarkupActivity.class, opened.intent).setup().get();
        MarkupView view = markup.findViewById(54564);
        // The reopened view reports content before any touch, so it was restored from the stored
        // SVG.
        assertTrue(view.getHasContent());
        markup.findViewById(R.id.btn_clear).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Leaving by Back rather than Save still sends a result that the form applies.
        markup.onBackPressed();
        shadowOf(form).receiveResult(opened.intent, shadowOf(markup).getResultCode(), shadowOf(markup).getResultIntent());

        // After the clear the binding reads as null, not as an empty string.
        assertNull(formData.getRootContext().getValue("Signature"));

        // Signed again after the clear, the new signature becomes the Output
        opened = openFromControl(form);
        markup = Robolectric.buildActivity(MarkupActivity.class, opened.intent).setup().get();
        // A new stroke after the clear must produce an Output again.
        swipe(markup.findViewById(54564));
        shadowOf(markup).clickMenuItem(R.id.action_markup_save);
        shadowOf(form).receiveResult(opened.intent, shadowOf(markup).getResultCode(), shadowOf(markup).getResultIntent());
        assertNotNull(formData.getRootContext().getValue("Signature"));
    }

    /**
     * Seeds the preferences the app reads at start, grants fine location, and starts
     * SubFormActivity as a parent form would, passing the FormData through the application's temp
     * store by key. awaitForm returns only when the form has built its controls, so callers can
     * look them up at once.
     */
    static SubFormActivity openForm(String definition, FormData formData) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_initial_setup_complete", true).putString("key_client_url", "http://127.0.0.1:1/workflow").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SubFormActivity.class)
                .putExtra("formDataKey", USQApplication.putFormDataInTempStore(formData)).putExtra("dataContextID", "root")
                .putExtra("subFormDef", definition.replace('\'', '"')).putExtra("readOnly", false);
        SubFormActivity form = Robolectric.buildActivity(SubFormActivity.class, intent).setup().get();
        awaitForm(form);
        return form;
    }

    static ShadowActivity.IntentForResult openFromControl(SubFormActivity form) {
        // Takes the first Button under the layout root as the control's own button, which holds
        // for the one-control forms passed in here.
        MasterDetailRecordTest.findAll(form.findViewById(R.id.layoutRoot), Button.class).get(0).performClick();
        // Robolectric returns null here when the click started nothing for a result.
        return shadowOf(form).getNextStartedActivityForResult();
    }

    /**
     * Swipes a finger across the middle of the image once it shows.
     */
    static void swipe(MarkupView view) {
        // sourceToViewCoord depends on the loaded and scaled image, so show has to run first.
        show(view);
        PointF middle = view.sourceToViewCoord(view.getSWidth() / 2f, view.getSHeight() / 2f);
        long time = SystemClock.uptimeMillis();
        // The stroke runs 100 view pixels either side of the centre, one move, with events 10 ms
        // apart; at the xhdpi scale in the class note, that is about 50 canvas pixels each way.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, middle.x - 100, middle.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_MOVE, middle.x, middle.y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 20, MotionEvent.ACTION_UP, middle.x + 100, middle.y, 0));
    }

    /**
     * Draws the view, as the screen would, until its image has loaded in the background.
     */
    static void show(SubsamplingScaleImageView view) {
        // An offscreen canvas the size of the view receives the draws; a view with zero width or
        // height makes createBitmap throw.
        Canvas screen = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Each poll draws the view, as the method comment says, and the wait ends once isReady is
        // true.
        await(() -> {
            view.draw(screen);
            return view.isReady();
        });
        // One more draw after isReady, so the view has drawn once in its ready state before
        // callers map coordinates.
        view.draw(screen);
    }
}
