/*
 * Places a smart banner ad view inside a ViewGroup of the given activity, as its first child or
 * after the rest, and requests an ad as soon as the view is built. The object is its own ad
 * listener. When an ad fails to load, it lays a 75-pixel message strip inside the banner. On
 * network errors it may also show a dialog, which a static counter limits to the first counted
 * failure and every fifth one after it, across all instances. remove() destroys the ad view when
 * the owning screen ends.
 */
package com.soldania.snapchop.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.ads.Ad;
import com.google.ads.AdListener;
import com.google.ads.AdRequest;
import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdSize;
import com.google.ads.AdView;

///
/// This class manages the banner ad display
///
public class AppAd implements AdListener {
	
	/**
	 * TOP inserts the banner as child 0; any other value, BOTTOM included, appends it.
	 */
	public static final int TOP = 0;
	public static final int BOTTOM = -1;

	Activity mActivity = null;
	int mLayoutId;
	int mPosition;
	AdView mAdView = null;
	TextView mMsgText = null;
	/**
	 * When false, the next network failure skips both the dialog check and the counter and sets
	 * this back to true, so one failure is exempted per reset.
	 */
	public boolean countRequest = true;
	
	/**
	 * Static, so the dialog rotation continues across screens and instances.
	 */
	static int noAdCount = 0;
	static final int adMsgRotationCount = 5;
	
	/**
	 * The activity's content view must already be set, since setup looks the layout up at once.
	 */
	public AppAd(Activity activity, int layoutId, int position) {
		mActivity = activity;
		mLayoutId = layoutId;
		mPosition = position;
		
		setup();
	}
	

	/**
	 * Can be called again to rebuild the banner; the earlier view is taken out of the layout first
	 * so two banners never stack.
	 */
	public void setup() {
		
        // create the ad view
		ViewGroup layout = (ViewGroup)mActivity.findViewById(mLayoutId);

		if (mAdView != null) {
			layout.removeView(mAdView);
		}

		mAdView = new AdView(mActivity, AdSize.SMART_BANNER, "YOUR_AD_UNIT_ID");

        // Size the ad view
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		mAdView.setLayoutParams(params);

		mAdView.setGravity( Gravity.TOP | Gravity.CENTER_HORIZONTAL );

		// Matches the 75-pixel height of the failure strip.
		mAdView.setMinimumHeight(75);
		
		mAdView.setAdListener(this);
		
		if (mPosition == TOP) {
			layout.addView(mAdView, 0);
		} else {
			layout.addView(mAdView);
		}
		
        // Initiate a generic request to load it with an ad
		load();
	}

	/**
	 * Each call builds a fresh request, with the emulator and two devices registered to receive
	 * test ads.
	 */
	private void load() {
	    AdRequest request = new AdRequest();

	    request.addTestDevice(AdRequest.TEST_EMULATOR);  // Emulator
	    request.addTestDevice("4A1057709C3BF1B735687DBEC9A12FD2"); // Sony Erickson Xperia X10a
	    request.addTestDevice("51EB18B9A05EFC492D03BFFDA64AAF4E"); // HTC Evo

	    mAdView.loadAd(request);
	}

	/**
	 * Does nothing if no view was made; the view stays attached to the layout and referenced.
	 */
	public void remove() {
		if (mAdView != null) {
			mAdView.destroy();
		}
	}


	@Override
	public void onDismissScreen(Ad arg0) {
	}


	/**
	 * Any earlier strip is removed first so repeated failures leave one strip, and the new one is
	 * added inside the ad view.
	 */
	@Override
	public void onFailedToReceiveAd(Ad arg0, ErrorCode errorCode) {
		
		if (mMsgText != null) {
			mAdView.removeView(mMsgText);
		}
		
		mMsgText = new TextView(mActivity);
		mMsgText.setHeight(75);
		mMsgText.setTextColor(Color.RED);
		mMsgText.setBackgroundColor(Color.BLACK);
		mMsgText.setGravity( Gravity.CENTER_VERTICAL );
		mMsgText.setPadding(5,0,5,0);
		
		if (errorCode == ErrorCode.NO_FILL) {
			mMsgText.setText("No Ads currently available");
		} else if (errorCode == ErrorCode.NETWORK_ERROR) {
			mMsgText.setText("Internet connection required to display Ads");
			
			if (countRequest == true) {
				// Example: with countRequest true, counts 0, 5 and 10 give remainder 0 and show
				// the dialog, while counts 1 to 4 only increment.
				if (noAdCount % adMsgRotationCount == 0) {
					try {
						AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
						builder.setMessage(R.string.no_ad_message)
						.setCancelable(false)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						AlertDialog alert = builder.create();
						alert.show();
					} catch (WindowManager.BadTokenException ex) {
						ex.printStackTrace();
					}
				}
				
				noAdCount++;
			} else {
				countRequest = true;
			}
		} else {
			mMsgText.setText("An error occurred loading the Ad");
		}
		
		mAdView.addView(mMsgText);
	}


	@Override
	public void onLeaveApplication(Ad arg0) {
	}


	@Override
	public void onPresentScreen(Ad arg0) {
	}


	@Override
	public void onReceiveAd(Ad arg0) {
	}	
}
