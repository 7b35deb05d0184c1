/*
 * Lifecycle and update calls a route details panel accepts; isNoOp reports whether the
 * implementation does anything.
 */
package it.brinotor.enm.routedetails;

import android.content.res.Configuration;

import it.brinotor.common.Route;

public interface RouteDetailsController {
	void startUI();
	void showUI();
	void addUIToContainer();
	void hideUI();
	void setRoute(Route route);
	void configurationChanged(Configuration newConfig);
	void updateRouteDetailsFooter();
	boolean isNoOp();
}
