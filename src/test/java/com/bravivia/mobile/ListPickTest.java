package com.bravivia.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;

/**
 * J36: records picked in ListViewActivity, through ListViewSummaryActivity, reach the ListView
 * control's output, leaving both screens with the hardware Back button; opened again, records of
 * two columns keep one label each, and left unchanged the summary reports no change.
 */
public class ListPickTest extends ServerTest {
    @Test
    public void pickedRecordsReachTheOutput() throws Exception {
        mySession = new ServerSession(true);
        FormActivity form = FormScreen.openInspection();
        Button records = FormScreen.first(FormScreen.field(form.findViewById(R.id.layoutRoot), "Equipment checked"), Button.class);

        records.performClick();
        ShadowActivity.IntentForResult toSummary = shadowOf(form).getNextStartedActivityForResult();
        ListViewSummaryActivity summary = Robolectric.buildActivity(ListViewSummaryActivity.class, toSummary.intent).setup().get();
        summary.findViewById(R.id.btnSelectRecords).performClick();
        ShadowActivity.IntentForResult toList = shadowOf(summary).getNextStartedActivityForResult();
        ListViewActivity list = Robolectric.buildActivity(ListViewActivity.class, toList.intent).setup().get();
        View options = list.findViewById(R.id.layoutRoot);
        FormScreen.withText(options, "Ladder").performClick();
        FormScreen.withText(options, "Fire extinguisher").performClick();

        list.onBackPressed();
        shadowOf(summary).receiveResult(toList.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        FormScreen.withText(summary.findViewById(R.id.layoutRoot), "Ladder");
        summary.onBackPressed();
        shadowOf(form).receiveResult(toSummary.intent, shadowOf(summary).getResultCode(), shadowOf(summary).getResultIntent());
        awaitIdle();

        assertEquals("2 records", records.getText().toString());
        assertEquals("[\"9b0e1c2d-3004-4a00-8000-00000000d001\",\"9b0e1c2d-3004-4a00-8000-00000000d003\"]",
                form.getFormData().getRootContext().getValue("equipment"));

        // opened again, with records of two bound columns, each record still has one label in the list
        records.performClick();
        Intent reopened = shadowOf(form).getNextStartedActivityForResult().intent;
        ArrayList<MasterDetailColumn> columns = (ArrayList<MasterDetailColumn>) reopened.getSerializableExtra(ListViewSummaryActivity.COLUMNS_EXTRA);
        columns.add(columns.get(0));
        ListViewSummaryActivity again = Robolectric.buildActivity(ListViewSummaryActivity.class, reopened).setup().get();
        again.findViewById(R.id.btnSelectRecords).performClick();
        ListViewActivity relisted = Robolectric.buildActivity(ListViewActivity.class, shadowOf(again).getNextStartedActivityForResult().intent).setup().get();
        FormScreen.withText(relisted.findViewById(R.id.layoutRoot), "Fire extinguisher");
        // left by Up with nothing changed, it reports no change
        shadowOf(again).clickMenuItem(android.R.id.home);
        assertFalse(shadowOf(again).getResultIntent().getBooleanExtra(ListViewSummaryActivity.DIRTY_EXTRA, true));

        // a value that is not a list of records shows none picked
        form.getFormData().getRootContext().getItem("equipment", false).setValue("Ladder");
        awaitIdle();
        assertEquals("Select records", records.getText().toString());
    }
}
