/*
 * Shows a question with one toggle button per child answer definition and keeps each answer's
 * selection in the MultiSelect_Decision SQLite table, keyed by form, data, control and context id.
 * When the data context changes, the buttons are rebuilt on the UI thread, and a row with a fresh
 * random oid is inserted for each answer not yet stored. The output binding's subscription then
 * reloads the rows marked selected. Each click flips the in-memory lists and the row's Selected
 * flag, recolours the buttons and writes the selected oids to the output binding as a JSON array.
 * Before submit, selected rows are queued as data items and the control's rows are deleted.
 */
package com.bravivia.mobile.controls;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.util.JsonWriter;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.JsonObjects.JsonControlDefinition;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.QueueItems.DataItem;
import com.bravivia.mobile.data.UserAuth;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

public class MultiSelectDecision extends BaseControl {
    /**
     * Key under which each button keeps its zero-based position among the answers.
     */
    private static final int BUTTON_INDEX_TAG = -414;

    private ViewGroup myButtonsRegion;

    private TextView myFieldText;

    /**
     * Buttons in answer order; highlightSelectedButton walks this list, so it has to match the
     * buttons currently shown in myButtonsRegion.
     */
    private final ArrayList<Button> myButtons = new ArrayList<>();
    private String myControlId;
    private String myQuestionText;
    private String myInstructionText;
    /**
     * Lowest selection count that isValid accepts; zero when the definition has no minAnswers
     * binding.
     */
    private Integer myMinAnswers;
    private boolean mIsReadOnly = false;
    /**
     * Most answers that can be selected at once; highlightButtonFromValue treats zero as no limit.
     */
    private Integer myMaxAnswers;
    private String myContextId;
    private TextView myQuestion;
    private Binding myOutputBinding;
    /**
     * Number of child answer definitions; addAnswerToDB compares the stored row count against it.
     */
    private Integer myNoOfAnswers;
    /**
     * Texts of the selected answers, kept parallel to mySelectedAnswerOids; membership is by text,
     * so buttons with the same text are selected together.
     */
    ArrayList<String> mySelectedAnswers;
    /**
     * Oids of the selected answers in selection order; setOutputBinding serialises this list.
     */
    ArrayList<String> mySelectedAnswerOids;
    /**
     * Maps answer text to a colour string with a leading '#', used instead of the default
     * highlight colour.
     */
    private final HashMap<String, String> myValueToColourMap = new HashMap<>();


    public MultiSelectDecision(BaseFormActivity activity) {
        super(activity);
    }

    /**
     * Finds the views, loads the header controls and creates the empty selection lists, which must
     * exist before onDataContextChanged's UI block clears them. A Field parent's label view is
     * kept so validation can colour it.
     */
    @Override
    public void onApplyTemplate() {
        if (getParent().controlName.equals("Field")) {
            Field field = (Field) getParent();
            myFieldText = field.childContainingViewGroup.findViewById(R.id.myTextView);
        }

        ViewGroup headerControlsRegion = childContainingViewGroup.findViewById(R.id.headercontrols);
        myButtonsRegion = childContainingViewGroup.findViewById(R.id.buttons);
        myQuestion = childContainingViewGroup.findViewById(R.id.question);

        LoadRegion("HeaderControl", headerControlsRegion, this);
        mySelectedAnswers = new ArrayList<>();
        mySelectedAnswerOids = new ArrayList<>();
        Boolean readOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
        if (readOnly != null && readOnly) {
            mIsReadOnly = true;
        }
    }

