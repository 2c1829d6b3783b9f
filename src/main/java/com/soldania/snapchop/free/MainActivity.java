/*
 * Opens the phrase database once per process and reloads the bundled phrases whenever
 * Phrase.upToDate says they are stale. It then shows the main layout, whose two photo buttons
 * start Photo.capture with their own request codes. onActivityResult hands an OK result to
 * Photo.view: a camera shot goes with its extras, and a library pick goes with its URI and
 * useCamera cleared. An image sent to the app on a fresh start goes straight to Photo.view in
 * share mode.
 */
package com.soldania.snapchop.free;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * The launcher: opens the phrase database that the other screens read, loads the bundled phrases
 * when they are not there yet, and offers taking or choosing a photo. An image shared to the app
 * opens straight on the photo screen.
 */
public class MainActivity extends Activity {

	private static final int TAKE_PICTURE = 1;
	// 2 is Photo.RESULT_PHOTO, the photo screen's own request code.
	private static final int CHOOSE_PICTURE = 3;

	/**
	 * Opened once for the life of the process; Photo, PhotoActivity and PhraseActivity read it.
	 */
	public static PhrasesDbAdapter dbAdapter = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Re-creation and later launches reuse the one open adapter; AppTest sets it back to null
		// so each test opens its own.
		if (dbAdapter == null) {
			dbAdapter = new PhrasesDbAdapter(getApplicationContext()).open();
		}
		// This runs on every create, but the check keeps the load to one pass: a second launch
		// leaves the row count unchanged.
		if (!Phrase.upToDate(dbAdapter)) {
			Phrase.initPhrases(getResources(), dbAdapter);
		}

		setContentView(R.layout.main);

		Intent intent = getIntent();
		// Without the savedInstanceState check, a re-created activity would still hold the same
		// SEND intent and open the photo screen a second time.
		if (savedInstanceState == null && Intent.ACTION_SEND.equals(intent.getAction())
				&& intent.getType() != null && intent.getType().startsWith("image/")) {
			Photo photo = new Photo(this);
			photo.useCamera = false;
			// The third argument true puts the photo screen in share mode (INTENT_PHOTO_SHARE_KEY
			// true).
			photo.view((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM), null, true);
		}
	}

	public void onTakePhoto(View v) {
		new Photo(this).capture(TAKE_PICTURE, null, true);
	}

	public void onChoosePhoto(View v) {
		new Photo(this).capture(CHOOSE_PICTURE, null, false);
	}

	public void onAdFree(View v) {
		startActivity(new Intent(this, NoAdActivity.class));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			Photo photo = new Photo(this);
			switch (requestCode) {
				case TAKE_PICTURE:
					// The camera branch passes no URI, only the result extras (such as
					// originalDegrees), and data may be null.
					photo.view(null, data != null ? data.getExtras() : null, false);
					break;
				case CHOOSE_PICTURE:
					// Cleared so the photo screen gets INTENT_USE_CAMERA_KEY false for a library
					// pick.
					photo.useCamera = false;
					photo.view(data.getData(), null, false);
					break;
			}
		}
	}
}
