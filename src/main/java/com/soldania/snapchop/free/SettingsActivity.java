/*
 * Shows a preference screen built from the settings XML resource and, on API 14 and later, adds an
 * action bar up arrow that closes it.
 */
package com.soldania.snapchop.free;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuItem;

public class SettingsActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
	@Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        addPreferencesFromResource(R.xml.settings);
        
        // The version check keeps older releases from calling the action bar code, and the null
        // check covers themes that have no action bar.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            ActionBar ab = getActionBar();
        	if(ab != null) {
        		ab.setDisplayHomeAsUpEnabled(true);
        	}
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            // Tapping up finishes this activity instead of starting a parent, so the screen
            // beneath it resumes; other items get default handling.
            case android.R.id.home:
                finish();
                return true;
            default:
        		return super.onOptionsItemSelected(item);
        }
    }
}
