package com.bravivia.mobile.controls;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.location.LocationRequest;
import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.R;
import com.bravivia.mobile.TouchCanvasActivity;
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
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

/**
 * Form control that launches TouchCanvasActivity to capture a freehand drawing. The drawing is
 * stored as a PNG named after a GUID, the GUID becomes the Output value, and the file is queued
 * for upload on submit.
 */
public class FreeHand extends BaseControl implements IFileUpload {

    private Binding myDateBinding;
    private Binding myOutputBinding;
    private Binding myLocationBinding;
    private String myOutputFilePath;
    private UUID myID;
    private Button myButton;
    private TextView myFieldText;
    /**
     * Format used both to write DateOutput and as the first format tried when reading it back in
     * updateButtonText.
     */
    private String myDateFormat = "yyyy-MM-dd HH:mm:ss.SSSZ";
    /**
     * Written to LocationOutput only once myHasLocation is true, so this placeholder text is never
     * stored.
     */
    private String myLatestLocationData = "Location not currently available";
    private boolean myHasLocation = false;

    public FreeHand(BaseFormActivity activity) {
        super(activity);
    }

    @Override
    protected void onApplyTemplate() {

        myButton = (Button) childContainingViewGroup.findViewById(R.id.button);
        myButton.setBackground(getContext().getResources().getDrawable(R.drawable.btn_flat_grey));
        // Background is replaced first and then its filter is cleared, so the new drawable does
        // not keep an inherited tint.
        myButton.getBackground().clearColorFilter(); //Clear the applied filter so as to pick up dynamic style changes
        // Gives the button a per-control id from the activity, so several FreeHand controls on one
        // form do not share R.id.button.
        myButton.setId(getActivity().getControlId());

        // myFieldText stays null unless the parent is a Field. The Utils.setFieldText* calls in
        // isValid receive that null.
        if (getParent().controlName.equals("Field")) {
            Field field = (Field) getParent();
            myFieldText = (TextView) field.childContainingViewGroup.findViewById(R.id.myTextView);
        }
    }

    /**
     * Removes the local PNG behind the current path. A delete that fails or throws is ignored,
     * leaving the old file in place.
     */
    private void deleteDrawing() {
        if (myOutputFilePath != null && !myOutputFilePath.isEmpty()) {
            try {
                File file = new File(myOutputFilePath);
                file.delete();
            } catch (Exception e) {
            }
        }
    }

    @Override
    public UUID getID() {
        return myID;
    }

