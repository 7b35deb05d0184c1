/*
 * Opens the route details screen for one route, passing its id as "dbId". It uses request code 5,
 * so the result returns to AbstractRouteSearch.onActivityResult, which handles result codes 100
 * and 101.
 */
package it.brinotor.digitalSearch.route;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import it.brinotor.quickInfo.AdvancedRouteDetails;

class RouteDetailsButtonOnClickListener implements View.OnClickListener{
	
	private final int routeId;
	private final Activity activity;

	public RouteDetailsButtonOnClickListener(int routeId, Activity activity) {
		this.routeId=routeId;
		this.activity=activity;
	}

	@Override
	public void onClick(View v) {
		Intent i = new Intent(activity, AdvancedRouteDetails.class);
		Bundle qiBundle = new Bundle();
		qiBundle.putInt("dbId", routeId);
		i.putExtras(qiBundle);
		activity.startActivityForResult(i, 5);
		
	}

}
