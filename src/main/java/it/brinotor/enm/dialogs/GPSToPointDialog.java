/*
 * Main route-target dialog: on top of the base labels it wires a settings button that opens a
 * GPSToPointSettingsDialog as its child, and an info button that starts a route details activity.
 * dataValues is stored only after the base constructor returns, but the listeners read it at click
 * time, so it is set by then.
 */
package it.brinotor.enm.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import it.brinotor.common.Utils;
import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.RouteDetailsActivity;
import it.brinotor.resources.R;

public class GPSToPointDialog extends GPSToPointBaseDialog  {



	private RouteNavigationData dataValues;
	
	private Button infoButton = null;
	private Button shareButton = null;
	private Button settingsButton = null;
	
	
	public GPSToPointDialog(boolean isToTheEnd, RouteNavigationData dataValues,
                            Context context, NavigationDataDialogsListener navigationDataDialogsListener) {
        super(isToTheEnd,
            dataValues,
            context,
            navigationDataDialogsListener);
        this.dataValues = dataValues;
	}
	

    @Override
    int getLayoutId() {
        return R.layout.enm_gps_to_point_dialog;
    }

    @Override
    void initDialog() {
        super.initDialog();

        infoButton = (Button) view.findViewById(R.id.enmInfoBtn);
        shareButton = (Button) view.findViewById(R.id.enmShareBtn);
        settingsButton = (Button) view.findViewById(R.id.enmSettingsBtn);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // A new settings dialog is built only when none exists or the previous one is no
                // longer showing. It receives the dataValues snapshot from construction, and later
                // updates reach it through onDataChanged forwarding.
                if(childDialog == null || !childDialog.isShowing()) {
                    childDialog = new GPSToPointSettingsDialog(mgr.isToTheEnd(),
                            dataValues,
                            context,
                            navDataDialogsListener,
                            getDialog());
                    childDialog.show();
                }
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                Intent intent;
                final boolean isNavModuleAvailable = Utils.isNavigationModuleAvailable(context);
                // The advanced details screen is used when the navigation module is available.
                // Either way the route is passed as the "dbId" extra, which is 0 unless
                // setCurrentRouteId was called.
                if (isNavModuleAvailable) {
                    intent = new Intent(context, AdvancedRouteDetails.class);
                } else {
                    intent = new Intent(context, RouteDetailsActivity.class);
                }

                Bundle bundle = new Bundle();
                bundle.putInt("dbId", currentRouteId);
                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
    }
}
