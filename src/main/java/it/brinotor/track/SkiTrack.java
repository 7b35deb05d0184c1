/*
 * Turns a stream of position fixes, or a saved track replayed point by point, into ski statistics:
 * runs, lifts, vertical, time, distance and speeds, plus the sample series and intent extras for
 * charts. Every point pair goes through calculateRunsAndVertFromPoint, which keeps a list of
 * altitude flags in minMaxPoint and a set of pending "spike" accumulators, and promotes a
 * candidate to a confirmed run or lift once enough steps and height pile up. loadGlobalInfo resets
 * all that state and rebuilds it from the stored track, while manageLocation feeds live fixes one
 * at a time. calculateListOfRuns cuts the track at the flags. NaviRunInfo then matches each piece
 * against named trails, and buildDataSourceAtRuntime turns the result into table cells cached in a
 * serialized runs file.
 */
package it.brinotor.track;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import com.talbenor.utils.Pair;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NavItem;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.nativelib.NavManager;
import it.brinotor.settings.SettingsData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.nio.ShortBuffer;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;

public class SkiTrack {

	/**
	 * A run is confirmed only once the candidate start is more than this many altitude units above
	 * the current point, together with the distance rule below.
	 */
	private static final int TRAIL_MINIMUM_HEIGHT=10;
	/**
	 * Minimum 3D distance, after the class's usual 1.8522700032*1000 scaling, between a run's
	 * candidate start and the current point before the run can be confirmed.
	 */
	private static final int TRAIL_MINIMUM_DISTANCE=100;
	/**
	 * Search radius that each NaviRunInfo passes to the per-point trail query in
	 * findTrailsFromPoint.
	 */
	private static final int TRAILSEARCHRADIUS= 20;
	/**
	 * Lift counterpart of the run thresholds: the climb from the lowest candidate point must
	 * exceed this height and the next constant's distance.
	 */
	private static final int LIFT_MINIMUM_HEIGHT=10;
	private static final int LIFT_MINIMUM_DISTANCE=100;
	/**
	 * Default maxHits for trail matching; GetChartInfoList also uses it as the largest index gap
	 * at which a climb's trail entry is merged away.
	 */
	private static final int TRAILHITS = 5;
	/**
	 * Default maxMisses: a trail entry whose miss count exceeds this, and whose hit count is under
	 * maxHits, is dropped.
	 */
	private static final int TRAILMISSES = 5;
	
	/**
	 * calculateListOfRuns compares a local state against this value to end the trailing segment at
	 * its flag index instead of at the last track point.
	 */
	private static final int NAVITRACK_STATE_NEW=1;		
		
	private double maxSpeed = 0.0;
	/**
	 * Integer.MIN_VALUE marks "no altitude seen yet"; refreshMinMaxInfosWithPoint and
	 * manageLocation replace it on the first point, and the intent writers send 0 while it is
	 * still set.
	 */
	private double minAltitude = Integer.MIN_VALUE;
	/**
	 * Integer.MAX_VALUE is the matching "unset" marker for the maximum; any real altitude replaces
	 * it.
	 */
	private double maxAltitude = Integer.MAX_VALUE;
	
	/**
	 * Most recent accepted point; manageLocation measures each new fix against it, and
	 * loadGlobalInfo resets it to a copy of the track's last point.
	 */
	private TrackPoint lastPoint = null;
	private Track track;
	private TrackItem mTrackItem;
	private boolean inPause = false;
	private long pauseLenght;
	/**
	 * Time/speed pairs for the speed chart, grown by fillSamplesForPlot with smoothing points
	 * between consecutive samples.
	 */
	Vector<Pair<Long,Double>> speedSamples; 
	Vector<Pair<Long,Double>> altitudeSamples;
	private long startTrackingTime = 0;
	private SettingsData mSettingsData;
	private double trackWeightedDistance = 0.0;
	private static final String TAG = "SKITRACK";
	/**
	 * Ordered flags at candidate and confirmed segment starts. UNKNOWN_DOWN marks a candidate run
	 * start (a local high), UNKNOWN_UP a candidate lift start (a local low), and confirmation
	 * turns them into DESCENT_TYPE or CLIMB_TYPE. Most logic looks only at the last two entries.
	 */
	private Vector<NavSegmentStart> minMaxPoint = new Vector<NavSegmentStart>();	
	private int runsVertical;
	private long runsElapsedSec;
	/**
	 * Distance covered before any run or lift is confirmed; the first confirmed segment takes it
	 * over as its own distance.
	 */
	private double headDistance;
	private long timeElapsed;
	/**
	 * Distance of the pending tail of a run, after its latest low. It is added to runsDistance
	 * when the track goes lower still and reset when a lift is confirmed.
	 */
	private double spikeRunDistance;
	private double runsDistance;
	private double currentSpeed;
	private double currentAltitude;
	/**
	 * Number of non-rising steps (maxDescents) or non-falling steps (maxAscents) since the
	 * candidate was last moved that a run or lift needs before it can be confirmed.
	 */
	private int maxAscents = 6;
	private int maxDescents = 6;
	private boolean continueTrack;
	private boolean liftFound;
	private boolean runFound;
	/**
	 * Counts non-rising steps since the run candidate was last set; reset whenever the candidate
	 * high moves or a lift is confirmed.
	 */
	private int localDescents;
	private int localAscents;
	private int trackState;
	private double trackDistance;
	/**
	 * Lowest point of the current lift candidate. It moves down while the track keeps falling, and
	 * clears when a run is confirmed.
	 */
	private TrackPoint firstCurrentLiftPoint;
	private int firstCurrentLiftPointIndex = -1;
	/**
	 * Highest point of the current run candidate. It moves up while the track keeps rising, and
	 * clears when a lift is confirmed.
	 */
	private TrackPoint firstCurrentRunPoint;
	private int firstCurrentRunPointIndex;
	private double spikeLiftDistance;
	private double liftsDistance;
	private double currentRunMaxSpeed;
	private double spikeRunMaxSpeed;
	private int numberOfRuns;
	private int numberOfClimbs;
	private int liftsVertical;
	/**
	 * The last* fields hold totals up to the most recently closed segment. The running totals are
	 * recomputed as lastX plus the progress since the open segment's flag, so progress can be
	 * replaced without being added twice.
	 */
	private int lastRunsVertical;
	private int lastLiftsVertical;
	private double lastMaxSpeed;
	private double runsMaxSpeed;
	private int lastRunsElapsedSec;
	private long liftsElapsedSec;
	private long lastLiftsElapsedSec;
	/**
	 * Sum of speed times seconds over the pending run tail; like spikeRunDistance it is added to
	 * runsWeightedAvgSpeed or dropped.
	 */
	private double spikeRunsWeightedAvg;
	private double runsWeightedAvgSpeed;
	private double speed_avg;
	private TrackRunLiftInfo runsDataSource;
	private Object totalDescents;
	private Object totalAscents;
	private double runsSpeedAvg;
	private double skiTrackDistance;
	private long descentsElapsedSec;
	private double runsWeightedDistance;
	private double spikeRunsWeightedDist;
	private Number[] timeSamplesNumber;
	private Number[] altitudeSamplesNumber;
	private Number[] speedSamplesTimeNumber;
	private Number[] speedSamplesNumber;
	
	/**
	 * Starts a new live recording: creates the working track file, wraps it in a TrackItem with a
	 * default name, immediately saves a timestamped copy and sets the start time to now.
	 * manageLocation is expected to follow.
	 */
	public SkiTrack(Context context)throws Track.TrackCreateException{
		mSettingsData = SettingsData.getInstance(null);
		speedSamples = new Vector<Pair<Long,Double>>();  
		altitudeSamples = new Vector<Pair<Long,Double>>();
		// The 5 and false are passed through to the Track constructor as given; their meaning is
		// defined by that class.
		track = new Track(ApplicationCommonPaths.rootPath+"/Marine_EuropeHD/"+"navtrack.dat",5,false);
		mTrackItem = new TrackItem(track);
		mTrackItem.setName(Utils.getFirstNameForKind(3,context));
		track.saveTrackAs(ApplicationCommonPaths.rootPath+"/Marine_EuropeHD/"+"navtrack"+System.currentTimeMillis()+".dat");
		startTrackingTime = System.currentTimeMillis();
	}
	public SkiTrack(TrackItem ti,Intent i,Intent gp) {
		this(ti, i, gp, true);
	}
	/**
	 * Wraps an existing TrackItem. With loadGlobalInfos false the statistics stay at their
	 * defaults until loadGlobalInfo is called. A null TrackItem leaves track null, which
	 * loadGlobalInfo treats as an empty track.
	 */
	public SkiTrack(TrackItem ti,Intent i,Intent gp,boolean loadGlobalInfos) {
		speedSamples = new Vector<Pair<Long,Double>>();  
		altitudeSamples = new Vector<Pair<Long,Double>>();
		mTrackItem = ti;
		if (ti!=null)
			track = ti.getTrack();
		mSettingsData = SettingsData.getInstance(null);
		if (loadGlobalInfos)
			loadGlobalInfo(i, gp);
	}
	public long getTrackStartTime(){
		return startTrackingTime;
	}
	
