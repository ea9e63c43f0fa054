package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.controls.utils.FlowLayout;

import org.junit.Test;

/**
 * The home form's tiles: a FlowPanel lays its two full-width Repeaters out whole, one under the
 * other; each Repeater gives its tile its own record; a tile's colour binding colours that tile
 * alone.
 */
public class HomeTilesTest extends ServerTest {
    @Test
    public void eachTileShowsWholeWithItsOwnRecordAndColour() throws Exception {
        mySession = new ServerSession(true);
        MainActivity home = homeWithTiles();
        ViewGroup flow = FormScreen.first(home.findViewById(R.id.layoutRoot), FlowLayout.class);
        View north = flow.getChildAt(0);
        View south = flow.getChildAt(1);

        for (View repeater : new View[] { north, south }) {
            assertTrue(repeater.getLeft() >= 0 && repeater.getRight() <= flow.getWidth() && repeater.getBottom() <= flow.getHeight());
        }
        assertTrue(south.getTop() >= north.getBottom());
        assertEquals("3", ((TextView) north.findViewById(R.id.tileCount)).getText().toString());
        assertEquals("1", ((TextView) south.findViewById(R.id.tileCount)).getText().toString());
        assertEquals(0xFF2E7D32, tileColour(north));
        assertEquals(home.getColor(R.color.deltek_primary_tile), tileColour(south));
    }

    /** A tile whose header value is missing is built with no header. */
    @Test
    public void aTileWithNoHeaderValueIsBuilt() {
        SubFormActivity form = MarkupSignatureTest.openForm("{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':[{'type':'MobileTile',"
                + "'bindings':[{'header':'title'},{'subheader':'static:Site details'}]}]}]}",
                FormData.load("{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[]}]}".replace('\'', '"')));
        assertTrue(HomeScreenTest.shows(form, "Site details"));
    }

    /** The home screen of a user who synced before, once its Repeaters have built both tiles. */
    static MainActivity homeWithTiles() {
        MainActivity home = HomeScreenTest.returningHome();
        await(() -> MasterDetailRecordTest.findAll(home.findViewById(R.id.layoutRoot), TextView.class).stream()
                .filter(view -> view.getId() == R.id.tileCount && view.length() > 0).count() == 2);
        return home;
    }

    private static int tileColour(View repeater) {
        return ((GradientDrawable) repeater.findViewById(R.id.mobileTile).getBackground()).getColor().getDefaultColor();
    }
}
