/*
 * Hosts the chart map, its overlay, the wind layer and an optional OpenStreetMap tile layer in one
 * ViewGroup, and turns gestures and zoom buttons into a shared transform. Scrolls, pinches, double
 * taps and timed ZoomRunnable animations all feed setPartialIncrementForTransformation, which
 * updates multiTouchScale, scrollPartialX/Y and the pivot centerTransformX/Y;
 * getChildStaticTransformation draws children with that state until endAnimation commits it to
 * NMapView and folds it into the pushed matrix. Tile download and install events arrive from
 * NavTileManager, broadcasts and background threads, and pass through mGetTileThreadHandler
 * messages into MODE changes, progress views and dialogs. Purchase invitations, compass rotation,
 * the autozoom loop, ski resort pins and user-content refresh hang off the same state. setMapView,
 * setExtents, setObject and setOwner must run before gestures or downloads, since most paths
 * dereference those fields without null checks.
 */
package it.brinotor.map;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.talbenor.utils.TouchWrapper;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.CommonBase;
import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.MainActivity;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountRequests;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.enm.EditRouteController;
import it.brinotor.enm.OnEasyViewChangeListener;
import it.brinotor.enm.RouteNavigationConsoleView;
import it.brinotor.enm.routedetails.AdvancedRouteDetailsHandsetController;
import it.brinotor.enm.routedetails.AdvancedRouteDetailsHdController;
import it.brinotor.enm.routedetails.RouteDetailsController;
import it.brinotor.flurry.FlurryStrings;
import it.brinotor.invitation.BorderView;
import it.brinotor.invitation.InvitationView;
import it.brinotor.map.listeners.S57ModeListener;
import it.brinotor.map.singleapp.SingleAppConstants;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.myinfo.skiweather.GetWeatherInfoThread;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.WeatherListener;
import it.brinotor.myinfo.skiweather.WeatherRequests;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.quickInfo.ugc.OnRefreshUgcListener;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.ski.downloadservice.DownloadService;
import it.brinotor.utils.MercatorPoint;
import it.brinotor.utils.MercatorRect;
import it.brinotor.weather.WindBarController;
import it.brinotor.weather.WindViewController;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.andnav.osm.util.GeoPoint;
import org.andnav.osm.views.OpenStreetMapView;
import org.andnav.osm.views.OpenStreetMapViewController;
import org.andnav.osm.views.util.OpenStreetMapRendererFactory;

import galberio.NavGeoPoint;
import galberio.navigationfeatures.NavAutoZoom;
import galberio.navinterface.NavTile;
import galberio.navnetwork.NavRegionsFilter;
import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;

/**
 * Acts as its own gesture, double-tap, click, animation, compass and S57 listener. The constructor
 * turns on static transformations, so every child draw passes through
 * getChildStaticTransformation.
 */
