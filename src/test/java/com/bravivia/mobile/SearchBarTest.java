package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.bravivia.mobile.JsonObjects.FormData;

import org.junit.Test;

/**
 * J39: text searched in the home form's MobileSearchBar is found on the page, the first match is
 * highlighted with "1 of n", and the down chevron moves the highlight to the next match.
 */
public class SearchBarTest extends ServerTest {
    @Test
    public void searchHighlightsEachMatchInTurn() throws Exception {
        mySession = new ServerSession(true);
        MainActivity home = HomeTilesTest.homeWithTiles();
        EditText search = home.findViewById(R.id.searchBarEditText);
        TextView count = home.findViewById(R.id.searchBarNoOfResults);
        TextView tileHeader = FormScreen.withText(home.findViewById(R.id.layoutRoot), "South yard");

        search.setText("south");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("1 of 2", count.getText().toString());
        assertEquals(home.getColor(R.color.highlight), ((ColorDrawable) tileHeader.getBackground()).getColor());

        home.findViewById(R.id.searchBarDown).performClick();
        assertEquals("2 of 2", count.getText().toString());
        assertNull(tileHeader.getBackground());
    }

    /** A match in the form's footer, which lies below its scroll region. */
    @Test
    public void aMatchOutsideTheScrollRegionIsFound() {
        SubFormActivity form = MarkupSignatureTest.openForm("{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'MobileSearchBar'}]},"
                + "{'type':'FormControl.FooterControl','controls':[{'type':'FooterPanel','controls':[{'type':'Label','bindings':[{'Text':'static:Signed off'}]}]}]}]}",
                FormData.load("{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[]}]}".replace('\'', '"')));
        EditText search = form.findViewById(R.id.searchBarEditText);
        search.setText("signed");
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("1 of 1", ((TextView) form.findViewById(R.id.searchBarNoOfResults)).getText().toString());
    }
}
