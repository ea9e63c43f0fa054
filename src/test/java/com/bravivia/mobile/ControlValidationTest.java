/*
 * Builds one form with four mandatory Fields, holding a Decision, a StarRating, a
 * MultiSelectDecision and a DropDown. The form and its data are stored in the data cache, the form
 * is opened in FormActivity, and FormScreen helpers submit it and answer the controls. After each
 * step the main looper is idled so posted work runs. The test then reads each caption's text
 * colour and the row count of Action_Item.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import com.bravivia.mobile.data.Crawler;

import org.junit.Test;

/**
 * REQUIRED, as each answering control checks it itself: on submit an unanswered Decision,
 * StarRating, MultiSelectDecision and DropDown colour their Field's caption red and nothing is
 * queued; answered, each caption takes the normal colour again. A multi-select whose only answer
 * is unpicked again is unanswered.
 */
public class ControlValidationTest extends ServerTest {
    /**
     * Every Field binds Mandatory to static:true. The Decision and the DropDown list their choices
     * through a Repeater over 'options'. The form ends with a ViewActionLink whose bindings are
     * all static.
     */
    private static final String FORM = "{'FormControl':{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'Panel','controls':["
            + "{'type':'Field','bindings':[{'Text':'static:Access'},{'Mandatory':'static:true'}],'controls':[{'type':'Field.ContentControl','controls':[{'type':'Decision','bindings':[{'Output':'access'}],'controls':["
            + "{'type':'Decision.DropDownPanel','controls':[{'type':'Repeater','bindings':[{'ItemSource':'options'}],'controls':[{'type':'Label','bindings':[{'Text':'name'}]},{'type':'Label','bindings':[{'Text':'option:colour'}]}]}]}]}]}]},"
            + "{'type':'Field','bindings':[{'Text':'static:Rating'},{'Mandatory':'static:true'}],'controls':[{'type':'Field.ContentControl','controls':[{'type':'StarRating','bindings':[{'output':'rating'}]}]}]},"
            + "{'type':'Field','bindings':[{'Text':'static:Hazards'},{'Mandatory':'static:true'}],'controls':[{'type':'Field.ContentControl','controls':[{'type':'MultiSelectDecision','bindings':[{'output':'hazards'},{'ControlId':'static:c1'}],'controls':["
            + "{'type':'Label','bindings':[{'text':'static:Slips'}]}]}]}]},"
            + "{'type':'Field','bindings':[{'Text':'static:Weather'},{'Mandatory':'static:true'}],'controls':[{'type':'Field.ContentControl','controls':[{'type':'DropDown','bindings':[{'Selected':'weather'}],'controls':["
            + "{'type':'DropDown.DropDownPanel','controls':[{'type':'Repeater','bindings':[{'ItemSource':'options'}],'controls':[{'type':'Label','bindings':[{'Text':'name'}]}]}]}]}]}]},"
            + "{'type':'ViewActionLink','bindings':[{'IsAction':'static:false'},{'IsLocalAction':'static:false'},{'Form':'static:'}]}]}]}]}}";
    /**
     * The root context v1 leaves all four outputs empty, and rating has no value at all. 'options'
     * names the contexts o1 and o2, whose 'name' values give the choices Yes and No.
     */
    private static final String DATA = "{'dataID':'v1','formID':'checks','contexts':[{'id':'v1','isRootContext':true,'bindings':["
            + "{'n':'access','value':''},{'n':'rating'},{'n':'hazards','value':''},{'n':'weather','value':''},{'n':'options','value':'o1,o2'}]},"
            + "{'id':'o1','bindings':[{'n':'name','value':'Yes'}]},{'id':'o2','bindings':[{'n':'name','value':'No'}]}]}";
    /**
     * Each caption is both the text that is looked up and the assert message, so a failure names
     * its field.
     */
    private static final String[] CAPTIONS = { "Access", "Rating", "Hazards", "Weather" };

    @Test
    public void requiredAnswersColourTheirCaptions() throws Exception {
        mySession = new ServerSession(true);
        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        USQApplication.getDataCache().addForm(FORM.replace('\'', '"'), "checks", db);
        USQApplication.getDataCache().addData(DATA.replace('\'', '"'), "checks", "v1", db);
        // A last-crawl time is stored in the crawler preferences before the form opens.
        app().getSharedPreferences("crawler", Context.MODE_PRIVATE).edit().putLong(Crawler.getLastCrawlTimeKey(), 1).commit();
        Intent intent = new Intent(app(), FormActivity.class).putExtra("form_id", "checks").putExtra("data_id", "v1").putExtra("isaction", true);
        FormActivity form = FormScreenTest.open(intent);
        View screen = form.findViewById(R.id.layoutRoot);

        FormScreen.tapSubmit(form);
        shadowOf(Looper.getMainLooper()).idle();
        for (String caption : CAPTIONS) {
            assertEquals(caption, form.getColor(R.color.red), FormScreen.withText(screen, caption).getCurrentTextColor());
        }
        // With nothing answered, all four captions turn red and no Action_Item row is written.
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Action_Item"));

        FormScreen.withText(FormScreen.field(screen, "Access"), "Yes").performClick();
        FormScreen.field(screen, "Rating").findViewById(R.id.star2TextView).performClick();
        FormScreen.withText(FormScreen.field(screen, "Hazards"), "Slips").performClick();
        // Each control is answered in its own way: Yes is tapped in the Decision, the second star
        // is tapped, Slips is picked, and the spinner is set to position 1.
        FormScreen.first(FormScreen.field(screen, "Weather"), Spinner.class).setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        for (String caption : CAPTIONS) {
            // Once answered, each caption returns to contents_text, without another submit.
            assertEquals(caption, form.getColor(R.color.contents_text), FormScreen.withText(screen, caption).getCurrentTextColor());
        }

        // A second tap on Slips unpicks the only hazard. On submit, Hazards alone must be red
        // again, and nothing is queued even though the other three are answered.
        FormScreen.withText(FormScreen.field(screen, "Hazards"), "Slips").performClick();
        FormScreen.tapSubmit(form);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(form.getColor(R.color.red), FormScreen.withText(screen, "Hazards").getCurrentTextColor());
        assertEquals(0, DatabaseUtils.queryNumEntries(db, "Action_Item"));
    }
}
