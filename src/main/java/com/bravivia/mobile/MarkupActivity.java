/*
 * Lets the user draw markup over a stored image, or over a blank signature canvas, and saves the
 * result against a Markup database row keyed by the output OID passed in the intent. onCreate
 * reads the source path and any saved SVG from that row, builds the MarkupView, and inflates a
 * toolbox overlay whose buttons switch draw mode, undo, clear, pick a colour and set line weight.
 * Saving from the menu or pressing back first records the time and location in Image_Exif_Data.
 * Then, if the drawing changed, it writes the SVG and a JPEG and updates the row; if everything
 * was removed, it clears both columns instead. Location comes through the static BaseFormActivity,
 * so setBaseFormActivity must be called before this activity is created.
 */
package com.bravivia.mobile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationRequest;
import com.bravivia.mobile.controls.Markup;
import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.ColorManager;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.UssFileUtils;
import com.bravivia.mobile.data.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

public class MarkupActivity extends Activity {
    /**
     * Intent extra keys. Of these, onCreate reads only OUTPUT_IMAGE_ID, whose value is turned into
     * a string with toString and used as the Markup row's Output_OID.
     */
    public static final String KEY_IMAGE_ID = "image_id";
    public static final String OUTPUT_IMAGE_ID = "output_image_id";
    public static final String KEY_SVG_ID = "svg_id";
    public static final String IMAGE_PATH = "image_path";
    public static final String KEY_READ_ONLY = "read_only";

    /**
     * Either a URI containing "://" or a plain file path. It stays null when there is no Markup
     * row, which selects the blank canvas.
     */
    private String myImagePath;
    /**
     * Built in setMarkupData from the app's external pictures folder plus the output OID.
     * setResult writes the saved bitmap here.
     */
    private String myOutputImagePath;
    private String myOutputImageOid;
    private String mySvgData;
    /**
     * Kept as strings from Double.toString and null until a fix arrives. setLocationData writes
     * them as they are, so a missing fix stores NULL columns.
     */
    private String myLatestLocationLatitude;
    private String myLatestLocationLongitude;
    private String myLatestLocationAccuracy;
    /**
     * Static, so it is shared by every instance and outlives this activity. onCreate and
     * getLocation call it without a null check.
     */
    private static BaseFormActivity myBaseFormActivity;
    /**
     * Day/month/year time with milliseconds and a numeric zone offset, stored in
     * DateTime_Captured.
     */
    private SimpleDateFormat myDf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss.SSSZ", Locale.UK);
    /**
     * False only when no source image was found. That selects the canvas drawable and a black
     * brush, opens the toolbox at start, and stops styleMenuButton from colouring the toolbox
     * icon.
     */
    private boolean myMarkupHasImage = true;
    private MarkupView myMarkupView;
    /**
     * Static, so the draw toggle state carries over to the next instance of this activity. It
     * alternates between 1 and 2, the values passed to setDrawMode.
     */
    private static int myMarkupMode = 2;
    private static int myEraserMode = 0;
    private FrameLayout myMarkupFrameLayout;
    private View myToolboxMenuView;
    /**
     * The seven colour swatch buttons, used here only to apply the icon font. Their clicks reach
     * onColourClick, which reads each swatch's text colour.
     */
    private ArrayList<Integer> myLineColourButtons = new ArrayList<Integer>() {{
        add(R.id.btn_colour_black);
        add(R.id.btn_colour_blue);
        add(R.id.btn_colour_orange);
        add(R.id.btn_colour_green);
        add(R.id.btn_colour_yellow);
        add(R.id.btn_colour_red);
        add(R.id.btn_colour_white);
    }};

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Hosts the markup view first and the toolbox inflated later, so the toolbox sits on top
        // of the drawing.
        myMarkupFrameLayout = new FrameLayout(this);

        myMarkupView = new MarkupView(this, false);
        myMarkupView.setId(54564);

        // Without a usable OID, setMarkupData is skipped, myImagePath stays null and the blank
        // canvas is shown.
        if (bundle != null && bundle.containsKey(OUTPUT_IMAGE_ID) && bundle.get(OUTPUT_IMAGE_ID) != null){
            myOutputImageOid = bundle.get(OUTPUT_IMAGE_ID).toString();
            setMarkupData();
        }

