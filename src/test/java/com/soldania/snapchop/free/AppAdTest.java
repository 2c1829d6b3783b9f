package com.soldania.snapchop.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
	public void networkFailureDialogShowsOnEveryFifthCountedFailure() {
		AppAd ad = screen.mAppAd;
		int[] dialogsAfter = new int[7];
		for (int i = 0; i < 7; i++) {
			ad.onFailedToReceiveAd(null, ErrorCode.NETWORK_ERROR);
			dialogsAfter[i] = ShadowDialog.getShownDialogs().size();
		}
		assertEquals("[1, 1, 1, 1, 1, 2, 2]", java.util.Arrays.toString(dialogsAfter));
		assertEquals("Internet connection required to display Ads", bannerMessage().getText().toString());

		ad.countRequest = false;
		ad.onFailedToReceiveAd(null, ErrorCode.NETWORK_ERROR);
		assertEquals(7, AppAd.noAdCount);
		assertTrue(ad.countRequest);
	}
}
