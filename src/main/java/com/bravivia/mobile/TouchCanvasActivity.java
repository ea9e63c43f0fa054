package com.bravivia.mobile;

import android.app.Activity;

// SKELETON: signatures only, so that the rest compiles; replaced by the real class.
public class TouchCanvasActivity extends Activity {
}
