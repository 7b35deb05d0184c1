/*
 * A ScrollView that can be locked: while editmode is true, both its touch handling and its touch
 * interception return false, so it neither scrolls nor takes touches from its children.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class MyInfoScrollView extends ScrollView {
	
	private boolean editmode;

	public MyInfoScrollView(Context context, AttributeSet attr){
		super(context, attr);
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if(!editmode){
			return super.onTouchEvent(ev);
		}else{
			return false;
		}
		
	}
	
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if(!editmode){
			return super.onInterceptTouchEvent(ev);
		}else{
			return false;
		}
	}
	
	public void setEditmode(boolean editmode) {
		this.editmode = editmode;
	}
	
	public boolean isEditmode(){
		return editmode;
	}

}
