// Stand-in for the ad service's request (the ad SDK is not rebuilt here): with no ad server, the
// test devices it is given change nothing.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	/**
	 * Only two codes are defined here; the SDK's ErrorCode also has INVALID_REQUEST and
	 * INTERNAL_ERROR.
	 */
	public enum ErrorCode {
		NO_FILL,
		NETWORK_ERROR
	}

	public void addTestDevice(String device) {
	}
}
