/*
 * Downloads the user's form definitions, form data, file references and QR-code entries from the
 * server's crawl endpoint as one streamed JSON array, and stores them in the local SQLite
 * database. start first reprocesses queued items and applies settings sent by the server. It then
 * runs AsyncCrawlJson, whose background step streams, parses and counts the array elements inside
 * one transaction, then rebuilds the user's sync-file list and removes sync files that nothing
 * references. Throttled progress snapshots reach the subscription passed to start on the UI
 * thread. The final CrawlResult goes to the static status subscribable shared by every Crawler
 * instance, and the last-crawl time is stored only when the counts match the server's stats.
 */
package com.bravivia.mobile.data;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TimingLogger;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.google.gson.stream.JsonReader;
import com.bravivia.mobile.ISubscribableDownload;
import com.bravivia.mobile.QueueService;
import com.bravivia.mobile.R;
import com.bravivia.mobile.SettingsActivity;
import com.bravivia.mobile.USQApplication;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.SSLException;

/**
 * Runs one crawl per start call. The counters below are instance fields that begin at zero when
 * the Crawler is built, and start does not reset them.
 */
public class Crawler {
    /**
     * Running counts of each element type handled so far. They feed both the ProgressObject
     * snapshots and the final validation against the totals below.
     */
    private int myFormsProcessed = 0;
    private int myDataItemsProcessed = 0;
    private int myFilesProcessed = 0;
    private int myQrCodesProcessed = 0;
    /**
     * Totals announced by the server's "stats" element. They stay 0 when no stats element arrives,
     * so a crawl that receives any form, data, file or QR element without stats fails validation.
     */
    private int myTotalForms = 0;
    private int myTotalDataItems = 0;
    private int myTotalFiles = 0;
    private int myTotalQRCodes = 0;

    private static final String CRAWLER_LOG_TAG = "CRAWLER";

    private ISubscribableDownload myDownloadOwner;
    /**
     * Wraps the response stream so progress can report how many bytes have been read so far. It is
     * null until a 200 response starts being parsed.
     */
    private ByteCountBufferedReader myReader;
    private Binding.Subscription<Crawler.ProgressObject> myOnProgress;
    /**
     * Static, so crawl status is shared across all Crawler instances and their subscribers. It
     * holds CrawlResult(true) from start until onPostExecute replaces it with the finished result.
     */
    private static final NonBindingSubscribable<Crawler.CrawlResult> myCrawlRunning = new NonBindingSubscribable<>(null);
    private TimingLogger myPerfLogger;

    /**
     * Subscription changes are synchronized on the class, so registering and removing listeners
     * from different threads does not overlap.
     */
    public synchronized static void SubscribeToStatus(Binding.Subscription<CrawlResult> listener) {
        myCrawlRunning.subscribe(listener);
    }

    public synchronized static void UnsubscribeToStatus(Binding.Subscription<CrawlResult> listener) {
        myCrawlRunning.unSubscribe(listener);
    }

    /**
     * Returns false before any crawl has started, because the shared value is still null at that
     * point.
     */
    public static boolean inProgress() {
        if (myCrawlRunning.getValue() == null)
            return false;
        return myCrawlRunning.getValue().inProgress;
    }
    private static final String LAST_CRAWL_TIME = "lastcrawltime";

    /**
     * Formats the stored crawl time for display. Only the day-of-year is compared with now. A
     * crawl earlier today shows a 12-hour clock time such as "09:05 AM", any other day shows
     * "dd/MM" such as "03/11", and a stored 0 shows "Never".
     */
    public static String GetLastCrawl(Context context) {
        long lastCrawlTicks = GetLastCrawlMills(context);
        if (lastCrawlTicks != 0) {
            Calendar lastUpdatedTime = Calendar.getInstance();
            lastUpdatedTime.setTimeInMillis(lastCrawlTicks);
            Calendar nowTime = Calendar.getInstance();
            SimpleDateFormat simpleDateFormat;
            if(nowTime.get(Calendar.DAY_OF_YEAR) == lastUpdatedTime.get(Calendar.DAY_OF_YEAR))
                simpleDateFormat = new SimpleDateFormat("hh:mm a", Locale.UK);
            else
                simpleDateFormat = new SimpleDateFormat("dd/MM", Locale.UK);
            return simpleDateFormat.format(new Date(lastCrawlTicks));
        } else {
            return "Never";
        }
    }

