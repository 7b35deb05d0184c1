/*
 * Relative layout that, after setRouteConsoleLayout, places itself once during the next layout
 * pass, widening to its larger side and shifting by the console offset.
 */
package it.brinotor;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RelativeLayout;

public class HCSRelativeLayout extends RelativeLayout {

	private int consoleOffset;
	boolean comingFromRotation = false;
	
	public HCSRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b) {
		if (comingFromRotation) {
			int h = b - t;
            int w = r - l;
            int wi = w > h ? w : h;
            
            Log.d("HCSRelativeLayout", "h " + h + " w " + w + " wi " + wi);
            
			// Cleared before layout() so that any onLayout call it triggers takes the normal path.
			// For example, bounds 0,0,800,480 with offset -50 become 0,-50,800,480, and offset 30
			// gives 0,0,800,510.
			comingFromRotation = false;
			layout(0, consoleOffset < 0?t + consoleOffset : t, wi, consoleOffset >= 0?b + consoleOffset : b);
		} else 
			super.onLayout(changed, l, t, r, b);
	}
	
	public void setRouteConsoleLayout(int offset) {
		consoleOffset = offset;
		comingFromRotation = true;
	}

}
