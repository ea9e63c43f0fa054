package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * J20: a QR code scanned with QRCapture opens the form that the sync's QR data names for it.
 */
public class QrScanTest extends ServerTest {
    private static final String NORTH_DEPOT = "1a2b3c4d-0001-4e5f-8a9b-0c1d2e3f4a51";

    @Test
    public void scannedCodeOpensItsForm() throws Exception {
        mySession = new ServerSession(true);
        BitMatrix code = new QRCodeWriter().encode(NORTH_DEPOT, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) {
                picture.setPixel(x, y, code.get(x, y) ? 0xff000000 : 0xffffffff);
            }
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "code.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // the home screen's first sync brings the QR codes and their forms
        MainActivity home = HomeScreenTest.home();

        // The drawer's QR item is for licensed users only: start the scanner as that item does
        Intent scan = new Intent(home, QRCapture.class);
        home.startActivityForResult(scan, 590);
        QRCapture scanner = Robolectric.buildActivity(QRCapture.class, scan).setup().get();
        ShadowActivity.IntentForResult pick = shadowOf(scanner).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        shadowOf(scanner).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());

        while (shadowOf(home).getNextStartedActivity() != null) {
            // what the home screen started before the scan
        }
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent());
        Intent opened = shadowOf(home).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("4e8b1c2d-7a95-4f36-b0e2-5d9c1f7a8b34", opened.getStringExtra("form_id"));
        assertEquals(NORTH_DEPOT, opened.getStringExtra("data_id"));
    }
}
