/*
 * Runs the static helpers that form controls rely on under Robolectric, using the real application
 * context. It covers DateManager's reading of server dates, Binding lookups with their
 * subscribers, ColorManager overrides kept per colour resource, and Utils.scaleBitmap on JPEG
 * files written to the cache directory.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ColorManager;
import com.bravivia.mobile.data.DateManager;
import com.bravivia.mobile.data.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

/** The rules the form controls rest on: dates in words, bindings, server colours, picture sizes. */
@RunWith(RobolectricTestRunner.class)
public class ControlRulesTest {
    /**
     * The application context supplies resources, the content resolver and the cache directory for
     * test pictures.
     */
    private final Context myApp = RuntimeEnvironment.getApplication();

    /** As MobileInfoBlockField and MasterDetailActivity show a record's date. */
    @Test
    public void serverDatesAreShownInWords() {
        // Dates read day first, so 12/02 is 12 February. The offset is accepted with or without a
        // colon. true appends " - HH:mm" to the day name and date.
        assertEquals("Mon 12 Feb 2024", DateManager.isStringDate("12/02/2024 10:30:00 +0000", false));
        assertEquals("Mon 12 Feb 2024 - 10:30", DateManager.isStringDate("12/02/2024 10:30:00 +00:00", true));
        // One-digit day and month are padded (1/2 becomes 01 Feb). A PM suffix moves 9:05 to
        // 21:05.
        assertEquals("Thu 01 Feb 2024 - 09:05", DateManager.isStringDate("1/2/2024 9:05:00", true));
        assertEquals("Thu 01 Feb 2024 - 21:05", DateManager.isStringDate("1/2/2024 9:05:00 PM", true));
        // A two-digit year, or any text before the date, gives null instead of a formatted string.
        assertNull(DateManager.isStringDate("12/02/24 10:30:00", false));
        assertNull(DateManager.isStringDate("Gate 12/02/2024 10:30:00", false));
    }

    @Test
    public void bindingsReadStaticTextOrTheirContext() {
        DataContext record = FormData.load("{'contexts':[{'id':'r1','bindings':[{'n':'name','value':'Ladder'},{'n':'name','value':'Harness'}]}]}"
                .replace('\'', '"')).getContext("r1");
        List<String> seen = new ArrayList<>();
        Binding.Subscription<String> subscriber = new Binding.Subscription<String>() {
            @Override
            public void onDataChanged(String value) {
                seen.add(value);
            }
        };
        assertEquals("Harness", Binding.getBinding("name", record, subscriber).getValue());
        // A "static:" path yields the text after the prefix and needs no context, hence null.
        assertEquals("North depot", Binding.getBinding("static:North depot", null, subscriber).getValue());
        // A name missing from the context still gives a binding, whose value is null. An empty
        // path gives no binding at all.
        assertNull(Binding.getBinding("colour", record, subscriber).getValue());
        assertNull(Binding.getBinding("", record));
        // Only the first two subscriber calls are checked: each binding reports its value to the
        // subscriber when it is made.
        assertEquals(List.of("Harness", "North depot"), seen.subList(0, 2));
        // DataContext.getValue resolves the "static:" prefix itself as well.
        assertEquals("x", record.getValue("static:x"));
    }

    @Test
    public void serverColoursOverrideTheAppsOwn() {
        int own = myApp.getColor(R.color.deltek_header);
        ColorManager.setColor(myApp, R.color.deltek_header, "1F4E79");
        // A six-digit hex string without '#' is taken with full alpha: 1F4E79 becomes 0xFF1F4E79.
        assertEquals(0xFF1F4E79, ColorManager.getColor(myApp, R.color.deltek_header));
        ColorManager.setColor(myApp, R.color.deltek_header, "#not a colour");
        // A string that does not parse leaves the resource's own colour in force.
        assertEquals(own, ColorManager.getColor(myApp, R.color.deltek_header));
        ColorManager.setColor(myApp, R.color.deltek_header, "#1F4E79");
        ColorManager.clearColors(myApp);
        // clearColors drops a valid override stored just before it.
        assertEquals(own, ColorManager.getColor(myApp, R.color.deltek_header));
    }

    /** As ImageCapture makes its thumbnail (short edge) and its upload (long edge). */
    @Test
    public void picturesAreScaledByTheEdgeAsked() throws Exception {
        Uri portrait = picture(600, 800);
        // With the last flag false, the long edge is scaled to 400. For 600x800 that gives height
        // 400 and width 600*400/800 = 300.
        Bitmap upload = Utils.scaleBitmap(portrait, 400, false, myApp.getContentResolver(), false);
        assertEquals(300, upload.getWidth());
        assertEquals(400, upload.getHeight());
        // With the last flag true, the short edge is scaled to 96, so height is 800*96/600 = 128.
        // The tolerance of 1 allows for rounding.
        Bitmap thumbnail = Utils.scaleBitmap(portrait, 96, false, myApp.getContentResolver(), true);
        assertEquals(96, thumbnail.getWidth());
        assertEquals(128, thumbnail.getHeight(), 1);
        // A 300x200 picture, whose long edge is already under 400, gives null.
        assertNull(Utils.scaleBitmap(picture(300, 200), 400, false, myApp.getContentResolver(), false));
    }

    private Uri picture(int width, int height) throws Exception {
        // Files are named by size so that pictures of different sizes do not overwrite each other
        // in the cache.
        File file = new File(myApp.getCacheDir(), width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(file);
    }
}
