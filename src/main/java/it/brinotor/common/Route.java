/*
 * Keeps an editable, ordered list of route waypoints and keeps it in step with map views, database
 * rows and a navigation engine. Every edit (add, insert, move, remove, reverse) marks the route as
 * changed, renumbers the points, rebuilds their first, last and selected flags, updates any
 * existing views at the same index and notifies registered listeners. Saving works in two parts:
 * commitOnDb writes the route row, and commitPointsOnDb deletes the stored waypoints and writes
 * each current one again. The navigation methods read navData, which stays null until
 * initNavigationDataObject (or commitPointsOnDb) has been called.
 */
package it.brinotor.common;

import android.content.ContentResolver;
import android.content.Context;
import android.database.SQLException;
import android.graphics.Point;
import android.net.Uri;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.json.JSONObject;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavTripInfo;
import galberio.navigationfeatures.NavigationData;

public class Route extends GeoItems {
	public static final String TAG = "Route";
	
	public static final CharSequence NEWROUTE = "New Route";
	public static final CharSequence EDITROUTE = "Edit Current Route";
	public static final CharSequence SAVEROUTE = "Save Current Route";
	public static final CharSequence DELETEROUTE = "Delete Current Route";
	
	private String name;
	/**
	 * Set by every edit and by the constructor; cleared only by commitOnDb and loadRoute.
	 */
	private boolean changed = false;
	/**
	 * Lazily built and index-aligned with points; while it is null, edits change only points and
	 * skip view work.
	 */
	private Vector<WayPointView> pointViews;
	/**
	 * Holds -1 when nothing is selected.
	 */
	private int selectedIdx;
	private List<OnRouteChangeListener> listeners = new ArrayList<OnRouteChangeListener>();
	public boolean editing = true;
	private float totDistance = 0;
	
	private Vector<WayPoint> points = new Vector<WayPoint>();
	/**
	 * Chooses the value getType returns (7 when true, 2 otherwise); the pipe-format branch of
	 * setExtras can overwrite it.
	 */
	public boolean temp = true;
	
	private NavigationData navData = null;
	private boolean activeLeg = false;
	/**
	 * Both this index and activeLeg are handed to navData whenever it is rebuilt or retargeted.
	 */
	private int targetWpIndex = 0;
	private NavTripInfo navigationInfo = new NavTripInfo();
	
	/**
	 * A new route starts out marked as changed, so it counts as unsaved until committed.
	 */
	public Route(int id) {
		super(-1,-1,id);
		setChanged();
	}

	public void setName(String name) {
		this.name = name;
		setChanged();
		notifyListeners();
	}
	
	public boolean commitOnDb(Context con) {
		// The flag is cleared before delegating, so it stays false even if the superclass commit
		// fails.
		changed = false;
		return super.commitOnDb(con);
	}
	
	public String getName() {
		return name!=null ? name : "Route "+dbId;
	}
	
	@Override
	protected int getType() {
		if (temp) return 7;
		return 2;
	}
	
	public Vector<WayPoint> getPoints() {
		return this.points;
	}
	
	public boolean isEmpty() {
		return this.points==null || this.points.size()==0;
	}
	
	public int getPointCount() {
		return this.points==null ? 0 : this.points.size();
	}
	
	public Vector<WayPointView> getPointViews(Context con) {
		if (pointViews==null) 
			resetViews(con);
		return pointViews;
	}

	/**
	 * Builds one view per point in the same order; the view class depends on whether the
	 * navigation module is available.
	 */
	private void resetViews(Context con) {
		boolean navigationModule = Utils.isNavigationModuleAvailable(con);  
		pointViews = new Vector<WayPointView>();
		for (int i=0; i<points.size(); i++) {
			if (navigationModule){
				pointViews.add(new WayPointViewModuleNavigation(con, this.points.elementAt(i)));
			}else{
				pointViews.add(new WayPointView(con, this.points.elementAt(i)));
			}
		}
	}
	
	public boolean removeFromDb(Context con) {
		removeWayPointFromDb(con);
		return super.removeFromDb(con);
	}
	
