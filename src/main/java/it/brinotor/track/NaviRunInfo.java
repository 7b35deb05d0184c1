/*
 * Splits a recorded track into per-trail segments and computes statistics for one run.
 * GetChartInfoList walks each point from firstValidIndex to lastValidIndex through
 * findTrailsFromPoint, which queries the nav manager around the point, parses the reply with
 * info() and passes the matching trail names to trailNameManagement. Those two methods add and
 * discard entries in the shared chartInfoList while hit and miss counts build up. GetChartInfoList
 * then merges or drops close starts, sets segment bounds and copies points into each segment,
 * caches the list and empties this object's trackPoints. dataPackInfos computes distance, speeds
 * and height change, using timeElapsed for the average.
 */
package it.brinotor.track;

import android.util.Log;

import it.brinotor.BrinotorApplication;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;

import java.io.Serializable;
import java.nio.ShortBuffer;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navtrack.TrackPoint;

/**
 * One class serves both for the whole recorded track and for each per-trail segment it produces in
 * chartInfoList.
 */
public class NaviRunInfo implements Serializable {
	private final static String TAG = "NaviRunInfo";
	public int minHeightVariation;
	/**
	 * Hit and miss thresholds read by trailNameManagement to decide when a tracked trail is
	 * dropped.
	 */
	public int maxHits;
	public int maxMisses;
	/**
	 * Radius passed to the quick-info query for each track point.
	 */
	public int quickInfoRadius;
	private ShortBuffer buffer;

	final static private int LIFT_MINIMUM_HEIGHT = 10;
	final static private int LIFT_MINIMUM_DISTANCE = 100;
	final static private int TRAIL_MINIMUM_HEIGHT = 10;
	final static private int TRAIL_MINIMUM_DISTANCE = 100;
	final static private int TRAILSEARCHRADIUS = 20;
	final static private int TRAILHITS = 5, TRAILMISSES = 5;
	/**
	 * Difficulty codes returned by convertTrailDifficultyOfURL.
	 */
	final static private int TrailTourist = 0;
	final static private int TrailAmateur = 1;
	final static private int TrailExpert = 2;
	final static private int TrailHigh_Route = 3;
	final static private int TrailGreen = 4;
	final static private int TrailBlue = 5;
	final static private int TrailRed = 6;
	final static private int TrailBlack = 7;
	final static private int TrailNursery = 8;
	final static private int TrailBlack_Diamond = 9;
	final static private int TrailDouble_Black_Diamond = 10;
	final static private int TrailTriple_Black_Diamond = 11;
	final static private int TrailUnknowunDiff = -1;

	/**
	 * Chooses the category mask in findTrailsFromPoint, the merge rules in GetChartInfoList and
	 * which height sum dataPackInfos fills.
	 */
	public runKind runType;
	public String runName;
	public int categoryID;
	public int difficulty;
	/**
	 * For segments these index the parent's trackPoints, inclusive at both ends.
	 */
	public int startTrackIndex;
	public int endTrackIndex;
	public long startDate;
	public long endDate;
	public int featureIcon;
	public Vector<TrackPoint> trackPoints;
	public int missCount;
	public int hitCount;
	/**
	 * Null until GetChartInfoList runs; after that it works as a cache, so later calls return the
	 * same list.
	 */
	public Vector<NaviRunInfo> chartInfoList;
	/**
	 * Inclusive range of points scanned for trails and used for speed statistics.
	 */
	public int firstValidIndex;
	public int lastValidIndex;

	/**
	 * trackPoints starts as an empty vector so copy() and the segment filling can add to it
	 * without a null check.
	 */
	public NaviRunInfo() {
		quickInfoRadius = TRAILSEARCHRADIUS;
		maxHits = TRAILHITS;
		maxMisses = TRAILMISSES;
		minHeightVariation = 3;
		trackPoints = new Vector<TrackPoint>();
	}

