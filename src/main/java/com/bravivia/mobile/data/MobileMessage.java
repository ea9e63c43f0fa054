/*
 * Keeps one release-note row in the Mobile_Message table that matches the installed app version.
 * insertMobileMessage checks the table through getMobileMessageData. If the table is empty or the
 * first row's column 6 differs from USQApplication.getVersionName(), it replaces the contents with
 * a fresh row flagged First_Show "1". setShowFirstFlag later sets that flag to "0". The caller
 * owns the cursor returned by getMobileMessageData and must close it.
 */
package com.bravivia.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravivia.mobile.USQApplication;

public class MobileMessage {

    public static void insertMobileMessage() {
        // try-with-resources closes the cursor on every path, including when the delete or insert
        // below throws.
        try (Cursor cur = getMobileMessageData()) {
            // On an empty table the || stops early, so no row is read. Otherwise moveToFirst
            // selects the first row, and the rewrite runs only when column 6 no longer equals the
            // current version name. Repeat calls within one version leave the row and its flag
            // untouched.
            if (cur.getCount() == 0 || (cur.moveToFirst() && !cur.getString(6).equals(USQApplication.getVersionName()))) {
                SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
                String deleteQuery = "DELETE FROM Mobile_Message";

                // Deleting every row first keeps the table at a single message with the fixed
                // Message_ID "1".
                db.execSQL(deleteQuery);

                ContentValues cv = new ContentValues();

                cv.put("Message_ID", "1");
                cv.put("Workflow_Message_Title", "");
                cv.put("Workflow_Message", "");
                cv.put("Mobile_Message_Title", "PIM Mobile Working 20.0 Release");
                cv.put("Mobile_Message", "Your PIM Mobile Working app has been updated in readiness for the latest version of Mobile Working, (installed via PIM system upgrade). The 20.0 release includes some great features that enhance what you can do whilst out in the field. We have made improvements focused around three key areas:\n" +
                        "\n" +
                        "1) Live PIM Browsing - The Mobile Working app now provides live access to selected mobile-friendly features within your PIM system, accessible only when users are online. Starting with this release, you can now conduct live PIM searches for contacts and organisations, with more features planned for future versions. Initially, this functionality is only available to clients with Mobile Working installed on their PIM system. However, we plan to extend access for live PIM browsing to all PIM clients in a future release.\n" +
                        "\n" +
                        "2) Improved Reporting for Observations - Building on the SQL Server Reporting Services (SSRS) overhaul of defect management (snagging/punch lists) in previous releases, reporting on observations is now available on the SSRS framework. With additional format and output options, you now have greater flexibility to create observation reports to suit your needs. A new Observations band is also available on project and enquiry records in PIM web, which allows you to search and filter observation records, and then report on selected results you require.\n" +
                        "\n" +
                        "3) Bulk Edit Observation Records - As part of the new Observations band on project and enquiry records within PIM web, a new bulk edit tool is available. This allows you to save time by updating multiple observation records simultaneously.\n" +
                        " \n" +
                        "The 20.0 release notes provide further details regarding the above and outline all other aspects included in the release. Please contact your company IT for more information.\n");
                // The next call's check compares against this stored version.
                cv.put("Mobile_Version", USQApplication.getVersionName());
                cv.put("First_Show", "1");

                db.insert("Mobile_Message", null, cv);
            }
        }
    }

    /**
     * A null where clause updates every row; the row itself stays until the version changes.
     */
    public static void setShowFirstFlag() {
        ContentValues cv = new ContentValues();
        cv.put("First_Show", "0");

        USQApplication.getOpenHelper().getReadableDatabase()
                .update("Mobile_Message", cv, null, null);
    }

    /**
     * Null arguments return all columns of all rows; the caller must close the cursor.
     */
    public static Cursor getMobileMessageData() {
        return USQApplication.getOpenHelper().getReadableDatabase()
                .query("Mobile_Message", null, null, null, null, null, null, null);
    }



}
