/*
 * Checks PushPinActivity and the submit of pins. The first test writes a 400 by 300 PNG, opens the
 * activity with the ids a PushPin control passes, waits through show for the image to load, then
 * taps the view point that maps to the image's (300, 200). After Back it reads the Pushpin_Points
 * row matching all four ids. The second seeds a form, its data and two pin rows straight into the
 * database, one per image, submits, and checks that only the pin of the control's bound image
 * becomes a Data_Item.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.bravivia.mobile.data.Crawler;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/**
 * J31: PushPinActivity shows the PushPin control's image, a tap on it places a pin, and the pin is
 * saved in Pushpin_Points under the image, form, control and context it was opened for.
 */
public class PushPinTest extends ServerTest {
    @Test
    public void pinTappedOnTheImageIsSaved() throws Exception {
        // A blank plan where only the size matters, checked through getSWidth once loaded.
        Bitmap plan = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        File image = new File(RuntimeEnvironment.getApplication().getFilesDir(), "plan.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            plan.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Opened as the PushPin control opens it
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PushPinActivity.class)
                .putExtra("value-image", image.getPath()).putExtra("image_id", "img-1")
                .putExtra("form_id", "form-1").putExtra("control_id", "ctl-1").putExtra("context_id", "ctx-1");
        PushPinActivity activity = Robolectric.buildActivity(PushPinActivity.class, intent).setup().get();
        PinView pinView = activity.findViewById(54564);

        // sourceToViewCoord only maps correctly once the image has loaded, so show must come
        // first.
        MarkupSignatureTest.show(pinView);
        assertEquals(400, pinView.getSWidth());

        // a tap where the screen shows the image's point (300, 200)
        PointF tap = pinView.sourceToViewCoord(300, 200);
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point 50 ms apart make a tap rather than a drag.
        pinView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, tap.x, tap.y, 0));
        pinView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, tap.x, tap.y, 0));
        // Idling runs queued work before Back ends the activity with its result.
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the image id back to the control.
        assertEquals("img-1", shadowOf(activity).getResultIntent().getStringExtra("image_id"));
        try (Cursor pins = USQApplication.getOpenHelper().getReadableDatabase().query("Pushpin_Points",
                new String[]{"Point_X", "Point_Y"}, "Image_OID = ? AND Form_OID = ? AND Control_OID = ? AND Context_OID = ?",
                new String[]{"img-1", "form-1", "ctl-1", "ctx-1"}, null, null, null)) {
            assertEquals(1, pins.getCount());
            pins.moveToFirst();
            // The pin is stored in image pixels, not view pixels; the delta of 1 allows for the
            // float mapping.
            assertEquals(300, pins.getFloat(0), 1);
            assertEquals(200, pins.getFloat(1), 1);
        }
    }

    /** On submit, the control sends the pins of its own image: those of another image on the form are not its to send. */
    @Test
    public void submitSendsThePinsOfTheControlsImage() throws Exception {
        mySession = new ServerSession(true);
        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        String plan = "7b1e5c3a-9d42-4f8e-a6b0-3c2d1e0f9a58";
        // The form has a PushPin bound to the plan image and the pins value, plus a ViewActionLink
        // to submit; the data lists one pin id in pins.
        USQApplication.getDataCache().addForm(("{'FormControl':{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'Panel','controls':["
                + "{'type':'PushPin','bindings':[{'Output':'pins'},{'Image':'plan'},{'ControlId':'static:k1'}]},"
                + "{'type':'ViewActionLink','bindings':[{'IsAction':'static:false'},{'IsLocalAction':'static:false'},{'Form':'static:'}]}]}]}]}}").replace('\'', '"'), "pins", db);
        USQApplication.getDataCache().addData(("{'dataID':'v1','formID':'pins','contexts':[{'id':'v1','isRootContext':true,'bindings':[{'n':'plan','value':'" + plan + "'},"
                + "{'n':'pins','value':'[\\'9a000000-0000-4000-8000-000000000001\\']'}]}]}").replace('\'', '"'), "pins", "v1", db);
        // Two pins on the same form and context, one on the plan image and one on another image
        // id; only the first appears in the data's pins value.
        for (String[] pin : new String[][] {{plan, "9a000000-0000-4000-8000-000000000001"}, {"photo1", "9a000000-0000-4000-8000-000000000002"}}) {
            ContentValues row = new ContentValues();
            row.put("Image_OID", pin[0]);
            row.put("Form_OID", "pins");
            row.put("Pin_OID", pin[1]);
            row.put("Point_X", 10);
            row.put("Point_Y", 20);
            row.put("Context_OID", "v1");
            db.insert("Pushpin_Points", null, row);
        }
        app().getSharedPreferences("crawler", Context.MODE_PRIVATE).edit().putLong(Crawler.getLastCrawlTimeKey(), 1).commit();
        // Opened as an action on the seeded data v1.
        FormActivity form = FormScreenTest.open(new Intent(app(), FormActivity.class).putExtra("form_id", "pins").putExtra("data_id", "v1").putExtra("isaction", true));

        FormScreen.tapSubmit(form);
        // Waits until the submit has queued an action item; Data_Item must then hold only the
        // plan's pin, since group_concat would join two OIDs with a comma if the other image's pin
        // were sent as well.
        await(() -> DatabaseUtils.queryNumEntries(db, "Action_Item") > 0);
        assertEquals("9a000000-0000-4000-8000-000000000001", DatabaseUtils.stringForQuery(db, "SELECT group_concat(OID) FROM Data_Item", null));
    }
}