        Utils.setInsets(this, myMarkupView);
        if (myImagePath != null) {
            // Strings with "://" are passed straight through as URIs. Anything else is treated as
            // a file path, converted with UssFileUtils.getUri, and only in that case given
            // setOrientation(-1).
            if (myImagePath.contains("://")) {
                myMarkupView.setImageUri(myImagePath);
            }
            else {
                myMarkupView.setImageUri(UssFileUtils.getUri(new File(myImagePath), getBaseContext()));
                myMarkupView.setOrientation(-1);
            }
        }
        else {
            myMarkupView.setImageResource(R.drawable.signature_canvas);
            myMarkupHasImage = false;
        }

        // A failed SVG load is only logged, so the image still opens without the earlier markup.
        try{
            if (mySvgData != null) {
                myMarkupView.loadFromSVG(mySvgData);
            }
        } catch (Exception e) {
            Logger.LogError(e);
        }

        // Both calls use the static form activity; if setBaseFormActivity has not run, this throws
        // NullPointerException.
        myBaseFormActivity.onStart();
        getLocation();

        if(getActionBar() != null) {
            getActionBar().setDisplayShowHomeEnabled(false);
        }

        // The view must be in the frame before setContentView and inflateToolbox, so the toolbox
        // views can be found and are drawn above it.
        myMarkupFrameLayout.addView(myMarkupView);
        setContentView(myMarkupFrameLayout);
        setTitle("      Markup");
        inflateToolbox();
        // On a blank canvas the toolbox visibility is flipped once, so the drawing tools are
        // offered straight away.
        if (!myMarkupHasImage)
            toolboxVisibility();

