package it.brinotor.map;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.location.Location;
import android.os.Handler;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.talbenor.widget.Baloon;
import com.talbenor.widget.BaloonBase;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.enm.EditRouteController;
import it.brinotor.enm.RouteNavigationConsoleView;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.weather.WindViewController;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavigationData;

public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, NavGpsListener {

	private boolean firstFixInRouteConsole;

	/**
	 * Map rotation angle in degrees: tap coordinates are rotated back by it
	 * before hit tests on balloons and items.
	 */
	public float angle;
	
	public boolean animationGoing;
	
    private Vector<WayPointView> waypoints;
	private boolean invalidated;
	public PinView pin1,
				pin2;
	private TrackPinView trackPinView;
	private View ugc_move;
	private boolean toggledPin;
	private LateralBaloon baloonRoute;
	private Baloon baloon;
	private GpsIconView gps;
	private boolean routeInConsole;
	private Route currentRoute;
	private UgcSight viewFinder,
					stillViewFinder;
	private WindViewController winds;
	
	String ugc_name;
	private boolean isPlayback;
	
	private NavigationData navData;
	
	public static boolean editingRoute;
	/** Flag to track that we've setted waypoint view to edit */
	private boolean routeEditing;
	private Button undo;
	private boolean isArticleShown;
	private MapInfos mExtents;
	private BaloonBase baloonDistance;
	private LinearLayout routeInfoContainer;
	private boolean isTidePinEnabled;
	private boolean isCurrentPinEnabled;
	private PinView baloonPin;
	private CanvasView canvasView;
	GeoItemView movingView;
	private Vector <GeoIconView> markers;
	
	private int distanceUnits;	
	private Point tmpPoint;
	private Rect tmpRect;
	/** Controller class for Edit Route Mode */
	private EditRouteController mEditRouteController;
	
    public interface OnChangedTargetWPListener {
        public void onChangedTargetWP(int activeWPidx);
    }
    private Vector<OnChangedTargetWPListener> mTargetWPListenerVector;
    
	private Handler mHandler;
	private RouteNavigationConsoleView mRouteNavigationConsole;
	
	private SpeedRemover speedRemover;
	private NOverlaySpeedMgr speedMgr;
	

    private void moveViewFinder(int x, int y) {
		viewFinder.getGeoItem().setXY(x,y);
		stillViewFinder.getGeoItem().setXY(x,y);
		
		Rect rec=getBoundsForView(viewFinder, tmpRect);
        viewFinder.layout(rec.left, rec.top, rec.right, rec.bottom);
		
		Rect rec2=getBoundsForView(stillViewFinder, tmpRect);
		stillViewFinder.layout(rec2.left, rec2.top, rec2.right, rec2.bottom);
		
		viewFinder.invalidate();
		stillViewFinder.invalidate();
	}

	public void moveViewFinderOnGps(int x, int y) {
		viewFinder.getGeoItem().setXY(x,y); 
		// Setting invalidated makes setViewsInPosition relayout all views, so the view finder
		// follows the GPS.
		invalidated=true;
		setViewsInPosition();
	}

	public void toggleUGCComponents(int x, int y, String url, String name) {
		ugc_name = name; 
		// Visibility of the main view finder decides the state for all three UGC views, which
		// toggle together.
		if (viewFinder.getVisibility()==View.VISIBLE){
			viewFinder.setVisibility(View.GONE);			
			stillViewFinder.setVisibility(View.GONE);
			ugc_move.setVisibility(View.GONE);
		} else {
			viewFinder.setVisibility(View.VISIBLE);
			stillViewFinder.setVisibility(View.VISIBLE);
			ugc_move.setVisibility(View.VISIBLE);
			moveViewFinder(x, y);
		}
		canvasView.invalidate();
	}

	/**
	 * Hide both pins or show 2 pins, stating from last pins center if existing
	 */
	public void togglePinsKeepingPosition() {
		Point p1p = pin1.getPoint();
		Point p2p = pin2.getPoint();
		togglePins(p1p.x, p1p.y, p2p.x, p2p.y);
	}
	
	/**
	 * Hide both pins or show 2 pins in the center of the map
	 */
	public void togglePins() {
		Point cent = new Point();
		// The view center is converted from pixels to map units before placing the pins.
		mExtents.fxyToMM(this.getWidth()/2.0F, this.getHeight()/2.0F, cent);
		// The second pin is placed 88 pixels east of the center, converted to map units through
		// metersPerPixel.
		togglePins(cent.x, cent.y, cent.x+(int)(88.0*mExtents.metersPerPixel), cent.y);
	}

	public void togglePins(Point pin1, Point pin2, int pinHavingBalloon){
		restorePinsPosition(pin1, pin2, pinHavingBalloon);
	}

	/**
	 * Show 2 pins with indicated points
	 * 
	 * @param pin1 ref 1 point
	 * @param pin2 ref 2 point
	 * @param pinHavingBalloon
	 */
	public void restorePinsPosition(Point pin1, Point pin2, int pinHavingBalloon) {  
		this.pin1.setVisibility(VISIBLE); 
		this.pin2.setVisibility(VISIBLE); 
		try { 
			invalidated=true;
			//check which balloon is visible
			switch (pinHavingBalloon) {
			case 1:
				baloonPin = this.pin1;
				break;
			case 2:
				baloonPin=this.pin2;
				break;
			default:
				baloonPin = this.pin2;	
				break;
			}
			movePins(pin1.x, pin1.y, pin2.x, pin2.y);
			showBaloonDistance();
			// invalidated is set only around movePins so that pin moves trigger a full relayout.
			invalidated=false;	
			// restore pins status
			this.pin1.setIconId(R.drawable.pinattach);
			this.pin2.setIconId(R.drawable.pin);
			this.pin1.bringToFront();
			this.pin2.bringToFront();
			
			// Restored pins start detached from the GPS; only togglePins reattaches pin 1 when the
			// GPS icon covers the view center.
			this.pin1.connected=false;
			this.pin2.connected=false;			
		} catch (Exception e) {
			e.printStackTrace();
		}
		toggledPin=true;
		setDistanceForPins();
		canvasView.invalidate();
	}

	public void togglePins(int x, int y, int x2, int y2) {
			// Pin visibility is judged by pin1 alone; both pins are always shown or hidden
			// together.
			if (this.pin1.getVisibility()==View.VISIBLE) {
				FlurryAgent.endTimedEvent("Home Screen - Time spent using distance");
				this.pin1.setVisibility(INVISIBLE);
				this.pin2.setVisibility(INVISIBLE); 
				hideBaloonDistance(); 
			} else { 
				FlurryAgent.logEvent("Home Screen - Time spent using distance", true);
				this.pin1.setVisibility(VISIBLE);
				baloonPin=this.pin2;
				this.pin2.setVisibility(VISIBLE); 							
				
				try { 
					showBaloonDistance();
					invalidated=true;
					movePins(x, y, x2, y2);
					invalidated=false;	
					// restore pins status
					pin1.setIconId(R.drawable.pinattach);
					pin2.setIconId(R.drawable.pin);
					pin1.bringToFront();
					pin2.bringToFront();
					pin1.connected=false;
					pin2.connected=false;
					if (gps != null && gps.getVisibility() == View.VISIBLE){
						gps.getHitRect(tmpRect);
						// If the visible GPS icon covers the view center, pin 1 is attached to the
						// GPS so it follows later fixes.
						if (tmpRect.contains((int) (this.getWidth() / 2f),(int) (this.getHeight() / 2f))) {
							pin1.connected = true;
							pin1.bringToFront();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				toggledPin=true;
		        setDistanceForPins();
			} 
			canvasView.invalidate();
		}

	public boolean pinsEnabled() {
		return pin1.getVisibility()==View.VISIBLE;
	}

	public void removeMarker(int databaseId) {
		// Removing from the vector shifts later elements down, so the element right after a match
		// is not checked in this pass.
		for (int i = 0; i < markers.size(); i++) {
			if (markers.elementAt(i).item.dbId == databaseId){
				removeView(markers.elementAt(i));
				markers.remove(markers.elementAt(i));	
			}
		}		
	}

	public void removeAllMarkers() {
		GeoIconView current = null;
		for (int i = 0; i < markers.size(); i++) {
			GeoIconView v = markers.elementAt(i);
			// In playback the GPS icon is kept as the only marker; its view is not removed.
			if (isPlayback && v instanceof GpsIconView) {
				current = v;
			} else{
				removeView(v);
			}
		}
		markers.removeAllElements();
		if (current != null){
			markers.add(current);
		}
	}

	@Override
	public void gpsEnabled() {
		showGpsIcon(true);
	}

	@Override
	public void gpsDisabled() {
		//do nothing here
	}
	
	@Override
	public void gpsUpdated(Location location) {
		Log.i("NOVERLAYVIEW", "GPS UPDATED");
		SettingsData settings = SettingsData.getInstance(null);
		Point newMMPoint = NavManager.latLongToMm(location);
		gps.item.setPoint(newMMPoint);
		NavGeoPoint fix = new NavGeoPoint(newMMPoint.x, newMMPoint.y);
		gps.bringToFront();
		// The GPS icon shows its bearing only when the map is not rotated; on a rotated map the
		// bearing is forced to 0.
		if (angle==0)
			gps.setBearing(location.getBearing());
		else
			gps.setBearing(0);
		float speed = location.getSpeed();
		gps.setSpeed(speed);
		showGpsIcon(false);
		
		// NAVIGATION MODULE
		// ******************************************************************
		updateRouteConsoleData(location, settings);
		// Each fix restarts a 5 second timer, so the speed remover runs only when fixes stop
		// arriving.
		mHandler.removeCallbacks(speedRemover);
		mHandler.postDelayed(speedRemover, 5000L); // speed expires in 5 seconds


		// SPEED REFRESHER ******************************************************************
		speedMgr.updateSpeed(
				speed,
				routeInConsole,
				mEditRouteController,
				mRouteNavigationConsole,
				isMainScreen(),
				settings);
		// UPDATE PIN *****************************************
		if(pin1.getVisibility()==View.VISIBLE){
				// A pin connected to the GPS follows each fix; movingView is swapped to that pin
				// so the balloon and distance are placed for it, then restored.
				if (pin1.connected){
					GeoItemView back = movingView;
					movingView = pin1;
					pin1.item.setPoint(newMMPoint);
					setDistanceForPins();
					setBaloonInPosition();
					movingView = back;
				} else 
				if (pin2.connected){
					GeoItemView back = movingView;
					movingView = pin2;
					pin2.item.setPoint(newMMPoint);
					setDistanceForPins();
					setBaloonInPosition();
					movingView = back;
				}
		}
		
		// While an animation runs, recalculation and view layout are skipped for this fix.
		if (!animationGoing) {
			recalculate();
			setViewsInPosition();
		}
	}

	/** Use NOverlaySpeedMgr instead. */
	@Deprecated
	public void refreshSkiSpeedUnit() {
		speedMgr.refreshSkiSpeedUnit();
	}

	private void updateRouteConsoleData(Location location, SettingsData settings) {
		Point newMMPoint = NavManager.latLongToMm(location);
		NavGeoPoint fix = new NavGeoPoint(newMMPoint.x, newMMPoint.y);
		float cog = location.getBearing();
		float speed = location.getSpeed();
		// The unconverted m/s value is kept because the native navigation engine is fed metres per
		// second.
		float msSpeed = location.getSpeed();
		switch (settings.distanceUnits) {
		case 2:
			// Speed from Location is in metres per second; distanceUnits 2 converts to knots, e.g.
			// 10 m/s gives about 19.4 kn.
			speed = (float)(speed * 1.9435611405359934); // m/s to knots
			break;
		case 3:
			// Distance units 3 converts to miles per hour, e.g. 10 m/s gives about 22.4 mph.
			speed = (float)(speed * 2.237408231974978); // m/s to mph
			break;
		default:
			// Any other distance unit falls back to km/h, e.g. 10 m/s gives 36 km/h.
			speed = (float)(speed * 3.6); // m/s to km/h
			break;
		}
		
		// On the first fix after a route enters the console the active leg is reset to -1 and
		// navigation info is recomputed once from this position.
		if (routeInConsole && firstFixInRouteConsole) {
			WayPointViewModuleNavigation.activeLegIndex = -1;
			getNavigationInfo(newMMPoint);
			firstFixInRouteConsole = false;
		}
		
		if (navData == null || waypoints == null){
			return;
		}
		
		int activeWp, newTarget;
		
		activeWp = navData.getTargetWPIndex();
		// The native target index can run past the last waypoint; it is clamped to the last one,
		// so an empty list yields -1.
		if (activeWp >= waypoints.size()){
			activeWp = waypoints.size() - 1;
		}
		if (waypoints != null && activeWp < waypoints.size()) {
			WayPointViewModuleNavigation.activeLegIndex = activeWp;
		}

        //Update underlying native engine navigation thread with GPS data
        navData.updateRouteNavigationData(fix, msSpeed, cog);
        
		
        newTarget = activeWp;
		// Select new active waypoint when reached
		if(navData.getTargetStatus() == 1) {
			if (waypoints != null && newTarget < waypoints.size()) {
				if(currentRoute != null){
					currentRoute.setSelectedWaypoint(newTarget);
				}
			}
		}
		// The native engine is updated on every fix, but console data is built only while a route
		// is shown in the console.
		if (routeInConsole == false) {
			return;
		}

		RouteNavigationData routeNavData = new RouteNavigationData();
		routeNavData.setDistanceUnits(settings.getDistanceUnits());
		routeNavData.setSpeedUnits(settings.getSpeedUnits());
		if (waypoints != null && activeWp < waypoints.size()) {
			routeNavData.setActiveWaypoint(activeWp);
		}
		routeNavData.setTimeToWaypointSeconds(navData.getShip2ActiveWpTimeInsecs());
		routeNavData.setDistanceToWaypoint(Utils.convertDistance(settings.distanceUnits, navData.getShip2ActiveWpDistance()));
		routeNavData.setTimeToEndSeconds(navData.getShip2LastWpTimeInsecs());
		
		routeNavData.setDistanceToEnd(Utils.convertDistance(settings.distanceUnits, navData.getShip2LastWpDistance()));
		// The console value is capped at 999.9 in the chosen unit.
		if(speed > 999.9f)
			speed = 999.9f;
		
		routeNavData.setBrg(navData.getShip2ActiveWpCourse());
		routeNavData.setSpeed(speed);
		routeNavData.setCog(cog);
			
		if (mRouteNavigationConsole != null) {
			mRouteNavigationConsole.onDataChanged(routeNavData);
			showRouteNavigationConsole();
		}
	}

	public void clearWayPointView() {
	}

	public void enableEditing(Route route) {
		editingRoute=true;
		int size = route.getPointCount();
		// A different route already on screen is removed before this one is put into editing.
		if (waypoints != null && !waypoints.equals(route.getPointViews(getContext()))) {
			removeActiveRoute();
		}
		currentRoute = route;
		((Route)currentRoute).editing = true;
		waypoints = currentRoute.getPointViews(getContext());
		routeEditing = true;
		if (Utils.isNavigationModuleAvailable(getContext())) {
			// Route data is refreshed in the editor only when the route has at least two points.
			if (size > 1 && mEditRouteController != null) {
				mEditRouteController.updateRouteData();
			}
			WayPointViewModuleNavigation.setRouteInConsole(false);
			WayPointViewModuleNavigation.setRouteInEditing(true);
		} else {
			// Without the navigation module the undo button and route info appear only once the
			// route has a point.
			if (size > 0) {
				undo.setVisibility(View.VISIBLE);
				if (routeInfoContainer != null) {
					routeInfoContainer.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	public void disableEditing() {
		editingRoute=false;
		if (Utils.isNavigationModuleAvailable(getContext())) {
			if (currentRoute != null && currentRoute.getPointCount() == 1) {
				NLocationManager loc = null;
				try {
					loc = NLocationManager.getInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A single-point route gets a start point added at index 0 when editing ends,
				// taken from the GPS fix or else the visible map center.
				Point dst = new Point(gps.item.getX(), gps.item.getY());
				// loc stays null if getInstance throws, and this line then dereferences it.
				if (!loc.isEnabled() || !loc.getFirstFixReceived()) {
					// no GPS fix: fall back to the center of the visible map
					int x = mExtents.getWest() + (mExtents.getEast() - mExtents.getWest())/2;
					int y = mExtents.getSouth() + (mExtents.getNorth() - mExtents.getSouth())/2;
					dst.set(x, y);
				}
				WayPoint tmp = new WayPoint(dst, -1, 0);
				currentRoute.addPointAt(tmp, getContext(), 0);
				canvasView.invalidate();
				WayPointViewModuleNavigation.setRouteInEditing(false);
				WayPointViewModuleNavigation.setRouteInConsole(false);
			}
		} else {
			if (routeInfoContainer != null) {
				routeInfoContainer.setVisibility(View.GONE);
			}
			hideRouteUndoButton();
		}
		routeEditing = false;
	}

	public void hideRouteUndoButton() {
		if (undo != null) {
			undo.setVisibility(View.GONE);
		}
	}

	public boolean isEditingRoute() {
		return routeEditing;
	}

	public boolean isMovingUGCObjects() {
		return ugc_move.getVisibility()==View.VISIBLE;
	}

	public void setDistanceForPins() {
		if (this.pin1.getVisibility() == View.VISIBLE) {
			int x1 = pin1.item.getPoint().x;
			int y1 = pin1.item.getPoint().y;
			int x2 = pin2.item.getPoint().x;
			int y2 = pin2.item.getPoint().y;
			int bear = (int)NavManager.syncGetBearing(x1, y1, x2, y2);
			String distance = Utils.getDistance(distanceUnits, x1, y1, x2, y2);
			try {
				PinView tmp=baloonPin;
				// With no balloon pin and no pending toggle, only the distance balloon texts are
				// refreshed in place; after a toggle pin 2 gets the balloon once and the toggle
				// flag is cleared.
				if(tmp==null) {
					if (!toggledPin) {
						if (baloonDistance != null) {
							TextView baloonTitle = (TextView) baloonDistance.findViewById(R.id.baloon_title);
							if (baloonTitle != null) {
								baloonTitle.setText(distance);
							}
							TextView baloonSubtitle = (TextView) baloonDistance.findViewById(R.id.baloon_subtitle);
							if (baloonSubtitle != null) {
								baloonSubtitle.setText(bear + "°");
							}
						}
						return;
					} else {
						tmp=this.pin2;
						toggledPin=false;
					}
				}
				if (tmp != null){ 
					setBaloon(tmp.getPoint().x, tmp.getPoint().y, -1, distance, bear + "°", 3, null , null);
				}
			} catch (Exception e) {
				
			}
		}
	}

	public void refreshWindBaloon(WindViewController.WindInfo wi) {
		Log.i("NOVERLAYVIEW", "refreshWindBaloon is wi null? "+(wi==null) + " mmp  "+mExtents.metersPerPixel);
		// Wind balloons are skipped when zoomed out beyond 1618 metres per pixel or when no wind
		// info was found.
		if (mExtents.metersPerPixel > 1618.0 || wi == null)
			return;
		float lastWindX = wi.latitude; 
		float lastWindY = wi.longitude;
		int[] p= NavManager.syncLatLongToMm(lastWindX, lastWindY);
	    Point mm = new Point(p[0], p[1]);
		Location l = new Location("");
		l.setLatitude(wi.latitude);
    	l.setLongitude(wi.longitude);
    	Log.i("NOVERLAYVIEW", "refreshWindBaloon "+wi.latitude + " - "+wi.longitude+ ", angle: "+wi.angle);
		setBaloon(mm.x, mm.y, R.drawable.nil_icon, getResources().getString(R.string.wind)+"\n"+(int)wi.speed+" kts - "+(int)wi.angle+" ° "+wi.nswe, (String)Utils.LatLongRep(l).elementAt(0)+" - "+(String)Utils.LatLongRep(l).elementAt(1), 2, "", null);
		RotableImageView im = (RotableImageView)findViewById(R.id.baloon_image);
	
		// The wind arrow is turned by the wind angle plus 180 degrees so it points the other way
		// from the reported direction; the matrix rotates around the icon center.
		im.setRotation((int) wi.angle+180);
		
		Matrix matrix = new Matrix();
		Rect db2 = wi.icon.getBounds();
		matrix.postRotate(wi.angle+180f,(db2.right-db2.left)/2,(db2.bottom-db2.top)/2);    

		im.setImageMatrix(matrix);
		im.setImageDrawable(wi.icon);
		im.setScaleType(ImageView.ScaleType.MATRIX);
	}
	
	public void loadDistanceBetweenRoutePins(Point p, boolean ignoreXYshift) {
		RouteManager manager = RouteManager.getInstance();
        if (manager != null) {
        	int state = manager.getCurrentState();
    		NavGeoPoint intersect;
    		// Unless told to ignore it, the tap point is snapped to the route, and a miss yields
    		// null.
    		if(!ignoreXYshift){
    			intersect = checkIfRouteIntersectPoint(p); 
    		}else{
    			intersect = new NavGeoPoint(p.x, p.y);
    		}
			// The distance balloon is shown only when the tap hits the route and the route manager
			// is in state 5; otherwise a visible route balloon is hidden.
			if (intersect != null && state == 5) {
				if (baloonRoute.getVisibility() == View.VISIBLE) {
					baloonRoute.setVisibility(View.GONE);
				}
				float distance = manager.getRouteLength();   

				setBaloon((int)intersect.getX(), (int)intersect.getY(), null, String.valueOf(distance), "", 8, "", null);
				FlurryAgent.logEvent("152. Route - distance balloon on the screen");
			} else if (baloonRoute.getVisibility() == View.VISIBLE) {
				baloonRoute.setVisibility(View.GONE);
			}
        }
	}

	public void loadDistanceBetweenRoutePins(Point p) {
		loadDistanceBetweenRoutePins(p, false);
	}

	/**
	 * Performs single tap handling
	 * @param e the MotionEvent of the tap
	 * @return true if the tap was handled, false otherwise
	 */
	
	public boolean singleTap(MotionEvent e) {
		// While a current pin, tide pin or article is shown, taps only hide the distance balloon
		// and are left unhandled.
		if (isCurrentPinEnabled || isTidePinEnabled || isArticleShown){
			if(baloonDistance.getVisibility()==View.VISIBLE)
				baloonDistance.setVisibility(INVISIBLE);
			return false;
		}
		
		float rotatedX = e.getX();
		float rotatedY = e.getY();
		
		// Balloon and wind hit tests work in unrotated view coordinates, so the tap is rotated by
		// minus the map angle around the view center.
		if (angle!=0) {
			// rotate the tap back around the view center
			float angle2 = -(float)Math.toRadians(this.angle);
			float anglecenterX = rotatedX;
			float anglecenterY = rotatedY;
			float centerTX = this.getWidth()/2;
			float centerTY = this.getHeight()/2;

			rotatedX = (anglecenterX-centerTX)*FloatMath.cos(angle2) - (anglecenterY-centerTY)*FloatMath.sin(angle2)+centerTX;
			rotatedY = (anglecenterX-centerTX)*FloatMath.sin(angle2) + (anglecenterY-centerTY)*FloatMath.cos(angle2)+centerTY;
		}
		Rect r = tmpRect;
		baloon.getHitRect(r);
		boolean hitted=r.contains((int) (rotatedX), (int) (rotatedY));
		// A visible balloon takes the tap: outside it the balloon is hidden, inside it the tap
		// acts as a press of the balloon button; either way the tap is reported unhandled.
		if (isBallonVisible()) {
			if (!hitted) {
				hideBaloon();
				return false;
			}
			onClick(findViewById(R.id.baloon_button));
			return false;
		}
		
		if (isEditingRoute()) {
			
			// Waypoint hit testing uses the raw tap position, not the rotated one.
			tmpPoint.set((int)e.getX(), (int)e.getY());
			movingView = getTouchedObject(tmpPoint);
			if (movingView != null && movingView instanceof WayPointView) {
				WayPointView tmpView = (WayPointView)movingView;
				// it's easier to take selected wp from item rather than the index into waypoints array
				int no = ((WayPoint)tmpView.item).getNo();
				currentRoute.setSelectedWaypoint(no);
				if (mEditRouteController != null) {
					mEditRouteController.updateRouteData();
				}

				// In editing mode the listener vector is iterated without a null check, unlike in
				// console mode.
				for (OnChangedTargetWPListener changeWPListener : mTargetWPListenerVector){
					changeWPListener.onChangedTargetWP(no);
				}

				setBaloon(tmpView.item.getX(),tmpView.item.getY(),-1,"", "",5,"",null);
			} else {
				hideBaloonWaypoint();
			}
			return true; 
		}

		if (routeInConsole) {
			tmpPoint.set((int)e.getX(), (int)e.getY());
			movingView = getTouchedObject(tmpPoint);
			if (movingView != null && movingView instanceof WayPointView) {
				WayPointView tmpView = (WayPointView)movingView;
				// it's easier to take selected wp from item rather than the index into waypoints array
				int no = ((WayPoint)tmpView.item).getNo();
				currentRoute.setSelectedWaypoint(no);
				// Waypoint 0 is selected but never becomes the navigation target; target listeners
				// are told only for later waypoints.
				if (no != 0 && navData != null) {
					setCurrentWaypointIndex(no);
					if (mTargetWPListenerVector != null){
						for (OnChangedTargetWPListener changeWPListener : mTargetWPListenerVector){
							changeWPListener.onChangedTargetWP(no);
						}
					}
				}
				invalidate();
			}
			return true;
		} else if (winds!=null) {
			WindViewController.WindInfo wi = winds.getWindInfo((int)(rotatedX), (int)(rotatedY));
			if (wi!=null) {
				refreshWindBaloon(wi);
			}
			return true;
		}
		return false;
	}

    public void changeWPInEditMode(int activeLeg) {
        currentRoute.setSelectedWaypoint(activeLeg);
    	if (mEditRouteController != null) {
			mEditRouteController.updateRouteData();
		}
    	hideBaloonWaypoint();
		invalidate();
    }

	/** Sets the wind controller used to look up wind info on tap */
	public void setWinds(WindViewController wi) {
		winds = wi;
	}

	public void unsetPlaybackMode() {
		try{ 
			isPlayback = false;
			removeView(trackPinView);
			setViewsInPosition();
			invalidate();
		} catch (Exception e) {
		}
	} 
}
