/*
 * Mutable holder of the route console values, each boxed so it can also be null; the setters only
 * store and the getters only return. The arrival time is the one derived value, and it is worked
 * out against the current clock on every call, so two calls a while apart give different dates.
 */
package it.brinotor.map;

import java.util.Date;

/**
 * Values shown by the route navigation console, filled by NOverlayView at each GPS fix. Distances
 * are in the distance units of the settings, times in seconds, bearing and course in degrees. A
 * value that was never set is null and is shown as "no value".
 */
public class RouteNavigationData {

	/**
	 * Index of the waypoint the route currently leads to; null while none is set.
	 */
	private Integer activeWaypoint;
	private Float timeToWaypointSeconds;
	private Float distanceToWaypoint;
	private Float timeToEndSeconds;
	private Float distanceToEnd;
	private Float brg;
	private Float speed;
	private Float cog;
	/**
	 * Unit labels are kept next to the numbers for display; nothing here checks them against the
	 * values.
	 */
	private String distanceUnits;
	private String speedUnits;

	public Integer getActiveWaypoint() {
		return activeWaypoint;
	}

	public void setActiveWaypoint(Integer activeWaypoint) {
		this.activeWaypoint = activeWaypoint;
	}

	public Float getTimeToWaypointSeconds() {
		return timeToWaypointSeconds;
	}

	public void setTimeToWaypointSeconds(Float timeToWaypointSeconds) {
		this.timeToWaypointSeconds = timeToWaypointSeconds;
	}

	public Float getDistanceToWaypoint() {
		return distanceToWaypoint;
	}

	public void setDistanceToWaypoint(Float distanceToWaypoint) {
		this.distanceToWaypoint = distanceToWaypoint;
	}

	public Float getTimeToEndSeconds() {
		return timeToEndSeconds;
	}

	public void setTimeToEndSeconds(Float timeToEndSeconds) {
		this.timeToEndSeconds = timeToEndSeconds;
	}

	public Float getDistanceToEnd() {
		return distanceToEnd;
	}

	public void setDistanceToEnd(Float distanceToEnd) {
		this.distanceToEnd = distanceToEnd;
	}

	public Float getBrg() {
		return brg;
	}

	public void setBrg(Float brg) {
		this.brg = brg;
	}

	public Float getSpeed() {
		return speed;
	}

	public void setSpeed(Float speed) {
		this.speed = speed;
	}

	public Float getCog() {
		return cog;
	}

	public void setCog(Float cog) {
		this.cog = cog;
	}

	public String getDistanceUnits() {
		return distanceUnits;
	}

	public void setDistanceUnits(String distanceUnits) {
		this.distanceUnits = distanceUnits;
	}

	public String getSpeedUnits() {
		return speedUnits;
	}

	public void setSpeedUnits(String speedUnits) {
		this.speedUnits = speedUnits;
	}

	/**
	 * Estimated time of arrival at the end of the route: now plus the time to the end, or null
	 * when that time is unknown.
	 */
	public Date getRouteETA() {
		// An unknown remaining time gives no arrival time, not the current time.
		if (timeToEndSeconds == null)
			return null;
		// Seconds times 1000 gives milliseconds, and the cast to long drops any fraction: e.g.
		// 90.5 s adds 90500 ms to the current time.
		return new Date(System.currentTimeMillis() + (long) (timeToEndSeconds * 1000));
	}
}
