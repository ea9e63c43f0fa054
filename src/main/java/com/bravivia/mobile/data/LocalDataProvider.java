/*
 * Exposes read-only queue and download status views of the app database through a ContentProvider.
 * query matches the URI, builds raw SQL over a UNION ALL of the Action_Item, File_Item and
 * Data_Item tables, and joins Queue_Status_Type for display names. Download counts are read from
 * Downloaded_Files. insert, update and delete return 0 or null, and getType returns null. The
 * static URI matcher is filled in onCreate, so onCreate must run before query.
 */
package com.bravivia.mobile.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bravivia.mobile.USQApplication;

public class LocalDataProvider extends ContentProvider {
    private static final String AUTHORITY = "com.bravivia.mobile";

    /**
     * queueitem/<batch global id> lists one batch's items. batch/bystatus/<n> lists batches for n
     * = 1 pending, 2 completed and 3 failed, and returns the Downloaded_Files counts for n = 4.
     */
    public static final String QUEUE_ITEM_URI = "content://" + AUTHORITY + "/queueitem";
    public static final String QUEUE_BATCH_URI = "content://" + AUTHORITY + "/batch";

    private static final int URI_QUEUE_ITEM = 2;
    private static final int URI_QUEUE_BATCH_BY_STATUS = 5;

    private static final int PENDING_SECTION = 1;
    private static final int COMPLETED_SECTION = 2;
    private static final int FAILED_SECTION = 3;

    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    @Override
    public boolean onCreate() {
        sUriMatcher.addURI(AUTHORITY,"queueitem/*", URI_QUEUE_ITEM);
        sUriMatcher.addURI(AUTHORITY,"batch/bystatus/#", URI_QUEUE_BATCH_BY_STATUS);
        return true;
    }

    /**
     * Joins props with bare commas: {"_id","Type_ID"} on Action_Item gives " SELECT _id,Type_ID
     * FROM Action_Item WHERE …". The leading space keeps the union well formed after "UNION ALL".
     */
    private String getQueueItemsOfType(String targetTable, String[] props, String where)
    {
        StringBuilder queueItemsTable = new StringBuilder();
        queueItemsTable.append(" SELECT ");
        final int propLen = props.length;

        for(int x=0; x < propLen; x++)
        {
            queueItemsTable.append(props[x]);
            if ( x < propLen - 1)
            {
                queueItemsTable.append(',');
            }
        }
        queueItemsTable.append(" FROM ").append(targetTable).append(" WHERE ").append(where);

        return queueItemsTable.toString();
    }

    /**
     * UNION ALL keeps every row, including duplicates, and requires the three tables to supply the
     * same columns in props order. The where text is repeated in each branch.
     */
    private String getQueueItems(String[] props, String where)
    {
        String actionItem = getQueueItemsOfType("Action_Item", props , where);
        String fileItem = getQueueItemsOfType("File_Item", props, where);
        String dataItem = getQueueItemsOfType("Data_Item", props, where);

        return String.format("SELECT * FROM (%s UNION ALL%s UNION ALL %s)", actionItem, fileItem, dataItem);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();

        // A URI that matches neither pattern falls through the switch and returns a null cursor.
        int uriType = sUriMatcher.match(uri);
        Cursor c = null;
        switch(uriType)
        {
            case URI_QUEUE_ITEM:
                // The last segment is compared with Batch_Global_ID, not with _id.
                final String itemId = uri.getLastPathSegment();
                // the where clause appears once per item table in the union
                c = db.rawQuery(
                        " SELECT qi.*,qst.Display_Name AS status FROM (" + getQueueItems(new String []{ "_id", "Type_ID", "Status_ID", "Batch_Global_ID", "Display_Name" },"Batch_Global_ID = ?") +") qi " +
                                "INNER JOIN Queue_Status_Type qst ON qi.Status_ID = qst.Status_ID",
                        new String[]{itemId, itemId, itemId});


                break;

            case URI_QUEUE_BATCH_BY_STATUS:
                String status = uri.getLastPathSegment();
                // The # pattern matches only digits, so parseInt succeeds unless the number
                // overflows int.
                int iStatus = Integer.parseInt(status);
                final String pendingWhere = "b.Status != 3 AND b.Status != 5";

                // Section 4 skips the batch query and returns the rows DownloadManager writes to
                // Downloaded_Files.
                if(iStatus == 4)
                    c = db.rawQuery(
                            "SELECT _id, Status, Value FROM Downloaded_Files",
                            null);
                else
                {
                    String sWhere;
                    switch(iStatus)
                    {
                        case PENDING_SECTION:
                            sWhere = pendingWhere;
                            break;
                        case COMPLETED_SECTION:
                            sWhere = "b.Status = 3";
                            break;
                        case FAILED_SECTION:
                            sWhere = "b.Status = 5";
                            break;
                        // Any other number leaves sWhere null, which is concatenated as the SQL
                        // word null. "WHERE null AND …" is never true, so the cursor is empty.
                        default:
                            sWhere = null;
                            break;
                    }

                    // Items are limited to the current user and connected system inside each union
                    // branch, and the inner join drops batches with no such items. Grouping gives
                    // each batch its item count across the three tables and its highest
                    // Failure_Count as retry_count. Batches are sorted newest Last_Modified first.
                    c = db.rawQuery(
                            "SELECT b._id AS _id, b.Status AS Status, b.Name AS Name, qst.Display_Name AS Display_Name, "+
                                    "COUNT(i._id) AS total_items, b.Last_Modified AS Last_Modified, b.Global_ID AS Global_ID, MAX(i.Failure_Count) AS retry_count " +
                                    " FROM Queue_Batch b " +
                                    "INNER JOIN (" + getQueueItems(new String [] {"_id", "Type_ID", "Failure_Count", "Batch_Global_ID"}, "User_ID = '"+UserAuth.getUserID()+"' AND System_ID = '" + Connection.getConnectedSystemID() + "' ") +") i ON b.Global_ID = i.Batch_Global_ID "+
                                    "INNER JOIN Queue_Status_Type qst ON b.Status = qst.Status_ID " +
                                    "WHERE " + sWhere + " AND (b.Deleted != 1 OR b.Deleted IS NULL) " +
                                    "GROUP BY b.Global_ID, b.Name, qst.Display_Name ORDER BY b.Last_Modified DESC",
                            null);
                }
                break;

        }

        return c;
    }

    @Override
    public int delete(Uri uri, String s, String[] strings) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String s, String[] strings) {
        return 0;
    }


}