    @Override
    protected void onDataContextChanged(final DataContext context) {
        // A null context leaves the current buttons and selections as they are.
        if (context == null) {
            return;
        }
        // Cleared on the calling thread, before the UI block below adds the new buttons.
        myButtons.clear();
        Runnable updateUI = () -> {
            myButtonsRegion.removeAllViews();
            // The new context's selections are read from the table below; the old context's go.
            mySelectedAnswers.clear();
            mySelectedAnswerOids.clear();
            if (definition != null) {
                Binding minAnswersBinding = Bind("minAnswers");
                // A missing binding gives 0; a present but non-numeric value throws
                // NumberFormatException.
                myMinAnswers = (minAnswersBinding != null) ? Integer.parseInt(minAnswersBinding.getValue()) : 0;
                Binding maxAnswersBinding = Bind("maxAnswers");
                myMaxAnswers = (maxAnswersBinding != null) ? Integer.parseInt(maxAnswersBinding.getValue()) : 0;
                Binding controlIdBinding = Bind("ControlId");
                if (controlIdBinding != null) {
                    myControlId = controlIdBinding.getValue();
                }
                // A null current context becomes the empty string so it can be passed as a query
                // argument.
                myContextId = getFormData().currentContextId == null ? "" : getFormData().currentContextId;
                int i = 0;
                String questionText = "";
                Binding bindingQuestion = Bind("question");
                if (bindingQuestion != null) {
                    myQuestionText = bindingQuestion.getValue();
                    // Under a Field parent the question is left out of this label, so only the
                    // instruction appears here.
                    if (!getParent().controlName.equals("Field")) {
                        questionText += myQuestionText;
                    }
                }
                Binding bindingInstruction = Bind("instruction");
                if (bindingInstruction != null) {
                    myInstructionText = bindingInstruction.getValue();
                    // For question 'Pick colours' and instruction 'up to 2' the label reads 'Pick
                    // colours (up to 2)'; with no question it starts with a space.
                    questionText += " (" + myInstructionText + ")";
                }
                List<JsonControlDefinition> childControls = definition.getChildControls();
                myNoOfAnswers = childControls.size();

                // The counter gives each button its position; createButton skips definitions
                // without a text binding, but the counter still advances for them.
                for (JsonControlDefinition childControlDefinition : childControls) {
                    createButton(i, childControlDefinition);
                    i++;
                }

                myQuestion.setText(questionText);

                // When the output has a value, the rows flagged selected for this control and
                // context are read back, skipping texts already listed, so the in-memory lists
                // mirror the table.
                myOutputBinding = Bind("output", new Binding.Subscription<String>() {
                    @Override
                    public void onDataChanged(String newValue) {
                        if (newValue != null) {
                            try (Cursor selectedAnswers = getSelectedAnswersWithContext()) {
                                while (selectedAnswers.moveToNext()) {
                                    // Column 4 is read as the answer oid and column 5 as the
                                    // answer text, here and in the other queries of this table.
                                    if (!mySelectedAnswers.contains(selectedAnswers.getString(5))) {
                                        mySelectedAnswerOids.add(selectedAnswers.getString(4));
                                        mySelectedAnswers.add(selectedAnswers.getString(5));
                                    }
                                }
                            }
                        }
                        validateForm();
                    }
                });
                // Only selections already restored by the subscription trigger a highlight pass,
                // which also rewrites the output value.
                if (mySelectedAnswers.size() > 0) {
                    highlightSelectedButton();
                }
            }
        };
        // runOnUiThread runs the block at once when already on the UI thread and otherwise queues
        // it, so the base call below may run before the buttons exist.
        BaseFormActivity activity = getActivity();
        activity.runOnUiThread(updateUI);

        super.onDataContextChanged(context);
    }

    /**
     * Builds one button for an answer definition, stores the answer row and its colour, and wires
     * the click to toggle that answer. A definition without a text binding produces no button and
     * no row.
     */
    private void createButton(int i, JsonControlDefinition childControlDefinition) {
        BaseFormActivity activity = getActivity();
        final Binding textBinding = Bind("text", childControlDefinition);
        if (null != textBinding) {
            final String value = textBinding.getValue();
            Button button = new Button(activity);
            button.setText(value);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            button.setId(activity.getControlId());
            button.setTag(BUTTON_INDEX_TAG, i);

            float dens = getContext().getResources().getDisplayMetrics().density;
            // Width is 135 dp when xdpi divided by density exceeds 160, else 150 dp; for example,
            // xdpi 320 at density 2 gives exactly 160, so 150 dp, which is 300 pixels.
            float buttonWidthDp = getContext().getResources().getDisplayMetrics().xdpi / dens > 160 ? 135 : 150;
            button.setWidth((int) (dens * buttonWidthDp));
            button.setBackgroundColor(getContext().getResources().getColor(R.color.button_back));

            // Relies on myNoOfAnswers, myControlId and myContextId having been set in
            // onDataContextChanged before the buttons are built.
            addAnswerToDB(value);

            Binding colourBinding = Bind("colour", childControlDefinition);
            if (colourBinding != null && !colourBinding.getValue().isEmpty() && !colourBinding.getValue().equals("")) {
                String colour = colourBinding.getValue();
                // A bare value such as 'FF0000' becomes '#FF0000' so that Color.parseColor can
                // read it when highlighting.
                if (!colour.contains("#")) {
                    colour = "#" + colour;
                }
                myValueToColourMap.put(value, colour);
            }

            // The click captures the answer text rather than the button, so both the row lookup
            // and the selection lists work by text.
            button.setOnClickListener(view -> highlightButtonFromValue(value));

            if (mIsReadOnly) {
                button.setEnabled(false);
            }
            myButtons.add(button);
            myButtonsRegion.addView(button);
        }
    }

