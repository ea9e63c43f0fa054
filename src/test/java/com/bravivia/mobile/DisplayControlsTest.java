package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;

/**
 * J41, the display controls of the server's inspection form: an Expander folds and unfolds its
 * content, an info block shows its record's date in words, a TabControl titles its pages and a
 * ReadOnlyPanel's fields take no input, an embedded form shows its text and a Frame loads its
 * source.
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

        ViewGroup tabs = (ViewGroup) ((ViewGroup) form.findViewById(R.id.pager_title_strip)).getChildAt(0);
        assertEquals("Rules", ((TextView) tabs.getChildAt(0)).getText().toString());
        assertEquals("Contacts", ((TextView) tabs.getChildAt(1)).getText().toString());
        assertFalse(FormScreen.first(form.findViewById(R.id.pager), EditText.class).isEnabled());
        assertTrue(FormScreen.first(FormScreen.field(screen, "People on site"), EditText.class).isEnabled());

        assertTrue(HomeScreenTest.shows(form, "Embedded section: read before you sign."));
        assertEquals("about:blank", shadowOf((WebView) form.findViewById(R.id.frameWebView)).getLastLoadedUrl());
    }
}
