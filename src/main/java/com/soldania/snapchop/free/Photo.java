/*
 * Loads a photo taken by the app's camera screen or picked from the gallery, scales and rotates
 * it, draws a word-wrapped caption and an optional footer onto it, and writes JPEGs to external
 * storage. capture starts the camera or the picker and records the mode and phrase. view then
 * opens the photo screen with a phrase. overlayText decodes the image from outputFileUri into
 * mCurrentBitmap and draws on it, and save or saveOriginal write files from it. mCurrentBitmap is
 * the working image all these steps share, so an overlay must succeed before save has anything to
 * write.
 */
package com.soldania.snapchop.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class Photo {

	/**
	 * Selectors for save: FILE_SAVE writes a new timestamped file, and any other value writes the
	 * fixed share file.
	 */
	public static final int FILE_SHARE = 0;
	public static final int FILE_SAVE = 1;

	/**
	 * Lower bound in pixels for the long side that maxSize returns, so small displays still get at
	 * least 640.
	 */
	protected static int MIN_SIZE = 640;
	/**
	 * Long-side limit decodeFile uses to pick a power-of-two sample size.
	 */
	protected static int MAX_SIZE = 1024;
	/**
	 * Long-side limit calcSampleSize uses for the file-path decode in overlayText.
	 */
	protected static int SAMPLED_MAX_SIZE = 800;

	/**
	 * Root for the camera file, the share file and the SnapChop folder of saved photos; it is read
	 * once when the class loads.
	 */
	protected static File rootDir = Environment.getExternalStorageDirectory();
    /**
     * Request code view uses when it starts the photo screen.
     */
    public static int RESULT_PHOTO = 2;
    
	private Activity activity;
	/**
	 * Image source read by both decode paths and by the gallery orientation lookup; capture sets
	 * it only in camera mode.
	 */
	private Uri outputFileUri;
    /**
     * Rotation in degrees and the mirror flag that rotate applies, and only in camera mode.
     */
    private int originalDegrees = 0;
    private boolean mirror = false;
    /**
     * Replaced by each decode, scale and rotate step, and written by save; it is null until a
     * decode succeeds and after a failed one.
     */
    private Bitmap mCurrentBitmap = null;
    /**
     * Phrase passed to capture; view prefers it over its own phrase argument.
     */
    private Bundle capturePhrase = null;
    /**
     * Chooses between the camera and gallery paths in capture and rotate, and is forwarded by
     * view.
     */
    public boolean useCamera = true;
    
	public Photo (Activity activity) {
		this.activity = activity;
	}
	
	public Photo (Activity activity, Uri imageUri, int degrees, boolean mirror) {
		this.activity = activity;
		this.outputFileUri = imageUri;
		this.originalDegrees = degrees;
		this.mirror = mirror;
	}

	public static File originalFile() {
		return new File(rootDir,"snapchop.jpg");
	}
	
	public static File sharedFile() {
		return new File(rootDir,"snapchop-share.jpg");
	}
	
	private static File savedPhotoPath() {
		return new File(rootDir.getPath() + "/SnapChop");
	}
	
	/**
	 * Copies the camera file under a timestamped name, then overwrites that copy with the decoded
	 * and rotated bitmap. Returns null if an IOException is thrown, the original can't be decoded
	 * or the copy can't be written. The captioned bitmap stays the working one, so a later save()
	 * still writes the caption.
	 */
	public File saveOriginal(ContentResolver resolver) {
		// The mkdirs result isn't checked; if the folder can't be made, copyFile throws and the
		// method returns null.
		File outDir = savedPhotoPath();
		outDir.mkdirs();
		File file = new File(outDir, String.format("snapchop-%d-original.jpg", System.currentTimeMillis()));
		Bitmap captioned = mCurrentBitmap;
		try {
			copyFile(originalFile(), file);
			
			// Decodes from outputFileUri, not from the copy; the decoded, rotated result then
			// overwrites the copy.
			decodeFile(resolver);
			if (mCurrentBitmap == null) throw new IOException("The original could not be read");
			rotate();
			file = saveBitmap(file);
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		}
		mCurrentBitmap = captioned;
		return file;
	}
	
	/**
	 * requestCode is handed back to onActivityResult. Nothing is launched unless
	 * external storage is mounted.
	 */
	public void capture(int requestCode, Bundle phrase, boolean useCamera) {

        // Both are kept for view and rotate, which run after the launched screen returns.
        this.useCamera = useCamera;
        this.capturePhrase = phrase;
        
		final String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {		
			Intent intent;			
			// Makes sure the camera file and its folder exist before any screen is launched, in
			// both modes.
			fileCheck(originalFile());
			
			if(useCamera) {
				intent = new Intent(activity, CameraActivity.class);
				// Only camera mode points outputFileUri at the camera file; in gallery mode it
				// keeps its previous value.
				outputFileUri = Uri.fromFile(originalFile());

				intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
			} else {
		    	intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		    	intent.setType("image/*");
			}
			
			// Forwards the phrase text and row id; if the bundle lacks those keys, the Bundle
			// getters return null and 0.
			if(phrase != null) {
				intent.putExtra(PhotoActivity.INTENT_PHRASE_KEY, phrase.getString(PhotoActivity.INTENT_PHRASE_KEY));
				intent.putExtra(PhotoActivity.INTENT_PHRASE_ROW_KEY, phrase.getLong(PhotoActivity.INTENT_PHRASE_ROW_KEY));
			}
			
			activity.startActivityForResult(intent, requestCode);
		} else {
			// Without mounted storage none of the files can be written, so an alert with a
			// do-nothing OK button is shown and nothing is launched.
			AlertDialog alert = new AlertDialog.Builder(activity).create();
			alert.setTitle("Missing Storage");
			alert.setMessage(activity.getResources().getString(R.string.no_mount));
			alert.setButton("OK", new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int which) {
	            }
	        });
			alert.show();
		}
	}

	/**
	 * A null photo falls back to the camera file. The phrase given to capture, with its row id and
	 * speech text, goes before the one in the bundle. Without either, a random one is picked,
	 * which also marks it viewed.
	 */
	public void view(Uri photo, Bundle phrase, boolean shared) { 

		String phraseLabel;
		long rowId;
		String phraseSpeech = null;
		Intent intent; 
				
		if(photo == null) {
			photo = Uri.fromFile(originalFile());
		}
		
		Bundle given = capturePhrase != null ? capturePhrase : phrase;
		if(given != null && given.containsKey(PhotoActivity.INTENT_PHRASE_KEY)) {
			phraseLabel = given.getString(PhotoActivity.INTENT_PHRASE_KEY);
			rowId = given.getLong(PhotoActivity.INTENT_PHRASE_ROW_KEY);
			phraseSpeech = given.getString(PhotoActivity.INTENT_SPEECH_KEY);
		} else {
			// Draws from the phrase database held by MainActivity, limited by the custom_only
			// preference.
			Bundle randomPhrase = Phrase.random(MainActivity.dbAdapter, PreferenceManager.getDefaultSharedPreferences(activity));
			phraseLabel = randomPhrase.getString(Phrase.BUNDLE_PHRASE_KEY);
			rowId = randomPhrase.getLong(Phrase.BUNDLE_ROW_KEY);
			phraseSpeech = randomPhrase.getString(Phrase.BUNDLE_SPEECH_KEY);
		}
		
		intent = new Intent(activity,PhotoActivity.class);
		intent.putExtra(PhotoActivity.INTENT_PHRASE_KEY, phraseLabel);
		intent.putExtra(PhotoActivity.INTENT_PHRASE_ROW_KEY, rowId);
		intent.putExtra(PhotoActivity.INTENT_SPEECH_KEY, phraseSpeech);
		intent.putExtra(PhotoActivity.INTENT_PHOTO_SHARE_KEY, shared);
		intent.putExtra(PhotoActivity.INTENT_PHOTO_URI, photo);
		intent.putExtra(PhotoActivity.INTENT_USE_CAMERA_KEY, useCamera);
		// Rotation and mirroring are forwarded only from the phrase argument, never from
		// capturePhrase, and only when the degrees key is present.
		if(phrase != null && phrase.containsKey(PhotoActivity.INTENT_ORIGINAL_DEGREES_KEY)) {
			intent.putExtra(PhotoActivity.INTENT_ORIGINAL_DEGREES_KEY, phrase.getInt(PhotoActivity.INTENT_ORIGINAL_DEGREES_KEY));
			intent.putExtra(PhotoActivity.INTENT_MIRROR_KEY, phrase.getBoolean(PhotoActivity.INTENT_MIRROR_KEY));
		}
			
		activity.startActivityForResult(intent, Photo.RESULT_PHOTO);
	}
	
	
	// saves the current bitmap, either to a new file in the saved photo folder or to the shared file.
	public File save (int which) {
		// Stays null when nothing has been decoded, when the folder is missing, or when saveBitmap
		// fails.
		File file = null;

		if(mCurrentBitmap != null) {
			File path;
			File target;
			
			if(which == FILE_SAVE) {
				path = savedPhotoPath();
				path.mkdirs();
				
				// The millisecond timestamp keeps successive saves apart, whereas the share file
				// is overwritten each time.
				target = new File(path, String.format("snapchop-%d.jpg", System.currentTimeMillis()));
			} else {
				path = rootDir;
				target = sharedFile();
			}
			
			// Because the mkdirs result isn't checked, the folder's existence is tested before
			// writing.
			if(path.exists()){
				file = saveBitmap(target);
			}
		}
	
		return file;
	}
	
	/**
	 * Writes mCurrentBitmap as JPEG at quality 95 and returns the same file, or null on any
	 * failure; a file that compress() reports as failed is also deleted.
	 */
	protected File saveBitmap(File file) {
		FileOutputStream fos;
		try {
			fos = new FileOutputStream(file);
			Boolean res;
			try {
				res = mCurrentBitmap.compress(Bitmap.CompressFormat.JPEG, 95, fos);
				fos.flush();
			} finally {
				// The stream is closed even if compress or flush throws, and the exception then
				// reaches the catches below.
				fos.close();
			}
			if(!res) {
				file.delete();
				file = null;
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			file = null;
		} catch (IOException e) {
			e.printStackTrace();
			file = null;
		}
		
		return file;
	}

	public Bitmap overlayText (String caption, String footer) {
		// Treats the URI's path as a file path, as for the camera file.
		String fileSrc = outputFileUri.getPath();

        // Cleared first so a failed decode returns null rather than the previous image.
        mCurrentBitmap = null;
        
        // initial pass to check size of bitmap and load into mutable mCurrentBitmap
        BitmapFactory.Options opts = new BitmapFactory.Options();
		// This bounds-only decode fills in the dimensions without allocating pixels, so
		// calcSampleSize can choose a divisor.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(fileSrc, opts);
		int scale = calcSampleSize(opts);
        
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = scale;
		
		try {
	        // decodeFile returns null when the file can't be decoded; commonOverlay then does
	        // nothing and null is returned.
	        mCurrentBitmap = BitmapFactory.decodeFile(fileSrc,opts);

	        commonOverlay(caption, footer);
		} catch (OutOfMemoryError e) { 
			e.printStackTrace();
			mCurrentBitmap = null;
		}


        return mCurrentBitmap;
	}
	
	/**
	 * Reads through the ContentResolver with decodeFile's sampling, so it also accepts content
	 * URIs; an OutOfMemoryError from scaling or rotating isn't caught here.
	 */
	public Bitmap overlayText (ContentResolver resolver, String caption, String footer) {
		decodeFile(resolver);
		commonOverlay(caption, footer);
		
		return mCurrentBitmap;
	}
	
	private void commonOverlay(String caption, String footer) {
        if(mCurrentBitmap != null) {
	        // Copies into a mutable RGB_565 bitmap so a Canvas can draw on it; this format has no
	        // alpha channel.
	        mCurrentBitmap = mCurrentBitmap.copy(Bitmap.Config.RGB_565, true);
	        
	        scaleAndRotate(); // first create properly sized bitmap
            // then initialize canvas and write text over it
	        Canvas canvas = new Canvas(mCurrentBitmap);

	        printAtWordWrap(canvas, caption, footer);
        }
	}
	
	private void decodeFile(ContentResolver resolver) {
		// The result is null on any failure, because IO errors and a null stream or URI are
		// swallowed, so callers must check mCurrentBitmap.
		mCurrentBitmap = null;
		try {
	        BitmapFactory.Options opts = new BitmapFactory.Options();
	        opts.inJustDecodeBounds = true;

	        InputStream in = resolver.openInputStream(outputFileUri);
	        // This pass fills outHeight and outWidth and consumes the stream, so the stream is
	        // reopened for the real decode.
	        BitmapFactory.decodeStream(in, null, opts);

	        in.close();
	        
	        int scale = 1;
	        if (opts.outHeight > MAX_SIZE || opts.outWidth > MAX_SIZE) {
	            // Rounds log2(long side / MAX_SIZE) to a whole number and raises 2 to it. A 4000
	            // px side gives 1024/4000 = 0.256, about 1.97, rounded to 2, so the scale is 4 and
	            // the side about 1000 px. A 1400 px side gives about 0.45, rounded to 0, so the
	            // scale is 1 and the image stays above MAX_SIZE.
	            scale = (int)Math.pow(2, (int) Math.round(Math.log(MAX_SIZE / (double) Math.max(opts.outHeight, opts.outWidth)) / Math.log(0.5)));
	        }

	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        in = resolver.openInputStream(outputFileUri);
	        
	        mCurrentBitmap = BitmapFactory.decodeStream(in, null, o2);
	        
	        in.close();
		} catch (IOException e) { }
		catch (NullPointerException npe) { }
	}

	/**
	 * Long side of the default display in pixels, but at least MIN_SIZE: an 800x480 display gives
	 * 800, and a 480x320 one gives 640.
	 */
	public static int maxSize(Activity activity) {
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int width = display.getWidth();
	    int height = display.getHeight();
	    
	    int displayMax = Math.max(width, height);
	    return Math.max(displayMax, MIN_SIZE);
	}
	
	/**
	 * Makes the long side equal maxSize, enlarging small images as well as shrinking large ones,
	 * then rotates; a 1000x750 bitmap on an 800 px display becomes 800x600, with fractions
	 * truncated.
	 */
	protected void scaleAndRotate() throws OutOfMemoryError {
		// scale bitmap so its long side matches the display's long side
		int width = mCurrentBitmap.getWidth();
		int height = mCurrentBitmap.getHeight();
	    
	    double maxSize = maxSize(activity);
	    double scale = maxSize / (double) Math.max(width,height);
	    
	    mCurrentBitmap = 
	    		Bitmap.createScaledBitmap(mCurrentBitmap, (int) (width * scale), (int) (height * scale), true);
	    
	    rotate();

	}
	
	/**
	 * Builds at most one transform matrix and, if one was built, replaces mCurrentBitmap with a
	 * transformed copy; otherwise the bitmap stays as it is.
	 */
	protected void rotate() {
	    Matrix matrix = null;

	    // handle rotation where possible from camera/orientation/etc
        if(useCamera) {
    	    try {
    	    	if (mirror || originalDegrees != 0) {
    		        matrix = new Matrix();
    		        
    		        // The mirror is a vertical flip (y scaled by -1); it is pre-applied, so it
    		        // happens before the rotation.
    		        if (mirror) {
    		        	matrix.preScale(1f, -1f);
    		        }
    		        
    		        if (originalDegrees != 0) {
    		        	matrix.postRotate(originalDegrees);
    				}
    	    	}
    		} catch (IllegalArgumentException iae) {
    			Log.e("Photo Rotation Error", iae.toString());
    		} catch (OutOfMemoryError e) {
    			e.printStackTrace();
    			throw e;
    		}
        } else {
        	// Gallery mode asks the media store for the stored orientation; -1 means no row was
        	// found, and a found 0 still builds an identity rotation.
        	String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
        	Cursor cur = activity.managedQuery(outputFileUri, projection, null, null, null);
        	int orientation = -1;
        	if (cur != null && cur.moveToFirst()) {
        		orientation = cur.getInt(cur.getColumnIndex(projection[0]));
        	}

        	if (orientation != -1) {
        	    matrix = new Matrix();
        		matrix.postRotate(orientation);
        	}
        }

	    
	    if (matrix != null) {
	    	// Filtering is on; for 90 or 270 degrees the result has its width and height swapped.
	    	mCurrentBitmap = Bitmap.createBitmap(mCurrentBitmap, 
	    			0, 0, 
	    			mCurrentBitmap.getWidth(), mCurrentBitmap.getHeight(), 
	    			matrix, true);	    
	    }
	}
	
	// word-wraps the label along the bottom of the canvas, shrinking the text until it takes up
	// at most 30% of the height or the minimum text height is reached
	protected static void printAtWordWrap(Canvas canvas, String label, String footer) {

		int target_width = canvas.getWidth();
		int target_height = canvas.getHeight();
    	
		// Lines are centred horizontally, and y is the baseline of the bottom line at 97% of the
		// height: on a 600 px canvas that is 582, and the starting size is 60 px.
		int x = target_width / 2;
		int y = (int)(0.97f * target_height);

		int max_line_height = (int) (target_height * 0.1f);
		int min_line_height = 15; // pixels tall, used for readability
		int text_height = max_line_height;

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setTextAlign(Paint.Align.CENTER);
		// Outline thickness is 0.3% of the height (1.8 px on 600 px) and affects only the stroke
		// pass in printText.
		paint.setStrokeWidth(0.003f * target_height);
		Typeface tf = Typeface.create((String)null, Typeface.BOLD);
		paint.setTypeface(tf);	
		
		List<String> lines = null;
		int num_lines = 0;
		
		// Each pass re-wraps the whole label at the current size, stepping down 5 px per pass.
		while(true) {
		    paint.setTextSize(text_height);
		    Rect bounds = new Rect();
		    List<String> textWords = Arrays.asList(label.split("\\s+"));
		    lines = new ArrayList<String>();
	
		    // word1 counts the leading words being measured; it grows until the candidate line is
		    // too wide, then all but the last word become a line and wrapping restarts on the
		    // rest.
		    int word1 = 1, totalHeight = 0;
		    num_lines = 0;
		    String tmpText = "";
		    try {
				while(textWords.size() > 0 && word1 <= textWords.size()) {
				    List<String> textSublist = textWords.subList(0, word1);
				    tmpText = join(textSublist, " "); 
				    
				    paint.getTextBounds(tmpText, 0, tmpText.length(), bounds);
				    int t_width = bounds.width();
				    
				    // Keeps a 3 px margin on each side.
				    if(t_width > (target_width - 6)) {
				    	if(word1 == 1) {
				    		// if the first word is too long to fit on a line at text_height, make a smaller text height and try again
				            if((text_height - 5) >= min_line_height) {
								// The exception only jumps to the outer catch, which shrinks the
								// text by 5 px and restarts the pass.
								throw new RuntimeException();
				            } else {
				            	// we have a word that is too big to fit. cut it off and move on to the next one! (also guarantees no infinite loop)
				            	word1 = 2;				            	
				            }
				    	}
				    	
				    	// Emits the words that fitted; after the forced word1 = 2, this is the
				    	// oversized word alone on its own line.
				    	tmpText = join(textWords.subList(0, word1 - 1), " ");
				    	lines.add(tmpText);
				    	num_lines++;
				        // The added height comes from the measurement that overflowed, which
				        // included the next word.
				        totalHeight = totalHeight + bounds.height();
				        textWords = textWords.subList(word1 - 1, textWords.size());
				        word1 = 1;
				    } else {
				    	word1++;
				    }
				}
		    } catch(RuntimeException re){
	    		text_height = text_height - 5;
	    		continue;
			}
			
		    // Words measured but not yet emitted form the last line, and tmpText and bounds still
		    // hold that final measurement.
		    if(word1 > 1) {
				lines.add(tmpText);
				num_lines++;
				totalHeight = totalHeight + bounds.height();
			}

		    if(!((float)totalHeight / target_height > 0.3f) || text_height - 5 < min_line_height) {
		    	break;
		    }

		    // if text is still too tall, let's do it again smaller...
		    text_height = text_height - 5;
	    }
	    
    	// Draws from the bottom up: i = 0 puts the last line at y, and each earlier line sits
    	// text_height higher.
    	for (int i = 0; i <= num_lines - 1; i++) {
    		printText(canvas, paint, lines.get(num_lines - 1 - i), x, y - (i * text_height), 255, true);
    	}
    	
    	if(footer != null && footer.length() > 0) {
    		printWatermark(canvas, paint, footer);
    	}
	}

	/**
	 * Draws the footer in the top-right corner, 5 px from the edge, at 3% of the height and alpha
	 * 180, without an outline; it changes the shared paint's stroke width, size and alignment, so
	 * it runs after the caption.
	 */
	protected static void printWatermark(Canvas canvas, Paint paint, String text) {
		int target_height = canvas.getHeight();
		
    	if(text != null && text.length() > 0) {
    	
			paint.setStrokeWidth(0);
    		int waterTextHeight = (int) (target_height * 0.03f); // 3%
			paint.setTextSize(waterTextHeight);
			paint.setTextAlign(Paint.Align.RIGHT);
			printText(canvas, paint, text, canvas.getWidth() - 5, waterTextHeight - 2, 180, false);
    	}
	}
	
	/**
	 * Draws white filled text with a dark grey shadow, then, if drawstroke is set, a black outline
	 * over it at the same alpha with no shadow; the paint keeps the last style set here.
	 */
	protected static void printText(Canvas canvas, Paint paint, String text, int x, int y, int alpha, boolean drawstroke) {

    	paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAlpha(alpha);
        paint.setShadowLayer(3, 3, 1, Color.DKGRAY);
        canvas.drawText(text, x, y, paint);
		
        if(drawstroke) {
	        paint.setStyle(Style.STROKE);
	        paint.setColor(Color.BLACK);
	        paint.setAlpha(alpha);
	        paint.setShadowLayer(0, 0, 0, Color.WHITE);
	        paint.clearShadowLayer();
	        canvas.drawText(text, x, y, paint);
        }
	}
	
	/**
	 * Puts the delimiter only between items: [a, b] with a space gives "a b", and an empty
	 * collection gives an empty string.
	 */
	protected static String join(Collection<String> s, String delimiter) {
	    StringBuffer buffer = new StringBuffer();
	    Iterator<String> iter = s.iterator();
	    while (iter.hasNext()) {
	        buffer.append(iter.next());
	        if (iter.hasNext()) {
	            buffer.append(delimiter);
	        }
	    }
	    return buffer.toString();
	}
	
	/**
	 * Finds the smallest integer divisor, not only a power of two, that brings the long side to at
	 * most SAMPLED_MAX_SIZE. For 3000x2000, a divisor of 2 gives 1500, 3 gives 1000 and 4 gives
	 * 750, so 4 is returned; dimensions of 800 or less return 1.
	 */
	private static int calcSampleSize(BitmapFactory.Options opts) {
		int scale = 1;
		int height = opts.outHeight;
		int width = opts.outWidth;
		
		while (Math.max(height,width) > SAMPLED_MAX_SIZE) {
		    scale++;
		    height = opts.outHeight / scale;
		    width = opts.outWidth / scale;
		}

		return scale;
	}

	/**
	 * Creates the parent folders and an empty file if the file is missing; an IOException is only
	 * logged.
	 */
	private static void fileCheck(File f) {
		try {
			if (!f.exists()) {
				File dir = f.getParentFile();
			    if (dir != null) {
			        dir.mkdirs();
			    }
				f.createNewFile();
			}
		} catch (IOException e) {
			Log.e("Camera", "Could not create file.", e);
		}
	}
	
    /**
     * Copies the whole source from offset 0; opening the destination truncates it, so an existing
     * file is replaced. Both channels are closed even on failure, and the IOException still
     * propagates.
     */
    public static void copyFile(File sourceFile, File destFile) throws IOException {
        if (!destFile.exists()) {
        	destFile.createNewFile();
        }

        FileChannel source = null;
        FileChannel destination = null;

        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            destination.transferFrom(source, 0, source.size());
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }
	
}