        Utils.applyCustomisations(this);
    }

    /**
     * Stores the reference in a static field read by onCreate and getLocation of later instances.
     */
    public static void setBaseFormActivity(BaseFormActivity baseFormActivity) {
        myBaseFormActivity = baseFormActivity;
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_markup, menu);
        return true;
    }

    /**
     * Runs styleMenuButton each time the menu is prepared, after the action views exist.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        styleMenuButton();

        return result;
    }

    /**
     * Also caches the action view in myToolboxMenuView, which toolboxVisibility recolours. Until
     * the menu is prepared the field is null and those recolour steps are skipped.
     */
    private void styleMenuButton()
    {
        // Colour the 'markup toolbox' icon if the picture is loaded in.
        myToolboxMenuView = findViewById(R.id.action_markup_toolbox);

        if (myMarkupHasImage && myToolboxMenuView != null && myToolboxMenuView instanceof TextView) {
            ((TextView) myToolboxMenuView).setTextColor(getResources().getColor(R.color.deltek_sub_sub_header));
        }
    }

    /**
     * Save finishes the activity through done(); the toolbox item only toggles the overlay. Both
     * still fall through to the superclass result.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_markup_save:
                done();
                break;

            case R.id.action_markup_toolbox:
                toolboxVisibility();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the source path from column 1 and the SVG from column 4 by position, so this depends
     * on the Markup table's column order. With no matching row every field stays null. The
     * try-with-resources closes the cursor.
     */
    private void setMarkupData() {
        try (Cursor cursor = USQApplication.getOpenHelper().getReadableDatabase().query("Markup",
                null,
                "Output_OID = ?",
                new String[] {myOutputImageOid},
                null,
                null,
                null,
                null)) {
            if (cursor.moveToFirst()) {
                myImagePath = cursor.getString(1);
                myOutputImagePath = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES) + File.separator + myOutputImageOid + ".png";

                // A NULL SVG leaves mySvgData null, so onCreate skips loadFromSVG.
                if (cursor.getString(4) != null) {
                    mySvgData = cursor.getString(4);
                }
            }
        }
    }

    /**
     * Inflates into the frame layout, which is why the following findViewById calls can find the
     * toolbox controls. Icons are glyphs from the icon fonts.
     */
    private void inflateToolbox() {
        View.inflate(this, R.layout.markup_toolbox, myMarkupFrameLayout);
        Typeface fontAwesome = USQApplication.getFont("fontawesome-webfont.ttf");
        Typeface applicationIcon = USQApplication.getFont("applicationIcon.ttf");
        final TextView drawIcon = findViewById(R.id.btn_draw_icon);
        final TextView drawLabel = findViewById(R.id.btn_draw_label);

        drawIcon.setTypeface(applicationIcon);
        drawIcon.setText(IconDictionary.getApplicationIcon("fonticon-brush"));
        findViewById(R.id.btn_draw).setOnClickListener(view -> {
            // Only the state mode 2 with eraser 0 switches to mode 1 with a black icon; any other
            // state returns to mode 2 with the highlight colour. For example, a first tap from 2
            // gives 1 and a second tap gives 2.
            if (myMarkupMode == 2 && myEraserMode == 0) {
                myMarkupMode = 1;
                myMarkupView.setDrawMode(1);
                drawIcon.setTextColor(Color.parseColor("#000000"));
                drawLabel.setTextColor(Color.parseColor("#000000"));
            }
            else {
                myMarkupMode = 2;
                myMarkupView.setDrawMode(2);
                drawIcon.setTextColor(ColorManager.getColor(myMarkupView.getContext(), R.color.deltek_sub_sub_header));
                drawLabel.setTextColor(ColorManager.getColor(myMarkupView.getContext(), R.color.deltek_sub_sub_header));
            }
        });

        final TextView undoIcon = findViewById(R.id.btn_undo_icon);

        undoIcon.setTypeface(applicationIcon);
        undoIcon.setText(IconDictionary.getApplicationIcon("fonticon-undo"));
        findViewById(R.id.btn_undo).setOnClickListener(view -> myMarkupView.removeLast());

        final TextView clearIcon = findViewById(R.id.btn_clear_icon);
        clearIcon.setTypeface(applicationIcon);
        clearIcon.setText(IconDictionary.getApplicationIcon("fonticon-droplet-off"));
        // The markup is removed only when OK is chosen; the null cancel listener just dismisses
        // the dialog.
        findViewById(R.id.btn_clear).setOnClickListener(view -> {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Clear");
            builder.setMessage("Delete all markup?");
            builder.setIcon(android.R.drawable.ic_dialog_alert);

            builder.setPositiveButton(R.string.ok, (dialog, which) -> myMarkupView.removeAll());
            builder.setNegativeButton(R.string.cancel,null);
            AlertDialog cancelAlert = builder.create();
            cancelAlert.show();
        });

        Button lineColour = findViewById(R.id.line_colour);
        lineColour.setTypeface(fontAwesome);
        findViewById(R.id.btn_line_colour).setOnClickListener(this::lineColourSelected);

        // A blank canvas starts with a black brush and a black indicator. Over an image, the
        // view's own default brush colour is kept.
        if (!myMarkupHasImage) {
            myMarkupView.setBrushColour(getResources().getColor(R.color.markup_black));
            lineColour.setTextColor(getResources().getColor(R.color.markup_black));
        }

        for (Integer colourButton : myLineColourButtons) {
            ((Button) findViewById(colourButton)).setTypeface(fontAwesome);
        }

        SeekBar lineWeightSeekBar = findViewById(R.id.lineWeightSeekBar);
        final TextView lineWeightText = findViewById(R.id.line_weight_text);

        if (lineWeightSeekBar != null) {
            lineWeightSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Holds progress + 1 so the label is 1-based, for example progress 0 shows "1" and
                // progress 4 shows "5".
                int lineWeight;

                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    lineWeight = progress + 1;
                    lineWeightText.setText(Integer.toString(lineWeight));
                }

                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                // Thickness is applied only when the drag ends, as three times the label, so "5"
                // gives 15. Dragging alone changes only the label.
                public void onStopTrackingTouch(SeekBar seekBar) {
                    myMarkupView.setBrushThickness(lineWeight * 3);
                }
            });
        }
    }

    /**
     * Public with a View parameter, the signature a layout onClick attribute needs; no listener
     * for it is set in this file. It passes the popup to the view each time, then toggles it.
     */
    public void onSelectLineWeightClick(View view) {
        LinearLayout lineWeightLayout = findViewById(R.id.ll_line_weight);
        LinearLayout lineWeightButton = findViewById(R.id.line_size_btn);

        myMarkupView.setPenSizeView(lineWeightLayout);

        if (lineWeightLayout.getVisibility() == View.VISIBLE) {
            lineWeightLayout.setVisibility(View.INVISIBLE);
        }
        else {
            // Places the popup just below the button and centres it by integer division. For a
            // button at x 100, width 80, and a popup width 120: 100 + (80 - 120) / 2 = 80.
            lineWeightLayout.setY(lineWeightButton.getY() + lineWeightButton.getHeight());
            lineWeightLayout.setX(lineWeightButton.getX() + (lineWeightButton.getWidth() - lineWeightLayout.getWidth()) / 2);
            lineWeightLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same toggle-and-centre logic as the line weight popup, for the colour picker. It is wired as
     * the line colour button's click listener in inflateToolbox.
     */
    public void lineColourSelected(View view) {
        LinearLayout colourPicker = findViewById(R.id.ll_colour_picker);
        LinearLayout colourButton = findViewById(R.id.btn_line_colour);

        if (colourPicker.getVisibility() == View.VISIBLE) {
            colourPicker.setVisibility(View.INVISIBLE);
        }
        else {
            colourPicker.setY(colourButton.getY() + colourButton.getHeight());
            colourPicker.setX(colourButton.getX() + (colourButton.getWidth() - colourPicker.getWidth()) / 2);
            colourPicker.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The swatch's text colour is the brush colour, so changing a swatch's text colour changes
     * what it paints. The indicator follows and the picker closes.
     */
    public void onColourClick(View view) {
        int colour = ((Button)view).getCurrentTextColor();
        myMarkupView.setBrushColour(colour);
        Button lineColour = findViewById(R.id.line_colour);
        lineColour.setTextColor(colour);

        View colourPicker = findViewById(R.id.ll_colour_picker);
        colourPicker.setVisibility(View.INVISIBLE);
    }

    /**
     * Closes both popups first, so neither is left floating when the toolbox hides. Then it
     * toggles the toolbox and colours the menu icon white when hidden, or highlighted when shown.
     */
    private void toolboxVisibility() {
        LinearLayout colourPicker = findViewById(R.id.ll_colour_picker);
        LinearLayout lineWeightLayout = findViewById(R.id.ll_line_weight);
        LinearLayout toolboxLayout = findViewById(R.id.toolbox);

        if (colourPicker.getVisibility() == View.VISIBLE) {
            colourPicker.setVisibility(View.INVISIBLE);
        }

        if (lineWeightLayout.getVisibility() == View.VISIBLE) {
            lineWeightLayout.setVisibility(View.INVISIBLE);
        }

        if (toolboxLayout.getVisibility() == View.VISIBLE) {
            toolboxLayout.setVisibility(View.INVISIBLE);
            if (myToolboxMenuView != null) {
                ((TextView) myToolboxMenuView).setTextColor(Color.WHITE);
            }
        }
        else {
            toolboxLayout.setVisibility(View.VISIBLE);
            if (myToolboxMenuView != null) {
                ((TextView) myToolboxMenuView).setTextColor(getResources().getColor(R.color.deltek_sub_sub_header));
            }
        }
    }

    /**
     * Location is stored before setResult, and both run before finish, so the result is set while
     * the activity can still deliver it.
     */
    private void done() {
        setLocationData();
        setResult();
        finish();
    }

    @Override
    public void onBackPressed() {
        // Same order as done(), ahead of super.onBackPressed, which finishes the activity.
        setLocationData();
        setResult();
        super.onBackPressed();
    }

    private void setResult(){
        // Only a changed drawing is saved. With no content left, RESULT_OK is still returned with
        // an empty intent and nothing is written.
        if (myMarkupView.getIsDirty()) {
            Toast.makeText(myMarkupView.getContext(), "Saving Image...", Toast.LENGTH_LONG).show();
            Intent intent = new Intent();

            if(myMarkupView.getHasContent()){
                // The SVG is stored before the bitmap is written, so it is kept even if the file
                // cannot be opened.
                updateMarkupWithSvgData(myMarkupView.outputToSVG());

                try {
                    boolean saved = myMarkupView.Save(Bitmap.CompressFormat.JPEG, 100, new FileOutputStream(new File(myOutputImagePath)));
                    // The output path is recorded only when Save reports success. A file-open
                    // failure is logged and the result is still RESULT_OK.
                    if (saved)
                        updateMarkupWithOutputPath();
                } catch (FileNotFoundException e) {
                    Logger.LogError(e);
                }
            }

            setResult(RESULT_OK, intent);
        } else if (myMarkupView.getRemoveAll()) {
            removeMarkup();
            setResult(RESULT_OK, new Intent());
        }
    }

    /**
     * Requires fine location permission and either the GPS or the network provider to be enabled.
     */
    private boolean locationServiceAvailable(){
        return Utils.permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION, getBaseContext())
                && (((LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER)
                || (((LocationManager)getBaseContext().getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.NETWORK_PROVIDER)));
    }

    private void setLocationData(){
        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();

        ContentValues cv = new ContentValues();
        String now = myDf.format(new Date());

        // Returns before any write when permission or the service is missing, so no exif row is
        // created or touched.
        if (!Markup.locationPermissionGranted(this) || !locationServiceAvailable())
            return;

        // Updates an existing row for this image with the new time and coordinates. Otherwise it
        // inserts a row with a random Data_OID, Location_Enabled true and From_Gallery false.
        if (getMarkupExifData().moveToFirst()){
            cv.put("DateTime_Captured", now);
            cv.put("Image_Location_Latitude", myLatestLocationLatitude);
            cv.put("Image_Location_Longitude", myLatestLocationLongitude);
            cv.put("Image_Location_Accuracy", myLatestLocationAccuracy);
            db.update("Image_Exif_Data", cv, "Image_OID = ?", new String[] {myOutputImageOid});
        }
        else{
            cv.put("Data_OID", UUID.randomUUID().toString());
            cv.put("Image_OID", myOutputImageOid);
            cv.put("DateTime_Captured", now);
            cv.put("Image_Location_Latitude", myLatestLocationLatitude);
            cv.put("Image_Location_Longitude", myLatestLocationLongitude);
            cv.put("Image_Location_Accuracy", myLatestLocationAccuracy);
            cv.put("Location_Enabled", true);
            cv.put("From_Gallery", false);
            db.insert("Image_Exif_Data", null, cv);
        }
    }

    /**
     * Once the form activity connects, this requests high-accuracy fixes every 5 seconds, at most
     * every 1 second. The first non-null fix is stored and stops the updates by passing this same
     * subscription.
     */
    private void getLocation(){
        if (locationServiceAvailable()){
            myBaseFormActivity.tryConnectLocationServices(new Binding.Subscription<Bundle>() {
                @Override
                public void onDataChanged(Bundle data) {
                    LocationRequest request = LocationRequest.create();
                    request.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                    request.setInterval(5000);
                    request.setFastestInterval(1000);

                    myBaseFormActivity.requestLocation(request, new Binding.Subscription<Location>() {
                        @Override
                        public void onDataChanged(Location data) {
                            if (data != null) {
                                myLatestLocationLatitude = Double.toString(data.getLatitude());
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

            // The form activity's current location is read straight away. If the callback above
            // also delivers a fix, whichever assignment runs last wins.
            Location location = myBaseFormActivity.getLocation();

            if (location != null){
                myLatestLocationLatitude = Double.toString(location.getLatitude());
                myLatestLocationLongitude = Double.toString(location.getLongitude());
                myLatestLocationAccuracy = Double.toString(location.getAccuracy());
            }
        }
    }

    /**
     * Callers only test moveToFirst to choose between update and insert.
     */
    private Cursor getMarkupExifData(){
        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        return db.query("Image_Exif_Data", null, "Image_OID = ?", new String[] {myOutputImageOid}, null, null, null);
    }

    /**
     * Keeps the Markup row but nulls its SVG and output path, so the next open starts without
     * markup.
     */
    private void removeMarkup(){
        ContentValues cv = new ContentValues();
        cv.putNull("SVG_Data");
        cv.putNull("Output_Filepath");

        USQApplication.getOpenHelper().getReadableDatabase().update("Markup", cv, "Output_OID = ?", new String[] {myOutputImageOid});
    }

    /**
     * Used only as an existence check before the two update methods below.
     */
    private Cursor getMarkupData(){
        return USQApplication.getOpenHelper().getReadableDatabase().query("Markup", null, "Output_OID = ?", new String[] {myOutputImageOid}, null, null, null, null);
    }

    /**
     * Writes the SVG only when the Markup row exists; with no row it does nothing.
     */
    private void updateMarkupWithSvgData(String svgData){
        if (getMarkupData().moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("SVG_Data", svgData);

            USQApplication.getOpenHelper().getReadableDatabase().update("Markup", cv, "Output_OID = ?", new String[] {myOutputImageOid});
        }
    }

    /**
     * Records the output file path only when the Markup row exists.
     */
    private void updateMarkupWithOutputPath(){
        if (getMarkupData().moveToFirst()) {
            ContentValues cv = new ContentValues();
            cv.put("Output_Filepath", myOutputImagePath);

            USQApplication.getOpenHelper().getReadableDatabase().update("Markup", cv, "Output_OID = ?", new String[] {myOutputImageOid});
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps the application-wide visibility flag in step with this activity's pause and
        // resume.
        USQApplication.setApplictionVisible(false);
    }
    @Override
    protected void onResume() {
        super.onResume();
        USQApplication.setApplictionVisible(true);

        // Resets the colour indicator to the view's current brush colour whenever the activity
        // comes back to the front.
        Button lineColour = findViewById(R.id.line_colour);
        if (lineColour != null){
            lineColour.setTextColor(myMarkupView.getBrushColour());
        }
    }
}
