/*
 * Handset variant of the route details controller that does nothing: each interface method has an
 * empty body or returns null, false or 0, and the constructor ignores its arguments.
 */
package it.brinotor.enm.routedetails;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;

import it.brinotor.common.Route;
import it.brinotor.enm.OnEasyViewChangeListener;
import it.brinotor.map.NMainView;
import it.brinotor.settings.SettingsData;

public final class AdvancedRouteDetailsHandsetController implements RouteDetailsContainer, RouteDetailsController {

	/**
	 * The arguments are not stored, so this controller holds no view, route or listener.
	 */
	public AdvancedRouteDetailsHandsetController(Activity activity,
			OnEasyViewChangeListener onEasyViewChangeListener, Route route) {
	}

	@Override public void startUI() {}

	@Override public void showUI() {}

	@Override public void hideUI() {}

	@Override public void setRoute(Route route) {}

	public NMainView getChangeWPListener() { return null; }

	/**
	 * Returns leg 0, whereas the HD controller returns -1.
	 */
	@Override public int getActiveLeg() { return 0; }

	/**
	 * This is the one method whose answer sets this controller apart; true marks it as having no
	 * panel.
	 */
	@Override public boolean isNoOp() { return true; 	}

	@Override public void addUIToContainer() {}

	@Override public void configurationChanged(Configuration newConfig) {}

	public void setActiveLeg(int leg) {}

	@Override public void updateRouteDetailsFooter() {}

	/**
	 * This and the other getters return null here, so code written against RouteDetailsContainer
	 * must not dereference their results when given this controller.
	 */
	@Override public Context getContext() { return null; }

	@Override public LayoutInflater getLayoutInflater() { return null; }

	@Override public DisplayMetrics getDisplayMetrics() { return null; }

	@Override public String getResourceString(int id) { return null; }

	@Override public boolean getStartFromGpsStatus() { 	return false; }

	@Override public void setStartFromGpsStatus(boolean startFromGps) {}

	@Override public void setEasyView(boolean isChecked) {}

	@Override public void finishWithResult(int resultCode) {}

	@Override public Intent getNewIntent(Class<?> intentClass) { return null; }

	@Override public SettingsData getSettings() { return null; }

	@Override public void finish() {	}

	@Override public void startActivityForResult(Intent intent, int requestCode) {}

	@Override public void share() {}

}
