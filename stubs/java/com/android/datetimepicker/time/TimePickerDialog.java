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

    /** The picker on show, so that its time can be read when the dialog is shown anew. */
    public RadialPickerLayout mTimePicker;

    private OnTimeSetListener myListener;
    private int myHour, myMinute;
    private boolean myIs24HourMode;

    public static TimePickerDialog newInstance(OnTimeSetListener listener, int hourOfDay, int minute, boolean is24HourMode) {
        TimePickerDialog dialog = new TimePickerDialog();
        dialog.myListener = listener;
        dialog.myIs24HourMode = is24HourMode;
        dialog.setStartTime(hourOfDay, minute);
        return dialog;
    }

    public void setStartTime(int hourOfDay, int minute) {
        myHour = hourOfDay;
        myMinute = minute;
    }

    @SuppressWarnings("deprecation") // setHour/setMinute need API 23, the app runs from 21
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        mTimePicker = new RadialPickerLayout(getActivity());
        mTimePicker.setIs24HourView(myIs24HourMode);
        mTimePicker.setCurrentHour(myHour);
        mTimePicker.setCurrentMinute(myMinute);
        return new AlertDialog.Builder(getActivity())
                .setView(mTimePicker)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    mTimePicker.clearFocus();
                    // A dialog the system restored after its activity was recreated has no listener.
                    if (myListener != null) {
                        myListener.onTimeSet(mTimePicker, mTimePicker.getHours(), mTimePicker.getMinutes());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
