/*
 * Callback that receives the latest RouteNavigationData when navigation values change.
 */
package it.brinotor.enm;

import it.brinotor.map.RouteNavigationData;

public interface OnRouteNavigationDataChanged {
    public void onDataChanged(RouteNavigationData dataValues);
}
