/*
 * Stand-in for the kankan "android-wheel" widget library (kankan.wheel.widget.adapters), which is
 * not on Maven Central; written from this app's callers. Base of the text adapters a WheelView
 * shows: each item is a TextView, or the layout set with setItemResource whose text view is the one
 * set with setItemTextResource.
 */
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public abstract class AbstractWheelTextAdapter {

	private static final int DEFAULT_TEXT_COLOR = 0xFF101010;
	private static final int DEFAULT_TEXT_SIZE_SP = 20;

	protected final Context context;
	private int itemResourceId;
	private int itemTextResourceId;
	private int textSizePx = -1;

	protected AbstractWheelTextAdapter(Context context) {
		this.context = context;
	}

	/** Number of items in the wheel. */
	public abstract int getItemsCount();

	/** Text of the item at index, 0 <= index < getItemsCount(). */
	protected abstract CharSequence getItemText(int index);

	public void setItemResource(int itemResourceId) {
		this.itemResourceId = itemResourceId;
	}

	public void setItemTextResource(int itemTextResourceId) {
		this.itemTextResourceId = itemTextResourceId;
	}

	/** Text size in pixels, applied to every item. */
	public void setTextSize(int textSizePx) {
		this.textSizePx = textSizePx;
	}

	/** The view of the item at index; convertView, when given, is an earlier item view to fill again. */
	public View getItem(int index, View convertView, ViewGroup parent) {
		// No range check here, unlike the library's adapter, whose getItem gives null for an index
		// outside 0 to getItemsCount() - 1.
		View view = convertView;
		if (view == null) {
			if (itemResourceId != 0) {
				view = LayoutInflater.from(context).inflate(itemResourceId, parent, false);
			} else {
				TextView text = new TextView(context);
				text.setGravity(Gravity.CENTER);
				text.setTextColor(DEFAULT_TEXT_COLOR);
				text.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE_SP);
				int pad = (int) (4 * context.getResources().getDisplayMetrics().density);
				text.setPadding(pad, pad, pad, pad);
				view = text;
			}
		}
		TextView text = null;
		if (itemTextResourceId != 0)
			text = (TextView) view.findViewById(itemTextResourceId);
		else if (view instanceof TextView)
			text = (TextView) view;
		if (text != null) {
			text.setText(getItemText(index));
			if (textSizePx > 0)
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx);
		}
		return view;
	}
}
