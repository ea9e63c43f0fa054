package com.bravivia.mobile.data;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.bravivia.mobile.USQApplication;

import java.util.ArrayList;

/**
 * Download counters are static and shared, so only one download set is tracked at a time.
 */
public abstract class DownloadManager
{
	private static Integer myNewFiles = 0;
	private static Integer mySuccessfulFiles = 0;
	private static Integer myPendingFiles = 0;
	private static Integer myFailedFiles = 0;
	
	// Sets the files that are being downloaded 
	// Adds the new download information to the database 
	static void setCurrentFiles(ArrayList<String> files)
	{
		myNewFiles = files.size();
		myPendingFiles = files.size();
		mySuccessfulFiles = 0;
		myFailedFiles = 0;
		insertNewDownloadValuesToDB();
	}

	// When a file has downloaded - add it to successful count or failed count
	// If that was the last file from the current files set, store the counts
	// and broadcast the download-complete action.
	public static void addFile(Boolean success, Context context)
	{
		if (success) 
		{
			mySuccessfulFiles++;
		} 
		else 
		{
			myFailedFiles++;
		}
    	
		myPendingFiles--;
		
		if (myPendingFiles == 0)
		{
			insertNewDownloadValuesToDB(); 	// store the final counts

			Crawler.setDownloadingStatus(false);
			Intent intent = new Intent();
			intent.setAction("com.bravivia.mobile.DOWNLOAD_COMPLETE");
			context.sendBroadcast(intent);
		}
	}
	
	// ADD THE VALUES TO THE DATABASE
			private static void insertNewDownloadValuesToDB()
			{
				// The table always holds just the three current count rows; old rows are cleared
				// first.
				USQApplication.getOpenHelper().getWritableDatabase().delete("Downloaded_Files", null, null);
				
				ContentValues cv1 = new ContentValues();
				cv1.put("Status", "New Files");
				cv1.put("Value", Integer.toString(myNewFiles));
				ContentValues cv2 = new ContentValues();
				cv2.put("Status", "Successful Files");
				cv2.put("Value", Integer.toString(mySuccessfulFiles));
				ContentValues cv3 = new ContentValues();
				cv3.put("Status", "Failed Files");
				cv3.put("Value", Integer.toString(myFailedFiles));
				
				USQApplication.getOpenHelper().getWritableDatabase().insert("Downloaded_Files", null, cv1);
				USQApplication.getOpenHelper().getWritableDatabase().insert("Downloaded_Files", null, cv2);
				USQApplication.getOpenHelper().getWritableDatabase().insert("Downloaded_Files", null, cv3);
			}
}
