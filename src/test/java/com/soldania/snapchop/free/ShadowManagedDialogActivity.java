/*
 * Replaces Robolectric's managed dialog calls on Activity. Each call goes to Activity's real
 * method through a @Direct reflector on realActivity. This lets onCreateDialog and onPrepareDialog
 * run on every show, so a dialog shown again is refreshed. The one-argument showDialog passes a
 * null Bundle to the two-argument one, so both reach the same real call.
 */
package com.soldania.snapchop.free;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Runs Activity's own managed dialogs, as a device does: Robolectric's showDialog prepares a dialog
 * once only, before its content view exists.
 */
@Implements(Activity.class)
public class ShadowManagedDialogActivity extends ShadowActivity {

	@ForType(Activity.class)
	interface RealActivity {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);
	}

	@Implementation
	protected void showDialog(int id) {
		showDialog(id, null);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(RealActivity.class, realActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(RealActivity.class, realActivity).dismissDialog(id);
	}
}
