/*
 * Exercises the MasterDetail path in three tests: a record added in MasterDetailActivity and
 * filled in its SubFormActivity, a defect added on the server's inspection form, and a
 * MasterDetail whose Records value is a single id, not a list. The first test builds the list and
 * the sub-form by hand from the intents each screen starts, feeding each result back to its
 * starter with receiveResult, then reads the new context from the FormData it created. findAll, a
 * depth-first search of a view tree by type, is also used by the Markup test.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.bravivia.mobile.JsonObjects.FormData;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * J35: a record added in MasterDetailActivity is edited in SubFormActivity, whose submit hands the
 * record back to the list, and the list hands the new record ids back to the MasterDetail control;
 * the sub-form binds the record alone, not the root context.
 */
public class MasterDetailRecordTest extends ServerTest {
    /**
     * The sub-form has a mandatory TextBox bound to Note, a DropDown whose Selected binds Weather
     * and whose options repeat over Weathers, and a ViewActionLink; the first Button the test
     * finds is what submits.
     */
    private static final String SUB_FORM = "{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'Panel','controls':["
            + "{'type':'Field','bindings':[{'Text':'static:Note'},{'Mandatory':'static:true'}],'controls':[{'type':'Field.ContentControl','controls':[{'type':'TextBox','bindings':[{'Output':'Note'}]}]}]},"
            + "{'type':'DropDown','bindings':[{'Selected':'Weather'}],'controls':[{'type':'DropDown.DropDownPanel','controls':[{'type':'Repeater','bindings':[{'ItemSource':'Weathers'}],'controls':[{'type':'Label','bindings':[{'Text':'name'}]}]}]}]},"
            + "{'type':'ViewActionLink','bindings':[{'IsAction':'static:false'},{'IsLocalAction':'static:false'}]}]}]}]}";
    /**
     * Root holds an empty Records value plus Weather and its one option w1; the template context
     * gives new records an empty Note. With three contexts, the record the list adds lands at
     * index 3.
     */
    private static final String FORM_DATA = "{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'Records','value':''},{'n':'Weather','value':'w1'},{'n':'Weathers','value':'w1'}]},"
            + "{'id':'w1','bindings':[{'n':'name','value':'Rain'}]},"
            + "{'id':'template','bindings':[{'n':'Note','value':''}]}]}";

    @Test
    public void recordEditedInSubFormComesBackToTheList() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_initial_setup_complete", true).putString("key_client_url", "http://127.0.0.1:1/workflow").commit();
        FormData formData = FormData.load(FORM_DATA.replace('\'', '"'));
        // The list and the sub-form get the FormData only through this key, and the asserts read
        // formData directly, so the test relies on the screens editing this instance.
        String formDataKey = USQApplication.putFormDataInTempStore(formData);

        // Opened as the MasterDetail control opens it
        MasterDetailColumn column = new MasterDetailColumn();
        // One column, showing each record's Note.
        column.setContentBindingValue("Note");
        ArrayList<MasterDetailColumn> columns = new ArrayList<>();
        columns.add(column);
        // templateContextID names the context new records are made from; the sub-form definition
        // travels as a JSON string with double quotes.
        Intent listIntent = new Intent(RuntimeEnvironment.getApplication(), MasterDetailActivity.class)
                .putExtra("formDataKey", formDataKey).putExtra("templateContextID", "template")
                .putExtra("minItems", 0).putExtra("maxItems", 0).putExtra("subFormDef", SUB_FORM.replace('\'', '"'))
                .putExtra("columns", columns).putExtra("readOnly", false);
        MasterDetailActivity list = Robolectric.buildActivity(MasterDetailActivity.class, listIntent).setup().get();

        // Add starts the sub-form for a result; it is built from that intent, and awaitForm waits
        // until its controls exist.
        list.findViewById(R.id.btnAddRecord).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(list).getNextStartedActivityForResult();
        SubFormActivity subForm = Robolectric.buildActivity(SubFormActivity.class, opened.intent).setup().get();
        awaitForm(subForm);

        // The only EditText is the Note TextBox, and filling it meets the Mandatory rule so the
        // submit can succeed.
        EditText note = findAll(subForm.findViewById(R.id.layoutRoot), EditText.class).get(0);
        note.setText("Pump 4 checked");
        findAll(subForm.findViewById(R.id.layoutRoot), Button.class).get(0).performClick();
        // Idling runs what the submit queued before checking that the sub-form finished with
        // RESULT_OK.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(subForm.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(subForm).getResultCode());
        // The sub-form's result is replayed into the list, and Back then makes the list finish
        // with its own result.
        shadowOf(list).receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(subForm).getResultIntent());
        list.onBackPressed();

        // The new record is the fourth context, after root, w1 and template.
        String recordId = formData.contexts.get(3).getId();
        assertEquals("Pump 4 checked", formData.getContext(recordId).getValue("Note"));
        // the sub-form's DropDown (its options on the root only) leaves the root's answer of the same name alone
        assertEquals("w1", formData.getRootContext().getValue("Weather"));
        Intent result = shadowOf(list).getResultIntent();
        // The list's result flags a change and names exactly the one new record id for the
        // control.
        assertTrue(result.getBooleanExtra("dirty", false));
        assertArrayEquals(new String[] { recordId }, result.getStringArrayExtra("dataContextIDs"));
    }

    /** On the server's inspection form, a defect added from its Defects control is saved on its own sub-form. */
    @Test
    public void aDefectIsSavedOnTheInspection() throws Exception {
        // The stub server's inspection form; its Defects field's first Button opens the list with
        // a plain start, so getNextStartedActivity picks it up.
        mySession = new ServerSession(true);
        FormActivity form = FormScreen.openInspection();
        FormScreen.first(FormScreen.field(form.findViewById(R.id.layoutRoot), "Defects"), Button.class).performClick();
        MasterDetailActivity list = Robolectric.buildActivity(MasterDetailActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
        // The inspection's existing defect is listed before a new one is added.
        assertTrue(HomeScreenTest.shows(list, "Defect: Cracked step by the gate"));

        list.findViewById(R.id.btnAddRecord).performClick();
        SubFormActivity subForm = Robolectric.buildActivity(SubFormActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        awaitForm(subForm);
        findAll(subForm.findViewById(R.id.layoutRoot), EditText.class).get(0).setText("Loose handrail");
        // With only the first EditText filled, the submit still has to end RESULT_OK.
        findAll(subForm.findViewById(R.id.layoutRoot), Button.class).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Activity.RESULT_OK, shadowOf(subForm).getResultCode());
    }

    /** A record list whose value is no list holds no records, short of a minimum of one. */
    @Test
    public void aValueThatIsNoListCountsNoRecords() {
        // Records holds the plain id r1 instead of a list, with minItems 1: the control offers Add
        // record and the form is invalid, so r1 does not count toward the minimum.
        SubFormActivity form = MarkupSignatureTest.openForm("{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'MasterDetail',"
                + "'bindings':[{'Output':'Records'},{'ContextTemplate':'static:template'},{'minItems':'static:1'}]}]}]}",
                FormData.load("{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'Records','value':'r1'}]}]}".replace('\'', '"')));
        assertTrue(HomeScreenTest.shows(form, "Add record"));
        assertFalse(form.isFormValid());
    }

    /**
     * Searches depth-first in child order; a matching view's children are not searched, so a match
     * nested inside another match is skipped. Callers take get(0), which throws
     * IndexOutOfBoundsException when nothing matches.
     */
    static <T extends View> List<T> findAll(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(findAll(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
