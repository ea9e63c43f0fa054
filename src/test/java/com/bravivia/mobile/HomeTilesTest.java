package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravivia.mobile.controls.utils.FlowLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The home form's tiles: a FlowPanel lays its two full-width Repeaters out whole, one under the
 * other; each Repeater gives its tile its own record; a tile's colour binding colours that tile
 * alone.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTilesTest {
    @Test
    public void eachTileShowsWholeWithItsOwnRecordAndColour() throws Exception {
        ServerSession session = new ServerSession(true);
        try {
            MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitForHome(home);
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
        } finally {
            session.stop();
        }
    }

    private static int tileColour(View repeater) {
        return ((GradientDrawable) repeater.findViewById(R.id.mobileTile).getBackground()).getColor().getDefaultColor();
    }

    /** Runs the home screen's first sync and form load until both tiles show. */
    static void waitForHome(MainActivity home) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        do {
            ServerSession.settle(300);
        } while (MasterDetailRecordTest.findAll(home.findViewById(R.id.layoutRoot), TextView.class).stream()
                .filter(view -> view.getId() == R.id.tileCount && view.getText().length() > 0).count() < 2 && System.currentTimeMillis() < end);
        ServerSession.settle(500);
    }
}
