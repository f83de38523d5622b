/*
 * Shadows Activity so that showDialog(int, Bundle) runs the framework's own method instead of the
 * ShadowActivity one.
 */
package com.tortevex.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Activity.showDialog as on a device: Robolectric's own asks onCreateDialog(int) only, never the
 * onCreateDialog(int, Bundle) the app overrides, so its dialogs would never show.
 */
@Implements(Activity.class)
public class DeviceDialogs extends ShadowActivity {
	@RealObject
	private Activity activity;

	@Implementation
	@Override
	protected boolean showDialog(int id, Bundle args) {
		// @Direct makes the reflector call the real Activity method past the shadow, so the call
		// does not come back into this showDialog.
		return reflector(PlatformActivity.class, activity).showDialog(id, args);
	}

	@ForType(Activity.class)
	interface PlatformActivity {
		@Direct
		boolean showDialog(int id, Bundle args);
	}
}
