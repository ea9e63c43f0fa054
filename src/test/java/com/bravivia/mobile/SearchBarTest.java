package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.drawable.ColorDrawable;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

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
}
