/*
 * Reads and writes rows of the QR_Data table, which holds Data_Context_ID, Form_ID and Name.
 * getQRData returns the first row matching an ID, or null. TryGetFriendlyQRName returns that row's
 * Name, or the caller's default. writeQRCodeDataToDB writes a row through the caller's database
 * handle.
 */
package com.bravivia.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravivia.mobile.USQApplication;

public class QRCodeData {

    public String contextID;
    private String myName;
    public String formID;


    public static QRCodeData getQRData(String id) throws IllegalArgumentException {
        String[] projection = {"Data_Context_ID", "Form_ID", "Name"};
        SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();

        QRCodeData cc;

        // The limit "1" caps the query at one row, so only the first match is read.
        try (Cursor cursor = db.query("QR_Data", projection, "Data_Context_ID = ?",
                new String[]{id}, null, null, null, "1")) {

            if (cursor.moveToFirst()) {
                // At least one record exists
                cc = new QRCodeData();

                cc.contextID = cursor.getString(cursor.getColumnIndex("Data_Context_ID"));
                cc.formID = cursor.getString(cursor.getColumnIndex("Form_ID"));
                cc.myName = cursor.getString(cursor.getColumnIndex("Name"));

                return cc;
            }

            // Null means no row has this ID; callers must check before using the fields.
            return null;
        }

    }

    /**
     * The default is returned only when no row matches. A matching row whose Name is SQL NULL
     * yields null instead.
     */
    public static String TryGetFriendlyQRName(String ContextIDJSON, String Default )
    {
        String result = Default;

        SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();

        try( Cursor qr_details = db.query("QR_Data", new String[]{"Name"},
                "Data_Context_ID = ?", new String[] { ContextIDJSON }, null, null, null) )
        {
            if(qr_details.moveToFirst())
            {
                result = qr_details.getString(qr_details.getColumnIndex("Name"));
            }
        }

        return result;
    }
    public static void writeQRCodeDataToDB(String contextID, String formID, String name, SQLiteDatabase db)
    {
        ContentValues values = new ContentValues();

        values.put("Data_Context_ID",contextID);
        values.put("Form_ID",formID);
        values.put("Name",name);

        // If the new row breaks a unique constraint, SQLite deletes the conflicting row and
        // inserts this one instead of failing.
        db.insertWithOnConflict("QR_Data", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }



}
