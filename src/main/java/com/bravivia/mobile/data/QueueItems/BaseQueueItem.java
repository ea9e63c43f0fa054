package com.bravivia.mobile.data.QueueItems;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

import com.bravivia.mobile.R;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Connection;

/**
 * BaseQueueItem is the root of all items potentially in the queue
 * Subclasses - ideally - should be derived using a hierarchy of form:
 *  SpecificQueueItem extends BaseQueueItem
 *      - think of the SpecificQueueItem as the item/entity that should be placed in the queue
 *
 * Each specific QueueItem is responsible for saving itself into the database and whatever other
 *  tables may be internally deemed necessary to allow it to be retrieved. It is also responsible
 *  for posting itself to the server and displaying any data it can from itself.
 *
 * All queue items should display only lightweight data, as these will be instantiated in collections.
 */
@SuppressWarnings("unused")
public abstract class BaseQueueItem {

    public class QueueItemPostResult
    {
        public boolean Success;
        public int Status;
        public String StatusReason;
    }

    /**
     * Loads a queued item from the table for its type. Returns null for an unknown typeID or a
     * missing row.
     */
    public static BaseQueueItem getItem(int id, int typeID)
    {
        BaseQueueItem ret;
        switch(typeID)
        {
            case FileItem.TYPE:
                ret = FileItem.getItem(id);
                break;

            case ActionItem.TYPE:
                ret = ActionItem.getItem(id);
                break;

            case DataItem.TYPE:
                ret = DataItem.getItem(id);
                break;

            case ErrorItem.TYPE:
                ret = ErrorItem.getItem(id);
                break;

            default:
                ret = null;
                break;
        }

        return ret;
    }

    /**
     * These values are stored in Status_ID and Queue_Batch.Status, so changing them would misread
     * existing rows.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_IN_PROGRESS = 1;
    public static final int STATUS_WAITING = 2;
    public static final int STATUS_COMPLETE = 3;
    public static final int STATUS_ERRORED = 4;
    public static final int STATUS_FAILED = 5;

    /**
     * Lower numbers mean higher priority.
     */
    static final int HIGH_PRIORITY = 1;
    static final int MEDIUM_PRIORITY = 5;
    static final int LOW_PRIORITY = 10;

    /**
     * Get the display name for this queue item
     * @return The display name for the queue item
     */
    public String getDisplayName()
    {
        return DisplayName;
    }

    /**
     * Get the user ID associated with this item
     * @return The userID associated with this queue item
     */
    public String getUserID()
    {
        return UserID;
    }

    /**
     * Get the system ID associated with this item
     * @return system ID associated with action item
     */
    public String getSystemID()
    {
        return SystemID;
    }

    /**
     * Get the global id of the batch that contains this queue item
     * @return The global id of the batch that contains this queue item
     */
    public String getBatchGuid()
    {
        return BatchGuid;
    }

    /**
     * Get the id of this queue item
     * @return The id of this queue item
     */
    public int getID()
    {
        return ID;
    }

    /**
     * Get the status id of this queue item
     * @return The status id of this queue item
     */
    public int getStatusID()
    {
        return StatusID;
    }

    /**
     * Delete this queue item
     * @return The number of rows deleted
     */
    public int delete(){
        SQLiteDatabase sd = USQApplication.getOpenHelper().getWritableDatabase();
        // ID is concatenated into the clause; it is an int, so no quoting is needed.
        return sd.delete(getTableName(), "_id = "+ID, null);
    }


    /**
     * Display the data for this queue item
     * @param act A current activity - display the data attached to this Queue Item
     */
    public void displayData(Activity act)
    {
        // Showing a dialog fragment on a finishing activity can throw, so the dialog is skipped in
        // that case.
        if(!act.isFinishing())
        {
            UnableToDisplay ud = new UnableToDisplay();
            ud.show(act.getFragmentManager(), "notAvailableDialog");
        }
    }

    /**
     * Performs a POST of the current data
     * @param conn The USQ Server Connection class that should be used to perform the upload
     * @param context Activity or service context: Required for creating error logs in the event of failure
     * @return A QueueItemPostResult containing the result of the POST
     */
    public abstract QueueItemPostResult post(Connection conn, Context context);

    /**
     * Get the name of the primary table where these items are stored
     * @return The name of the primary table where these items are stored
     */
    protected abstract String getTableName();

