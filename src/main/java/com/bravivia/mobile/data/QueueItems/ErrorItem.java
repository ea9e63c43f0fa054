/*
 * Turns a Throwable into an XML error report and keeps it as a low-priority queue item that can be
 * stored in the Error_Item table and handed to a sender later. create collects the message, the
 * stack traces, the split class name, the first cause, the user, the site root and a timestamp,
 * feeds them to BuildXMLString and wraps the resulting string in a pending item. save writes that
 * string with the base attributes, getItem rebuilds an item from a row through the private
 * constructor, and post passes the stored XML to DefaultExceptionHandler.AsyncSendError.
 * Capabilities.errorLogCapable() decides whether the report is a nested "error" element or a flat
 * "DebugReport".
 */
package com.bravivia.mobile.data.QueueItems;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Xml;

import com.bravivia.mobile.DefaultExceptionHandler;
import com.bravivia.mobile.USQApplication;
import com.bravivia.mobile.data.Capabilities;
import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.DeviceUtils;
import com.bravivia.mobile.data.Utils;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

public class ErrorItem extends BaseQueueItem
{
	/**
	 * Stored as TypeID and returned by getType; FileItem uses 1, so the value tells the two kinds
	 * of queued item apart.
	 */
	public static final int TYPE = 4;

	/**
	 * The whole serialized report, and the item's only payload: save writes it to the Data column
	 * and post hands it unchanged to the sender.
	 */
	private String XmlErrorData;


