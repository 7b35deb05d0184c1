/*
 * Services a route details view needs from its host: the active leg, settings, context, strings,
 * layout inflater and display metrics, a start-from-GPS flag, intents and activity results,
 * easy-view toggling, sharing and finishing.
 */
package it.brinotor.enm.routedetails;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;

import it.brinotor.settings.SettingsData;

public interface RouteDetailsContainer {
	int getActiveLeg();
	SettingsData getSettings();
	Context getContext();
	String getResourceString(int resId);
	LayoutInflater getLayoutInflater();
	DisplayMetrics getDisplayMetrics();
	boolean getStartFromGpsStatus();
	void setStartFromGpsStatus(boolean startFromGps);
	Intent getNewIntent(Class<?> clazz);
	void startActivityForResult(Intent intent, int requestCode);
	void setEasyView(boolean isChecked);
	void share();
	void finishWithResult(int resultCode);
	void finish();
}
