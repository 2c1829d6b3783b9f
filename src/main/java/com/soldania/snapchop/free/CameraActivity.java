/*
 * Runs a capture screen. onCreate reads the output Uri and an optional phrase and row id from the
 * launching intent, along with the saved camera and flash choices. onResume adds the banner once
 * and opens a camera through CameraSurfaceView; onPause, onStop and onDestroy release it. A shot
 * starts from the shutter button or the camera key, disables the controls and autofocuses unless
 * the focus mode is fixed, and the JPEG then arrives in onPictureTaken. mCamera is shared by these
 * steps and is null whenever no camera is held, which shutdownCamera and cameraAction check.
 */
package com.soldania.snapchop.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;

/**
 * Full-screen capture screen that writes the JPEG to the EXTRA_OUTPUT Uri and returns RESULT_OK
 * with the preview's rotation and mirror state, or no result when the JPEG can't be written.
 */
public class CameraActivity extends Activity implements Camera.AutoFocusCallback, Camera.PictureCallback {

	/**
	 * Only the path part is used, through a File, so it must name a writable file location.
	 */
	Uri mFileName;	
	CameraSurfaceView mSurfaceView;
	boolean mFrontFacing = false;
	boolean mAutoFlash = false;

	/**
	 * Set only when the launching intent carries a phrase; the phrase is then echoed back in the
	 * result together with the row id.
	 */
	String mRetakePhrase;
	long mRetakeRowId;

	AppAd mAppAd = null;

	/**
	 * Only startCamera and shutdownCamera assign this.
	 */
	Camera mCamera;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle extras = getIntent().getExtras();
		// The launching intent must carry extras, as getExtras() is dereferenced directly.
		mFileName = (Uri)extras.get(MediaStore.EXTRA_OUTPUT);
		mRetakePhrase = extras.getString(PhotoActivity.INTENT_PHRASE_KEY);
		// getLong yields 0 when the row key is absent.
		mRetakeRowId = extras.getLong(PhotoActivity.INTENT_PHRASE_ROW_KEY);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN,
		                      WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		getWindow().setFormat(PixelFormat.TRANSLUCENT);
		setContentView(R.layout.camera);
		mSurfaceView = (CameraSurfaceView)findViewById(R.id.camera_surface);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When never saved, the front camera defaults to off and auto flash to on.
		mFrontFacing = prefs.getBoolean("use_front_camera", false);
		mAutoFlash = prefs.getBoolean("auto_flash", true);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The banner is made once per activity instance, while the camera is reopened on every
		// resume.
		if (mAppAd == null) {
			mAppAd = new AppAd(this, R.id.cameraLayout, AppAd.BOTTOM);
		}

