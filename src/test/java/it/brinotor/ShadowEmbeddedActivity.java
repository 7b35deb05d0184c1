/*
 * Robolectric shadow of Activity whose getParent gives the real activity's own parent when the
 * test has set none.
 */
package it.brinotor;

import android.app.Activity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/**
 * Activities as the platform runs them inside an ActivityGroup: Robolectric's own getParent()
 * answers only what a test set with setParent, so a child that LocalActivityManager started
 * (attach hands it its parent) would see no parent. This one falls back to the parent attach gave.
 */
@Implements(Activity.class)
public class ShadowEmbeddedActivity extends ShadowActivity {

	@Implementation
	@Override
	protected Activity getParent() {
		Activity parent = super.getParent();
		// mParent is read by reflection from the real activity; the result is null when neither
		// parent is set.
		return parent != null ? parent : (Activity) ReflectionHelpers.getField(realActivity, "mParent");
	}
}
