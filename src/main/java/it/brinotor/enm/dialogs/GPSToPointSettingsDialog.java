/*
 * Lets the user choose which route values the target dialog shows and the distance unit, while
 * also displaying the same live values as its parent. ENMDialog's constructor calls initDialog
 * before this class's field initializers run, so those initializers then reset the check box
 * fields to null and dataToShow to an empty set. For that reason onCheckedChanged looks the check
 * boxes up again and reloads dataToShow from storage before saving. Checking a box adds its data
 * type to the set and saves it through mgr; the distance unit is stored and a location update is
 * forced.
 */
package it.brinotor.enm.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;

import it.brinotor.common.Utils;
import it.brinotor.enm.ENMDefines;
import it.brinotor.enm.ENMDefines.ROUTE_DATA_TYPE;
import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.resources.R;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

public class GPSToPointSettingsDialog extends GPSToPointBaseDialog implements CompoundButton.OnCheckedChangeListener {

	private CheckBox lgthRadioBtn = null;
	private CheckBox brgRadioBtn = null;
	private CheckBox etaRadioBtn = null;
	private CheckBox timeRadioBtn = null;
	private RadioGroup distanceUnitRadioGroup = null;

	/**
	 * Maps each check box id to a data type; length and time map to the end or waypoint variant.
	 * Built after the base constructor, when mgr is already set.
	 */
	private HashMap<Integer, ROUTE_DATA_TYPE> idToRouteDataType = new HashMap<Integer, ENMDefines.ROUTE_DATA_TYPE>() {
		{
			put(R.id.radioLgth, (mgr.isToTheEnd()? ENMDefines.ROUTE_DATA_TYPE.ROUTE_LGTH_TO_END : ENMDefines.ROUTE_DATA_TYPE.ROUTE_LGTH_TO_WAYPOINT));
			put(R.id.radioBRG, ENMDefines.ROUTE_DATA_TYPE.ROUTE_BRG);
			put(R.id.radioEta, ENMDefines.ROUTE_DATA_TYPE.ROUTE_ETA);
			put(R.id.radioTime, (mgr.isToTheEnd()? ENMDefines.ROUTE_DATA_TYPE.ROUTE_TIME_END: ENMDefines.ROUTE_DATA_TYPE.ROUTE_TIME_WAYPOINT));
		}
	};

	private Set<ROUTE_DATA_TYPE> dataToShow = new LinkedHashSet<ENMDefines.ROUTE_DATA_TYPE>();
	
	
	public GPSToPointSettingsDialog(boolean isToTheEnd, RouteNavigationData dataValues,
                                    Context context, NavigationDataDialogsListener navigationDataDialogsListener,
                                    ENMDialog parentDialog) {
        super(isToTheEnd,
            dataValues,
            context,
            navigationDataDialogsListener);
        // Set after the two-argument base constructor, so isChildDialog is true when this dialog
        // is dismissed: the listener's onPopupDismissed is not called and the parent's childDialog
        // is cleared.
        this.parentDialog = parentDialog;
	}

	@Override
    int getLayoutId() {
        return R.layout.enm_gps_to_point_settings_dialog;
    }

