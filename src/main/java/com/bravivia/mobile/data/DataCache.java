/*
 * Stores form definitions and per-context form data in SQLite and reads them back for the current
 * user and connected system. Both writes use insertWithOnConflict with CONFLICT_REPLACE. Each
 * definition is stored with an uppercase hex SHA-256 hash of its JSON, so getFormHash can return
 * the hash without loading the text. Both retrieval methods go through buildJsonDataString. It
 * first asks SQLite for the value's length, then reads the value in one query or joins it from
 * substr pieces of 1,000,000 characters.
 */
package com.bravivia.mobile.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bravivia.mobile.USQApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DataCache {

	/**
	 * Scopes the row to UserAuth.getUserID() and Connection.getConnectedSystemID() as read at call
	 * time, the same keys RetrieveData filters on. Returns false only when the insert reports -1.
	 */
	public boolean addData(String data, String formId, String contextId, SQLiteDatabase database) {
		ContentValues cv = new ContentValues();
		cv.put("Form_ID", formId);
		cv.put("Context_ID", contextId);
		cv.put("Data", data);
		cv.put("User_ID", UserAuth.getUserID());
		cv.put("System_ID", Connection.getConnectedSystemID());
		return (database.insertWithOnConflict("Form_Data", null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1);
	}

	private static final String HEXES = "0123456789ABCDEF";

	/**
	 * Encodes each byte as two uppercase hex digits, high nibble first: 0x3C gives "3C", so a
	 * 32-byte SHA-256 digest becomes 64 characters. A null array gives null.
	 */
	private static String getHex(byte[] raw) {
		if (raw == null) {
			return null;
		}
		final StringBuilder hex = new StringBuilder(2 * raw.length);
		for (final byte b : raw) {
			hex.append(HEXES.charAt((b & 0xF0) >> 4)).append(HEXES.charAt((b & 0x0F)));
		}
		return hex.toString();
	}
	private static String getSHA256Hash(String normalizedString)
			throws NoSuchAlgorithmException {

		MessageDigest digest = MessageDigest.getInstance("SHA-256");
		byte[] result = digest.digest(normalizedString.getBytes(StandardCharsets.UTF_8));
		return getHex(result);

	}
	/**
	 * If hashing throws, the error is logged and the definition is still stored, with a null
	 * Form_Hash.
	 */
	public boolean addForm(String formJsonDef, String formId, SQLiteDatabase database) {

		ContentValues cv = new ContentValues();
		String hash = null;
		try {
			hash = getSHA256Hash(formJsonDef);
		} catch (Exception ex) {
			Logger.LogError(ex);
		}
		cv.put("Form_ID", formId);
		cv.put("Definition", formJsonDef);
		cv.put("Form_Hash", hash);
		cv.put("System_ID", Connection.getConnectedSystemID());
		return (database.insertWithOnConflict("Form_Definition", null, cv, SQLiteDatabase.CONFLICT_REPLACE) != -1);
	}

	/**
	 * Returns "" when no row matches or the read throws. A null id is bound as the text "null" by
	 * String.valueOf.
	 */
	public String RetrieveData(String formId, String contextId) {
		String data = "";
		try {
			data = buildJsonDataString("Form_Data",
					"Data",
					"Form_ID = ? AND Context_ID = ? AND User_ID = ? AND System_ID = ?",
					new String[]{String.valueOf(formId), String.valueOf(contextId),
							String.valueOf(UserAuth.getUserID()), String.valueOf(Connection.getConnectedSystemID())});

		} catch (Exception ex) {
			Logger.LogError(ex);
		}
		return data;
	}

	/**
	 * Returns null when the form is not cached, as its callers check (FormData.load reads "" as
	 * no data likewise).
	 */
	public String RetrieveForm(String formId) {
		String data = "";
		try {
			data = buildJsonDataString("Form_Definition",
					"Definition",
					"Form_ID = ? AND System_ID = ?",
					new String[]{String.valueOf(formId), String.valueOf(Connection.getConnectedSystemID())});
		} catch (Exception ex) {
			Logger.LogError(ex);
		}
		return data.isEmpty() ? null : data;
	}

	/**
	 * Matches on Form_ID alone and returns null when no row exists or the query fails.
	 */
	public String getFormHash(String formId) {
		String hash = null;

		try (Cursor cursor = USQApplication.getOpenHelper().getReadableDatabase().query("Form_Definition", new String[]{"Form_Hash"}, "Form_ID = ?", new String[]{String.valueOf(formId)}, null, null, null)) {
			if (cursor.getCount() == 0 || !cursor.moveToNext())
				return hash;

			hash = cursor.getString(cursor.getColumnIndex("Form_Hash"));
		} catch (Exception ex) {
			Logger.LogError(ex);
		}

		return hash;
	}

	/**
	 * Returns "" when no row matches. If several rows match, only the first row is read.
	 */
	private String buildJsonDataString(String tableName, String queryColumn,
									   String selection, String[] selectionArgs) {
		String data = "";
		SQLiteDatabase db = USQApplication.getOpenHelper().getReadableDatabase();

		String query = "SELECT length(" + queryColumn + ") FROM " + tableName
				+ " WHERE " + selection;

		// Getting data length to break into chunks if "large".
		// If > 1000000 characters, then query in chunks.
		int data_length = 0;
		// SQLite length() on text counts characters, which matches the 1-based character offsets
		// that substr uses below.
		try (Cursor cursor = db.rawQuery(query, selectionArgs)) {
			if (cursor.getCount() != 0 && cursor.moveToNext()) {
				data_length = Integer.parseInt(cursor.getString(0));
			}
		}

		if (data_length > 1000000) {
			// buffer collecting the chunks
			StringBuilder sb = new StringBuilder();

			// loop through data in chunksize and append to buffer
			int chunkstartponts = 1, chunksize = 1000000;
			// Offsets run 1, 1000001, 2000001 and so on. A value of 2,500,000 characters takes
			// three queries, and the last one returns the remaining 500,000.
			while (chunkstartponts <= data_length) {
				String chunkquery = "SELECT substr(" + queryColumn + ", "
						+ chunkstartponts + ", " + chunksize + ") FROM " + tableName
						+ " WHERE " + selection;

				try (Cursor chunkcursor = db.rawQuery(chunkquery, selectionArgs)) {
					if (chunkcursor.getCount() != 0 && chunkcursor.moveToNext()) {
						sb.append(chunkcursor.getString(0));
					}
				}
				chunkstartponts = chunkstartponts + chunksize;

			}
			data = sb.toString();

		} else {
			// A value of at most 1,000,000 characters is read whole with a plain query on the same
			// selection.
			try (Cursor cursor = db.query(tableName, new String[]{queryColumn},
					selection, selectionArgs, null, null, null)) {
				if (cursor.getCount() != 0 && cursor.moveToNext()) {
					data = cursor.getString(0);
				}
			}
		}

		return data;
	}
}
