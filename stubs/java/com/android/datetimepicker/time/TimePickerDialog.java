// Stand-in for the datetimepicker library's time dialog (not served): a RadialPickerLayout (the
// platform's TimePicker widget) in a framework dialog; OK hands the picked time to the listener.
package com.android.datetimepicker.time;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class TimePickerDialog extends DialogFragment {
    public interface OnTimeSetListener {
        void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute);
    }

    /** The picker on show, so that its time can be read when the dialog is to be shown anew. */
    public RadialPickerLayout mTimePicker;

    private OnTimeSetListener myListener;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.myListener = listener;
        // Arguments outlive the activity, so a dialog the system restores opens on the same time.
        Bundle args = new Bundle();
        args.putBoolean("is24HourMode", is24HourMode);
        dialog.setArguments(args);
        dialog.setStartTime(hourOfDay, minute);
        return dialog;
    }

    /** The time the picker shows when it is next shown. */
    public void setStartTime(int hourOfDay, int minute) {
        getArguments().putInt("hour", hourOfDay);
        getArguments().putInt("minute", minute);
    }

    @SuppressWarnings("deprecation") // setHour/setMinute need API 23, the app runs from 21
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTimePicker = new RadialPickerLayout(getActivity());
        mTimePicker.setIs24HourView(getArguments().getBoolean("is24HourMode"));
        mTimePicker.setCurrentHour(getArguments().getInt("hour"));
        mTimePicker.setCurrentMinute(getArguments().getInt("minute"));
        return new AlertDialog.Builder(getActivity())
                .setView(mTimePicker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    mTimePicker.clearFocus();
                    // A dialog the system restored with its activity has lost its listener.
                    if (myListener != null) {
                        myListener.onTimeSet(mTimePicker, mTimePicker.getHours(), mTimePicker.getMinutes());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