    @Override
    protected void initDialog() {

        super.initDialog();
        lgthRadioBtn = (CheckBox)view.findViewById(R.id.radioLgth);
		brgRadioBtn = (CheckBox)view.findViewById(R.id.radioBRG);
		etaRadioBtn = (CheckBox)view.findViewById(R.id.radioEta);
		timeRadioBtn = (CheckBox)view.findViewById(R.id.radioTime);

        if (Utils.isHDonTablet(context)) {
            lgthRadioBtn.setVisibility(View.GONE);
            brgRadioBtn.setVisibility(View.GONE);
            etaRadioBtn.setVisibility(View.GONE);
            timeRadioBtn.setVisibility(View.GONE);
        }

		distanceUnitRadioGroup = (RadioGroup) view.findViewById(R.id.distanceUnitRadioGroup);
		
		distanceUnitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Km, NM and Mi map to 1, 2 and 3; any other id stores 0.
				int distanceUnit = 0;
				
				switch(checkedId)
				{
				case R.id.distanceUnitKm: 
					distanceUnit = 1;
					break;
				case R.id.distanceUnitNM: 
					distanceUnit = 2;
					break;
				case R.id.distanceUnitMi: 
					distanceUnit = 3;
					break;
				default:break;
				}
				mgr.getStorage().updateDistanceUnits(distanceUnit);
				forceLocationUpdate();
			}
		});
        // Runs after the radio group listener is attached, so the initial check() fires it, which
        // re-stores the same unit and forces a location update.
        setInitialValues();
    }

	private void setInitialValues()
	{
        // in HD on tablet CheckBox are not visible, don't set CheckBox listeners and values
		if(!Utils.isHDonTablet(context)) {
			initDataToShow();
			checkRadioButtons();

			// Listeners are attached after checkRadioButtons so that applying the stored state
			// does not trigger a save.
			lgthRadioBtn.setOnCheckedChangeListener(this);
			etaRadioBtn.setOnCheckedChangeListener(this);
			brgRadioBtn.setOnCheckedChangeListener(this);
			timeRadioBtn.setOnCheckedChangeListener(this);
		}
		// Values other than 1, 2 or 3 leave the radio group unchecked.
		int distUnit = mgr.getStorage().getDistanceUnits();
		switch(distUnit)
		{
		case 1: 
			distanceUnitRadioGroup.check(R.id.distanceUnitKm);
			break;
		case 2:			
			distanceUnitRadioGroup.check(R.id.distanceUnitNM);
			break;
		case 3:
			distanceUnitRadioGroup.check(R.id.distanceUnitMi);
			break;
		default:break;
		}
	}

	private void initDataToShow()  {
		ROUTE_DATA_TYPE top = mgr.loadTopPosition();
		ROUTE_DATA_TYPE bottomLeft = mgr.loadBottomLeftPosition();
		ROUTE_DATA_TYPE bottomRight = mgr.loadBottomRightPosition();

		// Slots set to ROUTE_DONT_SHOW are skipped; insertion order is top, bottom left, bottom
		// right, and a type stored in two slots appears once.
		dataToShow = new LinkedHashSet<ENMDefines.ROUTE_DATA_TYPE>();

		if (top != ENMDefines.ROUTE_DATA_TYPE.ROUTE_DONT_SHOW) {
			dataToShow.add(top);
		}
		if (bottomLeft != ENMDefines.ROUTE_DATA_TYPE.ROUTE_DONT_SHOW) {
			dataToShow.add(bottomLeft);
		}
		if (bottomRight != ENMDefines.ROUTE_DATA_TYPE.ROUTE_DONT_SHOW) {
			dataToShow.add(bottomRight);
		}
	}

    /**
     * Adds or removes the data type of the given check box and saves the selection.
     * @param btnId changed check box id.
     */
	private void saveData(int btnId, boolean isChecked)  {

		if (isChecked) {
			dataToShow.add(idToRouteDataType.get(btnId));
		} else {
			dataToShow.remove(idToRouteDataType.get(btnId));
		}
		mgr.saveValues(dataToShow, navDataDialogsListener);
	}
	
	private void checkRadioButtons()
	{
		if(dataToShow.contains(ROUTE_DATA_TYPE.ROUTE_LGTH_TO_WAYPOINT) || 
				dataToShow.contains(ROUTE_DATA_TYPE.ROUTE_LGTH_TO_END)) {
			lgthRadioBtn.setChecked(true);
		} 

		if(dataToShow.contains(ROUTE_DATA_TYPE.ROUTE_ETA)) {
			etaRadioBtn.setChecked(true);
		}

		if(dataToShow.contains(ROUTE_DATA_TYPE.ROUTE_BRG)) {
			brgRadioBtn.setChecked(true);
		} 

		if(dataToShow.contains(ROUTE_DATA_TYPE.ROUTE_TIME_WAYPOINT) ||
				dataToShow.contains(ROUTE_DATA_TYPE.ROUTE_TIME_END)) {
			timeRadioBtn.setChecked(true);
		}
	}

    /**
     * Cannot deselect every radio button, if user deselect one radio button make it check again,
     * allowing only the deselect of another checked radio button.
     *
     * @param buttonView
     * @param isChecked
     */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		lgthRadioBtn = (CheckBox)view.findViewById(R.id.radioLgth);
		etaRadioBtn = (CheckBox)view.findViewById(R.id.radioEta);
		brgRadioBtn = (CheckBox)view.findViewById(R.id.radioBRG);
		timeRadioBtn = (CheckBox)view.findViewById(R.id.radioTime);

		initDataToShow();
		// Only three boxes count: length, time, and ETA when targeting the end or bearing when
		// targeting a waypoint. Example: targeting the end with only length checked, unchecking
		// length makes all three false, so length is checked again. That re-enters this method
		// with isChecked true and saves length.
		boolean isAtLeastOneRadioChecked = lgthRadioBtn.isChecked() 
				|| (mgr.isToTheEnd() ? etaRadioBtn.isChecked() : brgRadioBtn.isChecked())
				|| timeRadioBtn.isChecked();

		if (!isChecked && !isAtLeastOneRadioChecked) {
			// when there's no radio button checked put one in any case
			buttonView.setChecked(true);
		} else {
			// save the new selection
			saveData(buttonView.getId(), isChecked);
		}
	}


}
