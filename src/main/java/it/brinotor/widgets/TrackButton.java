/*
 * Button with three track states, each pairing a label with a background. setTrackState applies
 * them, and the selected flag is derived from the state rather than stored separately.
 */
package it.brinotor.widgets;

import android.content.Context;
import android.util.AttributeSet;

import it.brinotor.resources.R;

public class TrackButton extends HelveticaButton {
	public final static int NORMAL = 0;
	public final static int SELECTED = 1;
	public final static int ACTIVE = 2;
	/**
	 * Starts at -1 so that the first setTrackState(NORMAL) in each constructor differs and applies
	 * the resources.
	 */
	private int state = -1;
	
	public TrackButton(Context context) {
		super(context);
		setTrackState(NORMAL);
	}

	public TrackButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setTrackState(NORMAL);
	}

	public TrackButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setTrackState(NORMAL);
	}

	public int getRouteState() {
		return state;
	}

	@Override
	public boolean isSelected() {
		return state==SELECTED || state==ACTIVE;
	}

	@Override
	public void setSelected(boolean selected) {
		// Can only reach NORMAL or SELECTED, so setSelected(false) also drops ACTIVE back to
		// NORMAL.
		if(selected)setTrackState(SELECTED);
		else setTrackState(NORMAL);
	}

	public boolean isActiveHCS() {
		return state==ACTIVE;
	}

	public void setTrackState(int state) {
		// Repeating the current state does nothing. Codes other than 0, 1 and 2 are stored without
		// changing the label or background.
		if (this.state != state){
			this.state = state;
			switch(state){
				case NORMAL:
					setBackgroundResource(R.drawable.ui_track_button);
					setText(R.string.mainmenu_trackstart);
					break;
				case SELECTED:
					setText(R.string.mainmenu_trackstart);
					setBackgroundResource(R.drawable.ui_track_button_on);
					break;
				case ACTIVE:
					setText(R.string.mainmenu_trackstop);
					setBackgroundResource(R.drawable.ui_track_button_on_active);
					break;
			}
		}
	}
	
}
