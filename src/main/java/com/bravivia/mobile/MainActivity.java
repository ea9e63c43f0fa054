/*
 * Runs the main form screen. Before the base form activity is created, it imports a database file
 * and outstanding uploads from external storage. importDatabase overwrites the local database with
 * usq.sqlite from the storage root and renames the source. importFiles points File rows at files
 * in the upload folder, matching each file name without its extension to a UUID. Once the form has
 * loaded, a feature tour is shown one time, tracked by a flag in the tourPrefs preferences.
 */
package com.bravivia.mobile;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;

import com.espian.showcaseview.OnShowcaseEventListener;
import com.espian.showcaseview.ShowcaseView;
import com.espian.showcaseview.ShowcaseViews;
import com.bravivia.mobile.data.ConnectionUtils;
import com.bravivia.mobile.data.LocalDB;
import com.bravivia.mobile.data.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class MainActivity extends BaseFormActivity implements ISubscribableDownload, OnShowcaseEventListener {
	private static final String MAIN_ACTIVITY_TOUR_PREF_NAME = "mainActivityTour";	
	private final static String FILE_IMPORT_FOLDER_NAME = "USS Outstanding File Uploads";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		ConnectionUtils.setContext(this);
		// Both imports run before super.onCreate, so the replaced database and updated paths are
		// in place before the base class's creation runs.
		importDatabase();
		importFiles();
		super.onCreate(savedInstanceState);
		if(getDrawerToggle() != null){
			setDrawerIndicatorEnabled(true);
		}
		
		// sets up navigation drawer
		if(getActionBar() != null){
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setIcon(R.drawable.action_bar_burger_icon);
			getActionBar().setDisplayHomeAsUpEnabled(false);
			getActionBar().setDisplayShowHomeEnabled(true);
			getActionBar().setIcon(R.drawable.action_bar_burger_icon);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		menu.removeItem(R.id.action_clear);
		return super.onCreateOptionsMenu(menu);
	}

	private void importDatabase(){
		try{
			
			/* import the database, if one has been placed in the root of external storage. */
			
			String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			File importFile = new File(sdCardRoot, "usq.sqlite");
			if (importFile.exists()) {
				InputStream in = new FileInputStream(importFile);
				// closed before it is overwritten: its open write-ahead log would cover the imported pages
				LocalDB localDB = new LocalDB(this);
				File databaseFile = localDB.getDatabaseFileRef();
				localDB.close();
				OutputStream out = new FileOutputStream(databaseFile);
		 
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				// Copies in 1 KB chunks until read returns -1 at end of file.
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				
				importFile.renameTo(new File(sdCardRoot, "usq.sqlite" + ".imported")); //so we don't import it again.
			}
			
		} catch(Exception e) {
			// Any failure is only logged; because the rename comes last, a failed copy leaves
			// usq.sqlite under its name and it is imported again on the next start.
			Logger.LogError(e);
		}
	}

	private void importFiles(){
		try{
			String sdCardRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			File importFolder = new File(sdCardRoot, FILE_IMPORT_FOLDER_NAME);
			if(importFolder.exists() && importFolder.isDirectory()){
				for(File importFile : importFolder.listFiles()){
					String fileName = importFile.getName();
					// The item reference is the name up to its last dot, so abc-123.jpg gives
					// abc-123; a name with no dot makes substring throw, and the catch below then
					// ends the loop for the remaining files.
					String itemRef = fileName.substring(0, fileName.lastIndexOf('.'));
					String localPath = importFile.getPath();
					updateFileItemPath(itemRef, localPath, USQApplication.getOpenHelper().getWritableDatabase());					
				}
			}	
		}catch(Exception e){
			Logger.LogError(e);
		}
	}
	
	private void updateFileItemPath(String itemRef, String localPath, SQLiteDatabase db){
		ContentValues cv = new ContentValues();
		cv.put("Local_Path", localPath);
		// Sets Local_Path on File rows whose UUID equals the reference; a reference that matches
		// no row changes nothing.
		db.update("File", cv, "UUID = ?", new String[] { itemRef });
	}

	@Override
	public void onAfterFormLoaded() {
		SharedPreferences sPrefs = getSharedPreferences("tourPrefs",MODE_PRIVATE);
		// The flag is written right after the tour starts, not when it is acknowledged, so later
		// form loads skip it even if the tour was left part way.
		boolean tourShown = sPrefs.getBoolean(MAIN_ACTIVITY_TOUR_PREF_NAME, false);
		
		if (!tourShown) {
			
			new ShowcaseViews(this,
					new ShowcaseViews.OnShowcaseAcknowledged() {
						@Override
						public void onShowCaseAcknowledged(
								ShowcaseView showcaseView) {
							// Acknowledging the showcase with tracking id 2 opens the navigation
							// drawer from the start edge.
							if (showcaseView.getTrackingId()==2) {
								openDrawer(Gravity.START);
							}

						}
					});
			
			SharedPreferences.Editor editor = sPrefs.edit();
			editor.putBoolean(MAIN_ACTIVITY_TOUR_PREF_NAME, true);
			editor.apply();
		}
		
	}

	@Override
	public void onShowcaseViewHide(ShowcaseView showcaseView) {}

	@Override
	public void onShowcaseViewDidHide(ShowcaseView showcaseView) {
		Log.d("Tour", "hide");
	}

	@Override
	public void onShowcaseViewShow(ShowcaseView showcaseView) {}
	

}
