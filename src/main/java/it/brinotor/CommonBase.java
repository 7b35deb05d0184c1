package it.brinotor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import com.androidplot.xy.SimpleXYSeries;
import com.flurry.android.FlurryAgent;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.managers.UpdateManager;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.map.SightOverlay;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.weather.WindBarController;
import it.brinotor.weather.WindViewController;
import it.brinotor.widgets.TitleBarHandler;
import it.brinotor.widgets.handset.ActionSheet;
import java.lang.ref.WeakReference;
import java.util.Timer;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;
import galberio.navtrack.Track;

public class CommonBase implements DialogInterface.OnClickListener, ServiceConnection, View.OnClickListener, GetTokenInterface, RouteManager.RouteStatesListener,
XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener {
	private static final java.lang.String EDITING_ROUTE = "editing_route";
	private final static String TAG = "CommonBase";
	/**
	 * Static, so the map extents outlive any single CommonBase and are read by the receivers
	 * above.
	 */
	protected static MapInfos extents;
	protected Activity mActivity;
	protected NMapView mapview;
	protected NMainView mNMainView;
	protected NOverlayView overlayView;
	/**
	 * Values for the overlay mode; MODE_NONE means none of sight, tide or playback is active.
	 */
	protected static final int MODE_NONE = 0;
	protected static final int MODE_SIGHT = 1;
	protected static final int MODE_TIDE = 2;
	protected static final int MODE_PLAYPACK = 3;

	private TitleBarHandler handler;
	private static final String DEBUGTAG = "ScreenDebug";
	public static final String OVERLAY_NONE = "MainActivity";
	public static final String OVERLAY_GOOGLE_MAPS = "GoogleMapsMainActivity";
	public static final String MAP_OVERLAY_NAME ="MAP_OVERLAY";
	public static final String MULTIDIALOG_TAG = "MultiDialog";
	public static final String SIGHT_ACTION = "it.brinotor.myinfo.SIGTH_ACTION";
	public static final int PICTURE_RESULT = 8;
	public static final int SETTINGS_RESULT = 9;
	public static final int MENU_REQUEST = 50;
	public static final int DEFAULT_REQUEST_CODE = -1;
	public static final int MAP_OPTIONS_ACTIVITY = 1020;
	private static final int rangeZero = 10;
	public static final int MAXWIDTH = 840;
	public static final int MAXHEIGHT = 840;
	public static final String navLogoFB = "http://icons.example:8080/icons/LogoAnd.png";
	public static final int SEARCHFORROUTE = 11;
	public static final int WINDOVERLAY = 10;
	public static final String ATTENTION_SHOW_KEY = "shouldShowAttention";
	public static final String PROMPT_SHOW_KEY = "didShowProductRenewPrompt";
	public static final String PROMPT_UPDATE_KEY = "shouldUpdateProductRenewPrompt";
	public static final String INITIAL_START_KEY = "initialStart";
	public static final int SEE_ALL_LIST_ACTIVITY = 1000;
	public static final int PRODUCT_LIST_ACTIVITY = 1010;
	public static final int PRODUCT_DETAILS_ACTIVITY = 1020;
	public static final int START_ADVANCED_MAP_OPTIONS = 11000;
	public static final int ADVANCED_ROUTE_DETAILS = 2000;
	public static final int REQUEST_BASEMAP_DOWNLOAD = 11010;
	public static final int REQUEST_FIRST_NPLUS_MAP_UPDATE = 11020;
	public static final int NAV_PLUS_MAP_UPDATE = 11030;
	public static final int NAV_MODULE_PURCHASED = 11040;
	/**
	 * Static and volatile, so one listener is shared by all instances and a write on one thread is
	 * seen by the others.
	 */
	private static volatile TileManagerWifiLockListener wifiLockListener = null;	
	private Handler mHandler;
	protected SharedPreferences mPreferences;
	public SettingsData settingsData;
	EditText searchBox;
	private UgcNetManagerListener mUgcListner;
	private UploadUgcData uploadUgcDataCallback;
	private UpdateReceiver mReceiver;
	private ConnectionBroadcastReceiver mConnBroadcastReceiver;
	private ConnectionNotifier connectionNotifier;
	private WindViewController winds;
	private int maxSide;
	private int mapSide;
	public static final int NOVERLAY = -1;
	public static final int SEARCH = 2;
	public static final int TERRAIN = 6;
	public static final int UDS = 20;
	public static final int INSTALLTILEMODE = 15;
	public static final int UNINSTALLTILEMODE = 16;
	public static final int MOVETO = 3;
	public static final int MOVETOLATLON = 6;
	public static final int ROUTETO = 21;
	public static final int NAVTO = 4;
	public static final int SETROUTE = 5;
	public static final int GOOGLE = 1;
	public static final int BING = 5;
	public static final int SETTRACK = 7;
	public static final int SKITRACK = 60;
	public static final int QUICKINFO = 1;
	public static final int MYINFO = 30;
	public final static String PIN_ACTION = "it.brinotor.myinfo.PIN_ACTION";
	public final static String WIND_ACTION = "it.brinotor.myinfo.WIND_ACTION";
	private static boolean gpsAlertShown = false;
	private static int inforouteBoxHeight = -1;
	
	private static Bitmap iconBitmap;
	private LinearLayout myInfoL;
	private static Uri picture;
	public final static String PLAYBACK_ACTION = "it.brinotor.track.PLAYBACK_ACTION";
	private LinearLayout routeEditConsoleContainer, routeEditAdditionalControls;
	public static final int PURCHASE_NAVIGATION_MODULE_REQUEST = 40;
	/**
	 * The delay in milliseconds before a requested update is shown; a new request within this
	 * window restarts it.
	 */
	private final long DELAYTIME = 1000;
	private String mLatestRegionPurchased = "";
	private Runnable delayedShowAction;
	private Handler delayedHandler;
	private boolean startup = false, alreadServingStartup = false, shouldShowAttention = false;
	private boolean isInitialStartup = false;
	private CheckBox attentionButton;
	private PopupWindow attentionWindow;
	private CheckBox distanceButton;
	public CheckBox locationButton;
	private boolean sightEnabled = false;
	private boolean tideAndCurrentEnabled = false;
	private boolean isExiting = false;
	private boolean windEnabled = false;
	private boolean mDontReloadExtents = false;
	public enum Mode {NORMAL_MODE, INSTALL_MODE, UNINSTALL_MODE};
	private boolean disableMapRefresh;
	private Mode mode;
	private String locationName = null;
	private boolean MYINFO_SIGHT = false;
	Intent downloadService = null;
	private boolean mIsBasemapDownloading = false;
	/**
	 * Progress of the basemap download, updated through the download listener.
	 */
	private int mProgress = 0, mDownloadedBytes = 0, mTotBytes = 0;
	private Track mTrack;
	NavNetworkLoggerSendThread mTideAndCurrentThread = null;

	private NavTileManager tilesService;
	private UpdateManager updateManager;
	private ChartSelectorHandler chartSelectorHandler;
	private boolean doNotSaveMapInfo;
	private SightOverlay mSightOverlay;
	private WindBarController mBarController;
	private GetBanner mBanner;
	private Runnable bannerRunnable;
	private AccountRequests mAccountRequests;
	private ActionSheet mTrackDialog;
	private Dialog mSpeedDialog, mRunsDialog, mElevationDialog, mTimeDialog, mVerticalDialog, mDistanceDialog;
	private RouteManager mRouter;
	private View routeButton, trackButton;
	private View mTapOverlay;
	private EditText trackNameET;
	private int trackID;
	private Intent routeResultIntent;
	private Intent mUdsManager;
	private Timer mUgcRefreshTimer;
	private Runnable updateSample;
	LocalBroadcastManager mBroadcastManager;
	int l, t, r, b;
	int offset;
	/**
	 * Reacts only to "disable_location_button", and only when the location button is checked.
	 */
	final BroadcastReceiver disableLocationButtonBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG,"localReceiver: " + "BroadcastReceiver");
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("disable_location_button")) {
						// The compass is unregistered before the button is unchecked. Turning off
						// auto-centre may fail; that is only logged, and the button stays
						// unchecked either way.
						if (locationButton.isChecked()) {
							if (mNMainView.isCompass())
								mNMainView.unregisterCompass();
							locationButton.setChecked(false);
							try {
								NLocationManager.getInstance().setAutoCenter(false);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					} 
				}

			}
		}

	};
	public final static String DOWNLOAD_ACTIVE = "SETTINGS_DOWNLOAD_ACTIVE";
	public final static String MYINFO_RESTART_ACTION = "it.brinotor.myinfo.MYINFO_RESTART_ACTION";
	private TrackService mTrackService;
	private Intent mIntentTrackService;
	private int mSavedLastX;
	private int mSavedLastY;
	private static boolean isPreview = false;

		
	/**
	 * Opens either the details of one product, described by the intent, or the full product list.
	 */
	private final BroadcastReceiver dialogReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("show_product_details")) {
											
						showSpecificProduct(intent);
					} else if (action.equals("show_products")) {
						showProductList();
					}
				}
			}
		}
	};
	private static final String NAVIGATING = "NAVIGATING";
	private boolean trackIsRecoding;
	
	/**
	 * With ATTENTION_SHOW_KEY present, only the flag is set so the attention can be shown later;
	 * without it the attention check runs right away.
	 */
	private final BroadcastReceiver attentionReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("handle_attention")) {
						if (intent.hasExtra(ATTENTION_SHOW_KEY)) {
							shouldShowAttention = true;
						} else {
							checkAttention();
						}
					}
				}
			}
		}
	};

	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("update_show")) {
					// The update is shown only once the chart selector, the main view and the
					// extents all exist; otherwise the broadcast is dropped and not retried.
					if (chartSelectorHandler != null && mNMainView != null && extents != null) {
						if (delayedHandler != null && delayedShowAction != null) {
							delayedHandler.removeCallbacks(delayedShowAction);
							delayedHandler = null;
							delayedShowAction = null;
							// A new update supersedes the pending one, so the attention state is
							// cleared and the button's animation stopped, but only if it is
							// currently visible.
							shouldShowAttention = false;
							if (attentionButton != null && attentionButton.getVisibility() == View.VISIBLE) {
								attentionButton.clearAnimation();
							}
						}
						// Show the update after a short delay
						delayedHandler = new Handler();

						// Any earlier pending show is removed above before this one is posted, so
						// a burst of "update_show" broadcasts produces a single handleUpdate call,
						// DELAYTIME after the last one.
						delayedShowAction = new Runnable() {
							public void run() {
								handleUpdate();
							}
						};

						delayedHandler.postDelayed(delayedShowAction, DELAYTIME);
					}
				}
				if (action != null) {
					if (action.equals("start_enm_trial")) {
						// The trial start and reference times are both the current time, so the
						// trial is counted from this broadcast.
						BackedupCountersManager.getInstance().backupTrialCounter(2, System.currentTimeMillis(), System.currentTimeMillis(), true, 0, InAppProductsManager.getNavModuleStoreID());
						createAndEditNewRoute();
					}
				}
			}
		}

	};
	
	private final BroadcastReceiver giftReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("gift_ok")) {
						// Creates the chart selector handler first when needed, because the manual
						// check below dereferences it without a null check.
						initChartSelectorHandlerIfNeeded();
						// The check for updates is centred on the current extents, which are
						// static and shared by every CommonBase.
						chartSelectorHandler.initiateManualCheckForUpdates(mNMainView,new Point(extents.getCenterX(), extents.getCenterY()));
					}else if (action.equals("gift_exit")) {
					}
				}

			}
		}

	};

	boolean repeted = false;
	int errorIndex = -1;
	public final String ROUTE_BUTTON_ENABLE = "route_button_enable";
	/**
	 * Plain counter with no bounds kept here.
	 */
	int doubleChecked = 0;

	@SuppressLint("HandlerLeak")
	protected Handler drawingThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mNMainView.resetMultiTouchOffset();
				if (overlayView.blinker != null) {
					overlayView.multiTouchEvent(0.0, 0.0, 1.0, overlayView.getWidth() / 2,
							overlayView.getHeight() / 2, new Matrix());
				}
				break;
			case 1: {
				Point p = (Point) msg.obj;
				mNMainView.setCenter(p, false);
				break;
			}
			default:
				break;
			}
		}
	};

	/**
	 * Only activities that implement MainActivityInterface are accepted; any other activity makes
	 * construction fail with IllegalArgumentException before a handler or listener is created.
	 */
	public CommonBase(Activity act) {
		if (act instanceof MainActivityInterface) {
			mActivity = act;
		} else {
			throw new IllegalArgumentException("Doesn't implement MainActivityInterface");
		}
		mHandler = new Handler();
		mUgcListner = new UgcNetManagerListener(mHandler);
		setUploadUgcDataCallback(new UploadUgcData(getMainActivity(), mHandler));
		mode = Mode.NORMAL_MODE;
		mReceiver = new UpdateReceiver(this);
	}


	/**
	 * Holds its CommonBase through a WeakReference, so a still-registered receiver does not keep
	 * this object and its activity reachable; broadcasts arriving after it has been collected are
	 * ignored.
	 */
	private static class UpdateReceiver extends BroadcastReceiver {

		private WeakReference<CommonBase> commonBaseRef;

		public UpdateReceiver(CommonBase commonBase) {
			commonBaseRef = new WeakReference<CommonBase>(commonBase);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String actionString = intent.getAction();
				CommonBase commonBase = commonBaseRef.get();
				if (commonBase != null) {
					// The action is matched without regard to case, so "UPDATE_DATA" is handled
					// the same as "update_data".
					if (actionString.equalsIgnoreCase("update_data")) {
						commonBase.updateGeneralInfos(intent);
					}
				}
			}

		}
	};

	/**
	 * Copies the ski statistics carried by an "update_data" broadcast into the summary views and
	 * into any of the six detail dialogs. Every missing extra reads as 0, so a partial intent
	 * shows zeros instead of failing.
	 */
	void updateGeneralInfos(Intent intent) {
		int runs = intent.getIntExtra("runs", 0);
		int lifts = intent.getIntExtra("KEY_LIFTS", 0);
		Utils.setSKIRuns(mActivity.findViewById(R.id.completeski_uppper), runs);
		SettingsData settingsData = SettingsData.getInstance(mActivity);
		double maxSpeedValue = intent.getDoubleExtra("KEY_MAX_SPEED_RUN", 0);
		Utils.setSKIMaxSpeed(mActivity.findViewById(R.id.completeski_uppper), maxSpeedValue,  settingsData.distanceUnits);
		int maxAlt = intent.getIntExtra("altitude", 0);
		Utils.setSKIAltitude(mActivity.findViewById(R.id.completeski_uppper),maxAlt,  settingsData.distanceUnits);
		// The time extra is read as a long and then held as a double; it is cast back to long for
		// both time displays, so no fraction is ever shown.
		double seconds = intent.getLongExtra("ski_time", 0);
		Utils.setSKITime(mActivity.findViewById(R.id.completeski_lower), (long) seconds);
		double distance = intent.getDoubleExtra("ski_distance", 0);	
		Utils.setSKIDistance(mActivity.findViewById(R.id.completeski_lower), distance, settingsData.distanceUnits);
		int value = intent.getIntExtra("ski_down_step", 0);			
		Utils.setSKIVerticalValues(mActivity.findViewById(R.id.completeski_lower), (int) value,  settingsData.distanceUnits);				
		
		Utils.updateSkiTrackSpeedDialog(mSpeedDialog, maxSpeedValue, settingsData.distanceUnits, 
				intent.getDoubleExtra("KEY_AVG_RUN", 0),
				intent.getDoubleExtra("KEY_MAX_SPEED_LAST_RUN", 0));
		Utils.updateSkiTrackRunsDialog(mRunsDialog, runs, lifts);
		Utils.updateSkiTrackElevationDialog(mElevationDialog, maxAlt, settingsData.distanceUnits,
				intent.getDoubleExtra("KEY_MAX_ELEVATION", 0),
				intent.getDoubleExtra("KEY_MIN_ELEVATION", 0));
		Utils.updateSkiTrackTimeDialog(mTimeDialog, (long) seconds,
				intent.getLongExtra("KEY_LIFT_TIME", 0));
		Utils.updateSkiTrackVerticalDialog(mVerticalDialog, (int) value, settingsData.distanceUnits,
				intent.getIntExtra("KEY_LIFT_VERTICAL", 0), 
				intent.getIntExtra("KEY_TOTAL_VERTICAL", 0));
		Utils.updateSkiTrackDistanceDialog(mDistanceDialog, distance, settingsData.distanceUnits,
				intent.getDoubleExtra("KEY_LIFT_DISTANCE", 0),
				intent.getDoubleExtra("KEY_TOTAL_DISTANC", 0));
		
	}


	public NMainView getMainView() {
		return mNMainView;
	}
	
	
	public AccountRequests getAccountRequest() {
		return mAccountRequests;
	}

	public View getTapOverlay() {
		return mTapOverlay;
	}


	public NMapView getMapView() {
		return mapview;
	}

	public Activity getMainActivity() {
		return mActivity;
	}

	Route activeR;

	boolean enableForecast = false;

	public Route getActiveRoute()   {  return activeR; }
	public void setActiveRoute(Route r){ activeR = r;  }

	private TrackItem mActiveTrackItem;

	private static final String NAVIGATING_OFFSET = "NAVIGATING_OFFSET";
	private static final String NAVIGATING_OFFSET_X = "NAVIGATING_OFFSET_X";

	public TrackItem getActiveTrack() { return mActiveTrackItem; }
	public void setActiveTrack(TrackItem t) { mActiveTrackItem = t; }
	private boolean isFirstStart;
	private boolean playbackMode = false;
	/**
	 * Saves the typed name for every editor action, not only Done, and returns true so the action
	 * is consumed.
	 */
	private TextView.OnEditorActionListener al = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			saveTrackName(trackNameET.getText().toString(), trackNameET, null);
			FlurryAgent.logEvent("66. Playback - Track name edited");
			return true;
		}
	};
	boolean nofixalreadyshown = false;
	Rect tmpRect = new Rect();
	private TextView routeDistance;
	private SkiTrack skiTrack;
	private SimpleXYSeries altitudeSeries;
	private SimpleXYSeries speedSeries;
	private boolean touchedAtLeast = false;
	
	/**
	 * setPoint must be called before the first run, or run dereferences a null point. Nothing
	 * moves until touchedAtLeast is true.
	 */
	private class CenterTrackRunnable implements Runnable {
		private Point point;

		public void setPoint(Point point) {
			this.point = point;
		}

		public void run() {
			if (touchedAtLeast == true) {
				// The map gets a copy of the point, while the track pin keeps the instance passed
				// to setPoint.
				mNMainView.setCenter(new Point(point.x, point.y),false, false, true);
				overlayView.getTrackPinView().setPoint(point);
			}
		}
	}
	/**
	 * Reused for each recentre, so each setPoint replaces the point that any pending run will use.
	 */
	private CenterTrackRunnable centerfortrack = new CenterTrackRunnable();
	Runnable flurryRunnable = new Runnable() {
		@Override
		public void run() {
			FlurryAgent.logEvent("148. Route - route not available");
		}
	};
	private Timer timer;
	private boolean isDownloadBasemapErrorPresent = false;

}
