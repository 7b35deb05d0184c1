/*
 * Wraps a recorded track as a map item, placed at the track's last point and carrying a temp flag
 * and a list of attached photo database ids. setExtras reads the track file name, temp flag and
 * photo ids from a JSON extras string, or from a pipe-separated string that it turns into the same
 * JSON keys; serialize writes the current state back under those keys. The formatting methods read
 * only the first and last points, while getInfos walks every segment to build display strings for
 * start, end, duration, distance and speeds, scaled by the distance unit setting.
 */
package it.brinotor.common;

import android.graphics.Point;

import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import galberio.navtrack.Track;
import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;

public class TrackItem extends GeoItems {
	// DATA
	private Track track;
	private String name;
	/**
	 * Read from the "temp" extra and written back by serialize; both track-taking constructors
	 * start it as true.
	 */
	public boolean temp;
	/**
	 * getPhotosId hands out a clone, but setPhotosVector stores the caller's vector itself, so the
	 * caller's later changes show up here.
	 */
	private Vector<Integer> photoIds;
	
	// EDITING
	public boolean editing;
	
	// TRACK ITEM BY DB ID
	public TrackItem (int dbId) {
		// The track stays null until setExtras loads it, so getX and getY return 0 until then.
		super (0, 0, dbId);
		photoIds = new Vector<Integer>();
	}
	
	// NEW TRACK ITEM
	public TrackItem(Track t) {
		super (0, 0, -1);
		track=t;
		editing=true;
		photoIds = new Vector<Integer>();
		temp = true;
	}
	
	// LOAD TRACK FROM FILE
	public TrackItem(String tempTracksPath, int dbId) {
		super (0, 0, dbId);
		// A failed load is only printed, leaving track null; the getters check for null before
		// using it.
		try {
			track = new Track(tempTracksPath);
		} catch (Track.TrackCreateException e) {
			e.printStackTrace();
		}
		editing=true;
		photoIds = new Vector<Integer>();
		temp = true;
	}
	
