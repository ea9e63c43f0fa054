package com.android.datetimepicker.date;

import android.app.DialogFragment;

// SKELETON: signatures only, so that the rest compiles; replaced by the real stand-in.
public class DatePickerDialog extends DialogFragment {
    public interface OnDateSetListener {
        void onDateSet(DatePickerDialog dialog, int year, int monthOfYear, int dayOfMonth);
    }

    public static DatePickerDialog newInstance(OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth) {
        return new DatePickerDialog();
    }
}
