package com.bravivia.mobile.zxing;

import android.app.Activity;
import android.graphics.Bitmap;

import com.google.zxing.Result;

// SKELETON: signatures only, so that the rest compiles; replaced by the real stand-in.
public class CaptureActivity extends Activity {
    public void handleDecode(Result result, Bitmap barcode, float scaleFactor) { }
}
