/*
 * Tests the phrase store and its picking rules on a real SQLite database through PhrasesDbAdapter
 * and Phrase.random. Hidden and already viewed phrases are skipped until all have been seen, and
 * the custom_only preference limits the pick. Hiding deletes custom rows but only flags base ones.
 * Opening an older database file upgrades its table. Every test must open the adapter through
 * open(), which keeps it in db for tearDown to close. The upgrade tests first write an old-format
 * file with plain SQLiteDatabase, so that open() meets and upgrades it.
 */
package com.soldania.snapchop.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhraseRulesTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
	private PhrasesDbAdapter db;

	@After
	public void tearDown() {
		// db is null, and this throws, in any test that never called open().
		db.close();
	}

	private PhrasesDbAdapter open() {
		db = new PhrasesDbAdapter(context).open();
		return db;
	}

	private int intColumn(long rowId, String column) {
		// The cursor is read without moveToFirst, so fetchPhrase returns it already on the row.
		Cursor c = db.fetchPhrase(rowId);
		int value = c.getInt(c.getColumnIndex(column));
		c.close();
		return value;
	}

	@Test
	public void randomSkipsHiddenAndViewedAndStartsOverWhenAllAreSeen() {
		open();
		long hidden = db.createPhrase("Hidden one", false, 1);
		long a = db.createPhrase("First", false, 1);
		long b = db.createPhrase("  Second  ", false, 1);
		assertTrue(db.hidePhrase(hidden));

		long first = Phrase.random(db, prefs).getLong(Phrase.BUNDLE_ROW_KEY);
		long second = Phrase.random(db, prefs).getLong(Phrase.BUNDLE_ROW_KEY);
		// The pick order is random, so the two ids are compared by their sum: one pick of a and
		// one of b.
		assertEquals(a + b, first + second);
		assertEquals(1, intColumn(a, PhrasesDbAdapter.KEY_VIEWED));
		assertEquals(1, intColumn(b, PhrasesDbAdapter.KEY_VIEWED));

		// Both visible rows have now been viewed, so the next pick starts over instead of failing.
		Bundle again = Phrase.random(db, prefs);
		assertTrue(again.getLong(Phrase.BUNDLE_ROW_KEY) != hidden);
		// The stored "  Second  " comes back trimmed.
		assertTrue(again.getString(Phrase.BUNDLE_PHRASE_KEY).equals("First") || again.getString(Phrase.BUNDLE_PHRASE_KEY).equals("Second"));
	}

	@Test
	public void customOnlyLimitsThePickAndNoPhraseGivesTheDefault() {
		open();
		db.createPhrase("Base", false, 1);
		prefs.edit().putBoolean("custom_only", true).commit();
		Bundle none = Phrase.random(db, prefs);
		// With custom_only set and no custom row, random gives the default phrase and id and no
		// speech text.
		assertEquals(Phrase.DEFAULT_PHRASE, none.getString(Phrase.BUNDLE_PHRASE_KEY));
		assertEquals(Phrase.DEFAULT_PHRASE_ID, none.getLong(Phrase.BUNDLE_ROW_KEY));
		assertEquals(null, none.getString(Phrase.BUNDLE_SPEECH_KEY));

		long mine = db.createPhrase("Mine", true, 0);
		assertEquals(mine, Phrase.random(db, prefs).getLong(Phrase.BUNDLE_ROW_KEY));
		// The only candidate is picked again after being viewed, as the viewed marks start over.
		assertEquals(mine, Phrase.random(db, prefs).getLong(Phrase.BUNDLE_ROW_KEY));
	}

	@Test
	public void hideDeletesCustomHidesBaseAndResetBringsBaseBack() {
		open();
		long base = db.createPhrase("Base", false, 1);
		long mine = db.createPhrase("Mine", true, 0);
		assertTrue(db.hidePhrase(base));
		assertTrue(db.hidePhrase(mine));
		// An id with no row gives false.
		assertFalse(db.hidePhrase(9999));
		// The custom row is deleted, so fetching it gives an empty cursor.
		assertEquals(0, db.fetchPhrase(mine).getCount());
		// The base row stays but is flagged hidden.
		assertEquals(1, intColumn(base, PhrasesDbAdapter.KEY_HIDDEN));
		assertTrue(db.resetBasePhrases());
		assertEquals(0, intColumn(base, PhrasesDbAdapter.KEY_HIDDEN));
	}

	private SQLiteDatabase oldDatabase(int version, String columns) {
		// The database folder may not exist before any adapter has opened it.
		context.getDatabasePath(PhrasesDbAdapter.DATABASE_NAME).getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(PhrasesDbAdapter.DATABASE_NAME), null);
		old.execSQL("create table phrases (_id integer primary key autoincrement, phrase text not null, "
				+ "custom integer default 0, viewed integer default 0, hidden integer default 0" + columns + ")");
		// Stamping the version makes open() run the upgrade from it rather than create the current
		// schema.
		old.setVersion(version);
		return old;
	}

	@Test
	public void upgradeFromVersionOneAddsPhaseAndSpeech() {
		SQLiteDatabase old = oldDatabase(1, "");
		old.execSQL("insert into phrases (phrase, custom) values ('Base', 0), ('Mine', 1)");
		old.close();

		open();
		// Column 1 is phase and column 2 is speech_phrase.
		Cursor c = db.mDb.rawQuery("select phrase, phase, speech_phrase from phrases order by _id", null);
		assertTrue(c.moveToFirst());
		// The base row gets phase 1 and the custom row phase 0.
		assertEquals(1, c.getInt(1));
		assertTrue(c.moveToNext());
		assertEquals(0, c.getInt(1));
		// The upgrade leaves speech_phrase empty.
		assertTrue(c.isNull(2));
		c.close();
		assertTrue(db.hasPhasePhrases(1));
	}

	@Test
	public void upgradeFromVersionTwoAddsSpeechAndKeepsPhases() {
		SQLiteDatabase old = oldDatabase(2, ", phase integer");
		old.execSQL("insert into phrases (phrase, custom, phase) values ('Base', 0, 3)");
		old.close();

		open();
		assertEquals(3, db.currentVersion());
		// Sets a speech text for "Base". As the only row, it must be the one random then picks.
		new PhraseDatabaseHelper(db.mDb).translatePhrase("Base", "bass");
		Bundle picked = Phrase.random(db, prefs);
		assertEquals("bass", picked.getString(Phrase.BUNDLE_SPEECH_KEY));
	}
}
