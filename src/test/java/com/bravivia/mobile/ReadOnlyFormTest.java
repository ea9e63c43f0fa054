package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

/** A read-only form shown before any form screen made its menu: a control writing its value (setSave) finds no menu. */
public class ReadOnlyFormTest extends ServerTest {
    private static final String FORM = "{'FormControl':{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'Panel','controls':["
            + "{'type':'DropDown','bindings':[{'Selected':'weather'}],'controls':[{'type':'DropDown.DropDownPanel','controls':[{'type':'Repeater',"
            + "'bindings':[{'ItemSource':'options'}],'controls':[{'type':'Label','bindings':[{'Text':'name'}]}]}]}]}]}]}]}}";
    private static final String FORM_DATA = "{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':["
            + "{'n':'weather','value':'Foggy'},{'n':'options','value':'o1'}]},{'id':'o1','bindings':[{'n':'name','value':'Dry'}]}]}";

    @Test
    public void aDropDownResetOnAReadOnlyFormNeedsNoMenu() throws Exception {
        // as in a new process, where no form screen has made its menu yet
        Field menu = BaseFormActivity.class.getDeclaredField("myMenu");
        menu.setAccessible(true);
        menu.set(null, null);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_initial_setup_complete", true).commit();
        // a submitted form as SubmissionDetailView opens it; its drop-down value is no longer one of its options
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RestrictedViewFormActivity.class)
                .putExtra("formDef", FORM.replace('\'', '"')).putExtra("formData", FORM_DATA.replace('\'', '"'));
        RestrictedViewFormActivity form = Robolectric.buildActivity(RestrictedViewFormActivity.class, intent).setup().get();
        awaitForm(form);
        assertEquals(View.GONE, form.findViewById(R.id.loading_status).getVisibility());
    }
}