	/**
	 * Nested enum with the same constants as the top-level RunKind; the fields of this class use
	 * this one.
	 */
	enum runKind {
		DESCENT_TYPE, CLIMB_TYPE, UNKNOWN_UP, UNKNOWN_DOWN, BIKE_TYPE, HIKE_TYPE, UNKNOWN_TYPE
	};

	/**
	 * Copies the scalar fields and builds a new point vector holding the same TrackPoint
	 * references; chartInfoList is not carried over.
	 */
	private NaviRunInfo copy() {
		NaviRunInfo t = new NaviRunInfo();
		t.runType = this.runType;
		t.runName = this.runName;
		t.categoryID = this.categoryID;
		t.difficulty = this.difficulty;
		t.startTrackIndex = this.startTrackIndex;
		t.endTrackIndex = this.endTrackIndex;
		t.startDate = this.startDate;
		t.endDate = this.endDate;
		t.featureIcon = this.featureIcon;
		t.missCount = this.missCount;
		t.hitCount = this.hitCount;
		t.missCount = this.minHeightVariation;
		t.quickInfoRadius = this.quickInfoRadius;
		t.maxHits = this.maxHits;
		t.maxMisses = this.maxMisses;
		t.minHeightVariation = this.minHeightVariation;
		t.firstValidIndex = this.firstValidIndex;
		t.lastValidIndex = this.lastValidIndex;

		for (TrackPoint p : this.trackPoints)
			t.trackPoints.add(p);

		return t;
	}