	/**
	 * Replays every stored point into the chart sample vectors, then sends the whole series
	 * through the public overload using the last point as the current fix. That overload appends a
	 * sample for its point as well.
	 */
	private void fillUpdatePlotNotification(Vector<TrackPoint>myPoints,Intent gi){
		int pointsPortionSize = myPoints.size()-1;
		Iterator<TrackPoint> it = myPoints.iterator();
		Intent inten = gi;
		Location loc = new Location("gps");
		while(it.hasNext()){
			TrackPoint tp = it.next();
			loc.setSpeed((float) tp.getSpeed());
			loc.setAltitude(tp.getZ());
			loc.setTime(tp.getTime());
			fillSamplesForPlot(loc,speedSamples,altitudeSamples,tp.getTime());
		}
		// An empty point list makes lastElement throw; the exception is swallowed, so the intent
		// gets no plot extras.
		try{
			TrackPoint tp = myPoints.lastElement();
			loc.setSpeed((float) tp.getSpeed());
			loc.setAltitude(tp.getZ());
			loc.setTime(tp.getTime());
			fillUpdatePlotNotification(inten, loc);
		}catch (NoSuchElementException nse) {
		}
	}
	/**
	 * Rebuilds every statistic from the stored track, as if its points had arrived live, then
	 * writes summary extras into i and chart extras into gp. Either intent may be null. Returns i
	 * unchanged in identity.
	 */
	public Intent loadGlobalInfo(Intent i,Intent gp){
		double ascendingDistance;
		double descendingDistance;
		// Every accumulator and flag is reset first, so repeated calls give the same result
		// instead of adding on top of an earlier replay.
		if (minMaxPoint!=null)
			minMaxPoint.clear();
		minMaxPoint = new Vector<NavSegmentStart>();
		minAltitude = Integer.MIN_VALUE;
		maxAltitude = Integer.MAX_VALUE;
		ascendingDistance = 0;
		descendingDistance = 0;
		Vector<TrackSegment> trackSegments = new Vector<TrackSegment>();
		runsSpeedAvg=0;
		runsWeightedAvgSpeed = 0;
		spikeRunsWeightedAvg = 0;
		localAscents = 0;
		localDescents = 0;
		numberOfRuns = 0;
		numberOfClimbs = 0;
		runsVertical = 0;
		liftsVertical = 0;
		lastLiftsVertical = 0;
		runFound = false;
		liftFound = false;
		lastRunsVertical = 0;
		lastMaxSpeed = 0;
		runsMaxSpeed = 0;
		currentRunMaxSpeed = 0;
		spikeRunMaxSpeed = 0;
		skiTrackDistance = 0;
		runsDistance = 0;
		spikeRunDistance = 0;
		liftsDistance = 0;
		spikeLiftDistance = 0;
		headDistance = 0;
		runsElapsedSec = 0;
		lastRunsElapsedSec = 0;
		liftsElapsedSec = 0;
		lastLiftsElapsedSec = 0;
		firstCurrentRunPoint = null;
		firstCurrentLiftPoint = null;
		Vector<TrackPoint> myPoints = new Vector<TrackPoint>();
		int size = 0;
		if (track!=null){
			track.retrieveTrack(trackSegments);
			size = track.getPointCount();
		}
		// The first point seeds the start time and the altitude range; the loop below starts at
		// index 1, so it would otherwise never be looked at on its own.
		if (size>0){
			TrackPoint firstPoint = trackSegments.firstElement().getPointsInsideSegment().get(0);
			startTrackingTime =  firstPoint.getTime();
			refreshMinMaxInfosWithPoint(firstPoint);
		}
		// Flattens all segments into one list, so point indexes used by the flags match positions
		// in myPoints and in calculateListOfRuns, which flattens the same way.
		for (TrackSegment seg : trackSegments) {
			List<TrackPoint> points = seg.getPointsInsideSegment();
			for (TrackPoint p : points) {
				myPoints.add(p);
			}
		}
		if (myPoints.size()>0)
			startTrackingTime = myPoints.firstElement().getTime();
		
		NavGeoPoint previousPointMM = new NavGeoPoint(0f,0f);
		NavGeoPoint currentPointMM = new NavGeoPoint(0f,0f);
		int pointSize = myPoints.size();
		// Feeds consecutive pairs with the index of the earlier point, the same indexing
		// manageLocation uses for live points, so the flags get identical trackPointIndex values
		// either way.
		for (int u = 1; u < pointSize; u++) {
			
			TrackPoint trackPoint = myPoints.elementAt(u);
			TrackPoint previousPoint = myPoints.elementAt(u-1);
			long previousDate = previousPoint.getTime();
			long currentDate = trackPoint.getTime();
			double currentAltitude = trackPoint.getZ();
			double previousAltitude = previousPoint.getZ();
			// Pause check: wall-clock seconds between the fixes against elapsed-seconds
			// difference. For example, 70 s by clock but 10 s elapsed gives 60, so the pair spans
			// a pause and its distance is skipped. 10 s against 10 s gives 0 and counts.
			int pauseElapsedSecCheck = (int) (trackPoint.getElapsedSeconds()-previousPoint.getElapsedSeconds());
			int pauseTimeDiffCheck = ((int) (currentDate-previousDate))/1000;
			int pauseCheck = Math.abs(pauseTimeDiffCheck -pauseElapsedSecCheck);
			previousPointMM.setCoords(previousPoint.getX(),previousPoint.getY());
			currentPointMM.setCoords(trackPoint.getX(),trackPoint.getY());
			if (pauseCheck<=1) {
				skiTrackDistance += getPointsDistance3D(previousPointMM,currentPointMM,previousAltitude,currentAltitude)*1.8522700032*1000;
			}
			refreshMinMaxInfosWithPoint(trackPoint);
			// Distance totals from this replay are later overwritten from calculateListOfRuns. The
			// counts, vertical, times and speeds this call produces are the ones reported.
			calculateRunsAndVertFromPoint(previousPoint,trackPoint,u-1);
		}
		int flagsNum = minMaxPoint.size(); 
		NavSegmentStart lastFlag = null;
		try{
			lastFlag = minMaxPoint.lastElement();
		}catch (NoSuchElementException e) {
		}
		
		// "Garbage" is the tail after the last flag when that flag is still unconfirmed; its
		// distance and time go to the kind of the flag before it.
		double endGarbageDistance = 0;
		int endGarbageTime = 0;
		RunKind endGarbageKind = null;
		// Needs at least two flags so that secondLastFlag exists; with fewer, the tail is left
		// unattributed.
		if (lastFlag!=null && 
			(lastFlag.type == RunKind.UNKNOWN_UP || lastFlag.type == RunKind.UNKNOWN_DOWN)
			&& flagsNum>=2){
			//trovo l'ultimo punto valido
			NavSegmentStart secondLastFlag = minMaxPoint.elementAt(flagsNum-2);
			endGarbageKind = secondLastFlag.type;
			//prendo i punti tra LastPoint e lastValidpoint
			int myPointsSize = myPoints.size();
			// Walks from the point after the last flag to the end of the track, summing distance
			// only across pairs that pass the pause check but always summing elapsed seconds.
			for (int t=lastFlag.trackPointIndex+1;t<myPointsSize;t++){
				TrackPoint previousPoint = myPoints.elementAt(t-1);
				TrackPoint currentPoint = myPoints.elementAt(t);
				long previousDate = previousPoint.getTime();
				long currentDate = currentPoint.getTime();
				int pauseElapsedSecCheck = (int) (currentPoint.getElapsedSeconds()-previousPoint.getElapsedSeconds());
				int pauseTimeDiffCheck = ((int) (currentDate-previousDate))/1000;
				int pauseCheck = Math.abs(pauseTimeDiffCheck -pauseElapsedSecCheck);
				previousPointMM.setCoords(previousPoint.getX(),previousPoint.getY());
				currentPointMM.setCoords(currentPoint.getX(),currentPoint.getY());
				if (pauseCheck<=1) {
					endGarbageDistance+=getPointsDistance3D(previousPointMM,currentPointMM,previousPoint.getZ(),currentPoint.getZ())*1.8522700032*1000;
				}
				endGarbageTime += pauseElapsedSecCheck;
			}
			// The tail time goes to runs or lifts here and stays. The distance added here is wiped
			// by the reset below and added again after the per-segment recount.
			if (secondLastFlag.type == RunKind.DESCENT_TYPE){
				runsDistance+=endGarbageDistance;
				runsElapsedSec+=endGarbageTime;
			}else if (secondLastFlag.type == RunKind.CLIMB_TYPE){
				liftsDistance+=endGarbageDistance;
				liftsElapsedSec+=endGarbageTime;
			}
		}

		totalAscents = 1.8522700032 * ascendingDistance * 1000.;
		totalDescents = 1.8522700032 * descendingDistance * 1000.;
		TrackPoint first = new TrackPoint(0,0,0,0);
		TrackPoint last = new TrackPoint(0,0,0,0);
		// The track's last point becomes lastPoint, so a later manageLocation on the same object
		// continues from the end of the stored track.
		if (track!=null){
			track.getFirstAndLast(first, last);
			lastPoint = new TrackPoint(last.getX(),last.getY(),last.getZ(),last.getTime());
		}
		localAscents = 0;
		localDescents = 0;
		// Recounts run and lift distances segment by segment from the flags, replacing the
		// incremental totals from the replay.
		Vector<NaviRunInfo> runsInfo = calculateListOfRuns();
		liftsDistance = 0;
		runsDistance = 0;
		NavGeoPoint a = new NavGeoPoint(0f,0f),b = new NavGeoPoint(0f,0f);
		if (runsInfo!=null){
			for (NaviRunInfo r : runsInfo) {
				Vector<TrackPoint> points = r.trackPoints;
				double partialDist = 0;
				for (int o=1;o<points.size();o++){
					// currDate holds the earlier point and prevDate the later one. Both time and
					// elapsed differences are taken earlier minus later, so the absolute
					// difference matches the forward check; the start date cancels out.
					long currDate = points.elementAt(o-1).getTime();
					long prevDate = points.elementAt(o).getTime();
					long startDate = myPoints.elementAt(0).getTime();
					int pauseElapsedSecCheck = (int) (points.elementAt(o-1).getElapsedSeconds()-points.elementAt(o).getElapsedSeconds());
					int pauseTimeDiffCheck = (((int) (currDate-startDate))-((int) (prevDate-startDate)))/1000;
					int pauseCheck = Math.abs(pauseTimeDiffCheck -pauseElapsedSecCheck);
					if (pauseCheck<=1) {
						a.setCoords(points.elementAt(o-1).getX(),points.elementAt(o-1).getY());
						b.setCoords(points.elementAt(o).getX(),points.elementAt(o).getY());
						partialDist += getPointsDistance3D(a,b,points.elementAt(o-1).getZ(),points.elementAt(o).getZ());
					}
				}
				partialDist = 1.8522700032*partialDist*1000;
				if (r.runType==RunKind.CLIMB_TYPE){
					liftsDistance += partialDist;
				}else{
					runsDistance += partialDist;
				}
			}
		}
		// Adds the unconfirmed tail's distance back after the recount, using the kind captured
		// before the reset.
		if (endGarbageKind == RunKind.DESCENT_TYPE)
			runsDistance+=endGarbageDistance;
		else if (endGarbageKind == RunKind.CLIMB_TYPE)
			liftsDistance+=endGarbageDistance;
		if (i!=null){
			i.putExtra("max_speed", maxSpeed);
			i.putExtra("runs", numberOfRuns);
			i.putExtra("altitude",(int) maxAltitude);
			i.putExtra("ski_time", runsElapsedSec	);
			i.putExtra("ski_distance", runsDistance);
			i.putExtra("ski_down_step", runsVertical);
			i.putExtra("KEY_LIFT_TIME", liftsElapsedSec);
			// Totals are simple sums of the run and lift parts; head distance and unattributed
			// stretches are not included.
			i.putExtra("KEY_TOTAL_TIME", liftsElapsedSec+runsElapsedSec);
			i.putExtra("KEY_TOTAL_VERTICAL", runsVertical+liftsVertical);
			i.putExtra("KEY_LIFT_VERTICAL", liftsVertical);
			i.putExtra("KEY_LIFT_DISTANCE", liftsDistance);
			i.putExtra("KEY_TOTAL_DISTANC", runsDistance+liftsDistance);
			// Sentinel altitudes are reported as 0, so a track with no points shows 0 rather than
			// an extreme integer.
			i.putExtra("KEY_MAX_ELEVATION", maxAltitude == Integer.MAX_VALUE? 0: maxAltitude);
			i.putExtra("KEY_MIN_ELEVATION", minAltitude ==  Integer.MIN_VALUE? 0: minAltitude);
			// Tests lastPoint but reports last: both come from getFirstAndLast and carry the same
			// time.
			i.putExtra("KEY_END_TIME", lastPoint==null?0:last.getTime());
			i.putExtra("KEY_START_TIME",startTrackingTime);
			i.putExtra("KEY_MAX_SPEED_RUN", runsMaxSpeed);
			i.putExtra("KEY_MAX_SPEED_LAST_RUN", lastMaxSpeed);
			// The run average is converted to the user's distance units here; fillUpdateTrackData
			// passes the raw value.
			double avgSpeed = runsSpeedAvg();
			avgSpeed = Utils.convertSpeedValue(avgSpeed, mSettingsData.distanceUnits);
			i.putExtra("KEY_AVG_RUN", avgSpeed);
			i.putExtra("KEY_RUNS", numberOfRuns);
			i.putExtra("KEY_LIFTS", numberOfClimbs);
		}
		// gp gets the full replayed sample series, then its minimum elevation is overwritten with
		// the sentinel mapped to 0.0.
		if (gp!=null){
			fillUpdatePlotNotification(myPoints, gp);
			gp.putExtra("KEY_MIN_ELEVATION", minAltitude==Integer.MIN_VALUE?0.0:minAltitude);
		}
		return i;
	}
	
	/**
	 * 
	 * Comments:
	 *	Aggiorno Min e Max altitudine se il punto passato li supera
	 */
	private void refreshMinMaxInfosWithPoint(TrackPoint point){
		// The sentinel comparison makes the first point always replace the initial value; after
		// that, only lower or higher altitudes do.
		double currentAltitude = point.getZ();
		minAltitude = currentAltitude < minAltitude || minAltitude==Integer.MIN_VALUE? currentAltitude:minAltitude;
		maxAltitude = currentAltitude > maxAltitude || maxAltitude ==Integer.MAX_VALUE? currentAltitude:maxAltitude;
		
	}
	private void updateTrackBoundaryWithPoint(TrackPoint trackPoint){
	}
	
	/**
	 * Builds a new TrackPoint with every field of the source, so later updates to the copy do not
	 * touch the track's stored point.
	 */
	private TrackPoint copyTrackPoint(TrackPoint copyFrom){
		TrackPoint t = new TrackPoint(copyFrom.getX(), copyFrom.getY(), copyFrom.getZ(), copyFrom.getTime(), copyFrom.getDepht(), copyFrom.getSpeed(), copyFrom.getBearing(), copyFrom.getGpsError(), copyFrom.getValidationFlags(), copyFrom.getElapsedSeconds());
		return t;
	}
	
	/**
	 * Handles one step for lift detection. On a non-falling step it pins the lift candidate at the
	 * earlier point, offers the later point as the new run high and counts the ascent. It confirms
	 * a lift once enough ascents, height and distance from the lift candidate accumulate and no
	 * lift is already open.
	 */
	private void probingLift(TrackPoint lastPoint,TrackPoint currentPoint,int pointIndex){
			int currentAltitude = currentPoint.getZ();
			int lastAltitude = lastPoint.getZ();
			if (currentAltitude>=lastAltitude){
				//AGGIORNO IL PUNTO DI PARTENZA E DI ARRIVO DEL CURRENT RUN
				updateCurrentLiftFromPoint(lastPoint,pointIndex);
				// Passing the later point as run candidate lets the run start follow the track
				// upward while climbing, so the next run is measured from the top.
				updateCurrentRunFromPoint(currentPoint,pointIndex+1);
				localAscents++;
				NavGeoPoint geoFirstCurrentLiftPoint = new NavGeoPoint(firstCurrentLiftPoint.getX(),firstCurrentLiftPoint.getY());
				NavGeoPoint geoCurrentPoint = new NavGeoPoint(currentPoint.getX(),currentPoint.getY());
				double liftDistance = this.getPointsDistance3D(geoFirstCurrentLiftPoint, geoCurrentPoint,firstCurrentLiftPoint.getZ(),currentPoint.getZ())*1.8522700032*1000;
				// Example: candidate low at 1500 and current point at 1520 gives 20, which passes
				// the more-than-10 rule; 1508 would not.
				int heightDiff = Math.abs(firstCurrentLiftPoint.getZ()-currentPoint.getZ());
				if (localAscents >=maxAscents && heightDiff>LIFT_MINIMUM_HEIGHT
						&& liftDistance > LIFT_MINIMUM_DISTANCE
						&& !liftFound){
					numberOfClimbs++;
					liftFound=true;
					int flagsNum = minMaxPoint.size();
					NavSegmentStart lastFlag = null;
					try{
						lastFlag = minMaxPoint.lastElement();
					}catch (NoSuchElementException e) {
					}
					// With two or more flags, one of the last two should be the UNKNOWN_UP
					// candidate. It becomes CLIMB_TYPE, and the flag after it, or the stale
					// UNKNOWN_DOWN before it, is removed so flags keep alternating.
					if (flagsNum>=2){
						NavSegmentStart secondLastFlag = minMaxPoint.get(flagsNum-2);
						if (secondLastFlag.type==RunKind.UNKNOWN_UP){
							//perdo l'ultima flag 
							secondLastFlag.type=RunKind.CLIMB_TYPE;
							if (lastFlag!=null)
								minMaxPoint.remove(lastFlag);
							// For the first segment ever confirmed, the closed-lift time starts as
							// the gap from the track's first point to the lift flag, so the time
							// before the lift is counted with it.
							if (!runFound){
								TrackPoint outFirst = new TrackPoint(0,0,0,0);
								TrackPoint outLast = new TrackPoint(0,0,0,0);
								track.getFirstAndLast(outFirst, outLast);
								lastLiftsElapsedSec = secondLastFlag.elapsedSecs-outFirst.getElapsedSeconds();
							}
							updateLiftVerticalAndTime(currentPoint);
						}else if (lastFlag.type==RunKind.UNKNOWN_UP){
							lastFlag.type=RunKind.CLIMB_TYPE;
							if (secondLastFlag.type==RunKind.UNKNOWN_DOWN)
								minMaxPoint.remove(secondLastFlag);
							if (!runFound){
								TrackPoint outFirst = new TrackPoint(0,0,0,0);
								TrackPoint outLast = new TrackPoint(0,0,0,0);
								track.getFirstAndLast(outFirst, outLast);
								lastLiftsElapsedSec = lastFlag.elapsedSecs-outFirst.getElapsedSeconds();
							}
							updateLiftVerticalAndTime(currentPoint);
						}
					}
					// Confirming a lift closes any run in progress. The run's vertical and time
					// are fixed from its flag to the new lift flag and stored as the new last*
					// totals.
					if (firstCurrentRunPoint!=null){
						if (runFound){
							flagsNum = minMaxPoint.size();
							NavSegmentStart lastLiftFlag = null;
							try{
								lastLiftFlag = minMaxPoint.lastElement();
							}catch (NoSuchElementException e) {
							}
							if (flagsNum>=2){
								NavSegmentStart lastRunFlag = minMaxPoint.get(flagsNum-2);
								// Example: run flag at 2100, lift flag at 1650 and
								// lastRunsVertical 800 give thisRunVertical 450 and runsVertical
								// 1250.
								int thisRunVertical = Math.abs(lastRunFlag.altitude-lastLiftFlag.altitude); 
								runsVertical = lastRunsVertical + thisRunVertical;
								lastRunsVertical = runsVertical;
								int thisRunElapsed =(int) (lastLiftFlag.elapsedSecs-lastRunFlag.elapsedSecs);
								runsElapsedSec = lastRunsElapsedSec + thisRunElapsed;
								lastRunsElapsedSec = (int) runsElapsedSec;
							}
						}
						firstCurrentRunPoint = null;
						firstCurrentRunPointIndex = 0;
					}
					// The first confirmed segment of the track absorbs the head distance; later
					// lifts only add the pending lift tail.
					if (!runFound){
						liftsDistance = headDistance;
						headDistance = 0;
					}
					else
						liftsDistance+=spikeLiftDistance;
					// Pending run data and the descent count are cleared, because the stretch
					// after the last low now belongs to the lift, not to a run.
					currentRunMaxSpeed = 0;
					spikeRunMaxSpeed = 0;
					spikeLiftDistance = 0;
					spikeRunDistance = 0;
					localDescents = 0;
					spikeRunsWeightedAvg = 0;
					runFound = false;
				}
			}
	}
	
