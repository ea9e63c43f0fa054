package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.ViewGroup;

import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.data.UssFileUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;

/**
 * J32: a drawing made in TouchCanvasActivity from the FreeHand control is saved as the PNG at the
 * path the control gave, and handed back: the control's Output names it and the file cache has it.
 * The screen is xhdpi, so the view shows the canvas at twice its pixels.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "xhdpi")
public class FreeHandDrawingTest extends ServerTest {
    private static final String FORM = "{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'FreeHand','bindings':[{'Output':'Drawing'},{'DateOutput':'DrawnOn'}]}]}]}";
    private static final String FORM_DATA = "{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'Drawing','value':''},{'n':'DrawnOn'}]}]}";

    @Test
    public void drawingIsSavedAndHandedBack() throws Exception {
        mySession = new ServerSession(true);
        FormData formData = FormData.load(FORM_DATA.replace('\'', '"'));
        SubFormActivity form = MarkupSignatureTest.openForm(FORM, formData);

        ShadowActivity.IntentForResult opened = MarkupSignatureTest.openFromControl(form);
        TouchCanvasActivity canvas = Robolectric.buildActivity(TouchCanvasActivity.class, opened.intent).setup().get();
        MarkupSignatureTest.swipe((MarkupView) ((ViewGroup) canvas.findViewById(android.R.id.content)).getChildAt(0));
        shadowOf(canvas).clickMenuItem(R.id.action_done);
        shadowOf(form).receiveResult(opened.intent, shadowOf(canvas).getResultCode(), shadowOf(canvas).getResultIntent());

        String drawingId = formData.getRootContext().getValue("Drawing");
        String path = opened.intent.getStringExtra("data-output-path");
        assertEquals(drawingId + ".png", new File(path).getName());
        assertEquals(path, UssFileUtils.getFileLocation(drawingId));
        assertTrue(!formData.getRootContext().getValue("DrawnOn").isEmpty());
        Bitmap drawing = BitmapFactory.decodeStream(new FileInputStream(path));
        assertTrue(Color.red(drawing.getPixel(drawing.getWidth() / 2, drawing.getHeight() / 2)) < 64);

        // another drawing, with no file on this device: the canvas is not handed this one's file
        String other = UUID.randomUUID().toString();
        formData.getRootContext().getItem("Drawing", false).setValue(other);
        assertEquals(other + ".png", new File(MarkupSignatureTest.openFromControl(form).intent.getStringExtra("data-output-path")).getName());
    }
}
