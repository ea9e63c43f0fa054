/*
 * A form control that opens a gallery activity to capture several photos or videos and keeps the
 * chosen image ids as a JSON string array in the "Output" binding. onDataContextChanged binds the
 * settings and subscribes to Output. The button built in onApplyTemplate turns those bindings into
 * Intent extras. onActivityResultNotify writes the gallery's result back into Output, and the
 * subscription then refreshes the label and the image count that isValid checks. On submit,
 * onBeforeSubmit reads the ids from Output and queues each image file, plus its pushpin or markup
 * records and its exif record, under the activity's batch id.
 */
package com.bravivia.mobile.controls;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.JsonWriter;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.MultiImageCaptureGallery;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.QueueItems.DataItem;
import com.bravivia.mobile.data.QueueItems.FileItem;
import com.bravivia.mobile.data.UserAuth;
import com.bravivia.mobile.data.UssFileUtils;
import com.bravivia.mobile.data.Utils;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

public class MultiImageCapture extends BaseControl {

    /**
     * Created in onApplyTemplate. Its label is set by the Output subscription and it is disabled
     * when a read-only form has no images.
     */
    private Button myButton;
    private final BaseFormActivity myBaseFormActivity;
    /**
     * Label shown when Output holds no ids. It is picked in onDataContextChanged from the
     * EnableVideo binding.
     */
    private String myButtonBaseText;
    /**
     * Holds a JSON array of image id strings such as ["id1","id2"]. It is read on click and on
     * submit, and written from the gallery result.
     */
    private Binding myOutputBinding;
    private Binding myMaxImagesBinding;
    private Binding myMinImagesBinding;
    private Binding myVideoAllowedBinding;
    private Binding myAllowMarkupBinding;
    private Binding myAllowPushpinBinding;

    private Binding myBaseNameBinding;

    /**
     * Number of ids last parsed from Output. It is reset to 0 on each context change and each
     * Output change, and isValid compares it with the min and max counts.
     */
    private int myImageCount = 0;
    /**
     * -1 means no "long_edge_size" extra is sent to the gallery.
     */
    private int myScalingLongEdgeSize = -1;
    /**
     * Stays null unless the parent control is named "Field", so the colour setters check it before
     * use.
     */
    private TextView myFieldText;

    @Override
    protected int getTemplateID() {
        return R.layout.multi_image_capture_layout;
    }

    /**
     * Keeps the activity as a BaseFormActivity so it can start the gallery for a result and hand
     * itself to MultiImageCaptureGallery.
     */
    public MultiImageCapture(BaseFormActivity activity) {
        super(activity);
        myBaseFormActivity = activity;
    }

    @Override
    protected void onApplyTemplate() {

        myButton = childContainingViewGroup.findViewById(R.id.button);
        // Clearing the colour filter makes the flat grey drawable show without any tint left from
        // an earlier one.
        myButton.setBackground(getContext().getResources().getDrawable(R.drawable.btn_flat_grey));
        myButton.getBackground().clearColorFilter();
        if (getParent().controlName.equals("Field")) {
            // The label whose colour signals validity belongs to the enclosing Field, not to this
            // control's template.
            myFieldText = (TextView) ((Field) getParent()).childContainingViewGroup.findViewById(R.id.myTextView);
        }

        // The gallery gets the activity through a static setter before any launch, not through the
        // Intent.
        MultiImageCaptureGallery.setBaseFormActivity(myBaseFormActivity);

        myButton.setOnClickListener(v -> {
            Intent i = new Intent(myBaseFormActivity, MultiImageCaptureGallery.class);
            try {
                // Passing the current ids lets the gallery show earlier captures. If parsing
                // fails, the error is logged and the gallery opens without them.
                if (!Utils.isBindingNullOrEmpty(myOutputBinding)) {
                    try {
                        Type listType = new TypeToken<String[]>() {
                        }.getType();
                        String[] temp = new Gson().fromJson(myOutputBinding.getValue(), listType);
                        if (temp != null)
                            i.putExtra("request_image_id_array", temp);
                    } catch (Exception ex) {
                        Logger.LogError(ex);
                    }
                }

                // A non-numeric count throws inside putIntToExtra and lands in the outer catch.
                // The remaining extras are then skipped, but the gallery is still started.
                putIntToExtra("min_images", myMinImagesBinding, i);
                putIntToExtra("max_images", myMaxImagesBinding, i);

                putBooleanToExtra("allow_video", myVideoAllowedBinding, i);
                putBooleanToExtra("allow_markup", myAllowMarkupBinding, i);
                putBooleanToExtra("allow_pushpin", myAllowPushpinBinding, i);

                // A read-only form opens the gallery only for viewing.
                Boolean readonly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
                if (readonly != null && readonly) {
                    i.putExtra("mode", "read_only");
                }
                if (myScalingLongEdgeSize != -1) {
                    i.putExtra("long_edge_size", myScalingLongEdgeSize);
                }

            } catch (Exception ex) {
                Logger.LogError(ex);
            }

            // baseControlID is the request code, so onActivityResultNotify can tell this control's
            // result from others.
            myBaseFormActivity.startActivityForResult(i, baseControlID);
        });


    }

