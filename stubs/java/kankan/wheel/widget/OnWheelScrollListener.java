/*
 * Stand-in for the kankan "android-wheel" widget library (kankan.wheel.widget), which is not on
 * Maven Central; written from this app's callers. Told when a WheelView starts moving (touch, fling
 * or animated setCurrentItem) and when it has come to rest on an item.
 */
package kankan.wheel.widget;

public interface OnWheelScrollListener {

	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
