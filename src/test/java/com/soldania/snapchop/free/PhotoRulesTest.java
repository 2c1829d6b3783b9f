/*
 * Robolectric tests of Photo's rules. They check how printAtWordWrap breaks and sizes a caption,
 * how calcSampleSize and decodeFile bound a decoded image, and how maxSize follows the screen.
 * They also check that the saved original is mirrored and rotated while save writes the captioned
 * bitmap, when saving gives null, and what view puts in the intent it starts. CaptionRecorder
 * takes the place of the canvas and records each caption line, so the tests can check order,
 * baselines and width. Private members are reached by reflection, writeImage builds JPEG inputs
 * with a known top and bottom colour, and main and storage are inherited from AppTest.
 */
package com.soldania.snapchop.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics make measureText, pixel reads and JPEG encoding and decoding behave as on a
 * device, which the width, size and colour checks rely on.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoRulesTest extends AppTest {

	/** Records the caption lines that printAtWordWrap draws, top line first. */
	static class CaptionRecorder extends Canvas {
		final List<String> lines = new ArrayList<String>();
		final List<Float> baselines = new ArrayList<Float>();
		float textSize;

		CaptionRecorder(int width, int height) {
			// A real bitmap backs the canvas, so getWidth and getHeight return the sizes
			// printAtWordWrap lays the caption out against.
			super(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
		}

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Only centred, filled text counts as a caption line; text drawn with another
			// alignment or a stroke style is not recorded.
			if (paint.getTextAlign() == Paint.Align.CENTER && paint.getStyle() == Paint.Style.FILL) {
				// Inserting at the front gives top-first order only because the bottom line is
				// drawn first; baselines are inserted the same way so both lists stay in step.
				lines.add(0, text);
				baselines.add(0, y);
				textSize = paint.getTextSize();
				// A line holding more than one word must fit the width less 6, plus one pixel of
				// slack, which is 195 on a 200 wide canvas. A single word may overflow, as the
				// next test needs.
				assertTrue(text, text.indexOf(' ') < 0 || paint.measureText(text) <= getWidth() - 6 + 1);
			}
		}
	}

	@Test
	public void captionWrapsManyWordsAlongTheBottomWithinAThirdOfTheHeight() {
		String label = "one two three four five six seven eight nine ten eleven twelve thirteen";
		CaptionRecorder canvas = new CaptionRecorder(200, 400);
		Photo.printAtWordWrap(canvas, label, null);
		assertTrue(canvas.lines.size() > 1);
		// Joining the lines back with single spaces must give the label, so no word is lost, split
		// or reordered.
		assertEquals(label, Photo.join(canvas.lines, " "));
		int last = canvas.lines.size() - 1;
		// On a 400 high canvas the bottom baseline sits at 388.
		assertEquals(388f, canvas.baselines.get(last), 0f);
		// Consecutive baselines are exactly one text size apart.
		assertEquals(canvas.textSize, canvas.baselines.get(last) - canvas.baselines.get(last - 1), 0f);
		// The block of lines must fit in 30% of the height, 120 px here, with one line of slack.
		assertTrue(canvas.textSize * canvas.lines.size() <= 0.3f * 400 + canvas.textSize);
	}

	@Test
	public void aWordTooLongEvenAtTheSmallestSizeGetsALineOfItsOwn() {
		CaptionRecorder canvas = new CaptionRecorder(100, 400);
		Photo.printAtWordWrap(canvas, "Supercalifragilisticexpialidocious ok", "mark");
		// The long word cannot fit 100 px even at the smallest size, so it stands alone and "ok"
		// goes on a line of its own.
		assertEquals(java.util.Arrays.asList("Supercalifragilisticexpialidocious", "ok"), canvas.lines);
		assertEquals(15f, canvas.textSize, 0f);
	}

	@Test
	public void sampleSizesKeepTheLongSideWithinBounds() throws Exception {
		Method calc = Photo.class.getDeclaredMethod("calcSampleSize", BitmapFactory.Options.class);
		calc.setAccessible(true);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		int[][] cases = {{800, 600, 1}, {1700, 1000, 3}, {3000, 2000, 4}};
		for (int[] c : cases) {
			opts.outWidth = c[0];
			opts.outHeight = c[1];
			// invoke returns a boxed Integer, so c[2] is boxed too and the two are compared as
			// objects; the width in the message shows which case failed.
			assertEquals(c[0] + "px", c[2], calc.invoke(null, opts));
		}

		File wide = storage.newFile("wide.jpg");
		writeImage(wide, 4000, 100, Color.BLUE, Color.BLUE);
		Photo photo = new Photo(main, Uri.fromFile(wide), 0, false);
		Method decode = Photo.class.getDeclaredMethod("decodeFile", android.content.ContentResolver.class);
		decode.setAccessible(true);
		decode.invoke(photo, main.getContentResolver());
		// A 4000 px wide image comes back at 1000 px wide, a quarter of its width.
		assertEquals(1000, ((Bitmap) ReflectionHelpers.getField(photo, "mCurrentBitmap")).getWidth());
	}

	@Test
	public void maxSizeIsTheLongerScreenSideButNeverBelowTheMinimum() {
		assertEquals(640, Photo.maxSize(main));
		// New qualifiers apply only to activities built afterwards, which is why a fresh
		// MainActivity is built below instead of reusing main.
		RuntimeEnvironment.setQualifiers("w480dp-h900dp");
		// At 480x900 dp and the default density, the longer side, 900, is above the minimum and is
		// returned as it is.
		assertEquals(900, Photo.maxSize(Robolectric.buildActivity(MainActivity.class).setup().get()));
	}

	static void writeImage(File file, int width, int height, int top, int bottom) throws IOException {
		Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The top colour fills the whole image first; the loop then repaints the rows from height
		// / 2 down, so an odd height gives the bottom colour the larger half.
		bmp.eraseColor(top);
		for (int y = height / 2; y < height; y++) {
			for (int x = 0; x < width; x++) bmp.setPixel(x, y, bottom);
		}
		FileOutputStream out = new FileOutputStream(file);
		// JPEG is lossy even at quality 100, which is why the colour checks use thresholds rather
		// than exact values.
		bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
		out.close();
	}

	@Test
	public void originalIsMirroredAndRotatedWhileTheCaptionedPhotoStaysTheWorkingOne() throws IOException {
		writeImage(Photo.originalFile(), 40, 20, Color.RED, Color.BLUE);
		// The third and fourth arguments are the rotation in degrees and whether to mirror, as the
		// intent test below shows.
		Photo photo = new Photo(main, Uri.fromFile(Photo.originalFile()), 90, true);
		Bitmap captioned = photo.overlayText(main.getContentResolver(), "Caption", null);

		Bitmap original = BitmapFactory.decodeFile(photo.saveOriginal(main.getContentResolver()).getPath());
		// A 40x20 source turned a quarter comes back 20 wide and 40 high.
		assertEquals(20, original.getWidth());
		assertEquals(40, original.getHeight());
		// Flipped top to bottom, then turned a quarter clockwise: the bottom (blue) half lands on the right.
		assertTrue(Color.blue(original.getPixel(16, 20)) > 200 && Color.red(original.getPixel(16, 20)) < 60);
		assertTrue(Color.red(original.getPixel(3, 20)) > 200 && Color.blue(original.getPixel(3, 20)) < 60);

		// save writes the captioned working bitmap, so its size matches that bitmap rather than
		// the rotated original.
		Bitmap saved = BitmapFactory.decodeFile(photo.save(Photo.FILE_SAVE).getPath());
		assertEquals(captioned.getWidth(), saved.getWidth());
		assertEquals(captioned.getHeight(), saved.getHeight());
	}

	@Test
	public void savingFailsWithNullWithoutABitmapOrAFolder() throws IOException {
		// A Photo built from the activity alone holds no bitmap, so there is nothing to save.
		assertNull(new Photo(main).save(Photo.FILE_SAVE));
		writeImage(Photo.originalFile(), 40, 20, Color.RED, Color.BLUE);
		Photo photo = new Photo(main, Uri.fromFile(Photo.originalFile()), 0, false);
		// This gives the photo a bitmap, so the next save can fail only because its folder does
		// not exist.
		assertNotNull(photo.overlayText(main.getContentResolver(), "Caption", null));
		assertNull(photo.saveBitmap(new File(storage.getRoot(), "missing/photo.jpg")));
		// Overriding saveBitmap to return null makes every write fail, and saveOriginal must pass
		// that null on.
		Photo fullDisk = new Photo(main, Uri.fromFile(Photo.originalFile()), 0, false) {
			@Override
			protected File saveBitmap(File file) {
				return null;
			}
		};
		assertNull(fullDisk.saveOriginal(main.getContentResolver()));
		// rootDir is a static field, so this points every Photo at a folder that was never
		// created.
		Photo.rootDir = new File(storage.getRoot(), "unmounted");
		assertNull(photo.save(Photo.FILE_SHARE));
	}

	@Test
	public void viewHandsOnTheCamerasRotationMirrorAndTheSpeechText() {
		Bundle fromCamera = new Bundle();
		fromCamera.putInt("com.soldania.snapchop.originalDegrees", 270);
		fromCamera.putBoolean("com.soldania.snapchop.mirror", true);
		new Photo(main).view(null, fromCamera, false);
		// getNextStartedActivity returns the intent view started without running the activity, so
		// its extras can be read directly.
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(270, intent.getIntExtra(PhotoActivity.INTENT_ORIGINAL_DEGREES_KEY, 0));
		assertTrue(intent.getBooleanExtra(PhotoActivity.INTENT_MIRROR_KEY, false));
		assertEquals(Uri.fromFile(Photo.originalFile()), intent.getParcelableExtra(PhotoActivity.INTENT_PHOTO_URI));
		assertTrue(intent.hasExtra(PhotoActivity.INTENT_SPEECH_KEY));
	}
}