	private Vector<NaviRunInfo> GetChartInfoList() {
		if (chartInfoList != null)
			return chartInfoList;
		// Only DESCENT_TYPE switches the fallback kind to UNKNOWN_DOWN; every other type keeps
		// UNKNOWN_UP.
		runKind unknownType;
		int trackPointSize = 0;
		unknownType = runKind.UNKNOWN_UP;
		// Must be set before the scan, because findTrailsFromPoint and trailNameManagement add to
		// and remove from this list.
		chartInfoList = new Vector<NaviRunInfo>();
		Vector<NaviRunInfo> tempChartInfoList = new Vector<NaviRunInfo>();

		switch (runType) {
		case CLIMB_TYPE:
			unknownType = runKind.UNKNOWN_UP;
			break;
		case DESCENT_TYPE:
			unknownType = runKind.UNKNOWN_DOWN;
			break;
		}

		// trovo le piste (per ogni GeoPoint)
		for (int i = firstValidIndex; i <= lastValidIndex; ++i) {
			TrackPoint trackPoint = trackPoints.elementAt(i);
			NavGeoPoint point = new NavGeoPoint(trackPoint.getX(),
					trackPoint.getY());
			findTrailsFromPoint(point, i);
		}
		// Removal is deferred so the indexes used in the loop below stay valid.
		Vector<NaviRunInfo> indexesToRemove = new Vector<NaviRunInfo>();
		boolean validMatchFound = false;
		// Read after the scan, so it counts only the entries that trailNameManagement kept.
		int size = this.chartInfoList.size();
		for (int i = 0; i < size; ++i) {
			NaviRunInfo detailedRunInfo = chartInfoList.elementAt(i);
			NaviRunInfo previousRunInfo = null;
			if (i > 0) {
				previousRunInfo = this.chartInfoList.elementAt(i - 1);

				// For climbs, a trail starting within TRAILHITS points of the previous start is
				// dropped; for example, starts at 40 and 43 differ by 3, which is at most 5, so
				// the second is dropped.
				if (detailedRunInfo.startTrackIndex
						- previousRunInfo.startTrackIndex <= TRAILHITS
						&& (this.runType == runKind.CLIMB_TYPE || runType == runKind.UNKNOWN_UP)) {
					NaviRunInfo tmpNaviRunInfo = null;
					try {
						tmpNaviRunInfo = chartInfoList.get(i);
					} catch (Exception e) {
					}
					if (tmpNaviRunInfo != null) {
						indexesToRemove.add(tmpNaviRunInfo);
					}
				} else {
					// The first pair that is kept stretches the earlier segment back to point 0,
					// so the head of the track belongs to the first trail.
					if (!validMatchFound) {
						previousRunInfo.startTrackIndex = 0;
						previousRunInfo.firstValidIndex = this.firstValidIndex;
						validMatchFound = true;
					}
					// The earlier segment ends where this one starts, so neighbouring segments
					// share one boundary point; lastValidIndex becomes a length within the
					// segment, e.g. start 0 and end 40 give 40.
					previousRunInfo.endTrackIndex = detailedRunInfo.startTrackIndex;
					previousRunInfo.lastValidIndex = previousRunInfo.endTrackIndex
							- previousRunInfo.startTrackIndex;
				}
			}
			if (i == size - 1) {
				// Index of the last parent point, which the final segment runs to.
				trackPointSize = trackPoints.size() - 1;
				// With a single entry, or when every earlier pair was merged, the last entry is
				// stretched back to start at 0.
				if (validMatchFound == false) {
					detailedRunInfo.startTrackIndex = 0;
					detailedRunInfo.firstValidIndex = this.firstValidIndex;
				}

				// For climbs, a final trail starting within TRAILHITS points of the end is dropped
				// and the previous segment is extended instead; with 100 points the last index is
				// 99, so a start at 96 gives 3 and is dropped.
				if (trackPointSize - detailedRunInfo.startTrackIndex <= TRAILHITS
						&& (this.runType == runKind.CLIMB_TYPE || runType == runKind.UNKNOWN_UP)) {

					NaviRunInfo tmpNaviRunInfo = null;
					try {
						tmpNaviRunInfo = chartInfoList.get(i);
					} catch (Exception e) {
					}
					if (tmpNaviRunInfo != null) {
						indexesToRemove.add(tmpNaviRunInfo);
					}
					if (previousRunInfo != null) {
						previousRunInfo.endTrackIndex = trackPointSize;
						previousRunInfo.lastValidIndex = lastValidIndex
								- previousRunInfo.startTrackIndex;
					}
				} else {
					detailedRunInfo.endTrackIndex = trackPointSize;
					// Relative to the segment start, like the value set above.
					detailedRunInfo.lastValidIndex = lastValidIndex
							- detailedRunInfo.startTrackIndex;
				}
			}
		}
		// Vector.remove(Object) matches with equals, and this class does not override it, so each
		// exact entry is removed.
		for (NaviRunInfo t : indexesToRemove)
			chartInfoList.remove(t);

		int chartInfoListSize = chartInfoList.size();
		for (int i = 0; i < chartInfoListSize; ++i) {
			TrackPoint trackPoint;
			NaviRunInfo detailedRunInfo = chartInfoList.elementAt(i);
			// The bounds are inclusive, so a shared boundary point is copied into both segments.
			for (int k = detailedRunInfo.startTrackIndex; k <= detailedRunInfo.endTrackIndex; ++k) {
				trackPoint = trackPoints.elementAt(k);
				// Fresh copies keep segments from sharing TrackPoint objects with the parent.
				trackPoint = this.copyTrackPoint(trackPoint);
				if (detailedRunInfo.trackPoints == null)
					detailedRunInfo.trackPoints = new Vector<TrackPoint>();
				detailedRunInfo.trackPoints.add(trackPoint);
			}

			tempChartInfoList.add(detailedRunInfo);
		}
		// If no trail survives, one segment of the fallback kind covers every point of the track.
		if (chartInfoList.size() == 0) {
			trackPointSize = trackPoints.size();
			NaviRunInfo unknownRunInfo = new NaviRunInfo();
			unknownRunInfo.runType = unknownType;
			unknownRunInfo.startTrackIndex = 0;
			unknownRunInfo.endTrackIndex = trackPointSize - 1;
			unknownRunInfo.firstValidIndex = this.firstValidIndex;
			unknownRunInfo.lastValidIndex = this.lastValidIndex;
			for (int k = 0; k < trackPointSize; ++k) {
				TrackPoint trackPoint = trackPoints.elementAt(k);
				trackPoint = this.copyTrackPoint(trackPoint);
				unknownRunInfo.trackPoints.add(trackPoint);
			}
			tempChartInfoList.add(unknownRunInfo);
		}
		chartInfoList.clear();
		chartInfoList = new Vector<NaviRunInfo>();
		// The returned list holds copy() results, whose point vectors reference the TrackPoints
		// copied just above.
		for (NaviRunInfo t : tempChartInfoList)
			this.chartInfoList.add(t.copy());
		// Emptying the parent's points means later calls depend on the cached list, and
		// dataPackInfos or timeElapsed on this object then see no points.
		trackPoints.clear();

		return chartInfoList;
	}

