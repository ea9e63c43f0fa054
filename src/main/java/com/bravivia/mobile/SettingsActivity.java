package com.bravivia.mobile;

import android.app.Activity;

// SKELETON: signatures only, so that the rest compiles; replaced by the real class.
public class SettingsActivity extends Activity {
    public static void setPimVersion(String version) { }
    public static void setWorkflowVersion(String majorVersion, String minorVersion) { }
    public static String getMajorVersion() { return null; }
}
