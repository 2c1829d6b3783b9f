/*
 * Base for the app tests: it resets static state, points photo storage at a temporary folder,
 * reports storage as mounted and launches MainActivity.
 */
package com.soldania.snapchop.free;

import android.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the app as the host does, from MainActivity, with its storage in a temporary folder. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	protected MainActivity main;

	@Before
	public void startApp() {
		// A non-null adapter would make MainActivity skip opening one, so the test would reuse the
		// adapter that the previous test closed.
		MainActivity.dbAdapter = null;
		Photo.rootDir = storage.getRoot();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	@After
	public void closeDatabase() {
		// The close comes before the reset, so a test must leave dbAdapter set.
		MainActivity.dbAdapter.close();
		MainActivity.dbAdapter = null;
	}
}
