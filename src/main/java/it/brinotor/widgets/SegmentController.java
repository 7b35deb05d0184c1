/*
 * A RadioGroup laid out as a centered horizontal row, whose setEnabled also enables or disables
 * every direct child because RadioGroup alone does not pass the flag on to its buttons.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioGroup;

public class SegmentController extends RadioGroup {

	public SegmentController(Context context, AttributeSet attrs) {
		super(context, attrs);
		initGroup();
	}

	public SegmentController(Context context) {
		super(context);
		initGroup();
	}

	private void initGroup(){
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		int childrenNo = getChildCount();
		for (int i = 0 ; i < childrenNo ; i++){
			getChildAt(i).setEnabled(enabled);
		}
	}
	
}
