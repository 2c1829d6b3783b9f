/*
 * Shows the live camera preview in a view sized to keep the preview's aspect ratio, and sets the
 * camera's preview size, picture size, flash mode and display rotation. The constructor reads
 * facing and sensor orientation for each camera through reflection; setCamera then hands in a
 * camera, picks sizes with calcSize and applies parameters through initCamera. The surface
 * callbacks drive the preview: creation binds the surface, each change restarts the preview
 * through updatePreview with a fresh orientation, and destruction stops it. degreesRotation leaves
 * the mirror flag and final rotation in public fields for other classes.
 */
package com.soldania.snapchop.free;

import android.app.Activity;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Size;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The context must be a CameraActivity, because initCamera and updatePreview cast it to that
 * class.
 */
public class CameraSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "Preview";
	
	public Camera mCamera;
	
	int mLastSavedOrientation = 0;
	/**
	 * Static, so every instance shares the sensor orientations found by setupCameraInfo. The back
	 * camera defaults to 90 when that lookup fails.
	 */
	static int mFrontCameraOrientation = 0;
	static int mBackCameraOrientation = 90;
	/**
	 * Stays -1 when no front camera was found, which makes hasFrontCamera false and
	 * openFrontFacingCamera return null.
	 */
	int mFrontCameraIndex = -1;
	boolean mFrontFacing = false;
	boolean mPreviewRunning = false;
	
	public int previewWidth = 0;
	public int previewHeight = 0;
	
	List<Size> mSupportedPreviewSizes;
    Size mPreviewSize;
    Size mPreferredSize;
	
    /**
     * Written only by degreesRotation, together with mirror.
     */
    public int originalDegrees = 0;
    public boolean mirror = false;

    SurfaceHolder mHolder;
	
	public CameraSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		setupCameraInfo();
	}
	
	public void setCamera(Camera camera, boolean frontFacing) {
		mFrontFacing = frontFacing;
		
        // The preview is stopped only when the camera is being cleared.
        if (camera == null && mCamera != null && mPreviewRunning) {
        	mCamera.stopPreview();
        }
        
        mCamera = camera;
        
        if (mCamera != null) {
        	Camera.Parameters params = mCamera.getParameters();
        	mSupportedPreviewSizes = params.getSupportedPreviewSizes();
        	// The picture and preview sizes are chosen again from this camera's own lists.
        	mPreferredSize = null;
        	// Runs before initCamera so that mPreviewSize is already chosen when
        	// setCameraParameters applies it.
        	calcSize();
        	
        	initCamera(mHolder);
        	requestLayout();
        	
            // A preview that was already running is restarted on the new camera with its own
            // orientation.
            if (mPreviewRunning) {
            	updatePreview();
            }
        }
	}
	
	public boolean hasFrontCamera() {
		return (mFrontCameraIndex != -1);
	}
	
	public boolean hasAutoFlash(Camera.Parameters params) {
		List<String> flash = params.getSupportedFlashModes();
		if (flash != null && flash.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Calls Camera.open(int) by reflection with the index saved by setupCameraInfo. Every failure
	 * is logged and gives null.
	 */
	public Camera openFrontFacingCamera() {
		Camera cam = null;
	    try {
	    	Method open = Camera.class.getMethod("open", int.class);
	    	if (open != null && mFrontCameraIndex != -1) {
	    		cam = (Camera) open.invoke(null, mFrontCameraIndex);
	    	}
	    } catch (RuntimeException e) {
	    	Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
	    } catch (NoSuchMethodException e) {
	    	Log.e(TAG, "NoSuchMethodException" + e.getLocalizedMessage());
	    } catch (IllegalAccessException e) {
	    	Log.e(TAG, "IllegalAccessException" + e.getLocalizedMessage());
	    } catch (InvocationTargetException e) {
	    	Log.e(TAG, "InvocationTargetException" + e.getLocalizedMessage());
	    }
	    
	    return cam;
	}
	
	/**
	 * Turns a display rotation index (0 to 3) into the preview rotation. Front camera, sensor 270,
	 * rotation 1: (270 + 90) % 360 = 0, then (360 - 0) % 360 = 0, and originalDegrees becomes 180
	 * with mirror on. Back camera, sensor 90, rotation 3, compensation 0: (90 - 270 + 360) % 360 =
	 * 180.
	 */
	public int degreesRotation(int rotation, int compensationDegrees, boolean frontFacing) {
	    int degrees = rotation * 90;
	    int result = 0;
	    
	    Log.e(TAG, String.format("Orientation degrees: %d", degrees));
	    
	    if (frontFacing) {
	    	result = (mFrontCameraOrientation + degrees) % 360;
	    	result = (360 - result) % 360;
	    	
    		mirror = true;
    		originalDegrees = (result + 180) % 360;
	    } else {
	    	// Compensation applies only to the back camera. Adding 360 before the modulo keeps the
	    	// result from going negative.
	    	degrees = degrees + compensationDegrees;
	    	result = (mBackCameraOrientation - degrees + 360) % 360;
	    	
	    	mirror = false;
	    	originalDegrees = result;
	    }
	    
	    Log.e(TAG, String.format("Orientation result: %d", result));
	    Log.e(TAG, String.format("Will rotate final image %d degress", originalDegrees));
	    
	    return result;
	}
	
	/**
	 * Any exception ends the scan; fields set before it keep their values. When several cameras
	 * face the same way, the last one in the loop wins.
	 */
	protected void setupCameraInfo() {
		try {
			Method getNumberCameras = Camera.class.getMethod("getNumberOfCameras");
			Class cameraInfoClass = null;
			int numberOfCameras = 0; 
			
			if (getNumberCameras != null) {
				numberOfCameras = (Integer)getNumberCameras.invoke(null, (Object[])null);
			}
			
			cameraInfoClass = Class.forName("android.hardware.Camera$CameraInfo");
			Object cameraInfo = null;
			if (cameraInfoClass != null) {
				cameraInfo = cameraInfoClass.newInstance();
			}
			
			Field facing = null;
			Field orientation = null;
			if (cameraInfo != null) {
				facing = cameraInfo.getClass().getField("facing");
				orientation = cameraInfo.getClass().getField("orientation");
			}
			
			Method getCameraInfo = Camera.class.getMethod("getCameraInfo", int.class, cameraInfoClass);
			
			if (getCameraInfo != null && cameraInfoClass != null &&
				facing != null && orientation != null) {
				for (int i = 0; i < numberOfCameras; ++i) {
					// A single CameraInfo object is reused, being filled in again on each pass.
					getCameraInfo.invoke(null, i, cameraInfo);
					int faceVal = facing.getInt(cameraInfo);
					if (faceVal == Camera.CameraInfo.CAMERA_FACING_BACK) {
						mBackCameraOrientation = orientation.getInt(cameraInfo);
					} else if (faceVal == Camera.CameraInfo.CAMERA_FACING_FRONT) {
						mFrontCameraIndex = i;
						mFrontCameraOrientation = orientation.getInt(cameraInfo);
					}
				}
			}
		} catch (ClassNotFoundException e) {
			Log.e(TAG, "ClassNotFoundException" + e.getLocalizedMessage());
		} catch (NoSuchMethodException e) {
			Log.e(TAG, "NoSuchMethodException" + e.getLocalizedMessage());
		} catch (NoSuchFieldException e) {
			Log.e(TAG, "NoSuchFieldException" + e.getLocalizedMessage());
		} catch (IllegalAccessException e) {
			Log.e(TAG, "IllegalAccessException" + e.getLocalizedMessage());
		} catch (InvocationTargetException e) {
			Log.e(TAG, "InvocationTargetException" + e.getLocalizedMessage());
		} catch (InstantiationException e) {
			Log.e(TAG, "InstantiationException" + e.getLocalizedMessage());
		} catch (SecurityException e) {
			Log.e(TAG, "SecurityException" + e.getLocalizedMessage());
		}
	}
	
	protected void initCamera(SurfaceHolder holder) {
	    try {
			if(mCamera != null) {
				// The surface is attached before the parameters are set, so the camera has a
				// display when the preview later starts.
				mCamera.setPreviewDisplay(holder);
				setCameraParameters();
				
				// With the debug preference on, the sensor orientation of the current camera is
				// shown in a TextView of the activity.
				final boolean debug = PreferenceManager.getDefaultSharedPreferences(this.getContext()).getBoolean("allow_debug", false);
				
				if (debug) {
					TextView t = (TextView) ((CameraActivity)getContext()).findViewById(R.id.textViewDegrees);
					t.setVisibility(View.VISIBLE);
					if (mFrontFacing) {
						t.setText(String.format("%d", mFrontCameraOrientation));
					} else {
						t.setText(String.format("%d", mBackCameraOrientation));
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	protected int getDeviceRotation() {
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		return display.getRotation();
    }
	
	protected void updatePreview() {
		if (mCamera != null) {
	        if (mPreviewRunning) {
	        	// A running preview is stopped first so that the display orientation is set on a
	        	// stopped preview.
	        	mCamera.stopPreview();
	        }
	        
	        setOrientation();
	
            mCamera.startPreview();
            mPreviewRunning = true;
            
            ((CameraActivity)getContext()).applyPhrase();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		initCamera(holder);
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Each surface change, including the first one after creation, restarts the preview.
		updatePreview();
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera != null) {
			mCamera.stopPreview();
			// Clearing the flag keeps the next updatePreview from stopping a preview that is not
			// running.
			mPreviewRunning = false;
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored; the size comes only from the screen and the chosen
		// preview size.
		Point size = calcSize();
		setMeasuredDimension(size.x, size.y);
	}
	
	/**
	 * Scales the chosen preview, turned to match the screen, until it touches one screen edge.
	 * Screen 480x800 in portrait with preview 640x480: swapped to 480x640, height fill 800/640 =
	 * 1.25, width fill 480/480 = 1.0, and the smaller 1.0 gives 480x640. Without a preview size
	 * the whole screen is used.
	 */
	protected Point calcSize() {
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		Rect screenRect = new Rect(0, 0, display.getWidth(), display.getHeight());
		
		mPreviewSize = getBestPreviewSize(screenRect.width(), screenRect.height());
		
		if (mPreviewSize == null) {
			return new Point(screenRect.width(), screenRect.height());
		} else {
	    	int rotation = getDeviceRotation();
	
		    Boolean isPortrait = (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180);
	
	        int w = mPreviewSize.width;
	        int h = mPreviewSize.height;
	
			// camera preview sizes are given in landscape, so swap them for portrait
			if (isPortrait) {
				int temp = w;
				w = h;
				h = temp;
			}
			
			double heightFill = (double)screenRect.height() / (double)h;
			double widthFill = (double)screenRect.width() / (double)w;
			
			double newFill = Math.min(heightFill, widthFill);
			// These overwrite the unscaled values that getBestPreviewSize stored.
			previewWidth = (int)(w * newFill);
			previewHeight = (int)(h * newFill);
			
			return new Point(previewWidth, previewHeight);
		}
	}
	
	protected void setCameraParameters() {
		Camera.Parameters params = mCamera.getParameters();
		setPreferredSize(params);
		
        if  (mPreviewSize != null) {
            params.setPreviewSize(mPreviewSize.width, mPreviewSize.height);
            // Layout is requested again because the measured size depends on mPreviewSize.
            requestLayout();
        }
        
        setFlash(params);
        params.setPictureFormat(ImageFormat.JPEG);
        
        try {
        	// A rejected parameter set is logged, and the camera keeps its previous parameters.
        	mCamera.setParameters(params);
        } catch (RuntimeException e) {
        	Log.e("ERROR", e.getMessage());
        }
	}
	
	/**
	 * This is picked once for each camera that setCamera hands in and cached in mPreferredSize, so
	 * later calls only reapply it.
	 */
	protected void setPreferredSize(Camera.Parameters params) {
		if (mPreferredSize == null) {
			List<Size> pics = params.getSupportedPictureSizes();
			if (pics != null && pics.size() > 0) {
				Collections.sort(pics, new MaxToMinSizeSort());
				// The largest size is the fallback when no size meets the minimum.
				mPreferredSize = pics.get(0);
			
				Size currentSize = params.getPictureSize();
				// The smallest size allowed is the current picture size scaled so that its longer
				// side equals Photo.maxSize. If that were 1024 and the current size 2048x1536, the
				// ratio is 0.5 and the minimum is 1024x768.
				double ratio = (double)Photo.maxSize((Activity)getContext()) / (double)Math.max(currentSize.width,
																								currentSize.height);
				int minWidth = (int)(currentSize.width * ratio);
				int minHeight = (int)(currentSize.height * ratio);
				
				// sizes are sorted largest first, so this ends on the smallest one that is big enough
				for (Size curSize : pics) {
					if (curSize.height >= minHeight &&
						curSize.width >= minWidth) {
						mPreferredSize = curSize;
					}
				}
			}
		}
		
		if (mPreferredSize != null) {
			params.setPictureSize(mPreferredSize.width, mPreferredSize.height);
		}
	}
	
	/**
	 * Looks only at sizes that fit inside the screen turned to landscape and picks the one nearest
	 * 4:3. The first size that fits is always taken, then only closer ones replace it. For
	 * example, 640x480 has ratio 1.333 and a difference of 0, so the search stops there. Gives
	 * null when the list is null or nothing fits.
	 */
	private Size getBestPreviewSize(int width, int height) {
        if (mSupportedPreviewSizes == null)
            return null;
        
        double targetAspectRatio = 4.0 / 3.0;
        double minimumAspectRatioDifference = 10.0;
        
        boolean isPortrait = height > width;
        if (isPortrait) {
        	int temp = width;
        	width = height;
        	height = temp;
        }
        
        Size targetSize = null;

        for (Size size : mSupportedPreviewSizes) {
            if (size.width <= width && size.height <= height) {
                final double aspectRatio = (double)size.width / size.height;
                double aspectRatioDifference = Math.abs(targetAspectRatio - aspectRatio);

                if (targetSize == null || aspectRatioDifference < minimumAspectRatioDifference) {
                    targetSize = size;
                    minimumAspectRatioDifference = aspectRatioDifference;
                    
                    if (minimumAspectRatioDifference < 0.01) {
                    	// We are close enough at this point, no need to keep looking.
                    	break;
                    }
                }
            }
        }
        
        if (targetSize != null) {
        	if (isPortrait) {
	    		previewWidth = targetSize.height;
	    		previewHeight = targetSize.width;
        	} else {
	    		previewWidth = targetSize.width;
	    		previewHeight = targetSize.height;
        	}
        }
        
        return targetSize;
    }
	
	protected void setOrientation() {
		Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		mLastSavedOrientation = display.getRotation();
		// The preference is stored as a string, so a value that is not a number throws
		// NumberFormatException.
		int compensationDegrees = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getContext()).getString("orientation_compensation", "0"));
    	final int orientation = degreesRotation(mLastSavedOrientation, compensationDegrees, mFrontFacing);
		mCamera.setDisplayOrientation(orientation);
	}
	
	public void setFlash(Camera.Parameters params) {
        // The preference defaults to on. Auto mode is set only when the camera lists it; otherwise
        // the flash mode is left unchanged. Turning the preference off forces the flash off.
        if (PreferenceManager.getDefaultSharedPreferences(getContext()).getBoolean("auto_flash", true)) {
            if (hasAutoFlash(params)) {
                params.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
            }
        } else {
            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        }
	}
	
	/**
	 * Orders sizes by height alone, tallest first. Sizes with equal height keep their order, since
	 * Collections.sort is stable.
	 */
	class MaxToMinSizeSort implements Comparator<Camera.Size>
	{
	    @Override
	    public int compare(Camera.Size s1, Camera.Size s2)
	    {
	    	return s2.height - s1.height;
	    }
	}
}
