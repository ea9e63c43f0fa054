package com.bravivia.mobile;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bravivia.stubserver.StubServer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * For the control jobs' tests: the server stand-in's inspection form opened as the home form's
 * "Start an inspection" link opens it, the views a user finds on it by their captions, and what
 * the server keeps of the submitted record.
 */
final class FormScreen {
    static final String INSPECTION = "0c6f2d8a-51e3-4b7a-9d24-8e1f3a5b6c70";

    static FormActivity openInspection() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FormActivity.class)
                .putExtra("form_id", INSPECTION).putExtra("data_id", ServerTest.USER_ID).putExtra("isaction", true)
                .putExtra("islocalaction", false).putExtra("action_id", "a0c7e2f4-1b3d-4c5e-9f8a-7b6c5d4e3f21");
        return FormScreenTest.open(intent);
    }

    /** The row of the Field with this caption. */
    static View field(View root, String caption) {
        return (View) withText(root, caption).getParent().getParent();
    }

    static <T extends View> T first(View root, Class<T> type) {
        return MasterDetailRecordTest.findAll(root, type).get(0);
    }

    /** Answers the one required question and taps Submit. */
    static void submit(FormActivity form) {
        first(field(form.findViewById(R.id.layoutRoot), "Safe to work?"), Button.class).performClick();
        tapSubmit(form);
        // the form's own item is queued after those of its controls
        ServerTest.await(() -> DatabaseUtils.queryNumEntries(USQApplication.getOpenHelper().getReadableDatabase(), "Action_Item") > 0);
    }

    static TextView withText(View root, String text) {
        return MasterDetailRecordTest.findAll(root, TextView.class).stream().filter(view -> text.contentEquals(view.getText())).findFirst().get();
    }

    /** Taps the form's Submit, its last button. */
    static void tapSubmit(FormActivity form) {
        List<Button> buttons = MasterDetailRecordTest.findAll(form.findViewById(R.id.layoutRoot), Button.class);
        buttons.get(buttons.size() - 1).performClick();
    }

    /** A value of the record's root context as the server keeps it after the submit. */
    static String saved(StubServer server, String name) {
        for (JsonElement context : server.record(INSPECTION, ServerTest.USER_ID).getAsJsonArray("contexts")) {
            if (context.getAsJsonObject().has("isRootContext") && context.getAsJsonObject().get("isRootContext").getAsBoolean()) {
                for (JsonElement item : context.getAsJsonObject().getAsJsonArray("bindings")) {
                    JsonObject binding = item.getAsJsonObject();
                    if (binding.get("n").getAsString().equals(name)) {
                        return binding.has("value") ? binding.get("value").getAsString() : null;
                    }
                }
            }
        }
        return null;
    }

    private FormScreen() {
    }
}
