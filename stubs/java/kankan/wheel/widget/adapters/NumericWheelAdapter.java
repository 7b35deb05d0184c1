/*
 * Stand-in for the kankan "android-wheel" widget library (kankan.wheel.widget.adapters), which is
 * not on Maven Central; written from this app's callers. The whole numbers from minValue to
 * maxValue, each shown through the format given (String.format, e.g. "%d.") or as plain digits.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;

public class NumericWheelAdapter extends AbstractWheelTextAdapter {

	private final int minValue;
	private final int maxValue;
	private final String format;

	public NumericWheelAdapter(Context context, int minValue, int maxValue) {
		this(context, minValue, maxValue, null);
	}

	public NumericWheelAdapter(Context context, int minValue, int maxValue, String format) {
		super(context);
		this.minValue = minValue;
		this.maxValue = maxValue;
		this.format = format;
	}

	@Override
	public int getItemsCount() {
		return Math.max(0, maxValue - minValue + 1);
	}

	@Override
	protected CharSequence getItemText(int index) {
		// Any index gives minValue + index here, where the kankan adapter returns null outside its
		// item range.
		int value = minValue + index;
		return (format != null) ? String.format(format, value) : Integer.toString(value);
	}
}
