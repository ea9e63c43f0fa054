/*
 * Shows the upload queue as four swipeable tabs, each a list fragment that loads batches from the
 * content provider URI batch/bystatus/<section>. onCreate applies the chosen theme and cancels
 * both failure notifications that QueueService posts. It then wires the pager to the tab strip.
 * The pager adapter creates the fragments with section numbers 1 to 4 and keeps them, so the
 * menu's refresh and retry-all actions can reload every list. Retry-all resets failed items and
 * reprocesses them on a background thread. A long press on a failed or pending row offers retry,
 * details or delete.
 */
package com.bravivia.mobile;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.viewpager.widget.ViewPager;

import com.bravivia.mobile.data.ColorManager;
import com.bravivia.mobile.data.Crawler;
import com.bravivia.mobile.data.Logger;
import com.bravivia.mobile.data.Queue;
import com.bravivia.mobile.data.QueueItemCursorAdapter;
import com.bravivia.mobile.data.QueueItems.BaseQueueItem;
import com.bravivia.mobile.data.Utils;

import java.util.ArrayList;

public class QueueFailedNotifications extends FragmentActivity
{
	public final static String EXTRA_BATCH_GLOBAL_ID = "batch_global_id";

	private SectionsPagerAdapter mySectionsPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Preference "0" picks Holo and "1", the default when unset, picks the app theme; any
		// other value keeps the manifest theme. setTheme must run before setContentView to take
		// effect.
		String theme = prefs.getString("pref_theme", "1");
		if (theme.equalsIgnoreCase("0"))
		{
			setTheme(android.R.style.Theme_Holo);
		}
		else if (theme.equalsIgnoreCase("1"))
		{
			setTheme(R.style.Theme_AppBaseTheme);
		}

		setContentView(R.layout.activity_queue_failed_notifications);

		// Clear the queue failure notifications now that the queue is being shown
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// These are the two IDs QueueService uses for data and file failure notifications; the
		// failures they report are listed on this screen.
		notificationManager.cancel(QueueService.DataNotificationID);
		notificationManager.cancel(QueueService.FileNotificationID);

		mySectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());

		ViewPager myViewPager = (ViewPager) findViewById(R.id.pager);
		myViewPager.setAdapter(mySectionsPagerAdapter);

		PagerSlidingTabStrip tabStrip = (PagerSlidingTabStrip) findViewById(R.id.pager_title_strip);
		tabStrip.setViewPager(myViewPager);
		// Page titles are icon-font glyphs, so the strip draws them in the icon typeface at a
		// large text size.
		tabStrip.setTypeface(USQApplication.getFont("applicationIcon.ttf"), Typeface.NORMAL);
		tabStrip.setIndicatorHeight(tabStrip.getIndicatorHeight() + 2);
		tabStrip.setTextSize(37);
		tabStrip.setUnderlineColor(ColorManager.getColor(this, R.color.deltek_sub_header));
		tabStrip.setIndicatorColor(ColorManager.getColor(this, R.color.deltek_page_color));
		tabStrip.setBackgroundColor(ColorManager.getColor(this, R.color.deltek_sub_header));
		tabStrip.setTextColor(ColorManager.getColor(this, R.color.deltek_page_color));
		tabStrip.setDividerColor(ColorManager.getColor(this, R.color.deltek_sub_header));
		tabStrip.setShouldExpand(true);

		Utils.applyCustomisations(this);

		// getActionBar can return null under a theme without an action bar, so the Up setup is
		// guarded.
		if (getActionBar() != null)
		{
			getActionBar().setDisplayHomeAsUpEnabled(true);
			getActionBar().setIcon(R.color.transparent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.queue_failed_notifications, menu);
		// The tour flag is written once, the first time this menu is built, and only when it is
		// not already set.
		SharedPreferences preferences = getSharedPreferences("tourPrefs", MODE_PRIVATE);
		if (!preferences.getBoolean("queueActivityTour", false))
		{
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean("queueActivityTour", true);
			editor.apply();
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		final MenuItem retryItem = menu.findItem(R.id.action_retry_all);

		Handler handler = new Handler();
		// Posted to run after the current menu pass, when the retry item's action view may exist;
		// if no view has that id, nothing is recoloured.
		handler.post(() -> {
			View view = findViewById(retryItem.getItemId());
			if (view != null)
				((TextView) view).setTextColor(ColorManager.getColor(QueueFailedNotifications.this, R.color.deltek_page_color));
		});

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean optionHandled = false;
		try
		{
			// These are only the fragments this adapter built through getItem.
			ArrayList<DummySectionFragment> myFragments = mySectionsPagerAdapter.getFragments();

			// handle item selection
			switch (item.getItemId())
			{
			case R.id.action_refresh:
				for (DummySectionFragment currentFragment : myFragments)
				{
					currentFragment.refresh();
				}
				optionHandled = true;
				break;
			case android.R.id.home:
				// Up acts like Back and returns to the previous screen.
				super.onBackPressed();
				optionHandled = true;
				break;
			case R.id.action_retry_all:

				final QueueFailedNotifications activity = this;

				// The reset and reprocess run off the main thread; the lists below refresh at once
				// without waiting for that thread.
				Thread thread = new Thread(() -> {
					Queue.resetFailedItems();
					Queue.reprocessItems(activity);
				});

				thread.start();

				for (DummySectionFragment currentFragment : myFragments)
				{
					currentFragment.refresh();
				}

				Toast toast = Toast.makeText(this, R.string.retry_all_items, Toast.LENGTH_LONG);
				toast.show();

				optionHandled = true;
				break;
			default:
				// Any exception in these branches is logged and the method returns optionHandled
				// as it stood, false if nothing had set it yet.
				optionHandled = super.onOptionsItemSelected(item);
			}
		}
		catch (Exception ex)
		{
			Logger.LogError(ex);
		}

		return optionHandled;
	}

	@Override
	protected void onPause()
	{
		// Clears the application's visibility flag before pausing; onResume sets it again, so the
		// flag tracks whether this screen is in the foreground.
		USQApplication.setApplictionVisible(false);
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		USQApplication.setApplictionVisible(true);
		super.onResume();
	}

	/**
	 * One per tab. The section number from its arguments, 1 to 4, chooses the header text, the
	 * list columns, the query URI and the loader id.
	 */
	public static class DummySectionFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>
	{
		static final String ARG_SECTION_NUMBER = "SECTION_NUMBER";

		// This is the Adapter being used to display the list's data.
		private QueueItemCursorAdapter mAdapter;

		private int mySectionNo;

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.header_listfragment, container, false);

			TextView headingTextView = (TextView) rootView.findViewById(R.id.textView1);
			headingTextView.setBackgroundColor(ColorManager.getColor(getActivity(), R.color.deltek_sub_sub_header));
			headingTextView.setTextColor(ColorManager.getColor(getActivity(), R.color.white));

			Bundle args = getArguments();
			// Section 4's header includes the last crawl time from Crawler; section numbers
			// outside 1 to 4 keep the layout's default text.
			switch (args.getInt(ARG_SECTION_NUMBER))
			{
			case 1:
				headingTextView.setText("Items that are processing are shown below.\r\n Tap on an item to show more details.");
				break;
			case 2:
				headingTextView.setText("Items that have completed are shown below.\r\n Tap on an item to show more details.");
				break;
			case 3:
				headingTextView.setText("Items that have failed are shown below.\r\n Long press to retry an item or tap for more details.");
				break;
			case 4:
				headingTextView.setText("The values below are representitve from the\r\n last completed sync at " + Crawler.GetLastCrawl(getActivity().getBaseContext()));
				break;
			}

			return rootView;
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState)
		{
			super.onActivityCreated(savedInstanceState);

			Bundle args = getArguments();
			// mySectionNo must be set before refresh, since the loader id and the URI are built
			// from it.
			mySectionNo = args.getInt(ARG_SECTION_NUMBER);

			refresh();

			// The layout's empty view shows the nothing-here message whenever the loaded cursor
			// has no rows.
			TextView emptyTextView = (TextView) getListView().getEmptyView();
			emptyTextView.setText(getString(R.string.message_nothing_here));

			getListView().setOnItemLongClickListener(
					(adapter, view, pos, id) -> {

						// Section 4 rows are download counts, whose text Status reads as 0: no menu.
						if (mySectionNo == 4)
							return false;

						final Cursor item = (Cursor) getListView().getItemAtPosition(pos);
						int status_idx = item.getColumnIndex("Status");
						int status = item.getInt(status_idx);
						// Read at the press, as the shared cursor moves on when the list redraws.
						final String batchGlobalId = item.getString(item.getColumnIndex("Global_ID"));
						boolean menuShown = false;
						AlertDialog.Builder builder;
						// Failed and errored rows get retry, details and delete; pending rows get
						// delete only; any other status returns false, leaving the press
						// unconsumed.
						switch (status)
						{
						case BaseQueueItem.STATUS_FAILED:
						case BaseQueueItem.STATUS_ERRORED:
							menuShown = true;
							builder = new AlertDialog.Builder(getActivity());
							builder.setItems(R.array.queue_options_menu_items,
											(dialog, which) -> {
												switch (which)
												{
												// Retry resets every failed item, not only this row,
												// and here reprocessItems runs on the main thread,
												// unlike the menu's retry-all.
												case 0: // Retry
													Queue.resetFailedItems();
													Queue.reprocessItems(getActivity());
													break;
												case 1:// View Details

													AlertDialog.Builder detailsBuilder = new AlertDialog.Builder(getActivity());
													detailsBuilder.setTitle("Failure Reason");

													LayoutInflater inflater = LayoutInflater.from(getActivity());
													View dialogView = inflater.inflate(R.layout.failure_reason_dialog, null);
													TextView contentTextView = (TextView) dialogView.findViewById(R.id.text_content);

													// The details text is copied from the pressed row's
													// last_error view, so the dialog shows what that row
													// displayed without querying again.
													TextView originalContent = (TextView) view.findViewById(R.id.last_error);

													contentTextView.setText(originalContent.getText());

													detailsBuilder.setView(dialogView);

													// The empty listener leaves the OK button to just
													// dismiss the dialog.
													detailsBuilder.setPositiveButton("OK",
															(dialog1, which1) -> {
															});

													detailsBuilder.show();
													break;
												case 2:
													deleteOnClick(batchGlobalId);
													break;
												}
											});
							builder.create().show();
							break;
						case BaseQueueItem.STATUS_PENDING:
							menuShown = true;
							builder = new AlertDialog.Builder(getActivity());
							builder.setItems(R.array.pending_queue_options_menu_items,
											 (dialog, which) -> {
												 switch (which)
												 {
		                                         case 0: // Delete
			                                         deleteOnClick(batchGlobalId);
			                                         break;

												 }
											 });
							builder.create().show();
							break;
						}
						return menuShown;
					});

		}

		/**
		 * Marks the batch deleted once the user confirms; its Global_ID is read at the long press,
		 * as the list's shared cursor moves on when the list redraws.
		 */
		private void deleteOnClick(final String batchGlobalId)
		{
			AlertDialog.Builder builder;
			builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Delete");
			builder.setMessage("Are you sure you want to delete this form?");
			builder.setIcon(android.R.drawable.ic_dialog_alert);

			builder.setPositiveButton(R.string.ok, (dialog, whichButton) -> {
				// After marking the batch deleted, refresh restarts the loader so the list
				// reloads.
				Queue.markBatchAsDeleted(batchGlobalId);
				refresh();
			});

			builder.setNegativeButton(R.string.cancel, null);

			builder.create().show();
		}

		/**
		 * Restarts the loader to drop old results, builds a fresh adapter with no cursor, then
		 * initLoader reuses that restarted loader. When the query finishes, onLoadFinished swaps
		 * the cursor into the new adapter. Synchronized because the menu, the dialogs and
		 * onActivityCreated all call it.
		 */
		synchronized void refresh()
		{
			// The id is the section plus 10, so the four tabs use loader ids 11 to 14.
			getLoaderManager().restartLoader(mySectionNo + 10, null, this);

			String[] columns;
			int[] views;
			if (mySectionNo == 4)
			{
				// Section 4 rows show a Status and a Value pair; the other sections map five batch
				// columns onto the row layout.
				columns = new String[] { "Status", "Value" };
				views = new int[] { R.id.heading, R.id.subheading };
			}
			else
			{
				columns = new String[] { "Name", "Display_Name", "total_items", "Last_Modified", "retry_count" };
				views = new int[] { R.id.heading, R.id.status, R.id.num_items, R.id.subheading, R.id.retry_count };
			}
			this.mAdapter = new QueueItemCursorAdapter(getActivity(), R.layout.queue_listview_row, null, columns, views, 0);
			setListAdapter(this.mAdapter);

			// If the Loader with this id already exists, then the
			// LoaderManager will reuse the existing Loader.
			getLoaderManager().initLoader(mySectionNo + 10, null, this);
		}

		@Override
		public void onListItemClick(ListView l, View v, int position, long id)
		{
            // Section 4 rows are not batches, so a tap there does nothing; other rows open the
            // batch's details by its Global_ID.
            if (mySectionNo != 4)
            {
                Cursor item = (Cursor) getListView().getItemAtPosition(position);
                String batchGlobalId = item.getString(item.getColumnIndex("Global_ID"));
                Intent intent = new Intent(getActivity(),SubmissionDetailView.class);
                intent.putExtra(QueueFailedNotifications.EXTRA_BATCH_GLOBAL_ID, batchGlobalId);
                startActivity(intent);
            }
		}

		/*
		 * Callback that's invoked when the system has initialized the Loader and is ready to start the query. This usually happens when initLoader() is called. The loaderID argument contains the ID value passed to the initLoader() call.
		 */
		@Override
		public Loader<Cursor> onCreateLoader(int thisLoaderId, Bundle queryArgs)
		{
			String[] projection = { "_id", "Display_Name", "status" };

			// For section 3 the query URI ends in bystatus/3, so each tab asks the provider only
			// for its own section.
			Loader<Cursor> loader = new CursorLoader(
					getActivity(),
					// Batches with this section's status.
					Uri.parse("content://com.bravivia.mobile/batch/bystatus/" + mySectionNo),

					// Which columns to return.
					projection,

					// WHERE clause.
					null,

					// WHERE clause value substitution
					null,

					// Sort order.
					null);

			return loader;
		}

		/*
		 * Callback that's invoked when the system has finished retrieving the data. This callback sets data into the list adapter, e.g. by calling swapCursor()
		 */
		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor)
		{
			// A null cursor, or no adapter built yet, drops the result; the log message names the
			// adapter in both cases.
			if (mAdapter == null || cursor == null)
			{
				Log.v("CURSOR", "OnLoadFinished: mAdapter is null");
				return;
			}

			mAdapter.swapCursor(cursor);
		}

		/*
		 * Invoked when the CursorLoader is being reset. For example, this is called if the data in the provider changes and the Cursor becomes stale.
		 */
		@Override
		public void onLoaderReset(Loader<Cursor> loader)
		{
			if (mAdapter == null)
			{
				Log.v("CURSOR", "OnLoadFinished: mAdapter is null");
				return;
			}

			// Swapping in null detaches the old cursor from the list before the loader releases
			// it.
			mAdapter.swapCursor(null);
		}
	}

	class SectionsPagerAdapter extends FragmentPagerAdapter
	{
		/**
		 * Grows by one on each getItem call; FragmentPagerAdapter calls getItem only when the
		 * FragmentManager has no fragment for that position.
		 */
		private ArrayList<DummySectionFragment> myFragments = new ArrayList<>();

		ArrayList<DummySectionFragment> getFragments()
		{
			return myFragments;
		}

		SectionsPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int i)
		{
			Fragment fragment = new DummySectionFragment();
			Bundle args = new Bundle();
			// Position 0 to 3 becomes section 1 to 4, so the tabs run processing, completed,
			// failed, then sync values, matching the title icons below.
			args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, i + 1);
			fragment.setArguments(args);
			myFragments.add((DummySectionFragment) fragment);
			return fragment;
		}

		@Override
		public int getCount()
		{
			return 4;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			switch (position)
			{
			case 0:
				// Each title is an icon-font string looked up by name in IconDictionary and drawn
				// in the icon typeface set on the tab strip.
				return getString(IconDictionary.getFullApplicationIcon("fonticon-clock-o"));
			case 1:
				return getString(IconDictionary.getFullApplicationIcon("fonticon-check"));
			case 2:

				return getString(IconDictionary.getFullApplicationIcon("fonticon-close"));
			case 3:
				return getString(IconDictionary.getFullApplicationIcon("fonticon-download"));
			default:
					return null;
			}
		}
	}
}