    /**
     * Build the XML error report
     * @param Version The version of the app that caused the exception
     * @param Device The API version
     * @param User Current username if logged in
     * @param SiteURL Site URL for active connection
     * @param Date The time of the exception as determined by the device
     * @param Context The context where the exception occurred
     * @param SystemError Additional information for the report
     * @param ExceptionMessage The exception.getMessage()
     * @param StackTrace The printed stack trace of the exception
    */
    private static void BuildXMLString(Writer w, String Version, String Device, String User, String SiteURL, String Date,
                                       String Context, String SystemError, String ExceptionMessage, String StackTrace,
                                       String errorType, String source, String causeMessage, String causeSource, String causeStackTrace, String causeType)
    {
        try {
            // The serializer writes straight into w, and create reads w.toString() afterwards, so
            // an IOException part way through leaves only the text written before it.
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(w);
            xmlSerializer.startDocument("UTF-8", true);

            // Picks one of two report layouts; both branches open and close exactly one root
            // element before endDocument.
            if (Capabilities.errorLogCapable()) {
                xmlSerializer.startTag("", "error");
                xmlSerializer.attribute("", "type", errorType);

                // appendMessageItem drops null values, so a null exception message gives no
                // description element at all, not an empty one.
                appendMessageItem(xmlSerializer, "date", Date);
                appendMessageItem(xmlSerializer, "description", ExceptionMessage);
                appendMessageItem(xmlSerializer, "source", source);
                appendMessageItem(xmlSerializer, "stackTrace", StackTrace);

                // A cause whose getMessage() is null also leaves causeMessage null, so that cause
                // gets no nested element even though create found it.
                if (causeMessage != null) {
                    xmlSerializer.startTag("", "error");
                    xmlSerializer.attribute("", "type", causeType);
                    appendMessageItem(xmlSerializer, "description", causeMessage);
                    appendMessageItem(xmlSerializer, "source", causeSource);
                    appendMessageItem(xmlSerializer, "stackTrace", causeStackTrace);
                    xmlSerializer.endTag("", "error");
                }

                xmlSerializer.startTag("", "deviceInfo");
                appendMessageItem(xmlSerializer, "manufacturer", Build.MANUFACTURER);
                appendMessageItem(xmlSerializer, "model", Build.MODEL);
                appendMessageItem(xmlSerializer, "brand", Build.BRAND);
                appendMessageItem(xmlSerializer, "deviceOSName", "Android");
                // SDK_INT is made a string by concatenation; appConfiguration and appType below
                // are fixed literals, not read from the build.
                appendMessageItem(xmlSerializer, "deviceOSVersion", Build.VERSION.SDK_INT + "");
                appendMessageItem(xmlSerializer, "appVersion", Version);
                appendMessageItem(xmlSerializer, "appConfiguration", "Release");
                appendMessageItem(xmlSerializer, "appType", "PIM Mobile");
                xmlSerializer.endTag("", "deviceInfo");

                xmlSerializer.startTag("", "connectionInfo");
                appendMessageItem(xmlSerializer, "siteURL", SiteURL);
                appendMessageItem(xmlSerializer, "status", ConnectionUtils.isConnectionAvailable() ? "Online" : "Offline");
                // isConnectionAvailable() is called again here, separately from the status line,
                // so the two values can disagree if connectivity changes in between; with no
                // active network info the type is left empty, as in the DebugReport branch.
                NetworkInfo activeInfo = ConnectionUtils.isConnectionAvailable() ? ConnectionUtils.getConnectivityManager().getActiveNetworkInfo() : null;
                appendMessageItem(xmlSerializer, "type", activeInfo != null ?  activeInfo.getTypeName() : "");
                xmlSerializer.endTag("", "connectionInfo");

                // Closes the outer error element opened at the top of this branch, after the
                // nested cause, deviceInfo and connectionInfo children.
                xmlSerializer.endTag("", "error");
            } else {
                xmlSerializer.startTag("", "DebugReport");

                xmlSerializer.startTag("", "ConnectionInfo");
                appendMessageItem(xmlSerializer, "ConnectionStatus", ConnectionUtils.isConnectionAvailable() ? "Online" : "Offline");
                // When offline, ConnectionInfo holds only ConnectionStatus; the detail fields are
                // written only while a connection is reported.
                if (ConnectionUtils.isConnectionAvailable()) {
                    NetworkInfo info = ConnectionUtils.getConnectivityManager().getActiveNetworkInfo();
                    if (info != null) {
                        appendMessageItem(xmlSerializer, "Type", info.getTypeName());
                        appendMessageItem(xmlSerializer, "NetworkAdapterState", info.getState().name());
                        appendMessageItem(xmlSerializer, "SubType", info.getSubtypeName());
                        appendMessageItem(xmlSerializer, "InternetConnectivity", info.isConnected() ? "Connected" : "Disconnected");
                        appendMessageItem(xmlSerializer, "Roaming", info.isRoaming() ? "Roaming" : "Not Roaming");
                        appendMessageItem(xmlSerializer, "FailedOver", info.isFailover() ? "Failed Over" : "Not Failed Over");

                        if (info.getReason() != null)
                            appendMessageItem(xmlSerializer, "FailureReason", info.getReason());

                        if (info.getExtraInfo() != null)
                            appendMessageItem(xmlSerializer, "ExtraInfo", info.getExtraInfo());
                    } else {
                        appendMessageItem(xmlSerializer, "Info", "No Active Connection was available.");
                    }
                }
                xmlSerializer.endTag("", "ConnectionInfo");

                xmlSerializer.startTag("", "DeviceInfo");
                appendMessageItem(xmlSerializer, "Manufacturer", Build.MANUFACTURER);
                appendMessageItem(xmlSerializer, "Model", Build.MODEL);
                appendMessageItem(xmlSerializer, "Brand", Build.BRAND);
                xmlSerializer.endTag("", "DeviceInfo");

                xmlSerializer.startTag("", "AndroidInfo");
                appendMessageItem(xmlSerializer, "SDKVersion", Integer.toString(Build.VERSION.SDK_INT));
                appendMessageItem(xmlSerializer, "Release", Build.VERSION.RELEASE + ", " + Build.VERSION.CODENAME);
                appendMessageItem(xmlSerializer, "BuildID", Build.DISPLAY);
                // DeviceUtils values are written as decimal strings, in whatever units those
                // helpers return.
                appendMessageItem(xmlSerializer, "CPUCount", Long.toString(DeviceUtils.getCPUCores()));
                appendMessageItem(xmlSerializer, "AllocatedHEAP", Long.toString(DeviceUtils.getDalvikHeapSize()));
                appendMessageItem(xmlSerializer, "UsedHEAP", Long.toString(DeviceUtils.getDalvikUsedHeap()));
                appendMessageItem(xmlSerializer, "MaxHEAP", Long.toString(DeviceUtils.getMaxDalvikHeap()));
                xmlSerializer.endTag("", "AndroidInfo");

                xmlSerializer.startTag("", "GeneralInfo");
                appendMessageItem(xmlSerializer, "Version", Version);
                appendMessageItem(xmlSerializer, "APIVersion", Device);
                appendMessageItem(xmlSerializer, "User", User);
                appendMessageItem(xmlSerializer, "SiteURL", SiteURL);
                appendMessageItem(xmlSerializer, "Date", Date);
                // Context is the toString() of the object create received, or null and then left
                // out.
                appendMessageItem(xmlSerializer, "Context", Context);
                appendMessageItem(xmlSerializer, "AdditionalInfo", SystemError);
                appendMessageItem(xmlSerializer, "ExceptionMessage", ExceptionMessage);
                appendMessageItem(xmlSerializer, "StackTrace", StackTrace);
                xmlSerializer.endTag("", "GeneralInfo");

                xmlSerializer.endTag("", "DebugReport");
            }

            // Per the XmlPull contract, endDocument closes any start tags still open and flushes
            // the output into w.
            xmlSerializer.endDocument();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes key with value as its text, or nothing when value is null; a null key produces an
     * element literally named "null".
     */
    private static void appendMessageItem(XmlSerializer xmlSerializer, String key, String value) throws IOException {
        if (value != null) {
            xmlSerializer.startTag("", key == null ? "null" : key).text(value).endTag("", key == null ? "null" : key);
        }
    }

    /**
     * Shared by create, which passes id 0 and a pending status, and by getItem, which passes the
     * values of a stored row; TypeID, ID and Priority are always set here.
     */
    private ErrorItem(int id, String XmlErrorData, String DisplayName, String systemId, String userId, String BatchGlobalID,
								   String SubmissionDate, int statusId, String statusReason, int FailureCount)
	{
		super();
		this.XmlErrorData = XmlErrorData;
		this.DisplayName = DisplayName;
		SystemID = systemId;
		this.BatchGuid = BatchGlobalID;
		UserID = userId;
		this.SubmissionDate = SubmissionDate;
		StatusID = statusId;
		FailureMessage = statusReason;
		this.FailureCount = FailureCount;

		TypeID = TYPE;
		ID = id;
		// Error reports are queued at LOW_PRIORITY, while FileItem uses HIGH_PRIORITY.
		Priority = LOW_PRIORITY;
	}

	/**
	 * Returns null when any step throws, so callers must check the result; the item is not saved
	 * here.
	 */
	public static ErrorItem create(Throwable exception, Object currentContext, String submitSystemError)
	{
		ErrorItem newItem = null;

		try
		{
			/* Get all the data for logging */
			String Date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZZZZZ", Locale.UK).format(new Date());
			String ExceptionMessage = exception.getMessage();
			Writer stackTrace = new StringWriter();
			// printStackTrace also prints the "Caused by" sections, so the main trace already
			// contains the cause chain.
			exception.printStackTrace(new PrintWriter(stackTrace));
			String StackTrace = stackTrace.toString();
			String User = USQApplication.getUserAuthProvider().getCurrentUsername();
			String SiteURL = Connection.getRoot();
			String Context = currentContext == null ? null : currentContext.toString();
			String Device = Integer.toString(7);
			String Version = USQApplication.getVersionName();

			/* Get type of error and source for logging */
			String className = exception.getClass().getName();
			// For java.lang.IllegalStateException this gives errorType "IllegalStateException" and
			// source "java.lang"; a class name without a dot makes lastIndexOf return -1, the
			// source substring then throws, and create returns null.
			String errorType = className.substring(className.lastIndexOf(".") + 1);
			String source = className.substring(0, className.lastIndexOf("."));

			/* Check for and retrieve data for any causes within the exception */
			String causeMessage = null;
			String causeSource = null;
			String causeStackTrace = null;
			String causeType = null;

			// Only the direct cause gets its own fields; deeper causes appear only inside the
			// printed traces.
			if(exception.getCause() != null)
			{
				Throwable cause = exception.getCause();
				causeMessage = cause.getMessage();
				String causeClassName = cause.getClass().getName();
				causeType = causeClassName.substring(causeClassName.lastIndexOf(".") + 1);
				causeSource = causeClassName.substring(0, causeClassName.lastIndexOf("."));
				// The stackTrace variable is reused for the cause after the main trace has been
				// copied to StackTrace.
				stackTrace = new StringWriter();
				cause.printStackTrace(new PrintWriter(stackTrace));
				causeStackTrace = stackTrace.toString();
			}

			Writer w = new StringWriter();
			BuildXMLString(w, Version, Device, User, SiteURL, Date, Context, submitSystemError, ExceptionMessage, StackTrace,
					errorType, source, causeMessage, causeSource, causeStackTrace, causeType);

			// create new item from XML
			newItem = new ErrorItem(0, w.toString(), null, null, null, null, Utils.getDateTime(), STATUS_PENDING, null, 0);
		}
		catch (Exception ex)
		{
			// errors while capturing an error are only printed
			ex.printStackTrace();
		}

		return newItem;
	}

	/**
	 * Returns the item with the specified ItemOID
	 * @param OID ID of the item to return
	 * @return Item with the specified ID, or <code>null</code> if none was found
	 */
	public static ErrorItem getItem(int OID)
	{
		ErrorItem item = null;
		// Reads a single row by primary key; the constructor restores every base field from its
		// column.
		SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();

		Cursor c = db.query("Error_Item", null, "_id = ?", new String[] {Integer.toString(OID)}, null, null, null);

		try
		{
			// No matching row leaves item null, which is what the method returns.
			if(c.moveToFirst())
			{
				String xml = c.getString(c.getColumnIndex("Data"));
				String userId = c.getString(c.getColumnIndex("User_ID"));
				String systemId = c.getString(c.getColumnIndex("System_ID"));
				int statusId = c.getInt(c.getColumnIndex("Status_ID"));
				String batchGlobalID = c.getString(c.getColumnIndex("Batch_Global_ID"));
				String statusReason = c.getString(c.getColumnIndex("Status_Reason"));
				int failureCount = c.getInt(c.getColumnIndex("Failure_Count"));
				String displayName = c.getString(c.getColumnIndex("Display_Name"));
				String submissionDate = c.getString(c.getColumnIndex("Submission_Date"));

				item = new ErrorItem(OID, xml, displayName, systemId, userId, batchGlobalID, submissionDate, statusId, statusReason, failureCount);
			}
		}
		finally
		{
			// The cursor is closed even if reading a column throws.
			if(c != null)
				c.close();
		}

		return item;
	}

	@Override
	public boolean save()
	{
		ContentValues cv = new ContentValues();

		// base data
		putBaseAttributes(cv);

		// the "payload" (XML)
		cv.put("Data", XmlErrorData);

		SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();
		// insertWithOnConflict returns the new row id, or -1 on failure, and that becomes ID;
		// CONFLICT_REPLACE replaces an existing row that has the same key.
		ID = (int)db.insertWithOnConflict("Error_Item", null, cv, SQLiteDatabase.CONFLICT_REPLACE);

		// Returns true whatever the insert returned.
		return true;
	}

	@Override	public int getType() { return TYPE; }
	/**
	 * The same table name is used directly in getItem and save.
	 */
	@Override public String getTableName() { return "Error_Item"; }

	@Override
	public QueueItemPostResult post(Connection connection, Context context)
	{
		QueueItemPostResult result = new QueueItemPostResult();

		try
		{
			// Work is handed to AsyncSendError together with the context; post does not look at
			// what the send produces.
			DefaultExceptionHandler.AsyncSendError task = new DefaultExceptionHandler.AsyncSendError();
			task.setContext(context);
			task.execute(XmlErrorData);
		}
		catch (Exception ex)
		{
			// errors while sending an error are only printed
			ex.printStackTrace();
		}
		// always reported as a success
		result.Success = true;

		// Success is set even when creating or starting the task threw, so an error item is
		// reported as posted.
		return result;
	}
}
