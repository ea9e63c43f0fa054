/*
 * Reads each row of the mobile message data and joins its four title and message columns into one
 * block of text. Empty or missing values are skipped, so a row with only a workflow message adds
 * one paragraph. When nothing is found, a "nothing here" string is shown instead, and the continue
 * button simply closes the screen.
 */
package com.bravivia.mobile;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.bravivia.mobile.data.LocalDB;
import com.bravivia.mobile.data.MobileMessage;

/**
 * "What's new": shows the release notes kept in Mobile_Message.
 */
public class SplashScreenActivity extends Activity
{
	private static final String[] MESSAGE_COLUMNS = {
			LocalDB.MOBILE_MESSAGE_COLUMN_MOBILE_MESSAGE_TITLE, LocalDB.MOBILE_MESSAGE_COLUMN_MOBILE_MESSAGE,
			LocalDB.MOBILE_MESSAGE_COLUMN_WORKFLOW_MESSAGE_TITLE, LocalDB.MOBILE_MESSAGE_COLUMN_WORKFLOW_MESSAGE };

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash_screen);

		// Each non-empty title and message is a paragraph of its own.
		StringBuilder text = new StringBuilder();
		// The cursor is closed by try-with-resources once the rows have been read.
		try (Cursor messages = MobileMessage.getMobileMessageData())
		{
			while (messages.moveToNext())
			{
				for (String column : MESSAGE_COLUMNS)
				{
					String value = messages.getString(messages.getColumnIndex(column));
					if (value != null && !value.isEmpty())
						text.append(value.trim()).append("\n\n");
				}
			}
		}
		((TextView) findViewById(R.id.splashMessage)).setText(text.length() > 0 ? text.toString().trim() : getString(R.string.message_nothing_here));
		findViewById(R.id.splashContinue).setOnClickListener(v -> finish());
	}
}