    @Override
    protected void onDataContextChanged(DataContext context) {
        // Nothing is rebound when the context is null, so the earlier bindings stay in use.
        super.onDataContextChanged(context);

        if (context != null) {
            BaseFormActivity act = getActivity();

            // The value of OutputSize names another data context, not a size.
            Binding OutputSizeBinding = Bind("OutputSize");

            // Resets the count before Output is bound, so validation never uses a count from the
            // previous context.
            myImageCount = 0;

            myBaseNameBinding = Bind("TitlePrefix");

            myMaxImagesBinding = Bind("MaxImageCount");
            myMinImagesBinding = Bind("MinImageCount");

            myVideoAllowedBinding = Bind("EnableVideo");
            myAllowMarkupBinding = Bind("AllowMarkup");
            myAllowPushpinBinding = Bind("AllowPushpin");


            // Long edge scaling size comes from the context named by OutputSize
            if (!Utils.isBindingNullOrEmpty(OutputSizeBinding)) {

                String sizeContext = OutputSizeBinding.getValue();
                // Example: if OutputSize is "sizes" and that context has longedge "1024",
                // myScalingLongEdgeSize becomes 1024. A non-numeric value throws out of this
                // method.
                DataContext sizes = getFormData().getContext(sizeContext);

                if (sizes != null) {
                    String scale = sizes.getValue("longedge");
                    if (!Utils.isNullOrEmpty(scale))
                        myScalingLongEdgeSize = Integer.parseInt(scale);
                }

            }

            // Only "true", in any letter case, picks the video label. Any other value gives the
            // photo-only label.
            if ((!Utils.isBindingNullOrEmpty(myVideoAllowedBinding)) && (myVideoAllowedBinding.getValue().equalsIgnoreCase("true"))) {
                myButtonBaseText = act.getResources().getString(R.string.take_videos_or_photos);
            } else {
                myButtonBaseText = act.getResources().getString(R.string.take_photos);
            }
            // The callback runs on every Output change, including the setValue in
            // onActivityResultNotify, and keeps the label and myImageCount in step with the stored
            // ids.
            myOutputBinding = Bind("Output", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(final String oValue) {

                    String buttonText = myButtonBaseText;
                    myImageCount = 0;

                    try {
                        if (!Utils.isNullOrEmpty(oValue)) {
                            // Only values that look like a JSON array change the label and the
                            // count; any other value keeps the base text and a count of 0.
                            if (oValue.startsWith("[")) {

                                Type listType = new TypeToken<String[]>() {
                                }.getType();
                                String[] temp = new Gson().fromJson(oValue, listType);

                                Boolean readonly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);

                                if (temp != null && temp.length > 0) {
                                    // Example: three ids give "3 " followed by the capture_taken
                                    // string plus "s". One id gives the same text without the "s".
                                    buttonText = String.valueOf((temp.length)) + " " + act.getResources().getString(R.string.capture_taken) + ((temp.length) > 1 ? "s" : "");
                                    // In read-only mode, stored images re-enable the button so
                                    // they can still be viewed. An empty array disables it and
                                    // shows no_data_entered instead.
                                    if (readonly != null && readonly) {
                                        myButton.setEnabled(true);
                                    }
                                    myImageCount = temp.length;
                                } else if (readonly != null && readonly) {
                                    myButton.setEnabled(false);
                                    buttonText = getActivity().getString(R.string.no_data_entered);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.LogError(e);
                    }

                    final String finalButtonText = buttonText;
                    // The label update and validateForm run on the UI thread whichever thread the
                    // subscription calls back on.
                    getActivity().runOnUiThread(() -> {
                        myButton.setText(finalButtonText);
                        validateForm();
                    });
                }
            });
        }
    }

    @Override
    public void onActivityResultNotify(int requestCode, int resultCode, Intent data) {
        // Results for other request codes, and any result while read-only, are ignored.
        if ((requestCode == baseControlID) && (!isReadOnly())) {
            if (!Utils.isBindingNull(myOutputBinding)) {

                // A result delivered with no Intent (the gallery backed out of) has no extras.
                Bundle extras = data == null ? null : data.getExtras();
                if (extras != null && extras.containsKey("num_images")) {
                    // returned info
                    StringBuilder sb = new StringBuilder();

                    // A count of 0 leaves the builder empty, so Output is set to "". The
                    // subscription then restores the base label and a count of 0.
                    int numImages = extras.getInt("num_images");
                    if (numImages > 0) {

                        String[] array = extras.getStringArray("result_image_id_array");

                        sb.append("[");

                        if (array != null) {
                            for (String img : array) {
                                sb.append("\"");
                                sb.append(img);
                                sb.append("\"");

                                sb.append(",");
                            }
                        }

                        // Drops the trailing comma, so the ids a and b become ["a","b"]. The ids
                        // are written between quotes without escaping.
                        sb.deleteCharAt(sb.length() - 1);
                        sb.append("]");
                    }

                    // Output is written only when num_images was returned, so a cancelled gallery
                    // leaves the stored ids as they were.
                    myOutputBinding.setValue(sb.toString());

                }

            }
        }

    }

    /**
     * Values of 0 or below are not put in the Intent. A value that is not a number throws
     * NumberFormatException to the caller.
     */
    private void putIntToExtra(String oKey, Binding oBinding, Intent oIntent) {
        if (!Utils.isBindingNullOrEmpty(oBinding)) {
            int value = Integer.parseInt(oBinding.getValue());
            if (value > 0) oIntent.putExtra(oKey, value);
        }
    }

    /**
     * Boolean.parseBoolean gives false for anything but "true" in any case, and that false is
     * still put in the Intent.
     */
    private void putBooleanToExtra(String oKey, Binding oBinding, Intent oIntent) {
        if (!Utils.isBindingNullOrEmpty(oBinding)) {
            boolean value = Boolean.parseBoolean(oBinding.getValue());
            oIntent.putExtra(oKey, value);
        }
    }

    /**
     * Returns null when Output is empty or is not a JSON string array. A parse failure is only
     * logged.
     */
    private String[] getImageIDsFromBinding() {
        String[] temp = null;
        if (!Utils.isBindingNullOrEmpty(myOutputBinding)) {
            try {
                Type listType = new TypeToken<String[]>() {
                }.getType();
                temp = new Gson().fromJson(myOutputBinding.getValue(), listType);
            } catch (Exception ex) {
                Logger.LogError(ex);
            }
        }
        return temp;
    }

    @Override
    public void onBeforeSubmit() {

        BaseFormActivity act = getActivity();
        // Each id is handled on its own. A missing path or an empty file is logged, and the loop
        // goes on to the next id.
        String[] array = getImageIDsFromBinding();
        if (!isReadOnly() && array != null) {
            for (String img : array) {
                String filePath;

                filePath = UssFileUtils.getFileLocation(img);
                if (filePath != null && filePath.length() > 0) {

                    //check file exists
                    File uploadFile = new File(filePath);
                    if (uploadFile.exists() && uploadFile.length() > 0) {

                        String outputFileName = null;
                        try {
                            if (!Utils.isBindingNullOrEmpty(myBaseNameBinding)) {
                                // The queued name is the TitlePrefix value, a space, the file's
                                // last-modified time in the pattern dd-MM-yyyy HH-mm-ss, a dot and
                                // the original extension. With no prefix, outputFileName stays
                                // null.
                                String date = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.UK).format(new Date(new File(filePath).lastModified()));
                                String fileExt = FilenameUtils.getExtension(filePath);
                                outputFileName = myBaseNameBinding.getValue() + " " + date + "." + fileExt;
                            }
                        } catch (Exception ex) {
                            Logger.LogError(ex);
                        }

                        // Pushpin data takes precedence over markup, so an image with pushpins
                        // never sends markup. Any value except the exact text "False" counts as
                        // enabled, including "false".
                        if (!Utils.isBindingNullOrEmpty(myAllowPushpinBinding) && !myAllowPushpinBinding.getValue().equals("False")) {
                            sendPushpinData(img, act);
                        } else if (!Utils.isBindingNullOrEmpty(myAllowMarkupBinding) && !myAllowMarkupBinding.getValue().equals("False")) {
                            String tempOid = getMarkupOutput(img);
                            // An empty id means no Markup row exists for this image.
                            if (!tempOid.equals("")) sendMarkupData(tempOid, act);
                        }
                        // Exif data is tried for every existing image, whatever the pushpin or
                        // markup settings.
                        sendExifData(img, act);

                        Queue.Enqueue(FileItem.create(img, outputFileName, "Image for: " + act.getFormTitle(), Connection.getConnectedSystemID(), UserAuth.getUserID(), act.getBatchGlobalID()), act.getFormTitle(), act);
                    } else {
                        Logger.LogError(new Throwable("File " + filePath + " not found or 0 bytes."));
                    }
                } else {
                    Logger.LogError(new Throwable("Local path for " + img + " not found."));
                }
            }
        }
    }

