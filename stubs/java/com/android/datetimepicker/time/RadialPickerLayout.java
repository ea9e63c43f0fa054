// Stand-in for the datetimepicker library's clock face (not served): the platform's TimePicker
// widget, read through the library's getters.
package com.android.datetimepicker.time;

import android.content.Context;
import android.widget.TimePicker;

public class RadialPickerLayout extends TimePicker {
    public RadialPickerLayout(Context context) {
        super(context);
    }

    @SuppressWarnings("deprecation") // getHour/getMinute need API 23, the app runs from 21
    public int getHours() {
        return getCurrentHour();
    }

    @SuppressWarnings("deprecation")
    public int getMinutes() {
        return getCurrentMinute();
    }
}