    @Override
    public void onActivityResultNotify(int requestCode, int resultCode, Intent data) {

        // Only results for this control's own request code are handled. Any other result, a
        // cancel, a null intent or a read-only control leaves the bindings unchanged.
        if (requestCode == baseControlID) {
            if (resultCode == Activity.RESULT_OK) {
                if (data != null) {
                    if (!isReadOnly()) {
                        Bundle dataBundle = data.getExtras();
                        // Without the "dirty" extra nothing changes. With "dirty" but no
                        // "return-path", all three outputs are cleared.
                        if (dataBundle != null && dataBundle.containsKey("dirty")) { //Some data has been sent back
                            if (dataBundle.containsKey("return-path")) {
                                //A drawing came back: update the location binding if we have a location,
                                //store the drawing as the output and stamp the date it was made
                                if (myHasLocation) {
                                    // myHasLocation is only set when a location arrives. A
                                    // location can only be requested when myLocationBinding is
                                    // non-null, so this call does not need its own null check.
                                    myLocationBinding.setValue(myLatestLocationData);
                                }
                                if (myOutputBinding != null) {
                                    //Add this drawing file to the cache and then set its value
                                    UssFileUtils.AddFileToCache(myOutputFilePath, myID.toString(), getActivity());
                                    // Output holds the GUID, never the file path. The path is
                                    // derived again from the GUID in onOutputChanged.
                                    myOutputBinding.setValue(myID.toString()); //Drawing GUID is always the value
                                }
                                //Since a drawing has now been done, mark down the date when it was done
                                if (myDateBinding != null) {
                                    Calendar calendar = Calendar.getInstance();
                                    // Example stamp: "2024-03-05 14:07:09.123+0000". Locale.UK
                                    // keeps the digits and the parse in updateButtonText
                                    // independent of the device locale.
                                    SimpleDateFormat dateFormat = new SimpleDateFormat(myDateFormat, Locale.UK);
                                    dateFormat.setCalendar(calendar);
                                    myDateBinding.setValue(dateFormat.format(calendar.getTime()));
                                }
                            } else {
                                //No drawing came back, so clear everything out
                                if (myOutputBinding != null) {
                                    myOutputBinding.setValue(null);
                                }
                                if (myDateBinding != null) {
                                    myDateBinding.setValue(null);
                                }
                                if (myLocationBinding != null) {
                                    myLocationBinding.setValue(null);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onDataContextChanged(DataContext dataContext) {
        super.onDataContextChanged(dataContext);

        if (dataContext != null) {

            //There may or may not be a binding for this, but if there is, it is of the correct name and so must be set
            myLocationBinding = Bind("LocationOutput");

            // The subscription runs whenever Output changes, including the initial bind. That is
            // where myID and myOutputFilePath are first assigned.
            myOutputBinding = Bind("Output", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String drawingObject) {
                    //It doesn't matter if we are creating a new drawing or retrieving
                    //an existing one, we always want to do these things
                    onOutputChanged(drawingObject);
                }
            });

            //There may or may not be a binding for this, but if there is, it is of the correct name and so must be set
            myDateBinding = Bind("DateOutput", new Binding.Subscription<String>() {
                @Override
                public void onDataChanged(String date) {
                    onDateOutputChanged();
                }
            });

            // When permission is missing, this tap only requests it and the canvas does not open.
            // The user must tap again after granting.
            myButton.setOnClickListener((View view) ->  {
                //Let's check out that permissions have been issued for location services
                if (!Markup.locationPermissionGranted(getContext())) {
                    Markup.requestLocationPermission(getContext(), getActivity());
                }
                else {
                    BaseFormActivity activity = getActivity();
                    Intent drawingIntent = new Intent(activity, TouchCanvasActivity.class);
                    // The canvas writes to, or reads from, this path. It is set by
                    // onOutputChanged, and for a GUID it is replaced by the cached file's path
                    // when UssFileUtils.getFile calls back.
                    drawingIntent.putExtra("data-output-path", myOutputFilePath);
                    drawingIntent.putExtra("data-title", activity.getText(R.string.message_draw_freehand));

                    //Tell the drawing activity to open in read only mode
                    Boolean isReadOnly = getOptions().getBoolean(ControlOptions.KEY_READ_ONLY);
                    if (isReadOnly != null) {
                        if (isReadOnly) {
                            drawingIntent.putExtra("read_only", true);
                        }
                    }
                    //Execute the touch canvas activity as dictated
                    activity.startActivityForResult(drawingIntent, baseControlID);
                    myButton.requestFocus();
                }
            });
        }
    }

    /**
     * Sets the drawing GUID and local file path from the Output value. It then starts a location
     * fix for editable controls and refreshes the button and validation.
     */
    private void onOutputChanged(String fromBinding) {
        //When a new Freehand control is created on a new form, its output is empty, for example
        if (fromBinding != null && !fromBinding.isEmpty()) {
            //Otherwise we have a valid GUID that can be used for our drawing
            myID = UUID.fromString(fromBinding);
            // The previous drawing's path goes at once: until the file is found, this GUID's own
            // path is used.
            myOutputFilePath = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + myID.toString() + ".png";
            //Go ahead and get the file if it already exists locally or go ahead and start to
            //download it
            UssFileUtils.getFile(myID.toString(), false, getActivity(), new Binding.Subscription<ContentValues>() {
                @Override
                public void onDataChanged(ContentValues contentValues) {
                    // The activity may be gone by the time the callback fires. In that case the
                    // path is left unset.
                    if (getActivity() != null) {
                        //In the event that it already exists, we should use this to present the image
                        if (contentValues != null) {
                            myOutputFilePath = contentValues.getAsString("Local_Path");
                        }

                        //In the event that the file did not exist, came null or is empty, make up a file path for one
                        if (myOutputFilePath == null || myOutputFilePath.isEmpty()) {
                            myOutputFilePath = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + myID.toString() + ".png";
                        }
                    }
                }
            }, getContext());
        }
        else {
            //If there is an output path available from before get rid of it right away since we are about to
            //re-assign it to a new drawing
            deleteDrawing();
            //The output is empty, so create a new GUID and file path for the drawing
            myID = UUID.randomUUID();
            // A new GUID is made each time Output becomes empty. Output itself is only written
            // once a drawing returns.
            myOutputFilePath = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + myID.toString() + ".png";
        }
        //In the case where we might be starting this form, we want to pick up a location reading (if enabled)
        if (!isReadOnly()) {
            if (myLocationBinding != null) {
                //Let's check out that permissions have been issued for location services
                if (Markup.locationPermissionGranted(getContext())) {
                    //We use this to handle the call to start updating the location
                    Binding.Subscription<Bundle> receiveConnect = new Binding.Subscription<Bundle>() {
                        @Override
                        public void onDataChanged(Bundle connectionHint) {
                            //When connected successfully, we create a LocationRequest to retrieve the current location!
                            LocationRequest locationRequest = LocationRequest.create();
                            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                            // Updates are requested about every 5 s, but no faster than every 1 s.
                            // The listener removes itself after the first non-null fix.
                            locationRequest.setInterval(5000);
                            locationRequest.setFastestInterval(1000);
                            //Now we ask for this service and hold on while we get an update, then send it back to our local handler
                            getActivity().requestLocation(locationRequest, new Binding.Subscription<Location>() {
                                @Override
                                public void onDataChanged(Location location) {
                                    if (location != null) {
                                        setLatestLocationData(location);
                                        //Now, we unregister the listener because we are done doing this!
                                        try {
                                            // Here "this" is the Location subscription, so only
                                            // this listener is unregistered.
                                            getActivity().stopLocationUpdates(this);
                                        } catch (Exception e) {
                                            Logger.LogError(e);
                                        }
                                    }
                                }
                            });
                        }
                    };
                    //The above Receive Connect handler is sent to the Base Form Activity, which will execute this method
                    //as soon as the connection is successfully formed
                    getActivity().tryConnectLocationServices(receiveConnect);
                    //In order to more quickly capture a current location, we try to fetch what is in the cache first
                    Location currentLocation = getActivity().getLocation();
                    if (currentLocation != null) {
                        setLatestLocationData(currentLocation);
                    }
                }
            }
        }
        //Be sure to stick this on the UI thread
        getActivity().runOnUiThread(() -> {
            //Update for any changes to the button
            updateButtonText();
            //Finally, we have to revalidate any errors we might have
            validateForm();
        });
    }

    /**
     * Example result: "Longitude: -0.12,Latitude: 51.5,Accuracy: 10.0". The fields are separated
     * by commas with no spaces.
     */
    private void setLatestLocationData(Location data) {
        StringBuilder locationData = new StringBuilder();
        locationData.append("Longitude: ").append(data.getLongitude()).append(",");
        locationData.append("Latitude: ").append(data.getLatitude()).append(",");
        locationData.append("Accuracy: ").append(data.getAccuracy());
        myLatestLocationData = locationData.toString();
        myHasLocation = true;
    }

    private void updateButtonText() {
        getActivity().runOnUiThread(() -> {
            // A drawing counts as present here whenever Output is non-null, even if it is empty.
            // isValid, by contrast, also rejects an empty Output.
            if (myOutputBinding != null && myOutputBinding.getValue() != null) {
                if (myDateBinding != null && myDateBinding.getValue() != null) {
                    Date date = null;
                    try {
                        SimpleDateFormat dateFormat = new SimpleDateFormat(myDateFormat, Locale.UK);
                        date = dateFormat.parse(myDateBinding.getValue());
                    } catch (ParseException pEx) {
                        //Fall back to the older date format
                        try {
                            // Second-chance format for dates that do not match myDateFormat, e.g.
                            // "05/03/2024 14:07:09 GMT".
                            SimpleDateFormat olderDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss zzz", Locale.UK);
                            //Given, this format, let's try to parse the date again
                            date = olderDateFormat.parse(myDateBinding.getValue());
                        } catch (ParseException pEx2) {
                            Logger.LogError(pEx2);
                        }
                    }
                    if (date != null) {
                        // Display form, e.g. "Tue, Mar 05, 2024 - 02:07 PM", inserted into the
                        // modififiend_on string.
                        SimpleDateFormat displayFormat = new SimpleDateFormat("EEE, MMM dd, yyyy '-' hh:mm a", Locale.UK);
                        myButton.setText(String.format(getActivity().getResources().getString(R.string.modififiend_on), displayFormat.format(date)));
                    } else {
                        myButton.setText(R.string.btn_drawn_on); //We can tell something at least happened, even though we couldn't parse your date
                    }
                } else {
                    //There is a drawing but no date for it
                    myButton.setText(R.string.btn_drawn_on);
                }
            }
            else {
                //If the output is null, then we're blank and let's show it as such
                myButton.setText(R.string.btn_freehand);
            }
        });
    }

    private void onDateOutputChanged() {
        updateButtonText();
    }

    @Override
    public void onBeforeSubmit() {
        if (!isReadOnly()) {
            if (myOutputBinding != null) {
                BaseFormActivity myActivity = getActivity();
                String outputValue = myOutputBinding.getValue();
                if (outputValue != null && !outputValue.isEmpty()) {
                    // myOutputFilePath is set whenever Output holds a GUID, also before getFile
                    // has called back.
                    File queueFile = new File(myOutputFilePath);
                    // A GUID whose file is not present locally (e.g. still downloading) is not
                    // queued.
                    if (queueFile.exists()) {
                        //Queue the drawing for upload
                        Queue.Enqueue(FileItem.create(
                                        myID.toString(),
                                        myActivity.getFormTitle() + " Freehand Drawing.png",
                                        "Freehand capture for: " + myActivity.getFormTitle(),
                                        Connection.getConnectedSystemID(),
                                        UserAuth.getUserID(),
                                        myActivity.getBatchGlobalID()
                                ),
                                myActivity.getFormTitle(), myActivity);
                    }
                }
            }
        }
    }

    /**
     * Non-silent failure turns the field label red and animates the button. A silent check only
     * returns the result.
     */
    @Override
    public boolean isValid(boolean silent) {
        //A drawing is present when the output binding holds a value
        boolean validated = true;
        switch (getValidationType()) {
            case NONE:
                break;
            case REQUIRED:
                //Go ahead and check the data context to be certain there is something there
                if (myOutputBinding == null || myOutputBinding.getValue() == null || myOutputBinding.getValue().isEmpty()) {
                    if (!silent) {
                        Utils.setFieldTextRed(myFieldText, getContext());
                        showErrorAnimation(myButton);
                    }
                    validated = false;
                } else {
                    Utils.setFieldTextBlack(myFieldText, getContext());
                }
                break;
            // Any validation type other than NONE or REQUIRED always fails.
            default:
                validated = false;
                break;
        }
        return validated;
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
