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

/**
 * Map overlay container that also acts as gesture, click, touch and GPS listener for itself, so
 * one instance receives all of these callbacks.
 */
public class NOverlayView extends ViewGroup implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, NavGpsListener {

	/**
	 * Balloon type codes are unrelated ints, not a contiguous range; any new code must stay
	 * distinct from the existing ones (0 to 10 minus 5 and 6 are public or private here).
	 */
	public static final int BALOON_SEARCH_NODETAIL = 7;
	public static final int BALOON_INFO = 2;
	public static final int BALOON_DISTANCE = 3;
	private static final int BALOON_WAYPOINT = 5;
	public static final int BALOON_ROUTE = 8;
	public static final int BALOON_PHOTO = 10;
	public static final int BALOON_LIFT = 9;
	private static final int PROX_TIME = 25;
	private static final int LIFT_WIDTH = 3;

	private static final int BALOON_ARTICLE = 6;
	private static final int BALOON_TIDE_AND_CURRENT = 4;
	/**
	 * PIN1 and PIN2 are 0 and 1, so they can be used directly as indices or flags for the first
	 * and second pin.
	 */
	public static final int PIN1 = 0;
	public static final int PIN2 = 1;
	private static final int SEL_LINES_WIDTH = 10;
	private static final int MIN_PIN_DISTANCE = 88;
	private static final int LINES_WIDTH = 3;
	private static final int TRACK_WIDTH = 7;
	private static final int ROUTE_WIDTH = 24;
	private int wp_height;
	private int wp_width;
	private static final long SPEED_TAG_DURATION = 5000;
	public final String TAG;
	public final static int BALOON_SEARCH = 0;
	public static final int BALOON_QI = 1;
	public boolean isStartPointFromGPSDeleted;
	private boolean inSightEnabled;
	private boolean zoomed;
	private boolean compassActivated;
	private boolean animateCanvas;
	private boolean invalidated;
	private boolean isCurrentPinEnabled;
	private boolean isTidePinEnabled;

	private Vector<GeoIconView> markers;
	/**
	 * Three levels of nesting; only the innermost level holds Point3D values.
	 */
	private Vector<Vector<Vector<Point3D>>> trackDisplayed;
	private MapInfos mExtents;
	private MapInfos tmpExtents;
	private double scaleFactor;
	private NavigationData navData;
	private Vector<Vector<NavGeoPoint>> routePoints;
	private Vector<Vector<Point3D>> liftPoints;
	private Vector<PinView> tidesAndCurrentsPin;
	Vector<PinView> articlePinView;
	private Track track;
	private Route currentRoute;
	private Vector<WayPointView> waypoints;
	private CanvasView canvasView;
	private LiftAnimator liftAnimator;
	public double offsetX;
	public double offsetY;
	public Point origin;
	Point gpsScreen;
	Point targetScreen;
	int pinPosition;
	private float mScale;
	private Point destPoint;
	private Point tmpPoint;
	private Point movePoint;
	public float angle;
	private SpeedRemover speedRemover;
	GeoItemView movingView;
	private WindViewController winds;
	private TrackPinView trackPinView;
	private GpsIconView gps;
	public int itemId;
	private Rect tmpRect;
	private boolean skiIsShowing;
	private PinView lastSkiPinClicked;
	private NOverlaySpeedMgr speedMgr;
	AutoZoomInfo autozoomInfo;
	private boolean toggledPin;
	private int distanceUnits;
	private boolean isPlayback;
	boolean singleApp;
	private Handler mapHandler;
	private UgcSight viewFinder;
	private UgcSight stillViewFinder;
	private GestureDetector detector;
	private Point startP;
	private GeoIcon gpsd;
	private boolean isArticleShown;
	private View scaleLine;
	private View scaleText;
	MyInfoDescriptor myInfoDescriptor;
	public boolean animationGoing;
	private View ugc_move;
	private boolean mSightOverlayEnabled;
	public BlinkingView blinker;
	private boolean firstFixInRouteConsole;
	Vector<MyInfoDescriptor.StationInfo> current;
	Vector<MyInfoDescriptor.StationInfo> tide;
	public PinView pin1;
	public PinView pin2;
	public NavItem balNI;
	private PinView baloonPin;
	Point baloonWayPointPosition;
	Point mStartPoint;
	public LiftPinView liftPinStart;
	public LiftPinView liftPinEnd;
	Point pinPoint;
	Point marineRoutefirstPoint;
	Point marineRoutesecondPoint;
	float tmpDistance;
	float currentDistance;
	private NumberFormat nf;
	private LateralBaloon baloonRoute;
	private LinearLayout routeInfoContainer;
	private LiftPinView route1;
	private LiftPinView route2;
	private PinView selectedRoutePin;
	Point rotatedPoint;
	private Baloon baloon;
	private BaloonBase baloonDistance;
	private BaloonBase baloonWayPoint;
	View scaleSightsLine;
	Point movoToDst;
	/**
	 * Blank final field: every constructor must assign it exactly once, or the class does not
	 * compile.
	 */
	private final int FIVEPX_INDPI;
	private SharedPreferences mPreferences;
	private RouteNavigationConsoleView mRouteNavigationConsole;
	private EditRouteController mEditRouteController;
	private boolean routeInConsole;
	/**
	 * Blank final, so it is fixed per instance once the constructor has run.
	 */
	final float testdensity;
	private boolean routeEditing;
	private Handler mHandler;
	private boolean mAddedNewWPFlag;
	private Button undo;
	private int mShowPressCounter;
	TinyLongTapRunnable mTinyLongTapRunnable;
	String ugc_name;
	/**
	 * These blank finals, including the three listeners below, must each be assigned exactly once
	 * in every constructor; they cannot be swapped for other values later.
	 */
	private final long LONG_TAP_WAIT_TIME_FOR_FIRST_WP;
	private final long LONG_TAP_WAIT_TIME_FOR_OTHERS_WP;
	private final int MOVE_TOLERANCE;
	private final View.OnClickListener wayPointDeleteClickListener;
	private final View.OnClickListener mSkiPinClickListener;
	private final View.OnClickListener mPinClickListener;

	// Resets the speed label and the GPS speed once the speed tag has expired
	private class SpeedRemover implements Runnable {
		/**
		 * The speed is zeroed before recalculate() and setViewsInPosition() so the views are laid
		 * out with the cleared speed rather than the stale one.
		 */
		@Override
		public void run() {
			speedMgr.initSpeedLabel();
			gps.setSpeed(0.0F);
			recalculate();
			setViewsInPosition();
		}
	}

	/**
	 * Static, so the flag is shared by every NOverlayView instance in the process, not held per
	 * view.
	 */
	public static boolean editingRoute;

	private TrackItem activeTrack;

	SingleAppMainView mSingleAppMainView;

	AlertDialog mGpsNotActiveDialog;
	AlertDialog mGPSFixNotAvailable;

	/**
	 * Listeners kept in a Vector, whose methods are synchronized, though iterating it while
	 * another thread changes it still needs external locking.
	 */
	private Vector<OnChangedTargetWPListener> mTargetWPListenerVector;

	/**
	 * Callback receiving an int size when the target waypoint changes.
	 */
	public interface OnChangedTargetWPListener {
		public void onChangedTargetWP(int size);
	}

}