	/**
	 * Linear search by exact name that returns the first matching index or -1; entries added by
	 * findTrailsFromPoint always carry a non-null name.
	 */
	private int searchValidTrail(String name) {
		int size = this.chartInfoList.size();
		int idx = -1;
		for (int i = 0; i < size; ++i) {
			NaviRunInfo trailInfo = chartInfoList.elementAt(i);
			int hitValue = trailInfo.hitCount;
			String trailName = trailInfo.runName;
			if (trailName.equals(name)) {
				idx = i;
				break;
			}
		}
		return idx;
	}

	/**
	 * Rebuilds the point from all ten getter values.
	 */
	private TrackPoint copyTrackPoint(TrackPoint copyFrom) {
		TrackPoint t = new TrackPoint(copyFrom.getX(), copyFrom.getY(),
				copyFrom.getZ(), copyFrom.getTime(), copyFrom.getDepht(),
				copyFrom.getSpeed(), copyFrom.getBearing(),
				copyFrom.getGpsError(), copyFrom.getValidationFlags(),
				copyFrom.getElapsedSeconds());
		return t;
	}

	/**
	 * Updates every tracked entry for one track point. A name present at this point adds a hit and
	 * resets misses. An absent name adds a miss until misses exceed maxMisses while hits are still
	 * at most maxHits, and then the entry is discarded. With both thresholds at 5, an entry with 2
	 * hits that stays absent reaches missCount 6 after six points and is discarded on the seventh.
	 * Entries with more than maxHits hits are never discarded for missing.
	 */
	void trailNameManagement(Vector<String> names, int currentIndex) {
		if (names.contains("Schmugglerabfahrt"))
			Log.e("AAAH", "AAAH");
		Vector<NaviRunInfo> indexesToDiscard = new Vector<NaviRunInfo>();
		// for each NaviRunInfo
		for (int i = 0; i < chartInfoList.size(); i++) {
			NaviRunInfo trailInfo = chartInfoList.elementAt(i);
			int hitValue = trailInfo.hitCount;
			int missValue = trailInfo.missCount;
			String name = trailInfo.runName;
			if (names.contains(name)) {
				// if item currently in input
				trailInfo.hitCount++;
				trailInfo.missCount = 0;
			} else {
				if (missValue > this.maxMisses && hitValue <= this.maxHits) {
					// more than maxMisses misses after the trail was detected,
					// without reaching the maxHits hits needed to validate it:
					// discard and remove entry
					indexesToDiscard.add(trailInfo);
				} else
					trailInfo.missCount++;
			}
			// Only fires when the scan reaches the last element of trackPoints, which happens when
			// lastValidIndex is that index; at that point every entry that never passed maxHits is
			// discarded.
			if (currentIndex == this.trackPoints.size() - 1) {

				hitValue = trailInfo.hitCount; // refresh hitcount after the update above
				if (hitValue <= this.maxHits
						&& !indexesToDiscard.contains(i)) {
					indexesToDiscard.add(trailInfo);
				}
			}
		}
		// discard bad hits
		for (int i = 0; i < indexesToDiscard.size(); ++i) {
			try {
				chartInfoList.remove(indexesToDiscard.elementAt(i));
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Trail types other than CLIMB_TYPE keep the descent mask.
	 */
	private void findTrailsFromPoint(NavGeoPoint infoGeoPoint, int currentIndex) {
		int runMask = 256;

		// 0x100->256 discesa
		// 0x101->257 salita
		if (this.runType == runKind.DESCENT_TYPE)
			runMask = 256;
		else if (this.runType == runKind.CLIMB_TYPE)
			runMask = 257;

		int centerX = (int) infoGeoPoint.getX();
		int centerY = (int) infoGeoPoint.getY();
		BrinotorApplication.getAppConfig().getScreenSize();
		int bmSize = BrinotorApplication.getAppConfig().getBitmapSize();
		int inc = bmSize;
		// The area is a square of half-side bitmap size around the point, with north at larger y;
		// for example, centre (1000,2000) with size 256 gives west 744, east 1256, south 1744 and
		// north 2256.
		int west = centerX - inc;
		int east = centerX + inc;
		int north = centerY + inc;
		int south = centerY - inc;

		BrinotorApplication.getAppConfig().getNavManager()
				.selectMapArea(west, south, east, north);

		// now time for selection
		String quickinfoString = BrinotorApplication
				.getAppConfig()
				.getNavManager()
				.syncQuickInfoforliftandtrails((int) infoGeoPoint.getX(),
						(int) infoGeoPoint.getY(), quickInfoRadius);
		Log.e(TAG,
				"quickinfo " + quickinfoString + " x " + infoGeoPoint.getX()
						+ " y " + infoGeoPoint.getY() + " radius "
						+ quickInfoRadius);
		Vector<GeoItems> geoItems = info(quickinfoString, "");
		Vector<String> names = new Vector<String>();
		for (GeoItems t : geoItems) {
			String trailname = t.getName();
			// Keeps only named items whose category equals the mask and whose name is not "road"
			// in any case; the cast holds because info() builds only NavItem objects.
			if (trailname != null && !trailname.equalsIgnoreCase("road")
					&& ((NavItem) t).getCategoryId() == runMask) {
				names.add(trailname);
				if (searchValidTrail(trailname) == -1) {
					// new trail: start tracking it from this point
					NaviRunInfo trailInfo = new NaviRunInfo();
					trailInfo.runName = trailname;
					// A new trail starts at the current point, and its difficulty is read from the
					// item's getX().
					trailInfo.startTrackIndex = currentIndex;
					trailInfo.runType = this.runType;
					trailInfo.difficulty = t.getX();
					this.chartInfoList.add(trailInfo);
				}
			}
		}
		// Runs even when no names matched, so every tracked entry can collect a miss at this
		// point.
		this.trailNameManagement(names, currentIndex);
	}

	/**
	 * Maps a raw code to a difficulty constant; 3 and 4 give TrailTourist, and any value outside
	 * 0..11, negative ones included, gives TrailTriple_Black_Diamond.
	 */
	private int convertTrailDifficultyOfURL(int diff) {
		int trailDifficulty = 0;
		switch (diff) {

		case 0:
			trailDifficulty = TrailTourist;
			break;

		case 1:
			trailDifficulty = TrailAmateur;
			break;

		case 2:
			trailDifficulty = TrailExpert;
			break;

		case 3:
			trailDifficulty = TrailTourist;
			break;

		case 4:
			trailDifficulty = TrailTourist;
			break;

		case 5:
			trailDifficulty = TrailBlue;
			break;

		case 6:
			trailDifficulty = TrailRed;
			break;

		case 7:
			trailDifficulty = TrailBlack;
			break;

		case 8:
			trailDifficulty = TrailNursery;
			break;

		case 9:
			trailDifficulty = TrailBlack_Diamond;
			break;

		case 10:
			trailDifficulty = TrailDouble_Black_Diamond;
			break;

		case 11:
			trailDifficulty = TrailTriple_Black_Diamond;
			break;
		default:
			trailDifficulty = TrailTriple_Black_Diamond;
			break;

		}
		return trailDifficulty;

	}

	/**
	 * Distance adds up over every consecutive pair of points, while maximum speed and the
	 * time-weighted speed sum use only pairs whose later index lies in the valid range. With no
	 * points, every figure stays 0.
	 */
	private RunDataPack dataPackInfos() {
		RunDataPack info = new RunDataPack();
		TrackPoint firstValidPoint = null;
		TrackPoint lastValidPoint = null;
		info.distance = 0;
		info.speed_max = 0;
		info.speed_avg = 0;
		info.posHeightSum = 0;
		info.negHeightSum = 0;
		info.fakeAvgSum = 0;
		TrackPoint trackPoint = null, firstPoint = null;
		TrackPoint prevPoint = null;
		int pauseElapsedSecCheck = 0, pauseTimeDiffCheck = 0, pauseCheck = 0;
		if (this.trackPoints.size() == 0)
			return info;
		// initial max speed from the first valid point
		try {
			firstPoint = trackPoints.elementAt(firstValidIndex);
		} catch (NoSuchElementException e) {
		}
		if (firstPoint != null)
			info.speed_max = firstPoint.getSpeed();
		else
			return info;
		info.distance = 0.0;
		for (int i = 1; i < this.trackPoints.size(); ++i) {
			prevPoint = trackPoints.elementAt(i - 1);
			trackPoint = trackPoints.elementAt(i);
			NavGeoPoint prev = new NavGeoPoint(prevPoint.getX(),
					prevPoint.getY());
			NavGeoPoint geoPoint = new NavGeoPoint(trackPoint.getX(),
					trackPoint.getY());

			double prevHeight = prevPoint.getZ();
			double currHeight = trackPoint.getZ();
			if (firstValidIndex <= i && i <= lastValidIndex) {
				if (trackPoint.getSpeed() > info.speed_max) {
					info.speed_max = trackPoint.getSpeed();
				}
				// Adds the previous point's speed once, without weighting, when the valid range
				// starts.
				if (i == firstValidIndex)
					info.fakeAvgSum += prevPoint.getSpeed();
				int deltaTime = (int) (trackPoint.getElapsedSeconds() - prevPoint
						.getElapsedSeconds());
				info.fakeAvgSum += trackPoint.getSpeed() * deltaTime;

			}
			// A step whose wall-clock gap differs from its elapsed-seconds gap by more than 1 s is
			// treated as a pause, and its distance is skipped; a 30000 ms gap against 5 elapsed
			// seconds gives 25, so that step is skipped. startDate cancels out of the difference.
			long currDate = trackPoint.getTime();
			long prevDate = prevPoint.getTime();
			long startDate = this.startDate;
			pauseElapsedSecCheck = (int) (trackPoint.getElapsedSeconds() - prevPoint
					.getElapsedSeconds());
			pauseTimeDiffCheck = (((int) (currDate - startDate)) - ((int) (prevDate - startDate))) / 1000;
			pauseCheck = Math.abs(pauseTimeDiffCheck - pauseElapsedSecCheck);
			// skip distance across pauses
			if (pauseCheck <= 1) {
				// The 3D step is scaled by fixed factors before it is added.
				info.distance += getPointsDistance3D(prev, geoPoint, prevHeight,
						currHeight)
						* 1.8522700032
						* 1000;
			}
		}

		// posHeightsum e negHeightsum
		try {
			firstValidPoint = trackPoints.elementAt(firstValidIndex);
		} catch (NoSuchElementException e) {
		}
		try {
			lastValidPoint = trackPoints.elementAt(lastValidIndex);
		} catch (NoSuchElementException e) {
		}
		// Only the net altitude change between the first and last valid points is stored, as
		// negHeightSum for descent kinds and posHeightSum for climb kinds; other kinds leave both
		// at 0.
		if (lastValidPoint != null && firstValidPoint != null) {
			if (runType == runKind.DESCENT_TYPE
					|| runType == runKind.UNKNOWN_DOWN) {
				// neg height sum
				info.negHeightSum = Math.abs(firstValidPoint.getZ()
						- lastValidPoint.getZ());
			} else if (runType == runKind.CLIMB_TYPE
					|| runType == runKind.UNKNOWN_UP) {
				// pos height sum
				info.posHeightSum = Math.abs(firstValidPoint.getZ()
						- lastValidPoint.getZ());
			}
		}
		// speed_avg
		long segmentTime = timeElapsed();
		// Average is distance over the seconds between the first and last points; for example,
		// 1200 over 100 s gives 12.
		if (segmentTime != 0)
			info.speed_avg = info.distance / segmentTime;
		// If 12 exceeds a maximum of 10, the weighted sum divided by the valid span's seconds is
		// used, or 0 when that span is not positive.
		if (info.speed_avg > info.speed_max) {// fall back to the time-weighted speed average
			int validElapsedSec = (int) (lastValidPoint.getElapsedSeconds() - firstValidPoint
					.getElapsedSeconds());
			if (validElapsedSec > 0)
				info.speed_avg = info.fakeAvgSum / validElapsedSec;
			else
				info.speed_avg = 0;
		}
		return info;
	}

	/**
	 * Measures the whole vector, not the valid range, and clamps a negative span to 0.
	 */
	private long timeElapsed() {
		long secDifference = 0;
		if (trackPoints == null || trackPoints.size() == 0)
			return 0;
		TrackPoint startPoint = null;
		TrackPoint endPoint = null;
		try {
			startPoint = trackPoints.firstElement();
		} catch (NoSuchElementException e) {
		}
		try {
			endPoint = trackPoints.lastElement();
		} catch (NoSuchElementException e) {
		}
		if (endPoint == null || startPoint == null)
			return 0;
		secDifference = (endPoint.getElapsedSeconds() - startPoint
				.getElapsedSeconds());
		if (secDifference < 0)
			secDifference = 0;
		return secDifference;
	}

	/**
	 * Parses '|'-separated records whose fields, split by ':::', are name, category id, category,
	 * icon id and difficulty; "Alpha:::256:::trail:::3:::5" gives catId 256, icon 3 and difficulty
	 * 5. The extra string only sizes the result.
	 */
	private Vector<GeoItems> info(String quickInfo, String extra) {
		StringTokenizer extraTokens = new StringTokenizer(extra, "|");
		StringTokenizer quickInfoTokens = new StringTokenizer(quickInfo, "|");
		Vector<GeoItems> ret = new Vector<GeoItems>(
				extraTokens.countTokens() + quickInfoTokens.countTokens() + 1);
		int idx = 0;
		int qiIndex = 0;
		while (quickInfoTokens.hasMoreElements()) {
			String el = quickInfoTokens.nextToken();
			String[] data = el.split(":::");
			if (data == null || data.length <= 0) {
				Log.e(TAG, "Error while parsing:" + el);
				continue;
			}
			String name = data[0];
			int y = -1;
			int catId = -1;
			String cat = "";
			int iconId = -1;
			int diffLevel = -1;
			// A short or non-numeric record keeps the fields parsed before the failure, the rest
			// stay -1 or empty, and the item is still added.
			try {
				catId = Integer.parseInt(data[1]);
				cat = data[2];
				iconId = Integer.parseInt(data[3]);
				diffLevel = Integer.parseInt(data[4]);
			} catch (Exception e) {
				Log.e(TAG, "Exception while parsing:" + el, e);
			}
			NavItem item = new NavItem(diffLevel, y, -1, name, cat, catId, "",
					iconId);
			// Position of the record within the quick-info string.
			item.setQIIndex(qiIndex);
			ret.add(item);
			idx++;
			qiIndex++;
		}

		return ret;
	}

	/**
	 * Combines the horizontal range with the scaled altitude difference by Pythagoras; only the
	 * absolute height difference is used, so swapping the two heights does not change the result.
	 */
	private double getPointsDistance3D(NavGeoPoint last, NavGeoPoint current,
			double currentAltitude, double lastAltitude) {
		float range = last.distanceTo(current);
		/* compute the third component */
		double zcompNM = (Math.abs(currentAltitude - lastAltitude)) / 1000
				* 0.5398780945933315;
		double distance3d = Math.sqrt(Math.pow(range, 2) + Math.pow(zcompNM, 2));
		return distance3d;
	}

}
