/*
 * Shows or hides the speed readout in a layout group, splitting the converted speed into whole and
 * decimal parts held in two text views plus a unit label. setSpeedLabel must be called first to
 * supply the group; it resets the cached child views and shows zeros. updateSpeed then decides
 * visibility and text on each call.
 */
package it.brinotor.map;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.enm.EditRouteController;
import it.brinotor.enm.RouteNavigationConsoleView;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.util.Locale;

public class NOverlaySpeedMgr  {
	
	private boolean mShowSpeed = false;

	private LinearLayout speedText;
	private TextView bigNumber;
	private TextView littleNumber;
	private TextView speedUnit;
	public NOverlaySpeedMgr(){
		super();
	}
	/**
	 * The speed is treated as meters per second, since the default branch multiplies by 3.6 to get
	 * km/h.
	 */
	public void updateSpeed(float speed, boolean routeInConsole, EditRouteController mEditRouteController, RouteNavigationConsoleView mRouteNavigationConsole,
			boolean isMainScreen, SettingsData settings) 	{
		boolean mShowSpeedTextOnly = mShowSpeed;
		// don't update speed if we are editing the edit route (we display the routing info).
		if(speedText != null ){
			boolean howToShowIt = false;
			
			// The readout stays off while a route is being edited or the navigation console is
			// visible, because that space shows routing info.
			if(	(mEditRouteController == null || !mEditRouteController.isRouteInEditMode()) &&
				(mRouteNavigationConsole == null || mRouteNavigationConsole.getVisibility() != View.VISIBLE)){
					howToShowIt = true;
			}
			
			// Speeds at or below 0.56 or at or above 97 hide the readout, as does being off the
			// main screen.
			if (mShowSpeedTextOnly
					&& speed > 0.56f
					&& speed < (100-3)
					&& isMainScreen
					&& howToShowIt) {
				float tspeed;
				
				switch(settings.distanceUnits){
					case 2:
					{
						// knot
						tspeed = (float) (speed * 1.9435611405359934);
						break;
					}
					case 3:
					{
						// mph
						tspeed = (float) (speed * 2.237408231974978);
						break;
					}
					default:
					{
						// km/h
						tspeed = (float) (speed * 3.6);
						break;
					}
				}
				speedText.setVisibility(View.VISIBLE);
				// Locale.US forces a '.' separator so the split always works; e.g. 5 m/s in km/h
				// is 18.0, formatted "18.0", giving "18" and "0".
				String[] value = String.format(Locale.US, "%3.1f", tspeed).split("\\.");
				String bignumber = "0";
				String littlenumber = "0";
				
				int components = value.length;
				if(components >= 1)
					bignumber = value[0];
				if(components >= 2)
					littlenumber = value[1];
				// Child views are looked up once and cached until setSpeedLabel switches to a
				// different group.
				if(bigNumber == null)
					bigNumber = ((TextView)speedText.findViewById(R.id.bignumber));
				bigNumber.setText(bignumber);
				if(littleNumber == null)
					littleNumber = ((TextView)speedText.findViewById(R.id.littlenumber));
				littleNumber.setText(littlenumber);
				if(speedUnit == null)
					speedUnit = ((TextView)speedText.findViewById(R.id.speedunit));
				speedUnit.setText(settings.getSpeedUnits());
			}
			 else {
				speedText.setVisibility(View.GONE);
			}
		}
	}
	/**
	 * Reads units from a freshly built settings object; needs speedText to be set when no unit
	 * view is cached yet, or the lookup fails.
	 */
	public void refreshSkiSpeedUnit() {
		SettingsData settings = new SettingsData("Marine_EuropeHD");
		if(speedUnit == null)
			speedUnit = ((TextView)speedText.findViewById(R.id.speedunit));
		if(speedUnit!=null)
			speedUnit.setText(settings.getSpeedUnits());	}
	public void setSpeedLabel(LinearLayout speedGroup, boolean mainScreen) {
		// Cached children belong to the old group, so they are dropped and found again in the new
		// one.
		if (speedGroup != speedText) {
			bigNumber = null;
			littleNumber = null;
			speedUnit = null;
		}
		speedText = speedGroup;
		mShowSpeed = mainScreen;
		initSpeedLabel();
	}
	/**
	 * Hides the group and resets it to 0.0 with the current unit; does nothing when no group is
	 * set.
	 */
	protected void initSpeedLabel(){
		if(speedText != null ){
			speedText.setVisibility(View.GONE);
			String bignumber = "0";
			String littlenumber = "0";
			SettingsData settings = SettingsData.getInstance(null);
			if(bigNumber == null)
				bigNumber = ((TextView)this.speedText.findViewById(R.id.bignumber));
			bigNumber.setText(bignumber);
			if(littleNumber == null)
				littleNumber = ((TextView)this.speedText.findViewById(R.id.littlenumber));
			littleNumber.setText(littlenumber);
			if(speedUnit == null)
				speedUnit = ((TextView)this.speedText.findViewById(R.id.speedunit));
			speedUnit.setText(settings.getSpeedUnits());
		}
	}
	/**
	 * Requires a group set by setSpeedLabel.
	 */
	public void hideSpeedText() {
		speedText.setVisibility(View.GONE);
	}
}
