/*
 * Start marker of a track segment; both indexes stay -1 until assigned.
 */
package it.brinotor.track;

public class NavSegmentStart {
	public RunKind type;
	public int trackPointIndex = -1;
	public int altitude;
	public long elapsedSecs;
	public int firstValidPointIndex = -1;
}