    /**
     * Stamps a new pin set id on every Pushpin_Points row of the image, then queues a record
     * {"#id":set,"#items":[{"#id":pin,"status":"o"},...]}. getPinOids queues each pin's own record
     * before the set record is queued.
     */
    private void sendPushpinData(String imageOid, BaseFormActivity form) {
        UUID pinSetOid = UUID.randomUUID();

        ContentValues contentValues = new ContentValues();
        contentValues.put("Pin_Set_OID", pinSetOid.toString());

        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();

        // The update must run before the pins are read, so that every row read belongs to this pin
        // set.
        db.update("Pushpin_Points", contentValues, "Image_OID = ?", new String[]{imageOid});

        try {
            StringWriter sw = new StringWriter();
            JsonWriter jw = new JsonWriter(sw);

            jw.beginObject();
            jw.name("#id").value(pinSetOid.toString());

            ArrayList<String> pinOids = getPinOids(imageOid);

            jw.name("#items");

            jw.beginArray();
            for (int i = 0; i < pinOids.size(); i++) {
                jw.beginObject();
                jw.name("#id").value(pinOids.get(i));
                jw.name("status").value("o");
                jw.endObject();
            }

            jw.endArray();
            jw.endObject();
            jw.flush();
            jw.close();

            Queue.Enqueue(DataItem.create(pinSetOid, sw.toString(), "Pin Set data for: " + form.getFormTitle(), Connection.getConnectedSystemID(), UserAuth.getUserID(), form.getBatchGlobalID()), form.getFormTitle(), form);

        } catch (IOException e) {
            Logger.LogError(e, getContext(), "Error sending Puspin Data for Image " + imageOid);
        }
    }

