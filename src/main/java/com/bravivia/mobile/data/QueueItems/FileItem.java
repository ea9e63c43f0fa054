package com.bravivia.mobile.data.QueueItems;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.webkit.MimeTypeMap;

import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.UssFileUtils;
import com.bravivia.mobile.data.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.Serializable;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.List;

/**
 * Queue item that uploads one stored file, or its marked-up output, with any pin set, markup and
 * EXIF identifiers attached as query parameters.
 */
public class FileItem extends BaseQueueItem implements Serializable
{
	/**
	 * This limit is not checked anywhere in this class.
	 */
	private static final long MAX_UPLOAD_SIZE_MB = 50; // in MB

	public static final int TYPE = 1;

	private String myFileID;
	private String myOverriddenFilename;

	/**
	 *
	 * @param FileID ID of the file
	 * @param OverriddenFilename Non-standard filename for the file, to override filename at upload time
	 * @param displayName Custom display name for item
	 * @param systemId System ID related to item
	 * @param userId user that item applies to
	 * @param BatchGlobalID The batch that this item is associated to
	 *
	 */
	public static FileItem create(String FileID, String OverriddenFilename, String displayName, String systemId, String userId, String BatchGlobalID)
	{
		return new FileItem(0, FileID, OverriddenFilename, displayName, systemId, userId, BatchGlobalID, Utils.getDateTime(), STATUS_PENDING, null, 0);
	}

	private FileItem(int id, String FileID, String OverriddenFilename, String displayName, String systemId, String userId, String BatchGlobalID,
					 String SubmissionDate, int statusId, String statusReason, int FailureCount)
	{
		super();
		myFileID = FileID;
		DisplayName = displayName;
		SystemID = systemId;
		myOverriddenFilename = OverriddenFilename;
		BatchGuid = BatchGlobalID;
		UserID = userId;
		StatusID = statusId;
		FailureMessage = statusReason;
		this.FailureCount = FailureCount;
		this.SubmissionDate = SubmissionDate;

		TypeID = TYPE;
		ID = id;
		Priority = HIGH_PRIORITY;
	}

	/**
	 * A file that is itself a markup output is uploaded from the Markup row's location, not from
	 * the normal file store. Returns null if there is no ID or the path is empty.
	 */
	private File getFile()
	{
		String filePath = null;

		if(myFileID != null)
		{
			if (!isFileMarkup())
			{
				// just return the original file if it isn't a marked up file
				filePath = UssFileUtils.getFileLocation(myFileID);
			}
			else
			{
				// get the marked up version of the file to return
				filePath = getMarkupImageLocation();
			}

			if(filePath != null && !filePath.equals(""))
			{
				try
				{
					return new File(URI.create(filePath));
				}
				catch (Exception e)
				{
					return new File(filePath);
				}
			}
		}

		return null;
	}

	/**
	 * Returns the item with the specified ID
	 *
	 * @param ID ID of the item to return
	 * @return Item with the specified ID, or <code>null</code> if no
	 * matching item was found
	 */
	public static FileItem getItem(int ID)
	{
		FileItem item = null;
		SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();

		Cursor c = db.query("File_Item", null, "_id = ?", new String[] {Integer.toString(ID)}, null, null, null);

		try
		{
			if(c.moveToFirst())
			{
				String fileId = c.getString(c.getColumnIndex("File_ID"));
				String friendlyName = c.getString(c.getColumnIndex("Friendly_Name"));
				String userId = c.getString(c.getColumnIndex("User_ID"));
				String systemId = c.getString(c.getColumnIndex("System_ID"));
				int statusId = c.getInt(c.getColumnIndex("Status_ID"));
				String batchGlobalID = c.getString(c.getColumnIndex("Batch_Global_ID"));
				String statusReason = c.getString(c.getColumnIndex("Status_Reason"));
				int failureCount = c.getInt(c.getColumnIndex("Failure_Count"));
				String displayName = c.getString(c.getColumnIndex("Display_Name"));
				String submissionDate = c.getString(c.getColumnIndex("Submission_Date"));

				// The stored Friendly_Name column holds the overridden filename; it fills that
				// slot, not the display name.
				item = new FileItem(ID, fileId, friendlyName, displayName, systemId, userId, batchGlobalID,
						submissionDate, statusId, statusReason, failureCount);
			}
		}
		finally
		{
			if(c != null)
				c.close();
		}

		return item;
	}