	private void setTrack(String tracksPath) {
		try {
			track = new Track(tracksPath);
		} catch (Track.TrackCreateException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void setName(String n) {
		name = n;
	}
	
	public void addPhotoDbId(int dbid) {
		photoIds.add(Integer.valueOf(dbid));
	}
	
	public void removePhotoDbId(int dbId) {
		int toDelete = -1;
		// The loop stops at the first match, so only one copy of a duplicated id is removed.
		for (int i = 0; toDelete == -1 && i < photoIds.size(); i++)
			if (photoIds.elementAt(i).intValue() == dbId)
				toDelete = i;
		// toDelete is an int, so this removes by index, not by value.
		if (toDelete != -1)
			photoIds.remove(toDelete);
	}
	
	public Vector<Integer> getPhotosId(){
		return (Vector<Integer>) photoIds.clone();
	}
	
	public void setPhotosVector(Vector<Integer> phs) {
		photoIds = phs;
	}	
	
	@Override
	public int getX() {
		// getFirstAndLast fills the two placeholders; the item sits at the last point, and a
		// missing or empty track gives 0.
		TrackPoint tfp = new TrackPoint(0,0,0,0);
		TrackPoint tlp = new TrackPoint(0,0,0,0);
		int x = 0;
		if (track != null && track.getPointCount()>0) {
			track.getFirstAndLast(tfp, tlp);
			x = tlp.getX();
		}
		return x;
	}
	

	@Override
	public int getY() {
		TrackPoint tfp = new TrackPoint(0,0,0,0);
		TrackPoint tlp = new TrackPoint(0,0,0,0);
		int y = 0;
		if (track != null && track.getPointCount()>0) {
			track.getFirstAndLast(tfp, tlp);
			y = tlp.getY();
		}
		return y;
	}

	@Override
	public Point getPoint() {
		return new Point(this.getX(), this.getY());
	}

	@Override
	public String getName() {
		// With no name set, dbId 5 gives "Track 5".
		return name != null?name:"Track " + dbId;
	}

	@Override
	protected int getType() {
		return 3;
	}

	@Override
	public void setExtras(String s) {
		try {
			// Any exception outside the inner try, such as s not being JSON, switches to the
			// pipe-separated reading below.
			extras = new JSONObject(s);
			String filename = getExtras("trackData");
			setTrack(filename);
			temp = Boolean.parseBoolean(getExtras("temp"));
			try {
				// A missing photoIds array is only printed, so the track and temp flag already
				// read still stand.
				JSONArray mArr = getExtras().getJSONArray("photoIds");
				for (int i = 0;i < mArr.length(); i++) {
					String cPid = mArr.getString(i);
					addPhotoDbId(Integer.parseInt(cPid));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
		} catch (Exception e1) {
			extras = new JSONObject();
			String filename = "";
			// This local shadows the field; it is copied into this.temp once parsing is done.
			boolean temp = false;
			JSONArray mArr = new JSONArray();
			// The form is temp flag, file name, then photo ids: "1|t.trk|4|9" gives temp true,
			// file t.trk, photos 4 and 9. An empty string sets nothing and leaves extras empty.
			StringTokenizer st = new StringTokenizer(s, "|");
			if (st.hasMoreTokens()) {
				String ttemp = st.nextToken();
				if (ttemp.equals("1"))
					temp = true;
				if (st.hasMoreTokens())
					filename = st.nextToken();
				while (st.hasMoreTokens()) {
					String cPid = st.nextToken();
					mArr.put(cPid);
					// A non-numeric photo token throws NumberFormatException out of setExtras.
					addPhotoDbId(Integer.parseInt(cPid));
				}
				this.temp = temp;
				setTrack(filename);
				
				// The parsed values are stored as JSON extras, so serialize later writes the JSON
				// form.
				setExtras("temp", Boolean.valueOf(temp));
				setExtras("trackData", filename);
				setExtras("photoIds", mArr);
			}
		}
	}

	
	protected String serialize() {
		int i;
		
		// With a null track the previous trackData extra is kept unchanged.
		setExtras("temp", Boolean.valueOf(temp));
		if (track!=null)
			setExtras("trackData", track.getFilename());
		
		JSONArray pids = new JSONArray();
		for (i = 0 ; i < photoIds.size() ; i++)
			pids.put(photoIds.elementAt(i));
		setExtras("photoIds", pids);
		return getExtras().toString();
	}

	@Override
	public int getIconId() {
		return R.drawable.track_icon;
	}
	
	public Track getTrack() {
		return track;
	}
	
	public int getPointCount() {
		int count=0;
		if (track!=null)
			count=track.getPointCount();
		return count;
	}
	
	private static final String DATE_FORMAT_12 = "hh:mm a";
	private static final String DATE_FORMAT_24 = "HH:mm";
	/**
	 * %< reuses the same Calendar, giving day/month/two-digit year; a time of 14:05 appends
	 * "14.05" with the 24-hour pattern or "2.05 pm" with the 12-hour one.
	 */
	private static final String DATE_PATTERN = "%td/%<tm/%<ty";
	private static final String DATE_PATTERN_12 = DATE_PATTERN + " %<tl.%<tM %<tp";
	private static final String DATE_PATTERN_24 = DATE_PATTERN + " %<tH.%<tM";
	
	public String getFormattedStart(boolean timeFormat24h) {
		String retValue = "";
		// Like getStartTime, a missing track gives the default value.
		if (track!=null && track.getPointCount()>1) {
			// Fewer than two points returns the empty string.
			TrackPoint tfp = new TrackPoint(0,0,0,0);
			TrackPoint tlp = new TrackPoint(0,0,0,0);
			track.getFirstAndLast(tfp, tlp);
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(tfp.getTime());
			SimpleDateFormat sdfh = new SimpleDateFormat(timeFormat24h?DATE_FORMAT_24:DATE_FORMAT_12, Locale.US);
			// The date uses the default locale's formatter while the time uses Locale.US, so a
			// 12-hour result looks like "03/07/24 02:05 PM".
			String time = String.format(DATE_PATTERN, cal);
			try {
				retValue = time.concat(" ").concat(sdfh.format(cal.getTime()));
			} catch(IllegalArgumentException iae) {
				
			}
		}
		return retValue;
	}
	
	public long getStartTime() {
		long startTime = 0;
		// Fewer than two points gives 0.
		if (track!=null && track.getPointCount()>1) {
			TrackPoint tfp = new TrackPoint(0,0,0,0);
			TrackPoint tlp = new TrackPoint(0,0,0,0);
			track.getFirstAndLast(tfp, tlp);
			startTime = tfp.getTime();
		}
		return startTime;
	}
	
	public String getFormattedEnd(boolean timeFormat24h) {
		String retValue = "";
		if (track!=null && track.getPointCount()>1) {
			TrackPoint tfp = new TrackPoint(0,0,0,0);
			TrackPoint tlp = new TrackPoint(0,0,0,0);
			track.getFirstAndLast(tfp, tlp);
			Calendar cal = Calendar.getInstance();
			// Same as getFormattedStart but built from the last point's time.
			cal.setTimeInMillis(tlp.getTime());
			SimpleDateFormat sdfh = new SimpleDateFormat(timeFormat24h?DATE_FORMAT_24:DATE_FORMAT_12, Locale.US);
			String time = String.format(DATE_PATTERN, cal);
			try {
				retValue = time.concat(" ").concat(sdfh.format(cal.getTime()));
			} catch(IllegalArgumentException iae) {
				
			}
		}
		return retValue;
	}
	
	public String getFormattedTime() {
		String retValue = "";
		String rDate = "";
		String rHour = "";
		String rMin = "";
		
		if (track!=null && track.getPointCount()>1) {
			TrackPoint tfp = new TrackPoint(0,0,0,0);
			TrackPoint tlp = new TrackPoint(0,0,0,0);
			track.getFirstAndLast(tfp, tlp);
			// Each time is cut to whole minutes before subtracting, so 10:00:59 to 10:02:00 counts
			// as 2 minutes. 1500 minutes gives "1Days 1H", and zero gives "".
			long durationM = tlp.getTime()/60000 - tfp.getTime()/60000;
			int min = (int) ((durationM) % 60);
			long total_h = durationM / 60;
			int h = (int) (total_h%24);
			long days = total_h/24;
			
			if (days!=0)
				rDate = days + "Days ";
			if (h!=0)
				rHour = h + "H";
			if (min!=0) 
				rMin = min + "'";
			
			StringBuilder sb = new StringBuilder(rDate);
			sb.append(rHour);
			sb.append(rMin);
			retValue = sb.toString();
		}
		return retValue;
	}
	
	public TrackItemInfos getInfos(boolean timeFormat24h) {
		TrackItemInfos retValue = new TrackItemInfos();
		Vector<TrackSegment> v = new Vector<TrackSegment>();
		
		try {
			// A null track throws here and the empty infos are returned.
			track.retrieveTrack(v);
		} catch (NullPointerException e) {
			e.printStackTrace();
			return retValue;
		}
		
		double averageSpeed, maxSpeed, minSpeed;
		double distance;
		double time;
		minSpeed = Double.MAX_VALUE;
		// MIN_VALUE is the smallest positive double, so maxSpeed starts just above zero.
		maxSpeed = Double.MIN_VALUE;
		distance = 0;
		averageSpeed = 0;
		TrackPoint ltp = null;
		TrackPoint ctp;
		TrackPoint ftp;
		TrackPoint ltsp;
		List<TrackPoint> trackPoints;
		ftp = ltsp = null;
		if (v.size() >= 1) { //If the track is ok
			for (TrackSegment ts : v) {
				trackPoints = ts.getPointsInsideSegment();
				final int trackPointsSize = trackPoints.size();
				if (trackPointsSize >= 1) {
					int i = 0;
					// ltp carries over between segments, so the gap from one segment's end to the
					// next segment's start is added to distance.
					if(ltp == null) {
						ftp = trackPoints.get(i);
						ltp = ftp;
						i = 1;
					}
					double dst, speed, deltaTime, lastTime;
					for (; i < trackPointsSize; i++) {
						ctp = trackPoints.get(i);
						dst = NavManager.syncGetDistance(ctp.getX(), ctp.getY(), 
									ltp.getX(), ltp.getY());
						lastTime = ltp.getTime();
						deltaTime = ctp.getTime() - lastTime;
						// Distance per hour: dst over seconds times 3600. Equal timestamps give
						// infinity, so that point is skipped and ltp is not advanced; the next
						// point is measured from the same earlier point.
						speed = (dst/(deltaTime/1000.0))*60*60;
						if (speed != Double.POSITIVE_INFINITY) { //Be sure that the track is ok
							if (speed > maxSpeed)
								maxSpeed = speed;
							if (speed < minSpeed)
								minSpeed = speed;
							distance += dst;
							ltp = ctp;
						}
					}
					ltsp = trackPoints.get(trackPointsSize-1);
				}
			}
		
			// The identity check requires at least two points across all segments.
			if (ftp != null && ltsp != null && ftp!=ltsp) { //Be sure that the track is selectable (min 2 points)
				time = ltsp.getTime() - ftp.getTime();
				// Milliseconds to hours: 5,400,000 ms gives 1.5.
				time = time/(1000.0*60.0*60.0);
				averageSpeed = distance/time;
				SettingsData sd = SettingsData.getInstance(null);
				// Unit 2 keeps the raw values; 3 and every other setting scale by the fixed
				// factors below.
				switch(sd.distanceUnits) {
				case 2:
					//Nothing to do
					break;
				default:
					averageSpeed *= 1.8522700032;
					maxSpeed *= 1.8522700032;
					break;
				case 3:
					averageSpeed *= 1.1511900425;
					maxSpeed *= 1.1511900425;
					break;
				}
				int cont;
	
				retValue.averageSpeed = String.format("%.1f %s", averageSpeed, sd.getSpeedUnits());
				retValue.maxSpeed = String.format("%.1f %s", maxSpeed, sd.getSpeedUnits());
				
				switch(sd.distanceUnits) {
				case 2:
					//Nothing to do
					break;
				default:
					distance *= 1.8522700032;
					break;
				case 3:
					distance *= 1.1511900425;
					break;
				}
				retValue.distance = String.format("%.1f %s", distance, sd.getDistanceUnits());
	
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(ftp.getTime());
				if (timeFormat24h)
					retValue.startTime = String.format(DATE_PATTERN_24, cal);
				else
					retValue.startTime = String.format(DATE_PATTERN_12, cal);
				
				cal.setTimeInMillis(ltsp.getTime());
				if (timeFormat24h)
					retValue.endTime = String.format(DATE_PATTERN_24, cal);
				else
					retValue.endTime = String.format(DATE_PATTERN_12, cal);
				
				// 3,725,000 ms gives sec 5, cont 2, conq 1, d 0, so "1H2'". Seconds show only when
				// the minute part is 0: 45 s gives "45''" and exactly one hour gives "1H0''".
				time = ltsp.getTime()-ftp.getTime();
				StringBuilder sb = new StringBuilder("");
				
				time /= 1000.0;
				int sec = (int) (time%60);
				time /= 60.0;
				cont = (int) (time%60);
				time /= 60.0;
				int conq = (int) (time%24);
				int d = (int) (time/24);
	
				if (d != 0) 
					sb.append(d).append("Days ");
				if (conq != 0) 
					sb.append(conq).append("H");
				if (cont != 0) 
					sb.append(cont).append("'");
				else 
					sb.append(sec).append("''");
				retValue.time = sb.toString();
			}
		}
		return retValue;
	}
	
	
	/**
	 * Every field defaults to "", so a track without two usable points shows blanks.
	 */
	public static final class TrackItemInfos {
		public String startTime = "";
		public String endTime = "";
		public String distance = "";
		public String time = "";
		public String averageSpeed = "";
		public String maxSpeed = "";
	}
}
