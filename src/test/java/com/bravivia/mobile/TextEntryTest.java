/*
 * Stores a two-field form and its empty record in the data cache, stamps the crawler's last crawl
 * time, and opens the form as an action in FormActivity. It checks that the caption wraps while
 * the required marker keeps a width. It then checks that submitting with the summary still empty
 * paints the caption red. Last, it checks that text set into the two EditText boxes lands in the
 * root context's summary and details bindings and that the caption returns to the normal text
 * colour.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.data.Crawler;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

/**
 * J40, text entry: on an action form, a required TextBox left empty turns its caption red when the
 * form is submitted; typed text, one line or several, is written to each box's Output.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TextEntryTest extends ServerTest {
    /**
     * The JSON is written with single quotes so it can sit in Java source; each use swaps them for
     * double quotes before storing. The first Field's TextBox outputs to summary and the second's
     * MultiLineTextBox to details, the two bindings DATA holds.
     */
    private static final String FORM = "{'FormControl':{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'Panel','controls':["
            + "{'type':'Field','bindings':[{'Text':'static:Summary of the work done'},{'Mandatory':'static:true'}],'controls':[{'type':'Field.ContentControl','controls':[{'type':'TextBox','bindings':[{'Output':'summary'}]}]}]},"
            + "{'type':'Field','bindings':[{'Text':'static:Details'}],'controls':[{'type':'Field.ContentControl','controls':[{'type':'MultiLineTextBox','bindings':[{'Output':'details'}]}]}]},"
            + "{'type':'ViewActionLink','bindings':[{'IsAction':'static:false'},{'IsLocalAction':'static:false'}]}]}]}]}}";
    /**
     * The formID "notes" and dataID "n1" are the ids passed to addForm and addData and put in the
     * intent extras. Both bindings start empty, so the first submit finds the required summary
     * unfilled.
     */
    private static final String DATA = "{'dataID':'n1','formID':'notes','contexts':[{'id':'n1','isRootContext':true,'bindings':[{'n':'summary','value':''},{'n':'details','value':''}]}]}";

    @Test
    public void textBoxesWriteOutputAndARequiredOneMustBeFilled() throws Exception {
        mySession = new ServerSession(true);
        Context app = RuntimeEnvironment.getApplication();
        // The form and its data as a sync leaves them
        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        USQApplication.getDataCache().addForm(FORM.replace('\'', '"'), "notes", db);
        USQApplication.getDataCache().addData(DATA.replace('\'', '"'), "notes", "n1", db);
        // Records the current clock as the last crawl time under the crawler's own key, as a
        // finished sync leaves it.
        app.getSharedPreferences("crawler", Context.MODE_PRIVATE).edit().putLong(Crawler.getLastCrawlTimeKey(), System.currentTimeMillis()).commit();

        Intent intent = new Intent(app, FormActivity.class).putExtra("form_id", "notes").putExtra("data_id", "n1").putExtra("isaction", true);
        FormActivity form = FormScreenTest.open(intent);
        TextView caption = form.findViewById(R.id.myTextView);
        // the caption wraps, and the required star keeps its room beside it
        assertTrue(caption.getLineCount() > 1 && form.findViewById(R.id.myMandatory).getWidth() > 0);
        // The setText calls below take index 0 as the summary box and index 1 as the details box,
        // the order the fields have in FORM.
        List<EditText> boxes = MasterDetailRecordTest.findAll(form.findViewById(R.id.layoutRoot), EditText.class);

        form.findViewById(R.id.myButton).performClick();
        assertEquals(app.getColor(R.color.red), caption.getCurrentTextColor());

        boxes.get(0).setText("Gate repaired");
        boxes.get(1).setText("Hinge replaced.\nPaint next visit.");
        // Runs whatever the text changes posted to the main looper before the record is read.
        shadowOf(Looper.getMainLooper()).idle();
        DataContext record = form.getFormData().getRootContext();
        assertEquals("Gate repaired", record.getValue("summary"));
        assertEquals("Hinge replaced.\nPaint next visit.", record.getValue("details"));
        // Once the required box holds text, the caption is back to the normal colour without a
        // second submit.
        assertEquals(app.getColor(R.color.contents_text), caption.getCurrentTextColor());
    }
}
