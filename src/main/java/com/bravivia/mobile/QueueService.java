package com.bravivia.mobile;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.QueueItems.ActionItem;
import com.bravivia.mobile.data.QueueItems.BaseQueueItem;
import com.bravivia.mobile.data.QueueItems.ErrorItem;
import com.bravivia.mobile.data.QueueItems.FileItem;
import com.bravivia.mobile.data.UserAuth;

import java.util.ArrayList;

/**
 * Processes one queue item per start request on a background looper, and posts failure
 * notifications.
 */
public class QueueService extends Service
{
	public static final int FileNotificationID = 2;
	public static final int DataNotificationID = 1;
	/**
	 * Keys of the form "typeID.itemID" mark items being handled, so a duplicate request for the
	 * same item returns at once. For example type 2, item 17 gives "2.17".
	 */
	private static ArrayList<String> ourItemsInProgress = new ArrayList<String>();
	private ServiceHandler myServiceHandler;

	private final class ServiceHandler extends Handler
	{
		private Context context;

		private ServiceHandler(Looper looper, Context passedContext)
		{
			super(looper);
			context = passedContext;
		}

		@Override
		public void handleMessage(Message msg)
		{
			Bundle bundle = msg.getData();

			int itemID = bundle.getInt("itemID");
			int typeID = bundle.getInt("typeID");

			String key = typeID + "." + itemID;
			if (ourItemsInProgress.contains(key))
			{
				Log.d("Queue", key + "already processing, exiting.");
				return;
			}

			ourItemsInProgress.add(key);

			Log.d("Queue", key + " started processing.");

			try
			{
				BaseQueueItem workItem = BaseQueueItem.getItem(itemID, typeID);

				if (workItem != null)
				{
					Log.d("Queue", key + " incoming status: " + workItem.getStatusID());

					// Skip items that are already processing (1) or complete (3)
					if (workItem.getStatusID() != BaseQueueItem.STATUS_IN_PROGRESS && workItem.getStatusID() != BaseQueueItem.STATUS_COMPLETE)
					{
						if (shouldProcessItem(workItem) == true)
						{

							// With no connection the item goes back to status 2 and waits for a
							// later request.
							if (ConnectionUtils.isConnectionAvailable() == false)
							{
								workItem.updateItemStatus(BaseQueueItem.STATUS_WAITING);
								stopSelf(msg.arg1);
								return;
							}

							Connection connection;

							// Marked as processing (1) before posting, so a duplicate request
							// skips it through the status check above.
							workItem.updateItemStatus(BaseQueueItem.STATUS_IN_PROGRESS);

							if (!ConnectionUtils.hasValidContext())
								ConnectionUtils.setContext(context);

							if (workItem.canPost(context))
							{
								connection = ConnectionUtils.getCurrentConnection();
								BaseQueueItem.QueueItemPostResult result = workItem.post(connection, context);

								if (result.Success)
								{
									if (workItem instanceof ErrorItem)
									{
										// A successful error item is removed instead of being
										// marked complete.
										workItem.delete();
									}
									else
									{
										workItem.updateItemStatus(BaseQueueItem.STATUS_COMPLETE);

										if (workItem instanceof ActionItem)
										{
											Intent intent = new Intent("REBIND_FORM_DATA");

											// Runs before the broadcast, so receivers of
											// REBIND_FORM_DATA see the Actions_Performed table
											// already cleared.
											cleanUpActionsPerformed();

											QueueService.this.sendBroadcast(intent);
										}
									}
								}
								else
								{
									// For example, the tenth failure gives a count of 10 and
									// status 5, while the eleventh gives status 4 again.
									workItem.FailureCount++;

									// Every tenth failure, or a status 5 result, marks the item as 5 instead of 4
									workItem.updateItemStatus(
											(result.Status == BaseQueueItem.STATUS_FAILED || workItem.FailureCount % 10 == 0) ? BaseQueueItem.STATUS_FAILED : BaseQueueItem.STATUS_ERRORED,
											result.StatusReason);

									String failureMessage = getString(R.string.message_failed_default) + " - " + workItem.getDisplayName();

									// File items share one notification ID and all other items
									// another, so each new failure replaces the earlier notice of
									// the same kind.
									int notificationID = DataNotificationID;
									if (workItem instanceof FileItem)
										notificationID = FileNotificationID;

									String title = workItem instanceof FileItem ? getString(R.string.message_failed_fileitem_title) : getString(R.string.message_failed_actionitem_title);

                                    sendNotification(title, failureMessage, notificationID, context);
								}
							}
							else
							{
								workItem.updateItemStatus(BaseQueueItem.STATUS_WAITING);
								stopSelf(msg.arg1);
								return;
							}
						}
						else
						{
							workItem.updateItemStatus(BaseQueueItem.STATUS_WAITING);
						}

						stopSelf(msg.arg1);
					}
				}

			}
			catch (Exception ex)
			{
				// Failures of type 4 items are only printed, not passed to Logger.
				if (typeID != ErrorItem.TYPE)
					Logger.LogError(ex, context);
				else
					ex.printStackTrace();

				// The item left as processing (1) would be skipped by every later request, so it goes
				// back to pending (one item is handled at a time), and the request is stopped as on
				// the other paths.
				Queue.resetItemsToPending(BaseQueueItem.STATUS_IN_PROGRESS);
				stopSelf(msg.arg1);
			}
			finally

			{
				// Always releases the key, even after an early return or an exception, so the item
				// can be queued again.
				ourItemsInProgress.remove(key);
				Log.d("Queue", key + " finished processing.");
			}
		}
	}

