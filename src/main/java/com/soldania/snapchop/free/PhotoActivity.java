/*
 * Shows a photo with a caption phrase drawn onto it, lets the user save, share, speak, hide or
 * replace that phrase, and retake or reselect the photo. onCreate reads the phrase, image URI,
 * rotation and mirror flag from the launching intent, and setPhoto builds the captioned bitmap and
 * the share file. onStart then auto-saves through the Photo object, and saved files are queued in
 * a static list for a MediaScannerConnection. On ICS and later the action bar carries the
 * commands; on older versions tapping the image opens an options dialog instead. Shaking the
 * device picks a random phrase, redraws the photo and resets the save and hide flags.
 */
package com.soldania.snapchop.free;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ShareActionProvider;
import android.widget.Toast;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.ispeech.SpeechSynthesis;
import org.ispeech.SpeechSynthesisEvent;
import org.ispeech.error.BusyException;
import org.ispeech.error.InvalidApiKeyException;
import org.ispeech.error.NoNetworkException;

/**
 * The intent keys double as instance-state keys in onSaveInstanceState, so one constant names both
 * the extra and the saved flag.
 */
public class PhotoActivity extends Activity {

	public static final String INTENT_PHRASE_KEY = "com.soldania.snapchop.phrase";
	public static final String INTENT_SPEECH_KEY = "com.soldania.snapchop.speech";
	public static final String INTENT_PHRASE_ROW_KEY = "com.soldania.snapchop.phraseRowId";
	public static final String INTENT_PHOTO_URI = "com.soldania.snapchop.photoUri";
	public static final String INTENT_ORIGINAL_DEGREES_KEY = "com.soldania.snapchop.originalDegrees";
	public static final String INTENT_MIRROR_KEY = "com.soldania.snapchop.mirror";
	public static final String INTENT_PHOTO_SAVED_KEY = "com.soldania.snapchop.photoSaved";
	public static final String INTENT_PHOTO_ORIGINAL_SAVED_KEY = "com.soldania.snapchop.photoOriginalSaved";
	public static final String INTENT_PHRASE_REMOVED_KEY = "com.soldania.snapchop.phraseRemoved";
	public static final String INTENT_PHOTO_SHARE_KEY = "com.soldania.snapchop.photoShareIntent";
	public static final String INTENT_SHAKE_COUNT_KEY = "com.soldania.snapchop.shakeCount";
	public static final String INTENT_USE_CAMERA_KEY = "com.soldania.snapchop.useCamera";

	/**
	 * Request code for the capture or pick flow; onActivityResult only acts on this code.
	 * PHOTO_DIALOG shares the value 1, but dialog ids and request codes are separate namespaces.
	 */
	private static final int TAKE_PICTURE = 1;	
	private static final int SPEAK_CODE = 100;
	private static final int PHOTO_DIALOG = 1;
	private static final String TAG = "Speech";

	/**
	 * Milliseconds that must pass between two accepted shakes; lastUpdate starts at 0, so the
	 * first qualifying shake always passes.
	 */
	private static final int SHAKE_READY_TIME = 2000;
	/**
	 * Compared against squared acceleration divided by g squared, so it stands for a magnitude of
	 * about 1.73 g (the square root of 3), while a device at rest gives about 1.0.
	 */
	private static final float SHAKE_TOLERANCE = 3;

	private long lastUpdate;
	private MediaScannerConnection media = null;
	/**
	 * These three flags survive recreation through onSaveInstanceState, so auto-save in onStart
	 * does not write the same image twice after a rotation.
	 */
	private boolean originalSaved = false;
	private boolean photoSaved = false;
	private boolean phraseRemoved = false;

	private boolean autoSave = false;
	private boolean shareIntent = false;
	private ShareActionProvider mShareActionProvider = null;	
	private File mSavedShareFile = null;
	private ImageView mImageView = null;
	private SensorManager mSensorManager;
	private int originalDegrees = 0;
	private boolean mirror = false;
	private String selectedPhrase;
	private String speechPhrase;
	private long selectedPhraseRowId;
	private int mShakeCount;
	private boolean mShaking = false;	
	/**
	 * Static, so paths queued before the scanner connects wait here until onMediaScannerConnected
	 * drains them.
	 */
	private static List<String> filesToScan = new ArrayList<String>();
	SpeechSynthesis synthesis = null;

