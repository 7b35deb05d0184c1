/*
 * Variant of the segment button that swaps in a different set of left, center and right drawables
 * and shows white text whether checked or not. The superclass constructor already calls initItem,
 * which dispatches to this setBackground override, so construction runs the setup twice. After
 * that, white text replaces the checked-dependent color list.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;

import it.brinotor.resources.R;

public class SegmentedControllerButtonBlue extends SegmentControllerButton {

	public SegmentedControllerButtonBlue(Context context)
	{
		super(context);
		initItem();
		setTextColor(Color.WHITE);
	}

	public SegmentedControllerButtonBlue(Context context, AttributeSet attrs)
	{
		super(context, attrs);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SegmentControllerButton, 0, 0);
		// Read again here because the second initItem call below rebuilds the background from this
		// value.
		mBackgroundType = a.getInt(0, 0);
		String textSize=null;
		if(attrs!=null)
			textSize = attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "textSize");
		
		if(textSize!=null) {
			float ts = getTextSize() / getResources().getDisplayMetrics().scaledDensity;
			initItem(ts);
		}
		else initItem();
		// Set last so it overrides the color list that initItem has just applied.
		setTextColor(Color.WHITE);
	}
	
	@SuppressWarnings("deprecation")
	@Override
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
				primary = res.getDrawable(R.drawable.myinfo_btn_left);
				secondary = res.getDrawable(R.drawable.myinfo_btn_pressed_left);
				break;
			}
			case 0:
			{
				primary = res.getDrawable(R.drawable.myinfo_btn_center);
				secondary = res.getDrawable(R.drawable.myinfo_btn_pressed_center);
				break;
			}
			case 1:
			{
				primary = res.getDrawable(R.drawable.myinfo_btn_right);
				secondary = res.getDrawable(R.drawable.myinfo_btn_pressed_right);
				break;
			}
		}
		
		newBackground.addState(new int[] { -android.R.attr.state_checked }, primary);		
		newBackground.addState(new int[] { android.R.attr.state_checked }, secondary);

		// Goes through the two-argument setter because the one-argument one does nothing in the
		// superclass.
		super.setBackgroundDrawable(newBackground,true);
	}
	
}