	private void sendNotification(String title, String message, int notificationID, Context context)
	{
		NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);
		notificationBuilder.setSmallIcon(R.drawable.ic_launcher_white);
		notificationBuilder.setContentTitle(title);
		notificationBuilder.setContentText(message);

		Intent resultIntent = new Intent(context, QueueFailedNotifications.class);

		// Builds an artificial back stack for when the user pressed the notification.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
		stackBuilder.addParentStack(QueueFailedNotifications.class);
		stackBuilder.addNextIntent(resultIntent);

		PendingIntent pendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
		notificationBuilder.setContentIntent(pendingIntent);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (notificationManager != null)
			notificationManager.notify(notificationID, notificationBuilder.build());
	}

	private boolean shouldProcessItem(BaseQueueItem workItem)
	{

		// Error items always qualify. Other items must belong to the signed-in user and either
		// have no system ID or match the connected system.
		boolean shouldProcess = workItem instanceof ErrorItem ? true : workItem.getUserID().equals(UserAuth.getUserID()) &&
				(workItem.getSystemID() == null
				|| workItem.getSystemID().equals(Connection.getConnectedSystemID()));

		if (workItem instanceof ActionItem)
		{
			// An action is also only processed once all file and data items of its batch are complete
			SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();
			String[] batchArgs = new String[] { String.valueOf(workItem.getBatchGuid()) };
			shouldProcess = shouldProcess && DatabaseUtils.queryNumEntries(db,
															"File_Item",
															"Batch_Global_ID = ? AND Status_ID != 3",
															batchArgs) <= 0 &&
						   DatabaseUtils.queryNumEntries(db,
														 "Data_Item",
														 "Batch_Global_ID = ? AND Status_ID != 3",
														 batchArgs) <= 0;
		}

		return shouldProcess;
	}

	public static void cleanUpActionsPerformed()
	{
		SQLiteDatabase db = USQApplication.getOpenHelper().getWritableDatabase();

		// Actions_Performed is emptied only when every action item is complete (3) or in status 5.
		try (Cursor numItemsCursor = db.rawQuery("SELECT 1 FROM Action_Item WHERE Status_ID != 3 AND Status_ID != 5 LIMIT 1", null))
		{
			if (!numItemsCursor.moveToFirst())
			{
				db.execSQL("DELETE FROM Actions_Performed");
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public void onCreate()
	{
		// Start up the thread running the service. Note that we create a
		// separate thread because the service normally runs in the process's main thread, which we don't want to block. We also make it background priority so CPU-intensive work will not disrupt our UI.
		HandlerThread thread = new HandlerThread("ServiceThread", Process.THREAD_PRIORITY_BACKGROUND);

		try
		{
			// Items left as processing (1) by an earlier run go back to pending; otherwise the
			// status check would skip them forever.
			Queue.resetItemsToPending(BaseQueueItem.STATUS_IN_PROGRESS);
		}
		catch (Exception ex)
		{
			Logger.LogError(ex, myServiceHandler != null ? myServiceHandler.context : null);
		}

		thread.setUncaughtExceptionHandler(new DefaultExceptionHandler(Thread.getDefaultUncaughtExceptionHandler()));

		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler
		Looper serviceLooper = thread.getLooper();

		myServiceHandler = new ServiceHandler(serviceLooper, this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// For each start request, send a message to start a job and deliver the
		// start ID so we know which request we're stopping when we finish the
		// job
		Message msg = myServiceHandler.obtainMessage();
		msg.arg1 = startId;
		// With START_REDELIVER_INTENT the original intent is delivered again after a restart, so
		// the itemID and typeID extras come back too.
		msg.setData(intent.getExtras());
		myServiceHandler.sendMessage(msg);

		// If we get killed, after returning from here, restart
		return START_REDELIVER_INTENT;
	}

}
