package com.bravivia.mobile.controls;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.TextView;

import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.R;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.IFileUpload;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.QueueItems.FileItem;
import com.bravivia.mobile.data.UserAuth;
import com.bravivia.mobile.data.UssFileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

import org.apache.commons.io.FilenameUtils;

/**
 * Lets the user pick a file, copies it into the app's file cache under a generated ID, and queues
 * it for upload when the form is submitted.
 */
@BaseControlDefinition(controlName = "FileUpload")
public class FileUpload extends BaseControl implements IFileUpload {

    public FileUpload(BaseFormActivity activity) {
        super(activity);
    }

    private UUID myID;
    private Button myButton;
    private Binding myOutputBinding;
    private Uri myFileUri;
    private TextView myFieldText;

    //create file capture interaction
    @Override
    public void onApplyTemplate() {
        // Keeps the parent field's label so validation can colour it red or back to normal.
        if(getParent().controlName.equals("Field")) {
            myFieldText = (TextView)((Field)getParent()).childContainingViewGroup.findViewById(R.id.myTextView);
        }
        // A fresh ID is used until a bound value replaces it in OnOutputChanged.
        myID = UUID.randomUUID();
        myButton = (Button) childContainingViewGroup.findViewById(R.id.button);
        myButton.setBackground(getContext().getResources().getDrawable(R.drawable.btn_flat_grey));

        myButton.setOnClickListener((view)->{
            CreateFileSelectionIntent();
        });
        if (isReadOnly())
            myButton.setEnabled(false);
    }

    @Override
    //get data from the Output Binding
    protected void onDataContextChanged(DataContext context) {
        if (context != null) {
            myOutputBinding = Bind("SelectedItem", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String fileID) {
                    OnOutputChanged(fileID);
                }
            });
            super.onDataContextChanged(context);
        }
    }

    //where we handle the pickup of the data from the output binding and show the file name on the button
    private void OnOutputChanged(String fileID) {
        String buttonText;
        // A file that is not on this device (uploaded from another) is offered for choosing again.
        final String fileLocation = fileID != null && !fileID.isEmpty() ? UssFileUtils.getFileLocation(fileID) : null;
        if( fileLocation != null ) {
            // A bound value must be a UUID string; anything else makes fromString throw.
            myID = UUID.fromString(fileID);
            myFileUri = Uri.parse(fileLocation);
            buttonText = FilenameUtils.getName(fileLocation);
            // Re-runs validation so a required-file error clears once a file is set.
            validateForm();
        } else {
            buttonText = getActivity().getString(R.string.select_file);
        }
        getActivity().runOnUiThread(()->{
            myButton.setText(buttonText);
        });
    }

    //This is where we save the file selected
    @Override
    public void onActivityResultNotify(int requestCode, int resultCode, Intent data) {
        // Results are matched by this control's ID, since it was used as the request code when the
        // chooser started.
        if (requestCode == baseControlID) {
            if (resultCode == Activity.RESULT_OK) {
                BaseFormActivity activity = getActivity();
                if (data != null) {
                    try {
                        //via intent.getdata()
                        Uri uri = data.getData();
                        if (uri == null)
                            return;
                        // When the URI resolves to a file path, the file is cached straight from
                        // that path.
                        String path = UssFileUtils.getPath(activity, uri);

                        //if we can get to it directly, copy it to the local file system
                        if( path != null && !path.isEmpty() ) {
                            UssFileUtils.AddFileToCache(path,myID.toString(),activity);
                            myOutputBinding.setValue(myID.toString(), true);
                            return;
                        }
                        //if we can't get to it directly go through the content resolver and copy it manyally to the local file system.
                        String docName = "";
                        ContentResolver cr = getActivity().getContentResolver();
                        Cursor cursor = cr.query(uri, null, null, null, null);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            // Takes the display name from the first row; if the query returns
                            // null, docName stays empty.
                            docName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME));
                            cursor.close();
                        }
                        // Only the last path part is kept, so the copy cannot land outside the
                        // documents directory; "." and ".." are rejected for the same reason.
                        String fileName = FilenameUtils.getName(docName);
                        if (".".equals(fileName) || "..".equals(fileName)) {
                            throw new IllegalArgumentException("Invalid file name: " + docName);
                        }

                        File targetFile;
                        try (InputStream input = cr.openInputStream(uri);
                        ) {
                            // The copy goes to the app's external documents directory, under the
                            // provider's display name.
                            targetFile = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), fileName);
                            try (OutputStream output = new FileOutputStream(targetFile)) {
                                byte[] buffer = new byte[4 * 1024];
                                int read;

                                // A null input stream (the provider could not open the file)
                                // fails the copy like a read error.
                                while ((read = input.read(buffer)) != -1) {
                                    output.write(buffer, 0, read);
                                }
                                output.flush();
                            } catch (Exception e) {
                                // A copy error is logged and the partly written file removed, so
                                // it is not cached below.
                                Logger.LogError(e);
                                targetFile.delete();
                            }
                        }

                        // The output binding is set only if the copy left a file behind.
                        if (targetFile.exists()) {
                            UssFileUtils.AddFileToCache(targetFile.getPath(), myID.toString(), activity);
                            myOutputBinding.setValue(myID.toString(), true);
                        }
                    }
                    catch (Exception e){
                        Logger.LogError(e);
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBeforeSubmit() {
        //if we haven't initialised then we probably don't have any data to submit
        //most likely the interaction isn't used.
        if (!isReadOnly() && myOutputBinding != null && myFileUri != null) {
            BaseFormActivity activity = getActivity();
            FileItem fileItem = FileItem.create(myID.toString(), null, "File for: " + activity.getFormTitle(), Connection.getConnectedSystemID(), UserAuth.getUserID(), activity.getBatchGlobalID());
            Queue.Enqueue(fileItem,activity.getFormTitle(),activity);
        }
    }

    @Override
    public UUID getID() {
        return myID;
    }

    //creates the intents required to perform the file selection, executed by the interaction button
    private void CreateFileSelectionIntent() {
        //Create the intent
        Intent intent = new Intent();
        // Any MIME type, single selection, and only content that can be opened as a stream.
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        //Open the activity, the results should be handled by the override of onActivityResult in the activity that
        //runs this method.  This is controlled by the startActivityForResult call below.
        getActivity().startActivityForResult(Intent.createChooser(intent, "Select File"), baseControlID);
    }

    @Override
    public boolean isValid(boolean suppressDisplayErrors) {
        switch (getValidationType()){
            case NONE:
                return true;
            case REQUIRED:
                if ( myOutputBinding == null || myOutputBinding.getValue() == null || myOutputBinding.getValue().isEmpty() ) {
                    // The error styling is applied only when errors are not suppressed; a
                    // suppressed check fails with no visual cue.
                    if(!suppressDisplayErrors) {
                        if(myFieldText != null)
                            myFieldText.setTextColor(getContext().getResources().getColor(R.color.red));
                        showErrorAnimation(myButton);
                    }
                    return false;
                }
                if(myFieldText != null)
                    myFieldText.setTextColor(getContext().getResources().getColor(R.color.contents_text));
                return true;
            default:
                // Unhandled validation types always fail.
                return false;
        }
    }

    @Override
    public int getTemplateID() {
        return R.layout.multi_image_capture_layout;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

}
