/*
 * Wraps the SQLite phrases table, whose schema the nested helper creates and migrates. open() must
 * be called before any other method, because it assigns mDb. Each row has a phrase, an optional
 * speech text, custom, viewed and hidden flags, and a phase number. fetchPhrases serves unviewed,
 * unhidden rows and clears the viewed flags once every row has been seen. viewedPhrase marks rows
 * as seen, and hidePhrase hides base rows but deletes custom ones.
 */
package com.soldania.snapchop.free;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class PhrasesDbAdapter {

	public static final int    DATABASE_VERSION = 3;
	public static final String KEY_ROWID = "_id";
	public static final String KEY_PHRASE = "phrase";
	public static final String KEY_SPEECH_PHRASE = "speech_phrase";
	public static final String KEY_CUSTOM = "custom";
	public static final String KEY_VIEWED = "viewed";
	public static final String KEY_HIDDEN = "hidden";
	public static final String KEY_PHASE = "phase";
	public static final String DATABASE_NAME = "app_data";
	public static final String DATABASE_TABLE = "phrases";
	
	/**
	 * The custom, viewed and hidden flags default to 0. phase has no default, so it is null unless
	 * set.
	 */
	private static final String DATABASE_CREATE =
	        "create table " + DATABASE_TABLE + " (_id integer primary key autoincrement, "
	        + "phrase text not null, speech_phrase text, custom integer default 0, viewed integer default 0, hidden integer default 0, "
	        + "phase integer);";
	
	private static final String TAG = "PhrasesDbAdapter";
	
	private DatabaseHelper mDbHelper;
	public SQLiteDatabase mDb;
	private final Context mCtx;
	
	private static class DatabaseHelper extends SQLiteOpenHelper {

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DATABASE_CREATE);			
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Case 0 drops and recreates the table empty. Case 1 falls through into case 2, so a
			// version-1 database gets both phase and speech_phrase when it moves to version 3.
			switch (oldVersion) {
			case 0:
				Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
						+ newVersion + ", which will destroy all old data");
				db.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLE);
				onCreate(db);
				break;
			case 1:
				// Upgrade from version 1: add the phase column
				db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_PHASE + " integer");
				// Back-fills the new column so that base rows get phase 1 and custom rows get
				// phase 0.
				db.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_PHASE + " = 1 WHERE " + KEY_CUSTOM + " = 0");
				db.execSQL("UPDATE " + DATABASE_TABLE + " SET " + KEY_PHASE + " = 0 WHERE " + KEY_CUSTOM + " = 1");			
			case 2:
				// Upgrade from version 2: add the speech phrase column
				db.execSQL("ALTER TABLE " + DATABASE_TABLE + " ADD COLUMN " + KEY_SPEECH_PHRASE + " text");			
			}
		}
	}
	
	public PhrasesDbAdapter(Context ctx) {
		mCtx = ctx;
	}

	public PhrasesDbAdapter open() throws SQLException {
		mDbHelper = new DatabaseHelper(mCtx);
		// getWritableDatabase runs the helper's onCreate or onUpgrade when the stored version
		// differs from DATABASE_VERSION.
		mDb = mDbHelper.getWritableDatabase();
		return this;
	}
	
	public void close() {
		mDbHelper.close();
	}
	
	// Create a new row in the database
	public long createPhrase(String phrase, Boolean custom, int phase) {
		ContentValues initialValues = new ContentValues();
		// The phrase is stored trimmed, so "  hi " is stored as "hi". insert returns the new row
		// id, or -1 on failure.
		initialValues.put(KEY_PHRASE, phrase.trim());
		initialValues.put(KEY_CUSTOM, custom ? 1 : 0);
		initialValues.put(KEY_PHASE, phase);
		return mDb.insert(DATABASE_TABLE, null, initialValues);
	}
	
	// With a given rowID delete the row
	public boolean deletePhrase(long rowId) {
		return mDb.delete(DATABASE_TABLE, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public Cursor fetchCustomPhrases() {
		// Returns custom rows whatever their viewed or hidden flags.
		return mDb.query(DATABASE_TABLE, new String[] {KEY_ROWID, KEY_PHRASE, KEY_CUSTOM}, 
					KEY_CUSTOM + "=1",
					null, null, null, KEY_ROWID + " DESC");
	}
	
	// Return all non viewed/non hidden phrases (only custom phrases if specified)
	public Cursor fetchPhrases(boolean prefCustom) {
		// With prefCustom true this builds "custom=1 and hidden=0", and the query then appends "
		// and viewed=0".
		String phraseConditions = (prefCustom ? KEY_CUSTOM + "=1 and " : "") + KEY_HIDDEN + "=0";
		Cursor c = mDb.query(DATABASE_TABLE, new String[] {
						KEY_ROWID, KEY_PHRASE, KEY_SPEECH_PHRASE, KEY_CUSTOM
					}, 	phraseConditions + " and " + KEY_VIEWED + "=0",
					null, null, null, KEY_ROWID + " DESC");
		
		// If all phrases have been viewed, reset their viewed state so the phrases
		// can be reused; null if there are no phrases at all.
		if (c.getCount() <= 0) {
			c.close();
			ContentValues values = new ContentValues();
			values.put(KEY_VIEWED, 0);
			// The reset uses the same conditions, so only the pool being served is recycled. Zero
			// updated rows means no row qualifies, and the method returns null.
			int updated = mDb.update(DATABASE_TABLE, values, phraseConditions, null);
			if (updated > 0) {
				// This recursion goes at most one level deep, because after the reset every row
				// matching phraseConditions has viewed=0.
				c = fetchPhrases(prefCustom);
			} else {
				c = null;
			}
		}
			
		return c;
	}
	
	public Cursor fetchPhrase(long rowId) throws SQLException {
		// Uses a distinct query. moveToFirst lets callers read columns straight away; a missing
		// row leaves getCount at 0.
		Cursor cursor = mDb.query(true, DATABASE_TABLE, 
				new String[] {KEY_ROWID, KEY_PHRASE, KEY_CUSTOM, KEY_VIEWED, KEY_HIDDEN}, 
				KEY_ROWID + "=" + rowId, null, null, null, null, null);
		
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
	}
	
	public boolean updatePhrase(long rowId, String phrase) {
		ContentValues args = new ContentValues();
		args.put(KEY_PHRASE, phrase);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean viewedPhrase(long rowId) {
		ContentValues args = new ContentValues();
		args.put(KEY_VIEWED, 1);
		return mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
	}
	
	public boolean resetViewState() {
		ContentValues args = new ContentValues();
		args.put(KEY_VIEWED, 0);
		// Clears the viewed flag on every row, not only on one pool.
		return mDb.update(DATABASE_TABLE, args, null, null) > 0;
	}
	
	public boolean resetBasePhrases() {
		ContentValues args = new ContentValues();
		args.put(KEY_HIDDEN, 0);
		// Touches only base rows, so hidden custom rows, if any, stay hidden.
		return mDb.update(DATABASE_TABLE, args, KEY_CUSTOM + "=0", null) > 0;
	}
	
	// Hide a base phrase or delete a custom phrase
	public boolean hidePhrase(long rowId) {
		boolean rc = true;
	
		// Determine if custom/base
		Cursor c = fetchPhrase(rowId);
		// A missing row id returns false after the cursor is closed.
		if (c.getCount() > 0) {
			int custom = c.getInt(c.getColumnIndex(KEY_CUSTOM));
			c.close();

			if (custom == 0) {
				ContentValues args = new ContentValues();
				args.put(KEY_HIDDEN, 1);
				rc = mDb.update(DATABASE_TABLE, args, KEY_ROWID + "=" + rowId, null) > 0;
			} else {
				rc = deletePhrase(rowId);
			}			
		} else {
			c.close();
			rc = false;
		}
		
		return rc;
	}
	
	public boolean hasPhasePhrases(int phase) {
		// Counts base rows in the given phase and returns true if there is at least one.
		Cursor c = mDb.query(DATABASE_TABLE, null, KEY_CUSTOM + "=0 AND " + KEY_PHASE + "=" + phase, 
				null, null, null, null);
		int cnt = c.getCount();
		c.close();
		return cnt > 0;
	}
	
	public int currentVersion() {
		int max = 0;
		// Returns the highest phase value across all rows, base and custom.
		final String SQL = "SELECT MAX(" + KEY_PHASE + ") FROM " + DATABASE_TABLE;
		
		Cursor c = mDb.rawQuery(SQL, null);
		if (c.moveToFirst()) {
			max = c.getInt(0);
		}
		c.close();
		
		return max;
	}
}