		startCamera();
	}

	@Override
	public void onPause() {
		super.onPause();
		// Releasing here and again in onStop and onDestroy is harmless, because shutdownCamera
		// does nothing once mCamera is null.
		shutdownCamera();
	}

	@Override
	public void onStop() {
		super.onStop();
		shutdownCamera();
	}

	@Override
	protected void onDestroy() {
		shutdownCamera();
		if (mAppAd != null) {
			mAppAd.remove();
		}
		super.onDestroy();
	}

	/**
	 * Reached after cameraAction's autoFocus call; the picture is taken whether or not focusing
	 * succeeded.
	 */
	public void onAutoFocus(boolean success, Camera camera) {
		showGeneratingText();
		camera.takePicture(null, null, this);
	}

	/**
	 * The stream is closed even if the write throws, and the result carries the surface view's
	 * rotation and mirror flag read at this moment.
	 */
	public void onPictureTaken(byte[] jpeg, Camera camera) {
		try {
			File f = new File(mFileName.getPath());
			Log.e("Camera", "Filename is " + mFileName.toString());
			Log.e("Camera",  String.format("%d", jpeg.length));
			FileOutputStream fos = new FileOutputStream(f);
			try {
				fos.write(jpeg);
			} finally {
				fos.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			// The photo could not be written, so the caller gets no result rather than a missing or
			// empty photo.
			this.finish();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			this.finish();
			return;
		}

		Intent it = new Intent();
		it.putExtra(PhotoActivity.INTENT_ORIGINAL_DEGREES_KEY, mSurfaceView.originalDegrees);
		it.putExtra(PhotoActivity.INTENT_MIRROR_KEY, mSurfaceView.mirror);

		// The phrase and row id go back only when a phrase came in.
		if (mRetakePhrase != null) {
			it.putExtra(PhotoActivity.INTENT_PHRASE_KEY, mRetakePhrase);
			it.putExtra(PhotoActivity.INTENT_PHRASE_ROW_KEY, mRetakeRowId);
		}

		setResult(Activity.RESULT_OK, it);
		this.finish();
	}

	/**
	 * The flipped choice is committed before startCamera reopens. If the front camera can't be
	 * opened, startCamera falls back to the default camera and clears mFrontFacing, while the
	 * saved preference keeps the flipped value.
	 */
	public void onSwitchCamera(View v) {
		mFrontFacing = !mFrontFacing;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("use_front_camera", mFrontFacing);
		editor.commit();
		startCamera();
	}

	/**
	 * Saves the new choice, then has the surface view write the flash mode into the current
	 * parameters and applies them to the open camera.
	 */
	public void onToggleFlash(View v) {
		mAutoFlash = !mAutoFlash;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("auto_flash", mAutoFlash);
		editor.commit();
		if (mSurfaceView != null) {
			Camera.Parameters p = mCamera.getParameters();
			mSurfaceView.setFlash(p);
			mCamera.setParameters(p);
		}

		((ImageButton) findViewById(R.id.imageButtonFlash)).setSelected(mAutoFlash);
	}


	public void onTakePicture(View v) {
		cameraAction();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		switch(keyCode) {
			case KeyEvent.KEYCODE_CAMERA:
				cameraAction();
				break;

			default:
				result = super.onKeyDown(keyCode, event);
				break;
		}
		return result;
	}

	/**
	 * Opens the chosen camera and hands it to the surface view. The shutter is always shown, while
	 * the flash and switch buttons appear only when the camera supports them.
	 */
	protected void startCamera() {
		shutdownCamera();

		if (mCamera == null) {
			try {
				if (mFrontFacing == true) {
					mCamera = mSurfaceView.openFrontFacingCamera();
				}

				// Reached both when the front camera was not chosen and when opening it returned
				// null; resetting mFrontFacing keeps the surface view and switch button in line
				// with the camera actually open.
				if (mCamera == null) {
					mCamera = Camera.open();
					mFrontFacing = false;
				}

				if (mCamera != null) {
					mSurfaceView.setCamera(mCamera, mFrontFacing);

					findViewById(R.id.imageButtonPicture).setVisibility(View.VISIBLE);

					// If the camera has auto flash modes, show the Toggle Flash button
					if (mSurfaceView.hasAutoFlash(mCamera.getParameters())) {
						ImageButton img = (ImageButton)findViewById(R.id.imageButtonFlash);
						img.setVisibility(View.VISIBLE);
						img.setSelected(mAutoFlash);
					}

					if (mSurfaceView.hasFrontCamera() == true) {
						ImageButton img = (ImageButton)findViewById(R.id.imageButtonCamera);
						img.setVisibility(View.VISIBLE);
						img.setSelected(mFrontFacing);
					}
				}
			} catch (Exception e) {
				AlertDialog.Builder alert = new AlertDialog.Builder(this);

				alert.setNegativeButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							CameraActivity.this.finish();
						}
					});

				alert.setIcon(android.R.drawable.ic_dialog_alert);
				alert.setTitle(R.string.camera_error_title);
				alert.setMessage(R.string.camera_error_message);
				alert.show();

			}
		}
	}

	/**
	 * Hides the three buttons, detaches the camera from the surface view before releasing it, and
	 * clears the field; startCamera shows the buttons again.
	 */
	protected void shutdownCamera() {
		if (mCamera != null) {
			findViewById(R.id.imageButtonPicture).setVisibility(View.GONE);
			findViewById(R.id.imageButtonCamera).setVisibility(View.GONE);
			findViewById(R.id.imageButtonFlash).setVisibility(View.GONE);
			
			mCamera.cancelAutoFocus();
			mSurfaceView.setCamera(null, mFrontFacing);
			mCamera.release();
			mCamera = null;
		}
	}

	/**
	 * The shutter is disabled rather than hidden, since cameraAction reads its enabled state to
	 * refuse a second shot.
	 */
	protected void disableCameraFunctionsWhileTakingPhoto() {
		findViewById(R.id.imageButtonPicture).setEnabled(false);
		findViewById(R.id.imageButtonCamera).setVisibility(View.GONE);
		findViewById(R.id.imageButtonFlash).setVisibility(View.GONE);
	}

	protected void showGeneratingText() {
		findViewById(R.id.textViewGenerating).setVisibility(View.VISIBLE);
	}

	/**
	 * Orders by height, tallest first: compare(480, 720) returns 720 - 480 = 240, which is
	 * positive, so 720 sorts first. Width is ignored.
	 */
	class MaxToMinSizeSort implements Comparator<Camera.Size> {
		public int compare(Camera.Size lhs, Camera.Size rhs) {
			return rhs.height - lhs.height;
		}	
	};

	protected void cameraAction() {
		// The shutter button is disabled once a picture is under way, which stops the camera key too.
		if (mCamera != null && findViewById(R.id.imageButtonPicture).isEnabled()) {
			disableCameraFunctionsWhileTakingPhoto();

			// Focus and take picture
			Camera.Parameters p = mCamera.getParameters();
			String m = p.getFocusMode();
			// A fixed focus mode shoots at once; a null or any other mode goes through autoFocus,
			// whose callback shows the text and takes the picture.
			if (m != null && m.compareTo(Camera.Parameters.FOCUS_MODE_FIXED) == 0) {
				showGeneratingText();
				mCamera.takePicture(null, null, this);
			} else {
				mCamera.autoFocus(this);
			}
		}
	}

	/**
	 * For a retake, draws the wrapped phrase on a transparent bitmap of preview size, shows it
	 * over the camera, and sets the three button backgrounds to alpha 200 of 255.
	 */
	protected void applyPhrase() {
		if (mRetakePhrase != null) {
			ImageView photoCaption = (ImageView)findViewById(R.id.imageViewRetakeCaption);
			// The preview size must already be set, as createBitmap rejects a zero width or
			// height.
			Bitmap bmp = Bitmap.createBitmap(mSurfaceView.previewWidth, mSurfaceView.previewHeight, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			Photo.printAtWordWrap(canvas, mRetakePhrase, null);
			photoCaption.setImageBitmap(bmp);

			((ImageButton)findViewById(R.id.imageButtonPicture)).getBackground().setAlpha(200);
			((ImageButton)findViewById(R.id.imageButtonCamera)).getBackground().setAlpha(200);
			((ImageButton)findViewById(R.id.imageButtonFlash)).getBackground().setAlpha(200);
		}
	}
}
