// Stand-in for the zxing capture screen (the camera scanner QRCapture extends, not served): a
// camera is a device, so the picture is an image the user picks in place of camera frames. It is
// decoded with zxing core and the Result handed to handleDecode; a cancelled pick, or a picture
// with no code in it, ends the screen with RESULT_CANCELED.
package com.bravivia.mobile.zxing;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

public class CaptureActivity extends Activity {
    private static final int PICK_IMAGE_REQUEST_CODE = 1;
    /** Pictures are scaled down by powers of two until their longer side is at most this. */
    private static final int MAX_SIDE = 2048;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a restart the pick already asked for still answers to this activity.
        if (savedInstanceState == null) {
            Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
            pick.setType("image/*");
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != PICK_IMAGE_REQUEST_CODE) {
            return;
        }
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                int sampleSize = sampleSize(data.getData());
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = sampleSize;
                Bitmap picture;
                try (InputStream in = getContentResolver().openInputStream(data.getData())) {
                    picture = BitmapFactory.decodeStream(in, null, options);
                }
                if (picture != null) {
                    handleDecode(decode(picture), picture, 1f / sampleSize);
                    return;
                }
            } catch (IOException | ReaderException e) {
                Log.i("CaptureActivity", "no code read from " + data.getData(), e);
            }
            Toast.makeText(this, "No QR code found in the picture", Toast.LENGTH_LONG).show();
        }
        setResult(RESULT_CANCELED);
        finish();
    }

    private int sampleSize(Uri picture) throws IOException {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(picture)) {
            BitmapFactory.decodeStream(in, null, bounds);
        }
        int sampleSize = 1;
        while (Math.max(bounds.outWidth, bounds.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    private static Result decode(Bitmap picture) throws ReaderException {
        int width = picture.getWidth();
        int height = picture.getHeight();
        int[] pixels = new int[width * height];
        picture.getPixels(pixels, 0, width, 0, 0, width, height);
        BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
        return new MultiFormatReader().decode(bitmap, Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
    }

    /** Called with the code read from the picture; the subclass hands it on. */
    public void handleDecode(Result result, Bitmap barcode, float scaleFactor) { }
}
