/*
 * Static helpers over the SQLite upload queue: four item tables (Data_Item, File_Item,
 * Action_Item, Error_Item) and the Queue_Batch table they point to through Batch_Global_ID.
 * Enqueue records an item's batch, saves the item and hands it to QueueService, and reprocessItems
 * hands it unfinished items again in the same way. In both cases the service gets a "typeID" and
 * an "itemID" extra. The remaining helpers reset statuses in bulk, mark batches deleted and read
 * back a batch's failure reason for display.
 */
package com.bravivia.mobile.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.bravivia.mobile.QueueService;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.QueueItems.ActionItem;
import com.bravivia.mobile.data.QueueItems.BaseQueueItem;

public class Queue {

  /**
   * Selects items whose Status_ID is not 1, 3 or 5 and whose batch is not marked deleted, keeping
   * only the 25 lowest _id values. An item with no batch row still passes, because the LEFT JOIN
   * leaves qb.Deleted NULL. The outer SELECT * wrapper lets the ORDER BY and LIMIT apply inside a
   * UNION ALL.
   */
  private static String getReprocessItemTypeQuery(String itemType) {
    return "SELECT * FROM (SELECT qi._id,Type_ID FROM " + itemType + " qi LEFT JOIN Queue_Batch qb " +
            "ON qb.Global_ID = qi.Batch_Global_ID WHERE Status_ID != 1 AND Status_ID != 3 AND Status_ID != 5 " +
            "AND (qb.Deleted != 1 OR qb.Deleted IS NULL) " +
            "ORDER BY qi._id LIMIT 25)";
  }

  /**
   * The union returns at most 100 rows. For example, 30 eligible data items and 2 eligible file
   * items give 25 + 2 = 27 rows.
   */
  private static String getReprocessQuery() {

    //within a union all, the sqlite implementation only allows ordering the final result set.  Currently we still want to
    //continue to order each sub-selection, as we're not guaranteed data, file or action items always exist and therefore
    //need an equal distribution for each
    return getReprocessItemTypeQuery("Data_Item") + " UNION ALL "
            + getReprocessItemTypeQuery("File_Item") + " UNION ALL "
            + getReprocessItemTypeQuery("Action_Item") + " UNION ALL "
            + getReprocessItemTypeQuery("Error_Item");
  }

  public static void resetFailedItems() {
    resetItemsToPending(BaseQueueItem.STATUS_FAILED);
  }

  /**
   * Starts QueueService once per returned row. An exception logs and ends the loop, and services
   * already started for earlier rows are not undone.
   */
  public static void reprocessItems(Context context) {
    try (Cursor cursor = USQApplication.getOpenHelper().getWritableDatabase().rawQuery(getReprocessQuery(), null)) {
      while (cursor.moveToNext()) {
        int uploadType = cursor.getInt(cursor.getColumnIndex("Type_ID"));
        int itemId = cursor.getInt(cursor.getColumnIndex("_id"));

        Intent intent = new Intent(context, QueueService.class);
        intent.putExtra("typeID", uploadType);
        intent.putExtra("itemID", itemId);
        context.startService(intent);
      }
    } catch (Exception e) {
      Logger.LogError(e);
    }

  }

  /**
   * The item's own GUID is the batch key, while the batchGuid argument is only used as the batch
   * name. With a null context the item is saved but no form is copied and no service starts.
   */
  public static void Enqueue(BaseQueueItem item, String batchGuid, Context context){
    if(item.getBatchGuid() != null && !item.getBatchGuid().isEmpty()) {
      ensureBatchCreated(item.getBatchGuid(), batchGuid);
    }
    item.save();
    Log.w("Queue", item.getClass().getSimpleName() + " item queued.");
    if (context != null) {
      if(item instanceof ActionItem){
        // Runs before the service is started, so the form row is written before the item is handed
        // off.
        storeFormAsExtraQueueItemData(((ActionItem)item).myFormID);
      }
      Intent mRequestIntent = new Intent(context, QueueService.class);
      mRequestIntent.putExtra("typeID", item.getType());
      mRequestIntent.putExtra("itemID", item.getID());
      context.startService(mRequestIntent);
    }
  }

