/*
 * A Robolectric shadow of Activity that sends the four managed-dialog calls straight to the real
 * Activity code, so the framework's dialog caching and callbacks run instead of ShadowActivity's
 * versions. It applies only where Robolectric is configured to use this shadow.
 */
package com.garvelio;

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
 * Gives back Android's own managed dialogs (showDialog calls onCreateDialog(int, Bundle) and
 * onPrepareDialog, and caches the dialog per id), which Robolectric's ShadowActivity replaces.
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	@RealObject
	private Activity realActivity;

	@Implementation
	protected void showDialog(int id) {
		real().showDialog(id);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return real().showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		real().dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		real().removeDialog(id);
	}

	private ActivityDialogs real() {
		return reflector(ActivityDialogs.class, realActivity);
	}

	@ForType(Activity.class)
	interface ActivityDialogs {
		@Direct
		void showDialog(int id);

		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
