/*
 * Stand-in for the kankan "android-wheel" widget library (kankan.wheel.widget.adapters), which is
 * not on Maven Central; written from this app's callers. The items of an array, each shown by its
 * toString().
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class ArrayWheelAdapter<T> extends AbstractWheelTextAdapter {

	private final T[] items;

	public ArrayWheelAdapter(Context context, T[] items) {
		super(context);
		this.items = items;
	}

	@Override
	public int getItemsCount() {
		return items.length;
	}

	@Override
	protected CharSequence getItemText(int index) {
		// An index outside the array throws here, where the kankan adapter returns null instead.
		T item = items[index];
		return (item != null) ? item.toString() : "";
	}
}