  /**
   * With no row for this Global_ID, inserts one with pending status, the name if it is non-null,
   * and Last_Modified. Otherwise it only refreshes Last_Modified.
   */
  private static void ensureBatchCreated(String batchGuid, String batchName) throws IllegalArgumentException {

    SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
    ContentValues values = new ContentValues();
    values.put("Last_Modified", Utils.getDateTime());

    if (DatabaseUtils.queryNumEntries(db, "Queue_Batch", "Global_ID = ?", new String[]{batchGuid}) <= 0) {
      values.put("Global_ID", batchGuid);
      values.put("Status", BaseQueueItem.STATUS_PENDING);
      if(batchName != null) {
        values.put("Name", batchName);
      }
      db.insert("Queue_Batch", null, values);
    } else {
      db.update("Queue_Batch", values, "Global_ID = ?", new String[]{batchGuid});
    }
  }

  /**
   * All five updates share one transaction. If any of them throws, the error is logged and
   * endTransaction rolls every update back, because setTransactionSuccessful was never reached.
   */
  public static void resetItemsToPending(int recordStatus) {
    final SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();

    db.beginTransaction();
    try {
      db.execSQL(getResetItemsStatement("Action_Item", recordStatus));
      db.execSQL(getResetItemsStatement("Data_Item", recordStatus));
      db.execSQL(getResetItemsStatement("File_Item", recordStatus));
      db.execSQL(getResetItemsStatement("Error_Item", recordStatus));
      // Unlike the item tables, batches keep their status in a column named Status.
      db.execSQL("UPDATE Queue_Batch SET Status = 0 WHERE Status = " + recordStatus);
      db.setTransactionSuccessful();
    } catch (Exception e){
      Logger.LogError(e);
    } finally {
      db.endTransaction();
    }
  }

  private static String getResetItemsStatement(String tableName, int status) {
    return "UPDATE " + tableName
            + " SET Status_ID = 0"
            + " WHERE Status_ID = " + status;
  }

  /**
   * Returns one non-null Status_Reason from this table's rows in the batch whose Status_ID is
   * neither 1 nor 3, or null if there is none. The query has no ORDER BY, so SQLite decides which
   * matching row comes back.
   */
  private static String getFailureMessage(String tableName, String batchGuid){
    final SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
    String failureMessage = null;
    String query = "SELECT Status_Reason FROM " + tableName
            + " WHERE Status_ID != 1"
            + " AND Status_ID != 3"
            + " AND Batch_Global_ID = ?"
            + " AND Status_Reason IS NOT NULL LIMIT 1";
    try (Cursor c = db.rawQuery(query, new String[]{String.valueOf(batchGuid)})){
      if (c.moveToFirst()){
        int failureColumn = c.getColumnIndex("Status_Reason");
        failureMessage = c.getString(failureColumn);
      }
    }

    return failureMessage;
  }

  /**
   * Checks Action_Item, then File_Item, then Data_Item, and stops at the first non-empty message.
   * Error_Item is never consulted. The result can be null or empty when no table has a reason.
   */
  public static String getFailureMessageFromBatch(String batchGuid){
    String failureMessage = getFailureMessage("Action_Item", batchGuid);
    if(failureMessage == null || failureMessage.isEmpty()){
      failureMessage = getFailureMessage("File_Item", batchGuid);
    }
    if(failureMessage == null || failureMessage.isEmpty()){
      failureMessage = getFailureMessage("Data_Item", batchGuid);
    }
    return failureMessage;
  }

  /**
   * Copies the form's Definition and Form_Hash into Action_Item_Form. CONFLICT_IGNORE keeps the
   * existing row when the insert would conflict, so enqueuing the same form twice does not throw.
   * If the form ID is not found, nothing is written.
   */
  private static void storeFormAsExtraQueueItemData(String formID){
    SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
    try (Cursor c = db.query("Form_Definition", new String[]{"Definition", "Form_Hash"}, "Form_ID == ?", new String[] {formID}, null, null, null)){
      if (c.moveToFirst()){
        int DefinitionColumn = c.getColumnIndex("Definition");
        int HashColumn = c.getColumnIndex("Form_Hash");
        ContentValues values = new ContentValues();
        values.put("Data", c.getString(DefinitionColumn));
        values.put("Form_ID", formID);
        values.put("Form_Hash", c.getString(HashColumn));
        db.insertWithOnConflict("Action_Item_Form", null, values, SQLiteDatabase.CONFLICT_IGNORE);
      }
    }
  }

  /**
   * Deleted = 1 removes the batch's items from the reprocess query's results.
   */
  public static void markBatchAsDeleted(String batchGuid){
    USQApplication.getOpenHelper().getReadableDatabase().execSQL("UPDATE Queue_Batch SET Deleted = 1 WHERE Global_ID = ?", new String[] {batchGuid});
  }
}