public class NMainView extends ViewGroup implements GestureDetector.OnDoubleTapListener, 
		GestureDetector.OnGestureListener, 
		View.OnClickListener, 
		Animation.AnimationListener,  
		OnEasyViewChangeListener,
		Compass.CompassInterface,
		S57ModeListener{
	
	private static final String FLURRY_PAN_MAP = "Home Screen - Pan on the map";
	

	/**
	 * Upper bound in meters per pixel for showing purchase invitations; invitationAction and
	 * newSingleAppInvitation act only when extents.metersPerPixel is at or below it, unless
	 * showAlways is set.
	 */
	public static final int INVITATION_ZOOM_LEVEL = 4000;

	private final String TAG = "NMAINVIEW";
	
	/**
	 * NORMAL_MODE is the resting state. The two SELECT_* modes show the area selector with
	 * download and cancel buttons, and DOWNLOAD_INSTALL shows the progress bar. Handler message 15
	 * and the broadcast receiver both look at currentMode to decide whether to leave a download
	 * state.
	 */
	public enum MODE {SELECT_DOWNLOAD_AREA, SELECT_UNINSTALL_AREA, DOWNLOAD_INSTALL, NORMAL_MODE}
	private MODE currentMode = MODE.NORMAL_MODE;	
	
	private OnModeChange onModeChangedListener;
	
	/**
	 * Hosting activity set through setOwner. Invitations, dialogs and button visibility look up
	 * views on it, and several of those paths do not null-check it.
	 */
	protected Activity owner;
	
	/**
	 * Receives callbacks to show the purchase dialog (message 8), report a missing map (request
	 * code 22) and learn when a pan or zoom animation has ended (invitationHandling).
	 */
	private OnSonarChartsTilesAndRegionsHandling onSonarChartsRegionsHandlingListener;
	
	private LocalBroadcastManager chartDownloadStatus;
	
	/**
	 * Holds the six local broadcast actions that resortsDownloadReceiver handles;
	 * registerSKIReceiver registers the receiver with this filter.
	 */
	IntentFilter resortsIntentFilter = null;
	
	/**
	 * While true, onUpdatesInfoReceived sends message 23 instead of 22 when updates exist, and
	 * message 24 when there are none; this leads to the account dialog. The delayed runnable in
	 * showLoginDialogNPlusFirstDownload clears it.
	 */
	public boolean firstNPlusMapDownload = false;
	
	protected CompoundButton sightLocationButton;
	protected NMapView mNMapView;
	public boolean routeInConsole;
	protected Route route;
	protected TextView routeD;
	protected ViewGroup routeLay;
	public String scaleS;
	protected TrackItem track;
	float tx;
	protected float globalAzimuth;
	protected float currGoogleScale;
	int viewWidth;
	int viewHeigth;
	int horizontalOffset;
	int verticalOffset;
	protected View scaleText, bearing, scaleLine;
	View scaleSightsLine;
	protected View dist;
	protected TextView speedText;
	protected CompoundButton locationButton;
	protected Button undoB;
	/**
	 * Current timed pan or zoom animation. It is always cast to MapCountDownTimer, and its ended
	 * flag gates compass registration, autozoom and auto-center panning.
	 */
	protected CountDownTimer cdt;
	private LinearLayout mNewBasemapDownloaderLinearLayout = null;
	private ProgressBar mBasemapProgressBar = null;
	private TextView mBasemapTextView = null;
	/**
	 * Visible map area in map units, giving west, east, south and north edges, metersPerPixel,
	 * mapSize and maxSide. Nearly every coordinate conversion in the class reads it.
	 */
	protected MapInfos extents;
	float prevScale;
	/**
	 * Decremented each time unregisterCompass actually unregisters the compass.
	 */
	protected int doubleChecked = 0;
	protected String[] key;
	private boolean openStreetMapEnabled = false;
	protected OpenStreetMapView mOsmv = null;
	protected OpenStreetMapViewController mOsmvController = null;
	protected OpenStreetMapsVG mOsmgv = null;
	protected LinearLayout progressLL;
	/**
	 * Two-decimal pattern for the megabyte figures in setDownloadProgress.
	 */
	private final DecimalFormat mPercentFormat = new DecimalFormat("0.00");
	
	protected NOverlayView mNOverlayView;
	protected WindBarController mBarController;
	protected WindViewController winds;
	protected NavTileManager tilesService;
	private SightOverlay mSightOverlay;
	ProgressDialog mProgressDialog;
	
	protected Display displyManager;
	protected float modDistX, modDistY;
	/**
	 * Finger distance when the current pinch started; 0 means no pinch is in progress. ACTION_UP
	 * and resetMultiTouchOffset put it back to 0.
	 */
	double prevDist = 0;
	/**
	 * Running total of the scroll applied through setPartialIncrementForTransformation; only
	 * resetMultiTouchOffset clears it, while endAnimation does not.
	 */
	double scrollTranslX = 0;
	double scrollTranslY = 0;
	/**
	 * Scroll offset of the gesture in progress, not yet handed to NMapView. endAnimation passes it
	 * on and zeroes it.
	 */
	double scrollPartialX = 0;
	double scrollPartialY = 0;
	int scrollX = 0;
	int scrollY = 0;
	/**
	 * Pinch midpoint from the previous multi-touch event, used to pan while pinching; x == 0 is
	 * read as "no midpoint recorded yet".
	 */
	PointF middleTouch = new PointF();
	float scale;
	int lastMpu;
	float lastmpu;
	/**
	 * Pivot of the gesture scale in view pixels. It starts at the view center, moves to the pinch
	 * midpoint when a pinch begins, and returns to the center in endAnimation.
	 */
	float centerTransformX;
	float centerTransformY;
	protected boolean serviceBinded = false;
	float mpu;
	protected boolean firstAngle = true;
	private SKIRunnable skiRunnable = new SKIRunnable();
	/**
	 * Created by startSKIPinThread and cleared by stopSKIPinThread; manageSkiPinRequests posts
	 * work only while it exists.
	 */
	private Handler skiHandler;
	
	private GetWeatherInfoThread getWeatherInfoThread;
	private int skiPinX, skiPinY;
	
	NavAutoZoom autozoom = new NavAutoZoom();
	/**
	 * Map-unit position of the GPS fix from the latest autozoom pass; -1 until the first pass.
	 */
	int gpsX = -1;
	int gpsY = -1;
	int currentWpX;
	int currentWpY;
	protected boolean nofixalreadyshown = false;
	Point destAutozoom = new Point();
	/**
	 * Fixed 60 dp margin converted to pixels, used around the autozoom fit area; for example a
	 * density of 2.0 gives 120 px.
	 */
	private final int autozoom_offset = (int) (60f * getContext().getResources().getDisplayMetrics().density);
	float autozoompu;
	float tmpX, tmpY;
	float tmpazScale;
	protected int lastPosition = -1;
	boolean gps = false;
	boolean isPlayback = false;
	boolean force;
	boolean withAnimation;
	
	/**
	 * One autozoom pass, re-posted every 20 ms while the overlay reports a target. It measures the
	 * free area left after the header, footer, zoom buttons and caller offsets, fits the GPS fix
	 * and the target waypoint into it with NavAutoZoom, and centers between them. When
	 * collectInfoForAutozoom returns null, nothing is re-posted and the loop stops.
	 */
	private final Runnable GetNewAutozoomValues = new Runnable() {
		public void run() {
			// Ratio of map pixels to view pixels, used to turn the NavAutoZoom scale into the zoom
			// handed to setCenterForAutozoom.
			double scaleFactorP = (double) extents.mapSize / extents.maxSide;
			AutoZoomInfo tmpInfo = mNOverlayView.collectInfoForAutozoom(force);
			if (tmpInfo != null) {
				View footer = ((Activity) getContext()).findViewById(R.id.lowerMenu);
				int footerHeight = autozoom_offset;
				if (footer != null) {
					footerHeight += footer.getHeight();
				}
				int headerHeight = tmpInfo.offset + autozoom_offset;
				
				

				// The horizontal margin reserves room for two zoom-button widths plus the fixed
				// offset.
				int margin_width = autozoom_offset;
				ImageView buttonView = (ImageView) ((Activity) getContext()).findViewById(R.id.zoomdown);
				if (buttonView != null) {
					margin_width += buttonView.getWidth() * 2;
				}
				
				// On HD tablets, 430 dp converted to pixels is also subtracted from the usable
				// width.
				if (Utils.isHDonTablet (getContext())){
					viewWidth = mNOverlayView.getWidth() - horizontalOffset - margin_width - Utils.convertDiptoPix(430);
				}else{
					viewWidth = mNOverlayView.getWidth() - horizontalOffset - margin_width;
				}
				
				// Usable height is the overlay height minus footer, header (overlay offset plus
				// margin) and the caller's verticalOffset.
				viewHeigth = mNOverlayView.getHeight() - footerHeight - headerHeight - verticalOffset;
				
				
				
				
				currentWpX = tmpInfo.targetMM.x;
				currentWpY = tmpInfo.targetMM.y;
				gpsX = tmpInfo.gpsMM.x;
				gpsY = tmpInfo.gpsMM.y;
				// Map coordinates and screen positions of both points go to NavAutoZoom, which
				// finds the scale that keeps them inside the bounds set on the next line.
				firstPoint.setCoords(gpsX, gpsY);
				secondPoint.setCoords(currentWpX, currentWpY);
				firstScreen.set(tmpInfo.gpsScreen.x, tmpInfo.gpsScreen.y);
				secondScreen.set(tmpInfo.targetScreen.x, tmpInfo.targetScreen.y);
				
				
				autozoom.setAutoZoomBounds(viewWidth, viewHeigth);
				autozoom.findBestZoomScaleWithPoints(firstPoint, firstScreen, secondPoint, secondScreen);

				autozoompu = autozoom.getZoomScale();
				
				// center between the GPS position and the target waypoint
				int cX = (Math.max(currentWpX, gpsX)  - Math.min(currentWpX, gpsX))/2 + Math.min(currentWpX, gpsX);
				// Midpoint per axis with integer division; for example waypoint x 100 and GPS x 40
				// give (100 - 40) / 2 + 40 = 70.
				int cY = (Math.max(currentWpY, gpsY) - Math.min(currentWpY, gpsY))/2+ Math.min(currentWpY, gpsY);
				
				
				

				// Converts the fitted scale from view pixels to map pixels before it is stored as
				// the zoom.
				tmpInfo.zoom = (float) (autozoompu / scaleFactorP);

				// Shifts the center by half the difference between header and footer, converted
				// from pixels to map units, so the points sit in the middle of the free band. For
				// example, a header of 200, a footer of 120 and 10 meters per pixel add (80 / 2) *
				// 10 = 400. The integer halving happens before the multiplication.
				cY += (headerHeight - footerHeight) / 2 * extents.metersPerPixel;
				
				destAutozoom.set(cX , cY);
				
				tmpInfo.p = destAutozoom;

				setCenterForAutozoom(tmpInfo, withAnimation, 0);
				// Keeps polling while the info does not say exit. On exit without animation,
				// pending passes are also removed and the empty reverseRouteDialog hook runs.
				if(!tmpInfo.exit) { autoZoomHandler.postDelayed(GetNewAutozoomValues, 20); }
				else { 
					if (!withAnimation){
						autoZoomHandler.removeCallbacks(GetNewAutozoomValues);
						reverseRouteDialog();
						
					}
				}
				// force and withAnimation apply only to the first pass after autozoom() or
				// reverseRoute sets them; later passes run without them.
				force = false;
				withAnimation = false;
			}
		}
	};
	protected NavGeoPoint firstPoint, secondPoint;
	protected Point firstScreen, secondScreen; 

	/**
	 * Created on the thread that builds the view, so autozoom passes run on that thread's looper.
	 */
	private final Handler autoZoomHandler = new Handler();
	private static final long INVITATION_TIMER_DELAY = 500L;
	
	/**
	 * Smallest meters per pixel a pinch may reach; updateMultiTouchScale rejects scales that would
	 * go below it. zoomAtPoint and setCenterForAutozoom use a fixed 0.74 instead.
	 */
	protected double minMPP = 0.74;
	public static final int SCALE_LINE_WIDTH = 64;
	
	protected View singleAppLayout;
	float scaleScreen;
	private int mNavTileRetValue = -1;
	ProgressBar singleAppPB;
	/**
	 * Preference key counting how often message 8 has shown the premium purchase dialog; the
	 * handler stops showing it after two.
	 */
	private final static String NAV_PLUS_INVITATION_SHOWN_TIMES = "nav_plus_invitation_shown_times";
	private SharedPreferences mPreferences;
	private Drawable singleAppProgressBarDrawable;
	
	/**
	 * Matrix already committed: compass rotation plus every gesture folded in by endAnimation.
	 * getChildStaticTransformation applies it, followed by the live gesture, to ordinary children.
	 */
	protected Matrix pushed;
	
	/**
	 * Scale of the gesture in progress; 1 means none. endAnimation folds it into prevScaleToAdd
	 * and resets it.
	 */
	protected double multiTouchScale;
	protected double partialMultiScale;
	/**
	 * Scale factor carried into limit checks and pinch starts. endAnimation multiplies it by each
	 * finished gesture's scale, a new pinch sets it to the current scale, and a rejected scale
	 * resets it to 1.
	 */
	private double prevScaleToAdd = 1;
	protected boolean routeEditing;
	protected GestureDetector detector;
	protected Point tmpPoint;
	private Handler mHandler;
	private TouchWrapper mTouchWrapper;
	protected PinchZoom mPinch;
	private SensorManager mSensorManager;
	protected Compass compass;
	private DoUgcUpdate doUgcUpdate;
	private UgcNetManager instance = null;
	private boolean isHdOnTablet;
	private boolean mIsInsideS57;
	public RouteDetailsController routeDetailsController;
	public EditRouteController mEditRouteController;
	
	private InvitationView invitation1;
	private InvitationView invitation2;
	private InvitationView invitationSeeAll;
	/**
	 * Region codes of the products shown in the last invitation, compared by
	 * checkForSameInvitation so an unchanged set is not rebuilt.
	 */
	private Vector<String> mLatestRegionShown = new Vector<String>();
	/**
	 * Pending delayed invitation; any touch and every endAnimation cancel it so an invitation does
	 * not appear mid-gesture.
	 */
	private TimerTask mInvitationTimerTask = null;
	private BorderView borderView;
	/**
	 * Set after a network error dialog. Until the next SELECT_* mode resets it,
	 * createSingleAppDialog and logDownloadStoppedEvent do nothing, so repeated errors give one
	 * dialog.
	 */
	private boolean netErrorShown;
	
	
	/**
	 * Needs an Activity context, because it casts the context to find views and build route
	 * controllers. The OSM layer is prepared up front so enableOSMView can attach it later, and
	 * the compass exists only when a SensorManager is available.
	 */
	@SuppressLint("WrongViewCast")
	public NMainView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaleScreen = getContext().getResources().getDisplayMetrics().density;
		// All persistent counters and flags of the view (invitation count, UGC switch,
		// first-download flag) live in this private preference file.
		mPreferences = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		pushed = new Matrix();
		this.singleAppProgressBarDrawable = context.getResources().getDrawable(R.drawable.singleapp_progressbar);
		this.singleAppLayout = ((Activity) context).findViewById(R.id.donwloadContainer);
		if(this.singleAppLayout != null){
			this.singleAppPB = (ProgressBar) this.singleAppLayout.findViewById(R.id.ProgressBar);
		}
		// Turning off clipping lets scaled or translated children draw past their own bounds
		// during gestures.
		setClipChildren(false);
		setClipToPadding(false);
		multiTouchScale = 1;
		partialMultiScale = 1;
		prevScaleToAdd = 1;
		routeEditing = false;
		// The detector turns raw events into onScroll, onDown and onDoubleTap; onTouchEvent feeds
		// it only when fewer than two pointers are down.
		detector = new GestureDetector(this);
		detector.setOnDoubleTapListener(this);
		tmpPoint = new Point();
		mHandler = new Handler();
		chartDownloadStatus = LocalBroadcastManager.getInstance(context);
		resortsIntentFilter = new IntentFilter("DOWNLOADFROMGREENBUTTON");
		resortsIntentFilter.addAction("ISREADYTODOWNLOAD");
		resortsIntentFilter.addAction("NAVDOWNLOADPROGRESS");
		resortsIntentFilter.addAction("DOWNLOADENDED");
		resortsIntentFilter.addAction("RECOVERDOWNLOADAFTERERROR");
		resortsIntentFilter.addAction("DOWNLOADERROR");
		// The OSM objects are built unless the context is a GoogleMapsMainActivity. If loading
		// that class fails with NoClassDefFoundError, they are built anyway and the application
		// flag records that the class is missing.
		try{		
		if (!(context instanceof GoogleMapsMainActivity)) {
			if (mOsmgv == null) mOsmgv = new OpenStreetMapsVG(context);
			mOsmv = mOsmgv.getView();
			mOsmvController = mOsmgv.getController();
			mOsmv.setMultiTouchControls(false);
		}
		} catch (NoClassDefFoundError e) {			
			if (mOsmgv == null) mOsmgv = new OpenStreetMapsVG(context);
			mOsmv = mOsmgv.getView();
			mOsmvController = mOsmgv.getController();
			mOsmv.setMultiTouchControls(false);
			BrinotorApplication.mNoGoogleClassFound = true;
		} 
		mTouchWrapper = new TouchWrapper();
		mPinch = new PinchZoom(mTouchWrapper);
		// Must run before layout. Without static transformations enabled,
		// getChildStaticTransformation would never be called and gestures would not move the
		// children.
		toogleStaticTransformation(true);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (mSensorManager != null) {
			compass = new Compass(mSensorManager);
		}
		firstPoint = new NavGeoPoint(0f, 0f);
		secondPoint = new NavGeoPoint(0f, 0f);
		firstScreen = new Point();
		secondScreen = new Point();
		doUgcUpdate = new DoUgcUpdate();
		instance = UgcNetManager.getInstance();
		this.isHdOnTablet = Utils.isHDonTablet(context);
		// HD tablets get the advanced HD route details controller, which setObject also registers
		// as a waypoint-change listener; other devices get the handset variant.
		if (isHdOnTablet) {
			routeDetailsController = new AdvancedRouteDetailsHdController((Activity) context, this, null);	
		} else {
			routeDetailsController = new AdvancedRouteDetailsHandsetController((Activity) context, this, null);
		}
		mEditRouteController = new EditRouteController((Activity) context, this, null);
	}
	/**
	 * The bar controller is checked in onTouchEvent; in its mode 1 every touch on the map is
	 * refused.
	 */
	public void setWindBarController (WindBarController controller){
		mBarController = controller;
	}
	/**
	 * Reveals the basemap progress row and caches its bar and label. setNewProgressBarValue only
	 * works after this has found both views.
	 */
	public void showNewProgressBar() {
		if(singleAppLayout != null) {
			singleAppLayout.setVisibility(View.VISIBLE);
			mNewBasemapDownloaderLinearLayout = (LinearLayout) singleAppLayout.findViewById(R.id.mainDownloadBarBM2LinearLayout);
		}
		
		if(mNewBasemapDownloaderLinearLayout != null) {
			mNewBasemapDownloaderLinearLayout.setVisibility(LinearLayout.VISIBLE);
			
			mBasemapProgressBar = (ProgressBar) singleAppLayout.findViewById(R.id.downloadBarBM2ProgressBar);
			mBasemapProgressBar.setProgressDrawable(singleAppProgressBarDrawable);
			mBasemapTextView = (TextView) singleAppLayout.findViewById(R.id.downloadBarBM2TextView);
		}
	}
	
	/**
	 * Refreshes the cached row from the layout each time and reports false when the download
	 * container or the row is missing.
	 */
	private boolean isNewProgressBarVisible() {
		
		boolean ret = false;
		
		if(singleAppLayout != null) {
			mNewBasemapDownloaderLinearLayout = (LinearLayout) singleAppLayout.findViewById(R.id.mainDownloadBarBM2LinearLayout);
		}
		
		if(mNewBasemapDownloaderLinearLayout != null) {
			
			if(mNewBasemapDownloaderLinearLayout.getVisibility() == LinearLayout.VISIBLE)
				ret = true;
			else
				ret = false;	
		}
		
		return ret;
	}
	
	public void showNewProgressBarIfPossible() {
		
		if(!isNewProgressBarVisible()) {
			showNewProgressBar();
		}
	}
	
	/**
	 * Only the progress value reaches the bar; the byte counts are not shown.
	 */
	public void setNewProgressBarValue(int progress, int downloadedBytes, int totBytes) {
		
		if(mBasemapProgressBar != null && mBasemapTextView != null) {
			mBasemapProgressBar.setProgress(progress);
		}
	}
	
	/**
	 * Hides the basemap row first, then the whole download container, so both are gone on the next
	 * show.
	 */
	public void removeNewProgressBar() {
		
		if(singleAppLayout != null) {
			
			if(mNewBasemapDownloaderLinearLayout != null) {
				mNewBasemapDownloaderLinearLayout.setVisibility(LinearLayout.GONE);
			}
			
			singleAppLayout.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Shows the download and cancel buttons together with their container.
	 */
	public void showMapDownloadButtons(){
		if(singleAppLayout != null) {
			Button btnDownload = (Button) singleAppLayout.findViewById(R.id.downloadId);
			Button btnCancel = (Button) singleAppLayout.findViewById(R.id.cancelId);
			btnDownload.setVisibility(View.VISIBLE);
			btnCancel.setVisibility(View.VISIBLE);		
			singleAppLayout.setVisibility(View.VISIBLE);
		}
	}
	
	
	/**
	 * True only when a compass exists and its listener is registered.
	 */
	public boolean isCompass() {
		return compass != null && compass.isRegistered();
	}
	/**
	 * With the compass on, the map is hidden, the last azimuth is re-applied to the new
	 * orientation, and the map is redrawn. Invitations are re-evaluated only while the camera
	 * button is visible, which serves as the sign of the main screen.
	 */
	public void notifyConfigurationChanged(Configuration newConfig) {
		if (isCompass()) {
			mNMapView.setVisibility(View.INVISIBLE);
			getAzimuth(globalAzimuth);
			mNMapView.refreshMap();
		}
		
		if(owner != null ){
			int visible = owner.findViewById(R.id.camera).getVisibility();
			
			if(visible == View.VISIBLE){
				invitationHandling();
			}
		}		
		routeDetailsController.configurationChanged(newConfig);
	}
	/**
	 * Registers the compass only when location is enabled, auto-center is on, no pan or zoom
	 * animation is running, and it is not already registered.
	 */
	public void registerCompass() {
		NLocationManager loc = null;
		if(routeInConsole){}
		try {
			loc = NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		boolean cdtEnded;
		// A missing timer or one whose ended flag is set counts as no animation running.
		if (cdt == null || ((MapCountDownTimer) cdt).ended) {
			cdtEnded = true;
		} else{
			cdtEnded = false;
		}
		
		if (loc != null && loc.isEnabled() && loc.isAutoCenter() && cdtEnded && compass != null
				&& !compass.isRegistered()) {
			compass.registListener(this);
		}
		
	}
	/**
	 * Clears all compass rotation. If a gesture is uncommitted, the map is hidden until refreshMap
	 * redraws it. pushed is replaced by a zero rotation about the view center, which also drops
	 * any committed gesture translation or scale it held.
	 */
	public void unregisterCompass() {
		if (compass != null && compass.isRegistered()) {
			if (multiTouchScale != 1 || scrollTranslX != 0 || scrollTranslY!= 0) {
				mNMapView.setVisibility(View.INVISIBLE);
			} 
			mNOverlayView.toggleGpsIcon(firstAngle);
			
			firstAngle = true;
			
			compass.unregisterListner();
			
			pushed.setRotate(0, getWidth()/2, getHeight()/2);
			if (mOsmgv != null) {
				mOsmgv.setMatrix(pushed);
				setOpenStreetMaps();
			}		
			if (mOsmgv != null) {
				mOsmgv.setMatrix(pushed);
				setOpenStreetMaps();
			}
			mNOverlayView.angle = 0;
			mNOverlayView.invalidateForRotation();
			globalAzimuth = 0;
			doubleChecked--;
			
			winds.setRotate(0); 
			winds.invalidate();
			mNMapView.refreshMap();
			
		}
	}
	/**
	 * Returns true for each child it transforms. The overlay gets an identity matrix and false,
	 * because it applies its own matrix through multiTouchEvent. The wind view gets only the live
	 * gesture. Every other child except OpenStreetMapsVG gets pushed followed by the live gesture,
	 * while the OSM group is moved through its own setMatrix.
	 */
	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		boolean handled = false;
		if (!child.getClass().equals(OpenStreetMapsVG.class)) {
			if (child.getClass().equals(NOverlayView.class)) {
				t.clear();
				t.setTransformationType(Transformation.TYPE_MATRIX);
				t.getMatrix().set(null);
			} else if (child.getClass().equals(WindViewController.class)) {
				t.setTransformationType(Transformation.TYPE_MATRIX);
			
				t.getMatrix().postConcat(
						getTranslationMatrix(-centerTransformX, -centerTransformY, 
								(float) (centerTransformX + scrollPartialX), 
								(float) (centerTransformY + scrollPartialY)));
				handled = true;
			} else {
				t.setTransformationType(Transformation.TYPE_MATRIX);
				
				t.getMatrix().set(pushed);
				t.getMatrix().postConcat(
						getTranslationMatrix(-centerTransformX, -centerTransformY, 
								(float) (centerTransformX + scrollPartialX), 
								(float) (centerTransformY + scrollPartialY)));
				handled = true;
			}
		}
		return handled;
	}
	
	/**
	 * Builds a scale by multiTouchScale, preceded by the matrix for (x1, y1) and followed by the
	 * one for (x2, y2). Callers pass the negated pivot and then the pivot plus scroll, so content
	 * scales about the pivot and shifts by the scroll. For example, pivot (100, 200), scale 2 and
	 * scroll (10, 0) move point (150, 200) to (50, 0), then (100, 0), then (210, 200).
	 */
	protected Matrix getTranslationMatrix(float x1, float y1, float x2, float y2) {
		Matrix transl = mPinch.getTranslationMatrix(x1, y1);
		Matrix transl2 = mPinch.getTranslationMatrix(x2, y2);
		Matrix scaleM = new Matrix();
		scaleM.setScale((float) multiTouchScale, (float) multiTouchScale);
		scaleM.preConcat(transl);
		scaleM.postConcat(transl2);
		return scaleM;
	}
	
	/**
	 * Starts a background tile request for the visible area and returns false when none could
	 * start. It needs a live connection, the single-app view off and an idle tile service. Up to
	 * 48 meters per pixel asks for T08 tiles, up to 192 for T32, and coarser zooms request nothing
	 * but still return true. For example, 100 meters per pixel requests T32. The request code is
	 * kept in mNavTileRetValue for message 15.
	 */
	protected boolean autoDownloadTiles() {
		boolean result = true;
		if (ApplicationCommonCostants.isConnectionAlive && mNOverlayView != null && !mNOverlayView.isSingleAppEnabled()) {
			if (tilesService != null && tilesService.getStatus() == NavTileManager.Status.IDLE) {
				if (extents.metersPerPixel <= 48.0) {
					int ret = tilesService.requestAreaTiles(NavTile.TilesType.T08, new NavGeoPoint(extents.getWest(), extents.getSouth()), new NavGeoPoint(extents.getEast(), extents.getNorth()), true);
					mNavTileRetValue = ret;
					if (ret <= 0) {
						result = false;
					}
				} else if (extents.metersPerPixel<=192.0) {
					int ret = tilesService.requestAreaTiles(NavTile.TilesType.T32, new NavGeoPoint(extents.getWest(), extents.getSouth()), new NavGeoPoint(extents.getEast(), extents.getNorth()), true);
					mNavTileRetValue = ret;
					if (ret <= 0) {
						result = false;
					}
				}
			}
		} else {
			result = false;
		}
		return result;
	}
	
	
	/**
	 * True only when both lists have the same size and the count of matching product-region pairs
	 * equals that size. Two empty lists give 0 == 0, so an empty result after an empty result
	 * counts as unchanged.
	 */
	private boolean checkForSameInvitation(Vector<InAppBillingProduct> products) {
		boolean same = false;
		int sameProductCount = 0;
		
		final int PRODUCT_COUNT = products.size();
		
		if (mLatestRegionShown.size() == PRODUCT_COUNT) {
			for (int i = 0; i < products.size(); i++) {
				for (int j = 0; j < mLatestRegionShown.size(); j++) {
					if (products.elementAt(i).isForRegion(mLatestRegionShown.elementAt(j))) {
						sameProductCount ++;
					}
				}
			}
			if (sameProductCount == PRODUCT_COUNT) {
				same = true;
			}
		}
		
		return same;
	}
	
	/**
	 * Asks the region filter which regions contain the center of the visible area, passing 1 as
	 * its second argument.
	 */
	public Vector<String> getRegionListForPoint(){		
		NavRegionsFilter regionFilter = BrinotorApplication.getNavRegionsFilter();
		return regionFilter.getRegionListForPoint(new MercatorPoint(this.extents.getCenterX(), this.extents.getCenterY()), 1);
	}
	
	/**
	 * Builds the visible rectangle from its south-west and north-east corners and asks the region
	 * filter whether it matches its set, passing 2; endAnimation uses the answer to detect
	 * entering or leaving S57 areas.
	 */
	public boolean isInsideS57(){
		NavRegionsFilter regionFilter = BrinotorApplication.getNavRegionsFilter();
		
		MercatorPoint ll = new MercatorPoint();
		ll.x = this.extents.getWest();
		ll.y = this.extents.getSouth();
		
		MercatorPoint ur = new MercatorPoint();
		ur.x = this.extents.getEast();
		ur.y = this.extents.getNorth();
		
		return regionFilter.checkRectWithSet(new MercatorRect(ll, ur), 2);
	}
	
	/**
	 * Fills the two output vectors in parallel with unbought, purchasable CHART products and their
	 * indexes in the product list, for the regions at the map center. Nothing is added when a
	 * product for these regions is already owned and not expiring within the checked limits. Each
	 * region gives at most one product, because the inner loop breaks on its first match, and a
	 * product is offered only when a matching premium product exists.
	 */
	private void retrieveProductsToShowInInvitation(Vector<InAppBillingProduct> titleOutVar, Vector<Integer> indexOutVar) {
		
		
		Vector<InAppBillingProduct> dummy = new Vector<InAppBillingProduct>();
		
		Vector<String> regionsInCurrentRect = getRegionListForPoint();
		if (!InAppProductsManager.getInstance().checkForProductPurchasedNotExpiringWithinADaysLimit(regionsInCurrentRect, 5, 30)) {
				
			HashMap<String, Vector<InAppBillingProduct>> productsMap = InAppProductsManager.getProductsMap();
			
			Vector<InAppBillingProduct> productsVector = new Vector<InAppBillingProduct>();
			
			if (productsMap != null) {
				// A missing CHART entry leaves productsVector null, which the loop below skips.
				productsVector = productsMap.get("CHART");
			}
			
			int regionSize = regionsInCurrentRect.size();
			InAppBillingProduct tmpProduct, tmpNavPlus;
			String regionCode;
			for (int i = 0; i < regionSize; i++) {
				if (productsVector != null) {
					for (int j = 0; j < productsVector.size(); j++) {
						tmpProduct = productsVector.elementAt(j);
						regionCode = regionsInCurrentRect.elementAt(i);
						if (productIsRealPurchasableChartForRegion(tmpProduct, regionCode)) {
							
							tmpNavPlus = InAppProductsManager.getInstance().getNavPlusForChart(tmpProduct);
							if (tmpNavPlus != null && (!tmpProduct.ismBought() || tmpNavPlus.ismExpired() || tmpNavPlus.ismBought())) {
								
								if (!tmpProduct.ismBought()) {									
										titleOutVar.add(tmpProduct);
										indexOutVar.add(j);	
										break;
								}
							}	
						}
						
						
					}
				}
			}
		}
	}
	
	/**
	 * A product qualifies only if it covers the region, is not marked fake, is a chart and is
	 * purchasable.
	 */
	private boolean productIsRealPurchasableChartForRegion(InAppBillingProduct product, String regionCode) {
		return product.isForRegion(regionCode) && !product.ismFake() && product.isChart() && product.ismIs_Purchasable();
	}
	
	/**
	 * Returns true when the product set differs from the last one shown and records the new region
	 * codes; on true the caller rebuilds the invitation views.
	 */
	private boolean updateInvitation(Vector<InAppBillingProduct> mapTitle) {
		boolean changed = false;
		
		if (checkForSameInvitation(mapTitle)) {
			changed = false;
		} else {
			mLatestRegionShown.clear();
			for (int i = 0; i < mapTitle.size(); i++) {
				mLatestRegionShown.add(mapTitle.elementAt(i).getmRegion_Code());
			}
			changed = true;
		}
		
		return changed;
	}
	
	/**
	 * Within the invitation zoom, outside S57 mode, route editing and route navigation, it
	 * schedules newSingleAppInvitation 500 ms later on a new Timer thread. In any other case it
	 * removes all invitations and forgets the shown regions, so the next eligible view shows them
	 * again.
	 */
	private void invitationAction() {
		
		boolean isInEditMode;
		boolean isInNavigationMode = false;
		

		SettingsData settingsData = SettingsData.getInstance(getContext()); 
		boolean s57Mode = settingsData.selectedMap.isS57Mode();
		
		RouteNavigationConsoleView routeNavigationConsole = (RouteNavigationConsoleView) owner.findViewById(R.id.routeNavigationConsole);
		
		
		isInEditMode = mEditRouteController != null && mEditRouteController.isRouteInEditMode();
		isInNavigationMode = routeNavigationConsole != null && routeNavigationConsole.isVisible();
		
		if (extents.metersPerPixel <= INVITATION_ZOOM_LEVEL && !s57Mode && !isInEditMode && !isInNavigationMode) {
			mInvitationTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					newSingleAppInvitation();
				}
			};
			
			Timer t = new Timer("Invitation initialization timer");
			t.schedule(mInvitationTimerTask, INVITATION_TIMER_DELAY);
		} else {
			removeInvitationsFromScreen(true);
		}
	}
	
	
	
	/**
	 * Removes the border only when it is the first child of the container, meaning no invitation
	 * view sits above it any more.
	 */
	public void removeBorderIfNeeded(ViewGroup parentViewGroup) {
		if(this.borderView != null) {
			int id = parentViewGroup.indexOfChild(this.borderView.getView());
			if(id == 0) {
				parentViewGroup.removeView(this.borderView.getView());
				this.borderView = null;
			}
		}
	}
	
	/**
	 * HD tablets show invitations in a dedicated container, other devices in the main screen
	 * layout.
	 */
	private ViewGroup getMainScreenForInvitations() {
		ViewGroup mainScreen;
		if (Utils.isHDonTablet(getContext())) {
			mainScreen = (ViewGroup) this.owner.findViewById(R.id.linearContainingInvitationAndSpeedLayout);
		} else {
			mainScreen = (ViewGroup) this.owner.findViewById(R.id.mainscreen);
		}
		return mainScreen;
	}

	/**
	 * Passing false keeps mLatestRegionShown, which newSingleAppInvitation does while swapping
	 * layouts. The border is dropped only if it is attached.
	 */
	public void removeInvitationsFromScreen(boolean shouldClearRegionShown) {
		ViewGroup tmpMainScreen = getMainScreenForInvitations();
		if (shouldClearRegionShown) {
			mLatestRegionShown.clear();
		}
		removeInvitationFromContainer(this.invitation1, tmpMainScreen);
		removeInvitationFromContainer(this.invitation2, tmpMainScreen);
		removeInvitationFromContainer(this.invitationSeeAll, tmpMainScreen);
		if(borderView != null && borderView.getView().getParent() != null) {
			tmpMainScreen.removeView(borderView.getView());
			borderView = null;
		}
	}
	
	/**
	 * A square display counts as portrait.
	 */
	private boolean isOrientationPortrait() {
		boolean isInPortrait = true;
		DisplayMetrics metrics = this.owner.getResources().getDisplayMetrics();
		int width = metrics.widthPixels;
		int height = metrics.heightPixels;
		if (width > height) {
			isInPortrait = false;
		}
		return isInPortrait;
	}
	
	/**
	 * Runs after each finished gesture, and on configuration change while the main screen is
	 * visible; invitations are skipped in preview, but the listener is told either way.
	 */
	protected void invitationHandling()
	{
		if(!CommonBase.isPreview())
		{
			invitationAction();
		}
		
		if(onSonarChartsRegionsHandlingListener != null)
		{
			onSonarChartsRegionsHandlingListener.onEndAnimation();
		}
	}
	
	
	public void newSingleAppInvitation() {
		newSingleAppInvitation(false);
	}
	
	/**
	 * Called from the timer thread, so the view work is moved onto the UI thread. showAlways skips
	 * both the zoom limit and the unchanged-set check. With no products every invitation is
	 * removed; with exactly one, a single card and border are shown; with two or more, two cards
	 * and the border; with more than two, a see-all row is added as well.
	 */
	public void newSingleAppInvitation(final boolean showAlways) {
		if(!CommonBase.isPreview()) {
			if (ApplicationCommonCostants.isConnectionAlive) {
				this.owner.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						final ViewGroup tmpMainScreen = getMainScreenForInvitations();						
						//INVITATION AVAILABLE ONLY UP TO A MAP ZOOM OF 4000
						if (showAlways || (!showAlways && extents.metersPerPixel <= INVITATION_ZOOM_LEVEL)) {
							Vector<InAppBillingProduct> productTitle = new Vector<InAppBillingProduct>();
							Vector<Integer> productIndex = new Vector<Integer>();
							retrieveProductsToShowInInvitation(productTitle, productIndex);
							if (showAlways || updateInvitation(productTitle)) {
								InvitationView.OnInvitationClickListener invitationOnClickListener = new InvitationView.OnInvitationClickListener() {
									@Override
									public void onRemoveInvitation(InvitationView invitation, View viewToRemove) {
										removeInvitationFromContainer(invitation,tmpMainScreen);
									}
								};
								
								if (productTitle.size() == 0) {
									removeInvitationFromContainer(invitation1, tmpMainScreen);
									removeInvitationFromContainer(invitation2, tmpMainScreen);
									removeInvitationFromContainer(invitationSeeAll, tmpMainScreen);
								}
								
								if (productTitle.size() > 1) {
									// A see-all row left over from a larger set is detached, or
									// its stale reference is dropped when it is already detached.
									if(invitationSeeAll != null) {
										if(invitationSeeAll.getView().getParent() != null) {
											removeInvitationFromContainer(invitationSeeAll, tmpMainScreen);
										} else {
											invitationSeeAll = null;
										}
									}
									
									if(productTitle.size() > 2) {
										
										// Clears all current views before the see-all layout is
										// built, while keeping the region record just written by
										// updateInvitation.
										removeInvitationsFromScreen(false);
										
										invitationSeeAll = new InvitationView(NMainView.this.owner, invitationOnClickListener);
										borderView = new BorderView(NMainView.this.owner);

										if(invitationSeeAll.getView().getParent() == null) {
											// Each addView at index 0 pushes earlier views down,
											// so the see-all row ends above the border.
											tmpMainScreen.addView(borderView.getView(),0);
											tmpMainScreen.addView(invitationSeeAll.getView(),0);
										}
										if (Utils.isHDonTablet(NMainView.this.owner)) {
											LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(getInvitationWidthHD(), LayoutParams.WRAP_CONTENT);
											if (invitationSeeAll != null) {
												invitationSeeAll.getView().setLayoutParams(layoutParamsLinear);
											}
										}
									}
									
									if(borderView == null) {
										borderView = new BorderView(NMainView.this.owner);
										tmpMainScreen.addView(borderView.getView(),0);
									}
									
									// Existing cards are refilled in place rather than recreated.
									// Cards added later at index 0 land above the see-all row,
									// giving, for two products, invitation2, invitation1 and then
									// the border.
									if (invitation1 != null) {
										invitation1.setmProduct(productTitle.elementAt(0));
										invitation1.setmProductIndex(productIndex.elementAt(0));
										invitation1.setupInvitationData();
									} else {
										invitation1 = new InvitationView(owner, invitationOnClickListener, productTitle.elementAt(0),productIndex.elementAt(0));
									}
									
									if (invitation2 != null) {
										invitation2.setmProduct(productTitle.elementAt(1));
										invitation2.setmProductIndex(productIndex.elementAt(1));
										invitation2.setupInvitationData();
									} else {
										invitation2 = new InvitationView(owner, invitationOnClickListener, productTitle.elementAt(1),productIndex.elementAt(1));
									}
									
									if(invitation1.getView().getParent() == null) {
										tmpMainScreen.addView(invitation1.getView(), 0);
									}
									
									if(invitation2.getView().getParent() == null) {
										tmpMainScreen.addView(invitation2.getView(), 0);
									}
									
									// On HD tablets each card is limited to the width from
									// getInvitationWidthHD.
									if (Utils.isHDonTablet(owner)) {
										LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(getInvitationWidthHD(), LayoutParams.WRAP_CONTENT);
										invitation1.getView().setLayoutParams(layoutParamsLinear);
										invitation2.getView().setLayoutParams(layoutParamsLinear);
										if (invitationSeeAll != null) {
											invitationSeeAll.getView().setLayoutParams(layoutParamsLinear);
										}
									}								
										
								//ONE INVITATION
								} else if (productTitle.size() > 0) {
									
									// Going down to one product detaches the second card and the
									// see-all row, or drops their references when already
									// detached.
									if(invitation2 != null) {
										if(invitation2.getView().getParent() != null) {
											removeInvitationFromContainer(invitation2,tmpMainScreen);
										} else {
											invitation2 = null;
										}
									}
									
									if(invitationSeeAll != null) {
										if(invitationSeeAll.getView().getParent() != null) {
											removeInvitationFromContainer(invitationSeeAll, tmpMainScreen);
										} else {
											invitationSeeAll = null;
										}
									}
									
									if(borderView == null) {
										borderView = new BorderView(NMainView.this.owner);
										tmpMainScreen.addView(borderView.getView(), 0);
									}
									
									if (invitation1 != null) {
										invitation1.setmProduct(productTitle.elementAt(0));
										invitation1.setmProductIndex(productIndex.elementAt(0));
										invitation1.setupInvitationData();
									} else {
										// A newly created card is attached at once, so the parent
										// check just below finds it attached and does not add it
										// twice.
										invitation1 = new InvitationView(owner, invitationOnClickListener, productTitle.elementAt(0),productIndex.elementAt(0));
										tmpMainScreen.addView(invitation1.getView(), 0);
									}
									
									if(invitation1.getView().getParent() == null) {
										tmpMainScreen.addView(invitation1.getView(), 0);
									}											
									
									if (Utils.isHDonTablet(owner)) {
										LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(getInvitationWidthHD(), LayoutParams.WRAP_CONTENT);
										invitation1.getView().setLayoutParams(layoutParamsLinear);
									}	
								}
							}		
						}
					}
				});
			}
		}
	}
	
	/**
	 * Portrait gets two thirds of the screen width and landscape half; for example, 1200 px in
	 * portrait gives 800.
	 */
	private int getInvitationWidthHD() {
		int invitationAvaiableSpace = 0;
		int screenWidth = this.owner.getResources().getDisplayMetrics().widthPixels;
			if (isOrientationPortrait()) {
				invitationAvaiableSpace = (screenWidth * 2) / 3;
			} else {
				invitationAvaiableSpace = screenWidth/2;
			}
		return invitationAvaiableSpace;
	}
	
	
	/**
	 * After removing the card, the border is removed too once it has become the container's first
	 * child.
	 */
	private void removeInvitationFromContainer(InvitationView invitation, ViewGroup parentViewGroup) {
		if (invitation != null) {
			if (invitation.getView().getParent() != null) {
				parentViewGroup.removeView(invitation.getView());
			}
		} 
		removeBorderIfNeeded(parentViewGroup);
	}
	
	/**
	 * Re-applies the HD invitation width to every card on rotation, whatever the device, and
	 * refreshes their contents.
	 */
	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
		LinearLayout.LayoutParams layoutParamsLinear = new LinearLayout.LayoutParams(getInvitationWidthHD(), LayoutParams.WRAP_CONTENT);
		if (invitation1 != null) {
			invitation1.getView().setLayoutParams(layoutParamsLinear);
			invitation1.setupInvitationData();
		}
		if (invitation2 != null) {
			invitation2.getView().setLayoutParams(layoutParamsLinear);
			invitation2.setupInvitationData();
		}
		if (invitationSeeAll != null) {
			invitationSeeAll.getView().setLayoutParams(layoutParamsLinear);
			invitationSeeAll.setupSeeAllRowInvitationData();
		}
	}
	
	/**
	 * Confirms before uninstalling the charts in the selected area; the dialog is skipped when the
	 * activity is finishing.
	 */
	private void showUninstallDialog() {
    	
    	AlertDialog.Builder mDialog = new AlertDialog.Builder(getContext());  	
    	
    	mDialog.setMessage(getContext().getString(R.string.alert_sure_del_cache_map));
    	
    	mDialog.setPositiveButton(getContext().getString(R.string.ok), 
    			new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			
    			dialog.dismiss();
    			
    			uninstallCharts();
    		}
    	});
    	mDialog.setNegativeButton(getContext().getString(R.string.cancel), 
    			new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			
    			dialog.dismiss();
    		}
    	});
    	if(!((Activity)getContext()).isFinishing()){
    		mDialog.show();
    	}
	}

	/**
	 * Uninstalls all tile types between the overlay's selection corners on a new thread. Messages
	 * 16 and 17 open and close a progress dialog around it on the handler's thread, and 17 then
	 * returns the view to normal mode.
	 */
	private void uninstallCharts() {
		
		mNOverlayView.disableSingleAppView();
		
		
		new Thread("Uninstall Thread") {
			
			@Override
			public void run() {
				
				// show progress dialog
				mGetTileThreadHandler.sendEmptyMessage(16);
				
				tilesService.uninstallTiles(NavTile.TilesType.BOTH, mNOverlayView.getLowerLeftCorner(), mNOverlayView.getUpperRightCorner());
				
				// dismiss progress dialog
				mGetTileThreadHandler.sendEmptyMessage(17);
			}
		}.start();
		
	}

	/**
	 * Restores the main menu and buttons that the download or selection modes hid.
	 */
	private void enableMainUIComponents() {
		
		Utils.setViewVisibility(owner, R.id.lowerMenu, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.trackButton, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.routeButton, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.settingsButton, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.searchButton, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.camera, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.distanceButton, View.VISIBLE);
		Utils.setViewVisibility(owner, R.id.chart_selector_button, View.VISIBLE);		  
	}
	
	public void disableMainUIComponents() {
		Utils.setViewVisibility(owner, R.id.trackButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.routeButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.settingsButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.settingsButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.searchButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.camera, View.GONE);
		Utils.setViewVisibility(owner, R.id.distanceButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.chart_selector_button, View.GONE);
		mNOverlayView.disableSightOverlay();
	}
	
	/**
	 * Writes the progress label of the download container; singleAppLayout must exist. For
	 * example, 5242880 of 10485760 bytes shows "5.00 / 10.00MB".
	 */
	public void setDownloadProgress(int progress, int max){
		
		TextView text = (TextView) singleAppLayout.findViewById(R.id.progressTextId);
		
		// -1: requesting, -2: installing, otherwise downloaded bytes / total bytes
		if (progress == -1) {
			
			text.setText(getContext().getString(R.string.singelapprequesting));
			
		} else if (progress == -2) {
			
			text.setText(getContext().getString(R.string.alert_installing));
		} else {
			
			text.setText(mPercentFormat.format((float)progress/1048576) + " / " 
					+ mPercentFormat.format((float)max/1048576) + "MB");
		}
	}
	
	private void showDownloadInstallTileInterface() {
		showDownloadInstallTileInterface(false);
	}
	/**
	 * Shows the progress row with an empty bar and wires the cancel button. For an update it also
	 * sets the basemap label to the requesting text and hides the basemap row.
	 */
	private void showDownloadInstallTileInterface(boolean isUpdate) {
		progressLL = (LinearLayout) singleAppLayout.findViewById(R.id.singleAppLL);
		progressLL.setVisibility(View.VISIBLE);
		if (singleAppPB != null) {
			singleAppPB.setProgressDrawable(singleAppProgressBarDrawable);
			singleAppPB.setVisibility(View.VISIBLE);
			singleAppPB.setProgress(0);
		}
		
		ImageButton cancelDownload = (ImageButton) singleAppLayout.findViewById(R.id.cancelDownload);
		cancelDownload.setOnClickListener(cancelDownloadListener);	
		
		if(isUpdate) {
			
			mBasemapTextView = (TextView) singleAppLayout.findViewById(R.id.downloadBarBM2TextView);
			
			mBasemapTextView.setText(R.string.singelapprequesting);
			
			LinearLayout singleAppBDLinearLayout = (LinearLayout) singleAppLayout.findViewById(R.id.mainDownloadBarBM2LinearLayout);
			
			if(singleAppBDLinearLayout != null)
				singleAppBDLinearLayout.setVisibility(LinearLayout.GONE);
		}
		
	}
	
	/**
	 * Hides the progress row, returns to normal mode, aborts all tile requests and notifies
	 * listeners of the change.
	 */
	private void hideDownloadInstallTileInterface() {
		singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(View.GONE);
		setNormalMode();
		stopGetTilesThread();
		broadcastChanges();
	}
	
	/**
	 * Asks before cancelling; on confirmation it logs a cancel event with code 4 ("Download
	 * canceled") and runs stop.
	 */
	private final OnClickListener cancelDownloadListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			new AlertDialog.Builder(getContext())
			.setTitle(null)
			.setMessage(R.string.stop_download)
			.setPositiveButton(R.string.ok,
					new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							logDownloadStoppedEvent(4);
							stop();
							dialog.dismiss();
						}
					})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
						
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					})
					.show();		
		}
		// Marks the single-app download as interrupted, hides the progress row, returns to normal
		// mode, aborts the tile requests and creates the first-start marker.
		private void stop() {
			SingleAppConstants.isInterrupted = true;
			singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(View.GONE);
			setNormalMode();
			stopGetTilesThread();
			firstStartChecks();
		}
	};

	/**
	 * Shows the progress UI, marks the user premium when an "npl" product is owned, and requests
	 * every tile type inside the overlay's selection. Any return code other than 12 hides the
	 * progress UI at once; the code goes back to the caller, which treats 22 as no map available.
	 */
	public int startGetTilesThread(){
		showDownloadInstallTileInterface();
		
		if (InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl")) {
			tilesService.setUserType(NavTileManager.userType.PREMIUM_USER);
		}
		
		int err = tilesService.requestAreaTiles(NavTile.TilesType.BOTH, this.mNOverlayView.getLowerLeftCorner(), this.mNOverlayView.getUpperRightCorner(), false);
		
		if (err != 12)
			hideDownloadInstallTileInterface();
		
		FlurryAgent.logEvent("Tiles - Time to complete manual download", true);
		
		return err;
	}
	
	/**
	 * Re-reads the tile manager from the application before checking for updates. The answer
	 * arrives in onUpdatesInfoReceived, which posts message 22, 23 or 24.
	 */
	public void startUpdateTilesThread() {
		showDownloadInstallTileInterface(true);
		
		tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		
		if (InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl")) {
			tilesService.setUserType(NavTileManager.userType.PREMIUM_USER);
		}
		
		tilesService.checkForUpdate(new NavGeoPoint(-847084f, 2666559f), NavTileManager.CheckingFor.UGD);
		FlurryAgent.logEvent("Tiles - Time to complete manual download", true);
	}
	
	/**
	 * Ends the timed analytics event, re-reads the tile manager, sets the interrupt flag and
	 * aborts every request it has.
	 */
	public void stopGetTilesThread() {
		FlurryAgent.endTimedEvent("Tiles - Time to complete manual download");

		tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		
		SingleAppConstants.isInterrupted = true;
		tilesService.abortAllRequests();
	}
	
	/**
	 * Created on the UI thread, so tile listener callbacks, broadcasts and background threads
	 * reach the views only through these message codes. Codes 7 to 10, the default case and the
	 * error paths open dialogs. Codes 1, 3 and 20 update progress, 15 and 17 finish work, and 21
	 * to 24 start downloads or report updates.
	 */
	protected final Handler mGetTileThreadHandler = new Handler() {
		public void handleMessage(Message msg) {
			
			switch (msg.what) {
			
			case 1:
				FlurryAgent.endTimedEvent("Tiles - Time to complete manual download");
				// Ends the download timer and switches the label to the installing text.
				setDownloadProgress(-2, 0);
				break;				
			case 2:
				String tileName = (String) msg.obj;
				installSingleTile(tileName);
				break;
			case 3:
				onReportProgress(msg.arg1, msg.arg2);
				break;
				
			case 20:
				onReportTileInstallProgress(msg.arg1);
				break;
			case 6:
				onSetMax(msg.arg1);
				break;
				
			case 7:
				
				logDownloadStoppedEvent(msg.what);
				
				createSingleAppDialog(R.string.alert_no_disk_space_title, R.string.alert_no_disk_space_message, true);
				break;
				
			case 8:
				
				logDownloadStoppedEvent(msg.what);				
				
				// Unless an "npl" product is owned, the purchase dialog is shown through the
				// listener at most twice; each visit under the limit increments the stored count
				// even when no listener is set. After that, the map-downloaded dialog appears
				// instead.
				int numberOfTimes = mPreferences.getInt(NAV_PLUS_INVITATION_SHOWN_TIMES, 0);
				boolean isNavPlusPurchased = InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl");
				if ( !isNavPlusPurchased && numberOfTimes < 2) {
					if (onSonarChartsRegionsHandlingListener != null) {				
						onSonarChartsRegionsHandlingListener.showPurchaseInvitationDialog();
						stopGetTilesThread();
						onDownloadSucceeded();
					}	
	    			numberOfTimes++;
	    			SharedPreferences.Editor editor = mPreferences.edit();
	    			editor.putInt( NAV_PLUS_INVITATION_SHOWN_TIMES , numberOfTimes);
	    			editor.commit();
				} else {
					createSingleAppDialog(R.string.singleappmapdownloadedtitle, R.string.singleappmapdownloadedmessage, true);
				}
				
				break;
				
			case 9:
				logDownloadStoppedEvent(msg.what);
				createSingleAppDialog(R.string.singleappnetworkerrortitle, R.string.singleappnetworkerrormessage, true);
				netErrorShown = true;
				break;				
			case 10:
				logDownloadStoppedEvent(msg.what);
				createSingleAppDialog(R.string.singleappnetworkerrortitle, R.string.singleappnetworkerrormessage, true);
				netErrorShown = true;
				break;				
			case 15:
				// Skips the redraw when the last automatic request returned 16, then forgets the
				// code. Any download or selection mode ends through onDownloadSucceeded.
				if(mNavTileRetValue != 16) {
					mNMapView.refreshMap();
				}
				mNavTileRetValue = -1;
				if (currentMode != MODE.NORMAL_MODE)
					onDownloadSucceeded();
				break;
				
			case 13:
				createSingleAppDialog(R.string.singleappmapdownloadedtitle, R.string.alert_limited_disk_space_message, false);
				break;
				
			case 16:
				// Shown by the uninstall thread and not cancelable, so it stays until message 17
				// dismisses it.
				mProgressDialog = ProgressDialog.show(getContext(), null, "Please wait...");
				mProgressDialog.setCancelable(false);
				break;
			case 17:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				mNMapView.refreshMap();
				onDownloadSucceeded();
				break;
			case 18:
				// Marks that tiles are being fetched automatically and redraws the map.
				SingleAppConstants.isAutoDownload = true;
				mNMapView.refreshMap();
				break;
				
			case 21:
				autoDownloadTiles();
				break;
				
			case 22:
				
				int updatesNumber = msg.arg1;
				int bytes = msg.arg2;
				
				showTilesUpdateMessage(updatesNumber, bytes);
				
				break;
				
			case 23:

				updatesNumber = msg.arg1;
				bytes = msg.arg2;

				showTilesUpdateMessage(updatesNumber, bytes, true);

				break;
				
			case 24:
				
				showTilesNoUpdateMessage();
				
				break;
			// Every unlisted code, including 5 from onErrorUpdate, counts as a network error.
			default:
				logDownloadStoppedEvent(msg.what);
				
				createSingleAppDialog(R.string.singleappnetworkerrortitle, R.string.singleappnetworkerrormessage, true);
				netErrorShown = true;
				break;
			}
		}
	};
	
	/**
	 * Only redraws the map; the tile name is not used.
	 */
	private void installSingleTile(String tileName) {
		mNMapView.refreshMap();
	}
	
	/**
	 * Handles the six local download broadcasts. Intents are ignored while the sight scale line is
	 * visible. Start, progress and recovery actions enter DOWNLOAD_INSTALL, the end action returns
	 * to normal, and an error unregisters this receiver.
	 */
	private final BroadcastReceiver resortsDownloadReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			
			
			
			if (intent == null || (scaleSightsLine != null && scaleSightsLine.getVisibility() == View.VISIBLE)) return;
			
			
			
			String action = intent.getAction();
			
			// Once the first-download flag is set in preferences, progress broadcasts no longer
			// force DOWNLOAD_INSTALL mode.
			boolean firstDone = mPreferences.getBoolean("FIRSTDOWNLOADSTARTED", false);
			
			if (action.equals("DOWNLOADFROMGREENBUTTON")) {
				setDownloadInstallMode();
			} else if (action.equals("ISREADYTODOWNLOAD")) {
				
				SharedPreferences.Editor editor = mPreferences.edit();
    			editor.putBoolean("pop up show shared preferences", true);
    			editor.commit();

				// Converts the byte size to megabytes with one decimal in the default locale; for
				// example 15728640 bytes gives "15.0", with a comma as separator in locales that
				// use one.
				double mBToDownloadFloat = intent.getDoubleExtra("size_byte", 0) / 1048576.0;
				
				Locale locale = Locale.getDefault();
				String strMBToDownload = String.format(locale, "%.1f", mBToDownloadFloat);
		    	
		    	AlertDialog.Builder builder = new AlertDialog.Builder(owner);
				AlertDialog alert = builder.create();
				alert.setTitle(R.string.ski_update_chart_title);
				alert.setMessage(owner.getString(R.string.ski_update_chart_text1) + strMBToDownload + owner.getString(R.string.ski_update_chart_text2));
				
				alert.setButton(AlertDialog.BUTTON_POSITIVE, owner.getString(R.string.singleappdownload), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The shared three-state object records the user's choice, action or
						// cancel, for the download service.
						DownloadService.ThreeStateObject.getIstance().setState(DownloadService.ThreeStateEnum.action);
						setDownloadInstallMode();
						dialog.dismiss();					
					}
				});
				alert.setButton(AlertDialog.BUTTON_NEGATIVE, owner.getString(R.string.not_now), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						DownloadService.ThreeStateObject.getIstance().setState(DownloadService.ThreeStateEnum.cancel);
						dialog.dismiss();
					}
				});
				ApplicationCommonCostants.SKI_CHART_ALERT_SHOWN = true;
				alert.show();
				
			} else if (action.equals("NAVDOWNLOADPROGRESS")) {
					
				if (!firstDone && currentMode != MODE.DOWNLOAD_INSTALL) {
					setDownloadInstallMode();
				}
				
				int progress = intent.getIntExtra("progress", 0);
				// Progress arrives as a percentage, so the bar is sent a maximum of 100 through
				// message 3.
				mGetTileThreadHandler.sendMessage(mGetTileThreadHandler.obtainMessage(3, progress, 100));
			} else if (action.equals("DOWNLOADENDED")) {
				
				mGetTileThreadHandler.sendEmptyMessage(1);
				setNormalMode();
				
			} else if(action.equals("RECOVERDOWNLOADAFTERERROR")) {
				
				setDownloadInstallMode();
			} else if (action.equals("DOWNLOADERROR")) {
				
				if(currentMode == MODE.DOWNLOAD_INSTALL) {
					AlertDialog.Builder builder = new AlertDialog.Builder(owner);
					AlertDialog alert = builder.create();
					alert.setTitle(R.string.skimapdownloadedtitle);
					alert.setMessage(owner.getString(R.string.skimapdownloadedmessage));
	
					alert.setButton(AlertDialog.BUTTON_NEGATIVE,  owner.getString(R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();						
						}
					});
					alert.show();
				}
				
				// The receiver removes itself after an error; registerSKIReceiver must run again
				// before further broadcasts arrive.
				chartDownloadStatus.unregisterReceiver(resortsDownloadReceiver);
				
				setNormalMode();
			}
		}
	};
	
	public void registerSKIReceiver() {
		chartDownloadStatus.registerReceiver(resortsDownloadReceiver, resortsIntentFilter);
	}
	
	public void unregisterSKIReceiver() {
		chartDownloadStatus.unregisterReceiver(resortsDownloadReceiver);
	}
	
	/**
	 * Connects NavTileManager events to the view, mostly by posting codes to
	 * mGetTileThreadHandler. setTileManager adds it and unsetTileManager removes it.
	 */
	private final NavTileManagerListener tileManagerListener = new NavTileManagerListener() {

    	private final String TAG = NavTileManagerListener.class.getSimpleName();
    	
    	@Override
    	public void onUpdatesInfoReceived(long updatesNum, long numBytes) {
    		// Counts are cast to int. Any updates post message 22, or 23 during a first premium
    		// download. Zero updates post 24 only during a first premium download; otherwise
    		// nothing happens.
    		if (updatesNum > 0) {
    			Message message = mGetTileThreadHandler.obtainMessage(22, (int)updatesNum, (int)numBytes);
    			
    			if(firstNPlusMapDownload) {
    				message.what = 23;
    			}
    			mGetTileThreadHandler.sendMessage(message);
    		}else if(firstNPlusMapDownload) {
    			mGetTileThreadHandler.sendMessage(mGetTileThreadHandler.obtainMessage(24, (int)updatesNum, (int)numBytes));
    		}
    	}
    	
    	@Override
		public void onStatusUpdate(int requestID, int statusCode) {
    		// Status codes 3 and 5 post message 8, code 7 posts message 1, and all others are
    		// ignored.
    		switch (statusCode) {
    		case 3:
    		case 5:
    			mGetTileThreadHandler.sendEmptyMessage(8);
    			break;
    		case 7:
    			mGetTileThreadHandler.sendEmptyMessage(1);
    			break;
    		default:
    			break;
    		}
		}

		@Override
		public void onProgressUpdate(int requestID, long downloadedBytes, long totalBytes) {
			// Progress is forwarded only while the service reports DOWNLOADING; byte counts are
			// cast to int for the message arguments.
			if (tilesService != null && tilesService.getStatus() == NavTileManager.Status.DOWNLOADING) {
				mGetTileThreadHandler.sendMessage(mGetTileThreadHandler.obtainMessage(3, (int)downloadedBytes, (int)totalBytes));
			}
		}

		@Override
		public void onInstallTilesUpdate(long installedTilesCount, int inStatus) {
			
			NavTileManager.Download_Manager_Install_Status javaInStatus = NavTileManager.Download_Manager_Install_Status.fromInteger(inStatus);
			
			switch (javaInStatus) {
			// Forces the next map draw before message 15 refreshes the map and leaves download
			// mode.
			case DM_FINISHED:
				mNMapView.setmForceDrawing(true);
				mGetTileThreadHandler.sendEmptyMessage(15);
				break;
			case DM_FINISHED_WITH_PENDING:
				
				// When installation finishes with work pending, T08 tiles for the visible area are
				// unloaded and no message is sent.
				NavGeoPoint bottomLeft = new NavGeoPoint(extents.getWest(), extents.getSouth());
				NavGeoPoint topRight = new NavGeoPoint(extents.getEast(), extents.getNorth());
				
				tilesService.unloadTiles(NavTile.TilesType.T08, bottomLeft, topRight);
				break;
			default:
				break;
			}
		}

		@Override
		public void onErrorUpdate(int requestID, int[] errorCodes) {
			// Every code in the array is handled. Codes 17 and 18 post message 9 and code 21 posts
			// 5, which the handler's default case treats as a network error. After the first 9,
			// netErrorShown suppresses the dialogs for the rest.
			for (int err : errorCodes){
				switch (err) {
				case 17:
				case 18:
					mGetTileThreadHandler.sendEmptyMessage(9);
					break;
				case 21:
					mGetTileThreadHandler.sendEmptyMessage(5);
					break;
				default:
					break;
				}
			}
		}		
	};
	
	/**
	 * Not cancelable; OK returns to normal mode and then offers the account dialog.
	 */
	private void showTilesNoUpdateMessage() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());
    	dialog.setMessage(R.string.no_updates_avilable_msg);
    	dialog.setCancelable(false);
    	dialog.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				
				setNormalMode();
				
				dialog.dismiss();
				
				showLoginDialogNPlusFirstDownload();
			
			}
		});
		
		dialog.show();
	}

	/**
	 * Starts the pending update on the tile service when it exists, enters DOWNLOAD_INSTALL and,
	 * for a first premium download, schedules the account dialog.
	 */
	public void startDownload() {
		if (tilesService != null ) {
			tilesService.update(true);
		}
		setDownloadInstallMode();
		if(this.firstNPlusMapDownload) {
			showLoginDialogNPlusFirstDownload();
		}
	}
	
	/**
	 * The update count, byte size and flag are not shown; the download starts immediately.
	 */
	private void showTilesUpdateMessage(int updatesNumber, int bytes, boolean firstNavPlusDownload) {
		startDownload();
	}
	private void showTilesUpdateMessage(int updatesNumber, int bytes) {
		showTilesUpdateMessage(updatesNumber, bytes, false);
	}

	/**
	 * Logs the cause of an interrupted download: code 4 as a cancel, 9 and 10 as network errors,
	 * anything else as generic. Nothing is logged once a network error dialog has been shown.
	 */
	private void logDownloadStoppedEvent(int eventCode) {
		
		
		
		if(!netErrorShown) {
			
			final String eventParam;
			
			switch (eventCode) {
			
			case 4:
				eventParam = "Download canceled";
				break;
			case 9:
			case 10:
				eventParam = "Generic network error";
				break;
			default:
				eventParam = "Generic error";
				break;
			}
			HashMap<String, String> event = new HashMap<String, String>(1);
			final String key = "Cause";
			event.put(key, eventParam);
			FlurryAgent.logEvent("Tiles - How many download interruptions", event);
		}
	}

	/**
	 * A title or message of -1 is left out. With interrupt, the download timer ends, and both OK
	 * and dismissing stop the tile requests and run onDownloadSucceeded. Failures to show the
	 * dialog are ignored. Nothing happens at all while netErrorShown is set.
	 */
	public void createSingleAppDialog(final int title, final int message, final boolean interrupt) {
		
		
		
		if(!netErrorShown) {
		if (interrupt) {
			FlurryAgent.endTimedEvent("Tiles - Time to complete manual download");
		}
		AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
		if (title != -1)
			alert.setTitle(getContext().getString(title));
		if (message != -1)
			alert.setMessage(getContext().getString(message));
		alert.setPositiveButton(getContext().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog,
							int whichButton) {
						if (interrupt) {
							stopGetTilesThread();
							onDownloadSucceeded();
						}
						dialog.cancel();
					}
				});
		
		alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				if (interrupt) {
					stopGetTilesThread();
					onDownloadSucceeded();
				}
				
			}
		});
		
		try {
			alert.show();
		} catch (Exception e) {}
	}
	}
	
	
	/**
	 * Also runs after failed or cancelled downloads: returns to normal mode, makes sure the
	 * first-start marker exists and broadcasts the change.
	 */
	protected void onDownloadSucceeded() {
		setNormalMode();
		
		firstStartChecks();
		
		broadcastChanges();
	}
	
	/**
	 * Creates the empty marker file once; failures to create it are ignored.
	 */
	private void firstStartChecks() {
		File startMarker = new File(ApplicationCommonPaths.firstStartMarkerPath);
		
		if (!startMarker.exists())
			try {
				startMarker.createNewFile();
			} catch (Exception e) {}
	}
	
	/**
	 * Sets the maximum before the progress value so the bar scales it correctly. setNormalMode
	 * passes (0, 0), which resets the bar and sets the label to "0.00 / 0.00MB".
	 */
	protected void onReportProgress(int progress, int max) {
		if (singleAppPB != null) {
			singleAppPB.setMax(max);
			singleAppPB.setProgress(progress);
		}
		
		setDownloadProgress(progress, max);
	}
	
	protected void onReportTileInstallProgress(int progress) {
		if (singleAppPB != null)
			singleAppPB.setProgress(progress);
	}
	
	/**
	 * Message 6 reaches only this method, which does nothing here.
	 */
	protected void onSetMax(int progress) {
		
	}

	public void setOwner(Activity mainactiv) {
		this.owner = mainactiv;
	}
	
	@Override
	public void finalize() {
		try {
			super.finalize();
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}
	
	public void updateRoute() {
		if (mNOverlayView != null) {
			mNOverlayView.updateRoutes();
		}
	}
	/**
	 * Acts only when the bounds changed. It resets the gesture pivot to the new center, gives the
	 * map, overlay and wind view the full bounds, and re-lays the OSM layer when it is on.
	 */
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (changed) {
			centerTransformX = (r - l) / 2f;
			centerTransformY = (b - t) / 2f;
			if (mNMapView != null) {
				mNMapView.layout(l, t, r, b);
			}
			if (mNOverlayView != null) {
				mNOverlayView.layout(l, t, r, b);
			}
			if (winds != null) {
				winds.layout(l, t, r, b);
			}
			if (openStreetMapEnabled) {
				setOpenStreetMaps();
			}
		}	
	}
	/**
	 * setMapView must have run first, since the wind view is passed straight to mNMapView. Tapping
	 * the sight overlay asks the overlay for quick info near either the map center or the sight
	 * marker.
	 */
	public void setObject(NOverlayView overlay, WindViewController windView, SightOverlay sightOverlay) {
		this.mNOverlayView = overlay;
		mNOverlayView.setRouteEditor(mEditRouteController);
        if (isHdOnTablet) {
        	mNOverlayView.addChangeWPListener((NOverlayView.OnChangedTargetWPListener) routeDetailsController);
        }
        
		this.winds = windView;
		mNMapView.setWinds(windView);
		
		mSightOverlay = sightOverlay;
		if (mSightOverlay != null) {
			mSightOverlay.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mNOverlayView != null) {
						int x = 0, y = 0;
						// Radius of 40 screen pixels expressed in map units: map width over
						// maxSide times 40. For example, a width of 20000 over a maxSide of 1000
						// gives 800.
						final int radius = (int) ((((float) (extents.getEast() - extents.getWest())) / (float)extents.maxSide) * 40);
						Point xyPoint = new Point();
						switch (mSightOverlay.getSightMode()) {
						case SIGHT_ON_CENTER:
							x = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
							y = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
							break;
						case SIGHT_ON_FINGER:
							int[] xyLocation = new int[2];
							DisplayMetrics dm = new DisplayMetrics();
							
							int topOffset = 0;
							
						    
							// The window-to-view offset is the screen height minus this view's
							// measured height. It stays 0 when the window manager or display is
							// unavailable.
							if(owner != null && owner.getWindowManager() != null && owner.getWindowManager().getDefaultDisplay() != null) {
								owner.getWindowManager().getDefaultDisplay().getMetrics(dm);
								
								if(dm != null)
									topOffset = dm.heightPixels -  getMeasuredHeight();
							}					    
						    
							// The marker's window position, shifted up by that offset, gives view
							// pixels; xyToMM then turns them into map units.
							mSightOverlay.findViewById(R.id.quickInfoCoordinates).getLocationInWindow(xyLocation);
							xyPoint = new Point(xyLocation[0], xyLocation[1] - topOffset);
		
							
								final Point mmPoint = new Point();
								extents.xyToMM(xyPoint, mmPoint);
								x = mmPoint.x;
								y = mmPoint.y;
		
							break;
						default:
							throw new IllegalStateException();
						}
						
						// Quick info is skipped with a toast while the basemap downloader is busy.
						// Otherwise the downloader's mutex is held around the query, and released
						// in the finally block even when the query throws.
						if (!BrinotorApplication.getNavBasemapsDownloader().isModuleBusy()) {
							
							
							try {
								// SYNC start
								BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().acquire();
								mNOverlayView.doGCQuickInfoWithCoords(extents, xyPoint, x, y, radius);
								
							} catch (Exception e) {
								
							} finally {
								// SYNC end
								BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().release();								
							}
							
						} else {
							
							Toast.makeText(owner, R.string.basemap_progress_bar_text, Toast.LENGTH_LONG).show();
						}						
					}
				}
			});
		}
	}
	/**
	 * Detaches the OSM layer, makes the chart opaque again and hides the logo. Resetting osmFactor
	 * to 1 restores the normal zoom-out limit.
	 */
	public void removeOSMView() {
		osmFactor = 1;
		if (openStreetMapEnabled) {
			mOsmgv.removeView(mOsmv);
			this.removeView(mOsmgv);
			mNMapView.setTransparent(false);
			openStreetMapEnabled = false;
			lastPosition = -1;
			((Activity) getContext()).findViewById(R.id.googleLogo).setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * osmFactor 2 halves the zoom-out limit in updateMultiTouchScale. On first enable, when the
	 * map is coarser than half the maximum meters per pixel, it first zooms in one step with the
	 * map hidden. The layer then goes at index 0, under the now transparent chart. Position 6
	 * selects one tile renderer and logo, position 5 the other, and any other position keeps the
	 * current renderer.
	 */
	public void enableOSMView(int position) {
		osmFactor = 2;
		if (mOsmv == null) {
			mOsmgv = new OpenStreetMapsVG(getContext());
			mOsmv = mOsmgv.getView();
			mOsmvController = mOsmgv.getController();
			mOsmv.setMultiTouchControls(false);
		}
		if (!openStreetMapEnabled) {
			lastPosition = position;
			if (extents.metersPerPixel > (extents.getMaxMpu() / 2)) {
				mNMapView.setVisibility(View.INVISIBLE);
				mNMapView.zoomUp();
				setOpenStreetMaps();
			}
			mNMapView.setTransparent(true);
			mOsmgv.addView(mOsmv, 0);
			addView(mOsmgv, 0);
			mNMapView.setVisibility(View.VISIBLE);
		} else if (position != lastPosition) {
			lastPosition = position;
		}
		openStreetMapEnabled = true;
		mNMapView.setTransparent(true);
		setOpenStreetMaps();
		ImageView logo = (ImageView) ((Activity) getContext()).findViewById(R.id.googleLogo);
		if (position == 6) {
			logo.setImageDrawable(getResources().getDrawable(R.drawable.osmlogo));
			mOsmv.setRenderer(OpenStreetMapRendererFactory.BRINOTOR);
		} else if (position == 5) {
			logo.setImageDrawable(getResources().getDrawable(R.drawable.binglogo));
			mOsmv.setRenderer(OpenStreetMapRendererFactory.NAVIONICSBING);
		}
		logo.setVisibility(View.VISIBLE);
	}
	public boolean isOSMEnalbed() {
		return openStreetMapEnabled;
	}
	public boolean isOSMEnalbed(int position) {
		return (openStreetMapEnabled && position == lastPosition);
	}
	/**
	 * Sizes the OSM group as a maxSide square centered in the view and centers OSM on the chart's
	 * center. It then picks the deepest OSM zoom whose span still covers the chart span, and
	 * scales the view up by the leftover ratio so both match. Spans are in millionths of a degree.
	 */
	public void setOpenStreetMaps() {
		//SET SIZE
		final int l = (getWidth() - extents.maxSide) / 2; 
		final int t = (getHeight() - extents.maxSide) / 2;
		final int r = (getWidth() - extents.maxSide) / 2 + extents.maxSide;
		final int b = (getHeight() - extents.maxSide) / 2 + extents.maxSide;
		if (mOsmgv != null) {
			mOsmgv.layout(l, t, r, b);
			mOsmv.layout(0, 0, mOsmgv.getWidth(), mOsmgv.getHeight());
		}
		//SET CENTER
		int centerX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
		int centerY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
		Location southWest = NavManager.mMtoLatLong(new Point(extents.getWest(), extents.getSouth()));
		Location northEast = NavManager.mMtoLatLong(new Point(extents.getEast(), extents.getNorth()));
		Location location = NavManager.mMtoLatLong(new Point(centerX, centerY));
		if (mOsmvController != null) { 
			mOsmvController.setCenter(new GeoPoint((int) Math.round(location.getLatitude() * 1E6), 
		    		(int) Math.round(location.getLongitude() * 1E6)));
		}
	    double latN  = northEast.getLatitude();
	    double latS  = southWest.getLatitude();
	    int spanLat;
	    int spanLon;
	    // This branch gives the same value as latN - latS, since |latS| + latN equals it when latS
	    // is negative.
	    if (latS < 0 && latN > 0)  {
	    	spanLat = (int) ((Math.abs(latS) + latN) * 1E6);
		} else {
	    	spanLat = (int) ((latN - latS) * 1E6); 
	    }
		double lonE  = northEast.getLongitude();
		double lonW  = southWest.getLongitude();
		// A west edge east of the east edge means the area crosses the antimeridian. For example,
		// west 179 and east -179 give 360 - 179 - 179 = 2 degrees, or 2,000,000.
		if (lonE < 0 && lonW > 0) {
			spanLon = (int) ((360.0 + lonE - lonW) * 1E6);
		} else {
		    spanLon = (int) ((lonE - lonW) * 1E6);
		}
		scale = 200.0f;
		prevScale = 200.0f;
		int zoom = 2;
		// increase the zoom until the OSM view span fits the map span
	    while (scale > 1) {
	    	prevScale = scale;
	    	zoom++;
	    	mOsmvController.setZoom(zoom);
	    	if (zoom > 18) break;
	    	int realSpanLat = mOsmv.getLatitudeSpanE6();
	    	scale = (((float) realSpanLat) / spanLat);
	    	int realSpanLon = mOsmv.getLongitudeSpanE6();
			float scale2 = (((float) realSpanLon) / spanLon);
			if (scale2 > scale) {
				scale = scale2;
			}
	    }
	    zoom--;
	    scale = prevScale;
	    if (mOsmvController != null) {
			mOsmvController.setZoom(zoom);
			mOsmvController.setCenter(new GeoPoint((int) Math.round(location.getLatitude() * 1E6), 
		    	(int) Math.round(location.getLongitude() * 1E6)));
		}
		// A zero-length animation with fillAfter keeps the scale applied about the view center
		// until the next call.
		ScaleAnimation scaleAnimation = new ScaleAnimation(scale, scale, scale, scale,
		           Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		scaleAnimation.setDuration(0);
		scaleAnimation.setFillAfter(true);
		if (mOsmv != null) {
			mOsmv.startAnimation(scaleAnimation);
		}
	}
	public WindViewController getWinds(){
		return winds;
	}
	public OpenStreetMapView getOSMView() {
		return mOsmv;
	}
	
	/**
	 * Doubles the scale over 500 ms in 50 ms ticks. With auto-center on and a GPS fix, the scroll
	 * also moves the GPS point to the center, with the pixel offset converted by mapSize over
	 * maxSide and doubled with the scale. The auto-center animation is stopped through
	 * cancelEnding; otherwise the running animation is cancelled. Tiles are requested afterwards.
	 */
	public void zoomUp() {
		NLocationManager loc = null;
		try {
			loc = NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		float offsetX = 0, offsetY = 0;
		
		Location lastLocation = loc != null ? loc.getLastGpsLocation() : null;
		
		if (lastLocation != null && loc.isEnabled() && loc.isAutoCenter()) {
			
			Point center = NavManager.latLongToMm(lastLocation);
			int centerX = center.x;
			int centerY = center.y;
			
			// Pixel distance between the current west and north edges and those of a map centered
			// on the GPS point, at the current meters per pixel.
			int offX = (int) ((extents.getWest() - (centerX - (extents.mapSize * extents.metersPerPixel / 2))) / extents.metersPerPixel);
			int offY = -(int) ((extents.getNorth() - (centerY + (extents.mapSize * extents.metersPerPixel / 2))) / extents.metersPerPixel);
			
			offsetX = offX / (((float) extents.mapSize / (float) extents.maxSide));
			offsetY = offY / (((float) extents.mapSize / (float) extents.maxSide));
			
			if (cdt != null) {
				((MapCountDownTimer) cdt).cancelEnding();
			}
		} else if (cdt != null) cdt.cancel();
		ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale, (float) multiTouchScale * 2,//target
				(float) multiTouchScale * 2 * offsetX, (float) multiTouchScale * 2 * offsetY);//scroll
		cdt = new MapCountDownTimer(500L, 50, zu);
		((MapCountDownTimer) cdt).startMapCountDownTimer();
		autoDownloadTiles();
	}
	/**
	 * Commits the gesture in progress. It cancels a pending invitation, hands scroll, scale,
	 * pivot, OSM factor and azimuth to NMapView, and folds the gesture into pushed and
	 * prevScaleToAdd. It then zeroes the partial state and moves the pivot back to the center. It
	 * also schedules the user-content refresh, requests tiles, re-lays OSM, handles invitations
	 * and fires S57 enter or exit events.
	 */
	public void endAnimation() {
		
		if ( mInvitationTimerTask != null) {
			mInvitationTimerTask.cancel();
			mInvitationTimerTask = null;
		}
		
		if (mOsmgv != null) {
			mOsmgv.setMatrix(null);
		}
		mPinch.setMultiTouch(false);
		
		doUgcUpdate();
		
		mNMapView.setMultiTouchValuesWithOsm(scrollPartialX, 
				scrollPartialY, (float) multiTouchScale, centerTransformX, centerTransformY, osmFactor, globalAzimuth);
		
		pushed.postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY, 
				(float) (centerTransformX + scrollPartialX), (float) (centerTransformY + scrollPartialY)));
		// Accumulates finished gesture scales; for example two 2x steps give 4, which
		// updateMultiTouchScale then checks against the zoom limits.
		prevScaleToAdd *= multiTouchScale;
		multiTouchScale = 1;
		
		scrollPartialY = 0;
		scrollPartialX = 0;
		
		autoDownloadTiles();
		
		centerTransformX = getWidth() / 2f;
		centerTransformY = getHeight() / 2f;
		mNOverlayView.resetScroll();
		if (winds !=null) {
			winds.resetScroll();
		}
		mNMapView.setTouched(false);
		if (openStreetMapEnabled) {
			setOpenStreetMaps();
		}
		mNOverlayView.animationGoing = false; 
		
		
		if(owner != null ){
			int visible = owner.findViewById(R.id.camera).getVisibility();
			if(visible == View.VISIBLE){
				invitationHandling();
			}
		}
		
		// mIsInsideS57 must be set first by initS57Detector. Each change in isInsideS57 between
		// commits fires exactly one exit or enter callback.
		if (mIsInsideS57 && !isInsideS57()) {
			mIsInsideS57 = false;
			onExitingS57Area();
		}
		
		if (!mIsInsideS57 && isInsideS57()) {
			mIsInsideS57 = true;
			onEnteringS57Area();
		}
		
	}
	
	/**
	 * Animates a 2x zoom that brings the tapped point toward the center, unless the result would
	 * go below 0.74 meters per pixel. For example, 1.2 meters per pixel at scale 1 gives 0.6, so
	 * the tap is ignored. On a 480-wide view, a tap at x 300 is 60 px right of center and scrolls
	 * by -120.
	 */
	protected void zoomAtPoint(int x, int y) {
		float currentMPU = (float) extents.metersPerPixel;
		float target = (float) multiTouchScale * 2;
		float zoomLimit = currentMPU / target;
		if (!(zoomLimit < 0.74)) {
			int viewCenterX = getWidth() / 2;
			int viewCenterY = getHeight() / 2;
			float offX = x - viewCenterX;
			float offY = y - viewCenterY;
			if (cdt != null) {
				cdt.cancel();
			}
			ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale, (float) multiTouchScale * 2,
					(float) -(offX * multiTouchScale * 2), (float) -(offY * multiTouchScale * 2));
			cdt = new MapCountDownTimer(500L, 50, zu);
			((MapCountDownTimer) cdt).startMapCountDownTimer();
			autoDownloadTiles();
		}
	}
	
	/**
	 * Drives one timed zoom or pan. MapCountDownTimer sets count to the tick number from 1 to 10
	 * before each run, and the scale is interpolated linearly from base to target by count / 10.
	 * The scroll is applied in tenths, covering only the ticks since the previous run. For
	 * example, scrollX 100 with count moving from 3 to 5 adds 20.
	 */
	public class ZoomRunnable implements Runnable {
		private float base;
		private float scrollX = 0;
		private float scrollY = 0;
		private float target;
		private int count = 1;
		private int lastCount = 0;
		private boolean cancel = false;
		public ZoomRunnable(float baseValue, float target, float scrollX, float scrollY) {
			this.base = baseValue;
			this.scrollX = scrollX;
			this.scrollY = scrollY;
			this.target = target;
		}
		public void run() {
			// Counts above the 10 steps are logged and change nothing.
			if (count > 10) {
				Log.e("CRITICAL ERROR", "RETURNING " + count);
			} else {
				float sX = 0, sY = 0;
				final int steps = 10;
				for (int i = lastCount; i < count; i++) {
					if (cancel) break;
					sX += scrollX / steps;
					sY += scrollY / steps;
				}
				float destCenterX = sX + (getWidth() / 2);
				float destCenterY = sY + (getHeight() /2);
				// Rotates the destination about the view center by the compass azimuth, so the pan
				// follows the rotated map.
				if (globalAzimuth != 0) {
					// rotate the destination around the view center by the compass azimuth
					float angle2 = (float) Math.toRadians(globalAzimuth);
					float anglecenterX = destCenterX;
					float anglecenterY = destCenterY;
					float centerTX = getWidth() / 2;
					float centerTY = getHeight() / 2;
					 	destCenterX = (int) (FloatMath.cos(angle2) * (anglecenterX - centerTX) - FloatMath.sin(angle2) * (anglecenterY - centerTY) + centerTX);
					 	destCenterY = (int) (FloatMath.sin(angle2) * (anglecenterX - centerTX) + FloatMath.cos(angle2) * (anglecenterY - centerTY) + centerTY);
				}
				setPartialIncrementForTransformation(destCenterX - (getWidth() / 2), destCenterY - (getHeight() / 2), 
						base + ((target - base) * ((float) count / (float) steps)));
				invalidate();
				mNMapView.setTouched(true);
				lastCount = count;
			}
		}
		/**
		 * Stops further scroll steps; the scale keeps interpolating to the target.
		 */
		public void cancel() {
			cancel = true;
		}
		public void end() {
			endAnimation();
		}
		public void setCount(int value) {
			this.count = value;
		}	
	}
	/**
	 * 1 normally and 2 while the OSM layer is on; updateMultiTouchScale divides the maximum meters
	 * per pixel by it.
	 */
	private int osmFactor = 1;
	
	/**
	 * Halves the scale over 500 ms without scrolling, cancelling any running animation first.
	 */
	public void zoomDown() {
		if (cdt != null) {
			cdt.cancel();
		}
		ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale, (float) multiTouchScale / 2, 0, 0);
		cdt = new MapCountDownTimer(500L, 50, zu);
		((MapCountDownTimer) cdt).startMapCountDownTimer();
		autoDownloadTiles();
	}	
	/**
	 * Zoom buttons first release route-console auto-center, then zoom, and log a playback or
	 * home-screen analytics event.
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.zoomup:
			disableRouteInConsoleOnControll();
			zoomUp();
			if (isPlayback) {
				FlurryAgent.logEvent("63. Playback - Plus button pressed");
			} else {
				FlurryAgent.logEvent("Home Screen - plus button pressed");
			}
			break;
		case R.id.zoomdown:
			disableRouteInConsoleOnControll();
			zoomDown();
			if (isPlayback) {
				FlurryAgent.logEvent("64. Playback - Minus button pressed");
			} else {
				FlurryAgent.logEvent("Home Screen - minus button pressed");
			}
			break;
		}
	}
	/**
	 * Resets the sight overlay before zooming about the tap.
	 */
	public boolean onDoubleTap(MotionEvent e) {
		mSightOverlay.reset();
		zoomAtPoint((int)e.getX(), (int)e.getY());
		
		return true;
	}
	
	public boolean onDoubleTapEvent(MotionEvent e) {
		
		return true;
	}
	
	public boolean onSingleTapConfirmed(MotionEvent e) {
		
		return true;
	}
	
	/**
	 * Saves the map bounds at the start of a gesture and returns false so the detector keeps
	 * processing the sequence.
	 */
	public boolean onDown(MotionEvent event) {
		mNMapView.saveBounds();
		mNMapView.setTouched(true);
		return false;
	}
	
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	public void onLongPress(MotionEvent e) {

	}
	
	
	/**
	 * While the route console is shown, any manual map control turns off auto-center and the
	 * compass and unchecks the location button. Errors from the location manager are only printed.
	 */
	private void disableRouteInConsoleOnControll() {
		if(routeInConsole){
			try {
				NLocationManager loc = NLocationManager.getInstance();
				if (loc.isEnabled() && loc.isAutoCenter()) {
					unregisterCompass();
					loc.setAutoCenter(false);
					locationButton.setChecked(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Ignored while the overlay is dragging one of its views. GestureDetector reports the previous
	 * position minus the current one, so the values are negated to move the map with the finger.
	 */
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		if(mNOverlayView.movingView == null) {				
		
			disableRouteInConsoleOnControll();
			if (cdt != null) {
				cdt.cancel();
			}
	
			if(isPlayback){
				FlurryAgent.logEvent("65. Playback - Pan on the map");
			} else {
				FlurryAgent.logEvent(FLURRY_PAN_MAP);
			}
			
			scrollX = (int) -distanceX;
			scrollY = (int) -distanceY;
			
			setPartialIncrementForTransformation(scrollX, scrollY, (float) multiTouchScale);
		}
		return true;
	}
	
	public void onShowPress(MotionEvent e) {}
	
	public boolean onSingleTapUp(MotionEvent e) {return false;}
	
	/**
	 * The argument is not consulted; static transformations are always enabled.
	 */
	public void toogleStaticTransformation(boolean toogle) {
		setStaticTransformationsEnabled(true);
	}
	
	/**
	 * Checks the combined scale, gesture times prevScaleToAdd. Zooming in is refused when meters
	 * per pixel would fall below minMPP, and zooming out when twice the result would exceed the
	 * maximum divided by osmFactor. A refusal resets prevScaleToAdd to 1. For example, 1.0 meters
	 * per pixel at combined 1.5 gives 0.67 < 0.74, which is refused, and 1000 at 0.4 gives 5000 >
	 * 4000, which is also refused.
	 */
	protected boolean updateMultiTouchScale(float tmpMultiTouchScale) {
		boolean allowed = true;
		if (tmpMultiTouchScale * prevScaleToAdd != 1) {
			if (tmpMultiTouchScale * prevScaleToAdd > 1) {
				if ((extents.metersPerPixel / (tmpMultiTouchScale * prevScaleToAdd)) < minMPP) {
					prevScaleToAdd = 1;
					allowed = false;
				}
			} else if ((tmpMultiTouchScale * prevScaleToAdd) < 1) {
				if ((extents.metersPerPixel / (tmpMultiTouchScale * prevScaleToAdd)) * 2 > (extents.getMaxMpu()/osmFactor)) {
					prevScaleToAdd = 1;
					allowed = false;
				}
			}
		}
		return allowed;
	}	
	
	
	/**
	 * Always returns true except in wind-bar mode 1. A touch cancels the pending invitation and,
	 * with one pointer, also goes to the sight overlay. The overlay sees the event first. With one
	 * pointer the gesture detector handles it and ACTION_UP commits the gesture. With two pointers
	 * the pinch sets scale and pan.
	 */
	public boolean onTouchEvent(MotionEvent event) {

		if ( mInvitationTimerTask != null) {
			mInvitationTimerTask.cancel();
			mInvitationTimerTask = null;
		}				
		
		mPinch.setCurrentMotionEvent(event);
		int pointNumber = mPinch.getPointerCount();
		
		boolean isSightOverlayEnabled = true;
		
		boolean skiRouteNotActive = true;

		// The sight overlay gets only single-pointer events, and only on the main screen with no
		// balloon shown; a second finger resets it.
		if (mSightOverlay != null && !mNOverlayView.isBallonVisible() && mNOverlayView.isMainScreen() && isSightOverlayEnabled && skiRouteNotActive) {
			if (pointNumber == 1) {
				mSightOverlay.onTouch(event);
			} else {
				mSightOverlay.reset();
			}
		}
		// Returns false so the event is not consumed by the map while the wind bar is in that
		// mode.
		if (mBarController!=null && mBarController.getMode()== 1) {
			return false;
		}
		PointF point1 = null, point2 = null;
		PointF[] mP = mPinch.setPinchPoint();
		if (mP != null && mP.length > 1) {
			point1 = mP[0];
			point2 = mP[1];
		} 
		
		mNMapView.setTouched(true);
		
		if(mNOverlayView.dispatchTouchEvent(event)) {
		
		} else {		
			// An overlay that does not consume the lifted finger still leaves the map untouched.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				mNMapView.setTouched(false);								
			}	
							
		}
		
		// When a pinch has been active, the detector is bypassed, so lifting a finger after a
		// pinch goes straight to the commit below.
		if (point2 == null && (mPinch.getMultiTouch() || !detector.onTouchEvent(event))) {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				prevDist = 0;
				if (mOsmv != null) {
					mOsmv.isPinching(false);
				}
				endAnimation();			
				
				//stop location button
				try {
					NLocationManager loc = NLocationManager.getInstance();
					if (loc.isEnabled() && loc.isAutoCenter()) {
						Point gps = loc.getLastGpsPoint();
						extents.MMToXy(gps, tmpPoint);
						int diffX = getWidth() / 2 - tmpPoint.x;
						int diffY = getHeight() / 2 - tmpPoint.y;
						// Auto-center is released once the GPS point ends more than 50 px from the
						// center on either axis after the gesture.
						if (Math.abs(diffX) > 50 || Math.abs(diffY) > 50) {
							loc.setAutoCenter(false);
							resetLocationButton();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (point2 != null) {
			disableRouteInConsoleOnControll();
			mNMapView.setTouched(true);
	        mPinch.setMultiTouch(true);
	        double differenceInX = point1.x - point2.x;
	        double differenceInY = point1.y - point2.y;
	        double distance = Math.sqrt((differenceInX * differenceInX) + (differenceInY * differenceInY));
	        // The first two-finger event only records the baseline distance, the current scale and
	        // the pivot at the finger midpoint.
	        if (prevDist == 0) {
            	prevDist = distance;
            	prevScaleToAdd = multiTouchScale;
            	centerTransformX = (point2.x + point1.x) / 2;
            	centerTransformY = (point2.y + point1.y) / 2;
        	} else {
        		if (cdt != null) {
        			cdt.cancel();
        		}
        		
        		float tmpMultiTouchScale;

        		float incX = 0;
        		float incY = 0;
        		// The midpoint shift since the last event pans the map; on the first increment
        		// middleTouch.x is still 0, so no pan is applied.
        		if (middleTouch.x != 0) {
	            	incX = (point2.x + point1.x) / 2 - middleTouch.x;
	            	incY = (point2.y + point1.y) / 2 - middleTouch.y;
        		}
        		// Scale is the ratio to the starting finger distance, so 200 px growing to 300 px
        		// gives 1.5. The scale recorded at pinch start multiplies only the first
        		// increment, because prevScaleToAdd is then set to 1.
        		tmpMultiTouchScale = ((float) (distance / prevDist)) * (float) prevScaleToAdd;
        		prevScaleToAdd = 1;
        		
        		setPartialIncrementForTransformation(incX, incY, tmpMultiTouchScale);
        		if (mOsmv != null) {
        			mOsmv.isPinching(true);
        		}
        		this.invalidate();   		
        	}
	        middleTouch.x = (point2.x + point1.x) / 2;
            middleTouch.y = (point2.y + point1.y) / 2;
		}
		
		return true;
		}
	
	/**
	 * Turns off the compass and unchecks both location buttons.
	 */
	public void resetLocationButton(){
		unregisterCompass();
		locationButton.setChecked(false);
		if(sightLocationButton != null) sightLocationButton.setChecked(false);
	}
	
	
	@SuppressLint("NewApi")
	protected void setPartialIncrementForTransformation(float incX, float incY, float scaleInc) {
		mNOverlayView.animationGoing = true;
		if(updateMultiTouchScale(scaleInc)){
			multiTouchScale = scaleInc;
		}
		float[] realScroll = mNMapView.getRealScroll(scrollPartialX + incX, scrollPartialY + incY, (float) multiTouchScale);
		// Adds only the change from the previous partial scroll, so the total stays correct when
		// getRealScroll bounds the requested value.
		scrollTranslX += realScroll[0] - scrollPartialX;
		scrollTranslY += realScroll[1] - scrollPartialY;
		scrollPartialX = realScroll[0];
		scrollPartialY = realScroll[1];
		
		if (displyManager == null) {
			displyManager = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		}
		
		int height = displyManager.getHeight();
		int diff = height - getHeight();
		Matrix rotation = new Matrix();
		rotation.setRotate(globalAzimuth, mNMapView.getWidth() / 2, mNMapView.getHeight() / 2 + diff);
		
		
		if (mOsmgv != null) {
			mOsmgv.setMatrix(getTranslationMatrix(-centerTransformX, -(centerTransformY + diff), 
					(float) (centerTransformX + scrollPartialX), 
					(float) (centerTransformY + scrollPartialY + diff)));
			mOsmgv.getMatrix().preConcat(rotation);
		}
		
		
		Matrix matrix = new Matrix();
		matrix.set(pushed);
		matrix.postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY, 
				(float) (centerTransformX + scrollPartialX), (float) (centerTransformY + scrollPartialY)));
		mNOverlayView.multiTouchEvent(scrollPartialX, scrollPartialY, multiTouchScale, centerTransformX, centerTransformY, matrix);
		mNMapView.invalidate();
		
	}
	/**
	 * Drops every gesture value, moves the pivot back to the center and rebuilds pushed holding
	 * only the current compass rotation.
	 */
	public void resetMultiTouchOffset() {
		scrollX = 0;
		scrollY = 0;
		prevDist = 0;
		scrollTranslX = 0;
		scrollTranslY = 0;
		
		middleTouch.x = 0;
    	middleTouch.y = 0;
  	
		
		multiTouchScale = 1;
		partialMultiScale = 1;
		prevScaleToAdd = 1;
		tmpMultiTouchScale = 1;
		
		
		centerTransformX = getWidth() / 2f;
		centerTransformY = getHeight() / 2f;
		

		pushed = new Matrix();
		pushed.setRotate(globalAzimuth, getWidth() / 2, getHeight() / 2);
		
	}
	
	
	/**
	 * Each call restarts a 2 s delay, so a burst of gestures causes one user-content refresh.
	 */
	protected void doUgcUpdate() {
		mHandler.removeCallbacks(doUgcUpdate);
		mHandler.postDelayed(doUgcUpdate, 2000);
	}
	
	public void setIsPlayback(boolean pb) {
		isPlayback = pb;
	}
	
	public void setCenter(Point point, boolean zoomed) {
		setCenter(point, zoomed, false);
	}
	
	public boolean checkifShouldZoom(Point point) {
		return true;
	}
	
	/**
	 * Jumps to the point at the given zoom and turns off auto-center and the compass; failures to
	 * reach the location manager or button are only printed.
	 */
	public void setCenter(Point point, float metersPerPixel) {
		NLocationManager loc = null;
		try {
			loc = NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {
			loc.setAutoCenter(false);

			locationButton.setChecked(false);
			unregisterCompass();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mNMapView.setTouched(false);
		MapInfos tmpex = mNMapView.getTmpExtents();
		mNMapView.setCenterZoomed(point, metersPerPixel);
		mNOverlayView.resetCenter(false, null, tmpex);
		if (openStreetMapEnabled) {
			this.setOpenStreetMaps();
		}
	}
	
	public void setCenter(Point point, boolean zoomed, boolean force) {
		setCenter(point, zoomed, force, false);
	}
	
	/**
	 * Does nothing while the route console is shown. Without zoomed it pans with a 500 ms
	 * animation, or 200 ms when faster is set. During auto-center a running animation is not
	 * interrupted, and moves under 5 px on both axes are skipped; for example, 3 and -2 px are
	 * skipped. With zoomed it jumps there and turns off auto-center and the compass.
	 */
	public void setCenter(Point point, boolean zoomed, boolean force, boolean faster) {
		if (!routeInConsole) {
			NLocationManager loc = null;
			try {
				loc = NLocationManager.getInstance();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			AnimationSet as = null;
			if (!zoomed) {
				if (cdt != null) {
					if (loc != null && loc.isAutoCenter()) {
						if (!((MapCountDownTimer) cdt).ended) {
							return;
						} else {
							((MapCountDownTimer) cdt).cancelEnding();
						}
					} else {
						((MapCountDownTimer) cdt).cancelEnding();
					}
				}
				int offsetX = 0;
				int offsetY = 0;
				
				int centerX = point.x - offsetX;
				int centerY = point.y + offsetY;
				
				// Pixel offset from the current west and north edges to those of a map centered on
				// the point; the timed run divides it by mapSize over maxSide to get view pixels.
				int offX = (int) ((extents.getWest() - (centerX - (extents.mapSize * extents.metersPerPixel / 2))) / extents.metersPerPixel);
				int offY = -(int) ((extents.getNorth() - (centerY + (extents.mapSize * extents.metersPerPixel / 2))) / extents.metersPerPixel);
				if (Math.abs(offX) < 5 && Math.abs(offY) < 5) {
					return;
				}
				ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale,
						(float) multiTouchScale,//target
						offX / (((float) extents.mapSize / (float) extents.maxSide)),
						offY / (((float) extents.mapSize / (float) extents.maxSide)));
				if (faster) {
					cdt = new MapCountDownTimer(200L, 50, zu);
				} else {
					cdt = new MapCountDownTimer(500L, 50, zu);
				}
				((MapCountDownTimer) cdt).startMapCountDownTimer();
				
			} else {
				
				try {
					loc.setAutoCenter(false);
					locationButton.setChecked(false);
					unregisterCompass();
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				MapInfos tmpex = mNMapView.getTmpExtents();
				
				mNMapView.setCenterZoomed(point);
				mNOverlayView.resetCenter(!zoomed, as, tmpex);
				
				if (openStreetMapEnabled) {
					this.setOpenStreetMaps();
				}
			}
				
			autoDownloadTiles();
				
			
		}
	}
	
	/**
	 * Jumps to the point without changing zoom and turns off auto-center, leaving the compass as
	 * it is.
	 */
	public void setCenterNA(Point point) {
		
		try {
			NLocationManager.getInstance().setAutoCenter(false);
			locationButton.setChecked(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		AnimationSet as = null;
		MapInfos tmpex = null;
		mNMapView.setCenterNotZoomed(point);
		mNOverlayView.resetCenter(false, as, tmpex);
		
		if (openStreetMapEnabled) {
			this.setOpenStreetMaps();
		}
	}

	/**
	 * Keeps the center and applies the given meters per pixel.
	 */
	public void setCenter(double mpu) {
		mNMapView.setCenterZoomed(mpu);
		mNOverlayView.resetCenter(false, null, null);
		if (openStreetMapEnabled) {
			this.setOpenStreetMaps();
		}
	}
	
	public NOverlayView getOverlayView() {
		return mNOverlayView;
	}
	
	public void setDistance(View distance) {
		dist = distance;
	}

	public void setRoute(Route r) {
		route = r;
	}
	
	public void toggleRoute() {
		routeEditing = !routeEditing;
	}

	public void setExtents(MapInfos extents2) {
		extents = extents2;
	}

	public void setTrack(TrackItem activeT) {
		track = activeT;
	}

	public void setUndoButton(Button undo) {
		undoB = undo;
	}

	public void setRouteLayout(ViewGroup layout) {
		routeLay = layout;
	}

	public void setRouteDistance(TextView routeL) {
		routeD = routeL;
	}

	public void setBearing(View bearing) {
		this.bearing = bearing;
	}

	public void setScaleLine(View scaleLine) {
		this.scaleLine = scaleLine;
	}

	public void setScaleText(View scaleText) {
		this.scaleText = scaleText;
	}

	public void setSpeedText(TextView speedText) {
		this.speedText = speedText;
	}

	public void setLocationButton(CompoundButton locationButton) {
		this.locationButton = locationButton;
	}

	/**
	 * Redraws the map and puts the overlay's views back in place.
	 */
	public void refreshMap() {
		mNMapView.refreshMap();
		mNOverlayView.setViewsInPosition();
	}

	public void setKey(String[] key) {
		this.key = key;
	}

	public String[] getKey() {
		return key;
	}

	public void setMapView(NMapView view) {
		mNMapView = view;
	}

	public MapInfos getMapInfos() {
		return extents;
	}

	/**
	 * Re-lays the OSM layer when a child animation ends so it matches the chart.
	 */
	@Override
	public void onAnimationEnd(Animation animation) {
		if (openStreetMapEnabled) {
			this.setOpenStreetMaps();
		}
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}

	/**
	 * Adds the shared listener so tile events reach the handler; unsetTileManager must run before
	 * the manager is replaced.
	 */
	public void setTileManager(NavTileManager manager) {
		tilesService = manager;
		if (tilesService != null) {
			tilesService.addListener(tileManagerListener);
		}
	}
	
	public void unsetTileManager() {
		if (tilesService != null) {
			tilesService.removeListener(tileManagerListener);
		}
		tilesService = null;
	}
	
	public void setSight(CompoundButton locationButton, View scaleLine) {
		this.sightLocationButton = locationButton;
		this.scaleSightsLine = scaleLine;
	}
	
	@Override
	public void getValues(float[] orientation) {
		
	}
	
	/**
	 * Compass callback. The azimuth is corrected for display rotation: subtract 90 at ROTATION_90,
	 * add 90 at ROTATION_270. For example, 30 at ROTATION_90 gives -60. The overlay and OSM
	 * matrices are rebuilt with the new angle, then pushed becomes a pure rotation about the view
	 * center.
	 */
	@Override
	@SuppressLint("NewApi")
	public void getAzimuth(float azimut) {
		if (displyManager == null) {
			displyManager = ((Activity) getContext()).getWindowManager().getDefaultDisplay();
		}
		int orientation = 0;
		if (displyManager != null) {
			orientation = displyManager.getRotation();
		}
		
		if (orientation == Surface.ROTATION_90) {
			azimut -= 90;
		} else if (orientation == Surface.ROTATION_270) {
			azimut += 90;
		}
		
		// Clearing pushed first gives the overlay matrix below the live gesture only, without the
		// previous rotation.
		pushed.set(null);
		
		globalAzimuth = azimut;
		
		mNOverlayView.angle = azimut;
		
		// The first nonzero angle after registration switches the GPS icon once; unregisterCompass
		// switches it back.
		if (azimut != 0 && firstAngle && compass.isRegistered()) {
			mNOverlayView.toggleGpsIcon(firstAngle);
			firstAngle = false;
		}
		
		if (mOsmgv != null) {
			int height = displyManager.getHeight();
			int diff = height - getHeight();
			Matrix rotation = new Matrix();
			rotation.setRotate(globalAzimuth, mNMapView.getWidth() / 2, mNMapView.getHeight() / 2 + diff);
			mOsmgv.setMatrix(getTranslationMatrix(-centerTransformX, -(centerTransformY + diff), 
					(float) (centerTransformX + scrollPartialX), 
					(float) (centerTransformY + scrollPartialY + diff)));
			mOsmgv.getMatrix().preConcat(rotation);
		}
		
		
		Matrix matrix = new Matrix();
		matrix.set(pushed);
		matrix.postConcat(getTranslationMatrix(-centerTransformX, -centerTransformY, 
				(float) (centerTransformX + scrollPartialX), (float) (centerTransformY + scrollPartialY)));
		mNOverlayView.multiTouchEvent(scrollPartialX, scrollPartialY, multiTouchScale, centerTransformX, centerTransformY, matrix);

		pushed.setRotate(azimut, getWidth() / 2, getHeight() / 2);
		
		winds.setRotate(azimut); 
		
		mNMapView.invalidate();
		this.invalidate();
	}
		
	protected double tmpMultiTouchScale;
	
	public MODE getCurrentMode() {
		return currentMode;
	}
	
	
	/**
	 * Hides the main controls and shows the area selector with download and cancel buttons.
	 * Download starts the tile request for the selection and reports request code 22 as no map
	 * available; otherwise it broadcasts the change. Cancel returns to normal mode and creates the
	 * first-start marker. Both offer the account dialog during a first premium download.
	 */
	public void setSelectDownloadAreaMode(final boolean firstStart) {
		currentMode = MODE.SELECT_DOWNLOAD_AREA;
		netErrorShown = false;
		
		Button download = (Button) singleAppLayout.findViewById(R.id.downloadId);
		Button cancel = (Button) singleAppLayout.findViewById(R.id.cancelId);
		singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(View.INVISIBLE);
		singleAppLayout.findViewById(R.id.mainDownloadBarBM2LinearLayout).setVisibility(View.INVISIBLE);	
		
		Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.camera, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.trackButton, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.routeButton, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.settingsButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.areaHintTextContainer, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.distanceButton, View.GONE);
		Utils.setViewVisibility(owner, R.id.chart_selector_button, View.GONE);
		
		singleAppLayout.setVisibility(View.VISIBLE);
		download.setVisibility(View.VISIBLE);
		cancel.setVisibility(View.VISIBLE);
		
		mNOverlayView.enableSingleAppView();
		mNOverlayView.mSingleAppMainView.setInstallMode();
		
		download.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{	
				if(firstStart) {
					FlurryAgent.logEvent(FlurryStrings.FLURRY_FIRST_DOWNLOAD_PRESSED);
					Log.i("FlurryAgent", FlurryStrings.FLURRY_FIRST_DOWNLOAD_PRESSED);
				}
				
				mNOverlayView.disableSingleAppView();
				setDownloadInstallMode();
				int ret = startGetTilesThread();
				if(firstNPlusMapDownload)
					showLoginDialogNPlusFirstDownload();
				if(ret == 22) {
					if(onSonarChartsRegionsHandlingListener != null) {
						onSonarChartsRegionsHandlingListener.handleNoMapAvailable(true);
					}
				} else {
					broadcastChanges();
				}
			}
		});
		
		cancel.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) 
			{
				setNormalMode();
				firstStartChecks();
				broadcastChanges();
				
				if(firstNPlusMapDownload)
					showLoginDialogNPlusFirstDownload();
			}
		});
	}

	/**
	 * Shows the area selector in uninstall mode; its download button asks for confirmation before
	 * uninstallCharts.
	 */
	public void setSelectUninstallAreaMode() {
		currentMode = MODE.SELECT_UNINSTALL_AREA;
		netErrorShown = false;
		
		Button download = (Button) singleAppLayout.findViewById(R.id.downloadId);
		Button cancel = (Button) singleAppLayout.findViewById(R.id.cancelId);
		singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(View.INVISIBLE);
		
		Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
		Utils.setViewVisibility(owner, R.id.searchButton, View.INVISIBLE);
		
		singleAppLayout.setVisibility(View.VISIBLE);
		download.setVisibility(View.VISIBLE);
		cancel.setVisibility(View.VISIBLE);
		
		mNOverlayView.enableSingleAppView();
		mNOverlayView.mSingleAppMainView.setUninstallMode();
		
		download.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{				
				showUninstallDialog();				
			}
		});
		
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				setNormalMode();
			}
		});
	}

	/**
	 * Only for users not yet registered. The account dialog comes from MainActivity or
	 * GoogleMapsMainActivity, opens after 1 s and clears firstNPlusMapDownload. Skipping it shows
	 * a notice recommending an account.
	 */
	public void showLoginDialogNPlusFirstDownload() {
		if(!AccountRequests.isUserRegistered()){
			AccountRequests accountRequests = null;
			
			if(owner instanceof MainActivity) {
				accountRequests = ((MainActivity)owner).getBase().getAccountRequest();
			} else if(owner instanceof GoogleMapsMainActivity) {
				accountRequests = ((GoogleMapsMainActivity)owner).getBase().getAccountRequest();
			}
			
			if(accountRequests != null){
				
				final OnClickListener skipListener = new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						AlertDialog.Builder loginWarning = new AlertDialog.Builder(getContext());
						loginWarning.setMessage(R.string.recommend_account);
						loginWarning.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
							
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
						loginWarning.show();
					}
				};
				final AccountRequests finalAccountRequests = accountRequests;
				mHandler.postDelayed(new Runnable() {				
					@Override
					public void run() {
						finalAccountRequests.showBrinotorAccountDialog(skipListener, 0, 0);
						firstNPlusMapDownload = false;
					}
				}, 1000);
			}
		}

	}
	
	/**
	 * Shows the progress row with the requesting label, hides the selection buttons and restores
	 * the main controls.
	 */
	public void setDownloadInstallMode() {
		currentMode = MODE.DOWNLOAD_INSTALL;
		
		Button download = (Button) singleAppLayout.findViewById(R.id.downloadId);
		Button cancel = (Button) singleAppLayout.findViewById(R.id.cancelId);
		singleAppLayout.setVisibility(View.VISIBLE);
		singleAppLayout.findViewById(R.id.singleAppLL).setVisibility(View.VISIBLE);
		ImageButton cancelDownload = (ImageButton) singleAppLayout.findViewById(R.id.cancelDownload);
		cancelDownload.setOnClickListener(cancelDownloadListener);
		
		download.setVisibility(GONE);
		cancel.setVisibility(GONE);
		
		setDownloadProgress(-1, 0);
		enableMainUIComponents();
	}	
	
	/**
	 * Hides the download container, resets progress to zero, turns off the overlay's single-app
	 * view and restores the main controls.
	 */
	public void setNormalMode() 
	{
		currentMode = MODE.NORMAL_MODE;
		
		singleAppLayout.setVisibility(View.GONE);
		Utils.setViewVisibility(owner, R.id.areaHintTextContainer, View.INVISIBLE);
		onReportProgress(0, 0);
		mNOverlayView.disableSingleAppView();
		enableMainUIComponents();
		
	}
	
	/**
	 * Sends the "handle_attention" local broadcast so other screens refresh after a download state
	 * change.
	 */
	private void broadcastChanges() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(owner);
		if(localBroadcastManager != null) {
			Intent attention = new Intent("handle_attention");
			localBroadcastManager.sendBroadcast(attention);
		}
	}
	/**
	 * The visible center is computed as east plus half of (west - east), which is the same
	 * midpoint as from the west edge.
	 */
	public void manageSkiPinRequests() {
		int centerX = extents.getEast() + (extents.getWest() - extents.getEast()) / 2;
		int centerY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
		manageSkiPinRequests(centerX, centerY);
	}
	
	/**
	 * Zooms to 501 meters per pixel and, only when startSKIPinThread has created the handler, asks
	 * for resorts around the point 500 ms later.
	 */
	public void manageSkiPinRequests(int centerX, int centerY) {
		mNMapView.setCenterZoomed(501.0);
		if (skiHandler != null) {
			skiRunnable.setCoord(centerX, centerY);
			skiHandler.postDelayed(skiRunnable, 500);
		}
	}
	
	/**
	 * Creates the handler and starts the weather thread once; repeated calls reuse both.
	 */
	public void startSKIPinThread() {
		if (skiHandler == null) {
			skiHandler = new Handler();
		}
		if (getWeatherInfoThread == null) {
			getWeatherInfoThread = new GetWeatherInfoThread();
			getWeatherInfoThread.start();
		}
	}
	
	/**
	 * Stops the weather thread and drops both, so later pin requests are ignored until
	 * startSKIPinThread runs again.
	 */
	public void stopSKIPinThread() {
		if (getWeatherInfoThread != null) {
			getWeatherInfoThread.stopThread();
		}
		if (skiHandler != null) {
			skiHandler.removeCallbacks(getWeatherInfoThread);
		}
		getWeatherInfoThread = null;
		skiHandler = null;
	}
	
	
	/**
	 * Reads its coordinates from the shared fields, so a later setCoord before it runs replaces
	 * the point. The map point is converted to latitude and longitude and queued with the weather
	 * thread.
	 */
	private class SKIRunnable implements Runnable {
		
		public void setCoord(int centerX, int centerY) {
			skiPinX = centerX;
			skiPinY = centerY;
		}
		
		public void run() {
			WeatherRequests req = new WeatherRequests();
			Point point = new Point(skiPinX, skiPinY);
			Location loc = NavManager.mMtoLatLong(point);
			req.setCoord(loc.getLatitude(), loc.getLongitude(), weatherlistener);
			if (getWeatherInfoThread != null) {
				getWeatherInfoThread.addRequest(req);
			}
		}
	}
	
	/**
	 * Results and network exceptions are moved to the UI thread before touching views; single
	 * results are ignored and errors are only logged.
	 */
	private final WeatherListener weatherlistener = new WeatherListener() {

		@Override
		public void onResultsRetrieved(final Vector<NaviItemAppSkiResort> results) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					mNOverlayView.manageResortsPin(results);
				}
			});
		}

		@Override
		public void onResultRetrieved(NaviItemAppSkiResort result) {}

		@Override
		public void onError(String error) {
			Log.i(TAG, "WeatherListener received error:  " + error);
		}

		@Override
		public void onException(String error) {
			((Activity) getContext()).runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(getContext())
					.setMessage(R.string.snowreportsnetworkerrormessage)
					.setPositiveButton(R.string.close, null);
					AlertDialog dialog = builder.create();
					dialog.show();
				}
			});
		}
	};

	/**
	 * Waits in 100 ms steps until the view has a width. The zoom is then the larger of the meters
	 * per pixel needed to fit each distance into a third of the view. For example, 3000 over 600 /
	 * 3 gives 15 and 2000 over 900 / 3 gives 6.67, so the zoom is 15.
	 */
	public void setCenterForAutozoom(final AutoZoomInfo point, final boolean force, final float xDistance, final float yDistance) {
		if (getWidth() == 0) {
			
			mHandler.postDelayed(new Runnable() {
				public void run() {
					setCenterForAutozoom(point, force, xDistance, yDistance);
				}
			}, 100);
		} else {
			float mpuPoint1 = (float) xDistance / (float) (getWidth() / 3);
			float mpuPoint2 = (float) yDistance / (float) (getHeight() / 3);
			point.zoom = (mpuPoint1 > mpuPoint2) ? mpuPoint1 : mpuPoint2;
			setCenterForAutozoom(point, force, 0);
		}
	}
	
	/**
	 * Acts only for a positive zoom with no animation running. It turns off the compass and,
	 * outside the route console, auto-center. Zooms under 0.74 become 1, and the scale is current
	 * meters per pixel over zoom, so 20 at zoom 40 gives 0.5. Without force, a change of more than
	 * 2 px or 0.01 in scale is applied and committed at once. With force it animates over 400 ms.
	 */
	public void setCenterForAutozoom(AutoZoomInfo point, boolean force, int yOffset) {
		if (!(point.zoom <= 0) && (cdt == null || ((MapCountDownTimer) cdt).ended)) {
			unregisterCompass();
			if (!routeInConsole) {
				try {
					NLocationManager.getInstance().setAutoCenter(false);
				} catch (Exception e) {
					e.printStackTrace();
				}
				locationButton.setChecked(false);
				if (sightLocationButton != null) {
					sightLocationButton.setChecked(false);
				}
			}
			float density = getContext().getResources().getDisplayMetrics().density;
			int midX = extents.getEast() + (extents.getWest() - extents.getEast()) / 2;
			int midY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
			int centerX = point.p.x;
			int centerY = point.p.y;
			float zoom = (point.zoom < 0.74) ? 1 : point.zoom;
		 	
			
			// yOffset is given in pixels and scaled by the zoom into map units before shifting the
			// center.
			centerY += yOffset * zoom;
		 	
			
			float scale = (float) (extents.metersPerPixel / zoom);
			double offY = -((extents.getNorth() - (centerY + (extents.mapSize * extents.metersPerPixel / 2))) / extents.metersPerPixel);
			double offX = (centerX - (extents.mapSize * extents.metersPerPixel / 2));
			offX = (extents.getWest() - offX);
			offX /= extents.metersPerPixel;
			
			
			if (!force) {
				if (Math.abs(tmpX - offX) > 2 || Math.abs(tmpY - offY) > 2 || Math.abs(scale - tmpazScale) > .01) {
					mNMapView.setTouched(true);
					setPartialIncrementForTransformation((float)offX, (float)offY, scale);
					endAnimation();
					tmpX = (float)offX;
					tmpY = (float)offY;
					tmpazScale = scale;
				}
			} else {
				ZoomRunnable zu = new ZoomRunnable((float) multiTouchScale, (float) multiTouchScale * scale,//target
						(float) (((double)offX / (double)((float) extents.mapSize / (float) extents.maxSide)) * scale),
						(float) (((double)offY / (double)((float) extents.mapSize / (float) extents.maxSide)) * scale));
				cdt = new MapCountDownTimer(400, 40, zu);
				((MapCountDownTimer) cdt).startMapCountDownTimer();
			}
			
		}
	}

	/**
	 * Leaving the route console also stops the autozoom loop.
	 */
	public void setRouteInConsole(boolean routeinconsole) {
		routeInConsole = routeinconsole;
		mEditRouteController.setRouteButton(routeinconsole);
		
		if (!routeinconsole) {
			disableAutozoom();
		}
	}
	
	public void disableAutozoom() {
		if (autoZoomHandler != null) {
			autoZoomHandler.removeCallbacks(GetNewAutozoomValues);		
		}
	}
	
	/**
	 * Restarts the autozoom loop 20 ms later and reverses the overlay's route.
	 */
	public void reverseRoute() {
		if (autoZoomHandler != null) {
			autoZoomHandler.removeCallbacks(GetNewAutozoomValues);
			autoZoomHandler.postDelayed(GetNewAutozoomValues, 20);
		}
		mNOverlayView.reverseRoute();

	}
	
	private void reverseRouteDialog() {
	}
	
	/**
	 * Stores the caller's extra margins and flags and restarts the autozoom loop after 20 ms. The
	 * stored width and height are replaced on the first pass.
	 */
	public void autozoom(int w, int h, boolean force, boolean withAnimation) {
		horizontalOffset = w;
		verticalOffset = h;
		this.force = force;
		this.withAnimation = withAnimation;
		
		viewWidth = mNOverlayView.getWidth();
		viewHeigth = mNOverlayView.getHeight();
		
		autoZoomHandler.removeCallbacks(GetNewAutozoomValues);		
		autoZoomHandler.postDelayed(GetNewAutozoomValues, 20);
	}

	/**
	 * Stops the running animation through cancelEnding.
	 */
	public void cancelCurrentAnimation() {
		if (cdt != null) {
			((MapCountDownTimer) cdt).cancelEnding();
		}
	}

	/**
	 * The arguments are not used; it stops the running animation and commits the current state.
	 */
	public void setCoordinates(Point point, int azimuth, float dimensionTop, float downBottom) {
		cancelCurrentAnimation();
		endAnimation();
	}
	public double getMinMPP() {
		return minMPP;
	}
	public void setMinMPP(double minMPP) {
		this.minMPP = minMPP;
	}
	
	public void setOnModeChangedListener(OnModeChange listener) {
		onModeChangedListener = listener;
	}
	
	
	public void setOnSonarChartsTilesAndRegionsHandling(OnSonarChartsTilesAndRegionsHandling listener){
		onSonarChartsRegionsHandlingListener = listener;
	}

	/**
	 * Records whether the view starts inside an S57 area; endAnimation compares against this to
	 * detect crossings.
	 */
	public void initS57Detector() {
		mIsInsideS57 = isInsideS57();
	}

	@Override
	public void onEnteringS57Area() {
		//do nothing
	}

	/**
	 * When the overlay setting is GOOGLE, S57 mode is on and the owner is MainActivity, the owner
	 * closes and GoogleMapsMainActivity starts with CLEAR_TOP and no transition animation.
	 */
	@Override
	public void onExitingS57Area() {
		
		final SettingsData settingsData = SettingsData.getInstance(owner);
		
		if (settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.GOOGLE && settingsData.selectedMap.isS57Mode() && owner instanceof MainActivity) {
			Intent intent = new Intent(owner, GoogleMapsMainActivity.class);
			if (intent != null) {
			    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			    owner.finish();
			    owner.overridePendingTransition(0, 0);
			    owner.startActivity(intent);
				owner.overridePendingTransition(0, 0);	
			}
		}
	}

	/**
	 * Easy view on zooms in one step and off zooms out one step. The state also goes to the route
	 * editor, the map parameters are sent through the activity's base, and the map is redrawn. Any
	 * context other than MainActivity is cast to GoogleMapsMainActivity.
	 */
	@Override
	public void onEasyViewChange(boolean isChecked) {
		if (isChecked) {
			FlurryAgent.logEvent("MapOtions - Easy View turned ON");
			zoomUp();
		} else {
			FlurryAgent.logEvent("MapOtions - Easy View turned OFF");
			zoomDown();
		}
		if (mEditRouteController != null) {
			mEditRouteController.onEasyViewChange(isChecked);
		}
		
		if(getContext() instanceof MainActivity) {
			((MainActivity)getContext()).getBase().sendMapParameters();
		} else {
			((GoogleMapsMainActivity)getContext()).getBase().sendMapParameters();
		}
		refreshMap();
	}
	
	/**
	 * Refreshes user-content data for the visible area when zoomed in below 13 meters per pixel
	 * and the UGC preference is on, which is the default. Each loaded tile is passed to the native
	 * manager on the handler's thread unless the manager is discarding updates; errors are only
	 * logged.
	 */
	private class DoUgcUpdate implements Runnable {
		
		
		public void run() {
			boolean ugc_on = mPreferences.getBoolean("UGC_ON", true);
			if (extents.metersPerPixel < 13 && ugc_on) {

				
					final NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
					navManager.syncActivateUgc(true);
					instance.refreshUGCData(extents, new OnRefreshUgcListener() {
						static final String TAG = "UGC";

						@Override
						public void onUGCTileLoaded(String path) {
							final String inPath = path;
	
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									if (!instance.isDiscardingUpdate()) {
										Log.e(TAG, "in path is: " + inPath);
										navManager.syncUpdateUgcTile(inPath);
									}
								}
							});
						}
	
						@Override
						public void onUGCTileError(int tilex, int tiley, int errorCode) {
							Log.e(TAG, String.format("Errorcode: %d Coords: (%d,%d)", errorCode, tilex, tiley));
						}
	
						@Override
						public void onUGCDataLoaded() {}
	
						@Override
						public void onUGCDataError(int errorCode) {}
					});
				} 
			}
	}
}
