/*
 * Robolectric tests that answer form controls through their views, the way a user would, and check
 * where each answer lands. The first two tests work through a ServerSession: one opens the
 * inspection form, the other seeds a form and a record into the data cache and opens them in
 * FormActivity; the rest load a FormData and open a bare form built around a small control tree.
 * Taps and text go to views found by field label or text, and a test drains the main looper or
 * awaits a condition before it asserts, so queued binding updates have run. Assertions read the
 * server's saved record and received dataaccept requests, the Data_Item and Action_Item tables, or
 * the bound context values.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.controls.MultiSelectDecision;
import com.bravivia.mobile.data.Crawler;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * J40, the answering controls: Checkbox, Numeric (its decimals checked), StarRating, DropDown,
 * Decision, MultiSelectDecision and Lookup answered as a user would; on submit each answer
 * reaches the server's record, and each picked multi-select answer goes up as a data item.
 */
public class AnswersTest extends ServerTest {
    @Test
    public void answersReachTheRecordOnSubmit() throws Exception {
        mySession = new ServerSession(true);
        FormActivity form = FormScreen.openInspection();
        View screen = form.findViewById(R.id.layoutRoot);

        EditText people = FormScreen.first(FormScreen.field(screen, "People on site"), EditText.class);
        // Numeric takes no decimals here: 3.75 is cut to 3, not rounded to 4, and the error names
        // the 0 decimal places.
        people.setText("3.75");
        assertEquals("3", people.getText().toString());
        assertEquals("Decimal Places 0", people.getError().toString());
        // Tapping the fourth star stores rating "4".
        form.findViewById(R.id.star4TextView).performClick();
        // The record keeps the chosen option's id, checked below, not its label.
        FormScreen.first(FormScreen.field(screen, "Weather"), Spinner.class).setSelection(2);
        FormScreen.withText(FormScreen.field(screen, "Access clear?"), "No").performClick();
        View hazards = FormScreen.field(screen, "Hazards seen");
        // Two picks in tap order: Slips, then Fire.
        FormScreen.withText(hazards, "Slips").performClick();
        FormScreen.withText(hazards, "Fire").performClick();
        AutoCompleteTextView contractor = FormScreen.first(FormScreen.field(screen, "Contractor"), AutoCompleteTextView.class);
        contractor.setText("cra");
        // Typing "cra" filters the lookup asynchronously; the pick waits until exactly one
        // suggestion remains, then calls the item listener with position 0.
        await(() -> contractor.getAdapter().getCount() == 1);
        contractor.getOnItemClickListener().onItemClick(null, null, 0, 0);
        FormScreen.submit(form);
        // Answers are read from the server record only after the session's queue has run.
        mySession.runQueue();

        assertEquals("True", FormScreen.saved(mySession.server, "safe"));
        assertEquals("3", FormScreen.saved(mySession.server, "people"));
        assertEquals("4", FormScreen.saved(mySession.server, "rating"));
        assertEquals("9b0e1c2d-3001-4a00-8000-00000000a002", FormScreen.saved(mySession.server, "weather"));
        assertEquals("No", FormScreen.saved(mySession.server, "access"));
        assertEquals("9b0e1c2d-3003-4a00-8000-00000000c003", FormScreen.saved(mySession.server, "contractor"));
        // The multi-select is saved as a JSON array of the two picked ids.
        JsonArray picked = JsonParser.parseString(FormScreen.saved(mySession.server, "hazards")).getAsJsonArray();
        assertEquals(2, picked.size());
        // Each pick is also sent as its own dataaccept request, in the same order as the array, so
        // request i carries picked[i] as its ID.
        assertEquals(2, mySession.server.received("dataaccept").size());
        for (int i = 0; i < 2; i++) {
            assertEquals(picked.get(i).getAsString(), mySession.server.received("dataaccept").get(i).query().get("ID"));
        }
        // The second request belongs to the second tap, so its name value is Fire.
        assertEquals("Fire", JsonParser.parseString(mySession.server.received("dataaccept").get(1).text())
                .getAsJsonObject().getAsJsonObject("name").get("value").getAsString());
    }

