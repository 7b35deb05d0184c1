package it.brinotor.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.flurry.android.FlurryAgent;
import com.talbenor.widget.Baloon;
import com.talbenor.widget.BaloonBase;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.enm.EditRouteController;
import it.brinotor.enm.RouteNavigationConsoleView;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemView;
import it.brinotor.geoViews.GpsIconView;
import it.brinotor.geoViews.LiftPinView;
import it.brinotor.geoViews.PinView;
import it.brinotor.geoViews.TrackPinView;
import it.brinotor.geoViews.UgcSight;
import it.brinotor.geoViews.WayPointView;
import it.brinotor.map.singleapp.SingleAppMainView;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.nativelib.NavManager;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.newsstand.store.NearbyArticlesSwitcherActivity;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navtrack.Point3D;
import galberio.navtrack.Track;

/**
 * Map overlay view group that holds the GPS icon, route and waypoint pins, balloons, viewfinders
 * and a pool of tide and current pins, and handles touch and gesture input for them. Every child
 * is added in the constructor, so later code only toggles their visibility or position.
 */
public class NOverlayView extends ViewGroup implements  GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, NavGpsListener {

	private GpsIconView gps;
	private 	PinView lastSkiPinClicked;
	private EditRouteController mEditRouteController;
	GeoItemView movingView;
	private Vector<Vector<NavGeoPoint>> routePoints;
	public final String TAG = "NOVERLAYVIEW";
	public boolean isStartPointFromGPSDeleted = false;
	private boolean inSightEnabled = false;
	MyInfoDescriptor myInfoDescriptor = null;
	Vector<MyInfoDescriptor.StationInfo> current = null;
	Vector<MyInfoDescriptor.StationInfo> tide = null;
	private NOverlaySpeedMgr speedMgr = new NOverlaySpeedMgr();
	private boolean routeInConsole = false;
	boolean singleApp = true;
	private boolean mSightOverlayEnabled = true;
	private PinView baloonPin = null;
	Point marineRoutefirstPoint = new Point();
	Point marineRoutesecondPoint = new Point();
	AlertDialog mGpsNotActiveDialog = null;
	AlertDialog mGPSFixNotAvailable = null;
	Point baloonWayPointPosition = new Point();
	Point pinPoint = new Point();
	Point rotatedPoint = new Point();
	private boolean isArticleShown = false;
	private boolean skiIsShowing = false;
	Point movoToDst = new Point();
	TinyLongTapRunnable mTinyLongTapRunnable = null;
	private final long LONG_TAP_WAIT_TIME_FOR_FIRST_WP = 200L;
	private final long LONG_TAP_WAIT_TIME_FOR_OTHERS_WP = 200L;
	private final int MOVE_TOLERANCE = 10;
	/**
	 * This field is read during construction, before the constructor body runs, so getResources()
	 * must already work from the context passed to super.
	 */
	final float testdensity = getResources().getDisplayMetrics().density;
	private boolean firstFixInRouteConsole = true;
	private boolean toggledPin = false;
	private boolean isPlayback = false;
	private Point movePoint = new Point();
	public float angle=0;
	private boolean isTidePinEnabled = false;
	private boolean isCurrentPinEnabled = false;
	int pinPosition = 0;

