/*
 * Queries the content provider for the queue items of one batch by appending the batch id to the
 * queue item URI. Each item is shown in a two-line row with its name and status. A tap rebuilds
 * the queue item from the row's id and Type_ID, and the cursor is closed when the screen is
 * destroyed.
 */
package com.bravivia.mobile;

import android.app.ListActivity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.bravivia.mobile.data.LocalDataProvider;
import com.bravivia.mobile.data.QueueItems.BaseQueueItem;

/**
 * Lists the items of one queued batch (extra batch_global_id) with their status; tapping an item
 * shows what it holds through its own displayData.
 */
public class SubmissionDetailView extends ListActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		String batchGlobalId = getIntent().getStringExtra(QueueFailedNotifications.EXTRA_BATCH_GLOBAL_ID);
		Cursor items = getContentResolver().query(Uri.parse(LocalDataProvider.QUEUE_ITEM_URI + "/" + batchGlobalId), null, null, null, null);

		String[] from = {"Display_Name", "status"};
		int[] to = {android.R.id.text1, android.R.id.text2};
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, items, from, to, 0));
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		Cursor item = (Cursor) getListAdapter().getItem(position);
		// The adapter's id is the row's _id column, which SimpleCursorAdapter requires.
		BaseQueueItem queueItem = BaseQueueItem.getItem((int) id, item.getInt(item.getColumnIndex("Type_ID")));
		// When no queue item is returned, the tap does nothing.
		if (queueItem != null)
			queueItem.displayData(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// This cursor was not handed to the activity to manage, so it is closed here once the list
		// is gone.
		Cursor items = ((SimpleCursorAdapter) getListAdapter()).getCursor();
		if (items != null)
			items.close();
	}
}
