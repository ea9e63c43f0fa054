package com.bravivia.mobile.controls;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.R;
import com.bravivia.mobile.controls.utils.ControlOptions;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.IFileUpload;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.QueueItems.FileItem;
import com.bravivia.mobile.data.UserAuth;
import com.bravivia.mobile.data.UssFileUtils;
import com.bravivia.mobile.data.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Form control that captures a photo with the camera, shows a 48dp thumbnail and queues the image
 * for upload under myID when the form is submitted.
 */
public class ImageCapture extends BaseControl implements IFileUpload {

    private Binding myOutputBinding;
    private Binding myOutputSizeBinding;
    private Binding myBaseNameBinding;
    private Button myButton;
    private Uri myImageUri;
    private ImageView myImage;
    private UUID myID;

    public ImageCapture(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    public void onApplyTemplate() {

        myButton = childContainingViewGroup.findViewById(R.id.myButton);
        myButton.setBackground(getContext().getResources().getDrawable(R.drawable.btn_flat_grey));

        myImage = childContainingViewGroup.findViewById(R.id.imageView);
        // If no activity can handle the capture intent, the button is disabled and labelled here,
        // so openFileChooser only needs its own check as a second guard.
        if (!isIntentAvailable(rawViewGroup.getContext(), MediaStore.ACTION_IMAGE_CAPTURE)) {
            myButton.setText(R.string.message_no_camera_short);
            myButton.setEnabled(false);
        }

        myButton.setOnClickListener(v -> openFileChooser());

        // Clear any colour filter on the button background.
        myButton.getBackground().clearColorFilter();

        // Disable and hide the button if ReadOnly is set.
        Boolean readOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
        // Boolean from options may be null; only an explicit true hides the button, so a missing
        // option leaves the control editable.
        if (readOnly != null && readOnly) {
            // If read-only - we will hide the button.
            myButton.setEnabled(false);
            myButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDataContextChanged(DataContext context) {

        if (context == null) return;

        myBaseNameBinding = Bind("TitlePrefix");
        myOutputSizeBinding = Bind("OutputSize");
        // Output holds the image GUID, not a path; the path is resolved through the file cache, so
        // the same value restores the image after the form is reloaded.
        myOutputBinding = Bind("Output", new Binding.Subscription<String>() {
            @Override
            public void onDataChanged(String newValue) {

                // No value: clear the image and start with a new ID.
                if (newValue == null || newValue.isEmpty()) {
                    myImageUri = null;
                    // A fresh ID is needed so the next capture writes to a new file name instead
                    // of overwriting a previous image.
                    myID = UUID.randomUUID();
                } else {

                    // If the GUID has no cached file location, the control takes the GUID with no
                    // image, so a new capture is made under it.
                    String newUri = UssFileUtils.getFileLocation(newValue);
                    if (newUri != null && !newUri.isEmpty()) {

                        // Get GUID & URI of the previous image associate to this control.
                        myID = UUID.fromString(newValue);
                        myImageUri = Uri.parse(newUri);
                    } else {
                        myID = UUID.fromString(newValue);
                        myImageUri = null;
                    }
                }

                // Binding callbacks may arrive off the UI thread, and views may only be touched on
                // the main thread.
                getActivity().runOnUiThread(() -> {
                    // Show the camera icon OR the image Thumbnail.
                    setThumbnail(myImageUri);
                    validateForm();
                });
            }
        });

        super.onDataContextChanged(context);
    }

    private void openFileChooser() {

        if (isIntentAvailable(rawViewGroup.getContext(), MediaStore.ACTION_IMAGE_CAPTURE)) {
            Intent chooseIntent = getCaptureIntent();
            // baseControlID is the request code, which lets onActivityResultNotify ignore results
            // meant for other controls.
            getActivity().startActivityForResult(chooseIntent, baseControlID);

        } else {
            Toast.makeText(rawViewGroup.getContext(), R.string.message_no_camera, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Create an Intent to capture a Uri and save it to the external photo storage folder.
     *
     * @return Intent
     */
    private Intent getCaptureIntent() {
        // Capture from camera:
        File captureDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PIM Mobile Working - Photos");
        if (!captureDir.exists()) captureDir.mkdirs();

        // The target file is named after myID, so onDataContextChanged must have run first;
        // otherwise myID is null and this throws. myImageUri is set before launch because the
        // camera often returns no data Intent.
        myImageUri = Uri.fromFile(new File(captureDir + File.separator + myID.toString() + ".jpg"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, UssFileUtils.getUri(new File(myImageUri.getPath()), getContext()));

        return intent;
    }

    private static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

        // An empty result means no camera app is installed.
        return list.size() > 0;
    }

    @Override
    public void onActivityResultNotify(int requestCode, int resultCode, Intent data) {

        // Every control on the form is notified, so results with another request code are skipped.
        if (requestCode != baseControlID) return;
        if (resultCode != Activity.RESULT_OK) return;
        final Activity activity = getActivity();

        // A non-null Intent with data other than the app's own (output) Uri means the camera saved
        // elsewhere and returned a content Uri; the file path is read from the MediaStore DATA column
        // and cached as a file: Uri, as the output Uri is, for the subscription to parse into myImageUri.
        if (data != null && data.getData() != null && !UssFileUtils.FILE_PROVIDER_AUTHORITY.equals(data.getData().getAuthority())) {
            Uri resultsUri = data.getData();
            if (resultsUri != null) {

                String[] filePathColumn = {MediaStore.Images.Media.DATA};

                try (Cursor cursor = activity.getContentResolver().query(resultsUri, filePathColumn, null, null, null)) {

                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                            String picturePath = cursor.getString(columnIndex);

                            // Add the picked image to the file cache.
                            UssFileUtils.AddFileToCache(Uri.fromFile(new File(picturePath)).toString(), myID.toString(), activity);
                        }
                    }
                }

                // This second query repeats the block above and adds the same path to the cache
                // again under the same ID.
                Cursor cursor = activity.getContentResolver().query(resultsUri, filePathColumn, null, null, null);
                if (cursor != null) {
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();

                    UssFileUtils.AddFileToCache(Uri.fromFile(new File(picturePath)).toString(), myID.toString(), activity);
                }

            }
        } else {

            // With EXTRA_OUTPUT the camera returns no data (a null or empty Intent) or the output
            // Uri itself, and the photo sits at the Uri chosen in getCaptureIntent.
            if (myImageUri != null) {

                UssFileUtils.AddFileToCache(myImageUri.toString(), myID.toString(), activity);
            }
        }

        // Setting the output fires the subscription, even with the same ID (a retake), which resolves
        // the cached path into myImageUri and refreshes the thumbnail.
        myOutputBinding.setValue(myID.toString(), true);
    }

    private void setThumbnail(Uri imageUri) {

        Bitmap bmp = null;
        if (imageUri != null) {
            final Activity activity = getActivity();
            // Thumbnail size of 48dp, in pixels.
            int thumbSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                    activity.getResources().getDisplayMetrics());
            // Create a bitmap thumbnail from a selected image
            bmp = Utils.scaleBitmap(imageUri, thumbSize, false, activity.getContentResolver(), true);
        }
        myImage.setImageBitmap(bmp);
        myImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
    }

    @Override
    public void onBeforeSubmit() {

        // Read-only forms never queue an upload, even if an image is shown.
        if (isReadOnly()) return;

        // If there is a file configured on the location reference tag - add it to the DataQ.
        if (myImageUri != null) {

            String outputFile = null;
            BaseFormActivity activity = getActivity();

            try {
                // Clear the name if there's no PREFIX name set.
                if (myBaseNameBinding != null && myBaseNameBinding.getValue() != null && !myBaseNameBinding.getValue().isEmpty()) {

                    // Get the Last Modified date/time of the file.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy HH-mm-ss", Locale.UK);
                    File file = UssFileUtils.getFile(activity, myImageUri);
                    // The name uses the file's last-modified time, e.g. "Site 05-03-2021
                    // 14-30-00.jpg"; UK locale keeps the digits fixed.
                    String dateTime = sdf.format(new Date(file.lastModified()));
                    outputFile = myBaseNameBinding.getValue() + " " + dateTime + ".jpg";
                }

            } catch (Exception e) {
                Logger.LogError(e);
            }

            // Check if we need to create a scaled version.
            try {
                if (myOutputSizeBinding != null && myOutputSizeBinding.getValue() != null && !myOutputSizeBinding.getValue().isEmpty()) {

                    // Test that the original file contains some data.
                    File test = new File(myImageUri.getPath());
                    // Scaling an empty or missing file is skipped, since a failed capture can
                    // leave a 0-byte file behind.
                    if (test.exists() && test.length() > 0) {

                        // Get the size in pixels required.
                        DataContext size = getFormData().getContext(myOutputSizeBinding.getValue());
                        if (size != null) {
                            String lengthPixels = size.getValue("longedge");
                            if (lengthPixels != null && !lengthPixels.isEmpty()) {

                                // Scaled file name and location, e.g. {getExternalFilesDir}/Pictures/{guID}.jpg
                                String scaledName = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + UUID.randomUUID() + ".jpg";

                                // Integer.parseInt throws on a non-numeric longedge; the Throwable
                                // catch below logs it and the full-size image is queued instead.
                                Utils.scaleBitmap(myImageUri, Integer.parseInt(lengthPixels), scaledName, false, activity);
                                File file = new File(scaledName);

                                // The cache entry for myID is swapped to the scaled copy only when
                                // that copy was actually written.
                                if (file.exists() && file.length() > 0) {
                                    // Set the control to use this file NOT the full size image.
                                    UssFileUtils.AddFileToCache(scaledName, myID.toString(), activity);
                                }
                            }
                        }

                    } else {
                        Logger.LogError(new Throwable("File " + myImageUri + " not found or 0 bytes."));
                    }
                }

            } catch (Throwable t) {
                Logger.LogError(t, null, "Failed to scale image");
            }

            // Create a file-item for the image and queue it for upload.
            FileItem item = FileItem.create(myID.toString(),
                    outputFile,
                    "Image for: " + activity.getFormTitle(),
                    Connection.getConnectedSystemID(),
                    UserAuth.getUserID(),
                    activity.getBatchGlobalID());

            // The item is queued under myID; the file it refers to is whatever the cache holds for
            // that ID at this point.
            Queue.Enqueue(item, activity.getFormTitle(), activity);
        }
    }

    //region IFileUpload
    @Override
    public UUID getID() {
        return myID;
    }
    //endregion

    @Override
    public boolean isValid(boolean suppressDisplayErrors) {

        // Any validation type other than NONE or REQUIRED always fails.
        switch (getValidationType()) {
            case NONE:
                return true;
            case REQUIRED:
                if (myOutputBinding == null || myOutputBinding.getValue() == null || myOutputBinding.getValue().isEmpty()) {
                    // The error animation plays only when suppressDisplayErrors is false.
                    if (!suppressDisplayErrors) {
                        showErrorAnimation(myButton);
                    }
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    @Override
    public int getTemplateID() {
        return R.layout.imagecapture_layout;
    }

    @Override
    public boolean isEditable() {
        return true;
    }
}
