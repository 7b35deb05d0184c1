/*
 * Holds native route-following state. A route is given as points, and a target waypoint is chosen
 * by index or by nearness to a position. updateRouteNavigationData then feeds in the ship's
 * position plus sog and cog. The getters expose derived values such as VMG, cross-track distance,
 * and distances and times to the active and last waypoints.
 */
package galberio.navigationfeatures;

import java.io.FileWriter;
import java.util.Vector;

import galberio.NativeObject;
import galberio.NavGeoPoint;

public class NavigationData extends NativeObject {
	/**
	 * Proximity time in seconds used by the no-argument constructor; the other constructor takes
	 * its own value.
	 */
	public static final int DEFAULT_PROXIMITY_TIME =25;
	public static final int PREV_TO_ACTIVE_WAYPOINT=0;
	public static final int NEXT_TO_ACTIVE_WAYPOINT=1;
	public static final int ALL_WAYPOINTS=2;
	private static FileWriter logFile=null;
	public static enum WPStatus {
		waypoint_active,
		waypoint_proximity,
		waypoint_overshot,
		end_of_route
	}
	public NavigationData(){ initNavigationData(DEFAULT_PROXIMITY_TIME);}
	public NavigationData(int time_in_sec){ initNavigationData(time_in_sec); }
	private native void initNavigationData(int time_in_sec);
	@Override protected native void free();
	public native void setRoutePoints(Vector<NavGeoPoint> routePoints);
	public native boolean setNearestTargetWP(NavGeoPoint navGeoPoint, float maxFromShipDistance,float maxFromShipTime, int searchMode);
	public native void setTargetWPIndex(int index, boolean computeNavParameters);
	public native int getTargetWPIndex();
	public native boolean updateRouteNavigationData(NavGeoPoint ownShipPosition, float sog, float cog);
	public native float getVMG();
	public native float getXTDVlaue();
	public native float getShip2ActiveWpDistance();
	public native float getShip2LastWpDistance();
	public native float getShip2ActiveWpCourse();
	public native float getHeadToSteerAngle();
	public native int getTargetStatus();
	public native boolean getActiveLegStatus();
	public native float getShip2ActiveWpTimeInsecs();
	public native float getShip2LastWpTimeInsecs();
}
