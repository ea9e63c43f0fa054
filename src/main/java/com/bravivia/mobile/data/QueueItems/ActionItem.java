package com.bravivia.mobile.data.QueueItems;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravivia.mobile.JsonObjects.FormData;
import com.bravivia.mobile.RestrictedViewFormActivity;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.Utils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Queue item for a form submission, optionally tied to an action. Stored in Action_Item under type
 * 2 at medium priority.
 */
public class ActionItem extends BaseQueueItem {

    private static final String SUBMIT_TYPE_RESUME = "resume";

    private static final String SUBMIT_TYPE_ACTION = "action";

    final public String myFormID;
    private final String myFormData;
    private final String myActionID;
    private final String myFormHash;

    /**
     * Instantiate a new item object, setting all of the necessary parts
     * Meant for usage when retrieving an item that is already in the queue and re-saving it
     * @param id - the id of the item that should already exist in the queue
     * @param formID - the GUID of the form that was submitted
     * @param formHash - the form hash, used in saving new versions of the form
     * @param formData - the JSON of the submitted data
     * @param actionID - optional - if an action was performed in order to retrieve the data, the name of that action
     * @param displayName - form name to display
     * @param systemID - system name
     * @param userID - user name (or the name of the user who will submit the form - always, within this part of the apps - set as current user)
     * @param batchGuid - if part of a batch, the global id of that batch
     * @param submissionDate - the date/time string of form submission
     * @param statusID - the status code (constant from BaseQueueItem)
     * @param failureMessage - if the item is in an error state, the failure message (provided by the server)
     * @param failureCount - the total number of failures
     */
    private ActionItem(int id, String formID, String formHash, String formData, String actionID,
                       String displayName, String systemID, String userID, String batchGuid,
                       String submissionDate, int statusID, String failureMessage, int failureCount)
    {
        myFormID = formID;
        myFormData = formData;
        myActionID = actionID;
        DisplayName = displayName;
        SystemID = systemID;
        BatchGuid = batchGuid;
        UserID = userID;
        SubmissionDate = submissionDate;
        StatusID = statusID;
        FailureMessage = failureMessage;
        FailureCount = failureCount;
        myFormHash = formHash;

        TypeID = TYPE;
        ID = id;
        Priority = BaseQueueItem.MEDIUM_PRIORITY;
    }

    /**
     * Create a new set of action data to store in the queue and save in the database
     * @param formID - the GUID of the form that was submitted
     * @param formHash - the form hash, used in saving new versions of the form
     * @param formData - the JSON of the submitted data
     * @param actionID - optional - if an action was performed in order to retrieve the data, the name of that action
     * @param displayName - form name to display
     * @param systemID - system name
     * @param userID - user name (or the name of the user who will submit the form - always, within this part of the apps - set as current user)
     * @param batchGuid - if part of a batch, the global id of that batch
     * @return The newly created QueueItem
     */
    public static ActionItem create(String formID, String formHash, String formData, String actionID,
                                    String displayName, String systemID, String userID, String batchGuid)
    {
        // ID 0 marks the item as unsaved, so putBaseAttributes omits _id and the insert assigns a
        // new row id. The submission time is stamped now.
        return new ActionItem(0, formID, formHash, formData, actionID, displayName, systemID, userID,
                batchGuid, Utils.getDateTime(), STATUS_PENDING, null, 0
        );
    }

    /***
     * Performs a POST of the current data
     * @param conn The USQ Server Connection class that should be used to perform the upload
     * @param context Activity or Service context, used to create alerts on failure
     * @return A QueueItemPostResult containing the result of the POST
     */
    @SuppressWarnings("TryFinallyCanBeTryWithResources")
    @Override
    public QueueItemPostResult post(Connection conn, Context context) {
        QueueItemPostResult res = new QueueItemPostResult();
        try
        {
            StringBuilder formStr = new StringBuilder();
            formStr.append(myFormID);
            // With no action the submission is sent as a resume; otherwise both the action name
            // and the action type go on the query string.
            if(myActionID == null)
            {
                formStr.append("&type=");
                formStr.append(SUBMIT_TYPE_RESUME);
            }
            else
            {
                formStr.append("&action=");
                formStr.append(URLEncoder.encode(myActionID, "UTF-8"));
                formStr.append("&type=");
                formStr.append(SUBMIT_TYPE_ACTION);
            }
            // Add submitted date - fix up the formData to pretend we've got a form data object, just so we
            // can get an XML copy of it out
            String tempData = myFormData.substring(0, myFormData.length() - 1) + ",\"submittedDate\":\"" + SubmissionDate + "\"}";
            FormData fd = FormData.load(tempData);
            String xml = fd.save(null, true);
            InputStream postBody = new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));

