// Stand-in for the ad service's banner sizes (the ad SDK is not rebuilt here).
package com.google.ads;

public class AdSize {
	/**
	 * Only SMART_BANNER is defined here; the SDK also offers fixed sizes such as BANNER.
	 */
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
