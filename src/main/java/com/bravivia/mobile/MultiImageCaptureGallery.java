/*
 * Hosts a grid in which the user collects photos and videos, starting from image ids passed in the
 * launching intent and returning the final id list as the activity result. myItems is the one
 * shared list: add-buttons sit at its front, followed by loaded, captured or picked media, and
 * both the grid adapter and the result builder index into it. Capture, gallery, markup and pushpin
 * flows leave through startActivityForResult and come back through onActivityResult, which
 * finalises the last appended item, records capture metadata in the local database and refreshes
 * the grid. setBaseFormActivity must be called before the activity starts, since onCreate and the
 * location lookup use that static reference.
 */
package com.bravivia.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.google.android.gms.location.LocationRequest;
import com.bravivia.mobile.controls.utils.CheckableImageView;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ColorManager;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.UssFileUtils;
import com.bravivia.mobile.data.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import javax.activation.MimeType;

/**
 * Activity that shows a grid of images and videos and lets the user capture,
 * pick, view and delete them.
 */

public class MultiImageCaptureGallery extends Activity {

    //region Final constants

    // Default keys
    public static final String REQUEST_KEY_IMAGE_ID_ARRAY = "request_image_id_array";
    /**
     * Read in onCreate and written back in onSaveInstanceState, so a recreated activity restores
     * the same limits and scale size.
     */
    public static final String REQUEST_KEY_LONG_EDGE_SCALE_SIZE = "long_edge_size";
    public static final String REQUEST_KEY_MAX_IMAGES = "max_images";
    public static final String REQUEST_KEY_MIN_IMAGES = "min_images";
    public static final String REQUEST_KEY_MODE = "mode";
    /**
     * Filled by setResult; the id array holds only media ids, never the add-button entries.
     */
    public static final String RESULT_KEY_IMAGE_ID_ARRAY = "result_image_id_array";
    public static final String RESULT_KEY_NUM_IMAGES = "num_images";

    //region Modes
    public static final String MODE_READ_ONLY = "read_only";
    /**
     * Unlike MODE_READ_ONLY, which is a value of REQUEST_KEY_MODE, these three strings are used
     * directly as boolean extra keys.
     */
    public static final String MODE_ALLOW_MARKUP = "allow_markup";
    public static final String MODE_ALLOW_PUSHPIN = "allow_pushpin";
    public static final String MODE_ALLOW_VIDEO = "allow_video";
    //endregion

    //endregion

    //region Request Codes

    private static final int IMAGE_CAPTURE_REQUEST_CODE = 1;
    /**
     * Matched in onActivityResult; PUSHPIN_REQUEST_CODE has no case there and falls to the default
     * branch, though the shared refresh after the switch still runs on RESULT_OK.
     */
    private static final int IMAGE_GALLERY_REQUEST_CODE = 2;
    private static final int VIDEO_CAPTURE_REQUEST_CODE = 3;
    private static final int MARKUP_REQUEST_CODE = 4;
    private static final int PUSHPIN_REQUEST_CODE = 5;

    //endregion

    //region Private Fields

    // Icons that live in the top-left of the screen for capture events
    private CapturePhotoGalleryItem myCapturePhotoIcon;
    /**
     * Created with a null id and ADD_IMAGE_KEY as path; their canDelete returns false, so the
     * multi-choice delete never selects them.
     */
    private GalleryItem myCaptureVideoIcon;
    private GalleryItemFromGallery myAddFromGalleryIcon;

    // Table of images to be loaded and/or already captured
    private ArrayList<GalleryItem> myItems = new ArrayList<>();
    /**
     * Filled while the contextual action bar is open and emptied after a delete or when the bar
     * closes.
     */
    private ArrayList<GalleryItem> mySelectedItems = new ArrayList<>();

    // How many images are allowed
    private int myMaxImages = -1;
    private int myMinImages = -1;
    /**
     * Stays -1 when no scale size is given and is passed unchanged to Utils.scaleBitmap.
     */
    private int myScalingLongEdgeSize = -1;

    // Grid view elements
    private ImageAdapter myImageAdapter;
    /**
     * Number of button entries at the front of myItems: 2, or 3 when video is allowed; getNoImages
     * and setResult subtract it to get the media count.
     */
    private int myNoButtonImages = 0;
    private boolean myIsReadOnly = false;
    private boolean myAllowVideo = false;
    private boolean myAllowMarkup = false;
    private boolean myAllowPushpin = false;

    /**
     * Last location fix as strings, filled by getLatestLocationData and written into the
     * Image_Exif_Data row of captured photos; null until a fix arrives.
     */
    private String myLatestLocationLongitude;
    private String myLatestLocationLatitude;
    private String myLatestLocationAccuracy;

    //Reference to base form
    private static BaseFormActivity myBaseFormActivity;

