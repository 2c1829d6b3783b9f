/*
 * Checks the ad banner that PhraseActivity places first in its layout. With no ad, the banner
 * holds one TextView with a message. Offline, each new screen counts a failure in the static
 * AppAd.noAdCount, and the error dialog shows only on some counts. setUp resets that static so
 * every test starts counting from zero.
 */
package com.soldania.snapchop.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdRequest.ErrorCode;
import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class AppAdTest extends AppTest {

	private PhraseActivity screen;

	@Before
	public void setUp() {
		screen = Robolectric.buildActivity(PhraseActivity.class).setup().get();
		// The counter is static and outlives earlier tests in the same process.
		AppAd.noAdCount = 0;
	}

	private TextView bannerMessage() {
		AdView banner = (AdView) ((ViewGroup) screen.findViewById(R.id.phraseLayout)).getChildAt(0);
		assertEquals(1, banner.getChildCount());
		return (TextView) banner.getChildAt(0);
	}

	@Test
	public void bannerWithNoAdShowsItsMessage() {
		assertEquals("No Ads currently available", bannerMessage().getText().toString());
	}

	@Test
	public void screensOpenedOfflineShowTheMessageAndTheDialogOnEveryFifthCountedFailure() {
		shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// getShownDialogs accumulates, so each entry is a running total: one dialog after the
		// first offline screen, and a second only at the sixth.
		int[] dialogsAfter = new int[6];
		for (int i = 0; i < 6; i++) {
			screen = Robolectric.buildActivity(PhraseActivity.class).setup().get();
			dialogsAfter[i] = ShadowDialog.getShownDialogs().size();
		}
		assertEquals("[1, 1, 1, 1, 1, 2]", java.util.Arrays.toString(dialogsAfter));
		assertEquals("Internet connection required to display Ads", bannerMessage().getText().toString());

		AppAd ad = screen.mAppAd;
		// A failure that arrives with countRequest false leaves noAdCount at 6 and sets
		// countRequest back to true.
		ad.countRequest = false;
		ad.onFailedToReceiveAd(null, ErrorCode.NETWORK_ERROR);
		assertEquals(6, AppAd.noAdCount);
		assertTrue(ad.countRequest);
	}
}
