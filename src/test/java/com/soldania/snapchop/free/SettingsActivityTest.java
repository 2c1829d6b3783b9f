/*
 * Checks SettingsActivity: the defaults of its five preferences, that changing a checkbox or a
 * list writes straight to the default SharedPreferences under the same key, and that the Up item
 * finishes the activity. findPreference is the deprecated PreferenceActivity call, hence the
 * suppressed warning.
 */
package com.soldania.snapchop.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class SettingsActivityTest {

	@Test
	public void settingsOfferTheFivePreferencesWhoseChangesTheCodeReadsAndUpCloses() {
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
		assertTrue(((CheckBoxPreference) settings.findPreference("auto_save")).isChecked());
		assertTrue(((CheckBoxPreference) settings.findPreference("enable_shake")).isChecked());
		assertFalse(((CheckBoxPreference) settings.findPreference("custom_only")).isChecked());
		ListPreference voice = (ListPreference) settings.findPreference("speech_voice");
		assertEquals("usenglishmale", voice.getValue());
		ListPreference compensation = (ListPreference) settings.findPreference("orientation_compensation");
		assertEquals("0", compensation.getValue());

		((CheckBoxPreference) settings.findPreference("auto_save")).setChecked(false);
		// setValue persists the value at once, so the read below sees "90" without a dialog click.
		compensation.setValue("90");
		assertFalse(PreferenceManager.getDefaultSharedPreferences(settings).getBoolean("auto_save", true));
		assertEquals("90", PreferenceManager.getDefaultSharedPreferences(settings).getString("orientation_compensation", "0"));

		// android.R.id.home is the Up item in the action bar.
		shadowOf(settings).clickMenuItem(android.R.id.home);
		assertTrue(settings.isFinishing());
	}
}