    /** Two multi-selects: each sends its own answers under its own question, and too few answers is refused. */
    @Test
    public void eachMultiSelectSendsItsOwnAnswers() throws Exception {
        mySession = new ServerSession(true);
        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        // The first multi-select is mandatory with minAnswers 2; the second has no minimum and a
        // single option.
        USQApplication.getDataCache().addForm(("{'FormControl':{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'Panel','controls':["
                + "{'type':'Field','bindings':[{'Text':'static:Hazards'},{'Mandatory':'static:true'}],'controls':[{'type':'Field.ContentControl','controls':[{'type':'MultiSelectDecision',"
                + "'bindings':[{'output':'hazards'},{'question':'static:Hazards'},{'minAnswers':'static:2'},{'ControlId':'static:c1'}],'controls':[{'type':'Label','bindings':[{'text':'static:Slips'}]},{'type':'Label','bindings':[{'text':'static:Trips'}]}]}]}]},"
                + "{'type':'Field','bindings':[{'Text':'static:Tools'}],'controls':[{'type':'Field.ContentControl','controls':[{'type':'MultiSelectDecision',"
                + "'bindings':[{'output':'tools'},{'question':'static:Tools'},{'ControlId':'static:c2'}],'controls':[{'type':'Label','bindings':[{'text':'static:Ladder'}]}]}]}]},"
                + "{'type':'ViewActionLink','bindings':[{'IsAction':'static:false'},{'IsLocalAction':'static:false'},{'Form':'static:'}]}]}]}]}}").replace('\'', '"'), "picks", db);
        // The record v1 starts with both outputs empty.
        USQApplication.getDataCache().addData("{'dataID':'v1','formID':'picks','contexts':[{'id':'v1','isRootContext':true,'bindings':[{'n':'hazards','value':''},{'n':'tools','value':''}]}]}"
                .replace('\'', '"'), "picks", "v1", db);
        app().getSharedPreferences("crawler", Context.MODE_PRIVATE).edit().putLong(Crawler.getLastCrawlTimeKey(), 1).commit();
        FormActivity form = FormScreenTest.open(new Intent(app(), FormActivity.class).putExtra("form_id", "picks").putExtra("data_id", "v1").putExtra("isaction", true));
        View screen = form.findViewById(R.id.layoutRoot);

        FormScreen.withText(screen, "Slips").performClick();
        FormScreen.withText(screen, "Ladder").performClick();
        // One hazard against a minimum of two: the submit is refused, so after the looper idles no
        // Action_Item row exists.
        FormScreen.tapSubmit(form);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Action_Item"));

        // A second hazard meets the minimum; this submit goes through and the test waits for its
        // Action_Item.
        FormScreen.withText(screen, "Trips").performClick();
        FormScreen.tapSubmit(form);
        await(() -> DatabaseUtils.queryNumEntries(db, "Action_Item") > 0);
        try (Cursor items = db.rawQuery("SELECT Data FROM Data_Item", null)) {
            // Three picks in all, Slips, Trips and Ladder, give three Data_Item rows.
            assertEquals(3, items.getCount());
            while (items.moveToNext()) {
                JsonObject item = JsonParser.parseString(items.getString(0)).getAsJsonObject();
                String answer = item.getAsJsonObject("name").get("value").getAsString();
                // Each row's question must be its own control's: Ladder under Tools, the others
                // under Hazards; the answer is the failure message.
                assertEquals(answer, answer.equals("Ladder") ? "Tools" : "Hazards", item.getAsJsonObject("question").get("value").getAsString());
            }
        }
    }

    /** A multi-select given another record keeps none of the last record's picks. */
    @Test
    public void aMultiSelectMovedToAnotherRecordStartsUnpicked() {
        // Two records, root and r2, each with an empty picked value.
        FormData formData = FormData.load("{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'picked','value':''}]},{'id':'r2','bindings':[{'n':'picked','value':''}]}]}".replace('\'', '"'));
        SubFormActivity form = MarkupSignatureTest.openForm("{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'MultiSelectDecision',"
                + "'bindings':[{'output':'picked'},{'ControlId':'static:c1'}],'controls':[{'type':'Label','bindings':[{'text':'static:Slips'}]}]}]}]}", formData);
        FormScreen.withText(form.findViewById(R.id.layoutRoot), "Slips").performClick();
        // A pick is written to root as a JSON array.
        assertTrue(formData.getRootContext().getValue("picked").startsWith("["));

        formData.currentContextId = "r2";
        // The control is moved to r2 directly, and the looper is drained so the rebinding finishes
        // before r2 is read.
        form.getControls().stream().filter(control -> control instanceof MultiSelectDecision).findFirst().get().setDataContext(formData.getContext("r2"));
        shadowOf(Looper.getMainLooper()).idle();
        // r2 must stay "": the Slips pick made under root is not carried over.
        assertEquals("", formData.getContext("r2").getValue("picked"));
    }

