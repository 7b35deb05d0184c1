/*
 * Keeps pins, balloons, waypoints, markers, viewfinders and the GPS icon in step with the map, and
 * turns touches, taps, clicks and GPS fixes into changes to them, to the active route and to its
 * navigation. Items hold map-unit points: recalculate derives the view's map origin from mExtents,
 * then getBoundsForView or getBaloonScreenCoords converts them to pixels, turned by the map angle
 * about the view centre. The shared invalidated flag chooses between recomputing from map points
 * and reusing current layouts, so helpers force it true around a conversion and then restore it.
 * onDown picks what to drag, onScroll and onTouch drag it, and onSingleTapConfirmed dispatches
 * taps; CanvasView draws lines through the same conversion.
 */
package it.brinotor.map;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import com.talbenor.widget.Baloon;
import com.talbenor.widget.BaloonBase;
import com.talbenor.widget.LateralBaloon;
import it.brinotor.common.GeoIcon;
import it.brinotor.common.NavGpsListener;
import it.brinotor.common.NavItem;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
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
import it.brinotor.weather.WindViewController;
import java.text.NumberFormat;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavigationData;
import galberio.navtrack.Point3D;
import galberio.navtrack.Track;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.util.Log;
import com.flurry.android.FlurryAgent;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.nativelib.NavManager;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.newsstand.store.NearbyArticlesSwitcherActivity;
import it.brinotor.newsstand.store.StoreActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.SpannableStringBuilder;
import android.util.FloatMath;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.graphics.drawable.Drawable;
import java.util.Iterator;
import android.view.MotionEvent;
import android.view.animation.AnimationSet;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.format.DateFormat;
import android.widget.RelativeLayout;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountConstants;
import it.brinotor.common.NavLatLon;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.photoManagement.PhotoActivity;
import it.brinotor.quickInfo.AddMarkerActivity;
import it.brinotor.quickInfo.QuickInfoActivity;
import it.brinotor.quickInfo.QuickInfoDetails;
import it.brinotor.quickInfo.ugc.ArticlesNetManager;
import it.brinotor.tideAndCurrent.CurrentActivity;
import it.brinotor.tideAndCurrent.TideActivity;
import java.io.File;
import java.util.List;
import galberio.navtrack.TrackPoint;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.os.Message;
import android.os.SystemClock;
import com.talbenor.utils.Pair;
import java.util.HashMap;

/**
 * Map overlay container that also acts as gesture, click, touch and GPS listener for itself, so
 * one instance receives all of these callbacks.
 * Map overlay view group that holds the GPS icon, route and waypoint pins, balloons, viewfinders
 * and a pool of tide and current pins, and handles touch and gesture input for them. Every child
 * is added in the constructor, so later code only toggles their visibility or position.
 */
