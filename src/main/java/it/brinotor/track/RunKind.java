/*
 * Run categories used by MyNaviRunInfo and NavSegmentStart; NaviRunInfo has its own nested copy.
 */
package it.brinotor.track;

public enum RunKind {
	DESCENT_TYPE, CLIMB_TYPE, UNKNOWN_UP, UNKNOWN_DOWN, BIKE_TYPE, HIKE_TYPE, UNKNOWN_TYPE
}
