package com.bravivia.mobile.data;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import androidx.core.content.FileProvider;

import com.bravivia.mobile.ISubscribableDownload;
import com.bravivia.mobile.USQApplication;

import org.apache.commons.io.FileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The local file cache: the "File" table maps a file's ID (or URL) to its local path, and files
 * not held yet are downloaded through the system DownloadManager, which DownloadReceiver finishes.
 */
public class UssFileUtils {
    public static final String FILE_PROVIDER_AUTHORITY = "com.bravivia.mobile.provider";

    public static void getFile(String fileID, boolean forceDownload, ISubscribableDownload owner, Binding.Subscription subscription, Context context) {
        getFile(fileID, forceDownload, owner, false, subscription, context);
    }

    /**
     * Calls back at once with Local_Path and Mime_Type when the file is held locally; otherwise
     * starts its download and hands the subscription to the owner for DownloadReceiver. A sync
     * file (from the crawl) counts toward the crawl's download totals.
     */
    @SuppressWarnings("unchecked")
    public static void getFile(String fileID, boolean forceDownload, ISubscribableDownload owner, boolean isSync, Binding.Subscription subscription, Context context) {
        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        boolean isUrl = URLUtil.isNetworkUrl(fileID);
        String where = (isUrl ? LocalDB.FILES_COLUMN_URL : LocalDB.FILES_COLUMN_FILE_UUID) + " = ?";
        String[] whereArgs = new String[]{fileID};

        if (!forceDownload) {
            try (Cursor cursor = db.query(LocalDB.FILES_TABLE_NAME, new String[]{LocalDB.FILES_COLUMN_LOCATION, LocalDB.FILES_COLUMN_MIME_TYPE},
                    where, whereArgs, null, null, null)) {
                if (cursor.moveToFirst() && cursor.getString(0) != null
                        && new File(getPath(context, Uri.parse(cursor.getString(0)))).exists()) {
                    ContentValues values = new ContentValues();
                    values.put(LocalDB.FILES_COLUMN_LOCATION, cursor.getString(0));
                    values.put(LocalDB.FILES_COLUMN_MIME_TYPE, cursor.getString(1));
                    if (isSync) {
                        DownloadManager.addFile(true, context);
                    }
                    if (subscription != null) {
                        subscription.onDataChanged(values);
                    }
                    return;
                }
            }
        }

        // A file known by its id is named as Android names a download of unknown type, so the
        // name before the dot is its id, as Markup reads it.
        String name = isUrl ? URLUtil.guessFileName(fileID, null, null) : fileID + ".bin";
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(isUrl ? fileID
                : Connection.getRoot() + "/service.ashx/" + fileID + "/download"));
        request.setTitle(name);
        request.setDestinationInExternalFilesDir(context, Environment.DIRECTORY_DOWNLOADS, name);
        OAuthToken token = new OpenAuth(context).getToken();
        if (token != null) {
            request.addRequestHeader("Authorization", "Bearer " + token.AccessToken);
        }
        long downloadID = ((android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);

        ContentValues row = new ContentValues();
        row.put(isUrl ? LocalDB.FILES_COLUMN_URL : LocalDB.FILES_COLUMN_FILE_UUID, fileID);
        row.put(LocalDB.FILES_COLUMN_DOWNLOAD_ID, downloadID);
        if (isSync) {
            row.put(LocalDB.FILES_COLUMN_IS_SYNC_FILE, 1);
            Crawler.setDownloadingStatus(true);
        }
        if (db.update(LocalDB.FILES_TABLE_NAME, row, where, whereArgs) == 0) {
            db.insert(LocalDB.FILES_TABLE_NAME, null, row);
        }
        if (subscription != null) {
            owner.subscribeToDownload(downloadID, subscription);
        }
    }

    public static File getFile(Activity activity, Uri uri) {
        String path = getPath(activity, uri);
        return path == null ? null : new File(path);
    }

