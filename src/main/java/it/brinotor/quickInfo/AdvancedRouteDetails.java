/*
 * Hosts a RouteDetailsView for one stored route and serves as its RouteDetailsContainer: settings,
 * strings, metrics, the start-from-GPS flag, intents, sharing and closing all come back through
 * these methods. onCreate loads the route and leaves at once if it is missing. The active leg is
 * held both here and in the view, kept in step by setActiveLeg, and is returned with the route id
 * when the view asks to close.
 */
package it.brinotor.quickInfo;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.enm.routedetails.RouteDetailsContainer;
import it.brinotor.enm.routedetails.RouteDetailsView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

/**
 * The route details of the navigation module on a handset, as a screen of its own hosting a
 * RouteDetailsView (tablets show the same view in a side panel of the map, see
 * AdvancedRouteDetailsHdController). It shows the route "dbId" with the leg "activeleg" marked;
 * the view renames the route and closes with result 100 (routeId, activeLeg), Back to map closes
 * with 200.
 */
public class AdvancedRouteDetails extends TranslucentActivity implements RouteDetailsContainer {

	private static final String TAG = "AdvancedRouteDetails";

	/** Request code of the speed and consumption wheel the view opens. */
	private static final int SPEED_WHEEL_REQUEST = 102;

	/**
	 * The route given to the view; share reads and writes its name, and finishWithResult reads its
	 * dbId.
	 */
	private Route mRoute;
	private RouteDetailsView mRouteDetails;
	private int mActiveLeg;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The view draws its own bar with the back and share buttons.
		setNoTitleFeature();
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		// A missing id reads as -1 and a missing leg as 0.
		int dbId = b.getInt("dbId", -1);
		mActiveLeg = b.getInt("activeleg", 0);
		mRoute = Route.loadRoute(dbId, this);
		// Returning here leaves mRouteDetails null and no content view set; finish ends the screen
		// without showing anything.
		if (mRoute == null) {
			Log.e(TAG, "No route with id " + dbId);
			finish();
			return;
		}
		mRouteDetails = new RouteDetailsView(this, mRoute);
		setContentView(mRouteDetails);
	}

	/**
	 * Keeps the leg here, for finishWithResult, and in the view, which marks it.
	 */
	public void setActiveLeg(int leg) {
		mActiveLeg = leg;
		mRouteDetails.setActiveLeg(leg);
	}

	@Override
	public int getActiveLeg() {
		return mActiveLeg;
	}

	/**
	 * Back never calls the default handler, so only the view's own handling can close the screen.
	 */
	@Override
	public void onBackPressed() {
		// Back keeps a new name like the map button does; an empty or taken name keeps the screen.
		mRouteDetails.updateRouteName();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The wheel stored a new cruising speed (103) or fuel consumption (104).
		if (requestCode == SPEED_WHEEL_REQUEST && (resultCode == 103 || resultCode == 104)) {
			// Any other result from the wheel, or from any other request, leaves the view as it
			// is.
			mRouteDetails.updateRouteInfo();
			mRouteDetails.updateFooterInfo();
		}
	}

	/*
	 * RouteDetailsContainer
	 */

	@Override
	public SettingsData getSettings() {
		return SettingsData.getInstance(this);
	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public String getResourceString(int resId) {
		return getString(resId);
	}

	@Override
	public DisplayMetrics getDisplayMetrics() {
		return getResources().getDisplayMetrics();
	}

	@Override
	public boolean getStartFromGpsStatus() {
		// Reads the same preferences file that QuickInfoActivity reads for UGC_ON; the flag
		// defaults to false.
		return getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).getBoolean(
				RouteDetailsView.START_FROM_GPS, false);
	}

	@Override
	public void setStartFromGpsStatus(boolean startFromGps) {
		// commit writes to disk before returning.
		getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).edit()
				.putBoolean(RouteDetailsView.START_FROM_GPS, startFromGps).commit();
	}

	@Override
	public Intent getNewIntent(Class<?> clazz) {
		return new Intent(this, clazz);
	}

	/**
	 * The view has already stored the choice; the map applies it when it comes back. The waypoint
	 * pins, shared with the map, change size now as they do on the map's own switch.
	 */
	@Override
	public void setEasyView(boolean isChecked) {
		if (isChecked)
			WayPointViewModuleNavigation.increaseWPSize();
		else
			WayPointViewModuleNavigation.resetWPSize();
	}

	/**
	 * Shares the route as stored, so a name typed in the view is saved first; an empty or taken
	 * name is refused and nothing is shared.
	 */
	@Override
	public void share() {
		// The name is read from the view, not the route, because it may have been typed but not
		// yet stored.
		String newName = mRouteDetails.getRouteName();
		if (newName.length() == 0) {
			Utils.buildErrorForMessage(this, getString(R.string.error), getString(R.string.alert_insert_name)).show();
			return;
		}
		// An unchanged name skips the write, so sharing a route that is already stored does not
		// touch the database.
		if (!newName.equals(mRoute.getName())) {
			String originalName = mRoute.getName();
			mRoute.setName(newName);
			// Clearing temp makes the route a kept one when the new name is written.
			mRoute.temp = false;
			if (!mRoute.commitOnDb(this)) {
				// On failure the route gets its old name back, while the view keeps the typed one.
				mRoute.setName(originalName);
				Utils.buildErrorForMessage(this, getString(R.string.error), getString(R.string.alert_route_already_exist)).show();
				return;
			}
		}
		Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
		Bundle b = new Bundle();
		b.putInt("dbId", mRoute.dbId);
		b.putInt("ActivityId", ShareActivity.SHARE_ROUTE);
		intent.putExtras(b);
		startActivity(intent);
	}

	@Override
	public void finishWithResult(int resultCode) {
		// Example: closing with 100 on route 7 at leg 2 returns routeId 7 and activeLeg 2 in the
		// extras.
		Intent data = new Intent();
		Bundle b = new Bundle();
		b.putInt("routeId", mRoute.dbId);
		b.putInt("activeLeg", mActiveLeg);
		data.putExtras(b);
		setResult(resultCode, data);
		finish();
	}
}