    /**
     * A static flag that other code sets and reads through the accessors below. Nothing in this
     * class changes it.
     */
    private static boolean myDownloading = false;

    public static boolean getDownloadingStatus(){
        return myDownloading;
    }

    public static void setDownloadingStatus(boolean downloading){myDownloading=downloading;}



    /**
     * The key joins the prefix, the connected system ID and the user ID, so each user on each
     * system keeps a separate last-crawl time in the "crawler" preferences.
     */
    public static String getLastCrawlTimeKey(){
        return LAST_CRAWL_TIME + Connection.getConnectedSystemID() + UserAuth.getUserID();
    }

    public static long GetLastCrawlMills(Context context)
    {
        SharedPreferences dataStore = context.getSharedPreferences("crawler", Context.MODE_PRIVATE);

        // A missing key returns 0, which GetLastCrawl turns into "Never".
        return dataStore.getLong(getLastCrawlTimeKey(), 0);
    }

    public void start(final ISubscribableDownload context, final Binding.Subscription<Crawler.ProgressObject> onProgress, String defaultForm, String defaultData, Context applicationContext) {
        myPerfLogger = new TimingLogger(CRAWLER_LOG_TAG, "Crawler");
        // Marks the crawl as running for status subscribers before any work starts, so
        // inProgress() turns true at once.
        myCrawlRunning.setValue(new CrawlResult(true));

        myOnProgress = onProgress;

        // Reprocess queued items and apply the server's settings.
        try {
            // A failure in either call is only logged and the crawl still runs. If reprocessItems
            // throws, applyServerSettings is skipped for this crawl.
            Queue.reprocessItems(context.getDownloadContext());
            applyServerSettings(context.getDownloadContext());
        } catch (Exception ex) {
            Logger.LogError(ex);
        }
        myPerfLogger.addSplit("Got Remote Settings");

        // Set before the task executes, because the background step uses myDownloadOwner for error
        // logging, file fetching and DownloadManager access.
        myDownloadOwner = context;

        AsyncCrawlJson asyncJson = new AsyncCrawlJson();
        asyncJson.setContext(applicationContext);
        // The two strings become defaults[0] (form) and defaults[1] (data) in doInBackground.
        asyncJson.execute(defaultForm, defaultData);
    }