	/**
	 * Mirror of probingLift for runs. A non-rising step offers the later point as a new low for
	 * the next lift, pins the run candidate at the earlier point and counts the descent. It
	 * confirms a run under the run thresholds when no run is already open.
	 */
	private void probingRun(TrackPoint firstPoint, TrackPoint secondPoint,int firstPointIndex) {
		if (firstPoint.getZ()>=secondPoint.getZ()){
				//AGGIORNO IL PUNTO DI PARTENZA E DI ARRIVO DEL CURRENT RUN
				updateCurrentLiftFromPoint(secondPoint,firstPointIndex+1);
				updateCurrentRunFromPoint(firstPoint,firstPointIndex);
				localDescents++;
				NavGeoPoint geoFirstCurrentLiftPoint = new NavGeoPoint(firstCurrentRunPoint.getX(),firstCurrentRunPoint.getY());
				NavGeoPoint geoCurrentPoint = new NavGeoPoint(secondPoint.getX(),secondPoint.getY());
				double runDistance = this.getPointsDistance3D(geoFirstCurrentLiftPoint, geoCurrentPoint,firstCurrentRunPoint.getZ(),secondPoint.getZ())*1.8522700032*1000;
				int heightDiff = Math.abs(firstCurrentRunPoint.getZ()-secondPoint.getZ());
				// Example: run start at 2000, current point at 1985 after six non-rising steps and
				// 150 of scaled distance gives 15 > 10 and 150 > 100, so numberOfRuns goes up by
				// one.
				if (localDescents >= maxDescents && heightDiff>TRAIL_MINIMUM_HEIGHT
						&& runDistance > TRAIL_MINIMUM_DISTANCE
						&& !runFound){
					numberOfRuns++;
					runFound = true;
					int flagsNum = minMaxPoint.size();
					NavSegmentStart lastFlag = null;
					try{
						lastFlag = minMaxPoint.lastElement();
					}catch (NoSuchElementException e) {
					}
					if (flagsNum>=2){
						NavSegmentStart secondLastFlag = minMaxPoint.get(flagsNum-2);
						if (secondLastFlag.type==RunKind.UNKNOWN_DOWN){
							secondLastFlag.type=RunKind.DESCENT_TYPE;
							if (lastFlag!=null)
								minMaxPoint.remove(lastFlag);
							if (!liftFound){
								TrackPoint outFirst = new TrackPoint(0,0,0,0);
								TrackPoint outLast = new TrackPoint(0,0,0,0);
								track.getFirstAndLast(outFirst, outLast);
								// For the first confirmed segment, the closed-run time starts as
								// the gap from the track's first point to the run flag.
								lastRunsElapsedSec = (int) (secondLastFlag.elapsedSecs-outFirst.getElapsedSeconds());
							}
							updateRunVerticalAndTime(secondPoint);
						}else if (lastFlag.type==RunKind.UNKNOWN_DOWN){
							lastFlag.type=RunKind.DESCENT_TYPE;
							if (secondLastFlag.type==RunKind.UNKNOWN_UP)
								minMaxPoint.remove(secondLastFlag);
							if (!liftFound){
								TrackPoint outFirst = new TrackPoint(0,0,0,0);
								TrackPoint outLast = new TrackPoint(0,0,0,0);
								track.getFirstAndLast(outFirst, outLast);
								lastRunsElapsedSec = (int) (lastFlag.elapsedSecs-outFirst.getElapsedSeconds());
							}
							updateRunVerticalAndTime(secondPoint);
						}
					}
					// Confirming a run closes the open lift: its vertical and time from lift flag
					// to run flag become the new lift totals.
					if (firstCurrentLiftPoint!=null){
						if (liftFound){
							flagsNum = minMaxPoint.size();
							NavSegmentStart lastRunFlag = null;
							try{
								lastRunFlag = minMaxPoint.lastElement();
							}catch (NoSuchElementException e) {
							}
							if (flagsNum>=2){
								NavSegmentStart lastLiftFlag = minMaxPoint.get(flagsNum-2);
								int thisLiftVertical = Math.abs(lastLiftFlag.altitude-lastRunFlag.altitude); 
								liftsVertical = lastLiftsVertical + thisLiftVertical;
								lastLiftsVertical = liftsVertical;
								int thisLiftElapsed =(int) (lastRunFlag.elapsedSecs-lastLiftFlag.elapsedSecs);
								liftsElapsedSec = thisLiftElapsed + lastLiftsElapsedSec;
								lastLiftsElapsedSec = liftsElapsedSec;
							}
						}
						firstCurrentLiftPoint = null;
						firstCurrentLiftPointIndex = 0;
					}
					if (!liftFound){
						// As with lifts, the first confirmed segment takes the head distance.
						// Otherwise the pending run tail is committed, together with its weighted
						// speed.
						runsDistance = headDistance;
						headDistance = 0;
					}
					else
						runsDistance+=spikeRunDistance;
					runsWeightedAvgSpeed+=spikeRunsWeightedAvg;
					spikeRunDistance = 0;
					spikeRunsWeightedAvg = 0;
					spikeLiftDistance = 0;
					localAscents = 0;
					liftFound = false;
					// The pending maximum speed is merged into the current run's maximum only if
					// it is higher.
					if (spikeRunMaxSpeed>currentRunMaxSpeed)
						currentRunMaxSpeed = spikeRunMaxSpeed;
				}
			}
	}
	
	/**
	 * While a run is open, measures from the DESCENT_TYPE flag (last, else second-last) to the
	 * given low. It raises runsVertical only if the sum grows and sets runsElapsedSec to the
	 * closed total plus the time since the flag.
	 */
	private void updateRunVerticalAndTime(TrackPoint minPoint) {
		if (runFound){
			int flagsNum = minMaxPoint.size(); 
			long pointElapsedSecs = minPoint.getElapsedSeconds();
			NavSegmentStart lastFlag = null;
			try{
				lastFlag = minMaxPoint.lastElement();
			}catch (NoSuchElementException e) {
			}
			if (lastFlag!=null && lastFlag.type==RunKind.DESCENT_TYPE){
				int heightDiffFromFlag = Math.abs(lastFlag.altitude-minPoint.getZ());
				int runElapsedFromFlag = (int) Math.abs(lastFlag.elapsedSecs-pointElapsedSecs);
				// Example: lastRunsVertical 300, flag at 2000 and low at 1850 give 450. A later
				// higher point would give less and leave 450 in place.
				if (lastRunsVertical+heightDiffFromFlag>runsVertical)
					runsVertical = lastRunsVertical+heightDiffFromFlag;
				runsElapsedSec = lastRunsElapsedSec + runElapsedFromFlag;
			}else if (flagsNum>=2){
				NavSegmentStart secondLastFlag = null;
				try{
					secondLastFlag = minMaxPoint.get(flagsNum-2);
				}catch (ArrayIndexOutOfBoundsException e) {
				}
				if (secondLastFlag!=null &&secondLastFlag.type==RunKind.DESCENT_TYPE){
					int heightDiffFromFlag = Math.abs(secondLastFlag.altitude-minPoint.getZ());
					int runElapsedFromFlag = (int) Math.abs(secondLastFlag.elapsedSecs-pointElapsedSecs);
					if (lastRunsVertical+heightDiffFromFlag>runsVertical)
						runsVertical = lastRunsVertical+heightDiffFromFlag;
					runsElapsedSec = lastRunsElapsedSec + runElapsedFromFlag;
				}
			}
		}
	}
	
	/**
	 * Lift counterpart: while a lift is open, measures from the CLIMB_TYPE flag to the given high.
	 * It raises liftsVertical only if larger and sets liftsElapsedSec to the closed total plus
	 * time since the flag.
	 */
	private void updateLiftVerticalAndTime(TrackPoint maxPoint) {
		if (liftFound){
			int flagsNum = minMaxPoint.size(); 
			long pointElapsedSecs = maxPoint.getElapsedSeconds();
			NavSegmentStart lastFlag = null;
			try{
				lastFlag = minMaxPoint.lastElement();
			}catch (NoSuchElementException e) {
			}
			if (lastFlag!=null && lastFlag.type==RunKind.CLIMB_TYPE){
				int heightDiffFromFlag = Math.abs(lastFlag.altitude-maxPoint.getZ());
				int liftElapsedFromFlag = (int) Math.abs(lastFlag.elapsedSecs-pointElapsedSecs);
				if (lastLiftsVertical+heightDiffFromFlag>liftsVertical)
					liftsVertical = lastLiftsVertical+heightDiffFromFlag;
				liftsElapsedSec = liftElapsedFromFlag + lastLiftsElapsedSec;
			}else if (flagsNum>=2){
				NavSegmentStart secondLastFlag = minMaxPoint.get(flagsNum-2);
				if (secondLastFlag!=null &&secondLastFlag.type==RunKind.CLIMB_TYPE){
					int heightDiffFromFlag = Math.abs(secondLastFlag.altitude-maxPoint.getZ());
					int liftElapsedFromFlag = (int) Math.abs(secondLastFlag.elapsedSecs-pointElapsedSecs);
					if (lastLiftsVertical+heightDiffFromFlag>liftsVertical)
						liftsVertical = lastLiftsVertical+heightDiffFromFlag;
					liftsElapsedSec = liftElapsedFromFlag + lastLiftsElapsedSec;
				}
			}
		}
	}
	
	/**
	 * Field-by-field copy, so callers can change altitude or index without altering the shared
	 * flag list.
	 */
	private NavSegmentStart copyFrom(NavSegmentStart original){
		NavSegmentStart tmp = new NavSegmentStart();
		tmp.altitude= original.altitude;
		tmp.elapsedSecs = original.elapsedSecs;
		tmp.firstValidPointIndex = original.firstValidPointIndex;
		tmp.trackPointIndex = original.trackPointIndex;
		tmp.type = original.type;
		return tmp;
	}
	
	/**
	 * Tracks run top speed for one step. Before a run is confirmed, speeds of falling steps, or
	 * steps below the run flag, feed the pending maximum. Once a run is open, steps ending exactly
	 * at the lift flag, or any step when there is no lift flag, go straight to the current run's
	 * maximum, and other steps go to the pending one.
	 */
	private void updateRunMaxSpeedFromPoint(TrackPoint firstPoint, TrackPoint secondPoint,int firstPointIndex){
		NavSegmentStart runFlag = null, liftFlag = null ;
		int flagsNum = minMaxPoint.size(); 
		NavSegmentStart lastFlag = null;
		try{
			lastFlag = minMaxPoint.lastElement();
		}catch (NoSuchElementException e) {
		}
		// Takes copies of the current run flag and lift flag from the last two entries, whichever
		// order they are in; either may stay null.
		if (lastFlag!=null && (lastFlag.type==RunKind.DESCENT_TYPE || lastFlag.type==RunKind.UNKNOWN_DOWN)){
			runFlag = copyFrom(lastFlag);
			if (flagsNum>=2){
				NavSegmentStart secondLastFlag = minMaxPoint.get(flagsNum-2);
				if (secondLastFlag!=null &&(secondLastFlag.type==RunKind.CLIMB_TYPE || secondLastFlag.type==RunKind.UNKNOWN_UP)){
					liftFlag = copyFrom(secondLastFlag);					
				}
			}
		}else if (lastFlag!=null && (lastFlag.type==RunKind.CLIMB_TYPE || lastFlag.type==RunKind.UNKNOWN_UP)){
			liftFlag = copyFrom(lastFlag);
			if (flagsNum>=2){
				NavSegmentStart secondLastFlag = minMaxPoint.get(flagsNum-2);
				if (secondLastFlag!=null &&(secondLastFlag.type==RunKind.DESCENT_TYPE || secondLastFlag.type==RunKind.UNKNOWN_DOWN)){
					runFlag = copyFrom(secondLastFlag);						
				}
			}
		}
		if (!runFound){
			if ((firstPoint.getZ()>=secondPoint.getZ() || (runFlag !=null && secondPoint.getZ()<runFlag.altitude)) && firstPoint.getSpeed()>spikeRunMaxSpeed)
				spikeRunMaxSpeed = firstPoint.getSpeed();
			if (secondPoint.getSpeed()>spikeRunMaxSpeed)
				spikeRunMaxSpeed = secondPoint.getSpeed();
		}else{
			// firstPointIndex+1 equals the lift flag index when this step's later point has just
			// become the new low, so the step extends the confirmed run directly.
			if (liftFlag ==null || firstPointIndex+1 == liftFlag.trackPointIndex){
				if (firstPoint.getSpeed()>currentRunMaxSpeed)
					currentRunMaxSpeed = firstPoint.getSpeed();
				if (secondPoint.getSpeed()>currentRunMaxSpeed)
					currentRunMaxSpeed = secondPoint.getSpeed();
			}else{
				if (firstPoint.getSpeed()>spikeRunMaxSpeed)
					spikeRunMaxSpeed = firstPoint.getSpeed();
				if (secondPoint.getSpeed()>spikeRunMaxSpeed)
					spikeRunMaxSpeed = secondPoint.getSpeed();
			}
			// lastMaxSpeed always reflects the current run, and runsMaxSpeed keeps the highest
			// value seen over all runs.
			lastMaxSpeed = currentRunMaxSpeed;
			if (lastMaxSpeed>runsMaxSpeed)
				runsMaxSpeed = lastMaxSpeed;
		}
	}
	
