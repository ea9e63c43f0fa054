/*
 * Handles the system download-complete broadcast. It looks up the finished download by its ID and
 * reports success or failure. On success it updates the matching File row with the local path,
 * type and title. It then hands those values to any subscriber registered through
 * subscribeToDownload and removes that subscriber. The subscriber map is static, so it is shared
 * by every receiver instance and keyed by download ID.
 */
package com.bravivia.mobile;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.LongSparseArray;

import com.bravivia.mobile.data.Binding;
import com.bravivia.mobile.data.Logger;

public class DownloadReceiver extends BroadcastReceiver
{
    /**
     * Entries are removed only after a successful download has been passed to its subscriber.
     */
    private static LongSparseArray<Binding.Subscription<ContentValues>> downloadSubscriptions
            = new LongSparseArray<>();

    @Override
    public void onReceive(Context context, Intent intent)
    {
        //There can be other download requests running and we only want our own
        //Do a query to see what the current status is
        try
        {
            String action = intent.getAction();

            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action))
            {
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager.Query query = new DownloadManager.Query();
                //Query for this download ID specifically
                query.setFilterById(downloadId);
                DownloadManager dManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                // Try-with-resources closes the DownloadManager cursor on every path.
                try (Cursor c = dManager.query(query))
                {

                    //We got the result back so should just be one row available
                    if (c.moveToFirst())
                    {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));

                        //If status is a success then process, otherwise notify the user
                        if (DownloadManager.STATUS_SUCCESSFUL == status)
                        {
                            // This is the app's own data.DownloadManager, not the system one; true
                            // records a success and false a failure.
                            com.bravivia.mobile.data.DownloadManager.addFile(true, context);
                            String mimeType = c.getString(c.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
                            String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            //Add to the database for future reference
                            ContentValues values = new ContentValues();
                            values.put("Local_Path", localUri);
                            values.put("Mime_Type", mimeType);
                            values.put("Download_ID", downloadId);
                            values.put("File_Name",
                                    c.getString(c.getColumnIndex(DownloadManager.COLUMN_TITLE)));
                            SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
                            // The File row is only updated when one already carries this
                            // Download_ID; no row is inserted otherwise.
                            try(Cursor fileCursor = db.query("File", new String[]{BaseColumns._ID}, "Download_ID = "
                                    + downloadId, null, null, null, null, null))
                            {
                                if(fileCursor.moveToFirst())
                                    db.update("File", values, "Download_ID = " + downloadId, null);
                            }

                            Binding.Subscription<ContentValues> subscription = downloadSubscriptions.get(downloadId);
                            if(subscription != null)
                            {
                                // An exception from the subscriber is logged here, so the entry
                                // below is still removed.
                                try
                                {
                                    subscription.onDataChanged(values);
                                }
                                catch(Exception e)
                                {
                                    Logger.LogError(e);
                                }
                                downloadSubscriptions.remove(downloadId);
                            }
                        }
                        else
                        {
                            com.bravivia.mobile.data.DownloadManager.addFile(false, context);
                            Log.w("UnionSquareMobile", "Download for ID" + downloadId + " failed");
                        }
                    }
                    else
                        Log.w("UnionSquareMobile", "Query for downloadID " + downloadId + " failed");
                }
            }
        }
        catch (Exception e)
        {
            // Any other failure, such as a missing column or database error, is logged with this
            // tag rather than thrown.
            Logger.LogError(e, context, "Download Receiver");
        }
    }

    /**
     * A second subscription for the same ID replaces the first, so each download has at most one
     * subscriber.
     */
    public static void subscribeToDownload(long downloadID, Binding.Subscription<ContentValues> subscription)
    {
        downloadSubscriptions.put(downloadID, subscription);
    }
}
