/*
 * A plain route picker that keeps cursor order and makes every row editable on each resume. A tap
 * returns that route's id to the caller at once, with no confirmation.
 */
package it.brinotor.digitalSearch.route;

import android.view.View;
import android.widget.ListView;

import it.brinotor.common.GeoItems;
import it.brinotor.common.Route;

import java.util.Vector;

public class RouteSearch extends AbstractRouteSearch {

	@Override
	public void onResume() {
		super.onResume();
		adapter.setAllEditable();
	}
	
	@Override
	protected void addRouteToList(Vector<GeoItems> v, Route route) {
		v.add(route);
	}
	

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Route tmp = (Route)adapter.getItem(position);
		switchRouteById(tmp.dbId);
	}
}