	private boolean useCamera = true;
	private Photo photo = null;
	private Uri imageUri = null;
	private AppAd mAppAd = null;
	/**
	 * Chooses between the action-bar UI (ICS and later) and the tap-to-open options dialog used on
	 * older versions.
	 */
	private boolean usesActionBar = Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;

	/**
	 * Gets the speech instance and installs a listener that only logs, except on failure, where it
	 * stops and cancels playback and shows a network toast for UnknownHostException. If the API
	 * key is rejected, synthesis can stay null, and speak() then does nothing.
	 */
	private void prepareTTSEngine() {
		try {
			synthesis = SpeechSynthesis.getInstance(this);

			// set event listener for main speech object
			synthesis.setSpeechSynthesisEvent(new SpeechSynthesisEvent() {
				public void onPlaySuccessful() {
					Log.i(TAG, "onPlaySuccessful");
				}

				public void onPlayStopped() {
					Log.i(TAG, "onPlayStopped");
				}

				public void onPlayFailed(Exception e) {
					Log.e(TAG, "onPlayFailed " + e.getClass().toString());
					synthesis.stop();
					synthesis.cancel();

					if (e.getClass() == UnknownHostException.class) {
						Toast.makeText(getApplicationContext(),
								"ERROR: A network connection is required",
								Toast.LENGTH_LONG).show();
					}

				}

				public void onPlayStart() {
					Log.i(TAG, "onPlayStart");
				}

				public void onPlayCanceled() {
					Log.i(TAG, "onPlayCanceled");
				}
			});
		} catch (InvalidApiKeyException e) {
			Log.e(TAG, "Invalid API key\n" + e.getStackTrace());
			Toast.makeText(this, "ERROR: Invalid API key", Toast.LENGTH_LONG)
					.show();
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedState) {
		// setUiOptions runs before super.onCreate and setContentView so the split action bar
		// applies to this window; it is only requested above ICS_MR1.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			getWindow().setUiOptions(ActivityInfo.UIOPTION_SPLIT_ACTION_BAR_WHEN_NARROW);
		}
		super.onCreate(savedState);
		setContentView(R.layout.photo);
		
		// Restores only the flags; the phrase and image always come from the intent below.
		if (savedState != null) {
			if (savedState.containsKey(INTENT_PHOTO_SAVED_KEY)) {
				photoSaved = savedState.getBoolean(INTENT_PHOTO_SAVED_KEY);
			}
			if (savedState.containsKey(INTENT_PHOTO_ORIGINAL_SAVED_KEY)) {
				originalSaved = savedState.getBoolean(INTENT_PHOTO_ORIGINAL_SAVED_KEY);
			}
			if (savedState.containsKey(INTENT_PHRASE_REMOVED_KEY)) {
				phraseRemoved = savedState.getBoolean(INTENT_PHRASE_REMOVED_KEY);	
			}
			if (savedState.containsKey(INTENT_SHAKE_COUNT_KEY)) {
				mShakeCount = savedState.getInt(INTENT_SHAKE_COUNT_KEY);
			}
		}
		
		// The launching intent must carry extras, since getExtras() is used without a null check.
		Intent intent = this.getIntent();
		Bundle extras = intent.getExtras();
		selectedPhrase = extras.getString(INTENT_PHRASE_KEY);
		speechPhrase = extras.getString(INTENT_SPEECH_KEY);
		selectedPhraseRowId = extras.getLong(INTENT_PHRASE_ROW_KEY);
		shareIntent = extras.getBoolean(INTENT_PHOTO_SHARE_KEY);
		useCamera = extras.getBoolean(INTENT_USE_CAMERA_KEY);

		imageUri = (Uri) extras.getParcelable(INTENT_PHOTO_URI);
		originalDegrees = extras.getInt(INTENT_ORIGINAL_DEGREES_KEY, 0);
		mirror = extras.getBoolean(INTENT_MIRROR_KEY, false);
		
		mImageView = (ImageView) findViewById(R.id.imageViewPreview);
		if (usesActionBar) {
			ActionBar ab = getActionBar();
			if (ab != null) {
				// Up navigation is hidden when the activity was opened to share a photo.
				ab.setDisplayHomeAsUpEnabled(!shareIntent);
			}
		} else {
			mImageView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showDialog(PHOTO_DIALOG);
				}
			});
		}

		// Order matters: the image view must be found before setPhoto, and the scanner is set up
		// here so that media exists when onStart's auto-save calls addImageToGallery.
		setPhraseButtonVisibility();
		setPhoto(selectedPhrase);
		prepareTTSEngine();
		setupScanner();
	}

	@Override
	public void onStart() {
		super.onStart();
		// setupSensor runs before onResume, which only registers the accelerometer listener when
		// setupSensor left a SensorManager in place.
		setupSensor();
		// Called on every start; the saved flags keep later starts from saving again.
		performAutoSave();
	}

	protected void onResume() {
		super.onResume();
		
		// The ad is created once and reused across resumes; onDestroy removes it.
		if (mAppAd == null) {
			mAppAd = new AppAd(this, R.id.photoPreviewAd, AppAd.TOP);
		}
		if (mSensorManager != null) {
			mSensorManager.registerListener(mSensorListener, mSensorManager
					.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
					SensorManager.SENSOR_DELAY_NORMAL);
		}
		setPhraseButtonVisibility();
	}

	protected void onPause() {
		super.onPause();
		if (synthesis != null) {
			synthesis.stop();
		}
		if (mSensorManager != null) {
			mSensorManager.unregisterListener(mSensorListener);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// Drops the bitmap reference from the view before the activity goes, and disconnects the
		// scanner and speech engine it holds.
		mImageView.setImageBitmap(null);
		if (media != null) {
			media.disconnect();
		}
		if (synthesis != null) {
			synthesis.stop();
			synthesis = null;
		}
		if (mAppAd != null) {
			mAppAd.remove();
		}
		if (!usesActionBar) {
			mImageView.setOnClickListener(null);
		}
		Log.e(TAG, "Activity Destroyed");
		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putBoolean(INTENT_PHOTO_SAVED_KEY, photoSaved);
		outState.putBoolean(INTENT_PHOTO_ORIGINAL_SAVED_KEY, originalSaved);
		outState.putBoolean(INTENT_PHRASE_REMOVED_KEY, phraseRemoved);
		outState.putInt(INTENT_SHAKE_COUNT_KEY, mShakeCount);
		outState.putBoolean(INTENT_PHOTO_SHARE_KEY, shareIntent);
	}

	/**
	 * Builds the options dialog once from R.layout.photo_dialog; its button state is set each time
	 * in onPrepareDialog.
	 */
	public Dialog onCreateDialog(int id) {
		AlertDialog dialog = null;
		switch (id) {
		case PHOTO_DIALOG:
			LayoutInflater factory = LayoutInflater.from(this);
			final View phraseView = factory.inflate(R.layout.photo_dialog, null);
	
			AlertDialog.Builder dlg = new AlertDialog.Builder(this);
			dlg.setTitle("Photo Options").setView(phraseView);
			dialog = dlg.create();
			break;
		default:
			dialog = null;
			break;
		}
		return dialog;
	}

	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
		case PHOTO_DIALOG:
			AlertDialog dlg = (AlertDialog) dialog;
			View saveButton = dlg.findViewById(R.id.buttonPhotoSave);
			// With auto-save on, manual save buttons are hidden, and the original-save button only
			// appears for camera photos, because saveOriginalPhoto does nothing otherwise.
			saveButton.setVisibility(autoSave ? View.GONE : View.VISIBLE);
			saveButton.setEnabled(!photoSaved);
			View originalButton = dlg.findViewById(R.id.buttonPhotoSaveOriginal);
			originalButton.setVisibility(useCamera && !autoSave ? View.VISIBLE : View.GONE);
			originalButton.setEnabled(!originalSaved);
	        // For a gallery image the capture buttons are relabelled as choose and reselect.
	        if (!useCamera) {
	        	Button photoButton = (Button) dlg.findViewById(R.id.buttonPhotoAgain);
	        	Drawable icon = getResources().getDrawable(android.R.drawable.ic_menu_gallery);
	        	photoButton.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
	        	photoButton.setText(R.string.photo_choose);
	        	Button retakeButton = (Button) dlg.findViewById(R.id.buttonRetake);
	        	retakeButton.setText(R.string.photo_reselect);
	        } else {
	        	View retakeButton = dlg.findViewById(R.id.buttonRetake);
	        	retakeButton.setEnabled(!phraseRemoved);
	        }
	        View hideButton = dlg.findViewById(R.id.buttonPhotoHide);
			hideButton.setEnabled(!phraseRemoved);
			View retakeButton = dlg.findViewById(R.id.buttonRetake);
			retakeButton.setEnabled(!phraseRemoved);
			break;
		default:
			break;
		}
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_main_menu, menu);
		// The share provider and speak item exist only in the action-bar layout; setShareIntent
		// here covers the case where setPhoto ran before the menu was created.
		if (usesActionBar) {
			MenuItem item = menu.findItem(R.id.menu_share);
			mShareActionProvider = (ShareActionProvider) item.getActionProvider();
			setShareIntent();
			menu.findItem(R.id.menu_speak).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
				public boolean onMenuItemClick(MenuItem item) {
					speak();
					return true;
				}
			});
		}
        return true;
	}
   
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	if (usesActionBar) {
    		// Shows a gallery icon instead of a camera icon when the image was picked rather than
    		// taken.
    		if (!useCamera) {
    			MenuItem item = menu.findItem(R.id.menu_photo);
    			item.setIcon(android.R.drawable.ic_menu_gallery);
    		}
    	}
        return super.onPrepareOptionsMenu(menu);
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setShareIntent() {
    	if (mShareActionProvider != null) {
    	    mShareActionProvider.setShareIntent(getDefaultShareIntent());
    	}
    }
    
    /**
     * Returns null when setPhoto could not save the share file; callers must handle that.
     */
    private Intent getDefaultShareIntent() {
    	Intent intent = null;
		if (mSavedShareFile != null) {
			intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
			intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text));
			intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.share_text));
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mSavedShareFile));
			intent.setType("image/jpeg");
		} 
		return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
    	switch (item.getItemId()) {        		
        	// Up and home delete the original capture file, then finish.
        	case android.R.id.home:
        	case R.id.menu_home:
        		Photo.originalFile().delete();
        		cleanup();
        		break;
        	case R.id.menu_settings:
	           	Intent settings = new Intent(this, SettingsActivity.class);
	            startActivity(settings);
	            break;
	        case R.id.menu_phrases:
	        	Intent phrases = new Intent(this, PhraseActivity.class);
	            startActivity(phrases);
	            break;
        	case R.id.menu_share :
        		Intent sendPhotoIntent = getDefaultShareIntent();
        		if (sendPhotoIntent != null) {
            		startActivity(Intent.createChooser(sendPhotoIntent, getString(R.string.menu_share)));
        		} else {
        			// Reached when getDefaultShareIntent returned null because the share file was
        			// never written.
        			new MyToast(this, Toast.LENGTH_LONG).makeTextWithIcon("The photo could not be saved for sharing.\n\nYour device may be low on memory.", R.drawable.photos);            				
        		}
        		break;
		    case R.id.menu_photo:
	    		showDialog(PHOTO_DIALOG);
		    	break;
            default :
            	result = super.onOptionsItemSelected(item);
    	}
    	return result;
    }

	public void onSpeak(View v) {
		speak();
	}

	/**
	 * Starts a new capture with no extras, so the new photo does not carry the current phrase.
	 */
	public void onTakePhoto(View v) {
		photo = new Photo(this);
		// Passes TAKE_PICTURE, the request code onActivityResult matches.
		photo.capture(TAKE_PICTURE, null, useCamera);
	}

	public void onSavePhoto(final View saveButton) {
		if (savePhoto(saveButton)) {
			showToast("The photo has been saved to your photo gallery.");
		} else {
			showToast("An error occured saving the photo.\n\nYour device may be low on memory.");
		}
	}

	public void onSavePhotoOriginal(View saveButton) {
		if (saveOriginalPhoto(saveButton)) {
			showToast("The original photo has been saved to your photo gallery.");
		} else {
			showToast("An error occured saving the original photo.\n\nYour device may be low on memory.");
		}
	}

	/**
	 * Disables hide and retake in the open dialog; the retake button is found through the root
	 * view because it lives in the same dialog layout as v.
	 */
	public void onHidePhrase(View v) {
		// The default phrase has no database row to hide. The local flag is still set.
		if (selectedPhraseRowId != Phrase.DEFAULT_PHRASE_ID) {
			MainActivity.dbAdapter.hidePhrase(selectedPhraseRowId);
		}
		phraseRemoved = true;
		v.setEnabled(!phraseRemoved);
		View retakeButton = v.getRootView().findViewById(R.id.buttonRetake);		
		retakeButton.setEnabled(!phraseRemoved);
	}

	/**
	 * Passes the current extras, which shakePhoto keeps updated, so the retake keeps the phrase
	 * now on screen.
	 */
	public void onRetakePhoto(View v) {
		photo = new Photo(this);
		photo.capture(TAKE_PICTURE, getIntent().getExtras(), useCamera);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cancelled or failed results are ignored and the activity stays open.
		if (resultCode == Activity.RESULT_OK) {
			Bundle bundle;
			switch (requestCode) {
				case TAKE_PICTURE :
					if (data != null) {
						bundle = data.getExtras();
					} else {
						bundle = null;
					}
					// A camera result is read from the extras, while a gallery pick also passes
					// its content URI. Either way this activity finishes afterwards.
					if (useCamera) {
						photo.view(null, bundle, false);
					} else {
						photo.view(data.getData(), bundle, false);
					}
					cleanup();
					break;
			}
		}
	}

	/**
	 * Speaks the separate speech text when one was given, otherwise the caption itself. The voice
	 * comes from the speech_voice preference on each call, so a settings change applies at once.
	 */
	private void speak() {
		if (synthesis != null) {
			try {
				SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
				synthesis.setVoiceType(pref.getString("speech_voice",
						"usenglishmale"));
				synthesis.speak(speechPhrase != null ? speechPhrase : selectedPhrase);
			} catch (BusyException e) {
				Log.e(TAG, "SDK is busy");
				e.printStackTrace();
				Toast.makeText(getApplicationContext(),
						"ERROR: SDK is busy", Toast.LENGTH_LONG).show();
			} catch (NoNetworkException e) {
				Log.e(TAG, "Network is not available\n" + e.getStackTrace());
				Toast.makeText(getApplicationContext(),
						"ERROR: Network is not available", Toast.LENGTH_LONG)
						.show();
			} catch (Exception e) {
				Log.e(TAG, "WTF is this", e);
				Toast.makeText(getApplicationContext(),
						"ERROR: The phrase could not be spoken", Toast.LENGTH_LONG).show();
			}
		}
	}

	private void setPhraseButtonVisibility() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		View phraseButton = findViewById(R.id.imageButtonSpeak);
		// The on-screen speak button is only for the pre-ICS layout, and only when the use_speech
		// preference is on (on by default).
		phraseButton.setVisibility(!usesActionBar && pref.getBoolean("use_speech", true) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Also refreshes autoSave, which onPrepareDialog reads to hide the manual save buttons. The
	 * original is saved before the captioned photo.
	 */
	private void performAutoSave() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		autoSave = pref.getBoolean("auto_save", true);
		if (autoSave) {
			saveOriginalPhoto(null);
			savePhoto(null);
		}
	}

	/**
	 * Returns true only when this call wrote a file. It returns false both when the photo was
	 * already saved and when saving failed, and a null button is allowed for auto-save.
	 */
	private boolean savePhoto(View saveButton) {
		boolean retVal = false;
		if (!photoSaved) {
			File file = photo.save(Photo.FILE_SAVE);
			if (file != null) {
				photoSaved = true;
				if (saveButton != null) saveButton.setEnabled(!photoSaved);
				addImageToGallery(file);
			}
			retVal = file != null;
		}
		return retVal;
	}

	private boolean saveOriginalPhoto(View saveButton) {
		boolean retVal = false;
		// Only camera photos have an original to save; a picked gallery image already exists.
		if (useCamera && !originalSaved) {
			File file = photo.saveOriginal(getContentResolver());
			if (file != null) {
				originalSaved = true;
				if (saveButton != null) saveButton.setEnabled(!originalSaved);
				addImageToGallery(file);
			}
			retVal = file != null;
		} 
		return retVal;
	}

	/**
	 * Turning the enable_shake preference off nulls the manager, so onResume registers nothing and
	 * shakePhoto refuses to run.
	 */
	private void setupSensor() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		boolean shake = pref.getBoolean("enable_shake", true);
		if (shake) {
			if (mSensorManager == null && mSensorListener != null) {
				mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
			}
		} else {
			mSensorManager = null;
		}
	}

	private void setupScanner() {
		// A new connection is made only when none exists or the old one has dropped; queued files
		// are scanned once it connects.
		if (media == null || !media.isConnected()) {
			media = new MediaScannerConnection(this, new MediaScannerConnection.MediaScannerConnectionClient() {
				public void onMediaScannerConnected() {
					Log.e(TAG, "Scanner connected");
					scanFiles();
				}
	
				public void onScanCompleted(String path, Uri uri) {
					Log.e(TAG, "Done scanning");
				}
			});
			media.connect();
		}
	}
	
	private void scanFiles() {
		// Removes from the front so files are scanned in the order they were saved, and stops if
		// the connection drops, leaving the rest queued.
		while (!filesToScan.isEmpty() && media.isConnected()) {
			Log.e(TAG, "Start scanning");
			media.scanFile(filesToScan.remove(0), null);
		}
	}

	private void cleanup() {
		finish();
	}

	private void showToast(String text) {
		MyToast toast = new MyToast(this);
		toast.makeTextWithIcon(text, R.drawable.photos);
	}

	private void addImageToGallery(File imageFile) {
		// Queues the path first so that, if the scanner is not connected yet,
		// onMediaScannerConnected can still pick it up.
		if (media != null && imageFile != null) {
			filesToScan.add(imageFile.toString());
			if (media.isConnected()) {
				scanFiles();
			} else {
				Log.e(TAG, "Scanner not connected");
			}
		}
	}

	private void setPhoto(String phrase) {
		setPhoto(phrase, false);
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void setPhoto(String phrase, boolean animate) {
		// A fresh Photo is built from the intent's URI, rotation and mirror flag each time, so
		// every phrase is drawn on the unmodified image.
		photo = new Photo(this, imageUri, originalDegrees, mirror);
		photo.useCamera = useCamera;
		Bitmap currBitmap = photo.overlayText(getContentResolver(), phrase, getResources().getString(R.string.photo_watermark));
		if (currBitmap == null) {
			// Fall back to the overload without a content resolver
			currBitmap = photo.overlayText(phrase, getResources().getString(R.string.photo_watermark));
		}
		if (currBitmap != null) {
			mImageView.setImageBitmap(currBitmap);
	        // Only shake redraws animate. mShaking stays true until the animation's duration plus
	        // 500 ms has passed, so the sensor ignores shakes while it plays.
	        if (animate) {
				Animation animation = AnimationUtils.loadAnimation(this, R.anim.photo_animation);       
				Log.e(TAG, "start animating");
				mImageView.startAnimation(animation);
		        new Handler().postDelayed(new Runnable() {
		            @Override
		            public void run() {
		            	mShaking = false;
						mImageView.clearAnimation();
		            	Log.e(TAG, "End shaking");
		            	System.gc();
		            }
		        }, animation.getDuration() + 500);
	        }
			// The share file is rewritten for every new caption, so the share intent always points
			// at the image on screen.
			mSavedShareFile = photo.save(Photo.FILE_SHARE);
			setShareIntent();			
		} else {
			// No bitmap could be made either way, so the activity cannot go on; the dialog cannot
			// be cancelled and its button finishes the activity.
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("An unexpected error occurred saving the image.")
			.setMessage(R.string.report_error)
			.setCancelable(false)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					// Since error occurred re-saving, finish activity
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	private final SensorEventListener mSensorListener = new SensorEventListener() {

		// Example: x=0, y=0, z=17 gives 289 / 96.17 ≈ 3.005, which passes the threshold, while a
		// device lying still gives about 1.0.
		public void onSensorChanged(SensorEvent event) {
			if (mShaking) return;
			
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				float x = event.values[0];
				float y = event.values[1];
				float z = event.values[2];
				// squared acceleration relative to squared earth gravity
				float acceleration = (x * x + y * y + z * z)
						/ (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
				if (acceleration >= SHAKE_TOLERANCE) {
					long actualTime = System.currentTimeMillis();
					// Shakes closer together than SHAKE_READY_TIME are dropped without updating
					// lastUpdate.
					if (actualTime - lastUpdate >= SHAKE_READY_TIME) {
						lastUpdate = actualTime;
						Log.e(TAG, "Start shaking");
						shakePhoto();
					}
				}
			}
		}

		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Only odd counts from 3 up show a message: 3 maps to index 0, 5 to 1, and 25 to 11, the last
	 * of the 12 phrases. From 27 on the index is past the end and no message is shown.
	 */
	private String shakeMessage() {
		String msg = null;
		int minShake = 3;
		if (mShakeCount >= minShake &&  mShakeCount % 2 != 0) {
			int idx = (mShakeCount - minShake) / 2;
			if (idx < shakePhrases.length) {
				msg = shakePhrases[idx];
			}
		}
		return msg;
	}
	
	private static String[] shakePhrases = {
		"More than 2 shakes and you're playing with it.",
		"Oh, I like it when you shake me.",
		"Shake it, but don't break it!",
		"Shakin' and Bakin' these captions yo!",
		"Do I get fries with this shake?",
		"Ok, I'm getting dizzy with all this shaking.",
		"You're shaking me a lot. This isn't a workout app fool!",
		"Woah there cowboy! Save the wrist workout for the bedroom.",
		"New plan. Take another photo.",
		"Plan B.  Add your own phrases.",
		"Plan C.  Take your Ritalin.",
		"Alright, I give up. Shake that money maker!"
	};

	private void shakePhoto() {
		// The null check lets a disabled shake preference block a shake even if the listener was
		// still registered.
		if (mSensorManager != null && !mShaking) {
			mShakeCount++;
			mShaking = true;

			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PhotoActivity.this);
			// The random phrase comes with its speech text and row id, so speak and hide act on
			// the new phrase.
			Bundle randomBundle = Phrase.random(MainActivity.dbAdapter, pref);
			selectedPhrase = randomBundle.getString(Phrase.BUNDLE_PHRASE_KEY);
			speechPhrase = randomBundle.getString(Phrase.BUNDLE_SPEECH_KEY);
			selectedPhraseRowId = randomBundle.getLong(Phrase.BUNDLE_ROW_KEY);

			// Writing the new phrase back into the intent lets onRetakePhoto pass it on to the
			// next capture.
			Intent intent = getIntent();
			intent.putExtra(INTENT_PHRASE_KEY, selectedPhrase);
			intent.putExtra(INTENT_SPEECH_KEY, speechPhrase);
			intent.putExtra(INTENT_PHRASE_ROW_KEY, selectedPhraseRowId);
			setIntent(intent);			
			// A new caption needs its own save and can be hidden again; originalSaved is not reset
			// because the original image has not changed.
			photoSaved = false;
			phraseRemoved = false;
			setPhoto(selectedPhrase, true);
			performAutoSave();
			
			String msg = shakeMessage();
			if (msg != null) {
				new MyToast(this, Toast.LENGTH_LONG).makeTextWithIcon(msg, R.drawable.photos);
			}
		}
	}

}