    public static String getFileLocation(String fileID) {
        try (Cursor cursor = USQApplication.getOpenHelper().getReadableDatabase().query(LocalDB.FILES_TABLE_NAME,
                new String[]{LocalDB.FILES_COLUMN_LOCATION}, LocalDB.FILES_COLUMN_FILE_UUID + " = ?", new String[]{fileID}, null, null, null)) {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /**
     * Records a file made or picked on the device under its ID, keeping the rest of its row.
     */
    public static void AddFileToCache(String path, String fileID, Context context) {
        File file = new File(path);
        ContentValues row = new ContentValues();
        row.put(LocalDB.FILES_COLUMN_FILE_UUID, fileID);
        row.put(LocalDB.FILES_COLUMN_LOCATION, path);
        row.put(LocalDB.FILES_COLUMN_NAME, file.getName());
        row.put(LocalDB.FILES_COLUMN_MIME_TYPE, getMimeType(file));
        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        if (db.update(LocalDB.FILES_TABLE_NAME, row, LocalDB.FILES_COLUMN_FILE_UUID + " = ?", new String[]{fileID}) == 0) {
            db.insert(LocalDB.FILES_TABLE_NAME, null, row);
        }
    }

    /**
     * The file path behind a path, file: URI, this app's FileProvider URI or a media URI; null
     * when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri.getScheme() == null || ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        if (FILE_PROVIDER_AUTHORITY.equals(uri.getAuthority())) {
            // res/xml/provider_paths shares external storage under the first path segment
            List<String> segments = uri.getPathSegments();
            return new File(Environment.getExternalStorageDirectory(), TextUtils.join(File.separator, segments.subList(1, segments.size()))).getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // no file behind this URI: callers copy it through the content resolver
        }
        return null;
    }

    public static Uri getUri(File file, Context context) {
        return FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file);
    }

    public static String getMimeType(File file) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(file.getName()));
    }

    public static String getMimeType(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            return context.getContentResolver().getType(uri);
        }
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(getExtension(uri.getPath()));
    }

    /**
     * The extension with its dot (".jpg"), or "" when there is none.
     */
    public static String getExtension(Uri uri, ContentResolver resolver) {
        String extension = ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())
                ? MimeTypeMap.getSingleton().getExtensionFromMimeType(resolver.getType(uri))
                : getExtension(uri.getPath());
        return Utils.isNullOrEmpty(extension) ? "" : "." + extension;
    }

    private static String getExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot < name.lastIndexOf('/') + 1 ? "" : name.substring(dot + 1).toLowerCase();
    }

    public static void removeMarkupRecord(String markupOid) {
        USQApplication.getOpenHelper().getWritableDatabase().delete(LocalDB.MARKUP_TABLE_NAME,
                LocalDB.MARKUP_COLUMN_OUTPUT_OID + " = ?", new String[]{markupOid});
    }

    /**
     * Writes the SVG to the app's Pictures folder as OID.svg and returns its path, or null.
     */
    public static String saveSvgToDisk(String svg, String oid, Context context) {
        File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), oid + ".svg");
        try {
            FileUtils.writeStringToFile(file, svg, StandardCharsets.UTF_8);
            return file.getPath();
        } catch (IOException e) {
            Logger.LogError(e);
            return null;
        }
    }

    /**
     * Deletes a cached file and its row.
     */
    public static void deleteFile(String fileID) {
        String location = getFileLocation(fileID);
        if (location != null) {
            new File(location).delete();
        }
        USQApplication.getOpenHelper().getWritableDatabase().delete(LocalDB.FILES_TABLE_NAME,
                LocalDB.FILES_COLUMN_FILE_UUID + " = ?", new String[]{fileID});
    }

    /**
     * Downloads a URL of the site to a path off the UI thread, then calls back on the UI thread
     * (whether or not the file arrived).
     */
    public static void getFileFromUrl(String url, String path, Binding.Subscription<Void> subscription) {
        new AsyncGetFileFromUrl(subscription).execute(url, path);
    }

    public static boolean unpackZip(String path, String zipName) {
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(new File(path, zipName)))) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(path, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    FileUtils.copyToFile(zip, target);
                }
            }
            return true;
        } catch (IOException e) {
            Logger.LogError(e);
            return false;
        }
    }

    private static class AsyncGetFileFromUrl extends AsyncTask<String, Void, Void> {
        private final Binding.Subscription<Void> mySubscription;

        AsyncGetFileFromUrl(Binding.Subscription<Void> subscription) {
            mySubscription = subscription;
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                Connection.ResponseObject response = ConnectionUtils.getCurrentConnection().PerformDataRequest(new URL(params[0]), true);
                HttpURLConnection connection = response.rawConnection;
                if (connection != null) {
                    try {
                        if (response.statusCode == HttpURLConnection.HTTP_OK) {
                            FileUtils.copyInputStreamToFile(connection.getInputStream(), new File(params[1]));
                        }
                    } finally {
                        connection.disconnect();
                    }
                }
            } catch (Exception e) {
                Logger.LogError(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mySubscription.onDataChanged(null);
        }
    }
}