    //endregion

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_image_capture_gallery);

        Intent incomingIntent = getIntent();


        // Create the buttons that are used to add images

        int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, this.getResources().getDisplayMetrics());

        // The three add-buttons get 150dp icons decoded from assets; only the photo and gallery
        // buttons receive the activity used for their permission requests.
        myCapturePhotoIcon = new CapturePhotoGalleryItem(getTakePhotoImage(iconSize, iconSize, "ic_menu_camera.png"), ADD_IMAGE_KEY, true, true);
        myCapturePhotoIcon.setActivity(this);
        myCaptureVideoIcon = new CaptureVideoGalleryItem(getTakePhotoImage(iconSize, iconSize, "ic_menu_video.png"), ADD_IMAGE_KEY, true, true);

        myAddFromGalleryIcon = new GalleryItemFromGallery(getTakePhotoImage(iconSize, iconSize, "ic_menu_gallery.png"), ADD_IMAGE_KEY, true, true);
        myAddFromGalleryIcon.setActivity(this);

        Bundle extras = null;

        // Use the saved instance state if present, otherwise the intent extras
        if(savedInstanceState != null){

            // Saved state wins over intent extras, so a recreated activity keeps captures and
            // deletions made since launch instead of reloading the original id list.
            extras = savedInstanceState;

        } else {

            if(incomingIntent != null){

                extras = incomingIntent.getExtras();
            }
        }

        if(getActionBar() != null){

            getActionBar().setDisplayShowHomeEnabled(false);
            setTitle("      " + getTitle());
        }

        // The camera opens automatically at first start (not when recreated from saved state)
        // unless video mode is on or at least one existing file was loaded.
        boolean takePhotoOnStartup = savedInstanceState == null;

        String title = "Tap on an image to view and hold to delete.";

        if(extras != null){

            if(extras.containsKey(REQUEST_KEY_LONG_EDGE_SCALE_SIZE)){

                myScalingLongEdgeSize = extras.getInt(REQUEST_KEY_LONG_EDGE_SCALE_SIZE);
            }

            if(extras.containsKey(REQUEST_KEY_MAX_IMAGES)){

                myMaxImages = extras.getInt(REQUEST_KEY_MAX_IMAGES);
            }

            if(extras.containsKey(REQUEST_KEY_MIN_IMAGES)){

                myMinImages = extras.getInt(REQUEST_KEY_MIN_IMAGES);
            }

            // The containsKey test guards the getString call; any mode value other than read-only
            // is ignored here.
            if(extras.containsKey(REQUEST_KEY_MODE) && extras.getString(REQUEST_KEY_MODE).equals(MODE_READ_ONLY)) {

                myIsReadOnly = true;
                // A maximum of zero makes the later limit checks hide every add button.
                myMaxImages = 0;
            }

            if(extras.containsKey(MODE_ALLOW_VIDEO) && extras.getBoolean(MODE_ALLOW_VIDEO)){

                myAllowVideo = true;
                takePhotoOnStartup = false;
            }

            if(extras.containsKey(MODE_ALLOW_MARKUP)){

                myAllowMarkup = extras.getBoolean(MODE_ALLOW_MARKUP);
            }

            if(extras.containsKey(MODE_ALLOW_PUSHPIN)){

                myAllowPushpin = extras.getBoolean(MODE_ALLOW_PUSHPIN);
            }

            // Markup is tested before pushpin for the hint text, in the same order
            // GalleryItem.onClick tests them.
            if(myAllowMarkup){

                title = "Tap on an image to add markup and hold to delete.";
            } else if(myAllowPushpin){

                title = "Tap on an image to add pushpins and hold to delete.";
            }
        }

        // Example: min 2 and max 5 give the hint followed by "  Min: 2 | Max: 5"; with only max 5
        // the separator is skipped and "Max: 5" is appended directly to the hint.
        String minimumNextLine = "";

        if(myMinImages > 0){

            minimumNextLine = "  Min: " + myMinImages;
        }

        // Update title if image limits are set
        title += minimumNextLine;

        if(myMaxImages > 0) {

            if(!minimumNextLine.equals("")){

                title += " | ";
            }

            title += "Max: " + myMaxImages;
        }

        TextView infoTextView = findViewById(R.id.multiImageGalleryInfo);
        infoTextView.setText(title);

        // Add the buttons to the list of items to display
        myItems.add(myCapturePhotoIcon);
        // Buttons go in first so media follow them in the grid; myNoButtonImages counts how many
        // were added.
        myNoButtonImages++;

        myItems.add(myAddFromGalleryIcon);
        myNoButtonImages++;

        if(myAllowVideo) {
            myItems.add(myCaptureVideoIcon);
            myNoButtonImages++;
        }

        //region Load existing images

        if(extras != null && extras.containsKey(REQUEST_KEY_IMAGE_ID_ARRAY)){

            // Each id is resolved through UssFileUtils.getFileLocation, the same id-to-path
            // mapping that AddFileToCache records for new captures.
            String[] imageIds = extras.getStringArray(REQUEST_KEY_IMAGE_ID_ARRAY);

            if(imageIds != null){

                for(String imageId : imageIds){

                    // Get the mapped image path from disk
                    String imagePath = UssFileUtils.getFileLocation(imageId);

                    // If the path is good, add it to the gallery
                    if(!Utils.isNullOrEmpty(imagePath)) {

                        try {

                            File file = new File(imagePath);

                            if (file.exists()) {

                                // Convert file to Uri
                                Uri outputFileUri = UssFileUtils.getUri(file, getBaseContext());

                                // Paths with an extension are classified by MIME type: images get
                                // a thumbnail built lazily by the adapter, videos get one now, and
                                // files matching neither are skipped; a path without an extension
                                // is added as a plain image.
                                if(outputFileUri.getPath().lastIndexOf(".") != -1) {

                                    String mimeType = UssFileUtils.getMimeType(this, outputFileUri);
                                    MimeType mt = new MimeType(mimeType);

                                    if (mt.match("image/*")) {

                                        myItems.add(new GalleryItem(imageId, null, outputFileUri, true, true));

                                    } else if (mt.match("video/*")) {

                                        Bitmap thumb = ThumbnailUtils.createVideoThumbnail(outputFileUri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                                        myItems.add(new VideoGalleryItem(imageId, thumb, outputFileUri, true, true));
                                    }

                                } else {

                                    myItems.add(new GalleryItem(imageId, null, outputFileUri, true, true));
                                }

                                // Any existing file, even one of an unhandled type, stops the
                                // automatic camera launch.
                                takePhotoOnStartup = false;

                            } else {

                                String msg = imagePath + " does not exist";
                                Logger.LogError(new Exception(msg));
                            }

                        } catch (Exception e) {

                            // A failure on one id is logged and the loop carries on with the next
                            // id.
                            Logger.LogError(e);
                        }
                    }
                }
            }
        }

        //endregion

        myBaseFormActivity.onStart();

        //Get the latest location for exif data
        getLatestLocationData();

        // The adapter holds the same myItems list object, so additions and removals elsewhere
        // appear after notifyDataSetChanged.
        GridView gridview = findViewById(R.id.gridview);
        myImageAdapter = new ImageAdapter(this, myItems);
        gridview.setAdapter(myImageAdapter);
        gridview.setOnItemClickListener((parent, v, position, id) -> {

            // Grid positions count only visible items; since the hidden entries are the leading
            // buttons, adding the number of leading hidden entries gives the myItems index.
            // Example: in read-only mode both buttons are hidden, so grid position 0 maps to
            // myItems[2].
            position = position + getVisibleOffset();
            myItems.get(position).onClick();
        });

        // Set up contextual action bar
        gridview.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        gridview.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
            @Override
            public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {

                // Same position-to-index mapping as the click listener.
                position = position + getVisibleOffset();

                if(position != 0) {     // Position 0 is always the display item and not a valid image

                    // canDelete keeps button entries out of the selection even when their index is
                    // not 0.
                    if(myItems.get(position).canDelete()){

                        if(checked) {

                            mySelectedItems.add(myItems.get(position));

                        } else {

                            mySelectedItems.remove(myItems.get(position));
                        }
                    }
                }
            }

            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {

                MenuInflater inflater = mode.getMenuInflater();
                inflater.inflate(R.menu.multi_image_gallery_context_menu, menu);

                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Returning false tells the platform the menu is unchanged after creation.
                return false;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {

                if(item.getItemId() == R.id.action_delete){

                    // GalleryItem does not override equals, so removal matches the exact selected
                    // objects.
                    for(GalleryItem image : mySelectedItems){

                        myItems.remove(image);
                    }

                    myImageAdapter.notifyDataSetChanged();
                    mySelectedItems.clear();
                    mode.finish();

                    // invalidateOptionsMenu makes the platform call onCreateOptionsMenu again,
                    // whose iconRefresh shows the add buttons once the count is below the maximum.
                    if(myMaxImages != -1 && myItems.size() - myNoButtonImages <= myMaxImages) {

                        invalidateOptionsMenu();
                    }
                }

                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {

                // A new list replaces the old one whenever the action mode ends, including after a
                // delete.
                mySelectedItems = new ArrayList<>();
            }
        });

        // takePhoto does nothing in read-only mode or without camera and storage permission, so
        // startup then just shows the grid.
        if(takePhotoOnStartup) {

            takePhoto();

        }

        // In read-only mode, or when the list already reaches the limit, every add button is
        // hidden and disabled; the adapter then counts them out and getVisibleOffset skips them.
        if((myMaxImages != -1 && myItems.size() - 1 >= myMaxImages ) || myIsReadOnly){

            myCapturePhotoIcon.enabled = false;
            myCapturePhotoIcon.visible = false;

            myCaptureVideoIcon.enabled = false;
            myCaptureVideoIcon.visible = false;

            myAddFromGalleryIcon.visible = false;
            myAddFromGalleryIcon.enabled = false;
        }

        Utils.applyCustomisations(MultiImageCaptureGallery.this);
    }

    /**
     * Must be called before the activity is started; the reference is shared by all instances and
     * is also handed to MarkupActivity.
     */
    public static void setBaseFormActivity(BaseFormActivity baseForm) {

        myBaseFormActivity = baseForm;
    }

    //region Helper Methods

    private int getNoImages() {

        // Example: 2 button entries and 3 photos in myItems give 3.
        return myItems.size() - myNoButtonImages;
    }

    //endregion

    //region View Events

    public boolean onCreateOptionsMenu(Menu menu) {

        // Runs again after each invalidateOptionsMenu, so the button state is recalculated here
        // each time.
        getMenuInflater().inflate(R.menu.muli_image_capture_gallery, menu);

        // Determine if the user has any cameras
        if (!isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {

            // Hides the photo button when no activity handles image capture.
            myCapturePhotoIcon.visible = myCapturePhotoIcon.enabled = false;
        }

        // The video check only matters when video is allowed, since otherwise the video button is
        // not in myItems.
        if (!isIntentAvailable(this, MediaStore.ACTION_VIDEO_CAPTURE) && myAllowVideo) {

            myCaptureVideoIcon.visible = myCaptureVideoIcon.enabled = false;
        }

        // Visibility is recomputed from the image limit before the grid is redrawn.
        iconRefresh();
        myImageAdapter.notifyDataSetChanged();

        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        ArrayList<String> imageIds = new ArrayList<>();

        // Only deletable, enabled and visible entries are saved, which leaves out the buttons; the
        // array is sized to the media count.
        if(getNoImages() > 0) {

            for (GalleryItem i : myItems) {

                try {
                    if (i.canDelete() && i.enabled && i.visible) {

                        imageIds.add(i.id);
                    }
                } catch (Exception e) {

                    //Do Nothing (Fail)
                }
            }

            outState.putStringArray(REQUEST_KEY_IMAGE_ID_ARRAY, imageIds.toArray(new String[getNoImages()]));
        }

        // Limits and scale size are saved only when set, so a restore otherwise keeps the -1
        // defaults; the three mode flags are always written.
        if(myMaxImages != -1) {

            outState.putInt(REQUEST_KEY_MAX_IMAGES, myMaxImages);
        }

        if(myScalingLongEdgeSize != -1) {

            outState.putInt(REQUEST_KEY_LONG_EDGE_SCALE_SIZE, myScalingLongEdgeSize);
        }

        if(myIsReadOnly) {

            outState.putString(REQUEST_KEY_MODE, MODE_READ_ONLY);
        }

        outState.putBoolean(MODE_ALLOW_MARKUP, myAllowMarkup);
        outState.putBoolean(MODE_ALLOW_PUSHPIN, myAllowPushpin);
        outState.putBoolean(MODE_ALLOW_VIDEO, myAllowVideo);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        final MenuItem doneButton = menu.findItem(R.id.action_done);

        // The done button's view exists only after the menu is laid out, so the text tint is
        // posted to run later; the menu item id is used as the view id and a missing view is
        // skipped.
        new Handler().post(() -> {
            final View view = findViewById(doneButton.getItemId());

            if (view != null) {

                ((TextView)view).setTextColor(ColorManager.getColor(MultiImageCaptureGallery.this, R.color.deltek_header_text));
            }
        });

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Finish when the done button is pressed
        if (item.getItemId() == R.id.action_done) {

            // setResult runs before finish so the caller receives the id list.
            setResult();
            finish();
        }

        // Always false, so the event is not reported as consumed.
        return false;
    }

    @Override
    public void onBackPressed() {

        // Back also returns the current list as RESULT_OK rather than cancelling.
        setResult();
        super.onBackPressed();
    }

    //endregion

    private void setResult(){

        Intent returnIntent = new Intent();

        // Clamped at zero so the array size can never be negative.
        int len = (myItems.size() - myNoButtonImages);

        if(len < 0){

            len = 0;
        }

        // Add Id array to an array without the button items
        returnIntent.putExtra(RESULT_KEY_NUM_IMAGES, len);

        String[] ids = new String[len];

        // Example: 2 buttons and 3 media give len 3, copying myItems[2..4] into ids[0..2]; this
        // relies on button entries staying at the front of the list.
        for(int i = myNoButtonImages, y = 0; i < myItems.size(); i++, y++){

            ids[y] = myItems.get(i).id;
        }

        returnIntent.putExtra(RESULT_KEY_IMAGE_ID_ARRAY, ids);

        setResult(RESULT_OK, returnIntent);
    }

    //region Private Methods

    //region Capture Methods

    private void takePhoto() {

        // Without camera and storage permission nothing happens here;
        // CapturePhotoGalleryItem.onClick asks for the permissions instead.
        if(!myIsReadOnly) {

            if (Utils.permissionGranted(Manifest.permission.CAMERA, getBaseContext()) && Utils.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, getBaseContext())) {

                String folderName = "PIM Mobile Working - Photos";

                // The working folder lives under the shared Pictures directory and is created on
                // demand.
                File tempFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);

                if (!tempFolder.exists()) {

                    tempFolder.mkdirs();
                }

                // The fresh UUID is both the file name and the item id, and AddFileToCache records
                // the id-to-path mapping so getFileLocation can resolve the id later.
                String id = UUID.randomUUID().toString();

                String filename = tempFolder + File.separator + id + ".jpg";

                // The camera app writes to this FileProvider content URI, which it receives
                // through EXTRA_OUTPUT.
                Uri imageUri = FileProvider.getUriForFile(getBaseContext(), "com.bravivia.mobile.provider", new File(filename));

                UssFileUtils.AddFileToCache(filename, id, this);

                GalleryItem item = new GalleryItem(id, null, imageUri, true, true);

                // The placeholder is appended last so onActivityResult finds it at the end of
                // myItems; it is removed there if the capture is cancelled.
                item.placeholder = true;
                myItems.add(item);

                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
                startActivityForResult(takePictureIntent, IMAGE_CAPTURE_REQUEST_CODE);
            }
        }
    }

    private void takeVideo() {

        // Unlike takePhoto, no permission check is made before launching the recorder.
        if(!myIsReadOnly) {

            String folderName = "PIM Mobile Working - Photos";

            File tempFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), folderName);

            if (!tempFolder.exists()) {

                tempFolder.mkdirs();
            }

            String id = UUID.randomUUID().toString();

            String filename = tempFolder + File.separator + id + ".mp4";

            Uri videoUri = FileProvider.getUriForFile(getBaseContext(), "com.bravivia.mobile.provider", new File(filename));

            // The cache mapping uses the path resolved back from the content URI rather than the
            // filename string.
            UssFileUtils.AddFileToCache(UssFileUtils.getPath(this, videoUri), id, this);

            GalleryItem item = new VideoGalleryItem(id, null, videoUri, true, true);

            // As in takePhoto, the placeholder is removed if the capture is cancelled.
            item.placeholder = true;
            myItems.add(item);

            Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // The output target is the path of the item just appended, which is videoUri.
            takeVideoIntent.putExtra(MediaStore.EXTRA_OUTPUT, myItems.get(myItems.size() - 1).path);
            startActivityForResult(takeVideoIntent, VIDEO_CAPTURE_REQUEST_CODE);
        }
    }

    /**
     * True when at least one activity resolves the action under MATCH_DEFAULT_ONLY.
     */
    private static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List<ResolveInfo> list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }

    /**
     * Writes a copy scaled to myScalingLongEdgeSize at outFile and returns its URI; on any
     * Throwable it logs and returns the input URI, so callers always get a URI back.
     */
    private Uri scaleImage(Uri imageUriIn, String outFile){

        try {

            Utils.scaleBitmap(imageUriIn, myScalingLongEdgeSize, outFile, false, this);

            imageUriIn = UssFileUtils.getUri(new File(outFile), getBaseContext());

        } catch (Throwable t) {

            Logger.LogError(t, null, "Failed to scale image");
        }

        return imageUriIn;
    }

    @SuppressLint("NewApi")
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        //Get latest location, should have been started when activity instantiated
        getLatestLocationData();

        String errorMsgToDisplay = null;

        if (resultCode == RESULT_OK) {

            switch (requestCode) {

                case IMAGE_CAPTURE_REQUEST_CODE:

                    // takePhoto appended the placeholder last, so the final entry is the item
                    // being captured.
                    GalleryItem item = myItems.get(myItems.size() - 1);
                    // The scaled copy goes to the app-specific Pictures directory under a new UUID
                    // name with the source extension; the item keeps its original id.
                    String outFile = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + UUID.randomUUID() + UssFileUtils.getExtension(item.path, getContentResolver());

                    Uri imageUri = scaleImage(item.path, outFile);

                    item.path = imageUri;
                    // Clearing placeholder means a later cancelled request will not remove this
                    // completed item.
                    item.placeholder = false;

                    ExifInterface exif;

                    try {

                        // If the file records an orientation, the bitmap is rotated through
                        // Utils.adjustImageOrientation and rewritten over outFile as JPEG at
                        // quality 100; an undefined orientation leaves the file as scaled.
                        exif = new ExifInterface(outFile);
                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

                        if (orientation != ExifInterface.ORIENTATION_UNDEFINED) {

                            Bitmap adjustedBmp = Utils.adjustImageOrientation(item.path, BitmapFactory.decodeFile(outFile), getContentResolver());

                            try(FileOutputStream out = new FileOutputStream(outFile)) {

                                if(adjustedBmp != null) {

                                    adjustedBmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
                                }

                                out.flush();
                            }
                        }

                    } catch (Exception e) {

                        Logger.LogError(e);
                    }

                    // Re-registering the id points it at the scaled copy instead of the camera's
                    // original file.
                    UssFileUtils.AddFileToCache(outFile, item.id, this);
                    // Camera captures get a metadata row with capture time and, when available,
                    // location.
                    addExifDataToImage(myItems.get(myItems.size() - 1).id, false);
                    break;

                case IMAGE_GALLERY_REQUEST_CODE:

                    if (data != null) {

                        Uri uri = data.getData();
                        ClipData clipData = data.getClipData();

                        // Multi-select returns ClipData while a single pick may only set getData,
                        // so both forms are handled.
                        if (clipData != null && clipData.getItemCount() != 0) {

                            for(int i = 0; i < clipData.getItemCount(); i++){

                                // Picks beyond myMaxImages are dropped, counting the images the
                                // grid already holds. Example: max 5 with 2 held and 7 picked
                                // processes picks 0 to 2 and stops at i = 3.
                                if(getNoImages() >= myMaxImages && myMaxImages != -1){

                                    break;
                                }

                                // errorMsgToDisplay ends up holding the outcome of the last pick
                                // processed; each success gets a metadata row marked as from the
                                // gallery, with no time or location.
                                if ((errorMsgToDisplay = processPickedItem(clipData.getItemAt(i).getUri())) == null) {
                                    addExifDataToImage(myItems.get(myItems.size() - 1).id, true);
                                }
                            }

                        } else if (uri != null) {

                            if((errorMsgToDisplay = processPickedItem(uri)) == null) {
                                addExifDataToImage(myItems.get(myItems.size() - 1).id, true);
                            }
                        }
                    }

                    break;

                case VIDEO_CAPTURE_REQUEST_CODE:

                    myItems.get(myItems.size() - 1).placeholder = false;

                    if (data != null) {

                        Uri videoUri = data.getData();

                        if (videoUri != null && videoUri.getPath() != null) {

                            // The thumbnail goes on the last entry, the one takeVideo appended;
                            // without a returned URI the adapter builds it later from the item
                            // path.
                            myItems.get(myItems.size() - 1).thumbnail = ThumbnailUtils.createVideoThumbnail(videoUri.getPath(), MediaStore.Images.Thumbnails.MINI_KIND);
                        }
                    }
                    break;

                case MARKUP_REQUEST_CODE:

                    Bundle extras = data.getExtras();

                    if(extras != null) {

                        // When the "svg" extra is present the drawing is saved under outputOid, or
                        // a new UUID if none was given, registered in the file cache and linked to
                        // the original image; without it, a non-empty outputOid means the markup
                        // was removed, so its link and file are deleted.
                        String orginalImageOid = extras.getString("image_id");
                        String outputOid = extras.getString("svg_id");

                        if (extras.containsKey("svg")) {

                            if (outputOid == null) {

                                outputOid = UUID.randomUUID().toString();
                            }

                            String markupFileLink = UssFileUtils.saveSvgToDisk(extras.getString("svg"), outputOid, this);
                            UssFileUtils.AddFileToCache(markupFileLink, outputOid, this);
                            linkMarkupToImage(orginalImageOid, outputOid);

                        } else if (!Utils.isNullOrEmpty(outputOid)) {

                            deleteMarkup(outputOid);
                        }
                    }
                    break;

                default:

                    break;
            }

            // At or over the limit, or in read-only mode, the menu is rebuilt so iconRefresh hides
            // the add buttons.
            if((myMaxImages != -1 && getNoImages() >= myMaxImages)|| myIsReadOnly){

                invalidateOptionsMenu();
            }

            myImageAdapter.notifyDataSetChanged();
        }

        // Gallery and markup requests never append before launching, so only capture requests are
        // checked; only takePhoto and takeVideo set placeholder, so the trailing entry is removed
        // just for a cancelled photo or video and the buttons are then recomputed.
        if (resultCode == RESULT_CANCELED && requestCode != IMAGE_GALLERY_REQUEST_CODE && requestCode != MARKUP_REQUEST_CODE) {

            GalleryItem lastItem;

            lastItem = myItems.get(myItems.size() - 1);

            if (lastItem.placeholder) {

                myItems.remove(lastItem);
                iconRefresh();
            }
        }

        if(errorMsgToDisplay != null){

            // Shows the last error gathered from picked items, whatever the result code.
            Toast msg = Toast.makeText(this, errorMsgToDisplay, Toast.LENGTH_LONG);
            msg.show();
        }
    }

    private void addExifDataToImage(String imageId, boolean isFromGallery) {

        // Inserts one Image_Exif_Data row per image, each with its own random Data_OID.
        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();

        ContentValues values = new ContentValues();
        boolean isLocationServiceAvailable = locationServiceAvailable();

        if(!isFromGallery) {

            // Capture time is written as day/month/year with 24-hour time and zone offset,
            // formatted with the UK locale.
            values.put("DateTime_Captured", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z", Locale.UK).format(new Date()));

            if(isLocationServiceAvailable) {

                // Location fields are stored as null when no fix has arrived yet.
                values.put("Image_Location_Latitude", myLatestLocationLatitude);
                values.put("Image_Location_Longitude", myLatestLocationLongitude);
                values.put("Image_Location_Accuracy", myLatestLocationAccuracy);
            }
        }

        values.put("Data_OID", UUID.randomUUID().toString());
        values.put("Image_OID", imageId);
        values.put("From_Gallery", isFromGallery);
        // Location_Enabled records whether location was available, for gallery picks as well as
        // captures.
        values.put("Location_Enabled", isLocationServiceAvailable);


        db.insert("Image_Exif_Data", null, values);
    }

    private void getLatestLocationData(){

        // Nothing is requested or read when permission is missing or no provider is enabled, so
        // the stored fix keeps its previous values.
        if(locationServiceAvailable()) {

            myBaseFormActivity.tryConnectLocationServices(new Binding.Subscription<Bundle>() {

                @Override
                public void onDataChanged(Bundle arg) {

                    // High-accuracy updates every 5 seconds, accepting them as often as every
                    // second.
                    LocationRequest locationRequest = LocationRequest.create()
                            .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                            .setInterval(5000)
                            .setFastestInterval(1000);

                    myBaseFormActivity.requestLocation(locationRequest, new Binding.Subscription<Location>() {

                        @Override
                        public void onDataChanged(Location data) {

                            // The first non-null fix is stored and this subscription then
                            // unsubscribes itself, so updates stop after one reading.
                            if (data != null) {

                                myLatestLocationLatitude =  Double.toString(data.getLatitude());
                                myLatestLocationLongitude = Double.toString(data.getLongitude());
                                myLatestLocationAccuracy = Double.toString(data.getAccuracy());

                                try {

                                    myBaseFormActivity.stopLocationUpdates(this);

                                } catch (Exception e) {

                                    Logger.LogError(e);
                                }
                            }
                        }
                    });
                }
            });

            // Reads the base form's current location at once so the fields may be filled before
            // the asynchronous callback fires; a later callback overwrites them.
            Location location = myBaseFormActivity.getLocation();

            if(location != null) {

                myLatestLocationLatitude =  Double.toString(location.getLatitude());
                myLatestLocationLongitude = Double.toString(location.getLongitude());
                myLatestLocationAccuracy = Double.toString(location.getAccuracy());
            }
        }
    }

    private boolean locationServiceAvailable(){

        // Needs fine location permission and either the GPS or the network provider enabled.
        return (Utils.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, getBaseContext())
                && (((LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER) || ((LocationManager) getBaseContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
    }

    private void iconRefresh() {

        // At or above the maximum every add button is hidden and disabled; otherwise photo and
        // gallery are shown and video only when allowed. With no limit (-1) the second branch
        // always runs.
        if ((myMaxImages != -1 && getNoImages() >= myMaxImages)) {

            myCapturePhotoIcon.enabled = false;
            myCapturePhotoIcon.visible = false;

            myCaptureVideoIcon.enabled = false;
            myCaptureVideoIcon.visible = false;

            myAddFromGalleryIcon.visible = false;
            myAddFromGalleryIcon.enabled = false;

        } else {

            myCapturePhotoIcon.enabled = true;
            myCapturePhotoIcon.visible = true;

            myAddFromGalleryIcon.visible = true;
            myAddFromGalleryIcon.enabled = true;

            if(myAllowVideo) {

                myCaptureVideoIcon.enabled = true;
                myCaptureVideoIcon.visible = true;
            }
        }
    }

    //endregion

    //region DB Methods

    private void deleteMarkup(String markupOid){

        // The File row reference is cleared before the markup file itself is deleted.
        unLinkMarkupFromImage(markupOid);

        UssFileUtils.deleteFile(markupOid);
    }

    private void unLinkMarkupFromImage(String markupOid){

        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        // Clears every File row that points at this markup id.
        String sqlUnlinkMarkup = "UPDATE File SET Markup_ID = NULL WHERE Markup_ID = ?";
        db.execSQL(sqlUnlinkMarkup, new String[]{ markupOid });
    }

    private void linkMarkupToImage(String fileOid, String markupOid){

        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        // Links by File.UUID, the same id used for gallery items.
        String sqlLinkMarkup = "UPDATE File SET Markup_ID = ? WHERE UUID = ?";
        db.execSQL(sqlLinkMarkup, new String[]{ markupOid, fileOid });
    }

    private String processPickedItem(Uri imageUri){

        // A picked item gets a new UUID as its id, its scaled copy is named after it, and the item
        // is added only when that file exists; returns null on success or an error message
        // otherwise.
        String uuid = UUID.randomUUID().toString();

        String outputFile = getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + uuid + UssFileUtils.getExtension(imageUri, getContentResolver());

        imageUri = scaleImage(imageUri, outputFile);

        File file = new File(outputFile);

        if(file.exists()) {

            UssFileUtils.AddFileToCache(outputFile, uuid, this);
            myItems.add(new GalleryItem(uuid, null, imageUri, true, true));

            return null;
        }

        return "Failed to add image, file not found.";
    }

    //endregion

    //region Classes

    class ImageAdapter extends BaseAdapter {

        private Context mContext;
        private List<GalleryItem> mItems;


        private ImageAdapter(Context c, List<GalleryItem> arrayList) {

            mContext = c;
            mItems = arrayList;
        }

        @Override
        public boolean areAllItemsEnabled() {

            // False makes the grid ask isEnabled per position, which blocks taps on disabled
            // entries.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {

            position = position + getVisibleOffset();

            // Guards against a position past the end of the list after the offset is added.
            return mItems.size() > position && mItems.get(position).enabled;
        }

        @Override
        public int getCount() {

            // Counts visible items only; because hidden ones are the leading buttons, this lines
            // up with the offset mapping in getView.
            int count = 0;

            for(GalleryItem item: mItems) {

                if(item.visible){

                    count++;
                }
            }

            return count;
        }

        @Override
        public Object getItem(int position) {

            position = position + getVisibleOffset();

            return mItems.size() > position ? mItems.get(position): null;
        }

        @Override
        public long getItemId(int position) {

            // Returns the grid position, not the offset myItems index.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            position = position + getVisibleOffset();

            // Thumbnail layout
            int iconSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, mContext.getResources().getDisplayMetrics());

            CheckableImageView imageView;

            // A new cell is built only when there is no recycled view to reuse.
            if (convertView == null) {

                imageView = new CheckableImageView(mContext);
                imageView.setLayoutParams(new GridView.LayoutParams(iconSize, iconSize));
                imageView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setPadding(8, 8, 8, 8);
                imageView.setFocusable(false);
                imageView.setBackground(mContext.getResources().getDrawable(R.drawable.gridview_selector));

            } else { // Recycle the view from a previous position

                imageView = (CheckableImageView) convertView;
            }

            GalleryItem item = mItems.get(position);

            // The thumbnail is built once and cached on the item; if scaling throws, the error is
            // logged and the cell shows no picture.
            if(item.thumbnail == null) {

                try {

                    item.thumbnail = Utils.scaleBitmap(item.path, iconSize, true, getContentResolver(), true);

                } catch (Exception e) {

                    Logger.LogError(e);
                }
            }

            imageView.getImageView().setImageBitmap(item.thumbnail);
            imageView.getImageView().setScaleType(ImageView.ScaleType.CENTER_CROP);

            imageView.setVisibility(item.visible ? View.VISIBLE: View.GONE);

            return imageView;
        }
    }

    /**
     * Base entry for a stored image; button and video subclasses override onClick and canDelete.
     */
    private class GalleryItem {

        /**
         * id maps through UssFileUtils to the file on disk and is null for button entries;
         * placeholder is true only while a photo or video capture is pending.
         */
        String id;
        Bitmap thumbnail;
        Uri path;
        Boolean visible;
        Boolean enabled;
        boolean placeholder;

        GalleryItem(String id, Bitmap thumb, Uri originalImage, Boolean visible, Boolean enabled) {

            this.id = id;
            this.thumbnail = thumb;
            this.path = originalImage;
            this.visible = visible;
            this.enabled = enabled;
        }

        // Launch the activity and populate with the correct image
        void onClick() {

            // In markup mode the item reuses the string in column 2 of the first Markup row for
            // this image, or a new UUID, as the output id passed to MarkupActivity.
            if(myAllowMarkup){

                Intent intent = new Intent(MultiImageCaptureGallery.this, MarkupActivity.class);

                String markupOid;

                Cursor c = getMarkupData(this.id);

                MarkupActivity.setBaseFormActivity(myBaseFormActivity);

                if (c.moveToFirst()) {

                    markupOid = c.getString(2);

                } else {

                    markupOid = UUID.randomUUID().toString();
                }

                String filePath = UssFileUtils.getFileLocation(this.id);

                // The Markup row is written before launch, so it already links the output id to
                // this image and its file path.
                initiateMarkup(markupOid, this.id, filePath);

                intent.putExtra("output_image_id",  markupOid);

                startActivityForResult(intent, MARKUP_REQUEST_CODE);

            } else if(myAllowPushpin) {

                Intent intent = new Intent(MultiImageCaptureGallery.this, PushPinActivity.class);
                // Replaces the "/external_files" path segment of the content URI with the external
                // storage root to form a file path; a path without that segment passes through
                // unchanged.
                String mediaDir = path.getPath().replace("/external_files", Environment.getExternalStorageDirectory().toString());
                intent.putExtra("value-image", mediaDir);
                intent.putExtra("image_id", this.id);
                intent.putExtra("form_id", myBaseFormActivity.getFormData().formID);
                intent.putExtra("context_id", myBaseFormActivity.getFormData().currentContextId);

                startActivityForResult(intent, PUSHPIN_REQUEST_CODE);

            } else {

                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);

                // The viewer receives read access to the content URI through
                // FLAG_GRANT_READ_URI_PERMISSION.
                intent.setDataAndType(path, "image/jpeg");
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                startActivity(intent);
            }
        }

        /**
         * True for media entries, so they can be selected for deletion; button subclasses return
         * false.
         */
        boolean canDelete(){

            return true;
        }
    }

    /**
     * Gallery button: opens a picker whose result is handled under IMAGE_GALLERY_REQUEST_CODE.
     */
    private class GalleryItemFromGallery extends GalleryItem {

        private Activity myActivity;

        GalleryItemFromGallery(Bitmap thumb, Uri path, Boolean visible, Boolean enabled) {

            super(null, thumb, path, visible, enabled);
        }

        void setActivity(Activity activity) {

            myActivity = activity;
        }

        @Override
        void onClick() {

            // Only storage permission is required to open the picker.
            if (Utils.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, getBaseContext())) {

                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                // Multiple picks come back as ClipData; EXTRA_LOCAL_ONLY limits the picker to
                // content already on the device.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);

                startActivityForResult(Intent.createChooser(intent, "Select Picture"), IMAGE_GALLERY_REQUEST_CODE);

            } else {

                Utils.requestPermission(MultiImageCaptureGallery.this, myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.error_permission_storage);
            }
        }

        @Override
        boolean canDelete(){

            return false;
        }
    }

    /**
     * Camera button: starts a capture or asks for whichever permissions are missing.
     */
    private class CapturePhotoGalleryItem extends GalleryItem {

        private Activity myActivity;

        CapturePhotoGalleryItem(Bitmap thumb, Uri path, Boolean visible, Boolean enabled) {

            super(null, thumb, path, visible, enabled);
        }

        void setActivity(Activity activity) {

            myActivity = activity;
        }

        @Override
        void onClick() {

            // Both permissions present starts a capture; neither present requests both with a
            // combined message; otherwise only the missing one is requested.
            if (Utils.permissionGranted(Manifest.permission.CAMERA, getBaseContext()) && Utils.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, getBaseContext())) {

                takePhoto();

            } else if (!Utils.permissionGranted(Manifest.permission.CAMERA, getBaseContext()) && !Utils.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, getBaseContext())) {

                Utils.requestPermission(MultiImageCaptureGallery.this, myActivity, new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.error_permission_camera_storage);

            } else if (!Utils.permissionGranted(Manifest.permission.CAMERA, getBaseContext())) {

                Utils.requestPermission(MultiImageCaptureGallery.this, myActivity, new String[]{Manifest.permission.CAMERA}, R.string.error_permission_camera);

            } else if (!Utils.permissionGranted(Manifest.permission.WRITE_EXTERNAL_STORAGE, getBaseContext())) {

                Utils.requestPermission(MultiImageCaptureGallery.this, myActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, R.string.error_permission_storage);
            }
        }

        @Override
        boolean canDelete(){

            return false;
        }
    }

    /**
     * Video button with no permission request of its own; takeVideo launches the recorder
     * directly.
     */
    private class CaptureVideoGalleryItem extends GalleryItem {

        CaptureVideoGalleryItem(Bitmap thumb, Uri path, Boolean visible, Boolean enabled) {

            super(null, thumb, path, visible, enabled);
        }

        @Override
        void onClick() {

            takeVideo();
        }

        @Override
        boolean canDelete(){

            return false;
        }
    }

    private class VideoGalleryItem extends GalleryItem {

        VideoGalleryItem(String id, Bitmap thumb, Uri path, Boolean visible, Boolean enabled) {

            super(id, thumb, path, visible, enabled);
        }

        @Override
        void onClick() {

            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);

            intent.setDataAndType(path, "video/*");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(intent);
        }
    }


    //endregion

    //region Image Res Helpers

    private Bitmap getTakePhotoImage(int reqHeight, int reqWidth, String file) {

        // Two-pass decode: the first pass reads only the asset's dimensions, the second decodes it
        // downsampled.
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;

        try {

            BitmapFactory.decodeStream(getAssets().open(file), null, options);

        } catch (IOException e) {

            Logger.LogError(e);
        }

        options.inJustDecodeBounds = false;

        // Example: a 600x600 asset with a 300px target gives 2, decoding at half size; integer
        // division gives 0 when the asset is smaller than the target, which BitmapFactory treats
        // as 1.
        options.inSampleSize = Math.min(options.outWidth / reqWidth, options.outHeight / reqHeight);

        options.inPurgeable = true;

        Bitmap b = null;

        try {

            b = BitmapFactory.decodeStream(getAssets().open(file), null, options);

        } catch (IOException e) {

            Logger.LogError(e);
        }

        return b;
    }

    private int getVisibleOffset(){

        // Counts entries from the front until the first visible one. Example: two hidden buttons
        // followed by media give 2, which is added to grid positions to reach myItems indexes.
        int offset = 0;

        while(offset < myItems.size() && !myItems.get(offset).visible){

            offset++;
        }

        return offset;
    }

    //endregion

    //region Quick Markup

    private static final Uri ADD_IMAGE_KEY = Uri.parse("file:///add");

    /**
     * Matches the argument against Original_Image_OID; GalleryItem.onClick passes the image id and
     * reads the first row.
     */
    private Cursor getMarkupData(String originalImageOid){

        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();

        return db.query("Markup", null, "Original_Image_OID = ?", new String[] { originalImageOid }, null, null, null, null);
    }

    /**
     * Updates the Markup row keyed by Output_OID when one exists, setting the original image id
     * and path; otherwise inserts a new row with all three values.
     */
    private void initiateMarkup(String outputOid, String originalImageOid, String filePath){

        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();

        try (Cursor c = db.query("Markup", null, "Output_OID = ?", new String[]{outputOid}, null, null, null, null)) {

            if (c.moveToFirst()) {

                // Update
                ContentValues insertValues = new ContentValues();
                insertValues.put("Original_Image_OID", originalImageOid);
                insertValues.put("Original_Image_Filepath", filePath);
                USQApplication.getOpenHelper().getReadableDatabase().update("Markup", insertValues, "Output_OID = ?", new String[]{outputOid});

            } else {

                // Insert
                ContentValues insertValues = new ContentValues();
                insertValues.put("Original_Image_OID", originalImageOid);
                insertValues.put("Original_Image_Filepath", filePath);
                insertValues.put("Output_OID", outputOid);

                USQApplication.getOpenHelper().getWritableDatabase().insert("Markup", null, insertValues);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Tells the application it is in the background; onResume sets the flag back.
        USQApplication.setApplictionVisible(false);
    }

    @Override
    protected void onResume() {
        super.onResume();

        USQApplication.setApplictionVisible(true);
    }

    //endregion

    //endregion
}