    private void sendMarkupData(String fileOid, BaseFormActivity form) {
        try {
            // The markup file is queued under the form title followed by " Markup.jpg", with the
            // description "Markup".
            Queue.Enqueue(FileItem.create(fileOid, getActivity().getFormTitle() + " Markup.jpg", "Markup", Connection.getConnectedSystemID(), UserAuth.getUserID(), form.getBatchGlobalID()), form.getFormTitle(), form);
        } catch (Exception e) {
            Logger.LogError(e, getContext(), "Error sending Markup Data for Image " + fileOid);
        }
    }

    private void sendExifData(String imageOid, BaseFormActivity form) {
        // try-with-resources closes the cursor. Any exception, including a bad UUID in column 0,
        // is logged and nothing is queued.
        try (Cursor cursor = getExifDataOid(imageOid)) {
            // Only the first exif row of the image is used.
            if (cursor.moveToFirst()) {
                // The code reads columns by position: 0 is the record id, 1 fills the description,
                // 2 is the capture time, 3 to 5 are latitude, longitude and accuracy, and 6 and 7
                // are the location and gallery flags, where "1" means true.
                String oid = cursor.getString(0);

                StringWriter sw = new StringWriter();
                JsonWriter jw = new JsonWriter(sw);

                jw.beginObject();
                jw.name("#id").value(oid);

                boolean wasLocationEnabled = cursor.getString(6).equals("1");
                jw.name("locationEnabled");
                jw.beginObject();
                jw.name("#type").value("b");
                jw.name("value").value(wasLocationEnabled);
                jw.endObject();


                boolean isFromGallery = cursor.getString(7).equals("1");
                jw.name("fromGallery");
                jw.beginObject();
                jw.name("#type").value("b");
                jw.name("value").value(isFromGallery);
                jw.endObject();


                // Images picked from the gallery send only the two flags. Capture time, and
                // position when location was on, go only with camera shots.
                if (!isFromGallery) {
                    jw.name("datetimecaptured");
                    jw.beginObject();
                    String dateCaptured = cursor.getString(2);
                    jw.name("#type").value("d");
                    jw.name("value").value(dateCaptured);
                    jw.endObject();

                    if (wasLocationEnabled) {
                        jw.name("latitude");
                        jw.beginObject();
                        jw.name("#type").value("e");
                        jw.name("value").value(cursor.getString(3));
                        jw.endObject();

                        jw.name("longitude");
                        jw.beginObject();
                        jw.name("#type").value("e");
                        jw.name("value").value(cursor.getString(4));
                        jw.endObject();

                        jw.name("accuracy");
                        jw.beginObject();
                        jw.name("#type").value("e");
                        jw.name("value").value(cursor.getString(5));
                        jw.endObject();
                    }
                }
                jw.endObject();
                jw.flush();
                jw.close();


                Queue.Enqueue(DataItem.create(UUID.fromString(oid), sw.toString(), "Exif Data for Image: " + cursor.getString(1), Connection.getConnectedSystemID(), UserAuth.getUserID(), form.getBatchGlobalID()), form.getFormTitle(), form);
            }
        } catch (Exception e) {
            Logger.LogError(e, getContext(), "Error creating Image Exif Data PB for Image " + imageOid);
        }
    }

