package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.preference.PreferenceManager;

import com.bravivia.mobile.data.QRCodeData;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;

/**
 * J20: a QR code scanned with QRCapture opens the form that the synced QR data names for it.
 */
@RunWith(RobolectricTestRunner.class)
public class QrScanTest {
    @Test
    public void scannedCodeOpensItsForm() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("key_initial_setup_complete", true).putString("key_client_url", "http://127.0.0.1:1/workflow").commit();
        // as a crawl's quickNav entry stores it
        QRCodeData.writeQRCodeDataToDB("ctx-north", "form-site", "North depot", USQApplication.getOpenHelper().getWritableDatabase());
        BitMatrix code = new QRCodeWriter().encode("ctx-north", BarcodeFormat.QR_CODE, 240, 240);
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

        // The drawer's QR item is for licensed users only: the home screen starts the scanner as it does
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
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
        assertEquals("form-site", opened.getStringExtra("form_id"));
        assertEquals("ctx-north", opened.getStringExtra("data_id"));
    }
}
