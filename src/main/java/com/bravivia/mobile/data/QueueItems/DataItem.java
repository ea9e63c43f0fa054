/*
 * DataItem queues an XML payload for upload, keyed by a UUID. create builds a pending item with id
 * 0, which save inserts into Data_Item, storing the generated row id back in ID. getItem rebuilds
 * an item from that row by id, and post sends the stored XML to the server with the UUID in the
 * query string. BaseQueueItem.getItem dispatches to getItem when a queue row carries this class's
 * TYPE.
 */
package com.bravivia.mobile.data.QueueItems;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Queue item for uploading of data
 */
public class DataItem extends BaseQueueItem {

    /**
     * Saved as Type_ID by putBaseAttributes and matched in BaseQueueItem.getItem, so it must stay
     * distinct from the other item types' values, such as ActionItem's 2.
     */
    public static final int TYPE = 3;
    private static final String DEFAULT_DISPLAY_NAME = "myData Item";

    private String myData;
    /**
     * Held as the UUID's string form; getItem parses it back, so the OID column must hold a
     * well-formed UUID.
     */
    private String myOID;
    /**
     * Create a new queue item of this type
     * @return The newly created queue item of this type
     */
    public static DataItem create(UUID OID, String dataXml, String displayName, String systemID,
                                  String userID, String batchGuid)
    {
        // The constructor applies the same default, so rows read back with a null Display_Name
        // also get it.
        return new DataItem(0, OID, dataXml, (displayName == null) ? DEFAULT_DISPLAY_NAME : displayName,
                systemID, userID, batchGuid, Utils.getDateTime(), STATUS_PENDING, null, 0);
    }

    /**
     * An id of 0 marks an unsaved item: putBaseAttributes then leaves out _id, so the insert in
     * save assigns a new row id.
     */
    private DataItem(int id, UUID OID, String dataXml, String displayName,
                     String systemID, String userID, String batchGuid, String submissionDate,
                     int statusID, String stausReason, int failureCount)
    {
        myOID = OID.toString();
        myData = dataXml;
        SystemID = systemID;
        BatchGuid = batchGuid;
        UserID = userID;
        SubmissionDate = submissionDate;
        StatusID = statusID;
        FailureMessage = stausReason;
        FailureCount = failureCount;
        DisplayName = (displayName == null) ? DEFAULT_DISPLAY_NAME : displayName;
        TypeID = TYPE;
        ID = id;
        // Priority 1 ranks above ActionItem's MEDIUM_PRIORITY of 5.
        Priority = HIGH_PRIORITY;
    }

    @Override
    public QueueItemPostResult post(Connection conn, Context context) {
        // Fields start as Success false, Status 0 and StatusReason null, so a caught exception
        // returns exactly that.
        QueueItemPostResult res = new QueueItemPostResult();
        try
        {
            InputStream postBody = new ByteArrayInputStream(myData.getBytes(StandardCharsets.UTF_8));

            Connection.ResponseObject response = conn.PerformDataRequest(
                    new URL(Connection.getRoot() + "/mobile/DataAccept.ashx?ID="+myOID),
                    postBody, "application/xml"
            );
            if(response.statusCode == 200)
            {
                res.Success = true;
            }
            else
            {
                // A 501 gives STATUS_FAILED; any other non-200 code, such as 404 or 500, gives
                // STATUS_ERRORED. Unlike ActionItem.post, no status-code reason is built, so
                // StatusReason stays null without a server error message.
                res.Status = (response.statusCode == 501) ? STATUS_FAILED : STATUS_ERRORED;
                if(response.errorMessage != null)
                    res.StatusReason = response.errorMessage;
            }
        }
        catch(Exception ex) {
            Logger.LogError(ex, context);
        }

        return res;
    }

    @Override
    public boolean save() {
        ContentValues cv = new ContentValues();
        putBaseAttributes(cv);

        cv.put("OID", myOID);
        cv.put("Data", myData);

        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        // With _id present, CONFLICT_REPLACE overwrites the existing row, and the returned row id
        // keeps ID in step with the table.
        ID = (int)db.insertWithOnConflict("Data_Item", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    public static DataItem getItem(int id)
    {
        DataItem ret = null;
        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
        String sql = "SELECT * FROM Data_Item WHERE _id = ?";
        // The cursor closes on exit; with no matching row the method returns null.
        try(Cursor c = db.rawQuery(sql, new String[]{ Integer.toString(id) }))
        {
            if(c.moveToFirst()) {
                String oid = c.getString(c.getColumnIndex("OID"));
                String dataXml = c.getString(c.getColumnIndex("Data"));
                String userID = c.getString(c.getColumnIndex("User_ID"));
                String systemID = c.getString(c.getColumnIndex("System_ID"));
                int statusID = c.getInt(c.getColumnIndex("Status_ID"));
                String batchGuid = c.getString(c.getColumnIndex("Batch_Global_ID"));
                String statusReason = c.getString(c.getColumnIndex("Status_Reason"));
                int failCount = c.getInt(c.getColumnIndex("Failure_Count"));
                String displayName = c.getString(c.getColumnIndex("Display_Name"));
                String subDate = c.getString(c.getColumnIndex("Submission_Date"));
                // UUID.fromString throws on a malformed value, which the method does not catch.
                UUID OID = UUID.fromString(oid);
                ret = new DataItem(id, OID, dataXml, displayName, systemID, userID, batchGuid,
                        subDate, statusID, statusReason, failCount);
            }
        }
        return ret;
    }

    @Override
    public String getTableName()
    {
        return "Data_Item";
    }

    @Override
    @SuppressWarnings("MethodDoesntCallSuperMethod")
    public int getType() {
        return TYPE;
    }
}
