/*
 * Drives the DatePicker control in the inspection form over the stub server. It taps the
 * select-date button, sets and confirms the date dialog, then sets and confirms the
 * TimePickerDialog that follows, and reads the Output from the user's context. A second test opens
 * a one-control form built from inline JSON and checks the text shown on its button.
 */
package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.Button;
import android.widget.DatePicker;

import com.android.datetimepicker.time.TimePickerDialog;
import com.bravivia.mobile.JsonObjects.FormData;

import org.junit.Test;

/**
 * J40, DatePicker: the date and then the time picked in its dialogs reach the control's Output.
 */
public class DatePickerTest extends ServerTest {
    @Test
    public void pickedDateAndTimeReachOutput() throws Exception {
        mySession = new ServerSession(true);
        FormActivity form = FormScreen.openInspection();

        String selectDate = form.getString(R.string.btn_select_date);
        // The button is found by its localised label, since the form holds other buttons.
        MasterDetailRecordTest.findAll(form.findViewById(R.id.layoutRoot), Button.class).stream()
                .filter(button -> selectDate.contentEquals(button.getText())).findFirst().get().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dateDialog = (AlertDialog) ((DialogFragment) form.getFragmentManager().findFragmentByTag("datePicker")).getDialog();
        // DatePicker months count from zero, so 2 is March, which the output checks as 03.
        MasterDetailRecordTest.findAll(dateDialog.getWindow().getDecorView(), DatePicker.class).get(0).updateDate(2024, 2, 14);
        dateDialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the time dialog appear, as it is shown only after the date is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog timeDialog = (TimePickerDialog) form.getFragmentManager().findFragmentByTag(com.bravivia.mobile.controls.DatePicker.TIME_PICKER_TAG);
        timeDialog.mTimePicker.setCurrentHour(9);
        timeDialog.mTimePicker.setCurrentMinute(30);
        ((AlertDialog) timeDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        String output = form.getFormData().getContext(USER_ID).getValue("inspectedOn");
        // Only the prefix dd/MM/yyyy HH:mm:ss and a trailing space are checked, and the offset
        // after it is not.
        assertTrue(output, output.startsWith("14/03/2024 09:30:00 "));
    }

    /** A showTime binding with no value shows the date alone. */
    @Test
    public void showTimeWithNoValueShowsTheDate() {
        // showTime is present but has no value, while "when" holds a date in the server format.
        FormData formData = FormData.load("{'dataID':'d1','formID':'f1','contexts':[{'id':'root','isRootContext':true,'bindings':[{'n':'showTime'},{'n':'when','value':'14/03/2024 09:30:00 +0000'}]}]}".replace('\'', '"'));
        SubFormActivity form = MarkupSignatureTest.openForm("{'type':'FormControl','controls':[{'type':'FormControl.ContentControl','controls':["
                + "{'type':'DatePicker','bindings':[{'Output':'when'},{'showTime':'showTime'}]}]}]}", formData);
        awaitIdle();
        // The button shows the date alone, in the form "Thu, Mar 14, 2024", with no time.
        assertEquals("Thu, Mar 14, 2024", FormScreen.first(form.findViewById(R.id.layoutRoot), Button.class).getText().toString());
    }
}
