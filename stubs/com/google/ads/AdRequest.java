// Stand-in for the ad service's request (the ad SDK is not rebuilt here): it only collects test devices.
package com.google.ads;

import java.util.HashSet;
import java.util.Set;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public enum ErrorCode {
		NO_FILL,
		NETWORK_ERROR
	}

	private final Set<String> mTestDevices = new HashSet<String>();

	public void addTestDevice(String device) {
		mTestDevices.add(device);
	}
}