    /**
     * Deletes the waypoint held in movingView from the current route. movingView is cleared on
     * every click, even when the button is not delete_waypoint or no waypoint was held.
     */
    private final View.OnClickListener wayPointDeleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if( v.getId() == R.id.delete_waypoint ){
   				WayPointView wayPoint = (WayPointView)movingView;
   				Log.i(TAG, "sdelete_waypoint.. null?? " + ((wayPoint==null) ? true : false));
   				if( wayPoint != null){
   					WayPoint toRemove = (WayPoint)wayPoint.item;
   					currentRoute.removePoint(toRemove);
	   				removeView(wayPoint);
	   				int size = waypoints.size();
	   				// Once the last waypoint is gone, the stored START_FROM_GPS preference decides
	   				// whether the route start is treated as deleted.
	   				if(size == 0){
	   					isStartPointFromGPSDeleted = mPreferences.getBoolean("START_FROM_GPS", false);
	   				}
	   				hideBaloonWaypoint();
	   				if( mEditRouteController != null )
			   				mEditRouteController.updateRouteData(); 
	   				invalidate();
					// The map is recentred on the route's new selected waypoint. Nothing is sent
					// when the route has none left.
					WayPoint centerTo = currentRoute.getSelectedWaypoint();
					if (centerTo == null)
						return;
					sendCenterToMessage(centerTo.geoPoint);
   				}
   			}
			movingView = null;
		}
	};

	/**
	 * Ski resort pins. A tap on a pin highlights it green and opens the balloon. A tap on the
	 * balloon button opens MyInfoEditActivity for the resort kept in the balloon tag.
	 */
	private final View.OnClickListener mSkiPinClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.baloon_button) {
				Intent i = new Intent((Activity) getContext(), MyInfoEditActivity.class);
				NaviItemAppSkiResort info = (NaviItemAppSkiResort) baloon.getTag();
				if (info != null) {
					i.putExtra("skiinfo", info);
					Location l = new Location("");
					l.setLatitude(info.currentLatitude);
					l.setLongitude(info.currentLongitude);
					Point baloonPoint = NavManager.latLongToMm(l);
					MyInfoDescriptor mid = MyInfoDescriptor.createInfoDescriptor(baloonPoint.x, baloonPoint.y,
							info.itemName, getContext());
					i.putExtra("descriptor", mid);
					// The location extra is -2 here, while the station balloon button passes
					// pinPosition instead.
					i.putExtra("location", -2);
					((Activity) getContext()).startActivityForResult(i, 30);
				}
				// With a handler, the pin keeps its green highlight for one second after selection
				// before it returns to the normal icon. Without one, it is reset at once.
				if (mHandler != null) {
					mHandler.postDelayed(new Runnable() {
						public void run() {
							if (lastSkiPinClicked != null) {
								lastSkiPinClicked.setIconId(R.drawable.pinattach);
							}
							lastSkiPinClicked = null;
						}
					}, 1000L);
				} else {
					if (lastSkiPinClicked != null) {
						lastSkiPinClicked.setIconId(R.drawable.pinattach);
					}
					lastSkiPinClicked = null;
				}
				FlurryAgent.logEvent("Snow Report - location selected only from map");
			} else {
				// highlight the selected pin; the clicked view may not be a PinView
				try {
					if (lastSkiPinClicked != null) {
						lastSkiPinClicked.setIconId(R.drawable.pinattach);
					}
					// A non-PinView click throws ClassCastException here, which is swallowed. The
					// highlight is skipped, but the code below still runs.
					PinView p = (PinView) v;
					p.setIconId(R.drawable.pinattach_green);
					lastSkiPinClicked = p;
				} catch (Exception e) {
				}
				// The tag is used without a null check, so every ski pin must carry a
				// NaviItemAppSkiResort tag.
				NaviItemAppSkiResort infos = (NaviItemAppSkiResort) v.getTag();
				String name = infos.itemName;
				if (baloon != null) {
					Location l = new Location("");
					l.setLatitude(infos.currentLatitude);
					l.setLongitude(infos.currentLongitude);
					Point baloonPoint = NavManager.latLongToMm(l);
					sendCenterToMessage(baloonPoint);
					// Balloon type 4 marks a ski or station balloon, and the button click reads
					// the same tag back.
					setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 4, "", null);
					baloon.setTag(infos);
				}
			}
		}
	};

	/**
	 * Handles the station and article pins and the balloon button. Balloon type 6 marks nearby
	 * articles, and the other types are tide or current stations.
	 */
	private final View.OnClickListener mPinClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (v.getId() == R.id.baloon_button) {
				Intent i = new Intent();
				Log.i(TAG, "select pressed.... ");
				if (baloon.baloonType == 6) {
					try {
						// This cast assumes the hosting activity's parent is a StoreActivity. Any
						// other host throws ClassCastException, which is logged, and nothing is
						// pushed.
						StoreActivity storeActivity = (StoreActivity) ((Activity) getContext()).getParent();
						((Activity) getContext()).getIntent();
						Intent intent1 = new Intent(getContext(), NearbyArticlesSwitcherActivity.class);
						NearbyArticlesMapActivity.MetaInfoForArticle infos = (NearbyArticlesMapActivity.MetaInfoForArticle) baloon.getTag();
						intent1.putExtra("index_type", 7);
						intent1.putExtra("index_articles_list", infos.obj);
						storeActivity.pushActivityOn(3, "NEARBYARTICLESSWITCHER", intent1);
					} catch (ClassCastException e) {
						e.printStackTrace();
					}
				} else {
					MyInfoDescriptor.StationInfo infos = (MyInfoDescriptor.StationInfo) baloon.getTag();
					Activity activity = (Activity) getContext();
					Activity parent = activity.getParent();
					i.putExtra("location", pinPosition);
					i.putExtra("url", infos.url);
					i.putExtra("type", infos.type);
					// When the activity is embedded, the result is set on the parent and the
					// parent is finished, so the caller gets the selected station.
					if (parent != null) {
						activity = parent;
					}
					activity.setResult(Activity.RESULT_OK, i);
					activity.finish();
				}
			} else if (baloon.baloonType == 6) {
				NearbyArticlesMapActivity.MetaInfoForArticle infos = (NearbyArticlesMapActivity.MetaInfoForArticle) v.getTag();
				String name;
				// With more than one article at a spot, the balloon shows the article count
				// instead of a title.
				if (infos.obj != null && infos.obj.size() > 1) {
					name = getContext().getString(R.string.number_articles_available, Integer.valueOf(infos.obj.size()));
				} else {
					name = infos.title;
				}
				Log.i(TAG, " " + name + " cliccked");
				if (baloon != null) {
					Location l = new Location("");
					l.setLatitude(infos.lat);
					l.setLongitude(infos.lng);
					Point baloonPoint = NavManager.latLongToMm(l);
					baloon.setTag(infos);
					setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 6, "", null);
				}
			} else {
				MyInfoDescriptor.StationInfo infos = (MyInfoDescriptor.StationInfo) v.getTag();
				String name = infos.name;
				Log.i(TAG, " " + name + " cliccked");
				if (baloon != null) {
					// The position is copied, so later changes to baloonPoint cannot alter the
					// station's stored position.
					Point baloonPoint = new Point(infos.position);
					setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 4, "", null);
					baloon.setTag(infos);
				}
			}
		}
	};

	private int mShowPressCounter = 0;
	private boolean mAddedNewWPFlag = false;
	AutoZoomInfo autozoomInfo = new AutoZoomInfo();
	Point gpsScreen = new Point();
	Point targetScreen = new Point();
	Vector<PinView> articlePinView = new Vector<PinView>();
	private Vector<OnChangedTargetWPListener> mTargetWPListenerVector = new Vector<OnChangedTargetWPListener>();
	private LiftAnimator liftAnimator = new LiftAnimator(1000L, 33L);
	private Vector<Vector<Vector<Point3D>>> trackDisplayed = new Vector<Vector<Vector<Point3D>>>();
	private float mScale;
	private Point destPoint;
	private Point tmpPoint;
	SingleAppMainView mSingleAppMainView;
	private View ugc_move;
	private SpeedRemover speedRemover;
	private Handler mHandler;
	private Track track;
	private Route currentRoute;
	private Vector<WayPointView> waypoints;
	private boolean animateCanvas;
	private boolean invalidated;
	private MapInfos mExtents;
	private MapInfos tmpExtents;
	private double scaleFactor;
	private CanvasView canvasView;
	private Vector<GeoIconView> markers;
	private GestureDetector detector;
	private Vector<PinView> tidesAndCurrentsPin;
	private int distanceUnits;
	public PinView pin1;
	public PinView pin2;
	public LiftPinView liftPinStart;
	public LiftPinView liftPinEnd;
	private TrackPinView trackPinView;
	private UgcSight viewFinder;
	private UgcSight stillViewFinder;
	public BlinkingView blinker;
	private Point startP;
	private LateralBaloon baloonRoute;
	private LiftPinView route1;
	private LiftPinView route2;
	private Baloon baloon;
	private BaloonBase baloonDistance;
	private BaloonBase baloonWayPoint;
	private final int FIVEPX_INDPI;
	private SharedPreferences mPreferences;
	private Button undo;
	private RouteNavigationConsoleView mRouteNavigationConsole;
	
	/**
	 * Runs through the handler to reset the speed label and the GPS icon speed to 0, then relays
	 * out the overlay.
	 */
	private class SpeedRemover implements Runnable{

		public void run() {
			speedMgr.initSpeedLabel();
			gps.setSpeed(0);
			recalculate();
			setViewsInPosition();
		}
		
	}

	public NOverlayView(Context context, MapInfos extents, View distance, Route route,
			View bear, View hideDistance) {
		super(context);
		mScale = getContext().getResources().getDisplayMetrics().density;
		this.setClipChildren(false);
		this.setClipToPadding(false);

		destPoint = new Point();
		tmpPoint = new Point();
		mSingleAppMainView = new SingleAppMainView(context, extents);
		addView(mSingleAppMainView);
		mSingleAppMainView.setVisibility(GONE);
		ugc_move = ((Activity)context).findViewById(R.id.moveLayout);
		if( ugc_move != null)
			ugc_move.setVisibility(GONE);		
		speedRemover = new SpeedRemover();
		mHandler = new Handler();
		
		track = null;
		// With no route, currentRoute and waypoints stay null, and code that uses them must check
		// for this.
		if (route != null) {
			currentRoute = route;
			waypoints = currentRoute.getPointViews(getContext());
			currentRoute.setSelectedWaypoint(0);
		}
		
		this.animateCanvas = false;
		this.invalidated = true;
		mExtents = extents;
		// Both extents fields start as the same object.
		tmpExtents = extents;
		scaleFactor = 1;
		canvasView = new CanvasView(context);
		addView(canvasView);
		markers = new Vector<GeoIconView>();
		detector = new GestureDetector(this);		
		detector.setOnDoubleTapListener(this);
		
		// pool of reusable pins for tides and currents
		tidesAndCurrentsPin = new Vector<PinView>();
		for (int i = 0; i < 50; i++) {
			PinView t = PinView.create(context, 0, 0, null);
			tidesAndCurrentsPin.add(t);
		}
		
		SettingsData s = SettingsData.getInstance(null);
		distanceUnits = s.distanceUnits;
		
		this.setupGpsIcon();
		// The ±1000000 and -100000000 coordinates put these views far off the map until they are
		// moved into place.
		pin1 = PinView.create(context, -1000000, 0, gps);
		pin1.bringToFront();
		pin2 = PinView.create(context, 1000000, 0, gps);
		pin2.bringToFront();
		liftPinStart = LiftPinView.create(context, -1000000, 0, R.drawable.pinattach_green, -1);
		liftPinEnd = LiftPinView.create(context, -1000000, 0, R.drawable.pinattach_green, -1);
		trackPinView = TrackPinView.create(context, -1000000, 0, -1, -1);
		viewFinder = UgcSight.create(context, -1000000, 0, null);
		stillViewFinder = UgcSight.create(context, 100000, 0, null);
		stillViewFinder.setDrawText(false);
		
		liftPinStart.setVisibility(GONE);
		liftPinEnd.setVisibility(GONE);
		pin1.setVisibility(View.INVISIBLE);
		pin2.setVisibility(View.INVISIBLE);

		// The blinker starts at a fixed map position, given in the same x/y units the other pins
		// take.
		blinker = new BlinkingView(context, new GeoItems(1146182, 5365046,  -1));
		viewFinder.setVisibility(View.INVISIBLE);
		stillViewFinder.setVisibility(View.INVISIBLE);
		startP = new Point();
			this.addView(pin1);
			this.addView(pin2);
		this.baloonRoute = new LateralBaloon(context);
		this.baloonRoute.setTag(new Point());
		this.addView(this.baloonRoute);
		
		route1 = LiftPinView.create(context, -100000000, -10000000, R.drawable.pinattach, R.layout.delete_waypoint_layout);
		route1.bringToFront();
		
		Button b = (Button) route1.getBaloon().findViewById(R.id.delete_waypoint);
		b.setText(context.getString(R.string.del));
		// Deleting the first route point also removes the second when it is shown. It clears both
		// RouteManager points and restarts route picking.
		b.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (NOverlayView.this.baloonRoute != null) {
					baloonRoute.setVisibility(GONE);
				}
				// route2 is read here, but it is assigned only later in this constructor. This
				// works only because the click can happen after construction ends.
				if (NOverlayView.this.route2.getVisibility() == VISIBLE) {
					if (routePoints != null)
						routePoints.clear();
					routePoints = null;
					route2.setVisibility(GONE);
					route2.getBaloon().setVisibility(GONE);
					removeView((View) route2.getBaloon());
					invalidate();
					canvasView.invalidate();
				}
				route1.setVisibility(GONE);
				RouteManager.getInstance().setSecondPoint(null, null);
				RouteManager.getInstance().setFirstPoint(null, null);
				RouteManager.getInstance().getmListener().onRouteStart();
				invalidate();
				canvasView.invalidate();
				route1.getBaloon().setVisibility(GONE);
				removeView(route1.getBaloon());
			}});
		
		route2 = LiftPinView.create(context, -100000000, -10000000, R.drawable.pin_green, R.layout.delete_waypoint_layout);
		route2.bringToFront();
		b = (Button) route2.getBaloon().findViewById(R.id.delete_waypoint);
		b.setText(context.getString(R.string.del));
		b.setOnClickListener(new OnClickListener() {

			// Deleting the second route point keeps the first one. The second becomes
			// unselectable, and the listener returns to the "first selected" state.
			public void onClick(View v) {
				if (routePoints != null)
					routePoints.clear();
				if (baloonRoute != null) {
					baloonRoute.setVisibility(GONE);
				}
				routePoints = null;
				RouteManager.getInstance().setSecondPoint(null, null);
				RouteManager.getInstance().setSecondPointSelectable(false);
				RouteManager.getInstance().getmListener().onFirstSelected();
				route2.setVisibility(GONE);
				route2.getBaloon().setVisibility(GONE);
				removeView((View) route2.getBaloon());
				invalidate();
				canvasView.invalidate();
			}});
		
		addView(route1);
		addView(route2);
		route1.setVisibility(View.GONE);
		route2.setVisibility(View.GONE);
		
		addView(blinker);
		addView(viewFinder);
		addView(stillViewFinder);
		this.setOnTouchListener(this);
		
		// The balloons are added after the pins, so they draw above them.
		refreshMarkers();
		this.baloon = new Baloon(context);
		this.baloonDistance = new BaloonBase(context);
		baloonWayPoint = new BaloonBase(context);
		baloonRoute.setVisibility(GONE);
		this.addView(this.baloon);
		this.addView(this.baloonDistance);
		this.addView(this.baloonWayPoint);		
		hideBaloonDistance();
		hideBaloonWaypoint();
		hideBaloon();

		// 5 dp in pixels. For example, density 2.0 gives 10 px.
		FIVEPX_INDPI = (int) (5 * context.getResources().getDisplayMetrics().density);
		try {
			// The GPS icon is hidden when no fix has been received yet, which shows as the last
			// point being 0,0. Any failure here is only logged.
			NLocationManager loc = NLocationManager.getInstance();
			if (loc.getLastGpsPoint().equals(0, 0)) hideGpsIcon();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mPreferences = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		
		// The undo button, route text and console are looked up in the hosting activity's layout,
		// and each may be absent.
		this.undo = (Button) ((Activity)context).findViewById(R.id.routeUndoButton);  
		if (undo != null) {
			this.undo.setVisibility(View.GONE);
			this.undo.setOnClickListener(this);
		}
		
		View routeDistance = (View) ((Activity)context).findViewById(R.id.routeText);
		if (routeDistance != null) {
			routeDistance.setVisibility(View.GONE);
		}
		
		mRouteNavigationConsole = (RouteNavigationConsoleView) ((Activity)context).findViewById(R.id.routeNavigationConsole);
        
		if(currentRoute != null && mRouteNavigationConsole != null)
			mRouteNavigationConsole.setCurrentRouteId(currentRoute.dbId);

        mGpsNotActiveDialog = 
			Utils.buildErrorForMessage(
								context,
								context.getString(R.string.status_gps),
								context.getString(R.string.alert_gps_not_active)
							);
		// The dialog cannot be cancelled, so only the OK button closes it.
		mGpsNotActiveDialog.setCancelable(false);
		mGpsNotActiveDialog.setButton(AlertDialog.BUTTON_POSITIVE,
				getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    	mGpsNotActiveDialog.dismiss();
					}
				});
        
        // poor gps fix dialog:
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
 
        alertDialogBuilder.setTitle(context.getString(R.string.poorgpstitle));
 
        alertDialogBuilder
                .setMessage(context.getString(R.string.poorgpsmessage))
                .setPositiveButton(context.getString(R.string.ok),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                  });
        // The poor GPS fix dialog is built once here and shown later. Its OK button only closes
        // it.
        mGPSFixNotAvailable = alertDialogBuilder.create();
	}

}
