/*
 * Speed and COG dialog with info, share and settings buttons bound in initDialog. Settings opens a
 * SpeedCogSettingsDialog as this dialog's child, info starts a route details activity for
 * currentRouteId, and share shows a short toast. The buttons are bound while the base constructor
 * runs; this class's field initializers then reset the button fields to null, but the listeners
 * stay attached.
 */
package it.brinotor.enm.dialogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import it.brinotor.common.Utils;
import it.brinotor.enm.NavigationDataDialogsListener;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.RouteDetailsActivity;
import it.brinotor.resources.R;

/**
 * Dialog showing Speed and Cog.
 * 
 */

public class SpeedCogDialog extends SpeedCogBaseDialog{


	private RouteNavigationData dataValues;
	
	private Button infoButton = null;
	private Button shareButton = null;
	private Button settingsButton = null;

	
	public SpeedCogDialog(RouteNavigationData dataValues, Context context,
                          NavigationDataDialogsListener navDataDialogsListener){
        super(dataValues, context, navDataDialogsListener);
		this.dataValues = dataValues;
	}


	@Override
	protected int getLayoutId() {

		return R.layout.enm_speedcog_dialog;
	}


    @Override
    protected void initDialog() {
        super.initDialog();

        infoButton = (Button)view.findViewById(R.id.enmSpeedcogInfoBtn);
		shareButton = (Button)view.findViewById(R.id.enmSpeedcogShareBtn);
		settingsButton = (Button)view.findViewById(R.id.enmSpeedcogSettingsBtn);

        settingsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Opens a new settings dialog only when none exists or the previous one is not
                // showing, and passes this dialog as parent. dataValues is the construction-time
                // snapshot, read at click time after the constructor has stored it.
                if (childDialog == null || !childDialog.isShowing()) {
                    childDialog = new SpeedCogSettingsDialog (dataValues, context, navDataDialogsListener, getDialog());
                    childDialog.show();
                }
            }
        });

        infoButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                Intent intent;
                final boolean isNavModuleAvailable = Utils.isNavigationModuleAvailable(context);
                // Chooses the advanced details activity when the navigation module is available,
                // else the basic one; both receive the route id as the "dbId" extra.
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

        shareButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {

                Toast.makeText(context, "TODO", Toast.LENGTH_SHORT).show();
            }
        });

    }


}
