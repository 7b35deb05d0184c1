/*
 * A vertical widget built in code: a "+" button, an editable text and a "-" button. mCurrent is
 * its only value state. The buttons and setCurrent keep it inside [mStart, mEnd] by wrapping or
 * clamping, then rewrite the text. A watcher on the text moves mCurrent to any typed value that
 * lies in the range. When display strings are set, the text shows and accepts those strings
 * instead of numbers, with the keyboard switched to match.
 */
package it.brinotor.common;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * Picks an integer of a range [start, end] with a "+" and a "-" button around a text field that
 * can also be typed in. The range may come with display values, one per integer of the range
 * (displayed[i] stands for start + i), shown instead of the numbers. The buttons wrap around at
 * the ends of the range.
 */
public class NumberPicker extends LinearLayout implements View.OnClickListener {

	private final Button mIncrementButton;
	private final Button mDecrementButton;
	private final EditText mText;

	/**
	 * The range starts as [0, 0], so before setRange the picker holds and shows 0.
	 */
	private int mStart = 0;
	private int mEnd = 0;
	private int mCurrent = 0;
	/**
	 * Needs end - start + 1 entries, since getCurrentDisplayValue indexes it by mCurrent - mStart.
	 * For example, range 1..3 needs three strings, and current 3 reads index 2.
	 */
	private String[] mDisplayedValues;

	public NumberPicker(Context context) {
		this(context, null);
	}

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER_HORIZONTAL);

		mIncrementButton = new Button(context);
		mIncrementButton.setText("+");
		mIncrementButton.setOnClickListener(this);

		mText = new EditText(context);
		mText.setGravity(Gravity.CENTER);
		mText.setSingleLine(true);
		mText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
		// Added first, so the current value follows a typed entry before any other listener of
		// the text reads it.
		mText.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				int value = valueOf(s.toString());
				// Text that is out of range or matches nothing (valueOf gives mStart - 1) leaves
				// mCurrent as it was. Half-typed input therefore does not move the value, and the
				// text is not corrected until the next button press or setCurrent.
				if (value >= mStart && value <= mEnd)
					mCurrent = value;
			}
		});

		mDecrementButton = new Button(context);
		mDecrementButton.setText("-");
		mDecrementButton.setOnClickListener(this);

		addView(mIncrementButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(mDecrementButton, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Shows the initial value, "0", before any range is set.
		updateText();
	}

	public void setRange(int start, int end) {
		setRange(start, end, null);
	}

	public void setRange(int start, int end, String[] displayedValues) {
		mStart = start;
		mEnd = end;
		mDisplayedValues = displayedValues;
		// A text keyboard is used for display strings and a signed number keyboard otherwise, so
		// typed input can match what valueOf accepts.
		mText.setInputType(displayedValues == null
				? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
				: InputType.TYPE_CLASS_TEXT);
		// Re-clamps the old value into the new range and refreshes the text. For example, current
		// 12 with a new range of 1..10 becomes 10.
		setCurrent(mCurrent);
	}

	/**
	 * A value out of the range is taken to its nearer end.
	 */
	public void setCurrent(int current) {
		// Example with range 1..10: 0 becomes 1 and 15 becomes 10. If start is above end, the
		// result is always mStart.
		mCurrent = Math.max(mStart, Math.min(mEnd, current));
		// setText fires the internal watcher, which sets mCurrent to the same value, and every
		// watcher added through addTextChangedListener.
		updateText();
	}

	public int getCurrent() {
		return mCurrent;
	}

	public String getCurrentDisplayValue() {
		if (mDisplayedValues != null)
			return mDisplayedValues[mCurrent - mStart];
		return Integer.toString(mCurrent);
	}

	public void addTextChangedListener(TextWatcher watcher) {
		// These watchers are called for text written by the buttons and by setCurrent as well, not
		// only for typing.
		mText.addTextChangedListener(watcher);
	}

	public void onClick(View v) {
		// Wraps at the ends. With range 1..10, "+" at 10 gives 11, which is above the end, so 1.
		// "-" at 1 gives 0, so 10.
		int next = mCurrent + (v == mIncrementButton ? 1 : -1);
		if (next > mEnd)
			next = mStart;
		else if (next < mStart)
			next = mEnd;
		setCurrent(next);
	}

	private void updateText() {
		mText.setText(getCurrentDisplayValue());
	}

	/**
	 * The integer a text stands for, or mStart - 1 when it stands for none.
	 */
	private int valueOf(String text) {
		if (mDisplayedValues != null) {
			for (int i = 0; i < mDisplayedValues.length; i++) {
				if (mDisplayedValues[i].equals(text))
					return mStart + i;
			}
			// mStart - 1 is below the range, so the watcher ignores it. Matching against display
			// strings is exact and case-sensitive.
			return mStart - 1;
		}
		try {
			// trim lets surrounding spaces through, and a leading minus parses, which suits the
			// signed keyboard.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return mStart - 1;
		}
	}
}
