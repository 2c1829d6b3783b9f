/*
 * Rewrites stored phrase rows through a database handle supplied by the caller, matching rows by
 * their exact current phrase text. fixPhrase replaces the text itself, and translatePhrase fills
 * in a separate speech text. Each method returns true only when at least one row changed.
 */
package com.soldania.snapchop.free;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

public class PhraseDatabaseHelper {
    SQLiteDatabase mDb;

	public PhraseDatabaseHelper(SQLiteDatabase db) {
		mDb = db;
	}
    
	// Update the spelling of a phrase
	public boolean fixPhrase(String oldPhrase, String newPhrase) {
		ContentValues args = new ContentValues();
		args.put(PhrasesDbAdapter.KEY_PHRASE, newPhrase);
		// Every row whose text matches exactly is renamed, and no match returns false.
		return mDb.update(PhrasesDbAdapter.DATABASE_TABLE, args, PhrasesDbAdapter.KEY_PHRASE + " = ?", 
				new String[] {oldPhrase}) > 0;		
	}
	
	// Translate a phrase to a speech friendly phrase
	public boolean translatePhrase(String rawPhrase, String speechPhrase) {
		ContentValues args = new ContentValues();
		args.put(PhrasesDbAdapter.KEY_SPEECH_PHRASE, speechPhrase);
		// Only speech_phrase is set; the displayed phrase stays as it is.
		return mDb.update(PhrasesDbAdapter.DATABASE_TABLE, args, PhrasesDbAdapter.KEY_PHRASE + " = ?", 
				new String[] {rawPhrase}) > 0;		
	}
	
}
