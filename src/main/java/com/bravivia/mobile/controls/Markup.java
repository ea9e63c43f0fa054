/*
 * Drives an image-markup workflow. A button opens MarkupActivity, and the annotated output image
 * is tracked by an output OID in a local "Markup" table row. onDataContextChanged binds Output,
 * Image, LocationOutput and DateOutput. The Output subscription picks the OID, which is either the
 * stored one or a new UUID, resolves its file path and may start location updates. The Image
 * subscription loads the source image, and onImageLoaded then records it in the Markup row. When
 * MarkupActivity returns, the row's saved path fills the output, date and location bindings, and
 * onBeforeSubmit queues the output file and, if allowed, its Exif data.
 */
package com.bravivia.mobile.controls;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.JsonWriter;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.LocationRequest;
import com.bravivia.mobile.BaseFormActivity;
import com.bravivia.mobile.JsonObjects.DataContext;
import com.bravivia.mobile.MarkupActivity;
import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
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
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public class Markup extends BaseControl {
	
	@Override
	public int getTemplateID() { return R.layout.multi_image_capture_layout; }
	
	@Override
	public boolean isEditable() {
		return true;
	}

	private TextView myFieldText;

	public Markup(BaseFormActivity activity) {
		super(activity);
		// The activity is kept so onApplyTemplate can hand it to MarkupActivity through its static
		// setter.
		myBaseFormActivity = activity;
	}

	// LOCATION DATA
	private static final int LOCATION_PERMISSION_REQUEST = 101;
	private boolean myHasLocation = false;
	/**
	 * Written to the binding only when myHasLocation is true. When no fix exists, a different
	 * literal is written instead.
	 */
	private String myLatestLocationData = "Location not currently available";

	/**
	 * True when an "Image" binding exists. It gates the button's initial state and its label.
	 */
	private boolean myMarkupHasImage;
	private String myOutputFilepath;

	/**
	 * Formats the capture time with milliseconds and a numeric zone offset, using the UK locale.
	 */
	private SimpleDateFormat myDf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSSZ", Locale.UK);
	private Binding myDateBinding;
	private Binding myLocationBinding;
	private Binding myOutputBinding;
	private UUID myOutputOid;
	private Button myButton;
	private String myImageFilepath;
	private String myImageOid;

	private final BaseFormActivity myBaseFormActivity;

	@Override
	public void onApplyTemplate() {

		myButton = childContainingViewGroup.findViewById(R.id.button);
		myButton.setBackground(getContext().getResources().getDrawable(R.drawable.btn_flat_grey));
		// At template time the button is enabled only when no source image is bound. With a source
		// image, onImageLoaded enables it later.
		myButton.setEnabled(!myMarkupHasImage);
		myButton.getBackground().clearColorFilter();

		if(getParent().controlName.equals("Field"))
			myFieldText = ((Field)getParent()).childContainingViewGroup.findViewById(R.id.myTextView);

		MarkupActivity.setBaseFormActivity(myBaseFormActivity);

		myButton.setOnClickListener(view -> {

			// MarkupActivity is started only once fine-location permission is granted. Otherwise
			// permission is requested and the user has to tap again.
			if (locationPermissionGranted(getContext())) {
				Intent intent = new Intent(rawViewGroup.getContext(), MarkupActivity.class);
				if(myOutputOid != null) {
					// The request code is baseControlID, which onActivityResultNotify checks to
					// claim the result.
					intent.putExtra("output_image_id", myOutputOid);
				}
				getActivity().startActivityForResult(intent,baseControlID);
			} else
				requestLocationPermission(getContext(), getActivity());
		});
	}

	/**
	 * Receives the cached row for the source image. Its Local_Path yields the image OID, which is
	 * the file name without extension; for example, "/pics/abc.jpg" gives "abc". The OID and path
	 * are stored in the Markup row, and the button is enabled only if a path was found.
	 */
	private final Binding.Subscription<ContentValues> onImageLoaded = new Binding.Subscription<ContentValues>() {

		@Override
		public void onDataChanged(ContentValues image) {

			boolean imagePresent = false;

			if(getActivity() != null) {

				if(image != null){

					myImageFilepath = image.getAsString("Local_Path");

					if (!Utils.isNullOrEmpty(myImageFilepath)) {

						myImageOid = myImageFilepath.substring(myImageFilepath.lastIndexOf("/") + 1, myImageFilepath.lastIndexOf("."));
						initiateMarkup();
						imagePresent = true;
					}
				}

				boolean finalImagePresent = imagePresent;
				getActivity().runOnUiThread(()->{

					myButton.setEnabled(finalImagePresent);
					myButton.setText(getButtonBaseText());
				});
			}
		}
	};

	@Override
	protected void onDataContextChanged(DataContext viewModel) {

		if(viewModel == null) return;

		// Bind without a subscription is used here only to test whether an Image binding exists.
		myMarkupHasImage = Bind("Image") != null;
		myLocationBinding = Bind("LocationOutput");
		myDateBinding = Bind("DateOutput");

		myOutputBinding = Bind("Output", new Binding.Subscription<String>() {

			@Override
			public void onDataChanged(String oid) {

				if (oid != null && !oid.isEmpty()){

					myOutputOid = UUID.fromString(oid);

					// For a stored output OID, the cached file's Local_Path is looked up. If none
					// is found, the external-pictures path built from the OID is used.
					UssFileUtils.getFile(myOutputOid.toString(), false, getActivity(), new Binding.Subscription<ContentValues>() {

						@Override
						public void onDataChanged(ContentValues outputImage){

							if(getActivity() != null) {

								if (outputImage != null)
									myOutputFilepath = outputImage.getAsString("Local_Path");

								if (myOutputFilepath == null || myOutputFilepath.isEmpty())
									myOutputFilepath = getOutputFilepath();
							}
						}

					}, getContext());

				} else {

					// With no stored output, a fresh OID is generated on each data-context change
					// and when the output is cleared, with its Markup row for MarkupActivity to save to.
					myOutputOid = UUID.randomUUID();
					myOutputFilepath = getOutputFilepath();
					initiateMarkup();
				}

				// Location tracking starts only when editable, a LocationOutput binding exists,
				// permission is held, and the GPS or network provider is on.
				if (!isReadOnly()
						&& !Utils.isBindingNull(myLocationBinding)
						&& locationPermissionGranted(getContext())
						&& locationServicesEnabled()) {

					getActivity().tryConnectLocationServices(new Binding.Subscription<Bundle>() {

						@Override
						public void onDataChanged(Bundle bundle) {

							// Requests high-accuracy fixes every 5000 ms, at most every 1000 ms.
							// The first non-null fix is stored and this listener then removes
							// itself.
							LocationRequest request = LocationRequest.create();
							request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
							request.setInterval(5000);
							request.setFastestInterval(1000);

							getActivity().requestLocation(request, new Binding.Subscription<Location>() {

								@Override
								public void onDataChanged(Location location) {

									if (location != null) {

										myLatestLocationData = buildLocationDataString(location);

										try {

											getActivity().stopLocationUpdates(this);
										} catch (Exception e) {

											Logger.LogError(e);
										}

										myHasLocation = true;
									}
								}
							});
						}
					});

					// The last known location is used straight away, so a location can be
					// available before any update arrives.
					Location startingLocation = getActivity().getLocation();

					if (startingLocation != null) {

						myLatestLocationData = buildLocationDataString(startingLocation);
						myHasLocation = true;
					}
				}

				getActivity().runOnUiThread(()->{

					myButton.setText(getButtonBaseText());
					validateForm();
				});
			}
		});

		// While the source image loads, the button is disabled and shows the loading text.
		// onImageLoaded later re-enables it and restores its label.
		if (myMarkupHasImage) {

			Bind("Image", new Binding.Subscription<String>() {

				@Override
				public void onDataChanged(String imageOid) {

					boolean imageLoading = false;
					String buttonText = getButtonBaseText();

					if(!Utils.isNullOrEmpty(imageOid)) {

						imageLoading = true;
						buttonText = getActivity().getString(R.string.message_loading);
					}

					String finalText = buttonText;

					getActivity().runOnUiThread(() -> {
						myButton.setEnabled(false);
						myButton.setText(finalText);
					});

					if (imageLoading) {

						UssFileUtils.getFile(imageOid, false, getActivity(), onImageLoaded, getContext());
					}
				}
			});
		}
		else
			initiateMarkup();

		// The superclass handler runs after all bindings here have been set up.
		super.onDataContextChanged(viewModel);
	}

	public static boolean locationPermissionGranted(Context context) {

		return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestLocationPermission(Context context, Activity activity) {

		// On API levels above 22, a runtime permission request is made. On older levels, only an
		// alert explaining the missing permission is shown.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {

			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, LOCATION_PERMISSION_REQUEST);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(R.string.error_permission_location);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setPositiveButton(R.string.ok, null);
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private boolean locationServicesEnabled(){

		LocationManager lm = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);

		return lm != null
				&& (lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
	}

	private String buildLocationDataString(Location location) {

		return "Latitude: " + location.getLatitude() + ", Longitude: " + location.getLongitude() + ", Accuracy: " + location.getAccuracy();
	}

	private String getOutputFilepath() {

		// Builds "<external Pictures dir>/<output OID>.png".
		return getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + myOutputOid.toString() + ".png";
	}

	@Override
	public void onActivityResultNotify(int requestCode, int resultCode, Intent data) {

		// Results for other controls' request codes are ignored.
		if(requestCode != baseControlID) return;

		if(resultCode != Activity.RESULT_CANCELED) {

			if(data != null && !isReadOnly()){

				// Reads the Markup row for the current output OID. Column index 3 is taken as the
				// saved image path, so this depends on the table's column order.
				try (Cursor markupCursor = getMarkupData()){

					if(markupCursor.moveToFirst()) {

						String imagePath = markupCursor.getString(3);

						if (!Utils.isNullOrEmpty(imagePath)) {

							if(!Utils.isBindingNull(myLocationBinding))
								myLocationBinding.setValue(myHasLocation ? myLatestLocationData : "GPS Location permissions denied");

							if(!Utils.isBindingNull(myOutputBinding)) {

								// The saved file is cached under the output OID before the binding
								// is set, so that UssFileUtils can resolve the OID back to the
								// file (onBeforeSubmit looks it up the same way).
								UssFileUtils.AddFileToCache(imagePath, myOutputOid.toString(), getActivity());
								myOutputBinding.setValue(myOutputOid.toString());
							}

							if(!Utils.isBindingNull(myDateBinding)) {

								Calendar calendar = Calendar.getInstance();
								myDf.setCalendar(calendar);
								myDateBinding.setValue(myDf.format(calendar.getTime()));
							}

						} else {

							// An empty saved path clears the output, date and location bindings
							// together.
							if(!Utils.isBindingNull(myOutputBinding))
								myOutputBinding.setValue(null);

							if(!Utils.isBindingNull(myDateBinding))
								myDateBinding.setValue(null);

							if(!Utils.isBindingNull(myLocationBinding))
								myLocationBinding.setValue(null);
						}
					}
				}
			}
		}
	}

	@Override
	public void onBeforeSubmit() {

		// Nothing is queued if the control is read-only, has no output, or the cached file is
		// missing.
		if(isReadOnly() || Utils.isBindingNullOrEmpty(myOutputBinding)) return;

		String fileLocation = UssFileUtils.getFileLocation(myOutputBinding.getValue());

		if(Utils.isNullOrEmpty(fileLocation)) return;

		File image_file = new File(fileLocation);

		if(!image_file.exists()) return;

		SharedPreferences capabilities = getContext().getSharedPreferences("capabilities", Context.MODE_PRIVATE);
		// The "signature" capability flag, false by default, decides whether Exif data is queued
		// as well.
		boolean allowSigned = capabilities.getBoolean("signature", false);

		if (allowSigned)
			sendExifData();

		// The output file is queued under the output OID, named after the form title, with the
		// connected system, user and batch ids.
		Queue.Enqueue(FileItem.create(myOutputOid.toString(), getActivity().getFormTitle() + " Markup.jpg", "Markup", Connection.getConnectedSystemID(), UserAuth.getUserID(), getActivity().getBatchGlobalID()), getActivity().getFormTitle(), getActivity());
	}

	private void sendExifData() {

		try (Cursor c = getMarkupExifData()){

			if (c.moveToFirst()){

				// Columns are read by position: 0 is the OID, 1 is used in the description, 2 is
				// the date, 3 to 5 are latitude, longitude and accuracy, and 6 is "1" when
				// location was enabled.
				String oid = c.getString(0);
				StringWriter stringWriter = new StringWriter();
				JsonWriter jw = new JsonWriter(stringWriter);
				jw.beginObject();
				// Each field is written as an object holding a type tag and a value. For example:
				// "locationEnabled": {"#type": "b", "value": true}.
				jw.name("#id").value(oid);

				boolean locationEnabled = c.getString(6).equals("1");
				jw.name("locationEnabled").beginObject();
				jw.name("#type").value("b");
				jw.name("value").value(locationEnabled);
				jw.endObject();

				jw.name("datetimecaptured").beginObject();
				jw.name("#type").value("d");
				jw.name("value").value(c.getString(2));
				jw.endObject();

				// Latitude, longitude and accuracy are included only when the location flag is
				// "1".
				if (locationEnabled){

					jw.name("latitude").beginObject();
					jw.name("#type").value("e");
					jw.name("value").value(c.getString(3));
					jw.endObject();

					jw.name("longitude").beginObject();
					jw.name("#type").value("e");
					jw.name("value").value(c.getString(4));
					jw.endObject();
					
					jw.name("accuracy").beginObject();
					jw.name("#type").value("e");
					jw.name("value").value(c.getString(5));
					jw.endObject();
				}

				jw.endObject();

				jw.flush();
				jw.close();

				Queue.Enqueue(DataItem.create(UUID.fromString(oid), stringWriter.toString(), "Exif Data for Markup: " + c.getString(1), Connection.getConnectedSystemID(), UserAuth.getUserID(), getActivity().getBatchGlobalID()), getActivity().getFormTitle(), getActivity());
			}
		} catch (Exception e) {

			Logger.LogError(e, getContext(), "Error creating Markup Exif Data PB for Markup " + myOutputOid.toString());
		}
	}

	private Cursor getMarkupData() {

		return USQApplication.getOpenHelper().getReadableDatabase().query("Markup", null, "Output_OID = ?", new String[] { myOutputOid.toString() }, null, null, null, null);
	}

	private Cursor getMarkupExifData() {

		return USQApplication.getOpenHelper().getWritableDatabase().query("Image_Exif_Data", null, "Image_OID = ?", new String[] { myOutputOid.toString() }, null, null, null);
	}

	private void initiateMarkup() {

		ContentValues cv = new ContentValues();

		// If a row for this output OID exists, its source image fields are overwritten. Otherwise
		// a row is inserted, leaving out null source fields.
		if (getMarkupData().moveToFirst()) {

			cv.put("Original_Image_OID", myImageOid);
			cv.put("Original_Image_Filepath", myImageFilepath);

			USQApplication.getOpenHelper().getReadableDatabase().update("Markup", cv, "Output_OID = ?", new String[] { myOutputOid.toString() });

		}else {

			if(myImageOid != null) cv.put("Original_Image_OID", myImageOid);
			if(myImageFilepath != null) cv.put("Original_Image_Filepath", myImageFilepath);

			cv.put("Output_OID", myOutputOid.toString());

			USQApplication.getOpenHelper().getWritableDatabase().insert("Markup", null, cv);
		}
	}

	/**
	 * Label precedence: "markup added" when an output is bound; "add markup" when there is no
	 * Image binding or the source is loaded; otherwise the no-input text.
	 */
	private String getButtonBaseText() {

		String text = getActivity().getString(R.string.pushpin_no_input);

		if(!Utils.isBindingNullOrEmpty(myOutputBinding))
			text = getActivity().getString(R.string.btn_markup_added);
		else if(!myMarkupHasImage || !Utils.isNullOrEmpty(myImageFilepath))
			text = getActivity().getString(R.string.btn_add_markup);

		return text;
	}

	@Override
	public boolean isValid(boolean suppressDisplayErrors) {

		// Validation types other than NONE and REQUIRED always fail.
		switch (getValidationType()) {
		case NONE:
			return true;
		case REQUIRED:
			// REQUIRED passes once any output OID is bound. When errors are suppressed, failure is silent.
			if(!Utils.isBindingNullOrEmpty(myOutputBinding)) {
				//amend label color
				if(myFieldText != null)
					myFieldText.setTextColor(getContext().getResources().getColor(R.color.contents_text));
				return true;
			}
			if(!suppressDisplayErrors) {
				showErrorAnimation(myButton);
				//amend label color
				if(myFieldText != null)
					myFieldText.setTextColor(getContext().getResources().getColor(R.color.red));
			}
			return false;
		default:
			return false;
		}
	}
}