	private String getPushpinPinSetOid()
	{
		String pinSetOid = null;
		SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();

		Cursor c = db.query("Pushpin_Points", new String[]{"Pin_Set_OID"}, "Image_OID = ?", new String[]{myFileID}, null, null, null);

		try
		{
			if(c.moveToFirst())
			{
				pinSetOid = c.getString(0);
			}
		}
		finally
		{
			if(c != null)
				c.close();
		}

		return pinSetOid;
	}

	private boolean isFileMarkup()
	{
		boolean isMarkup = false;
		SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();

		Cursor markupQuery = db.query("Markup",
				null,
				"Output_OID = ?",
				new String[]{ myFileID }, null, null, null, null);
		try
		{
			isMarkup = markupQuery.getCount() > 0;
		}
		finally
		{
			if (markupQuery != null)
			{
				markupQuery.close();
			}
		}

		return isMarkup;
	}

	private String getMarkupImageLocation ()
	{
		String filePath = "";
		SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();

		Cursor markupQuery = db.query("Markup",
				null,
				"Output_OID = ?",
				new String[]{ myFileID }, null, null, null, null);

		try
		{
			if (markupQuery.moveToFirst())
			{
				// move to the location of the markup record
				filePath = markupQuery.getString(3);
			}
		}
		finally
		{
			if (markupQuery != null)
			{
				markupQuery.close();
			}
		}

		return filePath;
	}

	// get the markup record for an image if it exists
	private String getMarkupImageId (String imageId)
	{
		String markupImageId = null;
		SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();

		Cursor markupQuery = db.query("Markup",
				null,
				"Original_Image_OID = ?",
				new String[]{ imageId }, null, null, null, null);

		try
		{
			if (markupQuery.moveToFirst())
			{
				// move to the location of the markup record specific to the image
				if (markupQuery.getString(3) != null)
					markupImageId = markupQuery.getString(2);
			}
		}
		finally
		{
			if (markupQuery != null)
			{
				markupQuery.close();
			}
		}

		return markupImageId;
	}

	private Boolean isImageMarkup (String imageId)
	{
		boolean markup = false;
		SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();

		Cursor markupQuery = db.query("Markup",
				null,
				"Output_OID = ?",
				new String[]{ imageId }, null, null, null, null);

		try
		{
			if (markupQuery.moveToFirst())
			{
				// move to the location of the markup record specific to the image
				if (markupQuery.getString(3) != null)
					markup = true;
			}
		}
		finally
		{
			if (markupQuery != null)
			{
				markupQuery.close();
			}
		}

		return markup;
	}

	private String getExifDataOid()
	{
		String exifDataOid = null;
		SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();

		Cursor c = db.query("Image_Exif_Data", new String[]{"Data_OID"}, "Image_OID = ?", new String[]{myFileID}, null, null, null);

		try
		{
			if(c.moveToFirst())
			{
				exifDataOid = c.getString(0);
			}
		}
		finally
		{
			if(c != null)
				c.close();
		}

		return exifDataOid;
	}