    /**
     * Does nothing when no server root is set. Otherwise the callback rebuilds every server-locked
     * setting from the response.
     */
    private static void applyServerSettings(final Context context) {
        String serverUrl = Connection.getRoot();
        if(serverUrl!=null&&!serverUrl.isEmpty()) {
            ServerSettings serverSettings = new ServerSettings(Connection.getRoot()+"/mobile/getdefaultsettings.ashx", context);
            serverSettings.getSettings(new Binding.Subscription<ServerSettings.RemoteSettingsObject>(){

                @SuppressLint("ResourceAsColor")
                @Override
                public void onDataChanged(ServerSettings.RemoteSettingsObject value) {
                    String majorVersion = "";
                    String minorVersion = "";

                    SharedPreferences remoteSettings = context.getSharedPreferences("lockedsettings", Context.MODE_PRIVATE);
                    SharedPreferences.Editor remoteSettingsEditor = remoteSettings.edit();
                    // The locked set is cleared first and saved at the end of the callback, so it
                    // ends up with exactly the keys the server sent this time, and with none when
                    // the response is null or empty.
                    remoteSettingsEditor.clear();
                    // Colours and the background image are reset before the loop, so any value the
                    // server omits falls back to its default.
                    ColorManager.clearColors(context); //ensure default color used
                    BackgroundManager.setBackgroundImage(null);
                    BackgroundManager.clearBackgroundImage();

                    String currentCultureInfo=DateManager.getCultureInfo();
                    if(currentCultureInfo.equals(""))
                    {
                        DateManager.setDefaultCultureInfo();
                    }
                    // The button icon resource (BUTTON_RESOURCE_ID) is kept only when the server sent
                    // buttonresources, and is cleared otherwise.
                    boolean clearIcon = true;

                    if(value != null && value.settingsArray != null && value.settingsArray.size() >0){
                        // Values go into the app's default preferences, while the same keys are
                        // flagged true in "lockedsettings" to mark them as set by the server.
                        SharedPreferences.Editor settingsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();

                        String prefKey;
                        for(Map.Entry<String, Object> entry : value.settingsArray.valueSet()) {
                            prefKey = null;
                            // Keys are matched in lower case, so "SyncInterval" and "syncinterval"
                            // map to the same preference. Keys not listed here are ignored.
                            switch (entry.getKey().toLowerCase()){
                                case "syncinterval":
                                    prefKey = "pref_sync_interval";
                                    break;
                                case "enable3g":
                                    prefKey = "transfer_over3g";
                                    break;
                                case "enablesync":
                                    prefKey = "pref_sync";
                                    break;
                                case "button_text":
                                    prefKey = null;
                                    // Colour values arrive without the hash, so "FF0000" is stored
                                    // as "#FF0000".
                                    ColorManager.setColor(context, R.color.button_text, "#"+entry.getValue());
                                    break;
                                case "background_image":
                                    prefKey = null;
                                    BackgroundManager.setBackgroundImage(((String)entry.getValue()));
                                    break;
                                case "base_url":
                                    prefKey = null;
                                    BackgroundManager.setBaseUrl(((String)entry.getValue()));
                                    break;
                                case "minorversion":
                                    // The version cases leave prefKey null, because it is reset at
                                    // the top of each loop pass, so versions are passed on below
                                    // and not written to preferences.
                                    minorVersion = entry.getValue().toString();
                                    break;
                                case "majorversion":
                                    majorVersion = entry.getValue().toString();
                                    break;
                                case "cultureinfo":
                                    prefKey = null;
                                    DateManager.setCultureInfo(entry.getValue().toString());
                                    break;
                                case "action_bar":
                                    prefKey = null;
                                    ColorManager.setColor(context, R.color.deltek_header, "#" + entry.getValue().toString());
                                    break;
                                case "action_bar_text":
                                    prefKey = null;
                                    ColorManager.setColor(context, R.color.deltek_header_text, "#" + entry.getValue().toString());
                                    break;
                                case "buttonresources":
                                    String base64Icon = (String)entry.getValue();
                                    // Icon resources are fetched again only when the base64
                                    // content differs from what is stored under
                                    // BUTTON_RESOURCE_ID.
                                    if(ColorManager.hasIconUpdated(context, ColorManager.BUTTON_RESOURCE_ID, base64Icon)){
                                        ColorManager.retrieveButtonResources(context, base64Icon);
                                    }
                                    prefKey = null;
                                    clearIcon = false;
                                    break;
                            }
                            if(prefKey!=null){
                                remoteSettingsEditor.putBoolean(prefKey, true);
                                // Boolean server values are stored as booleans and everything else
                                // as strings, e.g. a numeric sync interval of 30 becomes "30".
                                if(entry.getValue() instanceof Boolean)
                                    settingsEditor.putBoolean(prefKey, (boolean) entry.getValue() );
                                else
                                    settingsEditor.putString(prefKey, entry.getValue().toString());
                            }
                        }

                        settingsEditor.apply();
                    }
                    // Missing version entries are passed on as empty strings.
                    SettingsActivity.setWorkflowVersion(majorVersion, minorVersion);
                    if(clearIcon)
                        ColorManager.clearResource(context, ColorManager.BUTTON_RESOURCE_ID);
                    remoteSettingsEditor.apply();
                }
            });
        }
    }

    /**
     * An inner class, so instances belong to a Crawler. successful and inProgress default to
     * false, so a result returned early reports a finished, unsuccessful crawl.
     */
    public class CrawlResult {
        public boolean successful;
        public boolean inProgress;
        String serverMessage;
        public int responseStatusCode;

        CrawlResult(boolean inProgress) {
            this.inProgress = inProgress;
        }

        CrawlResult() {
        }
    }

    /**
     * An immutable snapshot of the counters at publish time, so the UI thread never reads the
     * fields while the background thread changes them.
     */
    public class ProgressObject {
        final int bytesReceived;
        final int formsProcessed;
        public final int dataItemsProcessed;
        public final int filesToDownload;
        public final int qrCodesProcessed;

        private ProgressObject(int bytes, int forms, int dataItems, int files, int qrCodes){
            bytesReceived=bytes;
            formsProcessed=forms;
            dataItemsProcessed=dataItems;
            filesToDownload = files;
            qrCodesProcessed = qrCodes;
        }
    }

