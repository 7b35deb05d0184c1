/*
 * A Button that swaps any typeface it is given for the FontUtils asset font of the matching style,
 * keeping only the bold and italic flags of the request.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class HelveticaButton extends Button{

	public HelveticaButton(Context context) {
		super(context);
	}

	public HelveticaButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public HelveticaButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void setTypeface(Typeface tf, int style) {
		// A typeface that already has a style wins; otherwise the style argument picks the font,
		// e.g. null with BOLD gives the bold file.
		if (tf!=null && tf.getStyle()!= Typeface.NORMAL)
			setTypeface(tf);
		else
			setTypefaceStyle(style);
	}
	
	@Override
	public void setTypeface(Typeface tf) {
		if (tf!=null){
			if (tf.isItalic() && tf.isBold()){
				setTypefaceStyle(Typeface.BOLD_ITALIC);
			}
			else {
				if (tf.isItalic()){
					setTypefaceStyle(Typeface.ITALIC);
				}
				else{
					if (tf.isBold()){
						setTypefaceStyle(Typeface.BOLD);
					}
					else{
						setTypefaceStyle(Typeface.NORMAL);
					}
				}
			}
		}
	}
	
	private void setTypefaceStyle(int style){
		// In the layout editor the asset font is skipped and the default typeface stays.
		if (!isInEditMode()){
			super.setTypeface(FontUtils.getHelveticaFont(getContext(), style));
		}
	}
	
}