	/**
	 * Splits each step's distance and speed-time product between the pending run tail and the
	 * confirmed run total, with the same flag rules as updateRunMaxSpeedFromPoint.
	 */
	private void updateRunDistanceFromPoint(TrackPoint firstPoint,TrackPoint secondPoint,int firstPointIndex){
		NavSegmentStart runFlag = null, liftFlag = null ;
		int flagsNum = minMaxPoint.size(); 
		NavSegmentStart lastFlag = null;
		try{
			lastFlag = minMaxPoint.lastElement();
		}catch (NoSuchElementException e) {
		}
		if (lastFlag!=null && (lastFlag.type==RunKind.DESCENT_TYPE || lastFlag.type==RunKind.UNKNOWN_DOWN)){
			runFlag = copyFrom(lastFlag);
			if (flagsNum>=2){
				NavSegmentStart secondLastFlag = minMaxPoint.get(flagsNum-2);
				if (secondLastFlag!=null &&(secondLastFlag.type==RunKind.CLIMB_TYPE || secondLastFlag.type==RunKind.UNKNOWN_UP)){
					liftFlag = copyFrom(secondLastFlag);
				}
			}
		}else if (lastFlag!=null && (lastFlag.type==RunKind.CLIMB_TYPE || lastFlag.type==RunKind.UNKNOWN_UP)){
			liftFlag = copyFrom(lastFlag);
			if (flagsNum>=2){
				NavSegmentStart secondLastFlag = minMaxPoint.get(flagsNum-2);
				if (secondLastFlag!=null &&(secondLastFlag.type==RunKind.DESCENT_TYPE || secondLastFlag.type==RunKind.UNKNOWN_DOWN)){
					runFlag = copyFrom(secondLastFlag);
				}
			}
		}
		long firstDate = firstPoint.getTime();
		long secondDate = secondPoint.getTime();
		// Pause check as in loadGlobalInfo: paused steps add no distance, but their speed-time
		// product is still added below.
		int pauseElapsedSecCheck = (int) (secondPoint.getElapsedSeconds()-firstPoint.getElapsedSeconds());
		int pauseTimeDiffCheck = ((int) (secondDate-firstDate))/1000;
		int pauseCheck = Math.abs(pauseTimeDiffCheck -pauseElapsedSecCheck);
		if (!runFound){
			// Before confirmation, only falling steps or steps below the run flag count toward the
			// pending run.
			if (firstPoint.getZ()>=secondPoint.getZ() || (runFlag!=null && secondPoint.getZ()<runFlag.altitude)){
				if (pauseCheck<=1) {
					NavGeoPoint currentPoint = new NavGeoPoint(firstPoint.getX(),firstPoint.getY());
					NavGeoPoint tmpLastPoint = new NavGeoPoint(secondPoint.getX(),secondPoint.getY());
					spikeRunDistance+=this.getPointsDistance3D(tmpLastPoint, currentPoint,firstPoint.getZ(),secondPoint.getZ())*1.8522700032*1000;
				}
				spikeRunsWeightedAvg+=secondPoint.getSpeed()*(pauseElapsedSecCheck);
			}
		}else{
			// After confirmation, a step not ending at the lift flag is beyond the latest low and
			// stays pending until the track goes lower or a lift is confirmed.
			if (liftFlag !=null && firstPointIndex+1 != liftFlag.trackPointIndex){
				if (pauseCheck<=1) {
					NavGeoPoint currentPoint = new NavGeoPoint(firstPoint.getX(),firstPoint.getY());
					NavGeoPoint tmpLastPoint = new NavGeoPoint(secondPoint.getX(),secondPoint.getY());
					spikeRunDistance+=this.getPointsDistance3D(tmpLastPoint, currentPoint,firstPoint.getZ(),secondPoint.getZ())*1.8522700032*1000;
				}
				spikeRunsWeightedAvg+=secondPoint.getSpeed()*(pauseElapsedSecCheck);
			}else{
				if (pauseCheck<=1) {
					NavGeoPoint currentPoint = new NavGeoPoint(firstPoint.getX(),firstPoint.getY());
					NavGeoPoint tmpLastPoint = new NavGeoPoint(secondPoint.getX(),secondPoint.getY());
					runsDistance+=this.getPointsDistance3D(tmpLastPoint, currentPoint,firstPoint.getZ(),secondPoint.getZ())*1.8522700032*1000;
				}
				// A step ending at the new low extends the confirmed run directly, with both
				// distance and weighted speed.
				runsWeightedAvgSpeed+=secondPoint.getSpeed()*(pauseElapsedSecCheck);
			}
		}
		
	}
	
	/**
	 * Lift counterpart of updateRunDistanceFromPoint. Before confirmation, rising steps or steps
	 * above the lift flag feed spikeLiftDistance. Afterwards, steps ending at the run flag, or all
	 * steps without a run flag, go to liftsDistance and the rest stay pending.
	 */
	private void updateLiftDistanceFromPoint(TrackPoint firstPoint,TrackPoint secondPoint,int firstPointIndex){
		NavSegmentStart runFlag = null, liftFlag = null ;
		int flagsNum = minMaxPoint.size(); 
		NavSegmentStart lastFlag = null;
		try{
			lastFlag = minMaxPoint.lastElement();
		}catch (NoSuchElementException e) {
		}
		if (lastFlag!=null && (lastFlag.type==RunKind.DESCENT_TYPE || lastFlag.type==RunKind.UNKNOWN_DOWN)){
			runFlag = copyFrom(lastFlag);
			if (flagsNum>=2){
				NavSegmentStart secondLastFlag = minMaxPoint.get(flagsNum-2);
				if (secondLastFlag!=null &&(secondLastFlag.type==RunKind.CLIMB_TYPE || secondLastFlag.type==RunKind.UNKNOWN_UP)){
					liftFlag = copyFrom(secondLastFlag);					
				}
			}
		}else if (lastFlag!=null && (lastFlag.type==RunKind.CLIMB_TYPE || lastFlag.type==RunKind.UNKNOWN_UP)){
			liftFlag = copyFrom(lastFlag);
			if (flagsNum>=2){
				NavSegmentStart secondLastFlag = minMaxPoint.get(flagsNum-2);
				if (secondLastFlag!=null &&(secondLastFlag.type==RunKind.DESCENT_TYPE || secondLastFlag.type==RunKind.UNKNOWN_DOWN)){
					runFlag = copyFrom(secondLastFlag);						
				}
			}
		}
		long firstDate = firstPoint.getTime();
		long secondDate = secondPoint.getTime();
		int pauseElapsedSecCheck = (int) (secondPoint.getElapsedSeconds()-firstPoint.getElapsedSeconds());
		int pauseTimeDiffCheck = ((int) (secondDate-firstDate))/1000;
		int pauseCheck = Math.abs(pauseTimeDiffCheck -pauseElapsedSecCheck);
		// Here the pause check is part of the condition, so a paused step adds nothing.
		if (!liftFound){
			if ((firstPoint.getZ()<=secondPoint.getZ() || (liftFlag !=null && secondPoint.getZ()>liftFlag.altitude)) && pauseCheck<=1)
				spikeLiftDistance+=this.getPointsDistance3D(new NavGeoPoint(secondPoint.getX(),secondPoint.getY()), 
							new NavGeoPoint(firstPoint.getX(),firstPoint.getY()), firstPoint.getZ(), secondPoint.getZ())*1.8522700032*1000;
		}else{
			if (runFlag ==null || firstPointIndex+1 == runFlag.trackPointIndex){
				if (pauseCheck<=1)
					liftsDistance+=this.getPointsDistance3D(new NavGeoPoint(secondPoint.getX(),secondPoint.getY()), 
							new NavGeoPoint(firstPoint.getX(),firstPoint.getY()), firstPoint.getZ(), secondPoint.getZ())*1.8522700032*1000;
			}else{
				if (pauseCheck<=1) {
					NavGeoPoint currentPoint = new NavGeoPoint(firstPoint.getX(),firstPoint.getY());
					NavGeoPoint tmpLastPoint = new NavGeoPoint(secondPoint.getX(),secondPoint.getY());
					spikeLiftDistance+=this.getPointsDistance3D(tmpLastPoint, currentPoint,firstPoint.getZ(),secondPoint.getZ())*1.8522700032*1000;
				}
			}
		}
	}
	
	/**
	 * Counts distance only until the first run or lift is confirmed, with no pause check.
	 */
	private void updateHeadDistanceFromPoint(TrackPoint firstPoint,TrackPoint secondPoint){
		if (!runFound && !liftFound){
			NavGeoPoint currentPoint = new NavGeoPoint(firstPoint.getX(),firstPoint.getY());
			NavGeoPoint tmpLastPoint = new NavGeoPoint(secondPoint.getX(),secondPoint.getY());
			headDistance+=this.getPointsDistance3D(tmpLastPoint, currentPoint,firstPoint.getZ(),secondPoint.getZ())*1.8522700032*1000;
		}
	}
	
	/**
	 * Average run speed as run distance over run seconds. If that exceeds the recorded top speed
	 * it is treated as not plausible and replaced by the weighted speed sum over the total time
	 * between each DESCENT_TYPE flag and the next flag.
	 */
	public double runsSpeedAvg(){
		double realAvgSpeed = 0;
		if (runsElapsedSec==0)
			realAvgSpeed = 0;
		else {
			realAvgSpeed  = runsDistance / runsElapsedSec;
			// Example: 3000 distance over 100 s gives 30; with runsMaxSpeed 20 the fallback is
			// used, and with no descent intervals the result is 0.
			if (realAvgSpeed > runsMaxSpeed){
				int fakeAvgElapsedSec = 0;
				int size = minMaxPoint.size();
				for (int i = 1; i < size; i++) {
					NavSegmentStart previousStartSegment = minMaxPoint.get(i-1);
					NavSegmentStart currentStartSegment = minMaxPoint.get(i); 
					RunKind segmentType = previousStartSegment.type;
					if (segmentType==RunKind.DESCENT_TYPE)
						fakeAvgElapsedSec = (int) (fakeAvgElapsedSec + (currentStartSegment.elapsedSecs-previousStartSegment.elapsedSecs));
				}
				if (fakeAvgElapsedSec>0)
					realAvgSpeed = runsWeightedAvgSpeed/fakeAvgElapsedSec;
				else 
					realAvgSpeed = 0;
			}
		}
		return realAvgSpeed;
	}
	
