package com.android.datetimepicker.time;

import android.app.DialogFragment;

// SKELETON: signatures only, so that the rest compiles; replaced by the real stand-in.
public class TimePickerDialog extends DialogFragment {
    public RadialPickerLayout mTimePicker;

    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        return new TimePickerDialog();
    }

    public void setStartTime(int hourOfDay, int minute) { }
}
