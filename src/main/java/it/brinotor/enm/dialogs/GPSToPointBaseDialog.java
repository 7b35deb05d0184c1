/*
 * Shows the distance, ETA, bearing and remaining time for a route target, plus the active waypoint
 * number for waypoint targets. The target is either the route end or the next waypoint, depending
 * on isToTheEnd. The constructor runs the ENMDialog setup, which inflates the subclass layout into
 * view. It then builds the settings manager and the formatters, binds the views in initDialog and
 * fills them once through onDataChanged. Later updates arrive through onDataChanged, which first
 * forwards the data to any open child dialog and then rewrites the labels.
 */
package it.brinotor.enm.dialogs;

import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.enm.NavigationDataStorage;
import it.brinotor.enm.NavigationDataValuesFormatter;
import it.brinotor.formatter.LengthFormatter;
import it.brinotor.formatter.LongDurationFormatter;
import it.brinotor.formatter.TimeFormatter;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.resources.R;

/**
 * Base class for 'compass-like' dialogs used to show data of the route.
 * 
 */

public abstract class GPSToPointBaseDialog extends ENMDialog {

    protected NavigationDataStorage.SettingsDialogManager mgr;
    protected TextView lengthTextView;
    protected TextView etaTextView;
    protected TextView brgTextView;
    protected TextView timeTextView;
    protected Button waypointNumber;
    private final LongDurationFormatter durationFormatter;
    private final TimeFormatter timeFormatter;
    private final LengthFormatter lengthFormatter;

    public GPSToPointBaseDialog(boolean isToTheEnd, RouteNavigationData dataValues, Context context, NavigationDataDialogsListener navigationDataDialogsListener ) {
        super(context, navigationDataDialogsListener);
        // Built before initDialog because initDialog calls mgr.initDialog(this); subclass field
        // initializers, which run only after this constructor returns, can also read mgr.
        mgr = new NavigationDataStorage(getContext()).buildToPointMgr(isToTheEnd);
        durationFormatter = new LongDurationFormatter();
        timeFormatter = new TimeFormatter(context);
        lengthFormatter = new LengthFormatter();
        initDialog();
        onDataChanged(dataValues);

    }


    @Override
    public void onDataChanged(RouteNavigationData dataValues) {
        super.onDataChanged(dataValues);

        // A null distance is shown as the literal "0" with no unit.
        Float lgth = mgr.getDistance(dataValues);
        if (lgth != null) {
            lengthTextView.setText(lengthFormatter.formatLength(lgth, dataValues.getDistanceUnits()));
        } else {
            lengthTextView.setText("0");
        }

        etaTextView.setText(timeFormatter.formatTime(dataValues.getRouteETA()));
        brgTextView.setText(NavigationDataValuesFormatter.formatBrgEnmDialog(dataValues.getBrg()));
        Float time = mgr.getTime(dataValues);
        timeTextView.setText(durationFormatter.getFormattedLongTimeString(time));

        // Only waypoint targets show a number; when the active waypoint is null the button keeps
        // its previous text.
        if (!mgr.isToTheEnd()) {
            Integer waypointNum = dataValues.getActiveWaypoint();
            if (waypointNum != null) {
                waypointNumber.setText(waypointNum + "");
            }
        }
    }

    @Override
    void initDialog() {
        mgr.initDialog(this);
        lengthTextView = (TextView) view.findViewById(R.id.enmLength);
        etaTextView = (TextView) view.findViewById(R.id.enmEta);
        brgTextView = (TextView) view.findViewById(R.id.enmBrg);
        timeTextView = (TextView) view.findViewById(R.id.enmTime);
        waypointNumber = (Button) view.findViewById(R.id.gps_to_waypoint_image_left_waypoint);
    }
}