	/**
	 * Comments:
	 *	Se controllando il punto in input trovo una nuova salita vittoriosa la memorizzo come firstcurrentrunPoint
	 *  allora restituisco true altrimenti false
	 */
	private boolean updateCurrentRunFromPoint(TrackPoint point,int firstPointIndex) {
		// Called with the earlier point on falling steps and the later one on rising steps. The
		// run candidate therefore moves only upward until a lift clears it, and the UNKNOWN_DOWN
		// flag moves with it.
		int currentAltitude = point.getZ();
		// No candidate yet: this point becomes one and a new UNKNOWN_DOWN flag is added, and the
		// descent count and pending run data start from zero.
		if (firstCurrentRunPoint == null){
			firstCurrentRunPoint = point;
			firstCurrentRunPointIndex = firstPointIndex;
			updateLiftVerticalAndTime(point);
			//crea flag
			NavSegmentStart firstCandidateFlag = new NavSegmentStart();
			firstCandidateFlag.altitude = firstCurrentRunPoint.getZ();
			firstCandidateFlag.elapsedSecs = firstCurrentRunPoint.getElapsedSeconds();
			firstCandidateFlag.type = RunKind.UNKNOWN_DOWN;
			firstCandidateFlag.trackPointIndex = firstCurrentRunPointIndex;
			firstCandidateFlag.firstValidPointIndex = firstCurrentRunPointIndex;
			minMaxPoint.add(firstCandidateFlag);
			localDescents = 0;
			spikeRunMaxSpeed = 0;
			spikeRunDistance = 0;
			spikeRunsWeightedAvg = 0;
			return true;
		}
		int currentMaximum = firstCurrentRunPoint.getZ();
		// A higher point replaces the candidate. Pending run data is dropped while no run is open,
		// since it was measured from the lower old start.
		if (currentAltitude > currentMaximum){
			if (!runFound){
				spikeRunMaxSpeed = 0;
				spikeRunDistance = 0;
				spikeRunsWeightedAvg = 0;
			}
			// With a lift open, reaching a new high commits the pending lift tail, because the
			// lift has now continued past its previous top.
			if (liftFound){
				liftsDistance+=spikeLiftDistance;
				spikeLiftDistance = 0;
			}
			firstCurrentRunPoint = point;
			firstCurrentRunPointIndex = firstPointIndex;
			updateLiftVerticalAndTime(point);
			int flagsNum = minMaxPoint.size(); 
			NavSegmentStart lastFlag = null;
			try{
				lastFlag = minMaxPoint.lastElement();
			}catch (NoSuchElementException e) {
			}
			// The second-last flag is checked first, because a newer UNKNOWN_UP may already follow
			// the run candidate. The matching flag is moved to the new high instead of adding
			// another one.
			if (flagsNum>=2){
				NavSegmentStart secondLastFlag = minMaxPoint.get(flagsNum-2);
				if (secondLastFlag.type==RunKind.UNKNOWN_DOWN){
					secondLastFlag.altitude = firstCurrentRunPoint.getZ();
					secondLastFlag.elapsedSecs = firstCurrentRunPoint.getElapsedSeconds();
					secondLastFlag.trackPointIndex = firstCurrentRunPointIndex;
					secondLastFlag.firstValidPointIndex = firstCurrentRunPointIndex;
					localDescents = 0;
					return true;
				}
			}	
			if (lastFlag!=null && lastFlag.type==RunKind.UNKNOWN_DOWN){
				lastFlag.altitude = firstCurrentRunPoint.getZ();
				lastFlag.elapsedSecs = firstCurrentRunPoint.getElapsedSeconds();
				lastFlag.trackPointIndex = firstCurrentRunPointIndex;
				lastFlag.firstValidPointIndex = firstCurrentRunPointIndex;
				localDescents = 0;
				return true;
			}
			
		}
		return false;
	}
	/**
	 * Returns the table built by the last buildDataSourceAtRuntime call, or null if none has been
	 * built.
	 */
	public Vector<Vector<Cell>> getDataSource(){
		return runsDataSource != null ? runsDataSource.dataSource: null;
	}
	/**
	 * Comments:
	 *	Se controllando il punto in input trovo un nuovo minimo lo memorizzo come firstCurrentLiftPoint
	 *  allora restituisco true altrimenti false
	 */
	private boolean updateCurrentLiftFromPoint(TrackPoint point,int firstPointIndex) {
		// Mirror of updateCurrentRunFromPoint for lows. The first call stores a copy of the point
		// as lift candidate with a new UNKNOWN_UP flag; later calls move the candidate and its
		// flag down only when the point is lower.
		int currentAltitude = point.getZ();
		if (firstCurrentLiftPoint == null){
			firstCurrentLiftPoint = copyTrackPoint(point);
			firstCurrentLiftPointIndex = firstPointIndex;
			updateRunVerticalAndTime(point);
			//crea flag
			NavSegmentStart firstCandidateFlag = new NavSegmentStart();
			firstCandidateFlag.altitude = firstCurrentLiftPoint.getZ();
			firstCandidateFlag.elapsedSecs = firstCurrentLiftPoint.getElapsedSeconds();
			firstCandidateFlag.type = RunKind.UNKNOWN_UP;
			firstCandidateFlag.trackPointIndex = firstCurrentLiftPointIndex;
			firstCandidateFlag.firstValidPointIndex = firstCurrentLiftPointIndex;
			minMaxPoint.add(firstCandidateFlag);
			localAscents = 0;
			spikeLiftDistance = 0;
			return true;
		}
		int currentMinimum = firstCurrentLiftPoint.getZ();
		// A new low: pending lift distance is dropped if no lift is open. With a run open, the
		// pending run tail, its speed and its distance are committed, because the descent has gone
		// further.
		if (currentAltitude < currentMinimum){
			spikeLiftDistance = !liftFound ? 0 : spikeLiftDistance;
			if (runFound){
				currentRunMaxSpeed = spikeRunMaxSpeed > currentRunMaxSpeed ? spikeRunMaxSpeed : currentRunMaxSpeed;
				runsDistance+=spikeRunDistance;
				runsWeightedAvgSpeed+=spikeRunsWeightedAvg;
				spikeRunMaxSpeed = 0;
				spikeRunDistance = 0;
				spikeRunsWeightedAvg = 0;
			}
			firstCurrentLiftPoint = point;
			firstCurrentLiftPointIndex = firstPointIndex;
			updateRunVerticalAndTime(point);
			int flagsNum = minMaxPoint.size(); 
			NavSegmentStart lastFlag = null;
			try{
				lastFlag = minMaxPoint.lastElement();
			}catch (NoSuchElementException e) {
			}
			// Prefers the second-last flag, for the same reason as in the run version, so a newer
			// UNKNOWN_DOWN stays last.
			if (flagsNum>=2){
				NavSegmentStart secondLastFlag = minMaxPoint.get(flagsNum-2);
				if (secondLastFlag.type==RunKind.UNKNOWN_UP){
					secondLastFlag.altitude = firstCurrentLiftPoint.getZ();
					secondLastFlag.elapsedSecs = firstCurrentLiftPoint.getElapsedSeconds();
					secondLastFlag.trackPointIndex = firstCurrentLiftPointIndex;
					secondLastFlag.firstValidPointIndex = firstCurrentLiftPointIndex;
					localAscents = 0;
					return true;
				}
			}	
			if (lastFlag!=null && lastFlag.type==RunKind.UNKNOWN_UP){
				lastFlag.altitude = firstCurrentLiftPoint.getZ();
				lastFlag.elapsedSecs = firstCurrentLiftPoint.getElapsedSeconds();
				lastFlag.trackPointIndex = firstCurrentLiftPointIndex;
				lastFlag.firstValidPointIndex = firstCurrentLiftPointIndex;
				localAscents = 0;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * inPause is cleared again by the next manageLocation call; pause time itself is handled by
	 * the pause length passed there.
	 */
	public void pauseTrack() {
		inPause = true;
	}

	/**
	 * continueTrack is set here and cleared as soon as manageLocation accepts a point.
	 */
	public void toogleContinueTrack() {
		continueTrack = true;
	}

	/**
	 * Handles one live fix. It computes elapsed seconds with pauses excluded, converts
	 * coordinates, stores the point in the track and, from the second valid point on, adds
	 * distance and runs the segment analysis against lastPoint. Returns false when the track
	 * rejects the point, leaving lastPoint unchanged.
	 */
	public boolean manageLocation(Location location,long pausLenght) {		
		pauseLenght = pausLenght;
		currentSpeed = location.getSpeed();
		currentAltitude = location.getAltitude();
		long elapsedSecs = 0;
		// Example: 130000 ms since start with 30000 ms paused gives elapsedSecs 100. With no start
		// time set it stays 0.
		if (startTrackingTime>0)
		 elapsedSecs = (System.currentTimeMillis()-startTrackingTime-pausLenght)/1000;//indica l'elapsedtime secondi della location passata
		Point newMMPoint = NavManager.latLongToMm(location);
		if (inPause)
			inPause = false;
		// Altitude and accuracy are cut to int, and the constant 71 is passed as the point's
		// validation flags.
		TrackPoint point = new TrackPoint(newMMPoint.x, newMMPoint.y, (int) currentAltitude, location.getTime(), 0, currentSpeed, location.getBearing(), (int)location.getAccuracy(), (short)71, elapsedSecs);
		if (currentSpeed > maxSpeed)
			maxSpeed = currentSpeed;
		minAltitude = currentAltitude < minAltitude || minAltitude ==Integer.MIN_VALUE? currentAltitude:minAltitude;
		maxAltitude = currentAltitude > maxAltitude || maxAltitude ==Integer.MAX_VALUE? currentAltitude:maxAltitude;
		// Rejected points still update maxSpeed and the altitude range above, but do not take part
		// in distance or run detection.
		if (!track.insertPoint(point,false)){
			Log.e(TAG, "FILTERED POINT");
			return false;
		}else{
			continueTrack = false;
		}
		// Index of this point among valid points. The analysis gets currentPointIndex-1 as the
		// earlier point's index, which matches the indexing loadGlobalInfo uses in its replay.
		int currentPointIndex = track.getValidPointCount() -1;
		if (currentPointIndex>0){
			long currentPointTime = point.getTime();
			long lastPointTime = lastPoint!=null?lastPoint.getTime():0;
			int lastAltitude = (int) (lastPoint!=null?lastPoint.getZ():currentAltitude);
			long pauseElapsedSecCheck = point.getElapsedSeconds() - (lastPoint!=null?lastPoint.getElapsedSeconds():0);
			long pauseTimeDiffCheck = ((currentPointTime-startTrackingTime))/1000;
			// trackDistance grows only when this time check passes and a previous point exists.
			if (Math.abs(pauseTimeDiffCheck-pauseElapsedSecCheck)<=1){
				if (lastPoint!=null){
					NavGeoPoint currentPoint = new NavGeoPoint(newMMPoint.x,newMMPoint.y);
					NavGeoPoint tmpLastPoint = new NavGeoPoint(lastPoint.getX(),lastPoint.getY());
					trackDistance+=this.getPointsDistance3D(tmpLastPoint, currentPoint,currentAltitude,lastAltitude)*1.8522700032*1000;
				}
			}
			// Speed times elapsed seconds since the last point feeds a weighted distance, whatever
			// the result of the check above.
			trackWeightedDistance += currentSpeed*(pauseElapsedSecCheck);
			// With no previous point the fix is paired with itself, which yields a zero-length,
			// non-falling step.
			calculateRunsAndVertFromPoint(lastPoint==null?point:lastPoint, point,currentPointIndex-1);
		}
		lastPoint = point;
		return true;
	}
	
	
	/**
	 * The horizontal range comes from NavGeoPoint.distanceTo. The altitude difference is divided
	 * by 1000 and multiplied by about 1/1.85227, the reciprocal of the factor callers apply to the
	 * result, so both parts share a unit before the Pythagorean sum. The altitude order does not
	 * matter because only the absolute difference is used.
	 */
	private double getPointsDistance3D(NavGeoPoint last,NavGeoPoint current,double currentAltitude,double lastAltitude){
		float range = last.distanceTo(current);
		double zcompNM = (Math.abs(currentAltitude - lastAltitude)/1000) * 0.5398780945933315;
		double distance3d = Math.sqrt(Math.pow(range, 2) + Math.pow(zcompNM, 2));
		return distance3d;
	}
		
	/**
	 * One analysis step: detection first, so flags and found states are current when the speed and
	 * distance accumulators decide where this step's values go.
	 */
	private void calculateRunsAndVertFromPoint(TrackPoint lastPoint, TrackPoint currPoint,int index) {
		// Works on copies, so candidate points kept in fields are independent of the objects held
		// by the track.
		TrackPoint copyLast = copyTrackPoint(lastPoint);
		TrackPoint copyCurr = copyTrackPoint(currPoint);
		// While nothing is confirmed, run detection goes first and lift detection is skipped on a
		// step that has just confirmed a run. After that, both are tried every step.
		if (!runFound && !liftFound){
			probingRun(copyLast,copyCurr,index);
			//se non e' stata trovata una corsa controllo la salita 
			if (!runFound)
				probingLift(copyLast, copyCurr,index);	
		}else{
			probingRun(copyLast,copyCurr,index);
			probingLift(copyLast, copyCurr,index);
		}
		updateRunMaxSpeedFromPoint(copyLast, copyCurr,index);
		updateRunDistanceFromPoint(copyLast,copyCurr,index);
		updateLiftDistanceFromPoint(copyLast, copyCurr, index);
		updateHeadDistanceFromPoint(copyLast, copyCurr);
	}	
	
	/**
	 * Writes the live statistics into an intent for the UI. The keys are the same as
	 * loadGlobalInfo's, but altitude is the last point's, the run average is not unit-converted,
	 * and a "time" value is added.
	 */
	public void fillUpdateTrackData(Intent updateTrackData,long pausL) {
		updateTrackData.putExtra("max_speed", maxSpeed);
		pauseLenght = pausL;
		updateTrackData.putExtra("runs", numberOfRuns);
		if (lastPoint!=null)
			updateTrackData.putExtra("altitude", lastPoint.getZ());
		else
			updateTrackData.putExtra("altitude", 0);
		updateTrackData.putExtra("ski_time",runsElapsedSec	);
		updateTrackData.putExtra("ski_distance", runsDistance);
		updateTrackData.putExtra("ski_down_step", runsVertical);
		updateTrackData.putExtra("KEY_LIFT_TIME", liftsElapsedSec);
		updateTrackData.putExtra("KEY_TOTAL_TIME", liftsElapsedSec+runsElapsedSec);
		updateTrackData.putExtra("KEY_LIFT_DISTANCE", liftsDistance);
		updateTrackData.putExtra("KEY_TOTAL_DISTANC", runsDistance+liftsDistance);
		updateTrackData.putExtra("KEY_MAX_ELEVATION", maxAltitude == Integer.MAX_VALUE? 0: maxAltitude);
		updateTrackData.putExtra("KEY_MIN_ELEVATION", minAltitude ==  Integer.MIN_VALUE? 0: minAltitude);
		updateTrackData.putExtra("KEY_MAX_SPEED_RUN", runsMaxSpeed);
		updateTrackData.putExtra("KEY_MAX_SPEED_LAST_RUN", lastMaxSpeed);
		updateTrackData.putExtra("KEY_AVG_RUN", runsSpeedAvg());
		updateTrackData.putExtra("KEY_RUNS", numberOfRuns);
		updateTrackData.putExtra("KEY_LIFTS", numberOfClimbs);
		updateTrackData.putExtra("KEY_START_TIME",startTrackingTime);
		updateTrackData.putExtra("KEY_END_TIME", lastPoint==null?0:lastPoint.getTime());
		long currentTime = System.currentTimeMillis();
		// Session seconds: now minus start minus pause length, using the pause length passed in
		// here.
		long time = ((currentTime-pauseLenght-startTrackingTime))/1000;
		updateTrackData.putExtra("time", time);
	}
	
	/**
	 * Appends one speed sample and one altitude sample at the given time. When a series already
	 * has samples, Utils.calculateSmoothingPointsBetweenPoint decides what is added between the
	 * last sample and the new one; the first sample is added as-is.
	 */
	private void fillSamplesForPlot(Location point,Vector<Pair<Long,Double>> speedSamples,Vector<Pair<Long,Double>> altitudeSamples,long time){
		Pair<Long,Double> tmpPair = new Pair<Long,Double>(time, (double)point.getSpeed());
		Pair<Long, Double>altPair = new Pair<Long, Double>(time,point.getAltitude());
		Pair<Long,Double> smootPoint = null;
		try{
			smootPoint = speedSamples.lastElement();
		}catch(NoSuchElementException e){
		}
		if (smootPoint!=null){
			Vector<Pair<Long, Double>> addPoints = Utils.calculateSmoothingPointsBetweenPoint(smootPoint, tmpPair);
			for (Pair<Long, Double> tmp : addPoints) {
				speedSamples.add(tmp);
			}
		}else
			speedSamples.add(tmpPair);
		smootPoint = null;
		try{	
			smootPoint = altitudeSamples.lastElement();
		}catch(NoSuchElementException e){	
		}
		if (smootPoint!=null){
			Vector<Pair<Long, Double>> addPoints = Utils.calculateSmoothingPointsBetweenPoint(smootPoint, altPair);
			for (Pair<Long, Double> tmp : addPoints) {
				altitudeSamples.add(tmp);
			}
		}else
			altitudeSamples.add(altPair);
	}
	
	/**
	 * Adds the fix to the sample series, then sends the whole series as parallel time and value
	 * arrays, plus the fix's own values and the altitude range.
	 */
	public void fillUpdatePlotNotification(Intent plotIntent,Location point) {
		fillSamplesForPlot(point,speedSamples,altitudeSamples,point.getTime());		
		Number[] timeSamplesNumber = new Number[altitudeSamples.size()];
		Number[] altitudeSamplesNumber = new Number[altitudeSamples.size()];
		Number[] speedSamplesNumber= new Number[speedSamples.size()];
		Number[] speedSamplesTimeNumber= new Number[speedSamples.size()];
		int i = 0;
		for (Pair<Long, Double> t : speedSamples) {
			speedSamplesTimeNumber[i] = t.first;
			// Negative speeds and altitudes are sent as 0, so charts never dip below the zero
			// line.
			if (t.second < 0)
				speedSamplesNumber[i] = 0;
			else 
				speedSamplesNumber[i] = t.second;
			i++;
		}
		i = 0;
		for (Pair<Long, Double> t : altitudeSamples) {
			timeSamplesNumber[i] = t.first;
			if (t.second < 0)//sui tracciati altitude non voglio i mare 
				altitudeSamplesNumber[i] = 0;
			else
				altitudeSamplesNumber[i] = t.second;
			i++;
		}
		if (speedSamplesNumber != null)
			plotIntent.putExtra("speed_samples", speedSamplesNumber);
		if (speedSamplesTimeNumber != null)
			plotIntent.putExtra("time_samples", speedSamplesTimeNumber);
		if (altitudeSamplesNumber != null)
			plotIntent.putExtra("altitude_samples", altitudeSamplesNumber);
		if (timeSamplesNumber != null)
			plotIntent.putExtra("altitude_time_samples", timeSamplesNumber);
		plotIntent.putExtra("puntual_speed", point.getSpeed());				
		plotIntent.putExtra("puntual_altitude", point.getAltitude());
		plotIntent.putExtra("fix_time", point.getTime());
		plotIntent.putExtra("max_speed", maxSpeed);
		plotIntent.putExtra("KEY_MIN_ELEVATION", minAltitude);
		plotIntent.putExtra("KEY_MAX_ELEVATION", maxAltitude);
	}
	
	/**
	 * Cuts the track into segments at the flags and returns one NaviRunInfo per usable flag pair,
	 * holding the points between them. Returns null when there are no flags.
	 */
	Vector<NaviRunInfo> calculateListOfRuns(){
		// Works on copies, so forcing the first index to 0 and appending an end flag do not change
		// minMaxPoint.
		Vector<NavSegmentStart> temp = new Vector<NavSegmentStart>(); 
		for (NavSegmentStart m : minMaxPoint) {
			temp.add(copyFrom(m));
		}
		if (temp.size()==0)
			return null;
		Vector<TrackSegment> trackSegments = new Vector<TrackSegment>();
		track.retrieveTrack(trackSegments);
		// As in loadGlobalInfo, reading the first point also resets startTrackingTime to it and
		// feeds it into the altitude range.
		if (track.getPointCount()>0){
			TrackPoint firstPoint = trackSegments.firstElement().getPointsInsideSegment().get(0);
			startTrackingTime =  firstPoint.getTime();
			refreshMinMaxInfosWithPoint(firstPoint);
		}
		Vector<TrackPoint> myPoints = new Vector<TrackPoint>();
		for (TrackSegment seg : trackSegments) {
			List<TrackPoint> points = seg.getPointsInsideSegment();
			for (TrackPoint p : points) {
				myPoints.add(p);
			}
		}
		Vector<NaviRunInfo> listOfRuns = new Vector<NaviRunInfo>();
		int lastTrackPointIndex = myPoints.size()-1;
		TrackPoint thatTrackPoint = null;
		try{
			thatTrackPoint = myPoints.lastElement();
		}catch (NoSuchElementException e) {
		}
		NavSegmentStart firstSegmentStart = temp.firstElement();
		// The first segment always starts at point 0, so the stretch before the first flag belongs
		// to it.
		firstSegmentStart.trackPointIndex = 0;
		// If the last flag is before the final point, a closing UNKNOWN_DOWN flag at the final
		// point is added, so the tail becomes a segment pair.
		if (copyFrom(temp.lastElement()).trackPointIndex < lastTrackPointIndex){
			
			NavSegmentStart newSegmentStart = new NavSegmentStart();
			newSegmentStart.altitude = thatTrackPoint.getZ();
			newSegmentStart.elapsedSecs=thatTrackPoint.getElapsedSeconds();
			newSegmentStart.type=RunKind.UNKNOWN_DOWN;
			temp.add(newSegmentStart);
			newSegmentStart.trackPointIndex = lastTrackPointIndex;
			newSegmentStart.firstValidPointIndex = lastTrackPointIndex;
		}
		int msize = temp.size();
		// Each pair of neighbouring flags gives one segment with the earlier flag's type, and the
		// points from its index to the next flag's index inclusive. Neighbouring segments share
		// their boundary point.
		for (int i = 1; i < msize; i++) {
			NavSegmentStart previousStartSegment = temp.elementAt(i-1);
			NavSegmentStart currentStartSegment = temp.elementAt(i); 
			RunKind segmentType = previousStartSegment.type;
			RunKind nextSegmentType = currentStartSegment.type;
			//Se sono l'ultima sgmentstart di lista -2(dove in posizione msize-1 dovrebbe esserci il punto di arrivo <- last point) 
			//e l'altullima in lista puo' essere UNKNWON UP o DOWN
			if ((nextSegmentType ==RunKind.UNKNOWN_DOWN || nextSegmentType == RunKind.UNKNOWN_UP) && i==msize-2){
				// Case for the pair ending at the second-to-last flag when that flag is
				// unconfirmed: the segment keeps the earlier flag's type, whatever it is, and
				// lastValidIndex marks the flag's position relative to the segment start.
				NaviRunInfo runInfo = new NaviRunInfo();
				runInfo.runType = segmentType;
				int endIndex =  myPoints.size()-1;
				// trackState is always NAVITRACK_STATE_NEW here, so endIndex is always the flag's
				// index.
				int trackState = NAVITRACK_STATE_NEW;
				if (trackState == NAVITRACK_STATE_NEW)
			 		endIndex = currentStartSegment.trackPointIndex;
				for (int k = previousStartSegment.trackPointIndex; k <= endIndex; k++) {
					TrackPoint point = myPoints.elementAt(k);
					if (runInfo.trackPoints==null)
						runInfo.trackPoints = new Vector<TrackPoint>();
					runInfo.trackPoints.add(point);
				}
				runInfo.firstValidIndex =  previousStartSegment.firstValidPointIndex-previousStartSegment.trackPointIndex;
				runInfo.lastValidIndex = currentStartSegment.trackPointIndex-previousStartSegment.trackPointIndex;
				listOfRuns.add(runInfo);
			}else if (segmentType == RunKind.DESCENT_TYPE){
				NaviRunInfo runInfo = new NaviRunInfo();
				runInfo.runType = RunKind.DESCENT_TYPE;
				for (int k = previousStartSegment.trackPointIndex; k <= currentStartSegment.trackPointIndex; k++) {
					TrackPoint point = myPoints.elementAt(k);
					if (runInfo.trackPoints==null)
						runInfo.trackPoints = new Vector<TrackPoint>();
					runInfo.trackPoints.add(point);
				}
				runInfo.firstValidIndex =  previousStartSegment.firstValidPointIndex-previousStartSegment.trackPointIndex;
				if (runInfo.trackPoints!=null)
					runInfo.lastValidIndex = runInfo.trackPoints.size()-1;
				listOfRuns.add(runInfo);
			}else if (segmentType == RunKind.CLIMB_TYPE){
				NaviRunInfo runInfo = new NaviRunInfo();
				runInfo.runType = RunKind.CLIMB_TYPE;
				for (int k = previousStartSegment.trackPointIndex; k <= currentStartSegment.trackPointIndex; k++) {
					TrackPoint point = myPoints.elementAt(k);
					if (runInfo.trackPoints==null)
						runInfo.trackPoints = new Vector<TrackPoint>();
					runInfo.trackPoints.add(point);
				}
				runInfo.firstValidIndex =  previousStartSegment.firstValidPointIndex-previousStartSegment.trackPointIndex;
				if (runInfo.trackPoints!=null)
					runInfo.lastValidIndex = runInfo.trackPoints.size()-1;
				listOfRuns.add(runInfo);
			}
		}
		return listOfRuns;
	}
	
	/**
	 * If no runs file exists for the track, the runs are computed and each one's chart entry list
	 * is built, which also caches that list inside its NaviRunInfo.
	 */
	private void encodeRunInfoList(){
		// The file name comes from the track file name with each "dat" replaced by "runs".
		String filename = track.getFilename().replace("dat", "runs"); 
		File file = new File(filename);
		if (!file.exists()){
			Vector<NaviRunInfo> heightRunList = calculateListOfRuns();
			
			for (int i = 0; i < heightRunList.size(); i++) {
				
				NaviRunInfo runInfo = heightRunList.elementAt(i);
				
				Vector<NaviRunInfo> detailedRunList = new Vector<SkiTrack.NaviRunInfo>();
				Vector<NaviRunInfo> chartInfoList = runInfo.GetChartInfoList();
				for (NaviRunInfo t : chartInfoList) {
					detailedRunList.add(t);
				}
			}
		}
		
	}

	/**
	 * Saves under the lock of the track object so other code locking the same object cannot change
	 * the track mid-save.
	 */
	public void save(Context context,boolean commitonUDS,boolean trackContinueEditing) {
		synchronized (track) {
			track.saveTrack();
			udsAndDBUpdate(context,commitonUDS,trackContinueEditing);
		}
	}
	/**
	 * Like save, but writes the track under a name built from the item's database id.
	 */
	public void finallySave(Context context,boolean commitonUDS,boolean trackContinueEditing) {
		synchronized (track) {
			track.saveTrackAs(ApplicationCommonPaths.rootPath+"/Marine_EuropeHD/"+"navtrack"+mTrackItem.dbId+".dat");
			udsAndDBUpdate(context, commitonUDS, trackContinueEditing);
		}
	}
	/**
	 * Marks the item persistent and commits it, either with the UDS sync and the editing flag or
	 * with the second commit variant. It then deletes the cached runs table so the next
	 * buildDataSourceAtRuntime recomputes it from the saved track.
	 */
	private void udsAndDBUpdate(Context context,boolean commitonUDS,boolean trackContinueEditing){
		mTrackItem.temp = false;//la rendo persistente sul db!
		if (commitonUDS){
			mTrackItem.commitOnDb(context);
			mTrackItem.syncWithUDSExplicit();
			mTrackItem.editing = trackContinueEditing;
		}else
			mTrackItem.commitOnDb(context,true);
		File f = new File(BrinotorApplication.getAppConfig().getExternalStorage(),"runs"+mTrackItem.dbId+".runs");
		if (f.exists())
			f.delete();
	}
	/**
	 * Removes the item from the database, then tries to delete the track file; any failure while
	 * deleting the file is ignored.
	 */
	public void delete(Context context) {
		mTrackItem.removeFromDb(context);
		try{
			File f = new File(mTrackItem.getTrack().getFilename());
			f.delete();
		}catch(Exception e){
		}
	}

	public TrackItem getTrack() {
		return mTrackItem;
	}

	/**
	 * Returns the run table, one row per segment with a cell per matched trail. The cached runs
	 * file is used when it is at least as new as the track file; otherwise the table is rebuilt
	 * and written back.
	 */
	public Vector<Vector<Cell>> buildDataSourceAtRuntime() {
		File f = new File(BrinotorApplication.getAppConfig().getExternalStorage(),"runs"+mTrackItem.dbId+".runs");
		File f2 = new File(mTrackItem.getTrack().getFilename()); 
		// The timestamp test means any later save of the track file invalidates the cache even
		// without udsAndDBUpdate.
		if (f.exists() && f2.exists() && f.lastModified()>=f2.lastModified())//rileggo il datasource
			try {
				ObjectInputStream fos = openRunsInputStream(f);
				runsDataSource = (TrackRunLiftInfo) fos.readObject();
				if (runsDataSource!=null){
					Log.e("RETURN", "READED OBJECT");
					return runsDataSource.dataSource;
				}
			} catch (Exception e) {
				Log.e("READING ", e.toString());
				// A read failure, including a class rejected by openRunsInputStream, falls through
				// to a full rebuild with an empty table.
				runsDataSource = new TrackRunLiftInfo();
			}
		else
			runsDataSource = new TrackRunLiftInfo();
		int counter = 0;
		Vector<NaviRunInfo> genericListOfRuns = calculateListOfRuns();
		// A null list means no flags exist, for example when the object was built without
		// loadGlobalInfo. One replay with throwaway intents creates them, then the list is
		// requested again.
		if (genericListOfRuns == null){
			Intent p = new Intent(),g = new Intent();
			loadGlobalInfo(g, p);
			genericListOfRuns = calculateListOfRuns();
		}
		int size = genericListOfRuns == null ? 0 : genericListOfRuns.size();
		for (int i = 0; i < size; i++) {
			// Works on a copy, because GetChartInfoList clears its own point list once it has
			// finished.
			NaviRunInfo runInfo = genericListOfRuns.elementAt(i).copy();
			Vector<NaviRunInfo> resultList = runInfo.GetChartInfoList();
			Vector<Cell> runList = new Vector<Cell>();
			boolean runCounterUpdated = false;
			int resultListSize = resultList.size();
			for (int k = 0; k < resultListSize; k++) {
				NaviRunInfo detailedRunInfo = resultList.elementAt(k);
				RunDataPack dataPack = detailedRunInfo.dataPackInfos();
				Cell results = new Cell();
				results.info = copyFromRunInfo(detailedRunInfo);
				if (dataPack==null)
					Log.e("I'll crash", "I'll crash");
				if (dataPack!=null){
					// Only the first cell of a segment with data carries the row counter, so rows
					// are numbered 1, 2, 3 across segments that yield at least one data pack.
					if (!runCounterUpdated){
						counter++;
						dataPack.counter = counter;
						runCounterUpdated = true;
					}
					results.pack = copyFromDataPack(dataPack);
					runList.add(results);
				}
			}
			int runListSize = runList.size(); 
			if (runListSize>0)
				runsDataSource.dataSource.add(runList);
		}
		// Write errors are swallowed; the in-memory table is still returned, and the rebuild
		// simply happens again next time.
		File fd = new File(BrinotorApplication.getAppConfig().getExternalStorage(),"runs"+mTrackItem.dbId+".runs");
		ObjectOutputStream fos;
		try {
			fos = new ObjectOutputStream(new FileOutputStream(fd));
			fos.writeObject(runsDataSource);
			fos.flush();
			fos.close();	
			Log.e("WRITED", f.getAbsolutePath());
		} catch (Exception e) {
		}
		return runsDataSource.dataSource;
	}

	/**
	 * Opens the cache file with a class filter applied before any class is loaded. Array prefixes
	 * and the L...; wrapper are stripped first, so "[[Ljava.lang.Integer;" is checked as
	 * java.lang.Integer.
	 */
	private static ObjectInputStream openRunsInputStream(File f) throws IOException {
		return new ObjectInputStream(new FileInputStream(f)) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				while (name.startsWith("["))
					name = name.substring(1);
				// After stripping brackets, a one-character name is a primitive array element such
				// as "I" from "[I", and is resolved normally.
				if (name.length() == 1)
					return super.resolveClass(desc);
				if (name.startsWith("L") && name.endsWith(";"))
					name = name.substring(1, name.length() - 1);
				// Classes under it.brinotor.track. or galberio.navtrack., Vector and the listed
				// java.lang types are let through; everything else ends the read.
				if (name.startsWith("it.brinotor.track.")
						|| name.startsWith("galberio.navtrack.")
						|| name.equals("java.util.Vector")
						|| name.equals("java.lang.Object")
						|| name.equals("java.lang.String")
						|| name.equals("java.lang.Enum")
						|| name.equals("java.lang.Number")
						|| name.equals("java.lang.Integer")
						|| name.equals("java.lang.Long")
						|| name.equals("java.lang.Double")
						|| name.equals("java.lang.Float")
						|| name.equals("java.lang.Short")
						|| name.equals("java.lang.Byte")
						|| name.equals("java.lang.Boolean")
						|| name.equals("java.lang.Character"))
					return super.resolveClass(desc);
				// The thrown InvalidClassException reaches the catch in buildDataSourceAtRuntime,
				// which then rebuilds the table.
				throw new InvalidClassException(desc.getName(), "Unexpected class in runs file");
			}
		};
	}

	/**
	 * Copies a trail entry into the serializable cell type. The point list is a new vector holding
	 * the same point objects, and elapsedSecs is computed now from the points.
	 */
	private MyNaviRunInfo copyFromRunInfo(NaviRunInfo r){
		MyNaviRunInfo t = new MyNaviRunInfo();
		t.runType = r.runType;
		t.runName = r.runName;
		t.categoryID = r.categoryID;
		t.difficulty = r.difficulty;
		t.startTrackIndex = r.startTrackIndex;
		t.endTrackIndex = r.endTrackIndex;
		t.startDate = r.startDate;
		t.endDate = r.endDate;
		t.featureIcon = r.featureIcon;
		t.missCount = r.missCount;
		t.hitCount = r.hitCount;
		t.maxHits = r.maxHits;
		t.maxMisses = r.maxMisses;
		t.minHeightVariation = r.minHeightVariation;
		t.firstValidIndex = r.firstValidIndex;
		t.lastValidIndex = r.lastValidIndex;
		t.trackPoints = new Vector<TrackPoint>();
		for (TrackPoint p : r.trackPoints) {
			t.trackPoints.add(p);
		}
		t.elapsedSecs = r.timeElapsed();
		return t;
	}
	
	/**
	 * Plain field copy of a data pack into the serializable type stored in cells.
	 */
	private MyDataPack copyFromDataPack(RunDataPack r){
		MyDataPack t = new MyDataPack();
		t.counter = r.counter;
		t.distance = r.distance;
		t.speed_max = r.speed_max;
		t.speed_avg = r.speed_avg;
		t.posHeightSum = r.posHeightSum;
		t.negHeightSum = r.negHeightSum;
		t.fakeAvgSum = r.fakeAvgSum;
		t.totalClimb = r.totalClimb;
		t.totalDescent = r.totalDescent;
		t.speed_avg_climb = r.speed_avg_climb;
		t.speed_avg_descent = r.speed_avg_descent;
		t.elapsed_time_climb = r.elapsed_time_climb;
		t.elapsed_time_descent= r.elapsed_time_descent;
		return t;
	}

	/**
	 * Parses quick-info text: records separated by "|", fields by ":::", read as name, category
	 * id, category, icon id and difficulty. Example: "A:::256:::x:::3:::2" gives an item named A
	 * with category id 256, icon 3 and difficulty 2. names is used only to size the result.
	 */
	private Vector<GeoItems> info(String s, String names) {
		StringTokenizer mt = new StringTokenizer(names, "|");
		StringTokenizer t = new StringTokenizer(s, "|");
		Vector <GeoItems> ret = new Vector <GeoItems>(mt.countTokens()
				+ t.countTokens() + 1);
		int idx = 0;
		int qiIndex = 0;

		while (t.hasMoreElements()) {
			String el = t.nextToken();
			String[] data = el.split(":::");
			// Records with fewer than five fields are logged and skipped. Records with non-numeric
			// ids are logged by the catch below and skipped as well.
			if (data != null && data.length >= 5) {
				String name = data[0];
				int y = -1;
				try {
					int catId = Integer.parseInt(data[1]);
					String cat = data[2];
					int iconId = Integer.parseInt(data[3]);
					int diffLevel = Integer.parseInt( data[4] );
					NavItem item = new NavItem(diffLevel, y, -1, name, cat,catId, "", iconId);
					
					item.setQIIndex(qiIndex);

					ret.add(idx, item);

					idx++;
					// qiIndex counts only parsed records, so indexes stay consecutive when bad
					// records are skipped.
					qiIndex++;
				} catch (Exception e) {
					Log.e("SKITRACK", "Exception while parsing:"+el,e);
				}
			} else {
				Log.e("SKITRACK", "Error while parsing:"+el);
			}
		}
		return ret;
	}

	/**
	 * Serves two roles: a track segment between flags (type, points, valid index window), and a
	 * named trail match inside such a segment, which uses hit and miss counts while matching and
	 * gets its own point copies afterwards.
	 */
	private class NaviRunInfo{
		private static final String TAG = "NaviRunInfo";
		int quickInfoRadius;
		RunKind runType;
		String runName;
		int categoryID;
		int difficulty;
		int startTrackIndex;
		int endTrackIndex;
		long startDate;
		long endDate;
		int featureIcon;
		int hitCount;
		int missCount;
		int maxHits;
		int maxMisses;
		int minHeightVariation;
		Vector<NaviRunInfo> chartInfoList;
		Vector<TrackPoint>trackPoints;
		int firstValidIndex;
		int lastValidIndex;
		
		private ShortBuffer buffer;
		/**
		 * Defaults: difficulty -1 means unknown, and the search radius and hit/miss limits come
		 * from the class constants.
		 */
		public NaviRunInfo(){
			difficulty = -1;
			trackPoints = new Vector<TrackPoint>();
			quickInfoRadius = TRAILSEARCHRADIUS;
			maxHits = TRAILHITS;
			maxMisses = TRAILMISSES;
			minHeightVariation = 3;
		}
		
		/**
		 * Copies the fields and the point references into a new list. The cached chartInfoList and
		 * the buffer are not carried over, so a copy builds its chart list afresh.
		 */
		private NaviRunInfo copy(){
			NaviRunInfo t = new NaviRunInfo();
			t.runType = runType;
			t.runName = runName;
			t.categoryID = categoryID;
			t.difficulty = difficulty;
			t.startTrackIndex = startTrackIndex;
			t.endTrackIndex = endTrackIndex;
			t.startDate = startDate;
			t.endDate = endDate;
			t.featureIcon = featureIcon;
			t.missCount = missCount;
			t.hitCount = hitCount;
			t.quickInfoRadius = quickInfoRadius;
			t.maxHits = maxHits;
			t.maxMisses = maxMisses;
			t.minHeightVariation = minHeightVariation;
			t.firstValidIndex = firstValidIndex;
			t.lastValidIndex = lastValidIndex;
			for (TrackPoint p : trackPoints ) {
				t.trackPoints.add(p);
			}
			return t;
			
		}
		
		//seleziona tutti gli identificativi presenti in quickinfo
		//cerca su categoria e tipi di skitrek
		//ottieni la skitrekInfoList
		//crea risultati(corse uniche in ordine cronologico)
		//nome + categoria + diff + indice valido di partenza + indice valido di fine
		private Vector<NaviRunInfo> GetChartInfoList(){
			if (chartInfoList!=null)
				return chartInfoList;
			chartInfoList = new Vector<SkiTrack.NaviRunInfo>();
			Vector<NaviRunInfo> tempChartInfoList = new Vector<SkiTrack.NaviRunInfo>();
			// Sets the type used for the fallback entry when no trail matches: UNKNOWN_UP for
			// climbs and UNKNOWN_DOWN for descents.
			RunKind unknownType = RunKind.UNKNOWN_UP;
			switch (runType) {
			case UNKNOWN_UP:
			case CLIMB_TYPE:{
				unknownType = RunKind.UNKNOWN_UP;
				break;
			}
			case UNKNOWN_DOWN:
			case DESCENT_TYPE:{
				unknownType = RunKind.UNKNOWN_DOWN;
				break;
			}
			default:
				break;
			}
			// Queries trails at each valid point in order, which opens, confirms or drops
			// candidate trail entries in chartInfoList.
			for (int i = firstValidIndex; i <= lastValidIndex; i++) {
				TrackPoint trackPoint = trackPoints.elementAt(i);
				NavGeoPoint point = new NavGeoPoint(trackPoint.getX(),trackPoint.getY());
				findTrailsFromPoint(point,i);
			}
			Vector<NaviRunInfo> indexesToRemove = new Vector<SkiTrack.NaviRunInfo>();
			boolean validMatchFound = false;
			int size = chartInfoList.size();
			// Turns start indexes into contiguous ranges. Example for a descent with 60 points and
			// entries starting at 3, 20 and 45: they become 0..20, 20..45 and 45..59.
			for (int i = 0; i < size; i++) {					
				NaviRunInfo detailedRunInfo = chartInfoList.elementAt(i);
				NaviRunInfo previousRunInfo = null;
				if (i>0){
					previousRunInfo = chartInfoList.elementAt(i-1);
					// For climbs, an entry starting within TRAILHITS points of the previous one is
					// dropped, so a lift matched twice in quick succession counts once.
					if (detailedRunInfo.startTrackIndex - previousRunInfo.startTrackIndex<=TRAILHITS && (runType == RunKind.CLIMB_TYPE || runType == RunKind.UNKNOWN_UP)){
						NaviRunInfo tmpNaviRunInfo = null;
						try{
							tmpNaviRunInfo = chartInfoList.get(i);
						}catch (Exception e) {
						}
						if (tmpNaviRunInfo!=null)
							indexesToRemove.add(tmpNaviRunInfo);
					}else{
						// The first kept entry is stretched back to point 0, so the segment's
						// start is not left unassigned.
						if (!validMatchFound){
							previousRunInfo.startTrackIndex = 0;
							previousRunInfo.firstValidIndex = firstValidIndex;
							validMatchFound = true;
						}
						previousRunInfo.endTrackIndex = detailedRunInfo.startTrackIndex;
						previousRunInfo.lastValidIndex = previousRunInfo.endTrackIndex - previousRunInfo.startTrackIndex;
					}
				}
				if (i == size -1){
					int lastTrackIndex = trackPoints.size()-1;
					if (!validMatchFound){
						detailedRunInfo.startTrackIndex = 0;
						detailedRunInfo.firstValidIndex = firstValidIndex;
					}
					// For climbs, a last entry starting within TRAILHITS points of the end is
					// dropped and the previous entry is extended to the end instead.
					if (lastTrackIndex - detailedRunInfo.startTrackIndex<=TRAILHITS && (runType == RunKind.CLIMB_TYPE || runType == RunKind.UNKNOWN_UP)){
						NaviRunInfo tmpNaviRunInfo = null;
						try{
							tmpNaviRunInfo = chartInfoList.get(i);
						}catch (Exception e) {
						}
						if (tmpNaviRunInfo!=null)
							indexesToRemove.add(tmpNaviRunInfo);
						if (previousRunInfo!=null){
							previousRunInfo.endTrackIndex = lastTrackIndex;
							previousRunInfo.lastValidIndex = lastValidIndex - previousRunInfo.startTrackIndex;
						}						
					}else{
						detailedRunInfo.endTrackIndex = lastTrackIndex;
						detailedRunInfo.lastValidIndex = lastValidIndex - detailedRunInfo.startTrackIndex;
					}
				}
			}
			for (NaviRunInfo t : indexesToRemove) {
				chartInfoList.remove(t);
			}
			int chartInfoListSize = chartInfoList.size();
			// Each entry gets its own copies of the points in its range; lastValidIndex was set
			// above relative to the entry's start.
			for (int i = 0; i < chartInfoListSize; i++) {
				NaviRunInfo detailedRunInfo = chartInfoList.elementAt(i);
				for (int k = detailedRunInfo.startTrackIndex; k <= detailedRunInfo.endTrackIndex; k++) {
					TrackPoint trackPoint = copyTrackPoint(trackPoints.elementAt(k));
					if (detailedRunInfo.trackPoints==null)
						detailedRunInfo.trackPoints = new Vector<TrackPoint>();
					detailedRunInfo.trackPoints.add(trackPoint);
				}
				tempChartInfoList.add(detailedRunInfo);
			}
			// When no trail survives, a single entry of the fallback type covers the whole
			// segment.
			if (chartInfoList.size()==0){
				int trackPointSize = trackPoints.size();
				NaviRunInfo unknownRunInfo = new NaviRunInfo();
				unknownRunInfo.runType = unknownType;
				unknownRunInfo.startTrackIndex = 0;
				unknownRunInfo.endTrackIndex = trackPointSize-1;
				unknownRunInfo.firstValidIndex = firstValidIndex;
				unknownRunInfo.lastValidIndex = lastValidIndex;
				for (int k = 0; k < trackPointSize; k++) {
					TrackPoint trackPoint = copyTrackPoint(trackPoints.elementAt(k));
					unknownRunInfo.trackPoints.add(trackPoint);
				}				
				tempChartInfoList.add(unknownRunInfo);
			}
			// The list is replaced by copies, and the segment's own points are cleared afterwards;
			// later calls return the cached list, but this object no longer holds points for
			// dataPackInfos.
			chartInfoList.clear();
			chartInfoList = new Vector<SkiTrack.NaviRunInfo>();
			for (NaviRunInfo t : tempChartInfoList) {
				chartInfoList.add(t.copy());
			}
			trackPoints.clear();
			return chartInfoList;				
		}

		/**
		 * Returns the position of the first entry with this name, or -1. Setting i to size ends
		 * the loop early.
		 */
		private int searchValidTrail(String name) {
			int idx = -1;
			int size = chartInfoList.size();
			for (int i = 0; i < size; i++) {
				NaviRunInfo trailInfo = chartInfoList.elementAt(i);
				int hitCount = trailInfo.hitCount;
				String trailName = trailInfo.runName;
				if (trailName.equals(name)){
					idx = i;
					i = size;
				}
			}
			return idx;
		}
		
		/**
		 * Updates every candidate after a query at one point. Found names gain a hit and their
		 * misses reset. Others gain a miss, or are dropped when misses already exceed maxMisses
		 * while hits are below maxHits. At the last point, entries with fewer than maxHits hits
		 * are dropped too.
		 */
		void trailNameManagement(Vector<String> names,int currentIndex){
			Vector<NaviRunInfo> indexesToDiscard = new Vector<NaviRunInfo>();
			for(int i=0;i<chartInfoList.size();i++){
				NaviRunInfo trailInfo = chartInfoList.elementAt(i);
				int hitValue = trailInfo.hitCount;
				int missValue = trailInfo.missCount;
				String name = trailInfo.runName;
				if (names.contains(name)){
					trailInfo.hitCount+=1;
					trailInfo.missCount=0;
				}else{//nulla trovato oppure trovato qualcosa di diverso
					// Example with the defaults: an entry with 3 hits missed repeatedly has 6
					// misses after six misses and is dropped on the seventh, when 6 > 5.
					if (missValue > maxMisses && hitValue < maxHits){
						indexesToDiscard.add(trailInfo);
					} else {
						trailInfo.missCount ++;
					}
				}
				// Discards are collected first and removed after the loop, so the loop's indexes
				// stay valid.
				if (currentIndex == trackPoints.size()-1){
					hitValue = trailInfo.hitCount;
					if (hitValue < maxHits && (!indexesToDiscard.contains(i)))
						indexesToDiscard.add(trailInfo);
				}
			}
			for (int i = 0; i < indexesToDiscard.size(); i++) {
				try{
					chartInfoList.remove(indexesToDiscard.elementAt(i));
				}catch(Exception e){				
				}
			}
		}

		/**
		 * Selects a map square of ±bitmap size around the point, asks for lifts and trails within
		 * quickInfoRadius, and records each new matching name as an entry starting at currentIndex
		 * before updating the hit/miss counts.
		 */
		private void findTrailsFromPoint(NavGeoPoint infoGeoPoint,int currentIndex) {
			// Category id 256 is expected for descents and 257 for climbs; other types keep 256.
			int runMask = 256;
			if (runType == RunKind.DESCENT_TYPE)
				runMask = 256;
			else if (runType == RunKind.CLIMB_TYPE)
				runMask = 257;
			 int centerX = (int)infoGeoPoint.getX();
			 int centerY = (int) infoGeoPoint.getY();
			 BrinotorApplication.getAppConfig().getScreenSize();
			 int bmSize = BrinotorApplication.getAppConfig().getBitmapSize();
			 int inc = bmSize;
			 int west = centerX - inc;
			 int  east = centerX + inc;
			 int  north = (centerY + inc);
			 int  south = (centerY - inc);
			BrinotorApplication.getAppConfig().getNavManager().selectMapArea(west, south, east, north);				
			String quickinfoString = BrinotorApplication.getAppConfig().getNavManager().syncQuickInfoforliftandtrails((int) infoGeoPoint.getX(), (int) infoGeoPoint.getY(), quickInfoRadius );
			Log.e(TAG, "quickinfo "+quickinfoString+" x "+infoGeoPoint.getX()+" y "+infoGeoPoint.getY()+" radius "+quickInfoRadius);
			Vector<GeoItems> geoItems = info(quickinfoString, "");
			Vector<String> names = new Vector<String>();
			for (GeoItems t : geoItems) {
				String trailname = t.getName();
				// Names equal to "road" in any case are ignored, as are items whose category id
				// differs from the mask.
				if(trailname!=null && !trailname.equalsIgnoreCase("road") && ((NavItem)t).getCategoryId() == runMask){					
					names.add(trailname);
					//cerco il nome nella lista di run finora trovate
					int idx = searchValidTrail(trailname);
					// Names already present are not added again; their hit count is raised in
					// trailNameManagement.
					if (idx==-1){
						NaviRunInfo trailInfo = new NaviRunInfo();
						trailInfo.runName = trailname;
						trailInfo.startTrackIndex = currentIndex;
						trailInfo.runType = runType;
						trailInfo.difficulty = t.getX();
						chartInfoList.add(trailInfo);
					}
				}
			}
			trailNameManagement(names, currentIndex);
		}

		/**
		 * Maps difficulty codes 0 to 10 to themselves except 3, which becomes 0; any other value
		 * becomes 10.
		 */
		private int convertTrailDifficultyOfURL(int diff){
			int trailDifficulty;
			switch(diff){
			case 0:
				trailDifficulty= 0;
				break;
			case 1:
				trailDifficulty= 1;
				break;
			case 2:
				trailDifficulty= 2;
				break;
			case 3:
				trailDifficulty= 0;
				break;
			case 4:
				trailDifficulty=4;
				break;
			case 5:
				trailDifficulty=5;
				break;
			case 6:
				trailDifficulty=6;
				break;
			case 7:
				trailDifficulty=7;
				break;
			case 8:
				trailDifficulty=8;
				break;
			case 9:
				trailDifficulty=9;
				break;
			case 10:
				trailDifficulty=10;
				break;
			default:
				trailDifficulty=10;
				break;
			}
			return trailDifficulty;
		}
		
		/**
		 * Computes a data pack for this entry's points, or returns null when it has none. Distance
		 * covers all point pairs except paused ones, while top speed, the weighted sum and the
		 * height change cover only the valid window.
		 */
		private RunDataPack dataPackInfos(){
			RunDataPack info = new RunDataPack();
			TrackPoint firstValidPoint = null;
			TrackPoint lastValidPoint = null;
			info.distance = 0;
			info.speed_max = 0;
			info.speed_avg = 0;
			info.posHeightSum = 0;
			info.negHeightSum = 0;
			info.fakeAvgSum =0;
			if (trackPoints.size()==0){
				info = null;
			}else{
				TrackPoint firstPoint = null;				
				try{
					firstPoint = trackPoints.elementAt(firstValidIndex);
				}catch (Exception e) {
				}
				if (firstPoint!=null){
					// Top speed starts from the first valid point; the loop checks only later
					// points in the window.
					info.speed_max = firstPoint.getSpeed();
					int size = trackPoints.size();
					for (int i = 1; i < size; i++) {
						TrackPoint previousPoint = trackPoints.elementAt(i-1);
						TrackPoint currentPoint = trackPoints.elementAt(i);
						long currDate,prevDate,startDate;
						NavGeoPoint previousPointMM = new NavGeoPoint(previousPoint.getX(), previousPoint.getY());
						NavGeoPoint currentPointMM = new NavGeoPoint(currentPoint.getX(), currentPoint.getY());
						double prevHeight = previousPoint.getZ();
						double currHeight = currentPoint.getZ();
						if (firstValidIndex<=i && i<=lastValidIndex){
							if (currentPoint.getSpeed()>info.speed_max)
								info.speed_max = currentPoint.getSpeed();
							// At the first valid index the previous point's raw speed is added
							// once, without a time weight.
							if (i==firstValidIndex)
								info.fakeAvgSum +=previousPoint.getSpeed();
							int deltaTime = (int) (currentPoint.getElapsedSeconds()-previousPoint.getElapsedSeconds());
							info.fakeAvgSum +=  currentPoint.getSpeed() * deltaTime;
						}
						currDate = currentPoint.getTime();
						prevDate = previousPoint.getTime();
						startDate = this.startDate; 
						int pauseElapsedSecCheck = (int) (currentPoint.getElapsedSeconds()-previousPoint.getElapsedSeconds());
						// The start date cancels out, so this is the usual clock-versus-elapsed
						// pause check between neighbours.
						int pauseTimeDiffCheck = (((int) (currDate-startDate))-((int)(prevDate-startDate)))/1000;
						int pauseCheck = Math.abs(pauseTimeDiffCheck -pauseElapsedSecCheck);
						if (pauseCheck<=1) {
							info.distance += getPointsDistance3D(previousPointMM,currentPointMM,prevHeight,currHeight)*1.8522700032*1000;
						}
					}	
					try{
			 			firstValidPoint = trackPoints.elementAt(firstValidIndex);
			 		}catch (NoSuchElementException e) {
					}
					try{
						lastValidPoint = trackPoints.elementAt(lastValidIndex);
					}catch (NoSuchElementException e) {
					}
					if (lastValidPoint!=null && firstValidPoint!=null){
						// Height change is the absolute difference between first and last valid
						// points, stored as descent for down types and as climb for up types.
						if (runType == RunKind.DESCENT_TYPE || runType == RunKind.UNKNOWN_DOWN)
							info.negHeightSum = Math.abs(firstValidPoint.getZ()-lastValidPoint.getZ());
						else if (runType == RunKind.CLIMB_TYPE || runType == RunKind.UNKNOWN_UP)
							info.posHeightSum = Math.abs(firstValidPoint.getZ()-lastValidPoint.getZ());	
					}
							
					
					// Average speed is total distance over the first-to-last elapsed time, and
					// stays 0 when that time is 0.
					long segmentTime = timeElapsed();		
					if (segmentTime != 0)
						info.speed_avg = info.distance/segmentTime;
					// As in runsSpeedAvg, an average above the top speed is replaced by the
					// weighted speed sum over the valid window's seconds, or by 0 when that window
					// has no length.
					if (info.speed_avg > info.speed_max){
						//media pesata sulle velocita' tra il primo e l'ultimo punto valido
						int validElapsedSec = (int) (lastValidPoint.getElapsedSeconds()-firstValidPoint.getElapsedSeconds());
						if (validElapsedSec>0)
							info.speed_avg = info.fakeAvgSum / validElapsedSec;
						else
							info.speed_avg = 0;
					}
					
				}	
			}
			return info;
		}
		
		/**
		 * Seconds between first and last point by elapsed time, which excludes pauses; negative
		 * results become 0, and an empty or null list gives 0.
		 */
		private long timeElapsed(){
			long secDifference = 0;
			if (trackPoints == null || trackPoints.size() == 0)
				secDifference = 0;
			else{
				TrackPoint startPoint = null;
				TrackPoint endPoint = null;
				try{
					startPoint = trackPoints.firstElement();
				}catch (NoSuchElementException e) {
				}
				try{
					endPoint = trackPoints.lastElement();
				}catch (NoSuchElementException e) {
				}
				if (endPoint!=null && startPoint!=null){
					secDifference = endPoint.getElapsedSeconds() - startPoint.getElapsedSeconds();
					secDifference = secDifference < 0 ? 0 : secDifference;
				}else 
					secDifference = 0;
			}
			return secDifference;
		}
	}
	
	
	/**
	 * One entry of minMaxPoint: where a segment starts (point index and valid-start index), its
	 * altitude and elapsed seconds there, and whether it is a candidate or confirmed run or lift.
	 */
	private static class NavSegmentStart{
		int altitude;
		long elapsedSecs;
		int trackPointIndex;
		int firstValidPointIndex;
		RunKind type;
		
		public NavSegmentStart() {
			super();
			// -1 marks an index that has not been set yet.
			this.trackPointIndex = -1;
			this.firstValidPointIndex = -1;
		}
	}
}
