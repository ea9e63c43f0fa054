/*
 * A form control that lets the user place pins on an image. The "Image" binding supplies an image
 * id, and the file is fetched through UssFileUtils; the button is enabled once a local path comes
 * back, and a tap opens PushPinActivity for a result. On return, the pins stored in the
 * Pushpin_Points table for this form, image and context are read, and their ids are written to the
 * "Output" binding. Before submit, each stored pin of this control's image is written as JSON and
 * queued as its own DataItem. When required, validation asks for a non-empty output.
 */
package com.bravivia.mobile.controls;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.JsonWriter;
import android.widget.Button;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.PushPinActivity;
import com.bravivia.mobile.R;
import com.bravivia.mobile.SettingsActivity;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.QueueItems.DataItem;
import com.bravivia.mobile.data.UserAuth;
import com.bravivia.mobile.data.UssFileUtils;
import com.bravivia.mobile.data.Utils;

import java.io.IOException;
import java.io.StringWriter;
import java.util.UUID;

public class PushPin extends BaseControl {

    /**
     * Bound to "Image"; its value is the image id string, which is parsed into myImageOid and also
     * written into every pin's JSON on submit.
     */
    private Binding myImageBinding;
    /**
     * Bound to "Output"; holds the marked pin id or ids. A non-empty value is what makes the
     * button read "marked", makes REQUIRED validation pass and lets onBeforeSubmit queue pins.
     */
    private Binding myOutputBinding;

    /**
     * Local file path taken from "Local_Path" in onImageLoaded; while null or empty the button
     * text asks for an image instead of giving placing instructions.
     */
    private String myImageLocation;
    /**
     * Taken from the "ControlId" binding and sent to PushPinActivity as "control_id"; a null value
     * keeps the previous id.
     */
    private String myControlOid;

    private Button myButton;
    /**
     * Parsed from a non-empty "Image" value; onBeforeSubmit only queues pins whose Image_OID
     * string equals this, so while it is null nothing is sent.
     */
    private UUID myImageOid;


    /*
      Label text of the parent Field, coloured to show the validation state.
     */
    private TextView myFieldText;
    /**
     * True when SettingsActivity.getMajorVersion() returns null. It selects single-id output in
     * onActivityResultNotify and, unless the "multipushpin" capability is set, the flat pin JSON
     * shape.
     */
    private boolean myPreWF21;

