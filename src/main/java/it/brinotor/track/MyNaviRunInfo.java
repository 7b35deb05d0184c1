/*
 * Serializable run record with NaviRunInfo's run fields, typed with the top-level RunKind, plus
 * elapsedSecs. Its defaults of 5 hits, 5 misses and 3 height variation match NaviRunInfo's
 * constructor.
 */
package it.brinotor.track;

import java.io.Serializable;
import java.util.Vector;

import galberio.navtrack.TrackPoint;

public class MyNaviRunInfo implements Serializable {
	public RunKind runType;
	public String runName;
	public int categoryID;
	public int difficulty;
	public int startTrackIndex;
	public int endTrackIndex;
	public long startDate;
	public long endDate;
	public long elapsedSecs;
	public int featureIcon;
	public Vector<TrackPoint> trackPoints;
	public int missCount;
	public int hitCount;
	public int maxHits = 5;
	public int maxMisses = 5;
	public int minHeightVariation = 3;
	public Vector<NaviRunInfo> chartInfoList;
	public int firstValidIndex;
	public int lastValidIndex;
}
