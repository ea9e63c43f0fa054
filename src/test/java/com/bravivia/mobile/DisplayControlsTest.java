package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivia.mobile.JsonObjects.FormData;

import org.junit.Test;

import java.util.List;

/**
 * J41, the display controls of the server's inspection form: an Expander folds and unfolds its
 * content, an info block shows its record's date in words, an embedded form shows its text and a
 * Frame loads its source; a ViewLink opens the site rules, whose TabControl titles its pages and
 * shows them, and whose ReadOnlyPanel's fields take no input.
 */
public class DisplayControlsTest extends ServerTest {
    @Test
    public void theFormsContentIsLaidOutAsItsControlsSay() throws Exception {
        mySession = new ServerSession(true);
        FormActivity form = FormScreen.openInspection();
        View screen = form.findViewById(R.id.layoutRoot);

        View expander = screen.findViewWithTag("expander");
        expander.findViewById(R.id.headerControl).performClick();
        assertEquals(View.GONE, expander.findViewById(R.id.contentControl).getVisibility());
        expander.findViewById(R.id.headerControl).performClick();
        assertEquals(View.VISIBLE, expander.findViewById(R.id.contentControl).getVisibility());

        View lastVisit = (View) FormScreen.withText(screen, "Last visit").getParent();
        assertEquals("Mon 12 Feb 2024", ((TextView) lastVisit.findViewById(R.id.infoBlockValue)).getText().toString());

        assertTrue(FormScreen.first(FormScreen.field(screen, "People on site"), EditText.class).isEnabled());
        assertTrue(HomeScreenTest.shows(form, "Embedded section: read before you sign."));
        assertEquals("about:blank", shadowOf((WebView) form.findViewById(R.id.frameWebView)).getLastLoadedUrl());

        // the site rules' TabControl fills a form of its own, so its pages show
        FormScreen.withText(screen, "Site rules and contacts").performClick();
        FormActivity rules = FormScreenTest.open(shadowOf(form).getNextStartedActivity());
        ViewGroup tabs = (ViewGroup) ((ViewGroup) rules.findViewById(R.id.pager_title_strip)).getChildAt(0);
        assertEquals("Rules", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Contacts", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertTrue(FormScreen.withText(rules.findViewById(R.id.pager), "Wear a helmet and boots at all times.").getGlobalVisibleRect(new Rect()));
        assertFalse(FormScreen.first(rules.findViewById(R.id.pager), EditText.class).isEnabled());
    }

    /** A tab titled by neither a Label nor an Icon, and a Repeater's row holding a control the app cannot build. */
    @Test
    public void anUntitledTabAndAnUnbuiltRowControlLeaveTheRestShown() {
        SubFormActivity form = MarkupSignatureTest.openForm("{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'Panel','controls':["
                + "{'type':'Repeater','bindings':[{'ItemSource':'rows'}],'controls':[{'type':''},{'type':'Label','bindings':[{'Text':'name'}]}]},"
                + "{'type':'TabControl','controls':[{'type':'TabItem','controls':[{'type':'TabItem.HeaderControl','controls':[{'type':'Image'}]}]},"
                + "{'type':'TabItem','controls':[{'type':'TabItem.HeaderControl','controls':[{'type':'Label','bindings':[{'Text':'static:Contacts'}]}]}]}]}]}]}]}",
                FormData.load("{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'rows','value':'r1'}]},{'id':'r1','bindings':[{'n':'name','value':'Ladder'}]}]}".replace('\'', '"')));
        assertTrue(HomeScreenTest.shows(form, "Ladder"));
        ViewGroup tabs = (ViewGroup) ((ViewGroup) form.findViewById(R.id.pager_title_strip)).getChildAt(0);
        assertEquals("Contacts", ((TextView) tabs.getChildAt(1)).getText().toString());
    }

    /** A link's Label and Icon values changed: the button shows the new ones in their place. */
    @Test
    public void linksShowTheirLabelAndIconOnce() {
        FormData formData = FormData.load("{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'name','value':'Ladder'},{'n':'icon','value':'fonticon-star'}]}]}".replace('\'', '"'));
        SubFormActivity form = MarkupSignatureTest.openForm("{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'Panel','controls':["
                + "{'type':'ViewLink','controls':[{'type':'Icon','bindings':[{'iconName':'icon'}]},{'type':'Label','bindings':[{'Text':'name'}]}]},"
                + "{'type':'ViewActionLink','bindings':[{'IsAction':'static:false'},{'IsLocalAction':'static:false'}],'controls':[{'type':'Label','bindings':[{'Text':'name'}]}]}]}]}]}", formData);
        formData.getRootContext().getItem("name", false).setValue("Harness");
        formData.getRootContext().getItem("icon", false).setValue("fonticon-refresh");
        shadowOf(Looper.getMainLooper()).idle();
        List<Button> links = MasterDetailRecordTest.findAll(form.findViewById(R.id.layoutRoot), Button.class);
        assertEquals(form.getString(IconDictionary.getApplicationIcon("fonticon-refresh")) + " Harness", links.get(0).getText().toString());
        assertEquals(" Harness", links.get(1).getText().toString());
    }
}
