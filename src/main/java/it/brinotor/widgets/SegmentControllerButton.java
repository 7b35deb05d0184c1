/*
 * Radio button drawn as one segment of a segmented control. The position code mBackgroundType (-1
 * left, 0 center, 1 right) picks a pair of drawables, which setBackground wraps in a
 * StateListDrawable that switches on the checked state. Constructors read the position from layout
 * attributes. initItem then installs that background, removes the radio indicator and sets
 * centered bold text whose color follows the checked state. setBackgroundType changes the position
 * at run time.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import it.brinotor.resources.R;

public class SegmentControllerButton extends RadioButton
{
	public enum BackgroundType
	{
		LEFT,
		CENTER,
		RIGHT
	}

	protected int mBackgroundType;
	/**
	 * The first matching state wins: white text when checked, black when not.
	 */
	private static final ColorStateList TEXT_COLOR_HOVER = new ColorStateList(new int[][] { new int[] { android.R.attr.state_checked },
			new int[] { -android.R.attr.state_checked } }, new int[] { 0xffffffff, 0xff000000 });
	
	public SegmentControllerButton(Context context)
	{
		super(context);
		initItem();
	}

	public SegmentControllerButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentControllerButton, 0, 0);
		// Position code from the first attribute of the styleable, defaulting to 0 (center) when
		// the attribute is absent.
		mBackgroundType = a.getInt(0, 0);
		String textSize=null;
		if(attrs!=null)
			textSize = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize");
		// The XML size is kept only when android:textSize was given; otherwise initItem() applies
		// 18sp.
		if(textSize!=null) {
			// The superclass has already resolved the attribute (any unit or resource reference) to
			// pixels; convert it back to sp for initItem.
			float ts = getTextSize() / getResources().getDisplayMetrics().scaledDensity;
			// For example, 14sp at a scaledDensity of 2.0 resolves to 28px, and 28 / 2.0 restores
			// 14, which setTextSize reads as sp again.
			initItem(ts);
		}
		else initItem();
	}
	
	/**
	 * Ignores every background passed through this method, so the segment drawables stay in place;
	 * the class installs its own through the superclass setter instead.
	 */
	@Override
	public void setBackgroundDrawable(Drawable d){}

	public void setBackgroundType(BackgroundType backgroundtype)
	{
		switch(backgroundtype)
		{
			case LEFT:
			{
				mBackgroundType = -1;
				break;
			}
			case CENTER:
			{
				mBackgroundType = 0;
				break;
			}
			case RIGHT:
			{
				mBackgroundType = 1;
				break;
			}
			default:
				break;
		}
		
		// Rebuilds at once so the new position shows without another initItem call.
		setBackground();
	}
	
	protected void setBackground()
	{
		final StateListDrawable newBackground = new StateListDrawable();
		
		Drawable primary = null;
		Drawable secondary = null;
		
		Resources res = getResources();
		
		switch(mBackgroundType)
		{
			case -1:
			{
				primary = res.getDrawable(R.drawable.segmentcontroller_left);
				secondary = res.getDrawable(R.drawable.segmentcontroller_left_selected);
				break;
			}
			case 0:
			{
				primary = res.getDrawable(R.drawable.segmentcontroller_center);
				secondary = res.getDrawable(R.drawable.segmentcontroller_center_selected);
				break;
			}
			case 1:
			{
				primary = res.getDrawable(R.drawable.segmentcontroller_right);
				secondary = res.getDrawable(R.drawable.segmentcontroller_right_selected);
				break;
			}
		}
		
		newBackground.addState(new int[] { -android.R.attr.state_checked }, primary);		
		newBackground.addState(new int[] { android.R.attr.state_checked }, secondary);
		
		super.setBackgroundDrawable(newBackground);
	}
	
	protected void initItem(float textSize)
	{
		setBackground();
		
		// Resource id 0 removes the radio indicator, leaving only the segment background.
		setButtonDrawable(0);
		setMaxLines(2);
		setGravity(Gravity.CENTER);
		setTextSize(textSize);
		setTextColor(TEXT_COLOR_HOVER);
		// Skips the custom font in the layout editor preview.
		if(!isInEditMode())
			setTypeface(FontUtils.getHelveticaFont(getContext(), Typeface.BOLD));
	}

	protected void initItem()
	{
		setBackground();
		
		setButtonDrawable(0);
		setMaxLines(2);
		setGravity(Gravity.CENTER);
		setTextSize(18);
		setTextColor(TEXT_COLOR_HOVER);
		if(!isInEditMode())
			setTypeface(FontUtils.getHelveticaFont(getContext(), Typeface.BOLD));
	}

	/**
	 * Lets subclasses reach the framework setter that the one-argument override blocks.
	 */
	public void setBackgroundDrawable(StateListDrawable d, boolean bDontUseBlue) {
		super.setBackgroundDrawable(d);
	}
}