    /**
     * Get the id used to store items of this class type in the database
     * @return The id used to store items of this class type in the database
     */
    public abstract int getType();

    /**
     * Save this Queue Item to the database
     * @return True, if successful, else false
     */
    @SuppressWarnings("UnusedReturnValue")
    public abstract boolean save();

    /**
     * Check to see if this is still allowed to post
     * @param context The context to be used to get access to shared preferences
     * @return True, if this still is allowed to post, else False
     */
    @SuppressWarnings("UnusedParameters")
    @SuppressLint("unused")
    public boolean canPost(Context context)
    {
        // Default allows posting; subclasses may override with their own rules.
        return true;
    }

    /**
     * Get the batch related to this queue item, and update with a new status
     * @param batchStatus The status that the batch should be set to
     */
    private void updateBatchStatus(int batchStatus)
    {
        ContentValues batchVals = new ContentValues();
        batchVals.put("Status", batchStatus);
        SQLiteDatabase sd = USQApplication.getOpenHelper().getWritableDatabase();
        // Updates every batch row with this item's Global_ID.
        sd.update("Queue_Batch", batchVals, "Global_ID = ?", new String[]{ getBatchGuid() });
    }

    /**
     * Helper method used by all derived types to put their attributes to the content values store
     * @param CV Content value store that is currently being saved
     */
    void putBaseAttributes(ContentValues CV)
    {
        // User ID
        CV.put("User_ID", UserID);
        // System ID
        CV.put("System_ID", SystemID);
        // Status Reason
        CV.put("Status_Reason", FailureMessage);
        // Submission date
        CV.put("Submission_Date", SubmissionDate);
        // Batch ID
        CV.put("Batch_Global_ID", BatchGuid);
        // Display Name
        CV.put("Display_Name", DisplayName);
        // Failure Count
        CV.put("Failure_Count", FailureCount);
        // Status ID
        CV.put("Status_ID", StatusID);
        // Type ID
        CV.put("Type_ID", TypeID);
        // Priority
        CV.put("Priority", Priority);

        // An ID of 0 means not yet saved. Leaving _id out lets SQLite assign one instead of
        // replacing row 0.
        if(ID != 0) {
            CV.put("_id", ID);
        }
    }

    /**
     * Set the status of this queue item
     * @param status The new status of this queue item
     */
    public void updateItemStatus(int status)
    {
        updateItemStatus(status, null);
    }

    /**
     * Set the status of this queue item
     * @param status The new status of this queue item
     * @param failureMessage If the status is an error, this message will be saved on the Queue Item
     */
    public void updateItemStatus(int status, String failureMessage)
    {
        StatusID = status;
        FailureMessage = failureMessage;
        // Batch status is only touched when the item belongs to a batch. Completion propagates
        // only from ActionItem, and the waiting status never propagates, so data or file
        // completion does not mark the whole batch complete.
        if((BatchGuid != null) && (!BatchGuid.isEmpty()))
        {
            if(status == STATUS_COMPLETE)
            {
                if(this instanceof ActionItem)
                {
                    // only set complete status on an action form
                    updateBatchStatus(status);
                }
            }
            else if(status != STATUS_WAITING)
            {
                updateBatchStatus(status);
            }
        }

        ContentValues newVals = new ContentValues();
        newVals.put("Status_ID", status);
        newVals.put("Status_Reason", failureMessage);
        // FailureCount is written as currently held; this method never increments it.
        newVals.put("Failure_Count", FailureCount);
        SQLiteDatabase sd = USQApplication.getOpenHelper().getWritableDatabase();
        // The update touches only the row already saved under ID, so it has no effect on an
        // unsaved item (ID 0).
        sd.update(getTableName(), newVals, "_id = "+ID, null);
        Log.d("Queue", getType() + "." + getID() + " updated to status: "+status);
    }

    String UserID;
    String SystemID;
    String FailureMessage;
    String SubmissionDate;
    String BatchGuid;
    String DisplayName;
    public int FailureCount;
    int StatusID;
    int ID;
    int Priority;
    int TypeID;

    /**
     * Display a message indicating that the data may not be able to be displayed
     */
    public static class UnableToDisplay extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstaceState)
        {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.title_sorry)
                    .setMessage(R.string.message_queue_item_view_unavailable)
                    .setNeutralButton(R.string.continue_msg, (dialog, wInd) -> { })
                    .create();
        }
    }
}