    private Cursor getExifDataOid(String imageOid) {
        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        // Returns every column, which sendExifData reads by position. The caller must close the
        // cursor.
        return db.query("Image_Exif_Data", null, "Image_OID = ?", new String[]{imageOid}, null, null, null);
    }

    private String getMarkupOutput(String imageOid) {
        String result = "";
        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
        // Column 2 of the first Markup row for the original image is returned as the markup file
        // id. With no row, the result stays "".
        Cursor cursor = db.query("Markup", null, "Original_Image_OID = ?", new String[]{imageOid}, null, null, null, null);
        if (cursor.moveToFirst()) {
            result = cursor.getString(2);
        }
        cursor.close();
        return result;
    }

    private ArrayList<String> getPinOids(String imageOid) {
        ArrayList<String> pinOids = new ArrayList<>();

        // Column 2 is the pin id and columns 4 and 5 are its X and Y. Each pin's record is queued
        // as it is read, before the set record that lists it.
        Cursor cursor = getImagePins(imageOid);

        if (cursor != null) {
            if (cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String pin = cursor.getString(2);
                    String x = cursor.getString(4);
                    String y = cursor.getString(5);

                    addPinOid(pin, x, y, imageOid);
                    pinOids.add(pin);
                }
            }
        }
        return pinOids;
    }

    private Cursor getImagePins(String imageOid) {
        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
        // Returns all pin rows of the image. getPinOids reads them and does not close this cursor.
        return db.query("Pushpin_Points", null, "Image_OID = ?", new String[]{imageOid}, null, null, null, null);
    }

    /**
     * The last argument holds the image id and is written as the "pin" value.
     */
    private void addPinOid(String pinOid, String x, String y, String imageOid) {
        // The active form supplies the title and batch id used to queue this pin.
        BaseFormActivity form = getActivity();

        try {
            StringWriter sw = new StringWriter();
            JsonWriter jw = new JsonWriter(sw);

            // Builds
            // {"#id":pin,"X":{"#type":"e","value":x},"Y":{...},"pin":{"#type":"o","value":image}}.
            // If the pin id is not a UUID, the error is logged and the pin is not queued, though
            // it is still listed in the set.
            jw.beginObject();
            jw.name("#id").value(pinOid);

            jw.name("X");
            jw.beginObject();

            jw.name("#type").value("e");
            jw.name("value").value(x);

            jw.endObject();

            jw.name("Y");
            jw.beginObject();

            jw.name("#type").value("e");
            jw.name("value").value(y);

            jw.endObject();

            jw.name("pin");
            jw.beginObject();

            jw.name("#type").value("o");
            jw.name("value").value(imageOid);

            jw.endObject();

            jw.endObject();
            jw.flush();
            jw.close();

            Queue.Enqueue(DataItem.create(UUID.fromString(pinOid), sw.toString(), "Pin data for: " + form.getFormTitle(), Connection.getConnectedSystemID(), UserAuth.getUserID(), form.getBatchGlobalID()), form.getFormTitle(), form);

        } catch (Exception ex) {
            Logger.LogError(ex);
        }
    }

    @Override
    public boolean isValid(boolean quiet) {
        boolean val = true;
        // Only REQUIRED is checked here. An empty Output fails it only when quiet is false.
        switch (getValidationType()) {
            case REQUIRED -> {
                this.myButton.setError(null);
                if (Utils.isBindingNullOrEmpty(myOutputBinding)) {
                    if (!quiet) {
                        setFieldTextColourRed();
                        val = false;
                    }
                } else {
                    setFieldTextColourBlack();
                }
            }

        }

        // A count of 0 means no limit. Example: with MinImageCount "2" and one image, this branch
        // sets val to false. The max check runs only when the min check passes.
        if (!Utils.isBindingNullOrEmpty(myMinImagesBinding) && Integer.parseInt(myMinImagesBinding.getValue()) != 0 && myImageCount < Integer.parseInt(myMinImagesBinding.getValue())) {
            if (!quiet) {
                setFieldTextColourRed();
            }
            val = false;
        } else if (!Utils.isBindingNullOrEmpty(myMaxImagesBinding) && Integer.parseInt(myMaxImagesBinding.getValue()) != 0 && myImageCount > Integer.parseInt(myMaxImagesBinding.getValue())) {
            // The max branch turns the label red and plays the error animation even when quiet is
            // true.
            setFieldTextColourRed();
            val = false;
        } else {
            // Passing both count checks turns the label black again, even if the REQUIRED check
            // above has just turned it red.
            setFieldTextColourBlack();
        }

        return val;
    }

    /**
     * Also plays the error animation on the button, whether or not there is a field label.
     */
    private void setFieldTextColourRed() {
        if (myFieldText != null)
            myFieldText.setTextColor(getContext().getResources().getColor(R.color.red));
        showErrorAnimation(myButton);
    }

    private void setFieldTextColourBlack() {
        if (myFieldText != null)
            myFieldText.setTextColor(getContext().getResources().getColor(R.color.contents_text));
    }

    @Override
    public boolean isEditable() {
        // Always editable, including when read-only. Read-only mode is handled by the button state
        // and isReadOnly checks instead.
        return true;
    }

}
