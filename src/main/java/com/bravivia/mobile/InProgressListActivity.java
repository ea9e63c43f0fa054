/*
 * Lists the current user's saved in-progress forms for the connected system, most recently
 * modified first, and reopens one in FormActivity when it is tapped. onCreate installs a cursor
 * adapter with no cursor. onResume loads a fresh cursor through getItems, swaps it in and closes
 * the one it replaced. onDestroy closes the last cursor. The application-visible flag is set on
 * resume and cleared on pause.
 */
package com.bravivia.mobile;

import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.bravivia.mobile.data.Connection;
import com.bravivia.mobile.data.ExtendedSimpleCursorAdapter;
import com.bravivia.mobile.data.UserAuth;
import com.bravivia.mobile.data.Utils;

public class InProgressListActivity extends ListActivity
{
	private Cursor myCursor = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);


		//Set the theme

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);


		// "0" selects Holo and "1" the app theme; any other value keeps the theme from the
		// manifest.
		String theme = prefs.getString("pref_theme", "1");
		if(theme.equalsIgnoreCase("0"))
			setTheme(android.R.style.Theme_Holo);
		else if(theme.equalsIgnoreCase("1"))
			setTheme(R.style.Theme_AppBaseTheme);

		setContentView(R.layout.activity_in_progress_list);

		Utils.applyCustomisations(this);

		// The adapter is only set when there is an auth provider and a non-empty user ID; onResume
		// casts getListAdapter() to SimpleCursorAdapter, so the adapter used here must stay of
		// that type.
		if(USQApplication.getUserAuthProvider() != null)
		{
			String userID = UserAuth.getUserID();

			if(userID != null && !userID.isEmpty())
			{
				String[] from = {"Display_Name", "Last_Modified_Date"};
				int[] to = {android.R.id.text1, android.R.id.text2};

				setListAdapter(new ExtendedSimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null, from, to, 0));
			}
		}

		if(getActionBar() != null)
		{
				getActionBar().setDisplayHomeAsUpEnabled(true);
				// A transparent colour resource as the icon leaves the icon area blank.
				getActionBar().setIcon(R.color.transparent);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
		SQLiteDatabase readableDatabase = USQApplication.getOpenHelper().getReadableDatabase();
		// id is the row's _id, which the adapter takes from the ss._id column that getItems
		// selects, so it is a Saved_State key.
		try(Cursor savedStateCursor = readableDatabase.query("Saved_State", new String[]{"Form_ID", "Data_Context_ID",
				"Action_ID", "Is_Local_Action", "Is_Action"}, "_id = " + id, null, null, null, null))
		{
			if(savedStateCursor.moveToFirst())
			{
				String formId = savedStateCursor.getString(savedStateCursor.getColumnIndex("Form_ID"));
				String dataContextId = savedStateCursor.getString(savedStateCursor.getColumnIndex("Data_Context_ID"));
				String actionId = savedStateCursor.getString(savedStateCursor.getColumnIndex("Action_ID"));
				int isLocalAction = savedStateCursor.getInt(savedStateCursor.getColumnIndex("Is_Local_Action"));
				int isAction = savedStateCursor.getInt(savedStateCursor.getColumnIndex("Is_Action"));

				final Intent intent = new Intent(this, FormActivity.class);

				intent.putExtra("form_id", formId);

				// The flags are stored as integers, and only 1 counts as true.
				intent.putExtra("islocalaction", isLocalAction == 1);
				intent.putExtra("isaction", isAction == 1);

				intent.putExtra("data_id", dataContextId);

				intent.putExtra("action_id", actionId);

				startActivity(intent);
			}
		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean result = false;

		int id = item.getItemId();

		if(id == android.R.id.home)
		{
			// The home button acts as back.
			super.onBackPressed();
			result = true;
		}
		else
			result = super.onOptionsItemSelected(item);

		return result;
	}

	@Override
	protected void onResume()
	{

		USQApplication.setApplictionVisible(true);
		super.onResume();
		if(USQApplication.getUserAuthProvider() == null)
			return;

		String userID = UserAuth.getUserID();
		String connectedSystemID = Connection.getConnectedSystemID();

		if(userID == null || userID.isEmpty() || connectedSystemID == null || connectedSystemID.isEmpty())
			return;

		// The cursor is kept in myCursor so onDestroy can close it.
		myCursor = getItems(userID, connectedSystemID);

		// swapCursor hands back the previous cursor without closing it, so it is closed here.
		Cursor cursorOld = ((SimpleCursorAdapter) getListAdapter()).swapCursor(myCursor);

		if(cursorOld != null)
			cursorOld.close();
	}

	@Override
	protected void onPause()
	{

		USQApplication.setApplictionVisible(false);

		super.onPause();
	}

	private Cursor getItems(String pUserID, String pConnectedSystemID)
	{
		SQLiteDatabase readableDatabase = USQApplication.getOpenHelper().getReadableDatabase();


		// The INNER JOIN drops saved states with no matching Form_Data row on all four keys, and
		// Last_Modified_Date comes from Form_Data.
		String savedStateQuery =
						"SELECT ss._id , Display_Name , Last_Modified_Date FROM Saved_State ss " +
										//Link to form data to populate last modified date
										"INNER JOIN Form_Data dc ON dc.Context_ID = ss.Data_Context_ID " +
											  "AND dc.Form_ID = ss.Form_ID " +
											  "AND dc.User_ID = ss.User_ID " +
											  "AND dc.System_ID = ss.System_ID " +
						"WHERE ss.Display_Name IS NOT NULL AND ss.User_ID = ? AND ss.System_ID = ? " + //Get a list
																															 //of all
																															 //items
										"ORDER BY Last_Modified_Date DESC";

		// User and system IDs are bound as parameters rather than joined into the SQL text.
		return readableDatabase.rawQuery(savedStateQuery, new String[]{pUserID, pConnectedSystemID});
	}

	@Override
	protected void onDestroy()
	{
	    super.onDestroy();
	    // Closes the cursor from the last onResume; earlier ones were closed when they were
	    // swapped out.
	    if(myCursor != null && !myCursor.isClosed())
	        myCursor.close();
	}
}