	@Override
	public QueueItemPostResult post(Connection connection, Context context)
	{
		QueueItemPostResult postResult = new QueueItemPostResult();

		try
		{
			File uploadFile = getFile();

			if (uploadFile != null && uploadFile.exists() && uploadFile.length() > 0)
			{
				// Use the overridden filename if it is present, otherwise use the name of the file
				String filename = null;
				if(myOverriddenFilename != null && !myOverriddenFilename.isEmpty())
					filename = myOverriddenFilename;
				else
					filename = uploadFile.getName();

				String mediaType;
				// A name without a dot is sent as application/octet-stream. An unknown extension
				// makes getMimeTypeFromExtension return null, and null is then passed as the media
				// type.
				if (filename.contains("."))
					mediaType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(filename.substring(filename.lastIndexOf(".") + 1));
				else
					mediaType = "application/octet-stream";

				// Only the filename is URL-encoded. The IDs added below are appended raw, so they
				// must not contain characters like '&' or '='.
				String urlString = Connection.getRoot() + "/mobile/FileAccept.ashx?filename=" + URLEncoder.encode(filename, Charset.defaultCharset().name()) + "&ID=" + myFileID;

				// Check if the file has a pin set
				String pinSetOid = getPushpinPinSetOid();
				if (pinSetOid != null && !pinSetOid.isEmpty())
				{
					// if it has a pin set, then we need to attach the pin set ID
					urlString += "&pushpinSet=" + pinSetOid;
				}

				// Check if the file has markup
				String markupImageOid = getMarkupImageId(myFileID);

				if (markupImageOid != null && !markupImageOid.isEmpty())
				{
					// if it has markup, then we need to attach the markup image ID
					urlString += "&markup=" + markupImageOid;
				}

				// Check if the file is markup itself
				Boolean markup = isImageMarkup(myFileID);


				// Check if the image has exif data
				String exifDataOid = getExifDataOid();

				if (exifDataOid != null) {
					urlString += "&exif=" + exifDataOid;
				}


				Connection.ResponseObject response = connection.PerformDataRequest(new URL(urlString), new FileInputStream(uploadFile), mediaType);
				// if file returns a 200 response then we successfully uploaded it
				if(response.statusCode == 200)
				{
					postResult.Success = true;
					// if successfully uploaded and the file is markup, remove the markup record
					if(markup && markupImageOid != null)
					{
						UssFileUtils.removeMarkupRecord(markupImageOid);
					}
				}
				else
				{
					// Status 5 marks an HTTP 501 response and 4 marks any other non-200 response;
					// Success stays false in both cases.
					postResult.Status = response.statusCode == 501 ? STATUS_FAILED : STATUS_ERRORED;
					if (response.errorMessage != null)
						postResult.StatusReason = response.errorMessage;
				}
			}
			else
			{
				// missing or empty file: log it and report success so the form upload continues
				Logger.LogError(new Exception("File " + (uploadFile != null ? uploadFile.getPath() : "") + "(" +myFileID + ") not found or 0 bytes. Continuing to upload form."));

				// A missing or zero-length file counts as uploaded, so one lost attachment does
				// not block the rest of the batch.
				postResult.Success = true;
			}
		}
		catch (Exception e)
		{
			// If an upload fails due to an unexpected exception in our code...
			Logger.LogError(e, context);
		}

		return postResult;
	}

	@Override
	public boolean save()
	{
		ContentValues cv = new ContentValues();

		// base data
		putBaseAttributes(cv);

		cv.put("File_ID", myFileID);
		cv.put("Friendly_Name", myOverriddenFilename);

		SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
		ID = (int)db.insertWithOnConflict("File_Item", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

		return true;
	}

	@Override
	public void displayData(Activity activity)
	{
		File file = getFile();

		// getFile may return null here; it is passed straight to UssFileUtils without a check.
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(UssFileUtils.getUri(file, activity), UssFileUtils.getMimeType(file)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

		List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		// Checks that some app can open the file first, because startActivity with no matching
		// activity would throw.
		if(list.size() > 0)
			activity.startActivity(intent);
		else
		{
			new Utils.NoApplicationAvailableDialog().show(activity.getFragmentManager(), "notAvailableDialog");
		}
	}

	@Override	public int getType() { return TYPE; }
	@Override public String getTableName() { return  "File_Item"; }
}
