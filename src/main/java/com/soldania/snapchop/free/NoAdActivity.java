package com.soldania.snapchop.free;

import android.app.Activity;
import android.os.Bundle;

/**
 * Only shows the noad layout; it has no logic of its own.
 */
public class NoAdActivity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.noad);
	}
}