	/**
	 * Returns early when the route has no stored waypoints. Otherwise it deletes the detail rows
	 * for this route, then joins the ids into one OR clause to delete the marker rows; for
	 * example, ids 4 and 9 give "_ID='4' OR _ID='9'".
	 */
	private void removeWayPointFromDb(Context con) {
		Vector<Integer> wayPointId = Utils.getWayPointID(con, dbId);
		Log.i("ROUTE", " waypoint "+ wayPointId.size()+" per route: "+ dbId);
		if(wayPointId.size() == 0)
			return;

		//REMOVE WAYPOINTS IN ROUTE_DETAILS
		Uri uri = Uri.parse(String.format("content://%s/WAYPOINT", "it.brinotor.singleAppEuropeHD.GeoItemsContentProvider"));
		String where = "ROUTE_ID=" + dbId;
		
		ContentResolver cresolver = con.getContentResolver();
		int result = cresolver.delete(uri, where, null);
		
		Log.i("ROUTE", "waypoint removed from ROUTE_DETAILS: "+result);
		
		String clausole = "";
		int size = wayPointId.size();
		
		for(int i =0; i<size; i++)
		{
			if( (i+1) == size)
				clausole += "_ID='"+wayPointId.get(i)+"'";
			else
				clausole += "_ID='"+wayPointId.get(i)+"' OR ";
			
		}
		
		Log.i("ROUTE", "removing from db: "+ clausole);
		//REMOVE WAYPOINTS IN MARKER
		result = cresolver.delete(Uri.parse(String.format("content://%s", "it.brinotor.singleAppEuropeHD.GeoItemsContentProvider")), clausole, null);
		
		Log.i("ROUTE", "waypoint removed from Markers: "+result);		
	}
	
	/**
	 * JSON is tried first. If parsing fails, the text is read as pipe-separated tokens: first a
	 * flag ("1" means temp), then x,y pairs. "0|100|200|300|400" adds points (100,200) and
	 * (300,400) and sets temp to false; addPoint renumbers them 0 and 1, whatever number the
	 * constructor was given.
	 */
	public void setExtras(String extras, Context c) {
		try {
			this.extras = new JSONObject(extras);
		} catch (Exception e) {
			this.extras = new JSONObject();	
			StringTokenizer st = new StringTokenizer(extras,"|");
			boolean temp = st.nextToken().equals("1");
			int i = 1;
			while (st.hasMoreTokens()) {
				int x = Integer.parseInt(st.nextToken()); 
				int y = Integer.parseInt(st.nextToken());
				WayPoint wp = new WayPoint(x, y, -1, i);
				this.addPoint(wp, c);
				i++;
			}
			// The local flag is only copied to the field after all points are added.
			this.temp = temp;
		}
	}
	
	@Override
	public void setExtras(String dbExtra) {}
	
