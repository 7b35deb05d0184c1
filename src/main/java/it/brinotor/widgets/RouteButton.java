/*
 * A route button with three states, normal, selected and active, each with its own background.
 * isSelected treats both selected and active as selected, while setSelected only switches between
 * normal and selected.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.util.AttributeSet;

import it.brinotor.resources.R;

public class RouteButton extends HelveticaButton {
	
	public static final int NORMAL = 0;
	public static final int SELECTED = 1;
	public static final int ACTIVE = 2;
	
	/**
	 * Starts at -1 so the constructors' setRouteState(NORMAL) passes the change check and applies
	 * the first background.
	 */
	private int state = -1;
	
	public RouteButton(Context context) {
		super(context);
		setRouteState(NORMAL);
	}
	
	public RouteButton(Context context,AttributeSet attrs){
		super(context,attrs);
		setRouteState(NORMAL);
	}
	
	public RouteButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setRouteState(NORMAL);
	}
	
	public int getRouteState(){
		return state;
	}

	public boolean isActiveHCS(){
		return state == ACTIVE;
	}
	
	@Override
	public boolean isSelected() {
		return state == SELECTED || state == ACTIVE; 
	}

	@Override
	public void setSelected(boolean selected) {
		if (selected)
			setRouteState(SELECTED);
		else
			setRouteState(NORMAL);
	}
	

	public void setRouteState(int state){
		if (this.state != state){
			this.state = state;
			switch (state){
			case ACTIVE:
				setBackgroundResource(R.drawable.ui_route_button_on_active);
				break;
			case SELECTED:
				setBackgroundResource(R.drawable.ui_route_button_on);
				break;
			case NORMAL:
				setBackgroundResource(R.drawable.ui_route_button);
				break;
			}
			
			// setBackgroundResource can replace the padding with the drawable's own, so padding is
			// set again afterwards at 10dp left, 5dp top and bottom and 15dp right, e.g. 20, 10
			// and 30 px at density 2.
			float d = getResources().getDisplayMetrics().density;
			int left = (int)(10*d);
			int topbottom = (int)(5*d);
			int right = (int)(15*d);
			setPadding(left, topbottom, right, topbottom);
		}
	}
	
}
