/*
 * Checks what MainActivity does at start and where its buttons and intents lead. speechOf and
 * phraseCount read the phrase table directly through the adapter's mDb, with no other app code in
 * between. Together they confirm that a first launch loads all five phases with their speech text
 * and that a second launch loads nothing more. The remaining tests follow the ad-free,
 * library-pick and shared-image intents to the screen each one opens and the extras it carries.
 */
package com.soldania.snapchop.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class MainActivityTest extends AppTest {

	private static String speechOf(String phrase) {
		Cursor c = MainActivity.dbAdapter.mDb.query(PhrasesDbAdapter.DATABASE_TABLE,
				new String[] {PhrasesDbAdapter.KEY_SPEECH_PHRASE}, "phrase = ?", new String[] {phrase}, null, null, null);
		// Fails with the phrase as its message when no row has that exact text.
		assertTrue(phrase, c.moveToFirst());
		String speech = c.getString(0);
		c.close();
		return speech;
	}

	private static long phraseCount() {
		return android.database.DatabaseUtils.queryNumEntries(MainActivity.dbAdapter.mDb, PhrasesDbAdapter.DATABASE_TABLE);
	}

	@Test
	public void startLoadsEveryPhaseOnceWithFixesAndSpeech() {
		assertNotNull(main.findViewById(R.id.pictureButton));
		assertNotNull(main.findViewById(R.id.buttonPhotoLibrary));
		assertTrue(Phrase.upToDate(MainActivity.dbAdapter));
		// Phases 1 to 5 must each have phrases after one launch.
		for (int phase = 1; phase <= 5; phase++) {
			assertTrue("phase " + phase, MainActivity.dbAdapter.hasPhasePhrases(phase));
		}
		// A phrase spoken as written stores null speech, and a phrase spelled for the eye stores
		// its own speech text, so "Yo DAWG" is spoken as "yo dog".
		assertEquals(null, speechOf("Save a virgin... do me instead"));
		assertEquals("yo dog", speechOf("Yo DAWG"));
		assertEquals("Yahtzie!", speechOf("Yahtzee!"));
		long loaded = phraseCount();

		// A second launch finds the phrases up to date, so it adds no duplicate rows.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(loaded, phraseCount());
	}

	@Test
	public void adFreeButtonOpensNoAdScreen() {
		main.findViewById(R.id.buttonAdFree).performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NoAdActivity.class.getName(), next.getComponent().getClassName());
		NoAdActivity noAd = Robolectric.buildActivity(NoAdActivity.class, next).setup().get();
		assertTrue(noAd.getWindow().getDecorView().findViewById(android.R.id.content) != null);
	}

	@Test
	public void choosingAPhotoOpensThePhotoScreenWithItsUri() {
		main.findViewById(R.id.buttonPhotoLibrary).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The library button asks the system picker for any image type.
		assertEquals("image/*", pick.getType());

		Uri picked = Uri.parse("content://media/external/images/media/7");
		// Plays the picker's answer into main's CHOOSE_PICTURE branch.
		shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(picked));
		Intent photo = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals(picked, photo.getParcelableExtra(PhotoActivity.INTENT_PHOTO_URI));
		assertFalse(photo.getBooleanExtra(PhotoActivity.INTENT_USE_CAMERA_KEY, true));
		assertFalse(photo.getBooleanExtra(PhotoActivity.INTENT_PHOTO_SHARE_KEY, true));
		// Photo.view got no phrase, yet the photo intent carries one, so a phrase is chosen on the
		// way.
		assertNotNull(photo.getStringExtra(PhotoActivity.INTENT_PHRASE_KEY));
	}

	@Test
	public void sharedImageOpensThePhotoScreenInShareMode() {
		Uri shared = Uri.fromFile(new File(storage.getRoot(), "shared.jpg"));
		Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, shared);
		// The shared image opens the photo screen from onCreate, with no button press.
		MainActivity receiver = Robolectric.buildActivity(MainActivity.class, send).setup().get();
		Intent photo = shadowOf(receiver).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals(shared, photo.getParcelableExtra(PhotoActivity.INTENT_PHOTO_URI));
		assertTrue(photo.getBooleanExtra(PhotoActivity.INTENT_PHOTO_SHARE_KEY, false));
		assertFalse(photo.getBooleanExtra(PhotoActivity.INTENT_USE_CAMERA_KEY, true));
	}
}