    /** Options whose context is missing or lacks a value keep each row on its own id and value. */
    @Test
    public void choicesKeepTheirRows() {
        // opts lists a context 'gone' that does not exist; codes lists a and b, where only b has a
        // code, B-CODE, matching root's code; none has no value; a's colour is hex and b's is not.
        FormData formData = FormData.load(("{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':["
                + "{'n':'opts','value':'a,gone,b'},{'n':'pick'},{'n':'codes','value':'a,b'},{'n':'code','value':'B-CODE'},{'n':'none'},{'n':'who','value':'a'},{'n':'answer'}]},"
                + "{'id':'a','bindings':[{'n':'name','value':'Alpha'},{'n':'option:colour','value':'2E7D32'}]},"
                + "{'id':'b','bindings':[{'n':'name','value':'Beta'},{'n':'code','value':'B-CODE'},{'n':'option:colour','value':'GREEN!'}]}]}").replace('\'', '"'));
        // A Repeater over an ItemSource, each row labelled by name, with an optional extra label
        // filled in per use.
        String options = "{'type':'Repeater','bindings':[{'ItemSource':'%s'}],'controls':[{'type':'Label','bindings':[{'Text':'name'}]}%s]}";
        SubFormActivity form = MarkupSignatureTest.openForm(("{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'Panel','controls':["
                + "{'type':'DropDown','bindings':[{'Selected':'pick'}],'controls':[{'type':'DropDown.DropDownPanel','controls':[" + String.format(options, "opts", "") + "]}]},"
                + "{'type':'DropDown','bindings':[{'Selected':'code'}],'controls':[{'type':'DropDown.DropDownPanel','controls':["
                + String.format(options, "codes", ",{'type':'Label','bindings':[{'Text':'code'}]}") + "]}]},"
                + "{'type':'Lookup','bindings':[{'selectedItem':'who'}]},"
                + "{'type':'Lookup','bindings':[{'selectedItem':'who'}],'controls':[{'type':'Lookup.LookupPanel','controls':[" + String.format(options, "none", "") + "]}]},"
                + "{'type':'Decision','bindings':[{'Output':'answer'}],'controls':[{'type':'Decision.DropDownPanel','controls':["
                + String.format(options, "codes", ",{'type':'Label','bindings':[{'Text':'option:colour'}]}") + "]}]}]}]}]}"), formData);
        View screen = form.findViewById(R.id.layoutRoot);
        List<Spinner> spinners = MasterDetailRecordTest.findAll(screen, Spinner.class);
        // Alpha has no code, so B-CODE is Beta's, in row 2; 'gone' has no context, so row 2 is b
        assertEquals(2, spinners.get(1).getSelectedItemPosition());
        // Choosing row 2 of the first drop-down must store b, that row's own id.
        spinners.get(0).setSelection(2);
        awaitIdle();
        assertEquals("b", formData.getRootContext().getValue("pick"));

        // the clear icons: of a Lookup with no ItemSource, and of one whose ItemSource has no value
        for (View clear : MasterDetailRecordTest.findAll(screen, TextView.class)) {
            if (clear.getId() == R.id.myLookupClear) clear.performClick();
        }
        // Both clear icons leave who null, whatever the Lookup's ItemSource.
        assertNull(formData.getRootContext().getValue("who"));

        // a Decision's pick cleared leaves no button coloured; Beta's colour, not hex, gets the default
        Button beta = MasterDetailRecordTest.findAll(screen, Button.class).stream().filter(button -> "Beta".contentEquals(button.getText())).findFirst().get();
        beta.performClick();
        // The pick is cleared through the binding, not by a tap, and the button must fall back to
        // button_back.
        formData.getRootContext().getItem("answer", false).setValue(null);
        awaitIdle();
        assertEquals(form.getResources().getColor(R.color.button_back), ((ColorDrawable) beta.getBackground()).getColor());
    }

    /** A tab page builds its controls, and binds them, on the UI thread. */
    @Test
    public void aStarRatingOnATabPageTakesItsAnswer() {
        FormData formData = FormData.load("{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'rating','value':'2'}]}]}".replace('\'', '"'));
        SubFormActivity form = MarkupSignatureTest.openForm("{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'TabControl','controls':[{'type':'TabItem','controls':["
                + "{'type':'TabItem.HeaderControl','controls':[{'type':'Label','bindings':[{'Text':'static:Rating'}]}]},"
                + "{'type':'TabItem.ContentControl','controls':[{'type':'StarRating','bindings':[{'output':'rating'}]}]}]}]}]}]}", formData);
        // Tapping the fourth star on the tab page stores "4", so the control is bound.
        form.findViewById(R.id.star4TextView).performClick();
        assertEquals("4", formData.getRootContext().getValue("rating"));

        // a bound value and a tap both reach it before the main thread runs: the tap's stays
        formData.getRootContext().getItem("rating", false).setValue("2");
        form.findViewById(R.id.star5TextView).performClick();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Main-looper tasks run one at a time, up to 100; still busy after that counts as a
        // failure.
        for (int task = 0; task < 100 && !main.isIdle(); task++) {
            main.runOneTask();
        }
        boolean settled = main.isIdle();
        if (!settled) {
            // Pending tasks are discarded before the assertion fails, so they do not run
            // afterwards.
            shadowOf(Looper.getMainLooper().getQueue()).reset();
        }
        assertTrue("still busy after 100 tasks", settled);
        // Both updates were queued before either ran; the tap, made second, must win with 5.
        assertEquals("5", formData.getRootContext().getValue("rating"));

        // the value cleared elsewhere (a reset) dims the stars again
        formData.getRootContext().getItem("rating", false).setValue(null);
        shadowOf(Looper.getMainLooper()).idle();
        // With no value, the first star shows the disabled text colour.
        assertEquals(form.getColor(R.color.button_text_disabled), ((TextView) form.findViewById(R.id.star1TextView)).getCurrentTextColor());
    }
}