public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, NavGpsListener {

	/**
	 * Balloon type codes passed to setBaloon and stored in a balloon's baloonType. setBaloonType
	 * maps each one to one of the four balloon views, and setBaloon's switch tests the same values
	 * as literals.
	 */
	public static final int BALOON_SEARCH_NODETAIL = 7;
	public static final int BALOON_INFO = 2;
	public static final int BALOON_DISTANCE = 3;
	private static final int BALOON_WAYPOINT = 5;
	public static final int BALOON_ROUTE = 8;
	public static final int BALOON_PHOTO = 10;
	public static final int BALOON_LIFT = 9;
	private static final int PROX_TIME = 25;
	/**
	 * Stroke widths in dp: CanvasView multiplies each one by the display density when it sets up
	 * its paints.
	 */
	private static final int LIFT_WIDTH = 3;

	private static final int BALOON_ARTICLE = 6;
	private static final int BALOON_TIDE_AND_CURRENT = 4;
	public static final int PIN1 = 0;
	public static final int PIN2 = 1;
	private static final int SEL_LINES_WIDTH = 10;
	/**
	 * The same 88 pixels that togglePins puts between the two new distance pins, converted to map
	 * units with metersPerPixel.
	 */
	private static final int MIN_PIN_DISTANCE = 88;
	private static final int LINES_WIDTH = 3;
	private static final int TRACK_WIDTH = 7;
	private static final int ROUTE_WIDTH = 24;
	private int wp_height;
	private int wp_width;
	/**
	 * Five seconds, the same delay that gpsUpdated gives speedRemover, so the speed label clears
	 * five seconds after the last fix.
	 */
	private static final long SPEED_TAG_DURATION = 5000;
	public final String TAG = "NOVERLAYVIEW";
	public final static int BALOON_SEARCH = 0;
	public static final int BALOON_QI = 1;
	/**
	 * Set from the START_FROM_GPS preference when a deletion empties the route. While it is true,
	 * addWayPoint does not insert a GPS start point before the next first waypoint.
	 */
	public boolean isStartPointFromGPSDeleted = false;
	private boolean inSightEnabled = false;
	private boolean zoomed;
	private boolean compassActivated;
	// set when an animated zoom or recenter starts
	private boolean animateCanvas;
	// set when the animation ends
	private boolean invalidated;
	private boolean isCurrentPinEnabled = false;
	private boolean isTidePinEnabled = false;

	/**
	 * GeoIconView markers loaded from the content provider, plus the GPS icon. setViewsInPosition
	 * lays them out, doQuickInfo hit-tests them and doAnimation slides them.
	 */
	private Vector<GeoIconView> markers;
	/**
	 * Reused buffer that drawTrack clears and refills on each draw with the track parts inside the
	 * current extents.
	 */
	private Vector<Vector<Vector<Point3D>>> trackDisplayed = new Vector<Vector<Vector<Point3D>>>();
	/**
	 * Current map extents. They are the source of every conversion between map units and pixels,
	 * and recalculate writes originX and originY into them.
	 */
	private MapInfos mExtents;
	private MapInfos tmpExtents;
	/**
	 * mapSize divided by maxSide, set by recalculate. Pixel positions are divided by it after
	 * dividing by metersPerPixel.
	 */
	private double scaleFactor;
	private NavigationData navData;
	/**
	 * Segments of a computed route, drawn wide by CanvasView and hit-tested by
	 * checkIfRouteIntersectPoint. Null means there is no computed route, and CanvasView then draws
	 * the dashed line between the route pins.
	 */
	private Vector<Vector<NavGeoPoint>> routePoints;
	/**
	 * Lift polylines of the current lift balloon, drawn growing by LiftAnimator. setBaloon sets
	 * the field and hideBaloon clears it.
	 */
	private Vector<Vector<Point3D>> liftPoints;
	/**
	 * Fixed pool of 50 pins built in the constructor. setPosition reuses the first ones for tide
	 * or current stations, so no more than 50 stations are shown.
	 */
	private Vector<PinView> tidesAndCurrentsPin;
	/**
	 * Pins for nearby articles or for ski resorts. setArticlePin and manageResortsPin share this
	 * list, so either set of pins replaces the other.
	 */
	Vector<PinView> articlePinView = new Vector<PinView>();
	private Track track;
	private Route currentRoute;
	private Vector<WayPointView> waypoints;
	private CanvasView canvasView;
	/**
	 * Lifts grow over 1000 ms, with a redraw every 33 ms.
	 */
	private LiftAnimator liftAnimator = new LiftAnimator(1000L, 33L);
	/**
	 * Extra pixel shift added to every layout in setViewsInPosition, which sets both values back
	 * to 0 when it finishes.
	 */
	public double offsetX;
	public double offsetY;
	public Point origin;
	/**
	 * Reused by collectInfoForAutozoom and handed out inside autozoomInfo, so a later call
	 * overwrites what an earlier caller got.
	 */
	Point gpsScreen = new Point();
	Point targetScreen = new Point();
	/**
	 * My Info slot position from setPosition, returned as the "location" extra when a station is
	 * chosen.
	 */
	int pinPosition = 0;
	private float mScale;
	/**
	 * getBaloonScreenCoords writes its result here and returns this same object, so a caller must
	 * copy the value before the next conversion.
	 */
	private Point destPoint = new Point();
	private Point tmpPoint = new Point();
	private Point movePoint = new Point();
	/**
	 * Map rotation angle in degrees: tap coordinates are rotated back by it
	 * before hit tests on balloons and items.
	 */
	public float angle=0;
	private SpeedRemover speedRemover;
	/**
	 * Item being dragged. onDown, singleTap and TinyLongTapRunnable set it, and ACTION_UP clears
	 * it. setBaloon returns early while it is a viewfinder, and the waypoint delete button reads
	 * its waypoint from it.
	 */
	GeoItemView movingView;
	private WindViewController winds;
	private TrackPinView trackPinView;
	private GpsIconView gps;
	/**
	 * dbId of the item whose balloon is shown when there is no NavItem; onClick uses it to open
	 * the marker or photo screen.
	 */
	public int itemId;
	/** rect is only used inside functions, no more instantiations. */
	private Rect tmpRect = new Rect();
	private boolean skiIsShowing = false;
	private PinView lastSkiPinClicked;
	/**
	 * Owns the speed label: gpsUpdated feeds it every fix, and speedRemover resets it.
	 */
	private NOverlaySpeedMgr speedMgr = new NOverlaySpeedMgr();
	AutoZoomInfo autozoomInfo = new AutoZoomInfo();
	/**
	 * Set when pins are shown or moved, so the next setDistanceForPins with no balloon pin puts
	 * the distance balloon on pin2 once, then clears the flag.
	 */
	private boolean toggledPin = false;
	private int distanceUnits;
	/**
	 * True while a track is played back. removeAllMarkers then keeps the GPS icon, and
	 * setViewsInPosition lays out trackPinView.
	 */
	private boolean isPlayback = false;
	boolean singleApp = true;
	/**
	 * Handler of the map that receives centre-to requests (message what 1) from
	 * sendCenterToMessage.
	 */
	private Handler mapHandler;
	/**
	 * Movable UGC viewfinder. Its visibility defines isInUgcChartEditMode, and CanvasView joins it
	 * to stillViewFinder with a dashed line.
	 */
	private UgcSight viewFinder;
	private UgcSight stillViewFinder;
	private GestureDetector detector;
	private Point startP;
	private GeoIcon gpsd;
	private boolean isArticleShown = false;
	private View scaleLine;
	private View scaleText;
	MyInfoDescriptor myInfoDescriptor = null;
	/**
	 * Set by callers while the map animates; gpsUpdated skips its full relayout while it is true.
	 */
	public boolean animationGoing;
	/**
	 * Activity view shown and hidden together with the two viewfinders; isMovingUGCObjects reads
	 * its visibility.
	 */
	private View ugc_move;
	private boolean mSightOverlayEnabled = true;
	public BlinkingView blinker;
	/**
	 * True until the first fix after a route enters the console; that fix recomputes navigation
	 * data from the position.
	 */
	private boolean firstFixInRouteConsole = true;
	Vector<MyInfoDescriptor.StationInfo> current = null;
	Vector<MyInfoDescriptor.StationInfo> tide = null;
	/**
	 * Distance pins. setDistanceForPins measures between them, and a pin with connected set
	 * follows each GPS fix.
	 */
	public PinView pin1 = null;
	public PinView pin2 = null;
	/**
	 * NavItem of the main balloon. onClick reads it to choose the details screen, and setNavItem
	 * sets it along with the balloon tag.
	 */
	public NavItem balNI;
	/** for nav gps */
	private PinView baloonPin = null;
	Point baloonWayPointPosition = new Point();
	/**
	 * Press point saved by onDown and cleared on ACTION_UP. handleCustomLongTap measures
	 * ACTION_MOVE distance from it.
	 */
	Point mStartPoint;
	public LiftPinView liftPinStart;
	public LiftPinView liftPinEnd;
	/**
	 * Map point that the distance balloon (types 3, 4 and 6) is anchored to, kept so the balloon
	 * can be placed again after each relayout.
	 */
	Point pinPoint = new Point();
	Point marineRoutefirstPoint = new Point();
	Point marineRoutesecondPoint = new Point();
	float tmpDistance;
	float currentDistance;
	private NumberFormat nf;
	/**
	 * Lateral balloon for the route length. Its tag holds the Point it is anchored to; the
	 * constructor seeds that tag so later casts find a Point.
	 */
	private LateralBaloon baloonRoute;
	private LinearLayout routeInfoContainer;
	/**
	 * Start and end pins of a route search, dragged through onTouch. Their balloons carry the
	 * delete buttons wired in the constructor.
	 */
	private LiftPinView route1 = null;
	private LiftPinView route2 = null;
	/**
	 * Route pin under the finger. onTouch moves it on ACTION_MOVE and hands its point to
	 * RouteManager on ACTION_UP.
	 */
	private PinView selectedRoutePin;
	Point rotatedPoint = new Point();
	/**
	 * Main balloon for search, quick info, info, photo and wind; its tag holds the item behind it.
	 */
	private Baloon baloon;
	private BaloonBase baloonDistance;
	private BaloonBase baloonWayPoint;
	View scaleSightsLine;
	Point movoToDst = new Point();
	/**
	 * Five dp in pixels; getNextIndex uses it as the tolerance for a touch near a route segment.
	 */
	private final int FIVEPX_INDPI;
	/** sessions preferences global accessible */
	private SharedPreferences mPreferences;
	private RouteNavigationConsoleView mRouteNavigationConsole;
	/** Controller class for Edit Route Mode */
	private EditRouteController mEditRouteController;
	private boolean routeInConsole = false;
	/**
	 * Field initializers run after super(context), so getResources is already usable here.
	 */
	final float testdensity = getResources().getDisplayMetrics().density;
	/** Flag to track that we've setted waypoint view to edit */
	private boolean routeEditing;
	private Handler mHandler;
	/**
	 * Set by TinyLongTapRunnable after it adds a waypoint; the next showBaloonWaypoint clears it
	 * instead of showing the balloon.
	 */
	private boolean mAddedNewWPFlag = false;
	private Button undo;
	private int mShowPressCounter = 0;
	/**
	 * Runnable for the custom long press: it is posted with a delay on MotionEvent.ACTION_DOWN and removed on
	 * MotionEvent.ACTION_UP, on a move beyond the threshold or on multi-touch. If it is not removed it runs.
	 */
	TinyLongTapRunnable mTinyLongTapRunnable = null;
	String ugc_name;
	/**
	 * These finals, including the three listeners below, are each assigned once, at construction;
	 * they cannot be swapped for other values later.
	 */
	private final long LONG_TAP_WAIT_TIME_FOR_FIRST_WP = 200L;
	private final long LONG_TAP_WAIT_TIME_FOR_OTHERS_WP = 200L;
	/**
	 * The same 10 dp that handleCustomLongTap allows before a move cancels the long tap.
	 */
	private final int MOVE_TOLERANCE = 10;
	private final View.OnClickListener wayPointDeleteClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if( v.getId() == R.id.delete_waypoint ){
   				// singleTap sets movingView to the tapped waypoint before it shows this balloon,
   				// so the waypoint to delete is read from it.
   				WayPointView wayPoint = (WayPointView)movingView;
   				Log.i(TAG, "sdelete_waypoint.. null?? " + ((wayPoint==null) ? true : false));
   				if( wayPoint != null){
   					WayPoint toRemove = (WayPoint)wayPoint.item;
   					currentRoute.removePoint(toRemove);
	   				removeView(wayPoint);
	   				int size = waypoints.size();
	   				// Size is read after the removal. An emptied route copies the START_FROM_GPS
	   				// setting into the flag, so a route emptied by the user does not get its GPS
	   				// start point back.
	   				if(size == 0){
	   					isStartPointFromGPSDeleted = mPreferences.getBoolean("START_FROM_GPS", false);
	   				}
	   				hideBaloonWaypoint();
	   				if( mEditRouteController != null )
			   				mEditRouteController.updateRouteData(); 
	   				invalidate();
					// After a deletion the map is recentred on the waypoint the route now has
					// selected, if it has one.
					WayPoint centerTo = currentRoute.getSelectedWaypoint();
					if (centerTo == null)
						return;
					sendCenterToMessage(centerTo.geoPoint);
   				}
   			}
			// Cleared on every path, so a later drag does not move the waypoint that was just
			// handled.
			movingView = null;
		}
	};
	private final View.OnClickListener mSkiPinClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The balloon button opens My Info editing for the resort stored in the main balloon's
			// tag, with request code 30 and -2 as location. Any other view is a resort pin that
			// gets highlighted and opens the balloon.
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
					i.putExtra("location", -2);
					((Activity) getContext()).startActivityForResult(i, 30);
				}
				// With a handler, the green highlight goes back to the normal icon 1000 ms later;
				// without one, at once.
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
					PinView p = (PinView) v;
					p.setIconId(R.drawable.pinattach_green);
					lastSkiPinClicked = p;
				} catch (Exception e) {
				}
				// Resort pins carry their NaviItemAppSkiResort as tag; manageResortsPin sets it.
				NaviItemAppSkiResort infos = (NaviItemAppSkiResort) v.getTag();
				String name = infos.itemName;
				if (baloon != null) {
					Location l = new Location("");
					l.setLatitude(infos.currentLatitude);
					l.setLongitude(infos.currentLongitude);
					Point baloonPoint = NavManager.latLongToMm(l);
					sendCenterToMessage(baloonPoint);
					// Type 4 goes to the distance balloon, and setBaloon gives its button
					// mPinClickListener.
					setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 4, "", null);
					// The resort is stored on the main balloon, where the button branch above
					// reads it back.
					baloon.setTag(infos);
					// The button is rewired to this listener, replacing the mPinClickListener that
					// setBaloon set for type 4.
					View skiButton = baloonDistance.findViewById(R.id.baloon_button);
					if (skiButton != null) {
						skiButton.setOnClickListener(mSkiPinClickListener);
					}
				}
			}
		}
	};
	private final View.OnClickListener mPinClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			// The balloon button either opens the article list (balloon type 6) or returns the
			// chosen station to the calling activity. A tap on a pin instead shows the balloon for
			// its article or station.
			if (v.getId() == R.id.baloon_button) {
				Intent i = new Intent();
				Log.i(TAG, "select pressed.... ");
				// Reads the main balloon's type, which setArticlePin sets to 6 and setPosition to
				// 4, even though the pins' own balloon is the distance balloon.
				if (baloon.baloonType == 6) {
					try {
						// The article switcher is pushed on the parent StoreActivity; any other
						// parent raises the ClassCastException caught below.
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
					// When the map runs inside a parent activity, the parent receives the result
					// and is the one finished.
					Activity parent = activity.getParent();
					i.putExtra("location", pinPosition);
					i.putExtra("url", infos.url);
					i.putExtra("type", infos.type);
					if (parent != null) {
						activity = parent;
					}
					activity.setResult(Activity.RESULT_OK, i);
					activity.finish();
				}
			} else if (baloon.baloonType == 6) {
				NearbyArticlesMapActivity.MetaInfoForArticle infos = (NearbyArticlesMapActivity.MetaInfoForArticle) v.getTag();
				String name;
				// A pin standing for more than one article shows the count of articles; a single
				// one shows its title.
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
					// The tag is set before setBaloon because case 6 there reads it to label the
					// button "list" or "view".
					baloon.setTag(infos);
					setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 6, "", null);
				}
			} else {
				MyInfoDescriptor.StationInfo infos = (MyInfoDescriptor.StationInfo) v.getTag();
				String name = infos.name;
				Log.i(TAG, " " + name + " cliccked");
				if (baloon != null) {
					// The station position is copied, so the balloon does not share the Point held
					// in StationInfo.
					Point baloonPoint = new Point(infos.position);
					setBaloon(baloonPoint.x, baloonPoint.y, R.drawable.nil_icon, name, "Select pin", 4, "", null);
					baloon.setTag(infos);
				}
			}
		}
	};

	// Resets the speed label and the GPS speed once the speed tag has expired
	private class SpeedRemover implements Runnable {
		@Override
		public void run() {
			speedMgr.initSpeedLabel();
			gps.setSpeed(0.0F);
			recalculate();
			setViewsInPosition();
		}
	}

	/**
	 * Static, so it is shared by every overlay. enableEditing and disableEditing switch it, and
	 * onDown and TinyLongTapRunnable read it.
	 */
	public static boolean editingRoute = false;

	private TrackItem activeTrack;

	SingleAppMainView mSingleAppMainView;

	AlertDialog mGpsNotActiveDialog = null;
	AlertDialog mGPSFixNotAvailable = null;

	private Vector<OnChangedTargetWPListener> mTargetWPListenerVector = new Vector<OnChangedTargetWPListener>();

	/**
	 * size receives the waypoint number that became the target or the selected point.
	 */
	public interface OnChangedTargetWPListener {
		public void onChangedTargetWP(int size);
	}




	public NOverlayView(Context context, MapInfos extents, View distance, Route route,
			View bear, View hideDistance) {
		super(context);
		// Density used to scale a photo balloon in setBaloon.
		mScale = getContext().getResources().getDisplayMetrics().density;
		this.setClipChildren(false);
		this.setClipToPadding(false);

		destPoint = new Point();
		tmpPoint = new Point();
		mSingleAppMainView = new SingleAppMainView(context, extents);
		// Added first, so the single-app view is drawn under every pin and balloon added later.
		addView(mSingleAppMainView);
		mSingleAppMainView.setVisibility(GONE);
		// The context must be an Activity: views outside the overlay are looked up through it here
		// and below.
		ugc_move = ((Activity)context).findViewById(R.id.moveLayout);
		if( ugc_move != null)
			ugc_move.setVisibility(GONE);		
		speedRemover = new SpeedRemover();
		mHandler = new Handler();
		
		track = null;
		if (route != null) {
			currentRoute = route;
			waypoints = currentRoute.getPointViews(getContext());
			// A route given at construction starts with its first waypoint selected; its views are
			// added by the first setViewsInPosition.
			currentRoute.setSelectedWaypoint(0);
		}
		
		this.animateCanvas = false;
		// The first layout then computes every child from its map point instead of reusing a
		// layout that does not exist yet.
		this.invalidated = true;
		mExtents = extents;
		tmpExtents = extents;
		scaleFactor = 1;
		canvasView = new CanvasView(context);
		addView(canvasView);
		markers = new Vector<GeoIconView>();
		detector = new GestureDetector(this);		
		detector.setOnDoubleTapListener(this);
		
		// pool of reusable pins for tides and currents
		tidesAndCurrentsPin = new Vector<PinView>();
		// The station pins are created once here and later only moved, tagged, added and removed.
		for (int i = 0; i < 50; i++) {
			PinView t = PinView.create(context, 0, 0, null);
			tidesAndCurrentsPin.add(t);
		}
		
		SettingsData s = SettingsData.getInstance(null);
		distanceUnits = s.distanceUnits;
		
		// Must run before the distance pins are created, since they receive the gps view.
		this.setupGpsIcon();
		// Placeholder points; togglePins or movePins sets real ones before the pins are shown.
		pin1 = PinView.create(context, -1000000, 0, gps);
		pin1.bringToFront();
		pin2 = PinView.create(context, 1000000, 0, gps);
		pin2.bringToFront();
		liftPinStart = LiftPinView.create(context, -1000000, 0, R.drawable.pinattach_green, -1);
		liftPinEnd = LiftPinView.create(context, -1000000, 0, R.drawable.pinattach_green, -1);
		trackPinView = TrackPinView.create(context, -1000000, 0, -1, -1);
		viewFinder = UgcSight.create(context, -1000000, 0, null);
		// The still viewfinder marks where the moving one started and draws no text.
		stillViewFinder = UgcSight.create(context, 100000, 0, null);
		stillViewFinder.setDrawText(false);
		
		liftPinStart.setVisibility(GONE);
		liftPinEnd.setVisibility(GONE);
		pin1.setVisibility(View.INVISIBLE);
		pin2.setVisibility(View.INVISIBLE);

		blinker = new BlinkingView(context, new GeoItems(1146182, 5365046,  -1));
		viewFinder.setVisibility(View.INVISIBLE);
		stillViewFinder.setVisibility(View.INVISIBLE);
		startP = new Point();
			this.addView(pin1);
			this.addView(pin2);
		// Seeded with an empty Point so the Point casts in setViewsInPosition and multiTouchEvent
		// succeed before any route length is shown.
		this.baloonRoute = new LateralBaloon(context);
		this.baloonRoute.setTag(new Point());
		this.addView(this.baloonRoute);
		
		route1 = LiftPinView.create(context, -100000000, -10000000, R.drawable.pinattach, R.layout.delete_waypoint_layout);
		route1.bringToFront();
		
		// Deleting the start pin clears the whole search: it removes the end pin and any computed
		// route, resets both RouteManager points and reports a fresh start to its listener.
		Button b = (Button) route1.getBaloon().findViewById(R.id.delete_waypoint);
		b.setText(context.getString(R.string.del));
		b.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				if (NOverlayView.this.baloonRoute != null) {
					baloonRoute.setVisibility(GONE);
				}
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
		
		// Deleting the end pin keeps the start pin, drops the computed route and puts RouteManager
		// back in the first-selected state with the second point not selectable.
		route2 = LiftPinView.create(context, -100000000, -10000000, R.drawable.pin_green, R.layout.delete_waypoint_layout);
		route2.bringToFront();
		b = (Button) route2.getBaloon().findViewById(R.id.delete_waypoint);
		b.setText(context.getString(R.string.del));
		b.setOnClickListener(new OnClickListener() {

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
		// The overlay listens to its own touches; onTouch passes them on to the gesture detector.
		this.setOnTouchListener(this);
		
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

		// Five dp in pixels, the segment tolerance used by getNextIndex.
		FIVEPX_INDPI = (int) (5 * context.getResources().getDisplayMetrics().density);
		try {
			NLocationManager loc = NLocationManager.getInstance();
			// A last point of (0, 0) is the no-fix value that this code checks everywhere, so the
			// icon starts hidden.
			if (loc.getLastGpsPoint().equals(0, 0)) hideGpsIcon();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mPreferences = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		
		this.undo = (Button) ((Activity)context).findViewById(R.id.routeUndoButton);  
		if (undo != null) {
			this.undo.setVisibility(View.GONE);
			this.undo.setOnClickListener(this);
		}
		
		View routeDistance = ((Activity)context).findViewById(R.id.routeText);
		if (routeDistance != null) {
			routeDistance.setVisibility(View.GONE);
		}
		
		mRouteNavigationConsole = (RouteNavigationConsoleView) ((Activity)context).findViewById(R.id.routeNavigationConsole);
        
		// The console is told which route is active so it shows the data of that route.
		if(currentRoute != null && mRouteNavigationConsole != null)
			mRouteNavigationConsole.setCurrentRouteId(currentRoute.dbId);

        mGpsNotActiveDialog = 
			Utils.buildErrorForMessage(
								context,
								context.getString(R.string.status_gps),
								context.getString(R.string.alert_gps_not_active)
							);
		mGpsNotActiveDialog.setCancelable(false);
		// The dialog cannot be cancelled; its only way out is the OK button.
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
 
        // Shown by startRouteNavigation when GPS is on but has no first fix; its OK button does
        // nothing beyond closing the dialog.
        alertDialogBuilder
                .setMessage(context.getString(R.string.poorgpsmessage))
                .setPositiveButton(context.getString(R.string.ok),new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog,int id) {
                    }
                  });
        mGPSFixNotAvailable = alertDialogBuilder.create();
	}




    public int getPinIndexHavingBalloon(){
    	
    	// Returns 1 for pin1 and 2 for pin2 or for no balloon pin, the codes that
    	// restorePinsPosition accepts.
    	int ret = 2;
    	if(baloonPin != null){
    		if(baloonPin.equals(pin1)){
    			ret = 1;
    		}else if(baloonPin.equals(pin2)){
    			ret = 2;
    		}
    	}
    	return ret;
    }
    
    public boolean isInUgcChartEditMode(){
    	return (viewFinder.getVisibility() == VISIBLE);
    }

    public TrackPinView getTrackPinView() {
        return trackPinView;
    }

    public void addChangeWPListener(OnChangedTargetWPListener h) {
        mTargetWPListenerVector.add(h);
    }

    private void setupGpsIcon() {
        try {
            // The icon is built once from the last GPS point; a failure to reach the location
            // manager is printed and leaves gps null.
            if (gps == null) {
                //Add the gps icon to the view
                gpsd = new GeoIcon(NLocationManager.getInstance().getLastGpsPoint().x, NLocationManager.getInstance().getLastGpsPoint().y, -1, R.drawable.gps, "", "");
                gps = new GpsIconView(getContext(), gpsd);
                gps.layout(0, 0, getContext().getResources().getDrawable(R.drawable.gps).getIntrinsicHeight(), getContext().getResources().getDrawable(R.drawable.gps).getIntrinsicWidth());
            }
        } catch (Exception E) {
            E.printStackTrace();
        }
    }

    public void setRoutePin1(NavGeoPoint point) {
        // A pin shown for the first time starts at the top centre, just above the view, and drops
        // 200 ms onto its point. invalidated is forced so the target bounds come from the map
        // point.
        boolean oldInv = invalidated;
        if(route1.getVisibility() == View.GONE){
        	route1.layout(getWidth() / 2 - route1.getWidth() / 2, -route1.getHeight(), getWidth() / 2 + route1.getWidth() / 2, 0);
        }
        int left = route1.getLeft();
        int top = route1.getTop();
        route1.item.setXY((int) point.getX(), (int) point.getY());
        route1.setVisibility(View.VISIBLE);
        invalidated = true;
        Rect animationRect = new Rect();
        getBoundsForView(route1, animationRect);
        invalidated = oldInv;
        TranslateAnimation ta = new TranslateAnimation(0, animationRect.left - left, 0, animationRect.top - top);
        ta.setDuration(200);
        ta.setFillAfter(true);
        ta.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            // Once the drop ends, an identity gesture places every item, line and balloon on its
            // real position.
            public void onAnimationEnd(Animation animation) {
                route1.clearAnimation();
                multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
            }
        });
        route1.startAnimation(ta);
    }

    public void setRoutePin2(NavGeoPoint point) {
        // Same drop-in animation as setRoutePin1, for the end pin.
        boolean oldInv = invalidated;
        if(route2.getVisibility() == View.GONE){
        	route2.layout(getWidth() / 2 - route2.getWidth() / 2, -route2.getHeight(), getWidth() / 2 + route2.getWidth() / 2, 0);
        }
        int left = route2.getLeft();
        int top = route2.getTop();
        route2.item.setXY((int) point.getX(), (int) point.getY());
        route2.setVisibility(View.VISIBLE);
        invalidated = true;
        Rect animationRect = new Rect();
        getBoundsForView(route2, animationRect);
        invalidated = oldInv;
        TranslateAnimation ta = new TranslateAnimation(0, animationRect.left - left, 0, animationRect.top - top);
        ta.setDuration(200);
        ta.setFillAfter(true);
        ta.setAnimationListener(new Animation.AnimationListener() {

            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                route2.clearAnimation();
                multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
            }
        });
        route2.startAnimation(ta);
    }
    
    public boolean isMainScreen(){
    	// True only when no special mode is on: no winds, My Info sight, station or article pins,
    	// single-app view, route editing or UGC move.
    	return (winds == null && !isMyInfoSightEnabled() && !isDisplayingTideAndCurrentPins() 
    			&& !isDisplayingArticlesPin() && !isSingleAppEnabled() && !isEditingRoute() && !isMovingUGCObjects());
    }

    public void toggleBaloonInit(boolean tidesAndCurrents) {
        // With tides and currents on, the distance pins are hidden (togglePins flips them off) and
        // the main balloon closed.
        if(tidesAndCurrents){
        	if (pin1.getVisibility() == View.VISIBLE) {
        		togglePins();
        	}
        	
        	hideBaloon();
        }
   }

    public void enableMyInfoSight() {
        inSightEnabled = true;
        hideBaloon();
    }

    public void disableMyInfoSight() {
        inSightEnabled = false;
    }
    
    public boolean isMyInfoSightEnabled() {
        return inSightEnabled;
    }

    public void enableSingleAppView() {
        bringChildToFront(mSingleAppMainView);
        mSingleAppMainView.initialize();
        mSingleAppMainView.setVisibility(View.VISIBLE);
        hideBaloon();
        
        // Remembers whether the distance pins were shown and toggles them off while the single-app
        // view is up; disableSingleAppView toggles them back.
        mSingleAppMainView.pinsEnabled = pinsEnabled();
        if (mSingleAppMainView.pinsEnabled)
            togglePinsKeepingPosition();
    }

    public void disableSingleAppView() {
        if (isSingleAppEnabled()) {
            mSingleAppMainView.resetCanvas();
            mSingleAppMainView.setVisibility(View.GONE);
            
            // Pins hidden by enableSingleAppView are shown again at their previous points.
            if (mSingleAppMainView.pinsEnabled)
                togglePinsKeepingPosition();
            mSingleAppMainView.pinsEnabled = pinsEnabled();
        }
    }
    
    public void removeLiftsBaloon (){
    	// Hides and detaches both lift pins and their balloons; showLiftsBaloon adds them again.
    	liftPinStart.setVisibility(View.GONE);
        liftPinEnd.setVisibility(View.GONE);
        removeView(liftPinStart);
        removeView(liftPinEnd);
        BaloonBase startBaloon = liftPinStart.getBaloon();
        BaloonBase endBaloon = liftPinEnd.getBaloon();
        removeView(startBaloon);
        removeView(endBaloon);
        startBaloon.setVisibility(View.GONE);
        endBaloon.setVisibility(View.GONE);
    }

    public void showLiftsBaloon(final int firstX, final int firstY, final int secondX, final int secondY) {
        final Point startPoint = new Point(firstX, firstY);
        final Point endPoint = new Point(secondX, secondY);

        // Pins are moved to the two map points before their views are added.
        liftPinStart.setPoint(startPoint);
        liftPinEnd.setPoint(endPoint);
        final BaloonBase startBaloon = liftPinStart.getBaloon();
        final BaloonBase endBaloon = liftPinEnd.getBaloon();
        //Se ho già aggiunto le view le tolgo e rimetto per renderle visibili
        try {
            addView(liftPinStart);
            addView(liftPinEnd);
            addView(startBaloon);
            addView(endBaloon);
        } catch (Exception e) {
            removeLiftsBaloon();
            addView(liftPinStart);
            addView(liftPinEnd);
            addView(startBaloon);
            addView(endBaloon);
        }
        liftPinStart.setVisibility(View.VISIBLE);
        liftPinEnd.setVisibility(View.VISIBLE);
        startBaloon.findViewById(R.id.baloon_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                removeLiftsBaloon();
                
                // Choosing a lift end hands its point to RouteManager as the next route point.
                RouteManager.getInstance().setNextPoint(new NavGeoPoint(firstX, firstY), NOverlayView.this);

                FlurryAgent.endTimedEvent("Route Search - Lift select balloon pressed");
            }
        });
        endBaloon.findViewById(R.id.baloon_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                removeLiftsBaloon();

                RouteManager.getInstance().setNextPoint(new NavGeoPoint(secondX, secondY), NOverlayView.this);
                FlurryAgent.endTimedEvent("Route Search - Lift select balloon pressed");
            }
        });
        startBaloon.setVisibility(View.VISIBLE);
        endBaloon.setVisibility(View.VISIBLE);

        setViewsInPosition();

    }

    public void setBaloon(int x, int y, int iconId, String address, String locStr, int type, String url, Vector<Vector<Point3D>> json) {
        Bitmap bitmap = null;
        // A resource id of 0 or less means no icon; the balloon then shows nil_icon.
        if (iconId > 0) {
            bitmap = BitmapFactory.decodeResource(this.getResources(), iconId);
        }
        setBaloon(x, y, bitmap, address, locStr, type, url, json);
    }

    public void setBaloon(int x, int y, Bitmap bitmap, String address, String locStr, int type, String url, Vector<Vector<Point3D>> json) {
        // Lift lines follow every call, even one that returns below without showing a balloon;
        // json starts or cancels their growth animation.
        liftPoints = json;
        if (json != null) {
            liftAnimator.start();
        } else {
            liftAnimator.cancel();
        }
        // While My Info sight is on or a viewfinder is dragged, no balloon is shown.
        if (inSightEnabled || 
        		(movingView != null && 
        				(movingView.equals(viewFinder) || movingView.equals(stillViewFinder)))) {
            return;
        }
        View v = null;
        v = setBaloonType(type);
        if (v == null) {
            return;
        }
        // Positioning below has to recompute screen points from map points, so invalidated is
        // forced true and restored at the end.
        boolean inv = invalidated;
        invalidated = true;
        switch (type) {
            case 0:
            case 1:
                // Search and quick info balloons send their button to onClick; with lift lines the
                // button is hidden and disabled.
                if (json == null) {
                    v.findViewById(R.id.baloon_button).setOnClickListener(this);
                } else {
                    v.findViewById(R.id.baloon_button).setVisibility(View.INVISIBLE);
                    v.findViewById(R.id.baloon_button).setEnabled(false);
                }
                break;
            case 2:
            case 7:
                v.findViewById(R.id.baloon_button).setVisibility(View.INVISIBLE);
                v.findViewById(R.id.baloon_button).setEnabled(false);
                break;
            case 4:
                // Station balloons hand the button to mPinClickListener; mSkiPinClickListener may
                // rewire it afterwards.
                v.findViewById(R.id.baloon_button).setOnClickListener(mPinClickListener);
                break;
            case 5:
                v.findViewById(R.id.delete_waypoint).setOnClickListener(wayPointDeleteClickListener);
                break;
            case 6:
                Button b = (Button) v.findViewById(R.id.baloon_button);
                if (b != null) {
                    b.setOnClickListener(mPinClickListener);
                    NearbyArticlesMapActivity.MetaInfoForArticle metaInfoForArticle = (NearbyArticlesMapActivity.MetaInfoForArticle) baloon.getTag();
                    if (metaInfoForArticle.obj.size() > 1) {
                        b.setText(getContext().getString(R.string.list));
                    } else {
                        b.setText(getContext().getString(R.string.view));
                    }
                }
                break;
            case 8:
                TextView dv = (TextView)v.findViewById(R.id.distanceValue);

                // For type 8 the address is the route length as a number string, as
                // loadDistanceBetweenRoutePins passes it; Float.valueOf throws on any other text.
                float distance = Float.valueOf(address);
                SettingsData s = SettingsData.getInstance(null);
                SpannableStringBuilder b1 = Utils.getSpannableDistanceText(distance, s, getResources().getDisplayMetrics().density);
                dv.setText(b1);
                break;
            case 10:
                ImageView photoView = (ImageView) v.findViewById(R.id.baloon_img);
                Bitmap mbitmap;
                // For type 10, url is the photo file path. The longer side is scaled to 200 dp: a
                // 1000x500 photo at density 2 gives sides of 2000 and 1000, ratio 400/2000 = 0.2,
                // so 400x200 px.
                Bitmap bm = BitmapFactory.decodeFile(url);
                int h = (int) (bm.getHeight() * mScale);
                int w = (int) (bm.getWidth() * mScale);
                int i = h > w ? h : w;
                float ratio = ((100f * 2) * mScale) / i;
                if (ratio <= 0) {
                    ratio = 1;
                }
                w = (int) (w * ratio);
                h = (int) (h * ratio);

                mbitmap = Bitmap.createScaledBitmap(bm, w, h, true);
                // The decoded bitmap is recycled only when scaling produced a new one; otherwise
                // it is the image shown.
                if (mbitmap != bm) {
                    bm.recycle();
                }

                photoView.setOnClickListener(this);
                photoView.setImageBitmap(mbitmap);
                break;
            default:
                break;
        }
        ImageView im = (ImageView) v.findViewById(R.id.baloon_image);
        if (im != null) {
            if (bitmap != null) {
                im.setImageBitmap(bitmap);
            } else {
                im.setImageResource(R.drawable.nil_icon);
            }
        }

        TextView tv = (TextView) v.findViewById(R.id.baloon_title);
        if (tv != null) {
            tv.setText(address);
        }
        tv = (TextView) v.findViewById(R.id.baloon_subtitle);
        if (tv != null) {
            tv.setText(locStr);
        }
        // The balloon sized itself when setBaloonType added the view, before its texts were set:
        // added again, it sizes itself to them.
        ViewGroup holder = (ViewGroup) v.getParent();
        holder.removeView(v);
        holder.addView(v);
        // Type 8 uses the lateral balloon with no lift. Main balloon types anchor on the point,
        // distance types are raised half a pin, and waypoint balloons half a waypoint, only when
        // the navigation module is present.
        if (type == 8){
        	Point np = new Point(x, y);
        	baloonRoute.setTag(np);
        	baloonRoute.setVisibility(VISIBLE);
        	setPinInPosition(baloonRoute, np, 0);
        }
        else if(type == 0 || type == 1 || type == 2 || type == 7 || type == 10) {
            baloon.setAnchorPoint(x, y);

            showBaloon();
            setBaloonInPosition();
        }else if(type == 3 || type == 4 || type == 6){
        	pinPoint.x = x;
            pinPoint.y = y;
            Point np = new Point(x, y);
            showBaloonDistance();
            int h1 = pin1.getHeight()/2;
            setPinInPosition(baloonDistance, np, h1);
        } else if (type == 5) {
            if (Utils.isNavigationModuleAvailable(getContext())) {
                baloonWayPointPosition.x = x;
                baloonWayPointPosition.y = y;
                showBaloonWaypoint();
                setPinInPosition(baloonWayPoint, baloonWayPointPosition, WayPointView.getMinimumHeightHCS() / 2);
            } else {
                hideBaloonWaypoint();
            }
        }

        invalidated = inv;
    }

    public void showBaloonDistance() {
        baloonDistance.setVisibility(View.VISIBLE);
        this.baloonDistance.bringToFront();
    }

    public void showBaloonWaypoint() {
        // A waypoint added by long tap sets mAddedNewWPFlag, so the first show after it is
        // swallowed and the flag cleared.
        if (this.baloonWayPoint != null && !this.mAddedNewWPFlag) {
            this.baloonWayPoint.setVisibility(View.VISIBLE);
            this.baloonWayPoint.bringToFront();
        } else {
            this.mAddedNewWPFlag = false;
        }
    }

    public void hideBaloonWaypoint() {
        if (this.baloonWayPoint != null) {
            this.baloonWayPoint.setVisibility(View.GONE);
        }
    }

    private void setBaloonInPosition() {
        // Identity gesture: no scroll, scale 1, centred on the view.
        setBaloonInPosition(0, 0, 1, getWidth() / 2, getHeight() / 2, getWidth() / 2, getHeight() / 2);
    }

    private void setBaloonInPosition(float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
        boolean inv = invalidated;
        invalidated = true;
        // invalidated is forced so the conversion runs even with no gesture under way.
        Point p = getBaloonScreenCoords(baloon.getAnchorPoint(), scrollX, scrollY, Mscale, centerTX, centerTY);
        invalidated = inv;
        // The result is turned by the map angle about (cX, cY), as pins are.
        if (angle != 0) {
            float angle2 = (float) Math.toRadians(angle);
            float anglecenterX = p.x;
            float anglecenterY = p.y;
            p.x = (int) (FloatMath.cos(angle2) * (anglecenterX - cX) - FloatMath.sin(angle2) * (anglecenterY - cY) + cX);
            p.y = (int) (FloatMath.sin(angle2) * (anglecenterX - cX) + FloatMath.cos(angle2) * (anglecenterY - cY) + cY);
        }
        baloon.setBaloonInPosition(p.x, p.y);
    }

    private void setPinInPosition(float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
    	// Positions the distance balloon at pinPoint under a gesture.
    	setPinInPosition(baloonDistance, pinPoint, scrollX, scrollY, Mscale, centerTX, centerTY, cX, cY);
    }

    public Point nearestPointOnLine(NavGeoPoint first, NavGeoPoint last, Point toProject, boolean clamp) {
    	
    	// Projects a screen point onto the segment first-last after converting both ends to screen
    	// with MMToXy. t = AP·AB / |AB|². With A(0,0), B(10,0) and P(4,3), t = 0.4 and the result
    	// is (4,0). For P(15,2), t = 1.5, which clamp turns into (10,0).
    	Point dest = new Point();
    	
    	Point startPoint = new Point((int)first.getX(), (int)first.getY());
    	Point endPoint   = new Point((int)last.getX(), (int)last.getY());
    	
    	Point startScreenDst = new Point();
    	Point endScreenDst = new Point();
    	
    	mExtents.MMToXy(startPoint, startScreenDst);
    	mExtents.MMToXy(endPoint, endScreenDst);

        double apx = toProject.x - startScreenDst.x;
        double apy = toProject.y - startScreenDst.y;
        double abx = endScreenDst.x - startScreenDst.x;
        double aby = endScreenDst.y - startScreenDst.y;
        double ab2 = abx * abx + aby * aby;

        // A zero-length segment projects onto its start point
        double t = ab2 == 0 ? 0 : (apx * abx + apy * aby) / ab2;
        if (clamp) {
            if (t < 0) {
                t = 0;
            } else if (t > 1) {
                t = 1;
            }
        }
        dest.set((int) (startScreenDst.x + abx * t), (int) (startScreenDst.y + aby * t));
        return dest;
    }

    private void setPinInPosition(BaloonBase baloonDistance, Point pinPoint, float scrollX, float scrollY, float Mscale, float centerTX, float centerTY, float cX, float cY) {
        // The distance balloon is lifted by half a pin height. While route editing with none of
        // the pin modes on, it is lifted by half a waypoint; a type 8 route balloon is not lifted.
        boolean inv = invalidated;
        invalidated = true;
        Point p = getBaloonScreenCoords(pinPoint, scrollX, scrollY, Mscale, centerTX, centerTY);
        invalidated = inv;
        int h = pin1.getHeight()/2;
        if (pinsEnabled() || isDisplayingTideAndCurrentPins() || isArticleShown || skiIsShowing){
        	h = pin1.getHeight()/2;
        }
        else if (editingRoute) {
        	h =  WayPointView.getMinimumHeightHCS()/2;
        }
        
        if(baloonDistance.baloonType == 8){
        	h = 0;
        }
        
        if (angle != 0) {
            float angle2 = (float) Math.toRadians(angle);
            float anglecenterX = p.x;
            float anglecenterY = p.y;
            p.x = (int) (FloatMath.cos(angle2) * (anglecenterX - cX) - FloatMath.sin(angle2) * (anglecenterY - cY) + cX);
            p.y = (int) (FloatMath.sin(angle2) * (anglecenterX - cX) + FloatMath.cos(angle2) * (anglecenterY - cY) + cY);
        }
        if (baloonDistance != null) {
            baloonDistance.setBaloonInPosition(p.x, p.y - h);
        }
    }

    private void setPinInPosition(BaloonBase baloonDistance, Point pinPoint, int pinHeigth) {
        // Non-gesture version: identity transform about the view centre, with the lift given by
        // the caller.
        Point p = getBaloonScreenCoords(pinPoint, 0, 0, 1, getWidth() / 2, getHeight() / 2);
        if (angle != 0) {
            float angle2 = (float) Math.toRadians(angle);
            float anglecenterX = p.x;
            float anglecenterY = p.y;
            float cX, cY;
            cX = getWidth() / 2;
            cY = getHeight() / 2;
            p.x = (int) (FloatMath.cos(angle2) * (anglecenterX - cX) - FloatMath.sin(angle2) * (anglecenterY - cY) + cX);
            p.y = (int) (FloatMath.sin(angle2) * (anglecenterX - cX) + FloatMath.cos(angle2) * (anglecenterY - cY) + cY);
        }
        if (baloonDistance != null) {
            baloonDistance.setBaloonInPosition(p.x, p.y - pinHeigth);
        }
    }

    private Point getBaloonScreenCoords(Point baloonPoint, float scrollX, float scrollY, float Mscale, float centerTX, float centerTY) {
        // With invalidated false and no gesture, nothing is recomputed and the previous destPoint
        // is returned, so callers force invalidated first. At identity w reduces to west and n to
        // north, up to rounding, so the origin matches recalculate. A scale zooms around
        // (centerTX, centerTY), and a scroll shifts by its pixels in map units.
        if (invalidated || scrollX != 0 || scrollY != 0 || Mscale != 1) {
            double scaleFactorP = ((double) mExtents.mapSize / mExtents.maxSide);
            double mpp = mExtents.metersPerPixel / Mscale;
            mExtents.fxyToMM(centerTX, centerTY, tmpPoint);
            int traCX = tmpPoint.x;
            int traCY = tmpPoint.y;
            int centerX = mExtents.getWest() + (int) (mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP) / 2);
            int centerY = mExtents.getNorth() - (int) (mExtents.metersPerPixel * (mExtents.maxSide * scaleFactorP) / 2);
            int inc = (int) (mExtents.mapSize * mpp / 2);
            int xs = (int) (scrollX * scaleFactorP * mpp);
            int ys = (int) (scrollY * scaleFactorP * mpp);
            int w = traCX - inc - xs - (int) ((traCX - centerX) / Mscale);
            int n = traCY + inc + ys - (int) ((traCY - centerY) / Mscale);
            int originXP = w + (int) ((mExtents.maxSide - getWidth()) * scaleFactor * mpp / 2);
            int originYP = n - (int) ((mExtents.maxSide - getHeight()) * scaleFactor * mpp / 2);
            Point geoPoint = baloonPoint;
            destPoint.x = (int) ((geoPoint.x - originXP) / mpp / scaleFactorP);
            destPoint.y = (int) ((originYP - geoPoint.y) / mpp / scaleFactorP);
        }
        return destPoint;
    }



	/**
	 * Defines the size of the baloons (recalculation of the width)
	 */
	@Override
	protected void onLayout(boolean arg0, int l, int t, int r, int b) {
		// Balloons are laid out across the whole view only when the overlay's size changed;
		// children are placed again on every layout.
		if (arg0) {
			baloonDistance.layout(l, t, r, b);
			baloonWayPoint.layout(l, t, r, b);
			baloon.layout(l, t, r, b);
			baloonRoute.layout(l, t, r, b);

			if (liftPinStart != null) {
				BaloonBase bb = liftPinStart.getBaloon();
				if (bb != null) {
					bb.layout(l, t, r, b);
				}
			}
			if (liftPinEnd != null) {
				BaloonBase bb = liftPinEnd.getBaloon();
				if (bb != null) {
					bb.layout(l, t, r, b);
				}
			}
			if (route1 != null) {
				BaloonBase bb = route1.getBaloon();
				if (bb != null) {
					bb.layout(l, t, r, b);
				}
			}
			if (route2 != null) {
				BaloonBase bb = route2.getBaloon();
				if (bb != null) {
					bb.layout(l, t, r, b);
				}
			}
		}
		Log.i("NOVERLAYVIEW", "NOverlay onLay");
		// Layout derives the map origin first, then places every child from its map point.
		recalculate();
		setViewsInPosition();
		canvasView.layout(l, t, r, b);
		mSingleAppMainView.layout(l, t, r, b);
		// Both sides end equal, at the smaller of the two computed values.
		wp_width = r - l/12;
		wp_height = b - t/12;
		if(wp_width < wp_height) {
			wp_height = wp_width;
		} else {
			wp_width = wp_height;
		}
	}

	private void recalculate() {
		// Map origin (top-left of the view) in map units: the square map of maxSide pixels is
		// centred on the view. With maxSide 1000, width 600, metersPerPixel 10 and scaleFactor 1,
		// originX = west + 10·400/2 = west + 2000.
		scaleFactor = (double)mExtents.mapSize/mExtents.maxSide;
		mExtents.originX = mExtents.getWest() + (int)((mExtents.metersPerPixel*(((double)mExtents.maxSide - getWidth())*scaleFactor))/2);
		mExtents.originY = mExtents.getNorth() - (int)((mExtents.metersPerPixel*(((double)mExtents.maxSide - getHeight())*scaleFactor))/2);
		// The next setViewsInPosition then recomputes every child from its map point.
		invalidated = true;
		
	}

	/**
	 * Quick info. The result will be a string of xx|xx|xx where xx is the dbid of the object, terminated by -1.
	 * If x and y are both != 0 they set the touch point, otherwise the center of the view is used.
	 */
	public String doQuickInfo(int xi, int yi) {
		// Three sources add ids: markers whose hit rect holds the touch and whose dbId is above 0,
		// the active track when the touch is near a visible segment, and the current route when
		// the touch is near a leg. Two hits give "12|40|-1".
		String res = "";
		int na1;
		int na2;
		Point touch;
		if (xi != 0 && yi != 0)
			touch = new Point(xi, yi);
		else
			touch = new Point(getWidth()/2, getHeight()/2);
		// For every object with touch area.
		for (int i = 0; i < markers.size(); i++) {
			GeoIconView element = markers.elementAt(i);
			element.getHitRect(tmpRect);
			if (tmpRect.contains(touch.x, touch.y) && element.item.dbId > 0)
				res += element.item.dbId + "|";
		}
		// For active tracks
		boolean found = false;
        // The track points come from the track field, which setTrack fills from the same
        // TrackItem.
        if (activeTrack != null && activeTrack.getTrack().getPointCount() > 1) 
        {
        	try
			{
	        	Vector<Vector <Vector <Point3D> > > OpenLimits = new Vector<Vector<Vector<Point3D>>>();
	            // Only the parts inside the current extents are tested.
	            track.getPointsInsideRect(new Point3D(mExtents.getWest(), mExtents.getSouth(), 0), new Point3D(mExtents.getEast(), mExtents.getNorth(), 0), 10L, OpenLimits);
	            // Check whether the touch point lies near a segment of the track.
	            for (Iterator<Vector<Vector<Point3D>>> iterator = OpenLimits.iterator(); iterator.hasNext();) 
	            {
					Vector<Vector<Point3D>> pVectVectPoint3D = iterator.next();
					for (Iterator<Vector<Point3D>> iterator2 = pVectVectPoint3D.iterator(); iterator2.hasNext();) 
					{
						Vector<Point3D> pVectPoint3D = iterator2.next();
						int nPntNum = pVectPoint3D.size();
	                	if (nPntNum >= 2)
	    				{
	    					Point3D pCP = pVectPoint3D.get(0);
	    					Point gp = new Point();
	    					mExtents.MMToXy(pCP, gp);
	    					int oldx = gp.x;
	    					int oldy = gp.y; 
	
	    					for (int k=1; k < nPntNum; k++) 
	    					{
	    						pCP = pVectPoint3D.get(k);
	                           	mExtents.MMToXy(pCP, gp);
	                           	// Once true, found stays true for the rest of the line, and the
	                           	// outer loops stop after it.
	                           	if (found || Utils.isPointNearSegment(touch, new Point(oldx,oldy), gp))
	
	                           		found = true;
	                           	else
	                           		found = false;
	                           	oldx = gp.x;
	                           	oldy = gp.y;
	    					}
	                    }
	                    if (found)
	                    	break;
					}
				}
	            if (found) {
	            	// A track not yet saved (dbId 0 or less) is reported as -2.
	            	if (activeTrack.dbId > 0)
	            		res += activeTrack.dbId + "|";
	            	else
	            		res += "-2|";
	            }
			}
			catch (ArrayStoreException eAS)
			{
				Log.e("NOVERLAYVIEW","Caught ArrayStoreException");
			}
        }

		if (currentRoute != null) {
			found = false;
			Point tmpA = new Point();
			Point tmpB = new Point();
			
			// Each leg runs between the centres of two consecutive waypoint views.
			// getBoundsForView writes into tmpRect, so the first centre is read before the second
			// call overwrites it.
			for (int i = 0; i < waypoints.size() - 1; i++) {
				WayPointView wp1 = waypoints.elementAt(i);
				WayPointView wp2 = waypoints.elementAt(i + 1);
				Rect wp1R = getBoundsForView(wp1, tmpRect);
				na1 = wp1R.left + (wp1.getWidth()/2);
				na2 = wp1R.top+ (wp1.getHeight()/2);
				Rect wp2R = getBoundsForView(wp2, tmpRect);
				int nb1 = wp2R.left + (wp2.getWidth()/2);
				int nb2 = wp2R.top + (wp2.getHeight()/2);
				tmpA.x = na1;
				tmpA.y = na2;
				tmpB.x = nb1;
				tmpB.y = nb2;
				found = Utils.isPointNearSegment(touch, tmpA, tmpB);
				if (found) break;
			}
			if (found)
			{
				res += currentRoute.dbId + "|";
			}
		}
		
        
        return( res +"-1" );
	}
	
	/**
	 * Check if the touch point is into a route. 
	 * @param touch the touch point on the screen
	 * @return A NavGeoPoint with the coordinate of the nearest point on the route or null if no route was found.
	 */
	private NavGeoPoint checkIfRouteIntersectPoint(Point touch) 
	{
		// Returns the first route segment near the touch, with its point replaced by the
		// projection of the touch onto that segment, converted back to map units. Screen points
		// come from canvasView.updatevalue, so they follow a gesture under way.
		NavGeoPoint intersect = null;
		Point gp = new Point();
		if ( routePoints != null ){
			for (int i = 0; i < routePoints.size(); i++) {
				Vector<NavGeoPoint> seg = routePoints.elementAt(i);
				if (seg.size() >= 2)
				{
					NavGeoPoint pCP = seg.get(0);
					canvasView.updatevalue(pCP.getX(), pCP.getY(), gp);
					int oldx = gp.x;
					int oldy = gp.y;

					for (int k=1; k < seg.size(); k++) 
					{
						pCP = seg.get(k);
						canvasView.updatevalue(pCP.getX(), pCP.getY(), gp);
						int xx1 = oldx;
						int yy1 = oldy;
						int xx2 = gp.x;
						int yy2 = gp.y;
						boolean found = Utils.isPointNearSegment(touch, new Point(xx1,yy1), new Point(xx2,yy2));
						if (found)
						{
							// We found it. We must get the nearest point on the line.
							int idx = k-1;
							// Both loops end by pushing their indices past their bounds.
							i = routePoints.size(); // End external loop.
							k = seg.size(); // End  internal loop.
							intersect = new NavGeoPoint(pCP.getX(), pCP.getY());
							NavGeoPoint pA = seg.elementAt(idx);
							// The touched segment runs from the point at idx to the next one.
							NavGeoPoint pB = seg.elementAt(idx + 1);
							Point off = nearestPointOnLine(pA, pB, touch, true);
							// Now convert in point in MM
							Point dst = new Point();
							mExtents.xyToMM(off, dst);
							intersect.setCoords(dst.x, dst.y);
						}
					}
				}
			}
		}		
		return intersect;
	}


	public void hideBaloon() {
		// Hiding the main balloon also stops and clears its lift lines and forgets the item in its
		// tag.
		liftPoints = null;
		liftAnimator.cancel();
		baloon.setVisibility(INVISIBLE);
		baloon.setTag(null);
	}

	public void hideBaloonDistance() {
		baloonDistance.setVisibility(INVISIBLE);
	}

	public boolean isDistanceVisible() {
		return baloonDistance.getVisibility() == VISIBLE;
	}

	public boolean isBallonVisible() {
		return baloon != null && baloon.getVisibility() == VISIBLE;
	}

	public void setViewsInPosition() {
		// Lays out every child from its map point when invalidated is set (otherwise from its
		// current layout), shifted by the offset. Waypoint views that are not yet children are
		// added first, so a route set with setActiveRoute appears here.
		if(waypoints != null) {
		for(int i = 0; i < waypoints.size(); i++) {
			if (waypoints.elementAt(i).getParent() != this) {
				addView(waypoints.elementAt(i));
			}
			Rect tmp = getBoundsForView(waypoints.elementAt(i), tmpRect);
			waypoints.elementAt(i).layout( tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY );
			waypoints.elementAt(i).invalidate();
			}
		}
		if(markers != null) {
			for (int i = 0; i < markers.size(); i++) {
				Rect tmp = getBoundsForView(markers.elementAt(i), tmpRect);
				
				markers.elementAt(i).layout( tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY );
				markers.elementAt(i).invalidate();
			}
		}
		Rect tmp = getBoundsForView(pin1, tmpRect);
		pin1.layout( tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY );
		pin1.invalidate();
		tmp = getBoundsForView(pin2, tmpRect);
		pin2.layout( tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY );
		pin2.invalidate();
		tmp = getBoundsForView(route1, tmpRect);
		route1.layout( tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY );
		route1.invalidate();
		tmp = getBoundsForView(route2, tmpRect);
		route2.layout( tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY );
		route2.invalidate();
		// Re-position the baloon distance if it is drawn
		setPinInPosition(baloonDistance, pinPoint, pin1.getHeight()/2);
		// Re-position the view finder if it is drawn
		tmp = getBoundsForView(viewFinder, tmpRect);
		viewFinder.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		viewFinder.invalidate();
		// Re-position the still view finder if it is drawn
		tmp = getBoundsForView(stillViewFinder, tmpRect);
		stillViewFinder.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		// First pin for lift
		tmp = getBoundsForView(liftPinStart, tmpRect);
		liftPinStart.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		if (liftPinStart != null && liftPinStart.getVisibility() == VISIBLE)
		{
			// The lift balloon is placed from its pin's map point, so invalidated is forced for
			// that conversion.
			boolean inv = invalidated;
			invalidated = true;
			BaloonBase endBaloon = liftPinStart.getBaloon();
			setPinInPosition(endBaloon, liftPinStart.getPoint(), liftPinStart.getHeight()/2);
			
			invalidated = inv;
		}
		// Second pin for lift
		tmp = getBoundsForView(liftPinEnd, tmpRect);
		liftPinEnd.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		if (liftPinEnd != null && liftPinEnd.getVisibility() == VISIBLE)
		{
			boolean inv = invalidated;
			invalidated = true;
			BaloonBase endBaloon = liftPinEnd.getBaloon();
			setPinInPosition(endBaloon, liftPinEnd.getPoint(), liftPinEnd.getHeight()/2);
			
			invalidated = inv;
		}
		if (isPlayback) {
			tmp = getBoundsForView(trackPinView, tmpRect);
			trackPinView.layout(tmp.left + (int)offsetX, tmp.top + (int)offsetY, tmp.right + (int)offsetX, tmp.bottom + (int)offsetY);
		}
		if (baloonRoute != null && baloonRoute.getVisibility() == VISIBLE)
		{
			boolean inv = invalidated;
			invalidated = true;
			Point pos = (Point) baloonRoute.getTag();
			setPinInPosition(baloonRoute, pos, 0);
			invalidated = inv;
		}
		stillViewFinder.invalidate();
		canvasView.invalidate();
		// Offsets are used up and the layout is now current, so later calls reuse the layouts
		// until something invalidates them again.
		offsetX = 0;
		offsetY = 0;
		invalidated = false;
		if(nf == null)nf = NumberFormat.getInstance();
		// Station and article pins recompute their own bounds, since invalidated is already false
		// here.
		if (isTidePinEnabled || isCurrentPinEnabled)
		{
			setTideAndCurrentPinsInPosition();
		}
		if (isArticleShown || skiIsShowing)
		{
			setArticlePinsInPosition();
		}
		if(isBallonVisible())
		{
			setBaloonInPosition();
		}
		updateScaleLine();
		animateCanvas = false;
		// The GPS icon is brought last so it stays above the pins.
		gps.bringToFront();
	}
	public void updateScaleLine() {
		if(scaleLine != null) {
			// The scale line is 64 dp wide; its text is the map distance between points half that
			// width left and right of the map centre.
			float scale = getContext().getResources().getDisplayMetrics().density;			
			int scaleLineW = (int)(64*scale);
			int centerX = mExtents.getEast() + (mExtents.getWest() - mExtents.getEast())/2;
			int centerY = mExtents.getSouth() + (mExtents.getNorth() - mExtents.getSouth())/2;
			float mapFactor = (float)mExtents.maxSide / mExtents.mapSize;
			// Half the line width in map units. At density 2 the half width is 64 px; with
			// metersPerPixel 10 and mapFactor 1, that is 640 map units each side.
			double centerScale = ((scaleLineW/2*mExtents.metersPerPixel)/mapFactor);
			TextView distance = (TextView)scaleText;
			
			int x1 = (int)(centerX - centerScale);
			int x2 = (int)(centerX + centerScale);
			// x values outside ±20038300 are shifted by 40076600 back into that range: -20038400
			// becomes 20038200.
			if(x1 < -20038300) x1 += 40076600;
			if(x1 > 20038300) x1 -= 40076600;
			if(x2 < -20038300) x2 += 40076600;
			if(x2 > 20038300) x2 -= 40076600;
			String di = Utils.getDistance( distanceUnits, x1, centerY, x2, centerY);
			// While My Info sight is on, only the sight's own scale text is updated.
			if(!inSightEnabled) {
				distance.setText(di);
				distance.invalidate();
			}
			if(scaleSightsLine != null)
			{
				// Reset the text before setting the new value.
				TextView scaleSightsLineTv = (TextView)scaleSightsLine;
				scaleSightsLineTv.setText("");
				scaleSightsLineTv.setText(di);
				scaleSightsLineTv.invalidate();

			}
		}

	}
	public void showBaloon() {
		baloon.setVisibility(VISIBLE); 
	}

	/**
	 * Returns the screen bounds of the view, recomputed from its geographic point when the layout is invalidated
	 * and rotated around the view center by the current angle.
	 */
	private Rect getBoundsForView(GeoItemView b, Rect out) {
		// Without invalidated, the current layout (already turned) is returned. Otherwise the
		// centre pixel is (x - originX) / metersPerPixel / scaleFactor. With x = originX + 5000,
		// metersPerPixel 10 and scaleFactor 1, that is 500, so a 40 px wide view spans 480 to 520.
		// The centre is then turned by the angle and the box kept axis-aligned. The result is
		// written into out and returned.
		if (!invalidated) {
			out.set(b.getLeft(), b.getTop(), b.getRight(), b.getBottom());
		} else {
			Point geoPoint = b.getPoint();
			int newLeft = (int)((geoPoint.x - mExtents.originX)/mExtents.metersPerPixel/scaleFactor);
			int newTop = (int)((mExtents.originY - geoPoint.y)/mExtents.metersPerPixel/scaleFactor);
			newLeft -= b.getSuggestedMinimumWidth()/2;
			int newRight = newLeft + b.getSuggestedMinimumWidth();
			newTop -= b.getSuggestedMinimumHeight()/2;
			int newBottom = newTop + b.getSuggestedMinimumHeight();
			out.set(newLeft, newTop, newRight, newBottom);
			if (angle != 0) {
				float angle2 = (float)Math.toRadians(angle);
				int anglecenterX = out.left + (out.right - out.left)/2;
				int anglecenterY = out.top + (out.bottom - out.top)/2;
				int centerTX = getWidth()/2;
				int centerTY = getHeight()/2;
				int newCenterX = (int)(FloatMath.cos(angle2)*(anglecenterX - centerTX) - FloatMath.sin(angle2)*(anglecenterY - centerTY) + centerTX);
				int newCenterY = (int)(FloatMath.sin(angle2)*(anglecenterX - centerTX) + FloatMath.cos(angle2)*(anglecenterY - centerTY) + centerTY);
				int halfSideX = (out.right - out.left)/2;
				int halfSideY = (out.bottom - out.top)/2;
				Log.i("NOVERLAYVIEW", " newCenterX " + newCenterX + " newCenterY " + newCenterY);
				out.set(newCenterX - halfSideX, newCenterY - halfSideY, newCenterX + halfSideX, newCenterY + halfSideY);
			}
		}
		return out;
	}

	public void toggleGpsIcon(boolean compass) {
		// In compass mode the icon shows a compass with no bearing; gpsUpdated later sets the
		// bearing only while the map is not rotated.
		compassActivated = compass;
		if (compass) {
			gps.setIconId(R.drawable.compass);
			gps.setBearing(0);
		} else {
			gps.setIconId(R.drawable.gps);
		}
	}

	private void doAnimation() {
		// Slides each visible item for 500 ms from its current layout to its recomputed bounds.
		// The zero move on the overlay itself, with fill after, ends in onAnimationEnd, which lays
		// everything out for real.
		Log.i("NOVERLAYVIEW", "OVERLAY ANIMATION");
		if(waypoints != null) {
			for(int i1 = 0; i1 < waypoints.size(); i1++) {
				Rect tmp = getBoundsForView(waypoints.elementAt(i1), tmpRect);
				TranslateAnimation tr = new TranslateAnimation(0, tmp.left - waypoints.elementAt(i1).getLeft(), 0, tmp.top - waypoints.elementAt(i1).getTop());
				tr.setDuration(500);
				waypoints.elementAt(i1).startAnimation(tr);
			}
		}
		for (int i1 = 0; i1 < markers.size(); i1++) {
			// Every marker slides except the GPS icon while it is hidden.
			if(gps.getVisibility() != INVISIBLE || !markers.elementAt(i1).equals(gps)) {
				Rect tmp = getBoundsForView(markers.elementAt(i1), tmpRect);
				TranslateAnimation tr = new TranslateAnimation(0, tmp.left - markers.elementAt(i1).getLeft(), 0, tmp.top - markers.elementAt(i1).getTop());
				tr.setDuration(500);
				markers.elementAt(i1).startAnimation(tr);
			}
		}
		if(pin1.getVisibility() == VISIBLE) {
			Rect tmp = getBoundsForView(pin1, tmpRect);
			TranslateAnimation tr = new TranslateAnimation(0, tmp.left - pin1.getLeft(), 0, tmp.top - pin1.getTop());
			tr.setDuration(500);
			pin1.startAnimation(tr);

			tmp = getBoundsForView(pin2, tmpRect);
			TranslateAnimation tr1 = new TranslateAnimation(0, tmp.left - pin2.getLeft(), 0, tmp.top - pin2.getTop());
			tr1.setDuration(500);
			pin2.startAnimation(tr1);
		}
		if (viewFinder.getVisibility() == VISIBLE) {
			Rect tmp = getBoundsForView(viewFinder, tmpRect);
			TranslateAnimation tr = new TranslateAnimation(0, tmp.left - viewFinder.getLeft(), 0, tmp.top - viewFinder.getTop());
			tr.setDuration(500);
			viewFinder.startAnimation(tr);

			tmp = getBoundsForView(stillViewFinder, tmpRect);
			TranslateAnimation tr1 = new TranslateAnimation(0, tmp.left - stillViewFinder.getLeft(), 0, tmp.top - stillViewFinder.getTop());
			tr1.setDuration(500);
			stillViewFinder.startAnimation(tr1);
		}
		doTidesAndCurrentAnimation();
		
		TranslateAnimation tr = new TranslateAnimation(0, 0, 0, 0 );
		tr.setDuration(500);
		tr.setFillAfter(true);
		this.startAnimation(tr);
	}


	public void addMarker(int dbId) {

		// The icon drawable gives only the placeholder size of the new marker before the real
		// layout.
		Drawable prova = getContext().getResources().getDrawable(R.drawable.icon_);
		GeoIcon ic = Utils.buildGeoIconFromId(getContext(), dbId);
		Context con = getContext();
		GeoIconView itemProv = (GeoIconView) ic.createView(con);
		markers.add(itemProv);
		addView(itemProv);
		prova.setBounds(0, 0, prova.getIntrinsicHeight(), prova.getIntrinsicWidth());
		itemProv.layout(0, 0, prova.getIntrinsicHeight(), prova.getIntrinsicWidth());

		recalculate();
		setViewsInPosition();
	}
	
	public void resetScroll()
	{
		offsetX = 0;
		offsetY = 0;
		canvasView.offsetX = 0;
		canvasView.offsetY = 0;
		canvasView.resetOffset();
		recalculate();
		updateScaleLine();
	}
	
	public void invalidateForRotation()
	{
		// Forced so the next layout recomputes positions with the new angle.
		invalidated = true;
		mSingleAppMainView.resetCanvas();
		setViewsInPosition();
		canvasView.invalidate();
		invalidate();
	}



	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// The overlay is hidden while its children move to their recomputed places, then shown
		// again. resetCenter also calls this directly without an animation.
		setVisibility(View.INVISIBLE);
		invalidated = true;

		setViewsInPosition();

		canvasView.clearAnimation();
		mSingleAppMainView.scaleSingleAppMainView();
		mSingleAppMainView.clearAnimation();
		

		setVisibility(View.VISIBLE);
	}

	public void zoomWithAnimation(final AnimationSet as, final MapInfos e) {
		// Ignored while an overlay animation is still running.
		if (isGoing())
			return;

		animateCanvas = true;
		tmpExtents = e;

		// The set must be an AnimationSetCloneable. Each animated view receives its own clone,
		// since a view's running animation is not shared.
		final AnimationSetCloneable animation = (AnimationSetCloneable) as;
		recalculate();

		as.setDuration(500);
		canvasView.startAnimation(animation.clone());
		
		if (isSingleAppEnabled()) {
			mSingleAppMainView.clearAnimation();
			mSingleAppMainView.startAnimation(animation.clone());
		}
		doAnimation();
	}

	public boolean isSingleAppEnabled() {
		return mSingleAppMainView.getVisibility() == View.VISIBLE;
	}

	public void resetCenter(final boolean animated, final AnimationSet as, final MapInfos e) {
		// Animated with no set, only the origin is derived again; unanimated, the relayout runs at
		// once.
		if (isGoing())
			return;

		recalculate();
		animateCanvas = true;

		if (animated) {
			if (as != null) {
				if (e != null) {
					tmpExtents = e;
				}
				final AnimationSetCloneable animation = (AnimationSetCloneable) as;
				canvasView.startAnimation(animation.clone());
				doAnimation();
			}
		} else {
			onAnimationEnd();
		}
	}

	/** for nav gps */
	public void movePins(int x1, int y1, int x2, int y2) {

		// Hidden pins are shown first by togglePins, which centres them; the points given here
		// then replace those.
		if (pin1.getVisibility() != View.VISIBLE) {
			togglePins();
		}
		hideBaloonDistance();

		// With no balloon pin chosen, the next setDistanceForPins puts the balloon on pin2.
		toggledPin = true;

		pin1.getGeoItem().setXY(x1, y1);
		pin2.getGeoItem().setXY(x2, y2);

		Rect bounds = getBoundsForView(pin1, tmpRect);
		pin1.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

		bounds = getBoundsForView(pin2, tmpRect);
		pin2.layout(bounds.left, bounds.top, bounds.right, bounds.bottom);

		pin1.invalidate();
		pin2.invalidate();

		pin1.bringToFront();
		pin2.bringToFront();

		this.setDistanceForPins();

		canvasView.invalidate();

	}

	/**
	 * Retrieves the item view that contains the point passed as parameter. Note that his method is not very efficient
	 * but it is called only on a touch event.
	 * 
	 * @param rotatedPoint
	 *            The Point to verify if it is contained in a GeoItemView.
	 * @return The GeoItemView that contains the point, null otherwise.
	 */
	private GeoItemView getTouchedObject(final Point rotatedPoint) {
		// Returns the first hit in child order, which is drawing order, so the lowest view under
		// the point wins.
		final int childCount = getChildCount();

		for (int i = 0; i < childCount; i++) {
			final View v = getChildAt(i);

			if ((v instanceof GeoItemView) && (((GeoItemView) v).isTouchedByPoint(rotatedPoint))) {
				return (GeoItemView) v;
			}
		}
		return null;
	}

	private void moveTouchedRoutePin(float x, float y) {
		// Only a lift pin whose own balloon is hidden moves. A pin of another class fails the cast
		// and keeps shouldReturn true.
		boolean shouldReturn = true;
		try {
			shouldReturn = selectedRoutePin == null || ((LiftPinView) selectedRoutePin).getBaloon().getVisibility() == View.VISIBLE;
		} catch (final ClassCastException e) {
			// not a lift pin: nothing to move
		}
		if (shouldReturn)
			return;
		// The pin is raised by its height so it stays above the finger.
		y -= selectedRoutePin.getHeight();

		selectedRoutePin.clearAnimation();
		float rotatedX = x;
		float rotatedY = y;

		// The finger position is turned back by the map angle to find the map point; the layout
		// uses the screen position.
		if (angle != 0) {
			rotatedX = x;
			rotatedY = y;
			final float angle = -(float) Math.toRadians(this.angle);
			final float cosa = FloatMath.cos(angle);
			final float sina = FloatMath.sin(angle);
			final float centerTX = this.getWidth() / 2;
			final float centerTY = this.getHeight() / 2;

			x = rotatedX;
			y = rotatedY;
			rotatedX = (cosa * (x - centerTX) - sina * (y - centerTY)) + centerTX;
			rotatedY = (sina * (x - centerTX) + cosa * (y - centerTY)) + centerTY;
		}

		mExtents.fxyToMM(rotatedX, rotatedY, movoToDst);
		selectedRoutePin.moveTo(movoToDst);

		selectedRoutePin.layout((int) x - selectedRoutePin.getWidth() / 2, (int) y - selectedRoutePin.getHeight() / 2, (int) x + selectedRoutePin.getWidth() / 2, (int) y + selectedRoutePin.getHeight() / 2);
		selectedRoutePin.invalidate();
	}

	/**
	 * Moves the given GeoItemView to be centered in the specified position if it is of any of these types:
	 * <ul>
	 * <li>PinView</li>
	 * <li>a editing WayPointView</li>
	 * <li>others moveable geoitems</li>
	 * </ul>
	 * 
	 * If a WayPointView is moved, it becomes the selected waypoint of the current route.
	 * 
	 * @param x
	 *            The x coordinate of the destination point.
	 * @param y
	 *            The y coordinate of the destination point.
	 */
	private void moveTouchedObject(float x, float y) {
		// Viewfinders, pins and other movable items move; waypoints move only while their route is
		// being edited, and the still viewfinder never moves.
		if ((movingView != null) && (movingView.isItemMovable()) &&
				(!(movingView instanceof WayPointView) || ((currentRoute != null) && currentRoute.editing)) &&
				(movingView != stillViewFinder)) 
		{
			float rotatedX = x;
			float rotatedY = y;

			if (angle != 0) {
				rotatedX = x;
				rotatedY = y;
				final float angle = -(float) Math.toRadians(this.angle);
				final float cosa = FloatMath.cos(angle);
				final float sina = FloatMath.sin(angle);
				final float centerTX = this.getWidth() / 2;
				final float centerTY = this.getHeight() / 2;

				x = rotatedX;
				y = rotatedY;
				rotatedX = (cosa * (x - centerTX) - sina * (y - centerTY)) + centerTX;
				rotatedY = (sina * (x - centerTX) + cosa * (y - centerTY)) + centerTY;
			}

			// A distance pin dropped on the GPS icon snaps to it and stays connected, so
			// gpsUpdated moves it with each fix; anywhere else it is disconnected.
			if (movingView instanceof PinView) { // for Nav
				togglePinIcon(); // for nav
				boolean intersect = ((PinView) movingView).hcsCheckIfIntersectWithGps((int) x, (int) y);
				if (intersect) {
					Point tmp = ((PinView) movingView).getGpsPoint();
					movingView.layout(tmp.x - movingView.getWidth() / 2, tmp.y - movingView.getHeight() / 2, tmp.x + movingView.getWidth() / 2, tmp.y + movingView.getHeight() / 2);
					setDistanceForPins();
					movingView.invalidate();
					canvasView.invalidate();
					return;
				} else {
					((PinView) movingView).connected = false;
				}
			}

			mExtents.fxyToMM(rotatedX, rotatedY, movoToDst);
			movingView.moveTo(movoToDst);

			// A moved waypoint becomes the selected one, and its balloon closes.
			if (movingView instanceof PinView) { // for Nav
				setDistanceForPins();
			} else if (movingView instanceof WayPointView) {
				final WayPoint wp = (WayPoint) ((WayPointView) movingView).item;
				int no = wp.getNo();
				currentRoute.setSelectedWaypoint(no);
				if (mEditRouteController != null)
					mEditRouteController.updateRouteData();
				hideBaloonWaypoint();
			}
			movingView.layout((int) x - movingView.getWidth() / 2, (int) y - movingView.getHeight() / 2, (int) x + movingView.getWidth() / 2, (int) y + movingView.getHeight() / 2);
			movingView.invalidate();
			canvasView.invalidate();
		}
	}

	private void togglePinIcon() {
		// The dragged distance pin takes the pin icon and the balloon; the other takes the
		// attached icon.
		try {
			PinView tmpView = (PinView) movingView;
			if (tmpView.equals(pin1)) {
				pin1.setIconId(R.drawable.pin);
				baloonPin = pin1;
				pin2.setIconId(R.drawable.pinattach);
			} else if (tmpView.equals(pin2)) {

				pin2.setIconId(R.drawable.pin);
				baloonPin = pin2;
				pin1.setIconId(R.drawable.pinattach);
			}
			this.setDistanceForPins();
		} catch (Exception e) {
			Log.e("NOVERLAYVIEW", "could not toogle pin icon");
		}
	}

	private int distanceAmongPoints(Point p1, Point p2) {
		// Straight-line pixel distance, truncated: (0,0) and (3,4) give 5.
		return (int) Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
	}

	private void handleCustomLongTap(View v, MotionEvent event) {
		// ACTION_DOWN on empty map posts the long tap for 200 ms (the route check keeps the same
		// delay); ACTION_DOWN on an item removes it.
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				final Point actualPoint = new Point((int) event.getX(), (int) event.getY());
				if (getTouchedObject(actualPoint) == null) {
					if (null == mTinyLongTapRunnable) {
						mTinyLongTapRunnable = new TinyLongTapRunnable(event.getX(), event.getY());
					} else {
						mTinyLongTapRunnable.setPoints(event.getX(), event.getY());
					}
					long ms = 200;

					if (mEditRouteController != null && mEditRouteController.getRoute() != null && mEditRouteController.getRoute().getPoints() != null && mEditRouteController.getRoute().getPointCount() > 1)
						ms = 200;

					v.postDelayed(mTinyLongTapRunnable, ms);
				} else {
					v.removeCallbacks(mTinyLongTapRunnable); // on the top of an object, remove
				}
				break;
			case MotionEvent.ACTION_MOVE:
				final Point endPoint = new Point((int) event.getX(), (int) event.getY());
				// A move of more than 10 dp from the press point cancels the long tap: 20 px at
				// density 2.
				if (distanceAmongPoints(mStartPoint, endPoint) > 10 * testdensity) {
					v.removeCallbacks(mTinyLongTapRunnable); // first of all remove it from Handler queue
				}
				break;
			case MotionEvent.ACTION_UP:
				mStartPoint = null;
				v.removeCallbacks(mTinyLongTapRunnable);
				break;

			default:
				break;
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Rotates the touch back by the map angle about the view centre.
		float rotatedX = event.getX();
		float rotatedY = event.getY();

		if (angle != 0) {
			rotatedX = event.getX();
			rotatedY = event.getY();
			final float angle = -(float) Math.toRadians(this.angle);
			final float cosa = FloatMath.cos(angle);
			final float sina = FloatMath.sin(angle);
			final float centerTX = this.getWidth() / 2;
			final float centerTY = this.getHeight() / 2;

			final float x = rotatedX;
			final float y = rotatedY;
			rotatedX = (cosa * (x - centerTX) - sina * (y - centerTY)) + centerTX;
			rotatedY = (sina * (x - centerTX) + cosa * (y - centerTY)) + centerTY;
		}

		/** to avoid multi-touch interaction */
		final int touchCounter = event.getPointerCount();

		/** PATCH used to handle LongTap. see onLongPress() */
		if (1 == touchCounter) {
			// Only single-finger touches can become a long tap; a second finger goes to the
			// default handling and cancels any pending one.
			handleCustomLongTap(v, event);
		} else {
			super.onTouchEvent(event);
			if (null != mTinyLongTapRunnable) {
				v.removeCallbacks(mTinyLongTapRunnable);
			}
		}

		// to handle the zoom and double tap
		boolean res = detector.onTouchEvent(event);

		// The detector consumes the event when onScroll drags a pin or viewfinder.
		if (res) {
			return true;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// Route pins and edited waypoints are dragged here rather than in onScroll; a
				// waypoint shows its lens while it moves.
				if (selectedRoutePin != null) {
					moveTouchedRoutePin(event.getX(), event.getY());
				}

				/** ACTION_DOWN handled in methods above this switch() */
				if (movingView != null && NOverlayView.editingRoute && movingView instanceof WayPointView && 1 == touchCounter) {
					startP.x = (int) event.getX();
					startP.y = (int) event.getY();
					((WayPointView) movingView).setLens();
					moveTouchedObject(startP.x, startP.y);
					return true;
				}

				break;
			/** ACTION_DOWN handled in methods above this switch() */
			case MotionEvent.ACTION_UP:
				final RouteManager mRouteManager = RouteManager.getInstance();
				// On release a dragged route pin hands its final point to RouteManager, as the
				// first point for route1 and the second otherwise.
				if (selectedRoutePin != null) {
					selectedRoutePin.clearAnimation();
					if (selectedRoutePin.equals(route1)) {

						mRouteManager.setFirstPoint(new NavGeoPoint(selectedRoutePin.getGeoItem().getPoint().x, selectedRoutePin.getGeoItem().getPoint().y), this);
						FlurryAgent.endTimedEvent(" Route - First pin drop down by tap on map");
					} else {
						mRouteManager.setSecondPoint(new NavGeoPoint(selectedRoutePin.getGeoItem().getPoint().x, selectedRoutePin.getGeoItem().getPoint().y), this);
					}

					selectedRoutePin = null;

				}

				Log.e("NOVERLAYVIEW", "ACTION_UP ");
				startP.x = (int) event.getX();
				startP.y = (int) event.getY();

				// Ending a drag returns true; without one the case falls through to default and
				// returns false.
				if (movingView != null) {
					if (movingView instanceof WayPointView) {
						((WayPointView) movingView).resetLens();
					}
					movingView.invalidate();
					canvasView.invalidate();
					movingView = null;

					return true;
				}
			default:
				return false;
		}
		return false;
	}

	/**
	 * Adds a waypoint to the {@link #currentRoute} at the given screen position. With the navigation module the point
	 * is inserted after the segment it is next to, or appended otherwise; without it the point is always appended.
	 * 
	 * @param rotatedX
	 * @param rotatedY
	 * @return the added view when the navigation module is available, null otherwise.
	 */
	private WayPointView addWayPoint(float rotatedX, float rotatedY) {

		// With the navigation module, a touch near leg i inserts the point at i + 1 labelled i +
		// 1, and any other touch appends it. With three points and a touch near leg 1, the point
		// goes in at 2. Without the module it is appended.
		WayPointView wpViewAdded = null;

		if (currentRoute != null) {
			currentRoute.getPoints();

			final Point dst = new Point();

			// Preferences are loaded again here if the constructor's copy is missing.
			if (null == mPreferences) {
				mPreferences = getContext().getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
			}
			final boolean moduleNavigationPresent = Utils.isNavigationModuleAvailable(this.getContext());

			if (angle != 0) {
				final float angle = -(float) Math.toRadians(this.angle);
				final float cosa = FloatMath.cos(angle);
				final float sina = FloatMath.sin(angle);
				final float centerTX = this.getWidth() / 2;
				final float centerTY = this.getHeight() / 2;

				final float tmpx = rotatedX;
				final float tmpy = rotatedY;
				rotatedX = (cosa * (tmpx - centerTX) - sina * (tmpy - centerTY)) + centerTX;
				rotatedY = (sina * (tmpx - centerTX) + cosa * (tmpy - centerTY)) + centerTY;
			}

			int indexOfNextSegment;

			// Size before the point is added, so a touch near no leg gives an index equal to it.
			final int size = waypoints.size();

			mExtents.fxyToMM(rotatedX, rotatedY, dst);

			indexOfNextSegment = getNextIndex(rotatedX, rotatedY);
			final boolean startFromGPS = mPreferences.getBoolean("START_FROM_GPS", false);

			/**
			 * check if we can apply Navigation rules part
			 */
			if (moduleNavigationPresent) {
				int label = size;
				boolean firstPointOrNewSegment = (size == indexOfNextSegment);

				if (firstPointOrNewSegment) {
					// The first point of a new route is labelled 1. When starting from GPS is on
					// and was not dropped by the user, a start point labelled 0 is added before
					// it.
					if (0 == indexOfNextSegment) {
						label = 1;

						if (startFromGPS && !isStartPointFromGPSDeleted) {
							addStartPointBasedOnLocation(dst);
						}

					}

					final WayPoint tmp = new WayPoint(dst, -1, label);
					wpViewAdded = currentRoute.addPoint(tmp, getContext());

				} else {
					final WayPoint tmp = new WayPoint(dst, -1, indexOfNextSegment + 1);
					wpViewAdded = currentRoute.addPointAt(tmp, getContext(), indexOfNextSegment + 1);
				}

				if (mEditRouteController != null)
					mEditRouteController.updateRouteData();
			}
			/**
			 * otherwise
			 */
			else {

				final WayPoint tmp = new WayPoint(dst, -1, indexOfNextSegment + 1);

				currentRoute.addPoint(tmp, getContext());

				// Without the navigation module, the undo button and the route info appear once
				// the route has a point.
				if (currentRoute.getPointCount() > 0) {
					if (undo != null)
						undo.setVisibility(View.VISIBLE);
					if (routeInfoContainer != null) {
						routeInfoContainer.setVisibility(View.VISIBLE);
					}
				}
			}

			// The new waypoint view is added and placed by the next setViewsInPosition.
			recalculate();
			setViewsInPosition();
			invalidate();
			requestLayout();

		}

		return wpViewAdded;
	}

	private void addStartPointBasedOnLocation(Point dst) {
		// The GPS position becomes the start point only with GPS on and a fix; otherwise a point
		// near the tap is used.
		NLocationManager manager = null;
		try {
			manager = NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (null == manager || !manager.isEnabled() || manager.getLastGpsPoint().equals(0, 0)) {
			addFirstPointWithOffset(dst);
		} else {
			/** gps is on, add the point */
			addFirstPointFromGPS();
		}
	}

	/**
	 * This method adds the first Waypoint at a distance from the touched point position: an offset of 50dp converted
	 * to map units according to the current metersPerPixel scale.
	 *
	 * @param dst
	 *            is the destination point for the first point calculated in BrinotorPoint (rounded coordinate).
	 */
	private WayPointView addFirstPointWithOffset(final Point dst) {
		// Adding to y moves the point up the screen, since screen top falls as y grows. At density
		// 2 and metersPerPixel 10, the offset is 50·2·10 = 1000 map units, 50 dp above the tap.
		final float density = this.getResources().getDisplayMetrics().density;

		/** vertical offset from dst */
		final int offset = (int) (50f * density * mExtents.metersPerPixel);

		final Point point = new Point(dst.x, dst.y + offset);

		final WayPoint startPointWithOffset = new WayPoint(point, -1, 0);

		return this.currentRoute.addPoint(startPointWithOffset, this.getContext());
	}

	/** Add the First Point for the gps position. */
	private WayPointView addFirstPointFromGPS() {
		// The GPS icon position goes in at index 0, labelled 0.
		final Point dst = new Point(gps.item.getX(), gps.item.getY());
		final WayPoint gMapWP = new WayPoint(dst, -1, 0);

		return currentRoute.addPointAt(gMapWP, getContext(), 0);
	}

	/**
	 * Returns the index of the route segment the given screen point is next to, or the point count of the route when
	 * it is next to none; -1 when there is no current route.
	 */
	public int getNextIndex(final float xmin, final float ymin) {
		/** if -1 matches nothing in contract */
		int index = -1;
		/** if the point its next to a segment */
		boolean isNextToSegment = false;

		/** conditions to enter this code block */
		if (null == currentRoute) {
			return index;
		}

		// Segment i runs from waypoint i to i + 1, between view centres turned by the map angle.
		// The first segment within FIVEPX_INDPI of the touch wins. Without the navigation module,
		// the point count is returned.
		if (Utils.isNavigationModuleAvailable(getContext())) {
			final Point tmpA = new Point();
			final Point tmpB = new Point();
			final Point touchPoint = new Point((int) xmin, (int) ymin);

			for (int i = 0; i < waypoints.size() - 1; i++) {
				final WayPointView wp1 = waypoints.elementAt(i);
				final WayPointView wp2 = waypoints.elementAt(i + 1);

				Rect wp1R = getBoundsForView(wp1, tmpRect);

				final int x1 = wp1R.left + wp1.getWidth() / 2;
				final int y1 = wp1R.top + wp1.getHeight() / 2;

				Rect wp2R = getBoundsForView(wp2, tmpRect);
				final int x2 = wp2R.left + wp2.getWidth() / 2;
				final int y2 = wp2R.top + wp2.getHeight() / 2;

				tmpA.x = x1;
				tmpA.y = y1;

				tmpB.x = x2;
				tmpB.y = y2;

				if (angle != 0) {

					final float angle = -(float) Math.toRadians(this.angle);
					final float cosa = FloatMath.cos(angle);
					final float sina = FloatMath.sin(angle);

					float centerTX = this.getWidth() / 2;
					float centerTY = this.getHeight() / 2;

					float tmpx = x1;
					float tmpy = y1;

					tmpA.x = (int) ((cosa * (tmpx - centerTX) - sina * (tmpy - centerTY)) + centerTX);
					tmpA.y = (int) ((sina * (tmpx - centerTX) + cosa * (tmpy - centerTY)) + centerTY);

					tmpx = x2;
					tmpy = y2;

					tmpB.x = (int) ((cosa * (tmpx - centerTX) - sina * (tmpy - centerTY)) + centerTX);
					tmpB.y = (int) ((sina * (tmpx - centerTX) + cosa * (tmpy - centerTY)) + centerTY);
				}

				isNextToSegment = Utils.isPointNearSegment(touchPoint, tmpA, tmpB, FIVEPX_INDPI, 100);

				if (isNextToSegment) {
					return i;
				}
			}
		}
		if (!isNextToSegment) {
			index = currentRoute.getPointCount();
		}
		return index;
	}

	public boolean showGpsIcon(final boolean check) {
		// check false shows the icon unconditionally. check true shows it at the last fix only
		// with GPS on and a fix, and returns false otherwise, leaving the icon as it was.
		boolean res = true;
		addGPSView();
		if (!markers.contains(gps)) {
			markers.add(gps);
		}
		gps.bringToFront();

		if (check == false) {
			gps.setVisibility(View.VISIBLE);
		} else {
			try {
				final NLocationManager nav = NLocationManager.getInstance();
				final Point gpsLastPoint = nav.getLastGpsPoint();
				if (nav.isEnabled() && !gpsLastPoint.equals(0, 0)) {
					gps.item.setPoint(gpsLastPoint);
					gps.setVisibility(View.VISIBLE);
				} else {
					res = false;
				}
			} catch (Exception e) {
				res = false;
			}
		}
		return res;
	}

	private void addGPSView() {

		// The icon is moved from any other parent so it can be added here.
		if (gps.getParent() != this) {

			if (gps.getParent() != null) {
				((ViewGroup) gps.getParent()).removeView(gps);
			}
			addView(gps);
		}
	}

	/** HIDE */

	public void hideGpsIcon() {
		gps.setVisibility(View.INVISIBLE);
	}

	public void setHandler(final Handler mapHandler) {
		this.mapHandler = mapHandler;

	}

	public void removeActiveRoute() {

		// Balloons are hidden, and the route's waypoint views are detached from the overlay.
		if (currentRoute != null) {
			hideBaloonDistance();
			hideBaloonWaypoint();
			hideBaloon();

			Vector<WayPointView> rout = currentRoute.getPointViews(getContext());
			for (int i = 0; i < rout.size(); i++)
				removeView(rout.elementAt(i));
			waypoints = null;

			currentRoute = null;

			canvasView.invalidate();
		}
	}

	/** Sets the ski route to draw; null hides the route pins and balloons. */
	public void setActiveSkiRoute(final Vector<Vector<NavGeoPoint>> r) {

		// Null hides the route balloon, both route pins and their balloons. The lift pins are
		// removed whatever r is.
		if (r == null) {
			if (baloonRoute != null)
				baloonRoute.setVisibility(View.GONE);
		}

		routePoints = r;

		if (r == null) {
			route1.getBaloon().setVisibility(View.GONE);
			route2.getBaloon().setVisibility(View.GONE);
			route1.setVisibility(View.GONE);
			route2.setVisibility(View.GONE);
		}

		invalidate();

		removeLiftsBaloon();

	}

	public void setActiveRoute(Route r) {

		// r must not be null; its waypoint views are added by the next setViewsInPosition.
		removeActiveRoute();
		currentRoute = r;
		waypoints = r.getPointViews(getContext());

	}




    private void moveViewFinder(int x, int y) {
		// Both viewfinders take the same map point and are laid out through getBoundsForView.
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
		// Only the moving viewfinder follows the GPS point; the still one stays where editing
		// began.
		viewFinder.getGeoItem().setXY(x,y); 
		invalidated=true;
		setViewsInPosition();
	}

	public void toggleUGCComponents(int x, int y, String url, String name) {
		ugc_name = name; 
		// Shows or hides both viewfinders with the move controls. name is kept in ugc_name, and
		// showing places both on (x, y).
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
		// New pins start at the map centre and 88 px to its east at the current scale: with
		// metersPerPixel 10, 880 map units.
		Point cent = new Point();
		mExtents.fxyToMM(this.getWidth()/2.0F, this.getHeight()/2.0F, cent);
		togglePins(cent.x, cent.y, cent.x+(int)(88.0*mExtents.metersPerPixel), cent.y);
	}

	public void togglePins(Point pin1, Point pin2, int pinHavingBalloon){
		// Despite its name, this always shows the pins at the given points.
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
		// 1 gives the balloon to pin1; 2 and any other value give it to pin2. Icons are reset the
		// same way whichever pin holds the balloon.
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
			invalidated=false;	
			// restore pins status
			this.pin1.setIconId(R.drawable.pinattach);
			this.pin2.setIconId(R.drawable.pin);
			this.pin1.bringToFront();
			this.pin2.bringToFront();
			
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
			// Visible pins are hidden together with the distance balloon; hidden ones are shown at
			// the given points with pin2 holding the balloon.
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
					// When the GPS icon covers the view centre, the map is centred on the fix, so
					// pin1 is connected and follows each fix.
					if (gps != null && gps.getVisibility() == View.VISIBLE){
						gps.getHitRect(tmpRect);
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
			// During playback the GPS icon stays a child and stays in the list; every other marker
			// is detached.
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
		// A GPS that turns on shows the icon at the last fix, if there is one.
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
		// On a rotated map the icon is shown with no bearing.
		if (angle==0)
			gps.setBearing(location.getBearing());
		else
			gps.setBearing(0);
		float speed = location.getSpeed();
		gps.setSpeed(speed);
		// A fix shows the icon unconditionally.
		showGpsIcon(false);
		
		// NAVIGATION MODULE
		// ******************************************************************
		updateRouteConsoleData(location, settings);
		// The speed banner is reset 5 s after the latest fix, since each fix reposts the remover.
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
				// A connected pin follows the fix. movingView is swapped for the pin meanwhile,
				// since setBaloon shows no balloon while a viewfinder is the dragged item, then
				// restored.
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
		
		// While an animation runs, the items are not moved.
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
		float msSpeed = location.getSpeed();
		switch (settings.distanceUnits) {
		case 2:
			speed = (float)(speed * 1.9435611405359934); // m/s to knots
			break;
		case 3:
			speed = (float)(speed * 2.237408231974978); // m/s to mph
			break;
		default:
			speed = (float)(speed * 3.6); // m/s to km/h
			break;
		}
		
		// The first fix after entering the console clears the active leg and recomputes the
		// navigation data from the position.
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
		// A target past the last waypoint is clamped to it before it marks the active leg.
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
		// Console data is built only while the route is shown in the console.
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
		// Speeds are capped at 999.9 for display, in the converted unit.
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
		// Waypoint views of another route are removed first.
		if (waypoints != null && !waypoints.equals(route.getPointViews(getContext()))) {
			removeActiveRoute();
		}
		currentRoute = route;
		currentRoute.editing = true;
		waypoints = currentRoute.getPointViews(getContext());
		routeEditing = true;
		// With the navigation module, editing a route of two or more points refreshes the edit
		// controller; without it, the undo button and route info appear for any route with points.
		if (Utils.isNavigationModuleAvailable(getContext())) {
			if (size > 1 && mEditRouteController != null) {
				mEditRouteController.updateRouteData();
			}
			WayPointViewModuleNavigation.setRouteInConsole(false);
			WayPointViewModuleNavigation.setRouteInEditing(true);
		} else {
			if (size > 0) {
				if (undo != null)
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
			// A one-point route gets a start point inserted before it when editing ends: the GPS
			// icon position, or the map centre when GPS is off or has had no first fix.
			if (currentRoute != null && currentRoute.getPointCount() == 1) {
				NLocationManager loc = null;
				try {
					loc = NLocationManager.getInstance();
				} catch (Exception e) {
					e.printStackTrace();
				}
				Point dst = new Point(gps.item.getX(), gps.item.getY());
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
		return ugc_move != null && ugc_move.getVisibility()==View.VISIBLE;
	}

	public void setDistanceForPins() {
		// Distance and bearing run from pin1 to pin2. With no balloon pin and no recent toggle,
		// only the balloon texts change; after a toggle, pin2 takes the balloon once. Exceptions
		// are dropped.
		if (this.pin1.getVisibility() == View.VISIBLE) {
			int x1 = pin1.item.getPoint().x;
			int y1 = pin1.item.getPoint().y;
			int x2 = pin2.item.getPoint().x;
			int y2 = pin2.item.getPoint().y;
			int bear = (int)NavManager.syncGetBearing(x1, y1, x2, y2);
			String distance = Utils.getDistance(distanceUnits, x1, y1, x2, y2);
			try {
				PinView tmp=baloonPin;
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
		// No wind balloon above 1618 metersPerPixel or without wind info.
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
		// Type 2 goes to the main balloon with the button hidden. The title carries speed,
		// direction and the compass point.
		setBaloon(mm.x, mm.y, R.drawable.nil_icon, getResources().getString(R.string.wind)+"\n"+(int)wi.speed+" kts - "+(int)wi.angle+" ° "+wi.nswe, Utils.LatLongRep(l).elementAt(0)+" - "+Utils.LatLongRep(l).elementAt(1), 2, "", null);
		RotableImageView im = (RotableImageView)findViewById(R.id.baloon_image);
	
		Matrix matrix = new Matrix();
		Rect db2 = wi.icon.getBounds();
		// The arrow is turned by the wind angle plus 180 degrees about the centre of the icon
		// bounds.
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
    		// ignoreXYshift treats p as a map point. Otherwise p is a screen point that must lie
    		// near the computed route.
    		if(!ignoreXYshift){
    			intersect = checkIfRouteIntersectPoint(p); 
    		}else{
    			intersect = new NavGeoPoint(p.x, p.y);
    		}
			// The length balloon shows only in RouteManager state 5 and when a point on the route
			// was found; anything else hides a shown one.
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
		// With station or article pins on, a tap only hides the distance balloon and is left
		// unhandled.
		if (isCurrentPinEnabled || isTidePinEnabled || isArticleShown){
			if(baloonDistance.getVisibility()==View.VISIBLE)
				baloonDistance.setVisibility(INVISIBLE);
			return false;
		}
		
		float rotatedX = e.getX();
		float rotatedY = e.getY();
		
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
		// A tap outside a shown balloon hides it. A tap inside it acts as the button found first
		// by id in the overlay's tree.
		if (isBallonVisible()) {
			if (!hitted) {
				hideBaloon();
				return false;
			}
			onClick(findViewById(R.id.baloon_button));
			return false;
		}
		
		// While editing, a tapped waypoint becomes the selected one, listeners hear its number and
		// its balloon opens; any other tap closes the waypoint balloon.
		if (isEditingRoute()) {
			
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
				// In the console, a tapped waypoint other than the first becomes the navigation
				// target.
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
			// With a wind layer, a tap shows the wind at that point, if any.
			WindViewController.WindInfo wi = winds.getWindInfo((int)(rotatedX), (int)(rotatedY));
			if (wi!=null) {
				refreshWindBaloon(wi);
			}
			return true;
		}
		return false;
	}

    public void changeWPInEditMode(int activeLeg) {
        // Selects the waypoint at activeLeg, refreshes the edit controller and closes the waypoint
        // balloon.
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
			// Errors while detaching the track pin are ignored.
			isPlayback = false;
			removeView(trackPinView);
			setViewsInPosition();
			invalidate();
		} catch (Exception e) {
		}
	} 



	public void setTrack(TrackItem track, boolean playBack){
		this.activeTrack = track;
		isPlayback = playBack;
		// Playback clears the markers, keeping the GPS icon, because isPlayback is already set.
		if(playBack) removeAllMarkers(); 
		if(track!=null){
			this.track = track.getTrack();
			if(playBack){
				TrackPoint po1=new TrackPoint(0, 0, 0, 0L);
				TrackPoint po2 =new TrackPoint(0, 0, 0, 0L);
				// The track pin starts at the first point of the track.
				this.track.getFirstAndLast(po1, po2);
				trackPinView.setXY(po1.getX(), po1.getY());
				try{
					addView(trackPinView);
				}catch (Exception e) {
					e.printStackTrace();
				}
				setViewsInPosition();
				invalidate();
			}
		}else{
			this.track = null;
			
		}
		canvasView.invalidate(); 
	}
	
	public void setTrack(TrackItem track){
		setTrack(track,false);
	}

	public void refreshMarkers(){
		Drawable prova;
		prova = getContext().getResources().getDrawable(R.drawable.icon_);
		prova.setBounds(0, 0, prova.getIntrinsicHeight()+0,prova.getIntrinsicWidth()+0 );
		String[] columns = {"_id","NAME","X","Y","EXTENDED_INFOS","TYPE","UUID"};
		// Types 0 and 1 are loaded from the content provider: 1 is a photo, 0 a marker.
		removeAllMarkers();
		Uri myUri = Uri.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider");
		Cursor cur = null;
		try {
		cur = getContext().getContentResolver().query(myUri, columns, "TYPE=0 OR TYPE=1", null, null);
		if(cur!=null){
			if (cur.moveToFirst()) {
				do {
					GeoIcon ic = null;
					int type = cur.getInt(cur.getColumnIndex("TYPE"));
					if(type==1){
						ic = Utils.buildPhotoFromCursor(cur);
						//check if image is still in SD
						File photo = new File(((GeoPhoto)ic).getPhotoPath()+".jpg");
						// A photo whose file is gone is deleted from the database, unless external
						// storage cannot be read; then it is only skipped.
						if(!photo.exists()){
							if(!Environment.getExternalStorageDirectory().canRead()) continue;
							Log.w("NOVERLAYVIEW", "NOverlayView Removing photomarker from db, id: "+ic.dbId);
							ic.removeFromDb(getContext());
							continue;
						}
					}else{
						ic = Utils.buildGeoIconFromCursor(cur);
					}
					if(ic!=null){
						GeoIconView itemProv = (GeoIconView) ic.createView(getContext());
						markers.add(itemProv);
						addView(itemProv);
						itemProv.layout(0, 0, prova.getIntrinsicHeight(),prova.getIntrinsicWidth() );
					}
					
				}while(cur.moveToNext());
			}
		}
		}finally{
			if(cur!=null) cur.close();
		}
		// The GPS icon is added last so it sits above the markers, then hidden when there is no
		// fix.
		addGPSView();
		if(!showGpsIcon(true)){
			hideGpsIcon();
		}
		markers.add(gps);
		invalidated = true;
		try{
			// The main balloon is moved above the new markers.
			removeView(baloon);
			addView(baloon);
		}catch (Exception e) {
		}
		setViewsInPosition();
	}

	
	public void setRouteLayout(LinearLayout l){
		this.routeInfoContainer = l;
		// The container stays hidden until a route gets its first point.
		if (routeInfoContainer != null) routeInfoContainer.setVisibility(GONE);
	}
	
	public void setRouteLayout(LinearLayout l, LinearLayout info,RelativeLayout routeInConsole){
		this.setRouteLayout(l);
	}
	
	
	public int getTargetIndex() {
		// a target index of 0 is reported as no target (-1)
		return navData == null ? -1 : navData.getTargetWPIndex() == 0 ? -1 : navData.getTargetWPIndex();
	}
	
	public NavItem getNavItem(){
		// Null when the tag holds no NavItem, for example a NavLatLon; the failed cast is
		// swallowed.
		NavItem nav = null;
		 try{
			 nav = (NavItem) baloon.getTag();
		 }catch (Exception e) {
			}
		return nav;
	}
	
	public void addNavItemToFav(){
		NavItem nav;
		 try{
			 nav = (NavItem) baloon.getTag();
			 if(nav==null) return;
		 }catch (Exception e) {
			return;
			}
		 // The NavItem of the main balloon is saved through the activity.
		 nav.commitOnDb((Activity) getContext());
	}
	
	public void setNavItem(NavItem item){
		if(baloon!=null){
			balNI = item;
			baloon.setTag(item);
		}
	}
	
	@Override
	public void onClick(View v) {
		
		// Clicks from the route edit console container are ignored.
		if (v.getId() != R.id.route_edit_console_container) {
			// Undo removes the last waypoint and its view. When one point remains beforehand, the
			// undo button and the route info hide.
			if(v.getId()==R.id.routeUndoButton){
				Vector<WayPointView> rout = currentRoute.getPointViews(getContext());
				if(rout.size()==1){
					if(undo!=null)undo.setVisibility(INVISIBLE);
					if(routeInfoContainer != null) routeInfoContainer.setVisibility(GONE);
				}
				if(rout.size()>0){
					removeView(rout.elementAt(rout.size()-1));
					currentRoute.removeLastPoint();
					recalculate();
					setViewsInPosition();
			    	invalidate();
			    	requestLayout();
				}
			}
			
			if(v.getId()==R.id.baloon_button || v.getId() == R.id.baloon_img){
				
				
				int baloonType = baloon.baloonType;
				// Type 1 opens quick info at the balloon anchor.
				if(baloonType == 1){
					doGCQuickInfo(baloon.getAnchorX() ,baloon.getAnchorY());
				} else if(baloonType == 0 || baloonType == 10){

					Activity owner = (Activity) getContext();
					
					// A balloon with a NavItem opens its details; one without opens the marker or
					// photo with dbId itemId.
					if (balNI !=null){
						

						NavItem nav = balNI;
						Vector<String> mUrls = nav.getUrls();
						
						final boolean hasUrls = !nav.getUrls().isEmpty();

						String url = "";
						if(hasUrls){
							url = nav.getUrls().elementAt(0);
						}
						for(String s: mUrls) {
							Log.i("NOVERLAYVIEW", "POI url: "+s);
						}
						// With no URLs, categories 264, 257 and 256 just close the balloon; others
						// show an error.
						if(!hasUrls){

							String alertTitle = getResources().getString(R.string.error);
							String alertText = getResources().getString(R.string.alert_unable_retrieve_info);
							int categoryId = nav.getCategoryId();
							if(categoryId==264 || categoryId==257 || categoryId==256 ){
								hideBaloon();
								return;
							}

							AlertDialog ad =Utils.buildErrorForMessage(getContext(), alertTitle, alertText);
							ad.setButton(DialogInterface.BUTTON_POSITIVE,getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									ad.dismiss();
								}
							});
							ad.show();
							return;

						}

					// Category 260 opens the current screen and 259 the tide screen, each with the
					// first URL.
					if (nav.getCategoryId() == 260)
					{
						Intent i1 = new Intent(owner, CurrentActivity.class);

						Bundle qiBundle = new Bundle();
						qiBundle.putInt("X", nav.getX());
						qiBundle.putInt("Y", nav.getY());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());

						qiBundle.putString("CurrentURL", url);
						i1.putExtras(qiBundle);
						owner.startActivity(i1);
					}
					else if (nav.getCategoryId() == 259)
					{
						Intent i1 = new Intent(owner, TideActivity.class);

						Bundle qiBundle = new Bundle();
						qiBundle.putInt("X", nav.getX());
						qiBundle.putInt("Y", nav.getY());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
						qiBundle.putString("TideURL", url);
						i1.putExtras(qiBundle);
						owner.startActivity(i1);
					}
					else
					{
						Intent i1 = new Intent(getContext(), QuickInfoDetails.class);
						Bundle qiBundle = new Bundle();
						String[] detInfos = new String[nav.getUrls().size()];
						// Detailed info for each URL is fetched through NavManager, following the
						// UGC setting.
						for (int x=0; x < detInfos.length; x++)
						{					
							SharedPreferences mPreferences = getContext().getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
							boolean ugcOn = mPreferences.getBoolean("UGC_ON",true);
							detInfos[x] = BrinotorApplication.getAppConfig().getNavManager().syncGetDetailedInfoForUrl(nav.getUrls().elementAt(x), nav.getName(), nav.geoPoint.x, nav.geoPoint.y,ugcOn);
						}
						qiBundle.putString("url", url);
						qiBundle.putStringArray("detInfos", detInfos);
						qiBundle.putInt("Position", -1);
						qiBundle.putInt("x", nav.getX());
						qiBundle.putInt("y", nav.getY());
						qiBundle.putString("category", nav.getCategory());
						qiBundle.putInt("categoryId",nav.getCategoryId());
						qiBundle.putInt("subtype", nav.getSubType());
						qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
						
						Bitmap icon = nav.fetchAndGetBitmap();
						if (icon != null) {
							QuickInfoDetails.setIconBitmap(icon);
						}
						else {
							QuickInfoDetails.setIconBitmap(null);
						}
						
						if (nav.getIconId() > 0){
							
							qiBundle.putInt("iconId", nav.getIconId());
						}
						else{
						qiBundle.putInt("iconId", R.drawable.nil_icon);
						}
						qiBundle.putString("name", nav.getName());
						qiBundle.putInt("dbId",  nav.dbId);

						i1.putExtras(qiBundle);
						owner.startActivityForResult(i1, 3);
					}
					}else{
						// The stored item's class picks the screen: a GeoIcon opens marker
						// editing, a GeoPhoto the photo view.
						GeoItems i1 = Utils.buildGenericItemFromId(getContext(), itemId);
						if(i1!=null && i1.getClass().equals(GeoIcon.class)){
							Intent inte = new Intent(getContext(), AddMarkerActivity.class);

							Log.i("NOVERLAYVIEW", "MARKER INFO");
							Bundle qiBundle = new Bundle();
							qiBundle.putInt("dbId", itemId);
							qiBundle.putInt("XCoord", i1.getX());
							qiBundle.putInt("YCoord", i1.getY());
							inte.putExtras(qiBundle);
							owner.startActivityForResult(inte,1);
						}
						
						if(i1!=null && i1.getClass().equals(GeoPhoto.class)){
							Intent inte = new Intent(getContext(), PhotoActivity.class);

							Bundle qiBundle = new Bundle();
							GeoPhoto photo = (GeoPhoto)i1;
							qiBundle.putInt("dbId", i1.dbId);
							qiBundle.putInt("XCoord", i1.getX());
							qiBundle.putInt("YCoord", i1.getY());
							qiBundle.putDouble("altitude", i1.getAltitude());
							qiBundle.putString("path", photo.getPhotoPath());
							qiBundle.putString("Name", photo.getName());
							qiBundle.putString("descr", photo.getDescr());

							boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
							qiBundle.putString("Date",photo.getDate(is24HourFormat));
							inte.putExtras(qiBundle);
							owner.startActivityForResult(inte,4);
						}
					}
					// The tag is set back once the balloon is hidden, so getNavItem() still
					// returns the item after the screen opens.
					NavItem shownItem = balNI;
					balNI = null;
					hideBaloon();
					baloon.setTag(shownItem);
					return;
				}
				hideBaloon();
			}
		}
	}
	
	private void doGCQuickInfo(int x, int y)
	{
		Point mmPoint = new Point(x, y);
		Point xyPoint = new Point();
		mExtents.MMToXy(mmPoint, xyPoint);

		int radius=(int)((float)(mExtents.getEast() - mExtents.getWest())/mExtents.maxSide * 40F);
		doGCQuickInfoWithCoords(mExtents, xyPoint, x, y, radius);
	}
	
	public void doGCQuickInfoWithCoords(final MapInfos extents, final Point xyPoint, final int latX, final int latY, final int radius){

		// Quick info and nearby articles are fetched for the point.
		String info = BrinotorApplication.getAppConfig().getNavManager().syncQuickInfo(extents, latX, latY, radius);
		List<ArticleInfo> articlesId = ArticlesNetManager.getArticlesIdNear(latX, latY, radius);
		Activity owner = (Activity) getContext();
		
		Bundle qiBundle = new Bundle();
        
        Log.i("NOVERLAYVIEW", "INFO" +info);
        // A reply of "@TIDE@u:::1.5:::2.5|…" opens the tide screen with URL u and the coordinates
        // truncated to 1 and 2.
        if (info.startsWith("@TIDE@"))
		{
			try
			{
				// payload between the second '@' and '|': url:::x:::y
				int start = info.indexOf('@', 1) + 1;
				int end = info.indexOf('|', start);
				
				String[] data = info.substring(start, end).split(":::");
				if ((data != null) && (data.length > 2))
				{
			    	qiBundle.putString("TideURL", data[0]);
			    	qiBundle.putInt("X", (int)Double.parseDouble(data[1]));
			    	qiBundle.putInt("Y", (int)Double.parseDouble(data[2]));
			    	Intent myIntent = new Intent(getContext(), TideActivity.class);
			    	myIntent.putExtras(qiBundle);
					if (owner != null) owner.startActivity(myIntent);
		        }
		        else
		        {
		        	Log.e("NOVERLAYVIEW", "Error while parsing:"+info);
		        }
			}
			catch (Exception e)
			{
				Log.e("NOVERLAYVIEW", "Exception while parsing:"+info, e);
			}
		}
		else if (info.startsWith("@CURRENT@"))
		{
			try
			{
				int start = info.indexOf('@', 1) + 1;
				int end = info.indexOf('|', start);
				
				String[] data = info.substring(start, end).split(":::");
				if ((data != null) && (data.length > 2))
				{
					qiBundle.putString("CurrentURL", data[0]);
			    	qiBundle.putInt("X", (int)Double.parseDouble(data[1]));
			    	qiBundle.putInt("Y", (int)Double.parseDouble(data[2]));
			    	Intent myIntent = new Intent(getContext(), CurrentActivity.class);
			    	myIntent.putExtras(qiBundle);
					if (owner != null) owner.startActivity(myIntent);
		        }
		        else
		        {
		        	Log.e("NOVERLAYVIEW", "Error while parsing:"+info);
		        }
			}
			catch (Exception e)
			{
				Log.e("NOVERLAYVIEW", "Exception while parsing:"+info, e);
			}
		}
		else
		{
	        // Other replies open quick info with the items under the screen point (doQuickInfo)
	        // and the nearby articles.
	        qiBundle.putString("QuickInfo", info);
			qiBundle.putString("OverInfo", doQuickInfo(xyPoint.x, xyPoint.y));
	        qiBundle.putInt("XCoord", latX);
	        qiBundle.putInt("YCoord", latY);
	        
	        // A position left by setBaloon(x, y, latlon) is taken and handed on as location.
	        if (baloon.getTag() != null && baloon.getTag() instanceof NavLatLon){
				NavLatLon latlon = (NavLatLon) baloon.getTag();
				baloon.setTag(null);
				qiBundle.putString("location", latlon.toString());
			}
			qiBundle.putString("scale", ((TextView)scaleText).getText().toString());
	        qiBundle.putSerializable("articles",articlesId.toArray());
	        
	        Intent myIntent = new Intent(getContext(), QuickInfoActivity.class);
	        myIntent.putExtras(qiBundle);
	        if (owner != null) owner.startActivityForResult(myIntent, 1);
		}
		
	}

	public void setDistanceUnits(int distanceUnits) {
		// The distance balloon and the scale text are redrawn in the new unit.
		this.distanceUnits = distanceUnits;
		
		setDistanceForPins();
		updateScaleLine();
	}

	public void setScaleLine(View scaleLine){
		this.scaleLine = scaleLine;
	}
	public void setScaleText(View scaleText){
		this.scaleText = scaleText;
	}

	public String getScaleTextValue(){
		return ((TextView)scaleText).getText().toString();
	}
	
	public NavGeoPoint getLowerLeftCorner() {
		return mSingleAppMainView.getLowerLeftCorner();
	}
	
	public NavGeoPoint getUpperRightCorner() {
		return mSingleAppMainView.getUpperRightCorner();
	}

	
	public void setSightScaleText(View sightsText) {
		this.scaleSightsLine = sightsText;
	}
	
	
	public boolean isTracking(){
		return activeTrack == null ? false : activeTrack.editing;
	}

	public void updateRoutes(){
	}

	@Deprecated
	public void setSpeedLabel(LinearLayout speedText, boolean showSpeed) {
		this.speedMgr.setSpeedLabel(speedText, showSpeed);
		
	}


	public Point applyUgcMove(){
		// Uses the moving viewfinder's map point.
		return applyUgcMove(viewFinder.item.getX(),viewFinder.item.getY());
	}
	
	public Point applyUgcMove(int x, int y){
        // Null without a signed-in user; otherwise the shared movePoint, overwritten by the next
        // call.
        if(AccountConstants.getUsername() == null){
			return null;
		}else{

	       movePoint.set(x, y);
	       return movePoint;
		}
	}
	
	private void setBlinkerInPosition() {
		// The blinker is placed from its map point with the current offsets.
		boolean tmpInv = invalidated; 
		invalidated = true;
		Rect tmp = getBoundsForView(blinker,tmpRect);
		blinker.layout(tmp.left+(int)offsetX, tmp.top+(int)offsetY, tmp.right+(int)offsetX, tmp.bottom+(int)offsetY);
		blinker.invalidate();
		invalidated = tmpInv;
	}
	
	public void disableUGC(){
		if(viewFinder.getVisibility()==View.VISIBLE ){
			viewFinder.setVisibility(View.GONE);
			stillViewFinder.setVisibility(View.GONE);
			ugc_move.setVisibility(View.GONE);
		}
	}
	
	public Point[] getPointsMM(){
		return mSingleAppMainView.getPointsMM();
	}
	
	public boolean isGoing(){
		// True while an overlay animation runs and has not ended.
		boolean ret = false;
		if(	getAnimation() == null || getAnimation().hasEnded()){
			ret = false;
		}else{
			ret = true;
		}
		return ret;
	}
	

	/**
	 * Balloon for a position given as latitude and longitude (go to lat/long): its button opens
	 * quick info at the point, which hands the position on as the "location" extra.
	 */
	public void setBaloon(int x, int y, NavLatLon latlon) {
		// A position given as latitude and longitude is shown with its two-line representation.
		Location l = new Location("");
		l.setLatitude(latlon.latitudeAsDouble());
		l.setLongitude(latlon.longitudeAsDouble());
		Vector<String> rep = Utils.LatLongRep(l);
		balNI = null;
		setBaloon(x, y, R.drawable.nil_icon, rep.elementAt(0), rep.elementAt(1), BALOON_QI, "", null);
		// set after setBaloon, which would show the balloon of an older item otherwise
		baloon.setTag(latlon);
	}

	/**
	 * Fills the balloon that shows balloons of the given type with that type's layout and returns
	 * the layout; null for a type no balloon shows. Search, quick info, info, photo and
	 * no-detail balloons use the main balloon, distance, tide/current and article balloons the
	 * distance balloon, waypoints their own and the route distance the lateral one.
	 */
	private View setBaloonType(int type) {
		// The lift balloon layout serves every type except waypoints, which use the delete layout.
		BaloonBase target;
		int layout = R.layout.lift_baloon;
		switch (type) {
			case BALOON_SEARCH:
			case BALOON_QI:
			case BALOON_INFO:
			case BALOON_SEARCH_NODETAIL:
			case BALOON_PHOTO:
				target = baloon;
				break;
			case BALOON_DISTANCE:
			case BALOON_TIDE_AND_CURRENT:
			case BALOON_ARTICLE:
				target = baloonDistance;
				break;
			case BALOON_WAYPOINT:
				target = baloonWayPoint;
				layout = R.layout.delete_waypoint_layout;
				break;
			case BALOON_ROUTE:
				target = baloonRoute;
				break;
			default:
				return null;
		}
		target.removeAllViews();
		View v = inflate(getContext(), layout, null);
		View part = v.findViewById(R.id.distanceValue);
		if (part != null) {
			part.setVisibility(type == BALOON_ROUTE ? View.VISIBLE : View.GONE);
		}
		part = v.findViewById(R.id.baloon_img);
		if (part != null) {
			part.setVisibility(type == BALOON_PHOTO ? View.VISIBLE : View.GONE);
		}
		if (target != baloon) {
			// Only the main balloon keeps the baloon_image id: refreshWindBaloon looks its wind
			// arrow up on this whole view by that id.
			part = v.findViewById(R.id.baloon_image);
			if (part != null) {
				part.setVisibility(View.GONE);
				part.setId(View.NO_ID);
			}
		}
		target.baloonType = type;
		target.addView(v);
		// The balloon sizes itself in onLayout, which this view runs only when its own size
		// changes.
		target.layout(0, 0, getWidth(), getHeight());
		return v;
	}

	/**
	 * Asks the map, through the handler set with setHandler, to centre on p (map units).
	 */
	private void sendCenterToMessage(Point p) {
		// A copy of p is sent with what 1, so later changes to p do not reach the map.
		if (mapHandler != null && p != null) {
			Message msg = mapHandler.obtainMessage(1, new Point(p.x, p.y));
			mapHandler.sendMessage(msg);
		}
	}

	/**
	 * Follows a pan, pinch or compass turn while it is under way: every pin, balloon and line of
	 * the overlay is placed from its map point with the scroll (view pixels), the scale about
	 * (centerTX, centerTY) and the map angle. A zero scroll at scale 1 puts everything back on
	 * its real position. The matrix NMainView composes for its other children is not needed
	 * here: this view is drawn untransformed and places its children itself.
	 */
	public void multiTouchEvent(double scrollX, double scrollY, double scale, float centerTX, float centerTY, Matrix matrix) {
		// Single items are placed from their map points, then balloons, lift and route pin
		// balloons, the single-app view and the canvas.
		float sx = (float) scrollX;
		float sy = (float) scrollY;
		float sc = (float) scale;
		float cX = getWidth() / 2f;
		float cY = getHeight() / 2f;

		final int childCount = getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = getChildAt(i);
			if (v instanceof GeoItemView) {
				setViewInGesturePosition((GeoItemView) v, sx, sy, sc, centerTX, centerTY);
			}
		}
		if (isBallonVisible()) {
			setBaloonInPosition(sx, sy, sc, centerTX, centerTY, cX, cY);
		}
		if (isDistanceVisible()) {
			setPinInPosition(sx, sy, sc, centerTX, centerTY, cX, cY);
		}
		if (baloonWayPoint.getVisibility() == VISIBLE) {
			setPinInPosition(baloonWayPoint, baloonWayPointPosition, sx, sy, sc, centerTX, centerTY, cX, cY);
		}
		if (baloonRoute.getVisibility() == VISIBLE && baloonRoute.getTag() != null) {
			setPinInPosition(baloonRoute, (Point) baloonRoute.getTag(), sx, sy, sc, centerTX, centerTY, cX, cY);
		}
		LiftPinView[] balloonPins = { liftPinStart, liftPinEnd, route1, route2 };
		for (LiftPinView pin : balloonPins) {
			BaloonBase bb = pin.getBaloon();
			if (pin.getVisibility() == VISIBLE && bb != null && bb.getVisibility() == VISIBLE) {
				setPinInPosition(bb, pin.getPoint(), sx, sy, sc, centerTX, centerTY, cX, cY);
			}
		}
		if (isSingleAppEnabled()) {
			mSingleAppMainView.scroll(scrollX, scrollY, scale, centerTX, centerTY, cX, cY, angle);
			mSingleAppMainView.invalidate();
		}
		canvasView.setTransformation(sx, sy, sc, centerTX, centerTY);
		canvasView.invalidate();
	}

	/**
	 * Lays v out centred on its map point as it stands under a gesture (see multiTouchEvent).
	 */
	private void setViewInGesturePosition(GeoItemView v, float scrollX, float scrollY, float scale, float centerTX, float centerTY) {
		// destPoint is shared, so its value is copied before it is turned.
		boolean inv = invalidated;
		invalidated = true;
		Point p = getBaloonScreenCoords(v.getPoint(), scrollX, scrollY, scale, centerTX, centerTY);
		invalidated = inv;
		Point screen = new Point(p.x, p.y);
		rotateOnScreen(screen);
		int left = screen.x - v.getSuggestedMinimumWidth() / 2;
		int top = screen.y - v.getSuggestedMinimumHeight() / 2;
		v.layout(left, top, left + v.getSuggestedMinimumWidth(), top + v.getSuggestedMinimumHeight());
		v.invalidate();
	}

	/**
	 * Turns a screen point by the map angle about the centre of this view, as the pins are.
	 */
	private void rotateOnScreen(Point p) {
		// Turns p by the angle about the view centre: at 90 degrees with centre (100,100),
		// (150,100) becomes (100,150).
		if (angle == 0) {
			return;
		}
		double a = Math.toRadians(angle);
		float cX = getWidth() / 2f;
		float cY = getHeight() / 2f;
		float dx = p.x - cX;
		float dy = p.y - cY;
		p.x = (int) (Math.cos(a) * dx - Math.sin(a) * dy + cX);
		p.y = (int) (Math.sin(a) * dx + Math.cos(a) * dy + cY);
	}

	/**
	 * Shows the crosshair of the main map (R.id.sightOverlay) again.
	 */
	public void enableSightOverlay() {
		// Shows the main map's crosshair again.
		mSightOverlayEnabled = true;
		View sight = ((Activity) getContext()).findViewById(R.id.sightOverlay);
		if (sight != null) {
			sight.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the crosshair of the main map, for screens and modes that have their own aim.
	 */
	public void disableSightOverlay() {
		// Hides the main map's crosshair.
		mSightOverlayEnabled = false;
		View sight = ((Activity) getContext()).findViewById(R.id.sightOverlay);
		if (sight != null) {
			sight.setVisibility(View.GONE);
		}
	}

	/**
	 * Shows the tide (type 2) or current (type 3) stations around (x, y) as pins, for My Info
	 * slot position: the balloon button of a station hands it back to My Info
	 * (mPinClickListener).
	 */
	public void setPosition(int type, int position, int x, int y) {
		// Earlier stations are cleared first; a type other than 2 or 3 leaves no pins.
		disableTidePins();
		pinPosition = position;
		myInfoDescriptor = new MyInfoDescriptor(x, y, null, null);
		Vector<MyInfoDescriptor.StationInfo> stations = null;
		if (type == 2) {
			tide = myInfoDescriptor.getTides();
			stations = tide;
			isTidePinEnabled = true;
		} else if (type == 3) {
			current = myInfoDescriptor.getCurrents();
			stations = current;
			isCurrentPinEnabled = true;
		}
		if (stations == null) {
			return;
		}
		// the station balloon reads the balloon type to tell stations from articles
		baloon.baloonType = BALOON_TIDE_AND_CURRENT;
		// Stations beyond the pool of 50 are not shown.
		int count = Math.min(stations.size(), tidesAndCurrentsPin.size());
		for (int i = 0; i < count; i++) {
			MyInfoDescriptor.StationInfo station = stations.elementAt(i);
			PinView pin = tidesAndCurrentsPin.elementAt(i);
			pin.setXY(station.position.x, station.position.y);
			pin.setTag(station);
			pin.setOnClickListener(mPinClickListener);
			if (pin.getParent() != this) {
				addView(pin);
			}
			pin.setVisibility(VISIBLE);
		}
		setTideAndCurrentPinsInPosition();
		invalidate();
	}

	/**
	 * Removes the tide and current station pins and their balloon.
	 */
	public void disableTidePins() {
		// All pool pins are detached and untagged, both flags cleared and the balloon hidden.
		for (PinView pin : tidesAndCurrentsPin) {
			if (pin.getParent() == this) {
				removeView(pin);
			}
			pin.setOnClickListener(null);
			pin.setTag(null);
		}
		isTidePinEnabled = false;
		isCurrentPinEnabled = false;
		tide = null;
		current = null;
		myInfoDescriptor = null;
		hideBaloonDistance();
		invalidate();
	}

	private boolean isDisplayingTideAndCurrentPins() {
		return isTidePinEnabled || isCurrentPinEnabled;
	}

	/**
	 * Places the shown station pins from their map points; the layout offsets are already spent
	 * when setViewsInPosition calls this, so the bounds are always recomputed.
	 */
	private void setTideAndCurrentPinsInPosition() {
		// Bounds are recomputed from each attached pin's map point.
		boolean inv = invalidated;
		invalidated = true;
		for (PinView pin : tidesAndCurrentsPin) {
			if (pin.getParent() == this) {
				Rect r = getBoundsForView(pin, tmpRect);
				pin.layout(r.left, r.top, r.right, r.bottom);
				pin.invalidate();
			}
		}
		invalidated = inv;
	}

	/**
	 * Moves the shown station pins to their new places in step with doAnimation.
	 */
	private void doTidesAndCurrentAnimation() {
		// Visible station pins slide in step with doAnimation.
		for (PinView pin : tidesAndCurrentsPin) {
			if (pin.getParent() == this && pin.getVisibility() == VISIBLE) {
				Rect tmp = getBoundsForView(pin, tmpRect);
				TranslateAnimation tr = new TranslateAnimation(0, tmp.left - pin.getLeft(), 0, tmp.top - pin.getTop());
				tr.setDuration(500);
				pin.startAnimation(tr);
			}
		}
	}

	/**
	 * Shows one pin per position of the nearby articles; a pin with several articles opens the
	 * list of them (mPinClickListener, balloon type 6).
	 */
	public void setArticlePin(HashMap<Pair<Double, Double>, NearbyArticlesMapActivity.MetaInfoForArticle> articles) {
		// One pin per map entry, keyed by its latitude and longitude pair.
		removeArticlePins();
		if (articles == null) {
			return;
		}
		for (NearbyArticlesMapActivity.MetaInfoForArticle info : articles.values()) {
			Location l = new Location("");
			l.setLatitude(info.lat);
			l.setLongitude(info.lng);
			Point p = NavManager.latLongToMm(l);
			PinView pin = PinView.create(getContext(), p.x, p.y, null);
			pin.setTag(info);
			pin.setOnClickListener(mPinClickListener);
			articlePinView.add(pin);
			addView(pin);
		}
		isArticleShown = true;
		// the pin listener reads the balloon type to tell articles from stations
		baloon.baloonType = BALOON_ARTICLE;
		setArticlePinsInPosition();
		invalidate();
	}

	/**
	 * Removes the article pins and their balloon.
	 */
	public void removeArticle() {
		// Article pins and their balloon are removed.
		removeArticlePins();
		isArticleShown = false;
		hideBaloonDistance();
		invalidate();
	}

	private void removeArticlePins() {
		for (PinView pin : articlePinView) {
			removeView(pin);
		}
		articlePinView.clear();
	}

	private boolean isDisplayingArticlesPin() {
		return isArticleShown;
	}

	/**
	 * Places the article (or ski resort) pins from their map points, like the station pins.
	 */
	private void setArticlePinsInPosition() {
		// Pins in the shared list are placed from their map points.
		boolean inv = invalidated;
		invalidated = true;
		for (PinView pin : articlePinView) {
			Rect r = getBoundsForView(pin, tmpRect);
			pin.layout(r.left, r.top, r.right, r.bottom);
			pin.invalidate();
		}
		invalidated = inv;
	}

	/**
	 * Replaces the resort pins with one pin per resort the ski weather search found; a tap on a
	 * pin opens its balloon (mSkiPinClickListener). Ski only.
	 */
	public void manageResortsPin(Vector<NaviItemAppSkiResort> results) {
		// A null or empty result leaves no resort pins.
		removeArticlePins();
		skiIsShowing = results != null && !results.isEmpty();
		if (!skiIsShowing) {
			return;
		}
		for (NaviItemAppSkiResort resort : results) {
			Location l = new Location("");
			l.setLatitude(resort.currentLatitude);
			l.setLongitude(resort.currentLongitude);
			Point p = NavManager.latLongToMm(l);
			PinView pin = PinView.create(getContext(), p.x, p.y, null);
			pin.setIconId(R.drawable.pinattach);
			pin.setTag(resort);
			pin.setOnClickListener(mSkiPinClickListener);
			articlePinView.add(pin);
			addView(pin);
		}
		setArticlePinsInPosition();
		invalidate();
	}

	/**
	 * Shows or hides the route distance balloon; it comes back only for a computed route that
	 * had one.
	 */
	public void setVisibileRouteBaloon(boolean visible) {
		// The balloon comes back only with a computed route, content and an anchor point.
		if (!visible) {
			baloonRoute.setVisibility(GONE);
		} else if (routePoints != null && baloonRoute.getChildCount() > 0 && baloonRoute.getTag() != null) {
			baloonRoute.setVisibility(VISIBLE);
			boolean inv = invalidated;
			invalidated = true;
			setPinInPosition(baloonRoute, (Point) baloonRoute.getTag(), 0);
			invalidated = inv;
		}
	}

	/**
	 * Hides the speed label (initSpeedLabel, unlike hideSpeedText, copes with a screen that has
	 * none).
	 */
	public void removeSpeedBannerFromScreen() {
		// Cancels the pending remover and resets the label now.
		mHandler.removeCallbacks(speedRemover);
		speedMgr.initSpeedLabel();
	}

	public void setRouteEditor(EditRouteController controller) {
		mEditRouteController = controller;
	}

	/**
	 * Marks whether the active route is shown in the navigation console. Entering it makes the
	 * next GPS fix recompute the navigation data; leaving it hides the console.
	 */
	public void setRouteInConsole(boolean inConsole) {
		// Console state also reaches the waypoint views, which are redrawn.
		routeInConsole = inConsole;
		WayPointViewModuleNavigation.setRouteInConsole(inConsole);
		if (inConsole) {
			firstFixInRouteConsole = true;
		} else {
			hideRouteNavigationConsole();
		}
		invalidateWayPoints();
	}

	/**
	 * Starts navigating route r: the native navigation data is built from its waypoints, the
	 * console shows it and each GPS fix updates it (gpsUpdated). Without GPS or without a fix
	 * the user is told so on activity.
	 */
	public void startRouteNavigation(Route r, Activity activity) {
		// A null route is ignored; another route replaces the active one.
		if (r == null) {
			return;
		}
		if (r != currentRoute) {
			setActiveRoute(r);
		}
		r.editing = false;
		r.initNavigationDataObject();
		navData = r.getNavData();
		routeInConsole = true;
		firstFixInRouteConsole = true;
		WayPointViewModuleNavigation.setRouteInEditing(false);
		WayPointViewModuleNavigation.setRouteInConsole(true);
		// The active leg starts at the engine's target.
		WayPointViewModuleNavigation.activeLegIndex = navData.getTargetWPIndex();
		if (mRouteNavigationConsole != null) {
			mRouteNavigationConsole.setCurrentRouteId(r.dbId);
		}
		showRouteNavigationConsole();
		try {
			NLocationManager loc = NLocationManager.getInstance();
			if (activity != null && !activity.isFinishing()) {
				if (!loc.isEnabled()) {
					mGpsNotActiveDialog.show();
				} else if (!loc.getFirstFixReceived()) {
					mGPSFixNotAvailable.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		recalculate();
		setViewsInPosition();
		invalidate();
	}

	/**
	 * Ends the navigation of the active route, which stays on the map.
	 */
	public void stopRouteNavigation() {
		// The route stays on the map with no active leg.
		navData = null;
		setRouteInConsole(false);
		WayPointViewModuleNavigation.activeLegIndex = -1;
		canvasView.invalidate();
	}

	/**
	 * Shows the navigation console while a route is in it. Handsets keep it hidden in landscape,
	 * where CommonBase hides it on rotation, so a GPS fix does not bring it back.
	 */
	public void showRouteNavigationConsole() {
		// Nothing is shown without a console or a route in it.
		if (mRouteNavigationConsole == null || !routeInConsole) {
			return;
		}
		if (!Utils.isHDonTablet(getContext())
				&& getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			return;
		}
		if (mRouteNavigationConsole.getVisibility() != View.VISIBLE) {
			mRouteNavigationConsole.setVisibility(View.VISIBLE);
		}
	}

	public void hideRouteNavigationConsole() {
		if (mRouteNavigationConsole != null) {
			mRouteNavigationConsole.setVisibility(View.GONE);
		}
	}

	/**
	 * Makes waypoint index the target of the navigation (the active leg ends there). Target
	 * listeners are not told: they are the usual callers.
	 */
	public void setCurrentWaypointIndex(int index) {
		// The route sets the target, and the engine's accepted index becomes the active leg.
		if (currentRoute == null || navData == null || currentRoute.getPointCount() == 0) {
			return;
		}
		currentRoute.setGotoTargetWPIndex(index);
		int target = navData.getTargetWPIndex();
		WayPointViewModuleNavigation.activeLegIndex = target;
		if (mRouteNavigationConsole != null) {
			mRouteNavigationConsole.setWayPointNumber(target);
		}
		invalidateWayPoints();
	}

	/**
	 * Recomputes the navigation data from position p (map units) against the target of the
	 * route and makes that target the active leg; null while no route is navigated.
	 */
	private NavigationData getNavigationInfo(Point p) {
		// Speed and course are passed as 0.
		if (navData == null) {
			return null;
		}
		navData.setTargetWPIndex(navData.getTargetWPIndex(), true);
		navData.updateRouteNavigationData(new NavGeoPoint(p.x, p.y), 0f, 0f);
		WayPointViewModuleNavigation.activeLegIndex = navData.getTargetWPIndex();
		return navData;
	}

	/**
	 * Reverses the active route. While navigating, the target becomes the waypoint just passed
	 * in the old direction (the next one in the new), e.g. the second point after the end.
	 */
	public void reverseRoute() {
		// With five points and target 3, the new target is min(4, 5 - 3) = 2, the point just
		// passed.
		if (currentRoute == null || currentRoute.getPointCount() == 0) {
			return;
		}
		int size = currentRoute.getPointCount();
		int oldTarget = navData != null ? navData.getTargetWPIndex() : -1;
		currentRoute.reverse(getContext());
		waypoints = currentRoute.getPointViews(getContext());
		if (navData != null) {
			currentRoute.initNavigationDataObject();
			navData = currentRoute.getNavData();
			int newTarget = Math.min(size - 1, size - oldTarget);
			setCurrentWaypointIndex(newTarget);
			for (OnChangedTargetWPListener listener : mTargetWPListenerVector) {
				listener.onChangedTargetWP(newTarget);
			}
		}
		if (mEditRouteController != null && routeEditing) {
			mEditRouteController.updateRouteData();
		}
		recalculate();
		setViewsInPosition();
		invalidate();
	}

	/**
	 * GPS fix and navigation target, in map units and on screen, for the autozoom of NMainView
	 * (which repeats it every 20 ms); the offset is the height of the console over the map. exit
	 * stops the repeats at the end of the route, unless force asks for one more framing. Null
	 * when no route is navigated or there is no fix.
	 */
	public AutoZoomInfo collectInfoForAutozoom(boolean force) {
		// Null unless a route is navigated and there is a fix.
		if (!routeInConsole || navData == null || currentRoute == null || currentRoute.getPointCount() == 0) {
			return null;
		}
		Point fix;
		try {
			NLocationManager loc = NLocationManager.getInstance();
			fix = loc.getLastGpsPoint();
			if (!loc.isEnabled() || fix.equals(0, 0)) {
				return null;
			}
		} catch (Exception e) {
			return null;
		}
		// The target is clamped into the waypoint range.
		int target = navData.getTargetWPIndex();
		if (target < 0) {
			target = 0;
		}
		if (target >= currentRoute.getPointCount()) {
			target = currentRoute.getPointCount() - 1;
		}
		Point targetPoint = currentRoute.getPoints().elementAt(target).getPoint();
		autozoomInfo.gpsMM = new Point(fix.x, fix.y);
		autozoomInfo.targetMM = new Point(targetPoint.x, targetPoint.y);
		mExtents.MMToXy(autozoomInfo.gpsMM, gpsScreen);
		mExtents.MMToXy(autozoomInfo.targetMM, targetScreen);
		autozoomInfo.gpsScreen = gpsScreen;
		autozoomInfo.targetScreen = targetScreen;
		autozoomInfo.offset = (mRouteNavigationConsole != null && mRouteNavigationConsole.isVisible())
				? mRouteNavigationConsole.getConsoleHeight() : 0;
		// exit is true at the end of the route unless force is set.
		autozoomInfo.exit = !force && navData.getTargetStatus() == NavigationData.WPStatus.end_of_route.ordinal();
		return autozoomInfo;
	}

	private void invalidateWayPoints() {
		// Redraws every waypoint view and the canvas.
		if (waypoints != null) {
			for (WayPointView wp : waypoints) {
				wp.invalidate();
			}
		}
		canvasView.invalidate();
	}

	/*
	 * Gestures. NMainView pans, zooms and double-taps the map with its own detector; this one
	 * picks the items under the finger, drags them and takes single taps.
	 */

	/**
	 * Picks what a drag would move: a distance pin, the UGC viewfinder, a waypoint of a route
	 * being edited, or a route pin (moved in onTouch). NMainView does not pan while movingView is
	 * set.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		// Each press first clears the drag target and the route pin.
		mStartPoint = new Point((int) e.getX(), (int) e.getY());
		movingView = null;
		selectedRoutePin = null;
		GeoItemView touched = getTouchedObject(mStartPoint);
		if (touched == null || touched.getVisibility() != VISIBLE) {
			return false;
		}
		if (touched == route1 || touched == route2) {
			selectedRoutePin = (PinView) touched;
			movingView = touched;
		} else if (touched == pin1 || touched == pin2 || touched == viewFinder) {
			movingView = touched;
		} else if (touched instanceof WayPointView && editingRoute && currentRoute != null && currentRoute.editing) {
			movingView = touched;
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	/**
	 * Drags the distance pins and the viewfinder; waypoints and route pins are dragged in onTouch.
	 */
	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		// Waypoints and route pins are dragged in onTouch instead.
		if (movingView == null || movingView instanceof WayPointView || movingView == selectedRoutePin) {
			return false;
		}
		moveTouchedObject(e2.getX(), e2.getY());
		return true;
	}

	/**
	 * The long tap is served by mTinyLongTapRunnable, which comes sooner than the detector's.
	 */
	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		return false;
	}

	/**
	 * A shown balloon takes the tap (singleTap). Otherwise a tap on a route pin shows or hides
	 * its delete balloon, and while a route is being picked the tap sets its next point ("tap or
	 * search"), or on a computed route shows the distance balloon; any other tap goes to
	 * singleTap.
	 */
	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		// A shown balloon takes the tap first.
		if (isBallonVisible()) {
			return singleTap(e);
		}
		Point tap = new Point((int) e.getX(), (int) e.getY());
		GeoItemView touched = getTouchedObject(tap);
		if ((touched == route1 || touched == route2) && touched.getVisibility() == VISIBLE) {
			toggleRoutePinBaloon((LiftPinView) touched);
			return true;
		}
		RouteManager manager = RouteManager.getInstance();
		int state = manager.getCurrentState();
		if (state == RouteManager.STATENEW || state == RouteManager.STATEFIRSTSELECTED) {
			// the map point under the tap is found on the map turned back by its angle
			Point mm = new Point();
			double a = -Math.toRadians(angle);
			float dx = tap.x - getWidth() / 2f;
			float dy = tap.y - getHeight() / 2f;
			mExtents.fxyToMM((float) (Math.cos(a) * dx - Math.sin(a) * dy + getWidth() / 2f),
					(float) (Math.sin(a) * dx + Math.cos(a) * dy + getHeight() / 2f), mm);
			manager.setNextPoint(new NavGeoPoint(mm.x, mm.y), this);
			return true;
		} else if (state == RouteManager.STATECALCULATED) {
			loadDistanceBetweenRoutePins(tap);
			return true;
		}
		return singleTap(e);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	/**
	 * Shows or hides the delete balloon of a route pin (its button is wired in the constructor).
	 */
	private void toggleRoutePinBaloon(LiftPinView pin) {
		// A shown balloon is hidden and detached; otherwise it is added, shown and raised a full
		// pin height.
		BaloonBase b = pin.getBaloon();
		if (b.getParent() == this && b.getVisibility() == VISIBLE) {
			b.setVisibility(GONE);
			removeView(b);
			return;
		}
		if (b.getParent() != this) {
			addView(b);
		}
		b.layout(0, 0, getWidth(), getHeight());
		b.setVisibility(VISIBLE);
		b.bringToFront();
		boolean inv = invalidated;
		invalidated = true;
		setPinInPosition(b, pin.getPoint(), pin.getHeight());
		invalidated = inv;
	}

	/**
	 * The long tap of the overlay (posted on ACTION_DOWN by handleCustomLongTap, removed when the
	 * finger lifts or moves away): on a route being edited it adds a waypoint under the finger,
	 * which the finger can then drag on.
	 */
	private class TinyLongTapRunnable implements Runnable {
		/**
		 * Point of the press, in view pixels.
		 */
		private float x;
		private float y;

		public TinyLongTapRunnable(float x, float y) {
			setPoints(x, y);
		}

		public void setPoints(float x, float y) {
			this.x = x;
			this.y = y;
		}

		/**
		 * Adds a waypoint only when nothing is dragged and an edited route is active; the new
		 * waypoint becomes movingView.
		 */
		@Override
		public void run() {
			// ACTION_DOWN reaches this view twice (from the view tree and from NMainView), so a
			// second post of the same press is dropped here.
			removeCallbacks(this);
			if (movingView != null || !editingRoute || currentRoute == null || !currentRoute.editing) {
				return;
			}
			WayPointView added = addWayPoint(x, y);
			// the tap that ends this press selects the new waypoint without opening its balloon
			mAddedNewWPFlag = true;
			if (added != null) {
				movingView = added;
			}
		}
	}

	/**
	 * Draws the lifts of a lift balloon growing from their start over duration ms, one frame
	 * every interval ms; once done, or when never started, they are drawn whole.
	 */
	private class LiftAnimator implements Runnable {
		/**
		 * Both times are in milliseconds.
		 */
		private final long duration;
		private final long interval;
		private long startTime = -1;

		public LiftAnimator(long duration, long interval) {
			this.duration = duration;
			this.interval = interval;
		}

		public void start() {
			removeCallbacks(this);
			startTime = SystemClock.uptimeMillis();
			post(this);
		}

		public void cancel() {
			removeCallbacks(this);
			startTime = -1;
			canvasView.invalidate();
		}

		/** Share of each lift drawn, 0 to 1. */
		float getProgress() {
			// Progress is the elapsed share of the duration: 500 ms into 1000 gives 0.5.
			if (startTime < 0) {
				return 1f;
			}
			float t = (float) (SystemClock.uptimeMillis() - startTime) / duration;
			return t >= 1f ? 1f : t;
		}

		@Override
		public void run() {
			canvasView.invalidate();
			if (getProgress() < 1f) {
				postDelayed(this, interval);
			} else {
				startTime = -1;
			}
		}
	}

	/**
	 * Draws the lines of the overlay under its pins: the active track, the route legs (while
	 * navigating the active leg wider and a line from the GPS fix to the target), the computed
	 * route, the lifts of a lift balloon, the lines between the distance pins, between the route
	 * pins and between the UGC viewfinders. Points go through updatevalue, which places them as
	 * the pins are placed, so lines and pins follow a gesture together.
	 */
	private class CanvasView extends View {
		/** Scroll of the gesture under way, in view pixels. */
		int offsetX;
		/**
		 * Gesture scroll in view pixels, with the scale and its centre.
		 */
		int offsetY;
		private float scale = 1f;
		private float centerTX;
		private float centerTY;
		private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint legPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint activeLegPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint routePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint liftPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private final Point p1 = new Point();
		private final Point p2 = new Point();
		private final Point scratch = new Point();

		public CanvasView(Context context) {
			super(context);
			float density = context.getResources().getDisplayMetrics().density;
			setupPaint(trackPaint, TRACK_WIDTH * density, 200, 220, 0, 0);
			setupPaint(legPaint, LINES_WIDTH * density, 255, 0, 0, 200);
			setupPaint(activeLegPaint, SEL_LINES_WIDTH * density, 255, 0, 0, 200);
			setupPaint(routePaint, ROUTE_WIDTH * density, 120, 0, 127, 255);
			setupPaint(liftPaint, LIFT_WIDTH * density, 255, 0, 0, 0);
			setupPaint(linePaint, LINES_WIDTH * density, 255, 0, 0, 0);
			linePaint.setPathEffect(new DashPathEffect(new float[] { 6 * density, 4 * density }, 0));
		}

		private void setupPaint(Paint p, float width, int a, int r, int g, int b) {
			p.setStyle(Paint.Style.STROKE);
			p.setStrokeWidth(width);
			p.setStrokeCap(Paint.Cap.ROUND);
			p.setStrokeJoin(Paint.Join.ROUND);
			p.setARGB(a, r, g, b);
		}

		void setTransformation(float scrollX, float scrollY, float scale, float centerTX, float centerTY) {
			offsetX = (int) scrollX;
			offsetY = (int) scrollY;
			this.scale = scale;
			this.centerTX = centerTX;
			this.centerTY = centerTY;
		}

		/** Back to the map as it stands, after a gesture has been applied to the extents. */
		public void resetOffset() {
			// Returns to identity about the view centre.
			offsetX = 0;
			offsetY = 0;
			scale = 1f;
			centerTX = getWidth() / 2f;
			centerTY = getHeight() / 2f;
			invalidate();
		}

		/** Screen point (into out) of the map point (x, y). */
		public void updatevalue(float x, float y, Point out) {
			// Map point to screen through the gesture transform and the map angle.
			scratch.set((int) x, (int) y);
			boolean inv = invalidated;
			invalidated = true;
			Point p = getBaloonScreenCoords(scratch, offsetX, offsetY, scale, centerTX, centerTY);
			invalidated = inv;
			out.set(p.x, p.y);
			rotateOnScreen(out);
		}

		private void drawLine(Canvas canvas, int x1, int y1, int x2, int y2, Paint paint) {
			updatevalue(x1, y1, p1);
			updatevalue(x2, y2, p2);
			canvas.drawLine(p1.x, p1.y, p2.x, p2.y, paint);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			// Nothing is drawn until the extents have a scale.
			if (mExtents == null || mExtents.metersPerPixel <= 0) {
				return;
			}
			drawTrack(canvas);
			drawRoute(canvas);
			// A computed route is drawn wide; otherwise a dashed line joins the two route pins.
			if (routePoints != null) {
				for (Vector<NavGeoPoint> segment : routePoints) {
					for (int k = 1; k < segment.size(); k++) {
						drawLine(canvas, (int) segment.get(k - 1).getX(), (int) segment.get(k - 1).getY(),
								(int) segment.get(k).getX(), (int) segment.get(k).getY(), routePaint);
					}
				}
			} else if (route1.getVisibility() == VISIBLE && route2.getVisibility() == VISIBLE) {
				marineRoutefirstPoint.set(route1.getGeoItem().getX(), route1.getGeoItem().getY());
				marineRoutesecondPoint.set(route2.getGeoItem().getX(), route2.getGeoItem().getY());
				drawLine(canvas, marineRoutefirstPoint.x, marineRoutefirstPoint.y, marineRoutesecondPoint.x, marineRoutesecondPoint.y, linePaint);
			}
			drawLifts(canvas);
			if (pin1.getVisibility() == VISIBLE && pin2.getVisibility() == VISIBLE) {
				drawLine(canvas, pin1.getGeoItem().getX(), pin1.getGeoItem().getY(), pin2.getGeoItem().getX(), pin2.getGeoItem().getY(), linePaint);
			}
			if (viewFinder.getVisibility() == VISIBLE && stillViewFinder.getVisibility() == VISIBLE) {
				drawLine(canvas, stillViewFinder.getGeoItem().getX(), stillViewFinder.getGeoItem().getY(),
						viewFinder.getGeoItem().getX(), viewFinder.getGeoItem().getY(), linePaint);
			}
		}

		private void drawTrack(Canvas canvas) {
			if (track == null || track.getPointCount() < 2) {
				return;
			}
			trackDisplayed.clear();
			track.getPointsInsideRect(new Point3D(mExtents.getWest(), mExtents.getSouth(), 0), new Point3D(mExtents.getEast(), mExtents.getNorth(), 0), 10L, trackDisplayed);
			for (Vector<Vector<Point3D>> part : trackDisplayed) {
				for (Vector<Point3D> line : part) {
					for (int k = 1; k < line.size(); k++) {
						drawLine(canvas, line.get(k - 1).getX(), line.get(k - 1).getY(), line.get(k).getX(), line.get(k).getY(), trackPaint);
					}
				}
			}
		}

		private void drawRoute(Canvas canvas) {
			if (currentRoute == null) {
				return;
			}
			Vector<WayPoint> points = currentRoute.getPoints();
			// Leg k runs from point k - 1 to k and is drawn wide when k is the active leg.
			int active = (routeInConsole && navData != null) ? WayPointViewModuleNavigation.activeLegIndex : -1;
			for (int k = 1; k < points.size(); k++) {
				drawLine(canvas, points.get(k - 1).getX(), points.get(k - 1).getY(), points.get(k).getX(), points.get(k).getY(),
						k == active ? activeLegPaint : legPaint);
			}
			// While navigating, a dashed line joins the shown GPS icon to the target.
			if (active >= 0 && active < points.size() && gps != null && gps.getVisibility() == VISIBLE) {
				drawLine(canvas, gps.item.getX(), gps.item.getY(), points.get(active).getX(), points.get(active).getY(), linePaint);
			}
		}

		private void drawLifts(Canvas canvas) {
			if (liftPoints == null) {
				return;
			}
			// At progress 0.6, a lift of five points (four segments) shows 2.4 segments: two
			// whole, plus 0.4 of the third.
			float progress = liftAnimator.getProgress();
			for (Vector<Point3D> lift : liftPoints) {
				int segments = lift.size() - 1;
				float shown = progress * segments;
				for (int k = 1; k <= segments && k - 1 < shown; k++) {
					Point3D a = lift.get(k - 1);
					Point3D b = lift.get(k);
					float part = Math.min(1f, shown - (k - 1));
					updatevalue(a.getX(), a.getY(), p1);
					updatevalue(b.getX(), b.getY(), p2);
					canvas.drawLine(p1.x, p1.y, p1.x + (p2.x - p1.x) * part, p1.y + (p2.y - p1.y) * part, liftPaint);
				}
			}
		}
	}

}
