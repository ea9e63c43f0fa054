package com.bravivia.mobile;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.DatePicker;

import com.android.datetimepicker.time.TimePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J40, DatePicker: the date and then the time picked in its dialogs reach the control's Output.
 */
@RunWith(RobolectricTestRunner.class)
public class DatePickerTest {
    private static final String USER = "5d2f1a9e-3c4b-4f7a-9b1e-2a6c8d0e4f11";

    @Test
    public void pickedDateAndTimeReachOutput() throws Exception {
        ServerSession session = new ServerSession(true);
        try {
            // opened as the home form's "Start an inspection" link opens it
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormActivity.class)
                    .putExtra("form_id", "0c6f2d8a-51e3-4b7a-9d24-8e1f3a5b6c70").putExtra("data_id", USER)
                    .putExtra("isaction", true).putExtra("islocalaction", false)
                    .putExtra("action_id", "a0c7e2f4-1b3d-4c5e-9f8a-7b6c5d4e3f21");
            FormActivity form = Robolectric.buildActivity(FormActivity.class, intent).setup().get();
            MasterDetailRecordTest.waitForForm(form);

            String selectDate = form.getString(R.string.btn_select_date);
            MasterDetailRecordTest.findAll(form.findViewById(R.id.layoutRoot), Button.class).stream()
                    .filter(button -> selectDate.contentEquals(button.getText())).findFirst().get().performClick();
            shadowOf(Looper.getMainLooper()).idle();
            AlertDialog dateDialog = (AlertDialog) ((DialogFragment) form.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
            MasterDetailRecordTest.findAll(dateDialog.getWindow().getDecorView(), DatePicker.class).get(0).updateDate(2024, 2, 14);
            dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            TimePickerDialog timeDialog = (TimePickerDialog) form.getFragmentManager().findFragmentByTag(com.bravivia.mobile.controls.DatePicker.TIME_PICKER_TAG);
            timeDialog.mTimePicker.setCurrentHour(9);
            timeDialog.mTimePicker.setCurrentMinute(30);
            ((AlertDialog) timeDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();

            String output = form.getFormData().getContext(USER).getValue("inspectedOn");
            assertTrue(output, output.startsWith("14/03/2024 09:30:00 "));
        } finally {
            session.stop();
        }
    }
}