    class AsyncCrawlJson extends AsyncTask<String, ProgressObject, CrawlResult> {
        /**
         * Starts at 0, so the first throttled publish goes out as soon as more than 400 ms of
         * elapsedRealtime have passed since boot.
         */
        private long lastPublishTime = 0;
        private Context myContext;

        void setContext(Context context){
            myContext = context;
        }

        @Override
        protected CrawlResult doInBackground(String... defaults) {
            CrawlResult crawlResult = new CrawlResult();
            myPerfLogger.addSplit("Started Async Crawl");
            try {
                SQLiteDatabase database = USQApplication.getOpenHelper().getWritableDatabase();

                ArrayList<String> currentFiles = new ArrayList<>();

                Connection.ResponseObject response;

                // After a licence change the request uses the form and user ID saved at login
                // instead of the defaults passed to start. Either pair is appended to the URL as
                // it stands.
                if(UserAuth.hasMobileLicenseChanged(myContext)) {
                    SharedPreferences settings = myContext.getSharedPreferences("loginSaved", Context.MODE_PRIVATE);
                    response = ConnectionUtils.getCurrentConnection().PerformDataRequest(
                            new URL(Connection.getRoot() + "/mobile/crawl.ashx?form=" +
                                    settings.getString("defaultUI", "") + "&data=" +
                                    settings.getString("userID", "")
                            ), true);
                }
                else {
                    response = ConnectionUtils.getCurrentConnection().PerformDataRequest(new URL(Connection.getRoot() + "/mobile/crawl.ashx?form=" + defaults[0] + "&data=" + defaults[1]), true);
                }

                crawlResult.responseStatusCode = response.statusCode;
                crawlResult.serverMessage = response.serverMessage;
                // With no connection there is nothing to stream or disconnect, so the status code
                // and server message are returned on their own.
                if (response.rawConnection == null) {
                    return crawlResult;
                }

                // The non-exclusive transaction batches every form, data and QR row from one crawl
                // into a single commit, so readers on other connections still see the old rows
                // until the end; a crawl that fails midway commits none of them.
                database.beginTransactionNonExclusive();
                final HttpURLConnection connection = response.rawConnection;

                try {
                        if (response.statusCode == HttpURLConnection.HTTP_OK) {

                            // An initial zero-byte snapshot goes out unthrottled, so the UI shows
                            // progress has begun before the first element arrives.
                            publishProgress(new ProgressObject(0, myFormsProcessed, myDataItemsProcessed, myFilesProcessed, myQrCodesProcessed));
                            myReader = new ByteCountBufferedReader(ByteOrderMark.handleFrom(new BufferedInputStream(connection.getInputStream())).getInputStreamReader());

                            Gson gson = new Gson();
                            JsonReader jsonReader = new JsonReader(myReader);

                            // The body must be one JSON array, and each element is parsed on its
                            // own so the whole response is never held in memory.
                            jsonReader.beginArray();

                            while (jsonReader.hasNext()) {
                                restrictedPublishProgress(new ProgressObject(myReader.getTotalBytesRead(), myFormsProcessed, myDataItemsProcessed, myFilesProcessed, myQrCodesProcessed));

                                JsonElement element = gson.fromJson(jsonReader, JsonElement.class);

                                // Elements that are not objects, and objects whose type is not
                                // listed below, are skipped without being counted. An object with
                                // no "type" field throws, which ends the crawl.
                                if (element.isJsonObject()) {
                                    JsonObject jObject = element.getAsJsonObject();

                                    switch (jObject.get("type").getAsString()) {
                                        case "form":
                                            USQApplication.getDataCache().addForm(gson.toJson(jObject), jObject.get("ID").getAsString(), database);
                                            myFormsProcessed++;
                                            break;
                                        case "data":
                                            USQApplication.getDataCache().addData(gson.toJson(jObject), jObject.get("formID").getAsString(), jObject.get("dataID").getAsString(), database);
                                            myDataItemsProcessed++;
                                            restrictedPublishProgress(new ProgressObject(myReader.getTotalBytesRead(), myFormsProcessed, myDataItemsProcessed, myFilesProcessed, myQrCodesProcessed));
                                            break;
                                        case "downloadSource":
                                            try {
                                                // The file identifier is only collected here, and
                                                // fetching happens after the transaction. The
                                                // counter still increases when reading the value
                                                // fails, so such a failure does not show up in
                                                // validation.
                                                currentFiles.add(jObject.get("value").getAsString());
                                            } catch(Exception ex){
                                                Logger.LogError(ex, Crawler.this.myDownloadOwner.getDownloadContext(), "Failed to download File: " + jObject.toString());
                                            }

                                            myFilesProcessed++;
                                            restrictedPublishProgress(new ProgressObject(myReader.getTotalBytesRead(), myFormsProcessed, myDataItemsProcessed, myFilesProcessed, myQrCodesProcessed));
                                            break;
                                        case "stats":
                                            myTotalForms = jObject.get("formDefinitionCount").getAsInt();
                                            myTotalDataItems = jObject.get("formDataCount").getAsInt();
                                            myTotalFiles = jObject.get("downloadSourceCount").getAsInt();

                                            // quickNavCount is optional. Without it the QR total
                                            // stays 0.
                                            if(jObject.has("quickNavCount")) {
                                                myTotalQRCodes = jObject.get("quickNavCount").getAsInt();
                                            }
                                            break;
                                        case "quickNav":
                                            JsonElement qrDataKey = jObject.get("dataid");
                                            JsonElement qrFormKey = jObject.get("formid");
                                            // QR entries without both keys are skipped and not
                                            // counted, and a missing name is stored as an empty
                                            // string.
                                            if(qrDataKey != null && qrFormKey != null) {
                                                JsonElement qrName = jObject.get("name");
                                                String name = qrName == null ? "" : qrName.getAsString();
                                                QRCodeData.writeQRCodeDataToDB(qrDataKey.getAsString(), qrFormKey.getAsString(), name, database);
                                                myQrCodesProcessed++;
                                            }
                                            break;
                                    }

                                }
                            }
                            jsonReader.endArray();
                            // The transaction is marked successful only after the whole array has
                            // been read. A parse error before this point rolls back every row from
                            // this crawl.
                            database.setTransactionSuccessful();
                        } else {
                            // A refused crawl (a status other than 200, e.g. after a 401 and a
                            // new session) is no sync: the user's file links and the last-crawl
                            // time stay as they were.
                            return crawlResult;
                        }


                        }finally{
                            // Runs on every exit from the block, including the non-200 early
                            // return, so the connection is always closed and an unmarked
                            // transaction is rolled back.
                            connection.disconnect();
                            database.endTransaction();
                        }

                        String userID = UserAuth.getUserID();
                        String systemID = Connection.getConnectedSystemID();

                        // The user's links for this system are deleted and then rebuilt from this
                        // crawl's list. This must happen before deleteOrphanedFiles, or files
                        // still in use would look unreferenced and be removed.
                        deleteUserSyncFileEntries(userID, systemID);

                        SQLiteDatabase database2 = USQApplication.getOpenHelper().getWritableDatabase();
                        DownloadManager.setCurrentFiles(currentFiles);

                        for(String currentFile: currentFiles){
                            // Each listed file is requested again through UssFileUtils, and its
                            // link row is written whatever that call does.
                            UssFileUtils.getFile(currentFile, false, Crawler.this.myDownloadOwner, true, null, myContext);
                            insertUserSyncFileEntry(userID, systemID, currentFile, database2);
                        }

                        deleteOrphanedFiles();

                        // Publish the final totals before checking for success
                        if (myReader != null) {
                            // Sent outside the throttle, so subscribers always get the final
                            // counts even when the last throttled publish was skipped.
                            publishProgress(new ProgressObject(myReader.getTotalBytesRead(), myFormsProcessed, myDataItemsProcessed, myFilesProcessed, myQrCodesProcessed));
                        }

                        // All four counts must match. With stats giving 10 forms and 9 processed,
                        // the log reads "MISSING: 1 forms, ..." and successful stays false.
                        if (myTotalForms == myFormsProcessed &&
                                myTotalDataItems == myDataItemsProcessed &&
                                myTotalFiles == myFilesProcessed &&
                                myTotalQRCodes == myQrCodesProcessed) {
                            crawlResult.successful = true;
                            Log.d("Crawler", "Success.");
                        } else {
                            String error = "Crawl validation failed, MISSING: " +(myTotalForms - myFormsProcessed) + " forms, " +
                                    (myTotalDataItems - myDataItemsProcessed) + " data items, " +
                                    (myTotalFiles - myFilesProcessed) + " files, " +
                                    (myTotalQRCodes - myQrCodesProcessed) + " QR Codes";
                            Logger.LogError(new Exception(error));
                        }
                        myPerfLogger.dumpToLog();

                    }
                    catch(JsonSyntaxException ex){
                        // A syntax error that wraps an I/O cause logs the cause. The wrapper is
                        // logged too unless the cause is an SSLException, so TLS failures produce
                        // one entry.
                        if(ex.getCause()!=null){
                            Throwable innerException = ex.getCause();
                            Logger.LogError(innerException);
                            if (!(innerException instanceof SSLException))
                                Logger.LogError(ex);

                        }
                        else{
                            Logger.LogError(ex);
                        }
                    }
                    catch (Exception ex) {
                        Logger.LogError(ex);
                    }

                crawlResult.inProgress = false;
                return crawlResult;
            }

