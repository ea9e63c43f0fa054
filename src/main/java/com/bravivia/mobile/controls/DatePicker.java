/*
 * Shows a button that opens a date dialog, optionally followed by a time dialog, and writes the
 * chosen moment to the bound "Output" field using the "dd/MM/yyyy HH:mm:00 Z" pattern.
 * onDataContextChanged reads showTime and binds Output, relabelling the button through formatDate
 * on each change. showDatePickerDialog seeds the dialog from the current Output value, or today
 * when there is none. The open dialog and its tag are kept in a static slot that getPicker
 * exposes. When the parent is a Field, isValid colours that field's label under REQUIRED
 * validation.
 */
package com.bravivia.mobile.controls;

import android.app.DialogFragment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.android.datetimepicker.time.RadialPickerLayout;
import com.android.datetimepicker.time.TimePickerDialog;
import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.R;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.Utils;
import com.bravivia.mobile.data.ValidationType;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class DatePicker extends BaseControl {

    public DatePicker(BaseFormActivity activity) {
        super(activity);
        myIs24HourMode = true;
    }

    private Button myButton;
    private TextView myFieldText;

    private final boolean myIs24HourMode;
    private boolean myShowTime;

    private static final String DATE_PICKER_TAG = "datePicker";
    /**
     * Seconds are written as a literal "00", not taken from the clock.
     */
    private static final String myDataFormatNoSecs = "dd/MM/yyyy HH:mm:00 Z";
    public static final String TIME_PICKER_TAG = "timePicker";

    /**
     * Static and shared by all DatePicker instances; holds the most recent dialog and its tag as a
     * two-element array, or null once a value has been written.
     */
    private static Object[] myCurrentPicker;

    private Binding myOutputBinding;

    @Override
    public void onApplyTemplate() {
        // Only a parent created as "Field" has its text view captured; otherwise myFieldText stays
        // null and isValid passes null to Utils.
        if (getParent().controlName.equals("Field")) {
            Field parent = (Field)getParent();
            myFieldText = (TextView)parent.childContainingViewGroup.findViewById(R.id.myTextView);
        }

        myButton = childContainingViewGroup.findViewById(R.id.myButton);
        myButton.setBackground(getContext().getResources().getDrawable(R.drawable.btn_flat_grey));

        myButton.setOnClickListener(view -> {
            showDatePickerDialog();
        });

        // Clears any tint left on the button's background.
        myButton.getBackground().clearColorFilter();
        Boolean readOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
        if (readOnly!=null && readOnly) {
            myButton.setEnabled(false);
        }
    }

    private void showDatePickerDialog() {

        final Calendar now = Calendar.getInstance();

        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        // A stored value is parsed with the "ss" pattern, which reads its literal 00 as zero
        // seconds; a parse failure is logged and today's date stays. Calendar's month is
        // zero-based and goes straight to the dialog.
        if (myOutputBinding!=null && myOutputBinding.getValue()!=null && !myOutputBinding.getValue().isEmpty()) {
            try {
                final SimpleDateFormat SDFFull = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z", Locale.UK);
                Date start = SDFFull.parse(myOutputBinding.getValue());
                Calendar c = Calendar.getInstance();
                c.setTime(start);
                year = c.get(Calendar.YEAR);
                month = c.get(Calendar.MONTH);
                day = c.get(Calendar.DAY_OF_MONTH);
            } catch (Exception ex) {
                Logger.LogError(ex, null, "myOutputBinding = " + myOutputBinding.getValue());
            }
        }

        // Final copies so the anonymous listener can capture them.
        final int y = year;
        final int m = month;
        final int d = day;

        DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog dialog, final int year, final int month, final int day) {
                        // With showTime, the time dialog starts at the stored hour and minute or
                        // at now's, and the value is written only when a time is set; without it,
                        // the picked date takes the current clock time.
                        if (myShowTime) {
                            int hours = now.get(Calendar.HOUR_OF_DAY);
                            int mins = now.get(Calendar.MINUTE);
                            if (myOutputBinding!=null && myOutputBinding.getValue()!=null && !myOutputBinding.getValue().isEmpty()) {
                                try {
                                    final SimpleDateFormat SDFFull = new SimpleDateFormat(myDataFormatNoSecs, Locale.UK);
                                    Date start = SDFFull.parse(myOutputBinding.getValue());
                                    Calendar c = Calendar.getInstance();
                                    c.setTime(start);
                                    hours = c.get(Calendar.HOUR_OF_DAY);
                                    mins = c.get(Calendar.MINUTE);
                                } catch (Exception ex) {
                                    Logger.LogError(ex, null, "myOutputBinding = " + myOutputBinding.getValue());
                                }
                            }

                            DialogFragment timePickerFragment = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute) {
                                    // GregorianCalendar months are zero-based, matching the month
                                    // the date dialog delivers.
                                    GregorianCalendar cal = new GregorianCalendar(year, month, day, hourOfDay, minute);
                                    SimpleDateFormat SDF = new SimpleDateFormat(myDataFormatNoSecs, Locale.UK);
                                    // The formatter takes the calendar's default time zone, so the
                                    // Z offset written is the device's.
                                    SDF.setCalendar(cal);
                                    if (myOutputBinding!=null) {
                                        myOutputBinding.setValue(SDF.format(cal.getTime()));
                                    }
                                    myCurrentPicker = null;
                                }
                            }, hours, mins, true);
                            timePickerFragment.show(getActivity().getFragmentManager(), TIME_PICKER_TAG);
                            // The time dialog replaces the date dialog in the shared slot until
                            // onTimeSet clears it.
                            myCurrentPicker = new Object[] { timePickerFragment, TIME_PICKER_TAG };
                        } else {
                            GregorianCalendar cal = new GregorianCalendar(year, month, day, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
                            SimpleDateFormat SDF = new SimpleDateFormat(myDataFormatNoSecs, Locale.UK);
                            SDF.setCalendar(cal);
                            if (myOutputBinding!=null) {
                                myOutputBinding.setValue(SDF.format(cal.getTime()));
                            }
                            myCurrentPicker = null;
                        }

                        // Runs as soon as the date is chosen, even while the time dialog is still
                        // open, so validation happens before the time is written.
                        myButton.setCompoundDrawables(null, null, null, null);
                        validateForm();
                    }
                }, y, m, d);
        datePickerDialog.show(getActivity().getFragmentManager(), DATE_PICKER_TAG);
        // Recorded only after show, together with the tag it was shown under.
        myCurrentPicker = new Object[] { datePickerDialog, DATE_PICKER_TAG };
    }

    /**
     * Returns the shared array, or null when no picker is pending.
     */
    public static Object[] getPicker() {
        return myCurrentPicker;
    }

    @Override
    protected void onDataContextChanged(DataContext dc) {

        if (dc == null) {
            return;
        }

        // getValue is called on a second, separate binding; a null value leaves time display off.
        // Only the exact text "True" turns it on.
        myShowTime = Bind("showTime") != null && "True".equals(Bind("showTime").getValue());
        // A null or empty value shows the select-date label; otherwise the formatted date is
        // shown, and a parse failure prints the trace and leaves the label unchanged.
        myOutputBinding = Bind("Output", new Binding.Subscription<String>() {
            @Override
            public void onDataChanged(final String val) {
                if (val != null && !val.isEmpty()) {
                    try {
                        final String display = formatDate(val, myShowTime);
                        getActivity().runOnUiThread(() -> myButton.setText(display));
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else {
                    getActivity().runOnUiThread(() -> myButton.setText(R.string.btn_select_date));
                }
            }
        });

        super.onDataContextChanged(dc);
    }

    /**
     * Parses val with a fixed ":00" seconds field, so a value with other seconds throws
     * ParseException. It formats as "EEE, MMM dd, yyyy", adding " - HH:mm" when showTime is set.
     * Both formats share a default-zone calendar, so a stored instant is shown in device time.
     */
    public static String formatDate(String val, boolean showTime) throws ParseException {

        final SimpleDateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:00 Z", Locale.UK);
        final SimpleDateFormat displayFormat = new SimpleDateFormat("EEE, MMM dd, yyyy" + (showTime ? " - HH:mm" : ""), Locale.UK);
        GregorianCalendar cal = new GregorianCalendar();
        inputFormat.setCalendar(cal);
        displayFormat.setCalendar(cal);

        Date startDate = inputFormat.parse(val);
        return displayFormat.format(startDate);
    }

    @Override
    public View getMainView() {
        // Focus goes to the button rather than the template root.
        return myButton;
    }

    @Override
    public boolean isValid(boolean suppressDisplayErrors) {
        ValidationType val = getValidationType();
        boolean valid;
        switch (val) {
            case NONE:
                return true;
            // A valid value resets the Field label to black even when errors are suppressed; an
            // invalid one turns it red and shakes the button only when errors are shown.
            case REQUIRED:
                valid = myOutputBinding!=null && myOutputBinding.getValue()!=null && !myOutputBinding.getValue().isEmpty();
                if (valid) {
                    Utils.setFieldTextBlack(myFieldText, getContext());
                } else {
                    if (!suppressDisplayErrors) {
                        Utils.setFieldTextRed(myFieldText, getContext());
                        showErrorAnimation(myButton);
                    }
                }
                return valid;
            // Any validation type other than NONE and REQUIRED counts as invalid.
            default:
                return false;
        }
    }

    @Override
    public int getTemplateID() {
        return R.layout.datepicker_layout;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
