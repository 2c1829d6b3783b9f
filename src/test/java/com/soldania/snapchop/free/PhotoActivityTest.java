/*
 * Exercises PhotoActivity with real pixel drawing. photoIntentFromCamera writes a known all-blue
 * image where the camera output goes and replays main's camera result with 90 degrees, then
 * returns the PhotoActivity intent main starts. The tests decode the shown bitmap and the files
 * under SnapChop to check captioning, rotation, saving, sharing, speech, shake handling, the
 * options dialog and the unreadable-image error. onlyYoDawg and the database helpers shape which
 * phrase is picked, and later and speak move timing and the speech engine forward by hand.
 */
package com.soldania.snapchop.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.os.UserHandle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.internal.view.menu.MenuBuilder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Native graphics give the bitmaps real pixels for hasWhite to read.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {PhotoActivityTest.ShadowPackageMonitor.class, ShadowManagedDialogActivity.class})
public class PhotoActivityTest extends AppTest {

	/** The share provider's package watch asks a service that Robolectric does not have. */
	@Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
	public static class ShadowPackageMonitor {
		/**
		 * The empty body turns the registration into a no-op.
		 */
		@Implementation
		protected void register(Context context, UserHandle user, Handler handler) {
		}
	}

	/** True when some pixel of the rows from top to bottom is near white, as the caption is. */
	static boolean hasWhite(Bitmap bmp, int top, int bottom) {
		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < bmp.getWidth(); x++) {
				int p = bmp.getPixel(x, y);
				// Only red and green are tested, so the all-blue background never matches: pure
				// blue has red 0.
				if (Color.red(p) > 150 && Color.green(p) > 150) return true;
			}
		}
		return false;
	}

	private Intent photoIntentFromCamera() throws IOException {
		PhotoRulesTest.writeImage(Photo.originalFile(), 400, 300, Color.BLUE, Color.BLUE);
		main.findViewById(R.id.pictureButton).performClick();
		Intent camera = shadowOf(main).getNextStartedActivity();
		// The same extras CameraActivity returns, with 90 degrees turning the landscape image
		// upright.
		Intent result = new Intent().putExtra("com.soldania.snapchop.originalDegrees", 90)
				.putExtra("com.soldania.snapchop.mirror", false);
		shadowOf(main).receiveResult(camera, Activity.RESULT_OK, result);
		return shadowOf(main).getNextStartedActivity();
	}

	private PhotoActivity openFromCamera() throws IOException {
		return Robolectric.buildActivity(PhotoActivity.class, photoIntentFromCamera()).setup().get();
	}

	private File[] saved(String suffix) {
		// listFiles returns null while the folder does not exist yet, which gives an empty array
		// here.
		File[] files = new File(storage.getRoot(), "SnapChop").listFiles((dir, name) -> name.endsWith(suffix));
		return files == null ? new File[0] : files;
	}

	private static Bitmap shown(PhotoActivity photo) {
		return ((BitmapDrawable) ((ImageView) photo.findViewById(R.id.imageViewPreview)).getDrawable()).getBitmap();
	}

	/** Hides every phrase but one whose speech text differs from it. */
	private static void onlyYoDawg() {
		ContentValues hide = new ContentValues();
		hide.put(PhrasesDbAdapter.KEY_HIDDEN, 1);
		// With only this row visible, every phrase pick is this one, whose speech text is "yo
		// dog".
		MainActivity.dbAdapter.mDb.update(PhrasesDbAdapter.DATABASE_TABLE, hide, "phrase <> ?", new String[] {"Yo DAWG"});
	}

	/** Presses menu speak and lets the speech engine start. */
	private static ShadowTextToSpeech speak(PhotoActivity photo) {
		MenuBuilder menu = new MenuBuilder(photo);
		// Builds the options menu by hand so menu_speak can be triggered as an item action.
		photo.onCreateOptionsMenu(menu);
		menu.performIdentifierAction(R.id.menu_speak, 0);
		ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
		// The engine does not start by itself; the init callback is fired with SUCCESS.
		engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return engine;
	}

	/** Lets the shake animation end and the time between shakes pass. */
	private static void later(PhotoActivity photo) {
		// Clears lastUpdate so the next sensor event is not rejected as coming too soon after the
		// previous shake.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		ReflectionHelpers.setField(photo, "lastUpdate", 0L);
	}

	@Test
	public void cameraPhotoIsCaptionedSharedAndAutoSaved() throws IOException {
		PhotoActivity photo = openFromCamera();
		Bitmap bmp = shown(photo);
		// 400x300 turned by 90 degrees is 300x400, and scaled by 1.6 gives 480x640.
		assertEquals(480, bmp.getWidth());
		assertEquals(640, bmp.getHeight());
		// The caption sits in the bottom rows 500 to 640.
		assertTrue("caption", hasWhite(bmp, 500, 640));
		assertTrue("watermark", Color.red(bmp.getPixel(470, 10)) > 60 || hasWhite(bmp, 0, 20));
		// A shared copy is written as soon as the photo opens.
		assertTrue(Photo.sharedFile().length() > 0);

		File[] originals = saved("-original.jpg");
		assertEquals(1, originals.length);
		// The original copy is not scaled to the captioned width of 480.
		assertEquals(300, BitmapFactory.decodeFile(originals[0].getPath()).getWidth());
		// ".jpg" also matches the original, so 2 means one captioned file plus the original.
		File[] all = saved(".jpg");
		assertEquals(2, all.length);
		// listFiles gives no order, so the captioned file is the one that is not the original.
		File captioned = all[0].equals(originals[0]) ? all[1] : all[0];
		Bitmap savedBmp = BitmapFactory.decodeFile(captioned.getPath());
		assertEquals(480, savedBmp.getWidth());
		assertTrue("saved with its caption", hasWhite(savedBmp, 500, 640));
	}

	public static class GalleryProvider extends ContentProvider {
		static File image;

		public boolean onCreate() { return true; }

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(projection);
			// Every query gets one row holding 90, which the photo screen reads as the image's
			// orientation.
			c.addRow(new Object[] {90});
			return c;
		}

		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			// Every URI opens the same file, so the reselected media/6 reads the same image.
			return ParcelFileDescriptor.open(image, ParcelFileDescriptor.MODE_READ_ONLY);
		}

		public String getType(Uri uri) { return "image/jpeg"; }

		public Uri insert(Uri uri, ContentValues values) { return null; }

		public int delete(Uri uri, String selection, String[] args) { return 0; }

		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	@Test
	public void galleryPhotoIsRotatedByItsOrientationAndReselectKeepsItsPhrase() throws IOException {
		GalleryProvider.image = storage.newFile("picked.jpg");
		PhotoRulesTest.writeImage(GalleryProvider.image, 400, 300, Color.BLUE, Color.BLUE);
		Robolectric.setupContentProvider(GalleryProvider.class, MediaStore.AUTHORITY);
		main.findViewById(R.id.buttonPhotoLibrary).performClick();
		Intent pick = shadowOf(main).getNextStartedActivity();
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/5")));
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();

		// The provider's 90 degrees gives the same 480 width as the camera path.
		assertEquals(480, shown(photo).getWidth());
		// A library photo saves only its captioned copy, never an original.
		assertEquals(0, saved("-original.jpg").length);
		assertEquals(1, saved(".jpg").length);

		shadowOf(photo).clickMenuItem(R.id.menu_photo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// For a library photo the dialog relabels its buttons to choose and reselect, and hides
		// save original.
		assertEquals(photo.getString(R.string.photo_choose), ((TextView) dialog.findViewById(R.id.buttonPhotoAgain)).getText().toString());
		assertEquals(photo.getString(R.string.photo_reselect), ((TextView) dialog.findViewById(R.id.buttonRetake)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.buttonPhotoSaveOriginal).getVisibility());

		dialog.findViewById(R.id.buttonRetake).performClick();
		// Reselect opens the picker, and the picked URI comes back through the photo screen's own
		// result handling.
		shadowOf(photo).receiveResult(shadowOf(photo).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/6")));
		Intent reselected = shadowOf(photo).getNextStartedActivity();
		// The reselected photo keeps the phrase text and its row id.
		assertEquals(photo.getIntent().getStringExtra(PhotoActivity.INTENT_PHRASE_KEY), reselected.getStringExtra(PhotoActivity.INTENT_PHRASE_KEY));
		assertEquals(photo.getIntent().getLongExtra(PhotoActivity.INTENT_PHRASE_ROW_KEY, -1), reselected.getLongExtra(PhotoActivity.INTENT_PHRASE_ROW_KEY, -2));
	}

	@Test
	public void withoutAutoSaveTheDialogSavesEachOnce() throws IOException {
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("auto_save", false).commit();
		PhotoActivity photo = openFromCamera();
		// With auto_save off, nothing is written on open.
		assertEquals(0, saved(".jpg").length);

		shadowOf(photo).clickMenuItem(R.id.menu_photo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		View save = dialog.findViewById(R.id.buttonPhotoSave);
		View saveOriginal = dialog.findViewById(R.id.buttonPhotoSaveOriginal);
		assertEquals(View.VISIBLE, save.getVisibility());
		assertTrue(save.isEnabled());
		save.performClick();
		// Each save button disables itself after one save, so a second press cannot write a
		// duplicate.
		assertFalse(save.isEnabled());
		assertEquals(1, saved(".jpg").length);
		saveOriginal.performClick();
		assertFalse(saveOriginal.isEnabled());
		assertEquals(1, saved("-original.jpg").length);

		dialog.dismiss();
		shadowOf(photo).clickMenuItem(R.id.menu_photo);
		// The disabled state survives dismissing and reopening the dialog.
		assertFalse(dialog.findViewById(R.id.buttonPhotoSave).isEnabled());
	}

	@Test
	public void shareSendsTheCaptionedJpegOrToastsWithoutACopy() throws IOException {
		PhotoActivity photo = openFromCamera();
		shadowOf(photo).clickMenuItem(R.id.menu_share);
		// Share starts a chooser, and the SEND intent is inside its EXTRA_INTENT.
		Intent send = shadowOf(photo).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		assertEquals(Uri.fromFile(Photo.sharedFile()), send.getParcelableExtra(Intent.EXTRA_STREAM));

		File elsewhere = storage.newFile("elsewhere.jpg");
		PhotoRulesTest.writeImage(elsewhere, 400, 300, Color.BLUE, Color.BLUE);
		// Points storage at a folder that does not exist, so no shared copy can be written.
		Photo.rootDir = new File(storage.getRoot(), "unmounted");
		Intent shared = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(elsewhere));
		MainActivity receiver = Robolectric.buildActivity(MainActivity.class, shared).setup().get();
		PhotoActivity noCopy = Robolectric.buildActivity(PhotoActivity.class, shadowOf(receiver).getNextStartedActivity()).setup().get();
		// A screen opened from a share shows no up navigation.
		assertFalse((noCopy.getActionBar().getDisplayOptions() & android.app.ActionBar.DISPLAY_HOME_AS_UP) != 0);
		shadowOf(noCopy).clickMenuItem(R.id.menu_share);
		// With no shared copy, share starts nothing and shows the app's custom toast instead.
		assertEquals(null, shadowOf(noCopy).getNextStartedActivity());
		assertNotNull(ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message));
	}

	@Test
	public void speakSaysThePhrasesSpeechTextWithTheChosenVoice() throws IOException {
		onlyYoDawg();
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString("speech_voice", "ukenglishfemale").commit();
		ShadowTextToSpeech engine = speak(openFromCamera());
		assertEquals("yo dog", engine.getLastSpokenText());
		// The ukenglishfemale voice sets the engine language to Locale.UK.
		assertEquals(Locale.UK, engine.getCurrentLanguage());
	}

	@Test
	public void shakeCaptionsAnewSavesAgainAndCountsItsMessages() throws IOException {
		// Stepped through by hand so the accelerometer exists before start and resume run.
		ActivityController<PhotoActivity> controller = Robolectric.buildActivity(PhotoActivity.class, photoIntentFromCamera()).create();
		PhotoActivity photo = controller.get();
		SensorManager sensors = (SensorManager) photo.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		controller.start().postCreate(null).resume().visible();
		String[] messages = new String[5];
		int[] toasts = new int[5];
		for (int i = 0; i < 5; i++) {
			String before = photo.getIntent().getStringExtra(PhotoActivity.INTENT_PHRASE_KEY);
			later(photo);
			shadowOf(sensors).sendSensorEventToListeners(
					SensorEventBuilder.newBuilder(accelerometer, new float[] {20f, 0f, 0f}).build());
			// Each shake picks a different phrase.
			assertNotEquals(before, photo.getIntent().getStringExtra(PhotoActivity.INTENT_PHRASE_KEY));
			// shownToastCount accumulates, so [0, 0, 1, 1, 2] means toasts came on the third and
			// fifth shakes.
			toasts[i] = ShadowToast.shownToastCount();
			if (toasts[i] > 0) {
				messages[i] = ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message)).getText().toString();
			}
		}
		assertEquals("[0, 0, 1, 1, 2]", Arrays.toString(toasts));
		assertEquals("More than 2 shakes and you're playing with it.", messages[2]);
		assertEquals("Oh, I like it when you shake me.", messages[4]);
		// 6 captioned files: one auto-saved on open plus one for each of the five shakes.
		assertEquals(6, saved(".jpg").length - saved("-original.jpg").length);
	}

	@Test
	public void optionsDialogRetakesWithThePhraseAndHidesIt() throws IOException {
		onlyYoDawg();
		PhotoActivity photo = openFromCamera();
		String phrase = photo.getIntent().getStringExtra(PhotoActivity.INTENT_PHRASE_KEY);
		long rowId = photo.getIntent().getLongExtra(PhotoActivity.INTENT_PHRASE_ROW_KEY, -1);
		shadowOf(photo).clickMenuItem(R.id.menu_photo);
		Dialog dialog = ShadowDialog.getLatestDialog();
		// With auto-save on, the dialog hides the save button.
		assertEquals(View.GONE, dialog.findViewById(R.id.buttonPhotoSave).getVisibility());

		dialog.findViewById(R.id.buttonRetake).performClick();
		Intent retake = shadowOf(photo).getNextStartedActivity();
		assertEquals(CameraActivity.class.getName(), retake.getComponent().getClassName());
		// Retake hands the current phrase to the camera screen.
		assertEquals(phrase, retake.getStringExtra("com.soldania.snapchop.phrase"));
		shadowOf(photo).receiveResult(retake, Activity.RESULT_OK, new Intent()
				.putExtra("com.soldania.snapchop.phrase", phrase).putExtra("com.soldania.snapchop.phraseRowId", rowId));
		PhotoActivity retaken = Robolectric.buildActivity(PhotoActivity.class, shadowOf(photo).getNextStartedActivity()).setup().get();
		// The retaken photo uses the same row, so it speaks that row's speech text.
		assertEquals("yo dog", speak(retaken).getLastSpokenText());

		dialog.findViewById(R.id.buttonPhotoAgain).performClick();
		Intent again = shadowOf(photo).getNextStartedActivity();
		assertNotNull(again.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// Photo again starts a new capture with an output file and no phrase.
		assertEquals(null, again.getStringExtra("com.soldania.snapchop.phrase"));

		dialog.findViewById(R.id.buttonPhotoHide).performClick();
		assertFalse(dialog.findViewById(R.id.buttonPhotoHide).isEnabled());
		// Hiding sets the row's hidden flag to 1 and disables both hide and retake.
		assertFalse(dialog.findViewById(R.id.buttonRetake).isEnabled());
		Cursor c = MainActivity.dbAdapter.fetchPhrase(rowId);
		assertEquals(1, c.getInt(c.getColumnIndex(PhrasesDbAdapter.KEY_HIDDEN)));
		c.close();

		shadowOf(photo).clickMenuItem(R.id.menu_phrases);
		assertEquals(PhraseActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
		shadowOf(photo).clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(photo).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unreadableImageShowsTheErrorAndCloses() throws IOException {
		Intent intent = photoIntentFromCamera();
		// Corrupts the original only after main built the intent, so decoding fails inside
		// PhotoActivity.
		FileOutputStream out = new FileOutputStream(Photo.originalFile());
		out.write("not an image".getBytes());
		out.close();
		PhotoActivity photo = Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(photo.getString(R.string.report_error), shadowOf(error).getMessage().toString());
		// The report_error dialog's positive button closes the screen once the looper runs.
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(photo.isFinishing());
	}
}
