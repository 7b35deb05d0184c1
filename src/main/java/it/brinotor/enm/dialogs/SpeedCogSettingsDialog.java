/*
 * Settings dialog for choosing whether the middle box shows speed or course over ground, and which
 * speed unit to use. initDialog finds the radio controls, attaches listeners, then loads the saved
 * choices through the speed manager from NavigationDataStorage. Each later change is saved at
 * once, and a unit change also forces a location update. On an HD tablet the speed/COG buttons are
 * hidden and are never wired or initialised.
 */
package it.brinotor.enm.dialogs;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.brinotor.common.Utils;
import it.brinotor.enm.ENMDefines;
import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.enm.NavigationDataStorage;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.resources.R;

public class SpeedCogSettingsDialog extends SpeedCogBaseDialog implements
		CompoundButton.OnCheckedChangeListener {
	
	private NavigationDataStorage.SpeedDialogManager mgr;
	private RadioButton speedRadioButton = null;
	private RadioButton cogRadioButton = null;
	private RadioGroup speedUnitRadioGroup = null;

	public SpeedCogSettingsDialog(RouteNavigationData dataValues, Context context,
			NavigationDataDialogsListener onRouteConsoleConfChanged, ENMDialog parentDialog) {
		super(dataValues, context, onRouteConsoleConfChanged);
		this.parentDialog = parentDialog;
	}

	@Override
	int getLayoutId() {
		return R.layout.enm_speedcog_settings_dialog;
	}

	@Override
	protected void initDialog() {
		super.initDialog();
		// mgr must be built before any listener can fire, because both listeners and
		// setInitialValues go through it.
		mgr = new NavigationDataStorage (getContext()).buildSpeedMgr();
		
		speedRadioButton = (RadioButton) view.findViewById(R.id.radioSpeed);
		cogRadioButton = (RadioButton) view.findViewById(R.id.radioCog);
		speedUnitRadioGroup = (RadioGroup) view.findViewById(R.id.speedUnitRadioGroup);

		if(Utils.isHDonTablet(context)){
			speedRadioButton.setVisibility(View.GONE);
			cogRadioButton.setVisibility(View.GONE);
		} else {
			speedRadioButton.setOnCheckedChangeListener(this);
			cogRadioButton.setOnCheckedChangeListener(this);
		}
		speedUnitRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// 1 = km/h, 2 = knots, 3 = mph
				int unit = 0;
				switch (checkedId){
					case R.id.speedUnitKmH:
						unit = 1;
						break;
					case R.id.speedUnitKts:
						unit = 2;
						break;
					case R.id.speedUnitMph:
						unit = 3;
						break;
				}
				mgr.getStorage().updateDistanceUnits(unit);
				forceLocationUpdate();
			}
		});
		// This runs after the listeners are attached, so checking a button whose state differs
		// from the layout also fires its listener and writes the value back to storage.
		setInitialValues();
	}
	
	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {	
		ENMDefines.ROUTE_DATA_TYPE selection;
		speedRadioButton = (RadioButton) view.findViewById(R.id.radioSpeed);
		cogRadioButton = (RadioButton) view.findViewById(R.id.radioCog);
		// setChecked on the other button fires this listener again whenever that button's state
		// changes, so the nested call saves first and this outer call's save, for the button
		// actually touched, comes last.
		if (button.getId() == speedRadioButton.getId()) {
			selection = ENMDefines.ROUTE_DATA_TYPE.ROUTE_SPEED;
			speedRadioButton.setChecked(isChecked);
			cogRadioButton.setChecked(!isChecked);
		} else {
			selection = ENMDefines.ROUTE_DATA_TYPE.ROUTE_COG;
			cogRadioButton.setChecked(isChecked);
			speedRadioButton.setChecked(!isChecked);
		}
		mgr.saveMiddleBox(selection, navDataDialogsListener);
	}
	
	private void setInitialValues() {
		speedUnitTextView.setText(mgr.getStorage().getSpeedUnits());
		if (!Utils.isHDonTablet(context)) {
			boolean enmShowSpeed = (ENMDefines.ROUTE_DATA_TYPE.ROUTE_SPEED == mgr.loadMiddleBox());
			speedRadioButton.setChecked(enmShowSpeed);
			cogRadioButton.setChecked(!enmShowSpeed);
		}
		int distUnit = mgr.getStorage().getDistanceUnits();
		// Stored units 1, 2 and 3 map to km/h, knots and mph, matching the listener above; any
		// other value leaves the group as the layout set it.
		switch (distUnit) {
		case 1:
			speedUnitRadioGroup.check(R.id.speedUnitKmH);
			break;
		case 2:
			speedUnitRadioGroup.check(R.id.speedUnitKts);
			break;
		case 3:
			speedUnitRadioGroup.check(R.id.speedUnitMph);
			break;
		}
	}

}