	public boolean commitPointsOnDb(Context con) {
		
		// navData is rebuilt from the current coordinates before the database work, so navigation
		// sees the committed geometry even if the write fails.
		initNavigationDataObject();
		boolean result = true;
		
		try {
			removeWayPointFromDb(con);
			// The point list is locked while each waypoint is rewritten under this route's id; an
			// SQLException makes the method return false.
			synchronized (points) {
				int size = points.size();
				Log.i("ROUTE", " waypoint # " +size);
				for(int i =0; i<size; i++)
					points.get(i).commitOnDb(con, this.dbId);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	@Override
	protected String serialize() {
		return getExtras().toString();
	}
	
	public void insertPoint(WayPoint p, int index, Context con) {
		setChanged();
		
		points.add(index, p);
		// Every point is renumbered, and the first and last flags and the selection are rebuilt,
		// as in addPointAt.
		for (int i = index + 1; i < points.size(); i++){
			WayPoint tmp = points.get(i);
			tmp.setNo(i);
		}
		// The selection moves with its point: with index 1 inserted and selectedIdx 2, the new
		// selection is 3. A selectedIdx of -1 stays -1.
		int sel = selectedIdx >= index ? selectedIdx + 1 : selectedIdx;
		// resetFlagsAndNumbers clears every select flag, so the selection must be set again
		// afterwards.
		resetFlagsAndNumbers();
		setFirstAndLastFlags();
		setSelectedWaypoint(sel, false, false);
		
		boolean navigationModule = false;
		// A null context means the plain WayPointView is used.
		if(con != null)
			navigationModule = Utils.isNavigationModuleAvailable(con);
 		
		if (pointViews != null) {
			
			WayPointView tmp;
			
			if (navigationModule) 
				tmp = new WayPointViewModuleNavigation(con, p);
			else
				tmp = new WayPointView(con, p);
			
			// Each new view is laid out at its suggested minimum size before it joins pointViews.
			tmp.layout(0, 0,  tmp.getSuggestedMinimumWidth(),  tmp.getSuggestedMinimumHeight());
			pointViews.add(index, tmp);
		}
		
		// geoPoint follows the point that was edited last.
		geoPoint = p.geoPoint;
		notifyListeners();
	}
	
	public void movePointAt(Point p, int index, Context con) {
		setChanged();
		// index must lie inside points; Vector.get throws otherwise.
		WayPoint toChange = points.get(index);
		toChange.setXY(p.x, p.y);

		if (pointViews!=null) {
			WayPointView toDisplay = pointViews.get(index);
			toDisplay.setXY(p.x, p.y);
			toDisplay.layout(0, 0,  toDisplay.getSuggestedMinimumWidth(),  toDisplay.getSuggestedMinimumHeight() );
		}
		
		geoPoint = toChange.geoPoint;
		notifyListeners();
	}
	
	public void reverse (Context con) {
		setChanged();
		// The flags are stale after reversing and are rebuilt next; the guard is there because
		// firstElement throws on an empty vector.
		Collections.reverse(this.points);

		resetFlagsAndNumbers();
		if (!points.isEmpty())
			setFirstAndLastFlags();

		// The selection is mirrored: with 5 points, index 1 becomes 3. A selectedIdx of -1 becomes
		// 5, which setSelectedWaypoint turns back into -1.
		this.selectedIdx = this.points.size() - this.selectedIdx - 1;
		setSelectedWaypoint(this.selectedIdx, false, false);
		
		if (this.pointViews != null)
			Collections.reverse(this.pointViews);
		
		// The route row is committed at once, which also clears the changed flag set at the start.
		this.commitOnDb(con);
		notifyListeners();
	}
	
	public Point getRouteCenter () {
		Point[] boundingBox = getRouteBoundingBox();
		Point minPoint = boundingBox[0];
		Point maxPoint = boundingBox[1];
		// This is the midpoint of the box. For a box from (10,20) to (30,60), it returns (20,40).
		int x_mid = (maxPoint.x + minPoint.x)/2; 
		int y_mid = (maxPoint.y + minPoint.y)/2;
		Point routeCenter = new Point(x_mid,y_mid);
		return routeCenter;
	}
	
	/**
	 * Returns {min, max} corners taken over all points' x and y.
	 */
	public Point[] getRouteBoundingBox () {
		// The starting values seed the comparisons: each lies past the map's edge on its own side,
		// so any point replaces it, and an empty route returns these seed values unchanged as the box.
		int x_max = -20038301;
		int x_min = 20038301;
		int y_max = -20038301;
		int y_min = 20038301;

		for(int i = 0; i < points.size(); i++) {

			if(points.get(i).getX() > x_max)
				x_max = points.get(i).getX();

			if(points.get(i).getX() < x_min)
				x_min = points.get(i).getX();

			if(points.get(i).getY() > y_max)
				y_max = points.get(i).getY();

			if(points.get(i).getY() < y_min)
				y_min = points.get(i).getY();
		}
		
		Point routeMin = new Point(x_min,y_min);
		Point routeMax = new Point(x_max,y_max);
		Point[] limit = {routeMin,routeMax};
		return limit;
	}
	
	public NavigationData getNavData() { return navData; }
	public NavTripInfo getNavigationInfo() { return navigationInfo; }
	
	public WayPointView addPoint(WayPoint p, Context con) {
		// Appends at the end, so the new point becomes the last one and the selected one.
		return addPointAt(p, con, points.size());
	}

	/**
	 * Order matters: insert, add the view at the same index, rebuild the numbers and flags, then
	 * select the new point without sending a separate notification.
	 */
	public WayPointView addPointAt(WayPoint p, Context context, int index) {
		setChanged();
		points.add(index, p);
		boolean navigationModuleAvailable = false;
		if (context != null)
			navigationModuleAvailable = Utils.isNavigationModuleAvailable(context);
		WayPointView view = null;
		if (pointViews != null) {
			if (navigationModuleAvailable) 
				view = new WayPointViewModuleNavigation(context,p);
			else
				view = new WayPointView(context, p);
			
			view.layout(0, 0,  view.getSuggestedMinimumWidth(),  view.getSuggestedMinimumHeight() );
			pointViews.add(index,view);
		}
		
		resetFlagsAndNumbers();
		setFirstAndLastFlags();
		
		setSelectedWaypoint(index, false, false);
		
		geoPoint = p.geoPoint;
		notifyListeners();
		return view;
	}

	/**
	 * An unknown point is only logged. After a removal the selection moves to the previous point
	 * (removing index 3 selects 2), or stays at index 0 when the first point was removed.
	 */
	public void removePoint(WayPoint pointToDelete) {
		int pos = points.indexOf(pointToDelete);
		if (pos < 0)
			Log.e(TAG, "Trying to delete waypoint that does not exist");
		else {
			setChanged();
			points.remove(pos);
			if (pointViews != null)
				pointViews.remove(pos);
			
			resetFlagsAndNumbers();
			// Stays -1 when the last remaining point was removed.
			selectedIdx = -1;
			
			if (points.size() > 0) {
				if(pos != 0)
					pos = pos -1;
				setSelectedWaypoint(pos, false, false);
				setFirstAndLastFlags();
			}
			
			notifyListeners();
		}
	}

	/**
	 * Requires a non-empty list. A route with a single point has it flagged first but not last.
	 */
	private void setFirstAndLastFlags() {
		points.firstElement().setFirst(true);
		points.lastElement().setLast(points.size() > 1);
	}

	/**
	 * Also clears select flags, so callers must set the selection again.
	 */
	private void resetFlagsAndNumbers() {
		for (int i = 0; i < points.size(); i++) {
			WayPoint point = points.get(i);
			point.setNo(i);
			point.setFirst(false);
			point.setLast(false);
			point.setSelect(false);
		}
	}
	
	public void setSelectedWaypoint(int index) {
		setSelectedWaypoint(index, true, true);
	}
	
	/**
	 * Internal callers pass false for both flags because resetFlagsAndNumbers has already cleared
	 * selection and they notify on their own. An out-of-range index sets -1, but only an index
	 * that is too large is logged.
	 */
	private void setSelectedWaypoint(int index, boolean clearSelectedFlag, boolean notifyListeners){
		if (clearSelectedFlag){			
			for (int i=0; i<points.size(); i++) {
				points.get(i).setSelect(false);
			}
		}
		if (index>=0 && index<points.size()) {
			selectedIdx = index;
			points.get(selectedIdx).setSelect(true);
			if(notifyListeners)
				notifyListeners();
		}
		else {
			selectedIdx = -1;			
			if (index >= points.size())
				Log.e(TAG, "Trying to select OutOfBounds index: "+ selectedIdx);
		}
	}
	
	public int getSelectedWaypointIndex() {
		return selectedIdx;
	}
	
	/**
	 * Returns null when no valid selection exists.
	 */
	public WayPoint getSelectedWaypoint() {
		WayPoint point = null;
		if (selectedIdx<points.size() && selectedIdx!=-1) {
			point = points.get(selectedIdx);
		} else {
			Log.e(TAG, "Selected waypoint index is bad: "+ selectedIdx);
		}
			
		return point;
	}	
	
	public void initNavigationDataObject() {
		navData = new NavigationData();
		Vector<NavGeoPoint> pointsVect = new Vector<NavGeoPoint>();
		for (int i=0; i<points.size(); i++) {
			NavGeoPoint tmp = new NavGeoPoint(points.get(i).getX(), points.get(i).getY());
			pointsVect.add(tmp);
		}
		// The target index is passed only when there is at least one point.
		if(pointsVect.size() != 0){
			navData.setRoutePoints(pointsVect);
			navData.setTargetWPIndex(targetWpIndex, activeLeg);
		}
	}
	
	public class GpsLocation {
		public float 			course;
		public float 			speed;
		public NavGeoPoint 		gpsPoint = new NavGeoPoint(0, 0);
	};
	
	public class LoactionInfo {
		public LoactionInfo(float inLat, float inLon, int inSpeed, float inCourse) {
			lat = inLat;
			lon = inLon;
			speed = inSpeed;
			course = inCourse;
		}
		float lat;
		float lon;
		int speed;
		float course;
	};
	
	/**
	 * Requires navData to be set. Returns true only when the engine accepted the update and the
	 * target index, capped at the last point, changed; for example, an engine index of 7 on a
	 * 5-point route is stored as 4.
	 */
	public boolean checkTargetWPUpdate(LoactionInfo newLocation) {	
		
		GpsLocation locInfo = new GpsLocation();
		locInfo.gpsPoint.setCoords(newLocation.lat, newLocation.lon);
		locInfo.speed = newLocation.speed;
		locInfo.course = newLocation.course;
		
		boolean ret = false;
		
		if(!navData.updateRouteNavigationData(locInfo.gpsPoint, locInfo.speed, locInfo.course))
			return ret;
		
		
		int tmpTargetWPIndex = targetWpIndex;
		targetWpIndex = navData.getTargetWPIndex();
		targetWpIndex = targetWpIndex > points.size() - 1 ? points.size() - 1 : targetWpIndex;
		
		if(targetWpIndex != tmpTargetWPIndex)
			ret = true;	
		
		return ret;
	}

	/**
	 * Requires navData to be set. activeLeg is switched on only when the engine picks a different
	 * target.
	 */
	public void setNearestTargetWP(LoactionInfo newLocation) {
		GpsLocation locInfo = new GpsLocation();
		locInfo.gpsPoint.setCoords(newLocation.lat, newLocation.lon);
		locInfo.speed = newLocation.speed;
		locInfo.course = newLocation.course;
		navData.setNearestTargetWP(locInfo.gpsPoint, locInfo.speed, locInfo.course, 1);
		if(targetWpIndex != navData.getTargetWPIndex()) {
			targetWpIndex = navData.getTargetWPIndex();
			activeLeg = true;
		}
	}
	

	public void setGotoTargetWPIndex(int index){
		// Clamped to the valid range: 9 on a 4-point route gives 3, and a negative value gives 0.
		// An empty route also gives 0.
		index = index >= points.size() ? points.size() -1 : index;
		index = index < 0 ? 0 : index;
		targetWpIndex = index;
		activeLeg = true;
		
		navData.setTargetWPIndex(targetWpIndex, activeLeg);
	}

	@Override
	public int getIconId() {
		return R.drawable.route_icon;
	}

	public void removeLastPoint() {
		if (points.size()>0) {
			points.remove(points.size()-1);
			if(pointViews != null)
				pointViews.remove(pointViews.size()-1);
		}
		resetFlagsAndNumbers();
		if (points.size()>0)
			setFirstAndLastFlags();
		// Keeps the selection in range: with selectedIdx 4 and 4 points left it becomes 3, and on
		// an empty route it becomes -1.
		setSelectedWaypoint(Math.min(selectedIdx, points.size()-1), false,false);
		setChanged();
		if (points.size()>0) geoPoint = points.get(points.size()-1).geoPoint;
		notifyListeners();
	}
	
	public float getTotDistance() {
		return totDistance;
	}
	
	/**
	 * Sums the engine distance over consecutive pairs, so fewer than two points gives 0. The
	 * result is also cached for getTotDistance.
	 */
	public float calculateTotalDistance() {
		float dist = 0;
		Vector<WayPoint> v = points;
		synchronized (v) {
			for (int i=0; i<v.size()-1; i++) {
				dist += NavManager.syncGetDistance(v.elementAt(i).getX(), v.elementAt(i).getY(), v.elementAt(i+1).getX(), v.elementAt(i+1).getY());
			}
		}
		totDistance = dist;
		return dist;
	}
	
	public int getWaypointSelected()
	{
		return selectedIdx;
	}
	public boolean isChanged() {
		return changed;
	}
	private void setChanged() {
		changed = true;
	}

	public void export() {
		Vector<String> info = new Vector<String>();
		SettingsData s = SettingsData.getInstance(null);
		// Each leg adds two strings: the formatted distance, then the bearing with at most two
		// decimals and a degree sign.
		for (int i=0; i<points.size()-1; i++) {
			Point p1 = points.elementAt(i).getPoint();
			Point p2 = points.elementAt(i+1).getPoint();
			
			NumberFormat nf = NumberFormat.getInstance();
			nf.setMaximumFractionDigits(2);
			
			info.add(Utils.getDistanceText( NavManager.syncGetDistance(p1.x, p1.y, p2.x, p2.y) , s));
			info.add(nf.format(NavManager.syncGetBearing(p1.x, p1.y, p2.x, p2.y))+"°");
		}
		try {
			// The exported file is then moved into the common debug folder under the route's name
			// plus ".kmz". The listed exceptions are only printed.
			String path = RouteExport.routeExportKmz(points, info, "0");
			
			if(path != null) {
				File f = new File(path);
				File mo = new File(ApplicationCommonPaths.debug, this.getName() + ".kmz");
				f.renameTo(mo);
			}
		}catch(NullPointerException e){
			e.printStackTrace();
			}catch(IllegalArgumentException e){
                e.printStackTrace();
            }catch(IndexOutOfBoundsException e){
                e.printStackTrace();
            }catch(IOException e){
                e.printStackTrace();
            }
	}
	
	public static Route loadRoute(int id, Context context) {
		Route result = Utils.getRouteFromDBID(id, context);
		// A freshly loaded route counts as unchanged.
		if (result!=null) result.changed = false;
		return result; 
	}
	
	public void unselectAll() {
		for (WayPoint point : points) {
			point.setSelect(false);
		}
	}
	
	public interface OnRouteChangeListener {
		void onRouteChanged();
	}
	
	public void addListener(OnRouteChangeListener listener) {
		synchronized (listeners) {
			// Duplicate registrations are ignored.
			if (!listeners.contains(listener)) listeners.add(listener);
		}
	}
	
	public void removeListener(OnRouteChangeListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}
	
	public void notifyListeners() {
		// Calls listeners in the order they were registered.
		for (OnRouteChangeListener listener : listeners) {
			listener.onRouteChanged();
		}
	}
}