    /**
     * Inserts a row only while the stored row count for this control and context differs from the
     * answer count. On a first load of three answers the counts seen are 0, 1 and 2, so all three
     * rows are inserted; on a reload the count is 3 and nothing is inserted, keeping the earlier
     * oids and Selected flags.
     */
    private void addAnswerToDB(String value) {
        try (Cursor selectedAnswers = USQApplication.getOpenHelper().getReadableDatabase().query("MultiSelect_Decision", null, "Form_Id = ? AND Data_Id = ? AND Control_Id = ? AND Context_Id = ?", new String[]{getFormData().formID, getFormData().dataID, myControlId, myContextId}, null, null, null);) {
            if (selectedAnswers.getCount() != myNoOfAnswers) {
                ContentValues contentValues = new ContentValues();
                contentValues.put("Form_Id", getFormData().formID);
                contentValues.put("Data_Id", getFormData().dataID);
                contentValues.put("Control_Id", myControlId);
                contentValues.put("Context_Id", myContextId);
                // Each row gets a random UUID as its oid; onBeforeSubmit later parses it back with
                // UUID.fromString.
                contentValues.put("Answer_Oid", UUID.randomUUID().toString());
                contentValues.put("Answer", value);
                contentValues.put("No_of_Answers", myNoOfAnswers.toString());
                USQApplication.getOpenHelper().getWritableDatabase().insert("MultiSelect_Decision", null, contentValues);
            }
        }
    }

    /**
     * Returns the oid of the first row whose answer text matches, or the empty string when no row
     * does.
     */
    private String getAnswerOidFromAnswer(String answer) {
        String answerOid = "";
        try (Cursor selectedAnswers = USQApplication.getOpenHelper().getReadableDatabase().query("MultiSelect_Decision", null, "Form_Id = ? AND Data_Id = ? AND Control_Id = ? AND Context_Id = ? AND Answer = ?", new String[]{getFormData().formID, getFormData().dataID, myControlId, myContextId, answer}, null, null, null);) {
            if (selectedAnswers.moveToFirst()) {
                answerOid = selectedAnswers.getString(4);
            }
        }
        return answerOid;
    }