        private void deleteUserSyncFileEntries(String userID, String systemID) {
            USQApplication.getOpenHelper().getWritableDatabase().execSQL("DELETE FROM User_Sync_File WHERE User_ID = ? AND System_ID = ?", new String[] { userID, systemID } );
        }

        private void insertUserSyncFileEntry(String userID, String systemID, String currentFile, SQLiteDatabase database) {
            database.execSQL("INSERT INTO User_Sync_File (User_ID, System_ID, File_ID) VALUES (?,?,?)", new String[]{ userID, systemID, currentFile } );
        }

        /**
         * A File row counts as orphaned when it is a sync file (Is_Sync_File = 1) and no
         * User_Sync_File row for any user matches its UUID, or its URL when UUID is null.
         */
        private void deleteOrphanedFiles() {
            SQLiteDatabase database = USQApplication.getOpenHelper().getWritableDatabase();

            try(Cursor cursor = database.rawQuery("SELECT f.Download_ID FROM File f " +
                            "LEFT JOIN User_Sync_File usf ON usf.File_ID = " +
                            "IFNULL(f.UUID, f.URL) WHERE usf.File_ID IS NULL " +
                            "AND f.Is_Sync_File = 1", null)){
                // Queued or finished system downloads are removed first, because after the DELETE
                // below their Download_ID values can no longer be found. A failing remove is
                // logged and the loop goes on.
                android.app.DownloadManager manager = (android.app.DownloadManager)Crawler.this.myDownloadOwner.getDownloadContext().getSystemService(Context.DOWNLOAD_SERVICE);
                while (cursor.moveToNext()) {
                    int downloadId = cursor.getInt(0);
                    if(manager != null) {
                        try {
                            manager.remove(downloadId);
                        }
                        catch(Exception ex){
                            Logger.LogError(ex);
                        }
                    }
                }
            }

            // Uses the same join as the query above, so it removes exactly the rows whose
            // downloads were just cancelled.
            database.execSQL("DELETE FROM File WHERE _id IN (SELECT f._id FROM File f " +
                    "LEFT JOIN User_Sync_File usf ON usf.File_ID = IFNULL(f.UUID, f.URL) " +
                    "WHERE usf.File_ID IS NULL AND f.Is_Sync_File = 1)");
        }

