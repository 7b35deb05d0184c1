/*
 * Stand-in for the kankan "android-wheel" widget library (kankan.wheel.widget), which is not on
 * Maven Central; written from this app's callers. Told each time a WheelView's current item changes.
 */
package kankan.wheel.widget;

public interface OnWheelChangedListener {

	void onChanged(WheelView wheel, int oldValue, int newValue);
}