            Connection.ResponseObject response = conn.PerformDataRequest(
                    new URL(Connection.getRoot() + "/mobile/PostFormData.ashx?form=" + formStr.toString()),
                    postBody, "application/xml"
            );
            if(response.statusCode == 200)
            {
                res.Success = true;
            }
            else
            {
                // A 501 is recorded as a hard failure; any other non-200 code is treated as a
                // retryable error.
                res.Status = (response.statusCode == 501) ? STATUS_FAILED : STATUS_ERRORED;
                if(response.errorMessage != null)
                    res.StatusReason = response.errorMessage;
                // Falls back to the numeric code plus the server message when no error text came
                // back, e.g. "500 - Internal Server Error".
                if((res.StatusReason == null) || (res.StatusReason.isEmpty()))
                {
                    res.StatusReason = response.statusCode + " - " + response.serverMessage;
                }
            }
        }
        catch(Exception ex) {
            Logger.LogError(ex, context);
        }

        return res;
    }

    /**
     * Retrieve an ActionItem from the database
     * @param id The value of _id that should be retrieved
     * @return A QueueItem for that retrieved value
     */
    public static ActionItem getItem(int id)
    {
        ActionItem ret = null;
        SQLiteDatabase sd = USQApplication.getOpenHelper().getReadableDatabase();
        String where = "_id = ?";
        Cursor c = sd.query("Action_Item", null, where,
                new String[]{ Integer.toString(id) }, null, null, null);
        try
        {
            // Returns null when no row has this _id.
            if(c.moveToFirst())
            {
                String formID = c.getString(c.getColumnIndex("Form_ID"));
                String actionID = c.getString(c.getColumnIndex("Action_ID"));
                String formData = c.getString(c.getColumnIndex("Data"));
                String formHash = c.getString(c.getColumnIndex("Form_Hash"));
                String userID = c.getString(c.getColumnIndex("User_ID"));
                String systemID = c.getString(c.getColumnIndex("System_ID"));
                int statusID = c.getInt(c.getColumnIndex("Status_ID"));
                String batchGuid = c.getString(c.getColumnIndex("Batch_Global_ID"));
                String statusReason = c.getString(c.getColumnIndex("Status_Reason"));
                int failCount = c.getInt(c.getColumnIndex("Failure_Count"));
                String displayName = c.getString(c.getColumnIndex("Display_Name"));
                String subDate = c.getString(c.getColumnIndex("Submission_Date"));
                ret = new ActionItem(id, formID, formHash, formData, actionID, displayName, systemID,
                        userID, batchGuid, subDate, statusID, statusReason, failCount);
            }
        }
        finally
        {
            if(c != null)
                c.close();
        }
        return ret;
    }

    /**
     * Saves the data storage item to the database, providing that it hasn't already been saved
     * @return True if the save was successful, else False
     */
    @Override
    public boolean save() {
        ContentValues cv = new ContentValues();
        putBaseAttributes(cv);

        cv.put("Action_ID", myActionID);
        cv.put("Data", myFormData);
        cv.put("Form_Hash", myFormHash);
        cv.put("Form_ID", myFormID);

        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
        // CONFLICT_REPLACE turns a re-save of an existing _id into a replace of that row. The
        // returned row id overwrites ID, and a failed insert returns -1. The method reports true
        // whatever the outcome.
        ID = (int)db.insertWithOnConflict("Action_Item", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
        return true;
    }

    /**
     *  Override displayData in order to first attempt to find the form that was actually submitted.
     *  If not found, instead display the JSON of the form submission via the base class
     */
    @Override
    public void displayData(Activity act) {
        String xml = null;
        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
        // The form definition is looked up by both hash and form ID, so the viewer shows the exact
        // form version that was submitted.
        String where = "Form_Hash = ? AND Form_ID = ?";
        String []whereParms = new String[]{ myFormHash, myFormID };
        boolean found = false;
        try(Cursor c = db.query("Action_Item_Form", new String[]{"Data"}, where, whereParms,
                null, null, null))
        {
            if(c.moveToFirst())
            {
                found = true;
                xml = c.getString(c.getColumnIndex("Data"));
            }
        }
        // Falls back to the base "unable to display" dialog when no stored form definition matches
        // this hash and form ID, or when it is empty.
        if((!found) || (xml == null) || (xml.isEmpty()))
        {
            super.displayData(act);
        }
        else
        {
            Intent view = new Intent(act, RestrictedViewFormActivity.class);
            view.putExtra("formDef", xml);
            view.putExtra("formData", myFormData);
            act.startActivity(view);
        }
    }

    @Override
    public int getType() {
        return TYPE;
    }

    @Override
    public String getTableName() {
        return "Action_Item";
    }

    /**
     * Must match the type ID handled by BaseQueueItem.getItem and stored in Type_ID.
     */
    public static final int TYPE = 2;
}
