/*
 * Shows speed, speed unit and course over ground from RouteNavigationData, for dialogs laid out
 * like the speed/COG dialog. The constructor binds the views through initDialog, which subclasses
 * extend, and fills them once with onDataChanged. Later updates come through onDataChanged, which
 * first forwards to any open child.
 */
package it.brinotor.enm.dialogs;

import android.content.Context;
import android.util.TypedValue;
import android.widget.TextView;

import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.enm.NavigationDataValuesFormatter;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.resources.R;

/**
 *  Base class for the enm dialogs based on the schema of the SpeedCog dialog.
 * 
 */
public abstract class SpeedCogBaseDialog extends ENMDialog {

    protected TextView speedTextView = null;
    protected TextView speedUnitTextView = null;
    protected TextView cogTextView = null;

	/**
	 * Builds the Dialog based on the context passed.
	 * 
	 * @param dataValues
	 * @param context
	 */
	public SpeedCogBaseDialog(RouteNavigationData dataValues,  Context context,
                              NavigationDataDialogsListener navDataDialogsListener) {
        super(context, navDataDialogsListener);

        initDialog();
        onDataChanged(dataValues);
	}


    @Override
    protected void initDialog() {

        speedTextView = (TextView)view.findViewById(R.id.enmSpeed);
        speedUnitTextView = (TextView)view.findViewById(R.id.enmSpeedUnit);
        float s = speedTextView.getTextSize();
        // The unit label is 40% of the speed text size in pixels, e.g. 50 px speed text gives a 20
        // px unit.
        speedUnitTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float)(s*0.4));
        cogTextView = (TextView)view.findViewById(R.id.cogTextView);
    }

	@Override
	public void onDataChanged(RouteNavigationData dataValues) {

        super.onDataChanged(dataValues);
        // Binds the views on demand if data arrives while speedTextView is still null.
        if (speedTextView == null) {
            initDialog();
        }

		Float speed = dataValues.getSpeed();
		if (speed != null){
			speedTextView.setText(NavigationDataValuesFormatter.formatSpeed(speed));
		}
		else{
			// A null speed shows "--" for both labels, but a non-null unit string below still
			// replaces the unit dash.
			speedTextView.setText("--");
			speedUnitTextView.setText("--");
		}

		String speedUnits = dataValues.getSpeedUnits();
		if (speedUnits != null){
			speedUnitTextView.setText(" " + speedUnits);
		}
		cogTextView.setText(NavigationDataValuesFormatter.formatBrgEnmDialog(dataValues.getCog()));
	}


}