    public PushPin(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {
        myButton = childContainingViewGroup.findViewById(R.id.button);
        myButton.setBackground(getContext().getResources().getDrawable(R.drawable.btn_flat_grey));
        // The button starts disabled; only onImageLoaded enables it, and only when a non-empty
        // local path arrives.
        myButton.setEnabled(false);
        myButton.getBackground().clearColorFilter();

        /*
            Only a Field parent has a label to colour.
        */
        if(getParent().controlName.equals("Field"))
        {
            // Kept so isValid can colour the label; for any other parent it stays null.
            myFieldText = ((Field)getParent()).childContainingViewGroup.findViewById(R.id.myTextView);
        }


        // Uses baseControlID as the request code so that onActivityResultNotify can recognise its
        // own result.
        myButton.setOnClickListener(v -> {
            Intent eventIntent = new Intent(rawViewGroup.getContext(), PushPinActivity.class);
            eventIntent.putExtra("value-image", getImageLocation());
            eventIntent.putExtra("image_id", myImageOid.toString());
            eventIntent.putExtra("form_id", getFormData().formID);
            eventIntent.putExtra("control_id", myControlOid);
            eventIntent.putExtra("context_id", getFormData().currentContextId);
            // The read-only option may be absent, so a null Boolean is treated as not read-only.
            Boolean isReadOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
            if(isReadOnly != null && isReadOnly)
                eventIntent.putExtra("read_only", true);

            getActivity().startActivityForResult(eventIntent, baseControlID);
        });

        myPreWF21 = SettingsActivity.getMajorVersion() == null;
    }

    /**
     * Picks the text in priority order. "Marked" needs a non-empty output, a non-null image id
     * from PushPinActivity and at least one Pushpin_Points row for that id. Otherwise an empty
     * local path gives the no-input text, and a loaded image gives the place-marker text. The row
     * check uses PushPinActivity's static image id, not myImageOid.
     */
    private String getButtonBaseText() {
        String toReturn = "";
        String imageId = PushPinActivity.getImageId();
        if (myOutputBinding != null && myOutputBinding.getValue() != null && !myOutputBinding.getValue().isEmpty() && imageId != null) {

            Cursor pushpinData = getPushpinLocationsByImageId(imageId);
            //If we have a value bound, and we have pushpins
            if (pushpinData.getCount() > 0)
                toReturn = getActivity().getString(R.string.pushpin_marked);
        }

        if (toReturn.isEmpty()) {
            //If we don't have an image, say so, otherwise put the instructions for use...
            if (myImageLocation == null || myImageLocation.isEmpty())
                toReturn = getActivity().getString(R.string.pushpin_no_input);
            else
                toReturn = getActivity().getString(R.string.btn_place_marker);
        }
        return toReturn;
    }

    @Override
    protected void onDataContextChanged(DataContext context) {
        if (context != null) {
            // A non-empty value must parse as a UUID, because UUID.fromString throws on a
            // malformed string. The button shows the loading text and the file fetch starts. With
            // an empty or null value the base text is shown and no fetch is made. Either way the
            // button is disabled here and waits for onImageLoaded.
            myImageBinding = Bind("Image", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String value) {
                    String buttonText = getButtonBaseText();
                    boolean loadImage = false;

                    if (value != null && !value.isEmpty()) {
                        myImageOid = UUID.fromString(value);
                        buttonText = getActivity().getString(R.string.message_loading);
                        loadImage = true;
                    }

                    // A final copy is needed because the lambda below captures it.
                    final String btnText = buttonText;

                    //Button changes within activities need to be on the UI thread
                    getActivity().runOnUiThread(() -> {
                        myButton.setEnabled(false);
                        myButton.setText(btnText);
                    });

                    // onImageLoaded receives the fetch result and re-enables the button only if a
                    // local path comes back.
                    if (loadImage)
                        UssFileUtils.getFile(value, false, getActivity(), onImageLoaded, getContext());
                }
            });

            // Any output change refreshes the button text and re-runs validation on the UI thread,
            // so the label colour follows pin placement.
            myOutputBinding = Bind("Output", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String value) {
                    getActivity().runOnUiThread(() -> {
                        myButton.setText(getButtonBaseText());
                        validateForm();
                    });
                }
            });

            // Not bound to the button; only the id handed to PushPinActivity on the next tap
            // changes.
            Bind("ControlId", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String value) {
                    if (value != null) {
                        myControlOid = value;
                    }
                }
            });

            super.onDataContextChanged(context);
        }
    }

    private String getImageLocation() {
        return myImageLocation;
    }

    /**
     * When the result is null, myImageLocation keeps its earlier value but the button stays
     * disabled; a non-null result without "Local_Path" clears the path and also leaves the button
     * disabled.
     */
    private final Binding.Subscription<ContentValues> onImageLoaded = new Binding.Subscription<ContentValues>() {
        @Override
        public void onDataChanged(ContentValues value) {
            // Nothing is posted when there is no activity to run on.
            if (getActivity() != null) {
                boolean imageLocationValid = false;

                if (value != null) {
                    myImageLocation = value.getAsString("Local_Path");
                    imageLocationValid = myImageLocation != null && !myImageLocation.isEmpty();
                }

                final boolean finalNonNullImage = imageLocationValid;


                getActivity().runOnUiThread(() -> {
                    myButton.setEnabled(finalNonNullImage);
                    myButton.setText(getButtonBaseText());
                });

            }
        }
    };



    @Override
    public void onBeforeSubmit() {
        // Only non-read-only controls with a non-empty output queue pins. Pins are grouped image →
        // context → pin, all filtered by this form's id; only this control's image is sent, as
        // each other control (or gallery) sends the pins of its own image.
        if (!isReadOnly() && myOutputBinding != null && myOutputBinding.getValue() != null && !myOutputBinding.getValue().isEmpty()) {
            BaseFormActivity activity = getActivity();

            String formGlobalID = getFormData().formID;

            // The outer cursor lists the distinct Image_OID values stored for this form. Only the
            // row equal to myImageOid goes on to the inner context and pin queries.
            try (Cursor batchPushPinsByImageForm = getDistictImageIdsByFormId(formGlobalID)) {

                if (batchPushPinsByImageForm != null && batchPushPinsByImageForm.getCount() > 0) {
                    while (batchPushPinsByImageForm.moveToNext()) {
                        if (myImageOid == null || !myImageOid.toString().equals(batchPushPinsByImageForm.getString(0))) {
                            continue;
                        }
                        try (Cursor batchPushPinsContexts = getDistinctContextIds(formGlobalID, batchPushPinsByImageForm.getString(0))) {
                            while (batchPushPinsContexts.moveToNext()) {
                                try (Cursor batchPushPins = getPins(formGlobalID, batchPushPinsByImageForm.getString(0), batchPushPinsContexts.getString(0))) {
                                    if (batchPushPins != null && batchPushPins.getCount() > 0) {
                                        while (batchPushPins.moveToNext()) {

                                            // getPins selects every column, so indices 2, 4 and 5
                                            // follow the table's column order. Index 2 is used as
                                            // the pin's id and must parse as a UUID at enqueue; 4
                                            // and 5 are sent as X and Y.
                                            String localGlobalID = batchPushPins.getString(2);
                                            StringWriter batchPushPinVal = new StringWriter();
                                            JsonWriter writer = new JsonWriter(batchPushPinVal);
                                            writer.beginObject();
                                            writer.name("#id").value(localGlobalID);

                                            // Typed shape when not myPreWF21 or when the
                                            // "capabilities" preference "multipushpin" is true.
                                            // For example, X "0.5" becomes
                                            // "X":{"#type":"e","value":"0.5"}, and the image goes
                                            // under "pin" with type "o". Otherwise X, Y and
                                            // sourceImage are plain string values.
                                            if (!myPreWF21 || getContext().getSharedPreferences("capabilities", Context.MODE_PRIVATE).getBoolean("multipushpin", false)) {
                                                writer.name("X");
                                                writer.beginObject()
                                                        .name("#type").value("e")
                                                        .name("value").value(batchPushPins.getString(4))
                                                        .endObject();

                                                writer.name("Y");
                                                writer.beginObject()
                                                        .name("#type").value("e")
                                                        .name("value").value(batchPushPins.getString(5))
                                                        .endObject();

                                                writer.name("pin");
                                                writer.beginObject()
                                                        .name("#type").value("o")
                                                        .name("value").value(myImageBinding.getValue())
                                                        .endObject();
                                            } else {
                                                writer.name("X").value(batchPushPins.getString(4));
                                                writer.name("Y").value(batchPushPins.getString(5));
                                                writer.name("sourceImage").value(myImageBinding.getValue());
                                            }

                                            writer.endObject();

                                            writer.flush();
                                            writer.close();

                                            // One queue item per pin, keyed by the pin's own id
                                            // and tied to the activity's batch id and form title.
                                            Queue.Enqueue(
                                                    DataItem.create(
                                                            UUID.fromString(localGlobalID),
                                                            batchPushPinVal.toString(),
                                                            "Pin data for: " + activity.getFormTitle(),
                                                            Connection.getConnectedSystemID(),
                                                            UserAuth.getUserID(),
                                                            activity.getBatchGlobalID()
                                                    ), activity.getFormTitle(), activity);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                // The catch surrounds all the loops, so an IOException from one pin's JsonWriter
                // stops the queueing of every pin after it.
                Logger.LogError(e);
            }
        }
    }

    /**
     * Distinct Context_OID values for one form and image; the caller closes the cursor.
     */
    private Cursor getDistinctContextIds(String formGlobalID, String imageID) {

        SQLiteDatabase database = USQApplication.getOpenHelper().getReadableDatabase();

        return database.query(true, "Pushpin_Points",
                new String[]{"Context_OID"},

                "Form_OID = ?" +
                        " AND Image_OID = ?",

                new String[]{formGlobalID,
                        imageID},
                null,
                null,
                null,
                null);
    }

    /**
     * Full rows for one image, form and context; both onBeforeSubmit and onActivityResultNotify
     * read columns by index from this.
     */
    private Cursor getPins(String formGlobalID, String imageID, String contextId) {

        SQLiteDatabase database = USQApplication.getOpenHelper().getReadableDatabase();

        return database.query("Pushpin_Points",
                null,

                "Image_OID = ?" +
                        " AND Form_OID = ?" +
                        " AND Context_OID = ?",

                new String[]{
                        imageID,
                        formGlobalID,
                        contextId},
                null,
                null,
                null,
                null);
    }

    /**
     * Distinct Image_OID values across all of this form's pins.
     */
    private Cursor getDistictImageIdsByFormId(String formGlobalID) {
        SQLiteDatabase database = USQApplication.getOpenHelper().getReadableDatabase();

        return database.query(true, "Pushpin_Points",
                new String[]{"Image_OID"},

                "Form_OID = ?",

                new String[]{formGlobalID},
                null,
                null,
                null,
                null);
    }

    /**
     * Matches on image only, across every form and context; getButtonBaseText only tests whether
     * the count is above zero.
     */
    private Cursor getPushpinLocationsByImageId(String imageId) {

        SQLiteDatabase database = USQApplication.getOpenHelper().getReadableDatabase();
        return database.query("Pushpin_Points",
                null,

                "Image_OID = ?",

                new String[]{imageId},
                null,
                null,
                null,
                null);
    }

    @Override
    public void onActivityResultNotify(int requestCode, int resultCode, Intent data) {
        // Ignores other controls' request codes, cancelled results and a null intent; read-only
        // controls never change their output.
        if (requestCode == baseControlID && resultCode != Activity.RESULT_CANCELED && data != null) {
            if (!isReadOnly()) {
                Bundle extras = data.getExtras();
                if (extras != null) {
                    String output = "";
                    // Reads the pins for the image and context that PushPinActivity exposes
                    // statically, limited to this form.
                    try (Cursor pushpinData = getPins(getFormData().formID, PushPinActivity.getImageId(), PushPinActivity.getKeyContextId())) {
                        if (myPreWF21) {
                            // Only the first pin's id is kept; with no pins the output becomes the
                            // empty string.
                            if (pushpinData.moveToFirst()) {
                                output = pushpinData.getString(2);
                            }
                            myOutputBinding.setValue(output);
                        } else {
                            // Builds a quoted list: pins with ids a and b give ["a","b"]. With no
                            // pins the last character is '[', so nothing is removed and the result
                            // is "[]". Ids are not escaped.
                            StringBuilder sb = new StringBuilder();
                            sb.append("[");
                            while (pushpinData.moveToNext()) {
                                sb.append("\"");
                                sb.append(pushpinData.getString(2));
                                sb.append("\"");
                                sb.append(",");
                            }
                            if (sb.charAt(sb.length() - 1) == ',')
                                sb.deleteCharAt(sb.length() - 1); //remove last ,
                            sb.append("]");
                            myOutputBinding.setValue(sb.toString(), true);
                        }
                    }
                } else {

                    // A result with no extras clears the output, which makes a REQUIRED control
                    // invalid again.
                    myOutputBinding.setValue(null);
                }
            }
        }
    }

    /**
     * NONE always passes. REQUIRED passes only with a non-empty output. Any other type fails. The
     * error animation and the red label are shown only when preSubmit is false, so a pre-submit
     * check stays silent, while a pass always turns the label black.
     */
    @Override
    public boolean isValid(boolean preSubmit) {
        boolean isValid;
        switch(getValidationType())
        {
            case NONE:
                isValid =  true;
                break;
            case REQUIRED:
                if(myOutputBinding == null || myOutputBinding.getValue() == null || myOutputBinding.getValue().isEmpty()) {
                    if (!preSubmit) {
                        showErrorAnimation(myButton);
                        Utils.setFieldTextRed(myFieldText, getContext());
                    }
                    isValid = false;
                }
                else {
                    Utils.setFieldTextBlack(myFieldText, getContext());
                    isValid = true;
                }
                break;
            default:
                isValid = false;
        }
        return isValid;

    }

    @Override
    public int getTemplateID() {
        // The layout must contain R.id.button, which onApplyTemplate looks up without a null
        // check.
        return R.layout.multi_image_capture_layout;
    }

    @Override
    public boolean isEditable() {
        // Returns true even when the read-only option is set; read-only is enforced separately
        // through isReadOnly().
        return true;
    }

}