    /**
     * Stores the Selected flag as '1' or '0'; the oid alone picks the row, since each oid is a
     * fresh UUID.
     */
    private void updateSelected(boolean selected, String answerOid) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("Selected", selected ? "1" : "0");
        USQApplication.getOpenHelper().getReadableDatabase().update("MultiSelect_Decision", contentValues, "Answer_Oid = ?", new String[]{answerOid});
    }

    /**
     * Deletes every row of the control in that context, selected or not, so a later load inserts
     * new rows with new oids.
     */
    private void cleanUpData(String controlId, String contextId) {
        USQApplication.getOpenHelper().getWritableDatabase().delete("MultiSelect_Decision", "Form_Id = ? AND Data_Id = ? AND Control_Id = ? AND Context_Id = ?", new String[]{getFormData().formID, getFormData().dataID, controlId, contextId});
    }

    /**
     * The caller must close the returned cursor; the output subscription does so with
     * try-with-resources.
     */
    final Cursor getSelectedAnswersWithContext() {
        return USQApplication.getOpenHelper().getReadableDatabase().query("MultiSelect_Decision", null, "Form_Id = ? AND Data_Id = ? AND Control_Id = ? AND Context_Id = ? AND Selected = ?", new String[]{getFormData().formID, getFormData().dataID, myControlId, myContextId, "1"}, null, null, null);
    }

    /**
     * Same query with an explicit control and context, used by onBeforeSubmit while it walks all
     * contexts.
     */
    private Cursor getSelectedAnswersWithContext(String controlId, String contextId) {
        return USQApplication.getOpenHelper().getReadableDatabase().query("MultiSelect_Decision", null, "Form_Id = ? AND Data_Id = ? AND Control_Id = ? AND Context_Id = ? AND Selected = ?", new String[]{getFormData().formID, getFormData().dataID, controlId, contextId, "1"}, null, null, null);
    }

    /**
     * Toggles the answer: a selected one leaves both lists and is unflagged in the table, while an
     * unselected one is added unless the limit is reached. With a maximum of 2 and two answers
     * chosen, a third click changes nothing, but clicking a chosen answer frees a slot.
     */
    private void highlightButtonFromValue(String value) {
        String answerOid = getAnswerOidFromAnswer(value);
        if (mySelectedAnswers.contains(value)) {
            mySelectedAnswers.remove(value);
            mySelectedAnswerOids.remove(answerOid);
            updateSelected(false, answerOid);
        } else {
            if (myMaxAnswers == 0) {
                mySelectedAnswers.add(value);
                mySelectedAnswerOids.add(answerOid);
                updateSelected(true, answerOid);
            } else if (mySelectedAnswers.size() != myMaxAnswers) {
                mySelectedAnswers.add(value);
                mySelectedAnswerOids.add(answerOid);
                updateSelected(true, answerOid);
            }
        }
        // Runs on every click, even when the limit blocked the change, so colours and the output
        // value are refreshed each time.
        highlightSelectedButton();
    }

    /**
     * Resets each button to the default background, then colours the selected ones with their
     * mapped colour or the shared highlight colour, and finally rewrites the output.
     */
    private void highlightSelectedButton() {
        for (Button b : myButtons) {
            b.setBackgroundColor(getContext().getResources().getColor(R.color.button_back));
            // Multiplying by white leaves the colours unchanged; the call replaces any filter set
            // earlier on the background.
            b.getBackground().setColorFilter(new PorterDuffColorFilter(Color.parseColor("#FFFFFF"), PorterDuff.Mode.MULTIPLY));
            b.clearFocus();
            String text = b.getText().toString();
            if (mySelectedAnswers.contains(text)) {
                BaseFormActivity activity = getActivity();
                int highlightColor = activity.getResources().getColor(R.color.blue_multiplied);
                if (myValueToColourMap.get(text) != null) {
                    highlightColor = Color.parseColor(myValueToColourMap.get(text));
                }
                b.setBackgroundColor(highlightColor);
            }
        }
        setOutputBinding();
    }

    /**
     * Writes the selected oids to the output binding as a JSON array of strings, in selection
     * order, then revalidates the form.
     */
    private void setOutputBinding() {
        // With nothing selected the output is cleared, so deselecting every answer leaves no value.
        if (mySelectedAnswerOids != null && mySelectedAnswerOids.size() > 0) {
            StringBuilder builder = new StringBuilder();
            builder.append("[");
            for (int i = 0; i < mySelectedAnswerOids.size(); i++) {
                builder.append("\"");
                builder.append(mySelectedAnswerOids.get(i));
                builder.append("\"");
                builder.append(",");
            }
            // Oids a and b build '["a","b",'; the trailing comma is dropped before the closing
            // bracket is added, giving '["a","b"]'.
            builder.deleteCharAt(builder.length() - 1).append("]");
            myOutputBinding.setValue(builder.toString(), true);
        } else {
            myOutputBinding.setValue(null);
        }
        validateForm();
    }

    /**
     * Each context id that has rows for this form and data, listed once.
     */
    private Cursor getDistinctContexts() {
        return USQApplication.getOpenHelper().getReadableDatabase().query(true, "MultiSelect_Decision", new String[]{"Context_Id"}, "Form_Id = ? AND Data_Id = ?", new String[]{getFormData().formID, getFormData().dataID}, null, null, null, null);
    }

    /**
     * Each control id that has rows in the given context, listed once.
     */
    private Cursor getDistinctControlsFromContext(String contextId) {
        return USQApplication.getOpenHelper().getReadableDatabase().query(true, "MultiSelect_Decision", new String[]{"Control_Id"}, "Form_Id = ? AND Data_Id = ? AND Context_Id = ?", new String[]{getFormData().formID, getFormData().dataID, contextId}, null, null, null, null);
    }

    /**
     * Sends one queue item per selected answer of this control, across every context of this form
     * and data, then deletes those rows so a later submit does not resend them. Question and
     * instruction text come from this instance; each other control sends its own answers.
     */
    @Override
    public void onBeforeSubmit() {
        try (Cursor contextCursor = getDistinctContexts()) {
            while (contextCursor.moveToNext()) {
                String contextId = contextCursor.getString(0);
                try (Cursor controlsCursor = getDistinctControlsFromContext(contextId)) {
                    while (controlsCursor.moveToNext()) {
                        String controlId = controlsCursor.getString(0);
                        // Rows of other controls are left for those controls to send and delete.
                        if (!controlId.equals(myControlId)) {
                            continue;
                        }
                        try (Cursor selectedAnswers = getSelectedAnswersWithContext(controlId, contextId)) {
                            while (selectedAnswers.moveToNext()) {
                                StringWriter out = new StringWriter();
                                JsonWriter writer = new JsonWriter(out);
                                // The selected row's oid becomes both the JSON id and the queue
                                // item's UUID.
                                String answerOid = selectedAnswers.getString(4);
                                try {
                                    // Builds an object such as {"#id": oid, "question": {"#type":
                                    // "s", "value": text}, ...}; a null question or instruction
                                    // text is written as a JSON null.
                                    writer.beginObject();
                                    writer.name("#id").value(answerOid);
                                    writer.name("question");
                                    writer.beginObject();
                                    writer.name("#type").value("s");
                                    writer.name("value").value(myQuestionText);
                                    writer.endObject();

                                    writer.name("instruction");
                                    writer.beginObject();
                                    writer.name("#type").value("s");
                                    writer.name("value").value(myInstructionText);
                                    writer.endObject();

                                    writer.name("name");
                                    writer.beginObject();
                                    writer.name("#type").value("s");
                                    String answerName = selectedAnswers.getString(5);
                                    writer.name("value").value(answerName);
                                    writer.endObject();

                                    writer.endObject();
                                    writer.flush();
                                    writer.close();
                                    BaseFormActivity activity = getActivity();
                                    // UUID.fromString throws IllegalArgumentException for an oid
                                    // that is not a UUID, and the IOException handler below does
                                    // not catch that.
                                    DataItem item = DataItem.create(UUID.fromString(answerOid), out.toString(), "Multi-answer Question: " + activity.getFormTitle(), Connection.getConnectedSystemID(), UserAuth.getUserID(), activity.getBatchGlobalID());
                                    Queue.Enqueue(item, activity.getFormTitle(), activity);
                                } catch (IOException e) {
                                    Logger.LogError(e);
                                }
                            }
                        }
                        // Runs after the selected-answers cursor is closed and removes the
                        // unselected rows as well.
                        cleanUpData(controlId, contextId);
                    }
                }
            }
        }
    }

    /**
     * NONE passes; REQUIRED needs a non-empty output value and at least myMinAnswers selections; a
     * validation type with no case here returns false.
     */
    @Override
    public boolean isValid(boolean suppressErrors) {
        boolean returnValue = false;
        switch (getValidationType()) {
            case NONE:
                returnValue = true;
                break;
            case REQUIRED:
                // An empty output means nothing is selected, because setOutputBinding clears the
                // value in that case.
                if (myOutputBinding == null || myOutputBinding.getValue() == null || myOutputBinding.getValue().isEmpty()) {
                    if (!suppressErrors) {
                        showErrorAnimation(childContainingViewGroup);
                        if (null != myFieldText) {
                            myFieldText.setTextColor(getContext().getResources().getColor(R.color.red));
                        }
                    }
                    returnValue = false;
                } else {
                    returnValue = true;

                    if (myFieldText != null) {
                        myFieldText.setTextColor(getContext().getResources().getColor(R.color.contents_text));
                    }
                }

                // Too few answers flags the field and fails the check
                if (myMinAnswers != null && mySelectedAnswers.size() < myMinAnswers) {
                    if (!suppressErrors) {
                        if (null != myFieldText) {
                            myFieldText.setTextColor(getContext().getResources().getColor(R.color.red));

                        }
                        showErrorAnimation(childContainingViewGroup);
                    }
                    // With a minimum of 2 and one answer chosen, the output check above passed,
                    // and this step turns the result back to false.
                    returnValue = false;
                }
                break;
        }
        return returnValue;
    }

    @Override
    public int getTemplateID() {
        return R.layout.multi_select_decision_layout;
    }
}
