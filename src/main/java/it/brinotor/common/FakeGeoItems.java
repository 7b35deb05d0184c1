/*
 * A route item whose serialized extended info is always one fixed string, whatever its state.
 */
package it.brinotor.common;

import it.brinotor.geoViews.WayPointView;

import java.util.Vector;

public class FakeGeoItems extends Route {
	private String name;
	private Vector<WayPoint> points;
	private float lastSegmentDistance;
	public boolean editing, temp;
	private float totDistance;
	private Vector<WayPointView> wpV;
	
	public FakeGeoItems(int mapId) {
		super(mapId);
	}
	

	@Override
	protected int getType() {
		// Same value as Types.ROUTE.
		return 2;
	}

	@Override
	protected String serialize() {
		// commitOnDb stores this text in the extended-info column.
		return "0|1139209|5414452|1139216|5414747|1139384|5414788|1139428|5414490|1139497|5414352|1139329|5414255";
	}
}
