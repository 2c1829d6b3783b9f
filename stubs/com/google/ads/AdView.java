// Stand-in for the ad service's banner view (the ad SDK is not rebuilt here): it serves no ad. It
// answers a load as an ad server would: NETWORK_ERROR when the device has no connected network,
// otherwise NO_FILL, as a server with no ad does.
package com.google.ads;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;

public class AdView extends LinearLayout implements Ad {
	private AdListener mListener;

	/**
	 * Size and ad unit id are ignored here; the SDK uses both to request a banner.
	 */
	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		mListener = listener;
	}

	public void loadAd(AdRequest request) {
		if (mListener != null) {
			NetworkInfo network = ((ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
			mListener.onFailedToReceiveAd(this, network != null && network.isConnected()
					? AdRequest.ErrorCode.NO_FILL : AdRequest.ErrorCode.NETWORK_ERROR);
		}
	}

	public void destroy() {
		removeAllViews();
		mListener = null;
	}
}