        private void restrictedPublishProgress(ProgressObject... value){
            long time = SystemClock.elapsedRealtime();
            // Publishes at most about once every 400 ms and drops the calls in between. Calls at
            // 1000, 1300 and 1450 ms publish at 1000 and 1450, because 1300 is only 300 ms later.
            if(time-lastPublishTime>400){
                lastPublishTime = time;
                publishProgress(value);
            }
        }

        @Override
        protected void onProgressUpdate(ProgressObject... values) {
            // Runs on the UI thread. Only the first snapshot of each batch is forwarded.
            if(myOnProgress != null){
                myOnProgress.onDataChanged(values[0]);
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(CrawlResult result) {
            myPerfLogger.addSplit("Crawl Complete");
            myPerfLogger.dumpToLog();

            // The last-crawl time is saved only for a validated crawl. Its key is built now from
            // the current system and user IDs.
            if(result.successful)
            {
                SharedPreferences dataStore = Crawler.this.myDownloadOwner.getDownloadContext().getSharedPreferences("crawler", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = dataStore.edit();

                editor.putLong(Crawler.getLastCrawlTimeKey(), System.currentTimeMillis());
                editor.apply();
            }
            // Publishes the finished result to status subscribers. inProgress is false here, so
            // inProgress() returns false from this point.
            myCrawlRunning.setValue(result);

            QueueService.cleanUpActionsPerformed();
            super.onPostExecute(result);
        }
    }

}
