/*
 * Cursor adapter that passes text bound to views with id android.R.id.text2 through
 * Utils.getFormattedDateTime before setting it. Text for every other view is set unchanged.
 */
package com.bravivia.mobile.data;

import android.content.Context;
import android.database.Cursor;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class ExtendedSimpleCursorAdapter extends SimpleCursorAdapter {
	
    @Override
	public void setViewText(TextView v, String text) {
		if(v.getId() == android.R.id.text2)
	    {
	    	text = Utils.getFormattedDateTime(text);
	    }
		
		v.setText(text);
	}

	public ExtendedSimpleCursorAdapter(Context context, int layout, Cursor c,
			String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
	}

}
