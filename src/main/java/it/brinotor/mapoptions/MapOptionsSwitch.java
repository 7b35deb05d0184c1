/*
 * Inflates a row holding a title, an optional icon and a CheckBox toggle, with the title and icon
 * taken from styled attributes. Callers read or listen to the toggle through getSwitch.
 */
package it.brinotor.mapoptions;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.resources.R;

public class MapOptionsSwitch extends LinearLayout {

	private TextView title;
	private ImageView icon;
	private TextView mMaxText;
	private CheckBox mapSwitch;
	
	public MapOptionsSwitch(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		//load pref attributes
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MapOptionsSwitch, 0, 0);
		// Attribute index 0 is the title and index 1 the icon. The icon keeps its layout
		// background when no drawable is given.
		String titleText = a.getString(0);
		Drawable drawable = a.getDrawable(1);
		a.recycle();
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.map_options_switch, this, true);
        
        title = (TextView) findViewById(R.id.map_options_switch_text);
        title.setText(titleText);
        
        icon = (ImageView) findViewById(R.id.map_options_switch_icon);
        if(drawable != null) icon.setBackgroundDrawable(drawable);
        
        mapSwitch = (CheckBox) findViewById(R.id.map_options_switch);
        
	}
	
	public void setSwitchValue(boolean val) {
		// CheckBox.setChecked notifies any checked-change listener attached through getSwitch when
		// the state changes, so setting the value in code also fires that listener.
		mapSwitch.setChecked(val);
	}
	
	public CheckBox getSwitch() {
		return mapSwitch;
	}

}
