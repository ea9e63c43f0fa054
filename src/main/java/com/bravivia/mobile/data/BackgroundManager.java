/*
 * Shows a background image in an activity's root image view, with a footer sized alongside it, and
 * caches the image as base64 PNG text in the Background_image table. The image id and base URL are
 * static fields set before setBackground runs, and setBackground stores the context statically for
 * the download task's auth token. Each call shows the last cached row when its id matches or no id
 * is set. It downloads when the table is empty and an id exists, and otherwise collapses the image
 * and footer. clearBackgroundImage empties the table so that the next call downloads again.
 */
package com.bravivia.mobile.data;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.util.TypedValue;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;

import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BackgroundManager {

    /**
     * Null means no image id is set; then any cached row is shown.
     */
    private static String BACKGROUND_IMAGE_OID;
    private static String BASE_URL;
    private static Context CONTEXT;


    static void setBackgroundImage(String oid) {
        BACKGROUND_IMAGE_OID = oid;
    }

    static void setBaseUrl(String url) {
        BASE_URL = url;
    }

    public static void setBackground(Activity activity, Context context) {
        // The image area and footer are first expanded to 75dp and collapsed only when there is
        // neither a cached image nor an id to fetch.
        showRootFooter(activity, context);
        ImageView backgroundImageView = activity.findViewById(R.id.layoutRootImage);
        // Cleared first so an earlier bitmap does not stay visible while the cache is checked or a
        // download runs.
        backgroundImageView.setImageResource(R.color.transparent);
        CONTEXT = context;
        try (Cursor cursor = getBackgroundImageCursor()) {
            if (cursor.getCount() > 0) {
                if (cursor.moveToLast()) {
                    // Column 0 holds the id and column 1 the base64 image, by the table's column
                    // order, since the query selects every column; a row with another id shows
                    // nothing and starts no download.
                    if (BACKGROUND_IMAGE_OID == null || BACKGROUND_IMAGE_OID.equals(cursor.getString(0))) {
                        Bitmap bitmap = decodeBase64(cursor.getString(1));
                        backgroundImageView.setImageBitmap(bitmap);
                    }
                }
            } else {
                if (BACKGROUND_IMAGE_OID != null) {
                    downloadImage(backgroundImageView);
                } else {
                    hideRootFooter(activity);
                }
            }
        } catch (Exception ex) {
            Logger.LogError(ex);
        }
        FrameLayout rootFrameLayout = activity.findViewById(R.id.layoutRoot);
        // The root frame gets a fixed drawable background whatever happens with the image, even
        // after an exception.
        rootFrameLayout.setBackground(context.getResources().getDrawable(R.drawable.deltek_background));

    }

    /**
     * Fetches the image over HTTP off the UI thread and hands it back on the UI thread.
     */
    private static class DownloadBackgroundImageTask extends AsyncTask<String, Void, Bitmap> {

        ImageView backgroundImageView;
        String url;

        DownloadBackgroundImageTask(ImageView backgroundImageView) {
            this.backgroundImageView = backgroundImageView;
        }

        @Override
        protected Bitmap doInBackground(String... urls) {
            url = urls[0];
            Bitmap backgroundBitmap = null;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                // Reads the static context, so setBackground must have run first.
                OpenAuth auth = new OpenAuth(BackgroundManager.CONTEXT);
                // The bearer header is added only when a token exists; otherwise the request is
                // sent without it.
                if (auth.getToken() != null) {
                    connection.setRequestProperty("Authorization", "Bearer " + auth.getToken().AccessToken);
                }
                // decodeStream returns null for data it cannot decode, which onPostExecute treats
                // like a failed download.
                backgroundBitmap = BitmapFactory.decodeStream(connection.getInputStream());
            } catch (Exception e) {
                Log.e("Error ", String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
            return backgroundBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed download gives a null bitmap; it is not stored, so the next screen
            // downloads the image again, and the view is then cleared.
            if (bitmap != null) {
                BackgroundManager.addImageToDatabase(BackgroundManager.encodeTobase64(bitmap));
            }
            backgroundImageView.setImageBitmap(bitmap);
        }
    }

    private static void downloadImage(ImageView backgroundImageView) {
        // BASE_URL is joined directly to "service.ashx/", so the base must end with a slash.
        new DownloadBackgroundImageTask(backgroundImageView).execute(BASE_URL +
                "service.ashx/" + BACKGROUND_IMAGE_OID + "/image");
    }

    static void clearBackgroundImage() {
        // The delete needs a writable handle, which is opened only when there are rows to remove.
        try (Cursor cursor = getBackgroundImageCursor()) {
            if (cursor.getCount() > 0) {
                SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
                db.delete("Background_image", null, null);
            }
        }
    }

    /**
     * Selects every row and column without ordering; setBackground uses the last row returned.
     */
    private static Cursor getBackgroundImageCursor() {
        String[] projection = null;
        String selection = null;
        String[] selectionArgs  = null;
        String sortOrder = null;
        String groupBy = null;
        String having = null;
        String limit = null;
        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
        return db.query("Background_image", projection, selection, selectionArgs, groupBy, having, sortOrder, limit);

    }

    private static String encodeTobase64(Bitmap image) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        if (image != null) {
            // PNG is lossless, so the quality of 100 has no effect; a null image encodes zero
            // bytes.
            image.compress(Bitmap.CompressFormat.PNG, 100, baos);
        }

        byte[] b = baos.toByteArray();
        return Base64.encodeToString(b, Base64.DEFAULT);
    }

    private static Bitmap decodeBase64(String input) {
        byte[] decodedBytes = Base64.decode(input, Base64.DEFAULT);
        // Returns null when the bytes are not a decodable image.
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    private static void addImageToDatabase(String image_base64) {
        ContentValues values = new ContentValues();
        // Stores the id current at insert time, which setBackground later compares against.
        values.put("Image_Oid", BACKGROUND_IMAGE_OID);

        values.put("Image", image_base64);

        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        // Each successful download adds a row.
        db.insert("Background_image", null, values);
    }

    public static void hideRootFooter(Activity activity) {
        // Heights are changed in place on the current layout params; no layout request is made
        // here.
        activity.findViewById(R.id.layoutRootImage).getLayoutParams().height = 0;
        activity.findViewById(R.id.layoutRootFooter).getLayoutParams().height = 0;
    }

    private static void showRootFooter(Activity activity, Context context) {
        // 75dp converted to pixels for the screen density, e.g. 150 px at a density of 2.0; the
        // cast truncates any fraction.
        int height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, context.getResources().getDisplayMetrics()));
        activity.findViewById(R.id.layoutRootImage).getLayoutParams().height = height;
        activity.findViewById(R.id.layoutRootFooter).getLayoutParams().height = height;
    }
}
