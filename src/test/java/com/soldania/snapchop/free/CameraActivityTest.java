/*
 * Drives CameraActivity through Robolectric's ShadowCamera. setUp registers one back camera at 90
 * degrees, and cameraIntent gets the start intent by clicking the main picture button.
 * startWithSurface fires the surface callbacks by hand so that preview setup runs. The tests cover
 * the shutter path from autofocus to the written JPEG and result extras, the front/flash
 * preferences, the fallback when there is no front camera, the retake caption, the rotation and
 * size rules, and the error shown when no camera opens.
 */
package com.soldania.snapchop.free;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.ImageView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

public class CameraActivityTest extends AppTest {

	@Before
	public void setUpCameras() {
		// ShadowCamera keeps camera info statically, so cameras added by an earlier test are
		// cleared first.
		ShadowCamera.clearCameraInfo();
		addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
	}

	private static void addCamera(int id, int facing, int orientation) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = facing;
		info.orientation = orientation;
		ShadowCamera.addCameraInfo(id, info);
	}

	private Intent cameraIntent() {
		main.findViewById(R.id.pictureButton).performClick();
		Intent intent = shadowOf(main).getNextStartedActivity();
		// The main picture button starts the app's own CameraActivity, not a system camera.
		assertEquals(CameraActivity.class.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Plays the system: the preview surface is created and sized. */
	private static CameraActivity startWithSurface(Intent intent) {
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		SurfaceHolder holder = camera.mSurfaceView.getHolder();
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			callback.surfaceCreated(holder);
			// 320x426 is the portrait display size calcSize gives for the 320x240 preview at width
			// 320.
			callback.surfaceChanged(holder, 0, 320, 426);
		}
		return camera;
	}

	@Test
	public void shutterWritesTheJpegAndReturnsRotationToThePhotoScreen() throws Exception {
		Intent intent = cameraIntent();
		CameraActivity camera = startWithSurface(intent);
		assertEquals(View.VISIBLE, camera.findViewById(R.id.imageButtonPicture).getVisibility());

		camera.findViewById(R.id.imageButtonPicture).performClick();
		ShadowCamera device = shadowOf(camera.mCamera);
		// A shutter press only asks for focus; the picture is taken from the focus callback, and
		// the test then delivers the bytes itself through onPictureTaken.
		assertTrue(device.hasRequestedAutoFocus());
		device.invokeAutoFocusCallback(true, camera.mCamera);
		// The generating label shows between focus and picture.
		assertEquals(View.VISIBLE, camera.findViewById(R.id.textViewGenerating).getVisibility());
		byte[] jpeg = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3, (byte) 0xFF, (byte) 0xD9};
		camera.onPictureTaken(jpeg, camera.mCamera);

		// The bytes go unchanged to the file named by EXTRA_OUTPUT, which main put in the intent.
		File written = new File(((android.net.Uri) intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		assertArrayEquals(jpeg, Files.readAllBytes(written.toPath()));
		assertTrue(camera.isFinishing());
		Intent result = shadowOf(camera).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		// 90 is the orientation registered for the back camera in setUp, and mirror is false
		// because that camera faces back.
		assertEquals(90, result.getIntExtra("com.soldania.snapchop.originalDegrees", -1));
		assertFalse(result.getBooleanExtra("com.soldania.snapchop.mirror", true));

		// Main's TAKE_PICTURE branch turns the result into a PhotoActivity start carrying the
		// degrees.
		shadowOf(main).receiveResult(intent, Activity.RESULT_OK, result);
		Intent photo = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotoActivity.class.getName(), photo.getComponent().getClassName());
		assertEquals(90, photo.getIntExtra(PhotoActivity.INTENT_ORIGINAL_DEGREES_KEY, -1));
		assertTrue(photo.getBooleanExtra(PhotoActivity.INTENT_USE_CAMERA_KEY, false));

		// A file that can't be written (its folder is gone) hands back no photo.
		intent.putExtra(MediaStore.EXTRA_OUTPUT, android.net.Uri.fromFile(new File(storage.getRoot(), "gone/snapchop.jpg")));
		// The same intent is reused with only its output file changed.
		CameraActivity failed = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		failed.onPictureTaken(jpeg, failed.mCamera);
		assertTrue(failed.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(failed).getResultCode());
	}

	@Test
	public void switchAndFlashAreKeptInPreferencesAndShownByTheButtons() {
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		// Sets the front camera's size lists before the activity opens it.
		Camera.Parameters front = Camera.open(1).getParameters();
		front.set("picture-size-values", "2048x1536,1024x768");
		front.set("preview-size-values", "176x144");
		CameraActivity camera = startWithSurface(cameraIntent());
		View switchButton = camera.findViewById(R.id.imageButtonCamera);
		View flashButton = camera.findViewById(R.id.imageButtonFlash);
		assertEquals(View.VISIBLE, flashButton.getVisibility());
		// With no stored preference, the flash button starts selected.
		assertTrue(flashButton.isSelected());

		switchButton.performClick();
		// Switching reopens the camera with id 1 and stores use_front_camera true.
		assertEquals(1, ShadowCamera.getLastOpenedCameraId());
		assertTrue(switchButton.isSelected());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(camera).getBoolean("use_front_camera", false));
		// The front camera gets sizes from its own lists, not the back camera's 640x480 and 320x240.
		assertEquals(1024, camera.mCamera.getParameters().getPictureSize().width);
		assertEquals(176, camera.mCamera.getParameters().getPreviewSize().width);

		flashButton.performClick();
		assertFalse(flashButton.isSelected());
		// Turning the flash off sets FLASH_MODE_OFF on the open camera and stores auto_flash
		// false.
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.mCamera.getParameters().getFlashMode());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(camera).getBoolean("auto_flash", true));

		KeyEvent cameraKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA);
		// The hardware camera key starts the same focus-then-capture path as the shutter button.
		camera.onKeyDown(KeyEvent.KEYCODE_CAMERA, cameraKey);
		assertTrue(shadowOf(camera.mCamera).hasRequestedAutoFocus());
		// Pressed again while the picture is taken, the key starts no second capture.
		shadowOf(camera.mCamera).invokeAutoFocusCallback(true, camera.mCamera);
		camera.onKeyDown(KeyEvent.KEYCODE_CAMERA, cameraKey);
		assertFalse(shadowOf(camera.mCamera).hasRequestedAutoFocus());
	}

	@Test
	public void frontCameraFallsBackToTheDefaultWhenThereIsNone() {
		// The front preference is set, but only the back camera exists, so the activity opens the
		// default camera and hides the switch button.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean("use_front_camera", true).commit();
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent()).setup().get();
		assertNotNull(camera.mCamera);
		assertFalse(camera.mFrontFacing);
		assertEquals(View.GONE, camera.findViewById(R.id.imageButtonCamera).getVisibility());
	}

	@Test
	public void retakeDrawsThePhraseOverThePreview() {
		// These keys are the ones CameraActivity reads for a retake phrase and returns in its
		// result.
		Bundle phrase = new Bundle();
		phrase.putString("com.soldania.snapchop.phrase", "Say cheese!");
		phrase.putLong("com.soldania.snapchop.phraseRowId", 1);
		// The same call main's take-photo button makes, but with a phrase bundle.
		new Photo(main).capture(1, phrase, true);
		CameraActivity camera = startWithSurface(shadowOf(main).getNextStartedActivity());
		assertNotNull(((ImageView) camera.findViewById(R.id.imageViewRetakeCaption)).getDrawable());

		camera.findViewById(R.id.imageButtonPicture).performClick();
		// A failed focus still goes on; the result carries the phrase back unchanged.
		shadowOf(camera.mCamera).invokeAutoFocusCallback(false, camera.mCamera);
		assertEquals("Say cheese!", shadowOf(camera).getResultIntent().getStringExtra("com.soldania.snapchop.phrase"));
	}

	@Test
	public void rotationPreviewAndPictureSizeRules() {
		addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent()).setup().get();
		CameraSurfaceView view = camera.mSurfaceView;

		// For camera 0 with 180, the third argument changes the returned value from 270 to 90 and
		// sets mirror, while originalDegrees stays 270 in both cases.
		assertEquals(0, view.degreesRotation(1, 0, false));
		assertEquals(270, view.degreesRotation(0, 180, false));
		assertEquals(270, view.originalDegrees);
		assertFalse(view.mirror);
		assertEquals(90, view.degreesRotation(0, 180, true));
		assertEquals(270, view.originalDegrees);
		assertTrue(view.mirror);

		// A 320x470 portrait screen takes the 4:3 preview that fits, 320x240, shown as 320x426.
		assertEquals(new Point(320, 426), view.calcSize());
		// The picture is the smallest size at least maxSize (640) on its long side.
		Camera.Parameters params = camera.mCamera.getParameters();
		// Of the back camera's 640x480 and 320x240, only 640 reaches 640, so 640x480 is chosen.
		assertEquals(640, params.getPictureSize().width);
		assertEquals(480, params.getPictureSize().height);
	}

	/**
	 * Makes every Camera.open throw, as it does when the camera service cannot be reached.
	 */
	@Implements(Camera.class)
	public static class ShadowMissingCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}

	@Test
	@Config(shadows = ShadowMissingCamera.class)
	public void noCameraShowsTheErrorAndItsButtonClosesTheScreen() {
		CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, cameraIntent()).setup().get();
		AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
		assertNotNull(error);
		// The error dialog opens during setup, and its negative button finishes the screen.
		assertEquals(camera.getString(R.string.camera_error_title), shadowOf(error).getTitle().toString());
		error.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work queued on the main looper so the button's effect has taken place before
		// isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(camera.isFinishing());
	}
}
