/*
 * Scans a barcode with the zxing capture screen and hands the decoded text back to the caller
 * under RESULT_DATA_KEY, closing on the first result.
 */
package com.bravivia.mobile;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.google.zxing.Result;
import com.bravivia.mobile.zxing.CaptureActivity;

public class QRCapture extends CaptureActivity 
{
    // Const
    public static final String RESULT_DATA_KEY = "code";
    
    @Override
    public void onCreate(Bundle bundle)
    {
        // The layout is set before super.onCreate so it is in place when the parent's setup runs.
        setContentView(R.layout.qr_capture_layout);
        super.onCreate(bundle);
    }
    
    @Override
    public void handleDecode(final Result result, Bitmap barcode, float scaleFactor) 
    {
        Intent intent = new Intent();
        intent.putExtra(RESULT_DATA_KEY, result.getText());
        setResult(RESULT_OK, intent);
        finish();
    }
}
