/*
 * Callback for navigation-data dialogs: an updated position-to-data-type layout, or dismissal.
 */
package it.brinotor.enm;

import java.util.HashMap;

public interface NavigationDataDialogsListener {
	public void onConfigurationChanged(HashMap<RouteNavigationConsoleView.DATA_POSITION, ENMDefines.ROUTE_DATA_TYPE> configuration);
	public void onPopupDismissed();
}
