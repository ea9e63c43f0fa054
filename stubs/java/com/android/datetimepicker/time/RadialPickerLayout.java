package com.android.datetimepicker.time;

// SKELETON: signatures only, so that the rest compiles; replaced by the real stand-in.
public class RadialPickerLayout {
    public int getHours() { return 0; }
    public int getMinutes() { return 0; }
}
