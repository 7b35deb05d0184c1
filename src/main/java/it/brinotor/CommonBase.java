/*
 * Drives a map screen for its host Activity, which must implement MainActivityInterface. It builds
 * a stack of views inside the main view (tile map, wind layer, overlay), keeps the visible map
 * bounds in the static extents that every instance shares, and turns button taps, activity
 * results, local broadcasts, service binding and downloader callbacks into changes to the active
 * route, the recorded track, user-contributed map data and basemap downloads. The host must
 * forward its lifecycle in order. onCreate sets the content view, loads the saved bounds and calls
 * loadMap; onResume starts the drawing thread, services, timers and listeners; onPause stops them
 * and saves bounds plus route and track ids; onDestroy unregisters receivers and persists the
 * route and login data.
 */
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
import it.brinotor.quickInfo.TrackDetailsActivity;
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
import android.app.AlertDialog;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import com.talbenor.utils.ioperations.StreamUtils;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.flurry.FlurryService;
import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.map.SavedData;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.settings.FacebookManager;
import it.brinotor.ski.downloadservice.DownloadService;
import it.brinotor.target.TargetCostants;
import it.brinotor.track.SkiTrackActivity;
import it.brinotor.uds.UdsManager;
import it.brinotor.utils.StorageUtils;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import android.content.res.Resources;
import android.location.Location;
import android.text.Html;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import it.brinotor.account.SaveLoginInformation;
import it.brinotor.map.MapType;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.newsstand.store.GetLanguagesThread;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.ui.dialogs.ProductDialog;
import it.brinotor.ui.dialogs.TrialNotificationDialog;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import it.brinotor.infos.InfoActivity;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.ui.dialogs.GiftUpdateDialog;
import java.util.TimerTask;
import android.content.pm.ActivityInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.MyInfoSearch;
import it.brinotor.weather.WindControllerInterface;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.TrackButton;
import java.util.Calendar;
import it.brinotor.account.AccountConstants;
import it.brinotor.common.GeoItems;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.widgets.ActionWidgetFactory;
import it.brinotor.backup.BackedupCounter;
import it.brinotor.digitalSearch.route.AdvancedRouteSearch;
import it.brinotor.digitalSearch.route.RouteSearch;
import it.brinotor.enm.EditRouteController;
import it.brinotor.quickInfo.ugc.UgcConstants;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.RouteDetailsActivity;
import it.brinotor.widgets.SegmentController;
import it.brinotor.widgets.handset.ActionSheet.ActionSheetAlign;
import it.brinotor.widgets.handset.ActionSheet.BaseAction;
import it.brinotor.widgets.handset.ActionSheet.OnActionClickListener;
import java.util.ArrayList;
import android.view.Display;
import android.widget.Toast;
import it.brinotor.common.CommonShareData;
import it.brinotor.common.NavItem;
import it.brinotor.common.NavLatLon;
import it.brinotor.enm.routedetails.AdvancedRouteDetailsHdController;
import it.brinotor.flurry.FlurryStrings;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.settings.MenuActivity;
import it.brinotor.tutorial.TutorialActivity;
import java.util.concurrent.Semaphore;
import org.json.JSONArray;
import org.json.JSONObject;
import galberio.NavGeoPoint;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.RadioGroup;
import com.androidplot.Plot;
import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYPlot;
import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import galberio.navtrack.TrackPoint;
import galberio.navtrack.TrackSegment;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import it.brinotor.track.Cell;
import it.brinotor.track.MyDataPack;
import it.brinotor.track.MyNaviRunInfo;
import it.brinotor.track.RunKind;
import android.content.ComponentName;
import android.os.IBinder;
import android.media.ExifInterface;
import android.text.format.DateFormat;
import android.view.animation.TranslateAnimation;
import com.androidplot.xy.XYStepMode;
import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import it.brinotor.utils.MercatorPoint;
import java.io.IOException;
import java.text.DecimalFormat;
import galberio.navnetwork.NavRegionsFilter;

/**
 * Glue between the host Activity and the map views: it builds the main view, loads the map and the
 * saved extents, registers broadcast receivers and wires the toolbar buttons. mActivity must be
 * set before onCreate runs.
 * Shared base for the map screen: it receives route-calculation callbacks, track-service binding,
 * plot sample changes and basemap download progress, and drives the related views of mActivity.
 */
public class CommonBase implements DialogInterface.OnClickListener, ServiceConnection, View.OnClickListener, GetTokenInterface, RouteManager.RouteStatesListener,
XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener {
	/**
	 * Preference key that flags a route being edited. checkNavigationModule reads it to re-enter
	 * edit mode, enableEditRouteMode sets it, and disableEditRouteMode and onDestroy remove it.
	 * The code passes the literal string rather than this constant.
	 */
	private static final java.lang.String EDITING_ROUTE = "editing_route";
	private final static String TAG = "CommonBase";
	/**
	 * Static, so every CommonBase in the process reads and writes the same object and a new
	 * instance starts from the bounds the last one left. createOrLoadSavedData fills the four
	 * bounds, and loadMap sets mapSize, maxSide and metersPerPixel on it.
	 */
	protected static MapInfos extents;	//extents of the map in the visualized area
	protected Activity mActivity;
	protected NMapView mapview;
	protected NMainView mNMainView;
	protected NOverlayView overlayView;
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
	 * Created once per process in onCreate and attached to the tile manager by initTileManager on
	 * every resume. It is static, so later instances reuse it.
	 */
	private static volatile TileManagerWifiLockListener wifiLockListener = null;	
	private Handler mHandler;
	/**
	 * Shared preferences file opened in onCreate. It holds first-start flags, the UGC switch,
	 * navigation state and the prompt-shown markers read across this class.
	 */
	protected SharedPreferences mPreferences;
	public SettingsData settingsData;
	/**
	 * Search field of the sight container. showSight sets it, and searchMarinas reads its text
	 * when a search starts.
	 */
	EditText searchBox;// search window
	private UgcNetManagerListener mUgcListner;
	private UploadUgcData uploadUgcDataCallback;
	/**
	 * Receives "update_data" broadcasts while a recording track is bound; onServiceDisconnected
	 * unregisters it.
	 */
	private UpdateReceiver mReceiver;
	private ConnectionBroadcastReceiver mConnBroadcastReceiver;
	/**
	 * Added to ConnectionBroadcastReceiver in onResume and removed in onPause, so connection
	 * events reach this instance only while it is in the foreground.
	 */
	private ConnectionNotifier connectionNotifier;
	private WindViewController winds;
	private int maxSide; // lato max (px) necessario alla rotazione della
							// mappa
	private int mapSide; // lato (px) delle tile usate
	/**
	 * Several of these values coincide: TERRAIN and MOVETOLATLON are both 6, BING and SETROUTE are
	 * both 5, GOOGLE and QUICKINFO are both 1. A value alone therefore does not tell which group
	 * it belongs to, and onActivityResult matches mostly on literal numbers.
	 */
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
	/**
	 * Static, so the GPS-disabled alert in onCreate appears at most once per process, however many
	 * times the screen is recreated.
	 */
	private static boolean gpsAlertShown = false;
	private static int inforouteBoxHeight = -1;
	
	/**
	 * Static icon shown in the search-result balloon. setIconBitmap recycles the previous bitmap
	 * when a different one arrives, and moveTo drops a reference to one that was already recycled.
	 */
	private static Bitmap iconBitmap;
	private LinearLayout myInfoL;
	/**
	 * Uri returned by Utils.camera when a photo is requested. onActivityResult for request 8
	 * passes it to Utils.processImage and then clears it.
	 */
	private static Uri picture;
	public final static String PLAYBACK_ACTION = "it.brinotor.track.PLAYBACK_ACTION";
	private LinearLayout routeEditConsoleContainer, routeEditAdditionalControls;
	public static final int PURCHASE_NAVIGATION_MODULE_REQUEST = 40;
	/**
	 * Milliseconds between an "update_show" broadcast and the silent update check it schedules.
	 */
	private final long DELAYTIME = 1000;
	/**
	 * Compared against the empty string in the download-finished callback, which then resets it to
	 * empty.
	 */
	private String mLatestRegionPurchased = ""; //to track the specific last region we just started downloading/purchasing
	/**
	 * The handler and runnable are shared by the update receiver, which schedules handleUpdate,
	 * and checkAttention, which schedules the attention popup. A new schedule from either one
	 * overwrites the other, and onPause removes whichever is pending.
	 */
	private Runnable delayedShowAction;
	private Handler delayedHandler;
	/**
	 * startup is true from onCreate until the end of the first onResume. alreadServingStartup
	 * makes that first resume post the delayed banner request only once.
	 */
	private boolean startup = false, alreadServingStartup = false, shouldShowAttention = false;
	/**
	 * Taken from the "initialStart" preference in onCreate. It gates the update receiver, and the
	 * first onPause clears both the field and the stored preference.
	 */
	private boolean isInitialStartup = false;
	private CheckBox attentionButton;
	private PopupWindow attentionWindow;
	/**
	 * Interface components
	 */
	private CheckBox distanceButton;
	public CheckBox locationButton;
	/**
	 * Mode flags set by the intent handlers (sight, tide/current pin, wind). onResume skips
	 * track-service binding and the tile manager in tide mode, and onKeyDown resets all of them
	 * when Back or Home leaves the mode.
	 */
	private boolean sightEnabled = false;
	private boolean tideAndCurrentEnabled = false;
	private boolean isExiting = false;
	private boolean windEnabled = false;
	/**
	 * Set when a search or menu result moves the map, written into the saved instance state, read
	 * back in onCreate and cleared at every onPause.
	 */
	private boolean mDontReloadExtents = false;
	/**
	 * Tile manager mode requested by the menu or settings results. initTileManager consumes it on
	 * the next resume and resets it to NORMAL_MODE.
	 */
	public enum Mode {NORMAL_MODE, INSTALL_MODE, UNINSTALL_MODE};
	/**
	 * True from onCreate and after download-related results, and cleared in onResume.
	 */
	private boolean disableMapRefresh;
	private Mode mode;
	private String locationName = null;
	/**
	 * Set when the screen opens in sight mode. The connection notifier then skips starting the
	 * download service.
	 */
	private boolean MYINFO_SIGHT = false;
	Intent downloadService = null;
	/**
	 * Set and cleared by the basemap status callbacks. onResume uses it to show the progress bar
	 * again after the screen comes back.
	 */
	private boolean mIsBasemapDownloading = false;
	/**
	 * Last values reported by the basemap downloader; mProgress is a whole percentage from 0 to
	 * 100.
	 */
	private int mProgress = 0, mDownloadedBytes = 0, mTotBytes = 0;
	private Track mTrack;
	NavNetworkLoggerSendThread mTideAndCurrentThread = null;

	/**
	 * Non-null only between initTileManager in onResume and onPause, which unsets it from the main
	 * view and clears it.
	 */
	private NavTileManager tilesService;
	private UpdateManager updateManager;
	/**
	 * Helper class to handle the download options if the user is browsing a S57 area.
	 */
	private ChartSelectorHandler chartSelectorHandler;
	/**
	 * Cleared in onResume; onPause writes the SavedData only while it is false.
	 */
	private boolean doNotSaveMapInfo;
	private SightOverlay mSightOverlay;
	private WindBarController mBarController;
	private GetBanner mBanner;
	private Runnable bannerRunnable;
	private AccountRequests mAccountRequests;
	private ActionSheet mTrackDialog;
	/**
	 * Ski statistics dialogs. updateGeneralInfos refreshes their content from each "update_data"
	 * broadcast, and onClick shows the one that matches the tapped statistics layout.
	 */
	private Dialog mSpeedDialog, mRunsDialog, mElevationDialog, mTimeDialog, mVerticalDialog, mDistanceDialog;
	private RouteManager mRouter;
	/**
	 * Cast to RouteButton and TrackButton wherever their states are changed, so the layout must
	 * supply those widget types.
	 */
	private View routeButton, trackButton;
	private View mTapOverlay;
	private EditText trackNameET;
	/**
	 * Database id of the track to restore. It comes from SavedData, loadMap reloads the track when
	 * it is positive, and onPause saves it unless an active track item supplies its own id.
	 */
	private int trackID;
	/**
	 * Route-search result kept by onActivityResult (result 21 for request 1, result 3 for request
	 * 11). onActivityResult clears it first, and onResume passes it to moveToRoute and then clears
	 * it again.
	 */
	private Intent routeResultIntent;
	private Intent mUdsManager;
	/**
	 * Fixed-rate timer for UGC refresh. activateUgc creates it when UGC is on and cancels it when
	 * asked to turn UGC off.
	 */
	private Timer mUgcRefreshTimer;
	/**
	 * Most recent pending sample update. onSampleChanged removes the previous one before posting,
	 * so only the newest sample is processed.
	 */
	private Runnable updateSample;
	LocalBroadcastManager mBroadcastManager;
	int l, t, r, b;
	/**
	 * Passed to setRouteConsoleLayout on rotation and saved under "NAVIGATING_OFFSET" in onPause
	 * when a route is in the console.
	 */
	int offset;
	/**
	 * Handles the local "disable_location_button" broadcast. Registered in onCreate and
	 * unregistered in onDestroy.
	 */
	final BroadcastReceiver disableLocationButtonBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.e(TAG,"localReceiver: " + "BroadcastReceiver");
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("disable_location_button")) {
						// Does nothing when the button is already off. Otherwise it stops compass
						// rotation first, then unchecks the button and turns off GPS
						// auto-centering, so the map stops following the position.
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
	/**
	 * Last GPS position restored from the saved instance state. It is handed to the track activity
	 * and to Utils.processImage when a photo is stored.
	 */
	private int mSavedLastX;
	private int mSavedLastY;
	private static boolean isPreview = false;

		
	/**
	 * Opens the product list or a single product's details when another component broadcasts
	 * "show_products" or "show_product_details".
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
	/**
	 * True while the bound TrackService holds the track this screen shows. manageTrackSki lets the
	 * track button work while it is set even if GPS is off, and the menu result clears it when the
	 * track has been deleted.
	 */
	private boolean trackIsRecoding;
	
	/**
	 * With the ATTENTION_SHOW_KEY extra it only arms shouldShowAttention for the next
	 * checkAttention. Without it the attention state is evaluated at once.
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

	/**
	 * Handles two actions. "update_show" is registered only on an initial start; "start_enm_trial"
	 * is registered when the user picks the trial offer in routeButtonDisabledAction.
	 */
	private final BroadcastReceiver updateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action != null) {
				if (action.equals("update_show")) {
					// All three are needed by handleUpdate, so the broadcast is ignored until the
					// map has been built.
					if (chartSelectorHandler != null && mNMainView != null && extents != null) {
						// Cancels a pending update or attention popup and stops the attention
						// bounce. Several "update_show" broadcasts within DELAYTIME therefore
						// collapse into one update check, which runs DELAYTIME after the last
						// broadcast.
						if (delayedHandler != null && delayedShowAction != null) {
							delayedHandler.removeCallbacks(delayedShowAction);
							delayedHandler = null;
							delayedShowAction = null;
							shouldShowAttention = false;
							if (attentionButton != null && attentionButton.getVisibility() == View.VISIBLE) {
								attentionButton.clearAnimation();
							}
						}
						// Show the update after a short delay
						delayedHandler = new Handler();

						delayedShowAction = new Runnable() {
							public void run() {
								handleUpdate();
							}
						};

						// handleUpdate runs DELAYTIME (1000 ms) later on the thread that received
						// the broadcast.
						delayedHandler.postDelayed(delayedShowAction, DELAYTIME);
					}
				}
				if (action != null) {
					if (action.equals("start_enm_trial")) {
						// Backs up the trial counter for feature 2 with the current time as both
						// timestamps, enabled, and a count of 0, then opens a fresh route in edit
						// mode.
						BackedupCountersManager.getInstance().backupTrialCounter(2, System.currentTimeMillis(), System.currentTimeMillis(), true, 0, InAppProductsManager.getNavModuleStoreID());
						createAndEditNewRoute();
					}
				}
			}
		}

	};
	
	/**
	 * "gift_ok" starts a manual update check centred on the current extents; "gift_exit" does
	 * nothing.
	 */
	private final BroadcastReceiver giftReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null) {
					if (action.equals("gift_ok")) {
						// The chart selector may not exist yet when the gift dialog is confirmed,
						// so it is created before use.
						initChartSelectorHandlerIfNeeded();
						chartSelectorHandler.initiateManualCheckForUpdates(mNMainView,new Point(extents.getCenterX(), extents.getCenterY()));
					}else if (action.equals("gift_exit")) {
					}
				}

			}
		}

	};

	boolean repeted = false;
	int errorIndex = -1;
	/**
	 * Preference key that isRouteButtonEnabled reads. The code passes the literal string
	 * elsewhere.
	 */
	public final String ROUTE_BUTTON_ENABLE = "route_button_enable";
	int doubleChecked = 0;

	/**
	 * Handed to the map drawing thread and to the overlay in onResume. Message 0 resets the
	 * multi-touch offset and redraws the overlay untransformed; message 1 recentres the map on the
	 * Point carried in msg.obj without animation.
	 */
	@SuppressLint("HandlerLeak")
	protected Handler drawingThreadHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				mNMainView.resetMultiTouchOffset();
				if (overlayView.blinker != null) {
					// Zero translation, scale 1.0, a pivot at the overlay's centre and an identity
					// matrix draw the overlay exactly as laid out, undoing any pinch transform
					// still applied.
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
	 * Rejects any Activity that does not implement MainActivityInterface, because lifecycle and
	 * layout calls cast mActivity to it. No views exist yet; they are created in onCreate.
	 */
	public CommonBase(Activity act) {
		if (act instanceof MainActivityInterface) {
			mActivity = act;
		} else {
			throw new IllegalArgumentException("Doesn't implement MainActivityInterface");
		}
		// Handler() binds to the calling thread's Looper, so the object must be built on a thread
		// that has one. Every later mHandler post runs on that thread.
		mHandler = new Handler();
		mUgcListner = new UgcNetManagerListener(mHandler);
		setUploadUgcDataCallback(new UploadUgcData(getMainActivity(), mHandler));
		mode = Mode.NORMAL_MODE;
		mReceiver = new UpdateReceiver(this);
	}


	/**
	 * Static with a WeakReference, so a registered receiver does not keep a discarded CommonBase
	 * alive; broadcasts arriving after collection are dropped.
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
					// Only "update_data" is handled here; "update_plot" is also registered but
					// ignored.
					if (actionString.equalsIgnoreCase("update_data")) {
						commonBase.updateGeneralInfos(intent);
					}
				}
			}

		}
	};

	/**
	 * Copies the live ski statistics from a TrackService broadcast into the upper and lower panels
	 * and then into the six detail dialogs. Missing extras default to 0, and distance-related
	 * values are converted by Utils using the current distance units.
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
		// The long extra is held as a double and cast back, so 3600 seconds arrives at setSKITime
		// as 3600.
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
	
	private class CenterTrackRunnable implements Runnable {
		private Point point;

		public void setPoint(Point point) {
			this.point = point;
		}

		public void run() {
			if (touchedAtLeast == true) {
				mNMainView.setCenter(new Point(point.x, point.y),false, false, true);
				overlayView.getTrackPinView().setPoint(point);
			}
		}
	}
	private CenterTrackRunnable centerfortrack = new CenterTrackRunnable();
	Runnable flurryRunnable = new Runnable() {
		@Override
		public void run() {
			FlurryAgent.logEvent("148. Route - route not available");
		}
	};
	private Timer timer;
	private boolean isDownloadBasemapErrorPresent = false;




    /**
     * Builds the main map view from the class the host Activity supplies, through its (Context,
     * AttributeSet) constructor. When reflection fails it falls back to GoogleMapsMainView, and to
     * a plain NMainView if that constructor throws IllegalArgumentException or
     * IllegalStateException. The finally block ensures a non-null view is added full-size to
     * mainviewFrame. With initMainViewFlag false and a view already present, nothing happens;
     * loadMap relies on this to reuse the view created in onCreate.
     */
    private void initMainView(Boolean initMainViewFlag) {
        if(initMainViewFlag || mNMainView == null){
        FrameLayout mainframe = ((FrameLayout) mActivity.findViewById(R.id.mainviewFrame));
        Class<? extends NMainView> mainViewCls = (Class<? extends NMainView>) ((MainActivityInterface)mActivity).getMainViewCls();
        try {
            Constructor<? extends NMainView> mainViewCstr =
                    mainViewCls.getConstructor(new Class[]{Context.class, AttributeSet.class});
            mNMainView = mainViewCstr.newInstance(mActivity, null);
        } catch (Exception e) {
            e.printStackTrace();
            // Fall back to GoogleMapsMainView as default
            try {
                mNMainView = new GoogleMapsMainView(mActivity, null);
            } catch (IllegalArgumentException  | IllegalStateException e1) {
                mNMainView = new NMainView(mActivity, null);
            }
        }finally {
            if(mNMainView == null){
                mNMainView = new NMainView(mActivity, null);
            }
            mainframe.addView(mNMainView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // Added after the main view, so this empty full-frame view sits above it in drawing order.
        mTapOverlay = new View(mActivity, null);
        mainframe.addView(mTapOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }
    }


    /**
     * Must run after the constructor and before onResume. Order matters here: the content view is
     * set before initMainView looks up mainviewFrame, the location manager is initialised with the
     * new main view, and saved extents are loaded before loadMap reads them.
     */
    public void onCreate(Bundle savedInstanceState) {
        Log.w("CommonBase", "onCreate(): " + toString());
        this.disableMapRefresh = true;
        Context appContext = mActivity.getApplicationContext();
        mActivity.getResources().getBoolean(R.bool.isTablet);
        if (savedInstanceState != null)
            mDontReloadExtents = savedInstanceState.getBoolean("dontReloadExtents", false);
        else
            mDontReloadExtents = false;

        // Sets a default result of 1 for the caller before any other result is chosen.
        mActivity.setResult(1);
        mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Activity.MODE_PRIVATE);
        if (ApplicationCommonCostants.getDeviceId() == null) {
            ApplicationCommonCostants.setDeviceId(appContext);
        }
        this.startup = true;
        // Chained assignment: both fields take the "initialStart" preference (default false), so
        // an initial start also arms the attention popup.
        this.shouldShowAttention = this.isInitialStartup = mPreferences.getBoolean("initialStart", false);
        GetToken.GETTOKENINSTANCE.refreshToken();

        // The x and y positions are written together by onSaveInstanceState, so finding
        // "last_pos_x" implies "last_pos_y" is there too.
        if (savedInstanceState != null && savedInstanceState.containsKey("last_pos_x")) {
            mSavedLastX = savedInstanceState.getInt("last_pos_x");
            mSavedLastY = savedInstanceState.getInt("last_pos_y");
        }

        // Copies five bundled icons into the icon directory as PNG files. The first failure skips
        // the remaining copies and is only logged.
        if (StorageUtils.isExternalStorageMounted()) {
            try {
                InputStream fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_brinotor_logo);
                File brinotorLogo = new File(ApplicationCommonPaths.iconPath,"kmz_brinotor_logo.png");
                StreamUtils.copy(fIn, brinotorLogo);
                StreamUtils.close(fIn);
                fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_end_icon);
                File endIcon = new File(ApplicationCommonPaths.iconPath,"kmz_end_icon.png");
                StreamUtils.copy(fIn, endIcon);
                StreamUtils.close(fIn);
                fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_photowp_icon);
                File photoMarkerIcon = new File(ApplicationCommonPaths.iconPath,"kmz_photowp_icon.png");
                StreamUtils.copy(fIn, photoMarkerIcon);
                StreamUtils.close(fIn);
                fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_start_icon);
                File startIcon = new File(ApplicationCommonPaths.iconPath,"kmz_start_icon.png");
                StreamUtils.copy(fIn, startIcon);
                StreamUtils.close(fIn);
                fIn = mActivity.getBaseContext().getResources().openRawResource(R.raw.kmz_wp_icon);
                File markerIcon = new File(ApplicationCommonPaths.iconPath,"kmz_wp_icon.png");
                StreamUtils.copy(fIn, markerIcon);
                StreamUtils.close(fIn);            
            }
            catch (Exception e) {
                Log.e("CommonBase", "error copying raw resources");
                e.printStackTrace();
            }
        }
        else {
            // Without external storage, a dialog whose OK button finishes the activity. Setup
            // continues meanwhile, so the map is still built.
            AlertDialog noStorageDialog = new AlertDialog.Builder(mActivity).create();
            noStorageDialog.setTitle(mActivity.getString(R.string.alert_sd_not_found));
            noStorageDialog.setMessage(mActivity.getString(R.string.alert_mount_sd));
            noStorageDialog.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    mActivity.finish();
                }
            });
            noStorageDialog.show();
        }
        FacebookManager.get().checkLogin(mActivity);

        settingsData = SettingsData.getInstance(mActivity);
        Bundle extras = mActivity.getIntent().getExtras();
        // The wind forecast is on only when the launching intent carries "WIND_OVERLAY" true;
        // absent extras turn it off. The value is saved at once.
        if (extras != null) {
            settingsData.windForecast = extras.getBoolean("WIND_OVERLAY");
        } else {
            settingsData.windForecast = false;
        }
        settingsData.doSave();

        //TRACK
        mIntentTrackService = new Intent(appContext, TrackService.class);
        mTrack = null;

        // The layout must be in place before initMainView, which looks up mainviewFrame in it.
        mActivity.setContentView(((MainActivityInterface)mActivity).getLayoutID());
        initMainView(true);
        mUgcListner.setMainView(mNMainView);

        NLocationManager.init(appContext, mNMainView);
        try{
            // The GPS-disabled alert appears only when enabling GPS fails and it has not yet been
            // shown in this process.
            if((!NLocationManager.getInstance().enableGPS()) && (!gpsAlertShown)) {
                Utils.showGpsDisabledAlert(mActivity);
                gpsAlertShown = true;
            }
        } catch (Exception e) { e.printStackTrace(); }

        // Fills extents and may restore activeR and trackID. The returned flag says whether stored
        // bounds existed; the initial-start branch below uses it to decide whether to centre on
        // GPS instead.
        boolean extentsLoadedFromPreferences = createOrLoadSavedData().stateReaded();
        mAccountRequests = new AccountRequests(mActivity, "CommonBase");
        mAccountRequests.setResultListener(new AccountRequests.LoginResultListenerInterface() {
            @Override
            public void getLoginResult(int status) {
                // Status 403 shows the wrong-password dialog, posted through mHandler so it runs
                // on the thread that created this object.
                if (status == 403) {
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mAccountRequests.showWrongPasswordDialog();
                        }
                    });
                }
            }
        });

        uploadUgcDataCallback.setAccountRequest(mAccountRequests);

        mBanner = new GetBanner(mActivity);

        // Needs extents, set just above, and the content view.
        loadMap();

        Log.w("CommonBase", "Create activity " + mActivity.toString());

        // Registered on the application context and unregistered in onDestroy.
        mConnBroadcastReceiver = new ConnectionBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        appContext.registerReceiver(mConnBroadcastReceiver, filter);

        mUdsManager = new Intent(appContext, UdsManager.class);

        connectionNotifier = new ConnectionNotifier(this);
        ApplicationCommonCostants.isConnectionAlive = BrinotorApplication.getConnectionManager().isActiveNetworkConnected();

        // Static and created once; later instances reuse the first listener.
        if(wifiLockListener == null){
            wifiLockListener = new TileManagerWifiLockListener(mActivity);
        }

        IntentFilter disableLocationButtonFilter = new IntentFilter();
        IntentFilter attentionButtonFilter = new IntentFilter();
        attentionButtonFilter.addAction("handle_attention");
        disableLocationButtonFilter.addAction("disable_location_button");


        downloadService = new Intent(mActivity, DownloadService.class);
        downloadService.setAction("DOWNLOADCHARTSACTION");
        mBroadcastManager = LocalBroadcastManager.getInstance(mActivity.getApplicationContext());
        mBroadcastManager.registerReceiver(disableLocationButtonBroadcastReceiver, disableLocationButtonFilter);
        mBroadcastManager.registerReceiver(attentionReceiver, attentionButtonFilter);

        // The update receiver and update manager exist only on an initial start; the first onPause
        // unregisters and drops them. GPS centering happens only when no stored bounds were found.
        if (isInitialStartup){
            this.updateManager = new UpdateManager(mActivity);
            IntentFilter updateFilter = new IntentFilter();
            updateFilter.addAction("update_show");
            mBroadcastManager.registerReceiver(updateReceiver, updateFilter);

            if(isBoating() && !extentsLoadedFromPreferences)
                centerAppOnGpsPoint();
        }

        IntentFilter detailsFilter = new IntentFilter("show_product_details");
        detailsFilter.addAction("show_products");
		mBroadcastManager.registerReceiver(dialogReceiver, detailsFilter);

        IntentFilter giftFilter = new IntentFilter();
        giftFilter.addAction("gift_ok");
        giftFilter.addAction("gift_exit");
        mBroadcastManager.registerReceiver(giftReceiver,giftFilter);
        // One logging thread per instance, started here and stopped in onDestroy.
        if(mTideAndCurrentThread == null){
            mTideAndCurrentThread =  new NavNetworkLoggerSendThread();
            mTideAndCurrentThread.start();
        }

        // Registers for basemap progress, status and error callbacks handled at the end of this
        // class.
        NavBasemapsDownloader tmpBasemaDownloader = BrinotorApplication.getNavBasemapsDownloader();
        if(null != tmpBasemaDownloader){
            tmpBasemaDownloader.addListener(this);
        }
    }

    /**
     * Moves the extents so the last GPS fix is at the centre, keeping the current span: offset is
     * half the map width in map units, mapSize * metersPerPixel / 2. With mapSize 512 and 10 m per
     * pixel the offset is 2560, so a fix at x = 100000 gives west 97440 and east 102560. In
     * onCreate it runs after loadMap has set both factors.
     */
    private void centerAppOnGpsPoint() {
        NLocationManager loc = null;
        try {
            loc = NLocationManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loc != null && loc.isEnabled()) {
            Point latestGpsPoint = loc.getLastGpsPoint();
            // A fix with x or y equal to 0 is treated as no fix, and the extents stay as they are.
            if (latestGpsPoint.x != 0 && latestGpsPoint.y != 0) {
                int tmpMapSize = extents.mapSize;
                double tmpMetersPerPixel = extents.metersPerPixel;
                if (tmpMapSize > 0 && tmpMetersPerPixel > 0) {
                    int offset = (int) ((double) (tmpMapSize * tmpMetersPerPixel) / (double) 2);
                    extents.setWest(latestGpsPoint.x - offset);
                    extents.setNorth(latestGpsPoint.y + offset);
                    extents.setEast(latestGpsPoint.x + offset);
                    extents.setSouth(latestGpsPoint.y - offset);
                }
            }
        }
    }

    /**
     * Request code 60; onActivityResult only logs result 100 for it. The lower ski panel is
     * swapped for the speed panel while the track screen is open.
     */
    protected void startTrackActivity() {
        Intent i = new Intent(mActivity, SkiTrackActivity.class);
        i.putExtra("mSavedLastX", mSavedLastX);
        i.putExtra("mSavedLastY", mSavedLastY);
        mActivity.startActivityForResult(i, 60);
        Utils.setViewVisibility(mActivity, R.id.speedforskitrack, View.VISIBLE);
        Utils.setViewVisibility(mActivity, R.id.completeskitrack, View.GONE);
    }


    /**
     * Request 1010, the same value as PRODUCT_LIST_ACTIVITY.
     */
    private void showProductList() {
        Intent intent = new Intent(BrinotorApplication.getAppContext(), ProductListActivity.class);
        mActivity.startActivityForResult(intent, 1010);
    }

    /**
     * Starts the details screen only when the broadcast carries both STORE_ID and TYPE; request
     * 1020 equals PRODUCT_DETAILS_ACTIVITY and MAP_OPTIONS_ACTIVITY.
     */
    private void showSpecificProduct(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.containsKey("STORE_ID") && extras.containsKey("TYPE")) {
            Intent productIntent = new Intent(mActivity, ProductDetailsActivity.class);
            productIntent.putExtras(extras);
            mActivity.startActivityForResult(productIntent, 1020);
        }
    }

    /**
     * With stored state it copies the four bounds into extents, creating extents only if none
     * exist yet, so mapSize and metersPerPixel from an earlier instance survive. It also restores
     * trackID and, for a positive route id, loads that route outside edit mode. Without stored
     * state it builds fresh default extents and sets trackID to 0. The SavedData is returned so
     * the caller can ask whether state was read.
     */
    private SavedData createOrLoadSavedData(){
        SavedData savedData = new SavedData("Marine_EuropeHD");
        if (savedData.stateReaded()) {
            if (extents == null)
                extents = new MapInfos();
            extents.setWest(savedData.west);
            extents.setNorth(savedData.north);
            extents.setEast(savedData.east);
            extents.setSouth(savedData.south);
            trackID = savedData.trackID;
            Log.i("CommonBase", " is some route: " + savedData.routeID);
            if (savedData.routeID > 0) {
                try {
                    // Any exception, including a route that fails to load, is only printed.
                    activeR = Route.loadRoute(savedData.routeID, mActivity.getApplicationContext());
                    activeR.editing = false;
                } catch (Exception e) {
                    e.printStackTrace();
                };
            }


        } else {
            extents = new MapInfos();
            extents.setWest(-847084);
            extents.setNorth(6860863);
            extents.setEast(3347220);
            extents.setSouth(2666559);
            trackID = 0;
        }
        return savedData;
    }

    /**
     * Only on phones or non-HD layouts while a route is shown in the navigation console. Landscape
     * hides the console and portrait shows it again and moves the search and zoom groups by
     * offset; both refit the map with autozoom.
     */
    private void setConsoleOnRotation(int orientation) {
        if (!Utils.isHDonTablet(mActivity) && mNMainView.routeInConsole == true) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                HCSRelativeLayout layout = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group);
                HCSRelativeLayout layout1 = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group_down);

                if (Utils.isNavigationModuleAvailable(mActivity) && overlayView != null) {
                    overlayView.hideRouteNavigationConsole();
                    mNMainView.autozoom(0, 0, true, true);
                }
            } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (Utils.isNavigationModuleAvailable(mActivity) && overlayView != null) {
                    overlayView.showRouteNavigationConsole();
                    mNMainView.autozoom(0, 0, true, true);
                }
                HCSRelativeLayout searchGroup = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group);

                if (searchGroup != null)
                    searchGroup.setRouteConsoleLayout(offset);
                HCSRelativeLayout searchGroupdown = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group_down);

                if (searchGroupdown != null)
                    searchGroupdown.setRouteConsoleLayout(offset);
            }
        }
    }

    /**
     * Forwards the new configuration to the main view and adjusts the route console on phones.
     * Plot invalidation is posted through mHandler so it runs after the current configuration
     * callback has returned.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        mNMainView.notifyConfigurationChanged(newConfig);
        if (!Utils.isHDonTablet(mActivity)) {
            int orientation = newConfig.orientation;
            setConsoleOnRotation(orientation);
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                XYPlotHCS altitudePlot = ((XYPlotHCS) mActivity.findViewById(R.id.altitudePlot));
                XYPlotHCS speedPlot = ((XYPlotHCS) mActivity.findViewById(R.id.speedPlot));

                if (speedPlot != null) {
                    speedPlot.invalidateOldDraw();
                }
                if (altitudePlot != null) {
                    altitudePlot.invalidateOldDraw();
                }
            }
        });

        if (mAccountRequests != null) {
            mAccountRequests.updateDialogIfNecessary();
        }
    }


    /**
     * Builds the map view stack on top of the main view and wires the toolbar. It needs extents
     * and the content view. Layers are added in the order tiles, wind, overlay, which is also
     * their drawing order, and a saved track is restored last.
     */
    private void loadMap() {
        setMapSize();
        try {
            // Called for its initialisation side effect. After an exception it is retried once,
            // and a second failure propagates.
            BrinotorApplication.getAppConfig().getNavManager();
        } catch (Exception n) {
            FlurryService.logException("CommonBase", n);
            android.util.Log.e("CommonBase", "Wrong initialization");
            BrinotorApplication.getAppConfig().getNavManager();

        } catch(UnsatisfiedLinkError e){
            BrinotorApplication.setStackTrace(Utils.getStackTraceFromPrint(e));
            SplashActivity.errorDialogBuilder(mActivity, mActivity.getString(R.string.nullex));
            return;
        }
        SettingsData currentSettings = settingsData;
        sendMapParameters();
        extents.mapSize = mapSide;
        extents.maxSide = maxSide;
        Log.i("CommonBase", "MAXSIDE " + maxSide);
        Log.i("CommonBase", "MAPSIDE " + mapSide);
        // Width of the visible area in map units divided by the bitmap side. A span of 4194304
        // units over a 1024-pixel bitmap gives 4096 per pixel.
        extents.metersPerPixel = (double) (extents.getEast() - extents.getWest()) / (double) extents.mapSize;
        // Distance, bearing and hide-distance views are passed as null to both the main view and
        // the overlay.
        View distance = null;
        View bearing = null;
        View hideDistance = null;
        View scaleText = mActivity.findViewById(R.id.scaleText);
        View scaleLine = mActivity.findViewById(R.id.scaleLine);
        // false reuses the view built in onCreate and creates one only if it is missing.
        initMainView(false);
        mNMainView.setKey(TargetCostants.KEYS);
        mNMainView.setOwner(mActivity);
        mNMainView.setRoute(activeR);
        mNMainView.setDistance(distance);
        mNMainView.setBearing(bearing);
        mNMainView.setScaleLine(scaleLine);
        mNMainView.setScaleText(scaleText);
        mNMainView.setExtents(extents);
        mNMainView.initS57Detector();
        mapview = new NMapView(mActivity, extents, false);
        mNMainView.addView(mapview);
        mNMainView.setMapView(mapview);
        winds = new WindViewController(mActivity, null);
        winds.setExtents(extents);
        mNMainView.addView(winds);
        overlayView = new NOverlayView(mActivity, extents, distance, activeR, bearing, hideDistance);
        Button undo = (Button) mActivity.findViewById(R.id.routeUndoButton);
        mNMainView.setUndoButton(undo);
        routeEditAdditionalControls = (LinearLayout) mActivity.findViewById(R.id.routeEditAdditionalControls);
        mNMainView.setRouteLayout(routeEditAdditionalControls);
        routeDistance = (TextView) mActivity.findViewById(R.id.routeText);
        mNMainView.setRouteDistance(routeDistance);

       LinearLayout speedL = ((LinearLayout) mActivity.findViewById(R.id.speed_layout));

       boolean isTopLevel;
       // True when the activity is not embedded in a parent activity; the overlay lays out its
       // speed label differently in each case.
       if(mActivity.getParent() == null)
           isTopLevel = true;
       else
           isTopLevel = false;

       overlayView.setSpeedLabel(speedL,isTopLevel);
        mNMainView.addView(overlayView);
        overlayView.setScaleLine(scaleLine);
        overlayView.setScaleText(scaleText);
        overlayView.setWinds(winds);
        mSightOverlay = (SightOverlay) mActivity.findViewById(R.id.sightOverlay);
        mNMainView.setObject(overlayView, winds, mSightOverlay);
        ImageButton zoomUp = (ImageButton) mActivity.findViewById(R.id.zoomup);
        ImageButton zoomDown = (ImageButton) mActivity.findViewById(R.id.zoomdown);
        ImageButton camera = (ImageButton) mActivity.findViewById(R.id.camera);
        // Zoom buttons go straight to the main view; the other toolbar buttons come back to this
        // class's onClick.
        zoomUp.setOnClickListener(mNMainView);
        zoomDown.setOnClickListener(mNMainView);
        camera.setOnClickListener(this);
        View settings = mActivity.findViewById(R.id.settingsButton);
        ImageButton search = (ImageButton) mActivity.findViewById(R.id.searchButton);
        locationButton = (CheckBox) mActivity.findViewById(R.id.locationButton);
        trackButton = mActivity.findViewById(R.id.trackButton);
        distanceButton = (CheckBox) mActivity.findViewById(R.id.distanceButton);
        routeButton = mActivity.findViewById(R.id.routeButton);
        mNMainView.setLocationButton(locationButton);

            settings.setOnClickListener(this);
            search.setOnClickListener(this);
            trackButton.setOnClickListener(this);
            distanceButton.setOnClickListener(this);
            routeButton.setOnClickListener(this);

        // The attention button is optional in the layout, and checkAttention and the receivers
        // check for null.
        attentionButton =  ((CheckBox) mActivity.findViewById(R.id.attentionButton));
        if (attentionButton != null){
            attentionButton.setOnClickListener(this);
        }

        // Alpha 235 of 255 leaves the undo button and route distance background slightly
        // transparent.
        undo.getBackground().setAlpha(235);
        routeDistance.getBackground().setAlpha(235);
        setupOverlayAndLogo(currentSettings);

        // With the forecast off, the wind layer is disabled and detached from the overlay.
        if (!currentSettings.windForecast) disableForecast();

        checkNavigationModule();

        // Restores the saved track with startUp true, so the map is not recentred on it.
        if (trackID > 0) {
            setTrack(trackID, true);
        }
    }



	/**
	 * Delayed banner request. Weak references keep the 60-second post in onResume from holding the
	 * banner or location alive. A null location passed in means get() returns null and no request
	 * is made.
	 */
	private static class BannerRunnable implements Runnable
	{
		private WeakReference<GetBanner> banner;
		private WeakReference<Location> location;
		
		BannerRunnable(GetBanner banner, Location loc)
		{
			this.banner = new WeakReference<GetBanner>(banner);
			this.location = new WeakReference<Location>(loc);
		}
		
		@Override
		public void run() {
			
			GetBanner b = banner.get();
			Location l = location.get();
			if(b!=null && l!=null)
				b.getBanner(l);
		
		}
	}
	
	/**
	 * Shifts the footer right by offset pixels and keeps it stretched to the parent width.
	 */
	public void setLeftOffset(int offset)
	{
		ViewGroup layout = (ViewGroup)mActivity.findViewById(R.id.footerLayout);
		RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)layout.getLayoutParams();
		rllp.leftMargin = offset;
		rllp.width = RelativeLayout.LayoutParams.FILL_PARENT;
		layout.requestLayout();
	}
	
	public void setupOverlayAndLogo(SettingsData s)
	{
		// True for MainActivity and GoogleMapsMainActivity but never for MapOptionsActivity, even
		// if it extends one of them.
		boolean isMainActivity = ((mActivity instanceof MainActivity) || (mActivity instanceof GoogleMapsMainActivity)) && ! (mActivity instanceof MapOptionsActivity);
		setupOverlayAndLogoForMainView(s,isMainActivity);
	}

	/**
	 * Selects the logo and the extra tile overlay for the current settings. The Bing or terrain
	 * overlay is enabled unless an S57 map is selected in a main activity; otherwise an active
	 * overlay is removed. In a main activity an S57 map selected while in GoogleMapsMainActivity
	 * restarts the screen as MainActivity.
	 */
	public void setupOverlayAndLogoForMainView(SettingsData s, boolean considerMainActivity)
	{
		boolean isMainActivity = considerMainActivity;
		ImageView googleLogo = (ImageView)mActivity.findViewById(R.id.googleLogo);
		boolean isGoogleMapsMainActivity  = false;
		try {
			// instanceof throws NoClassDefFoundError when the class cannot be loaded; that case
			// counts as false.
			isGoogleMapsMainActivity = mActivity instanceof it.brinotor.GoogleMapsMainActivity;
		} catch (NoClassDefFoundError e) {
		}
		googleLogo.setVisibility(isGoogleMapsMainActivity ? View.VISIBLE : View.INVISIBLE );
		if ((s.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING || s.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN ) && !(s.selectedMap.isS57Mode() && isMainActivity) ){
			enableOSM(s.mapOverlayV2.getOverlayCode());
			googleLogo.setVisibility(View.VISIBLE);
		}
		else if (mNMainView.isOSMEnalbed()){
			Log.d("CommonBase","disableOSM");
			disableOSM();
			if(! isGoogleMapsMainActivity ) googleLogo.setVisibility(View.INVISIBLE);
		}
		if (isMainActivity){
			Intent i = null;
			try {
				if (s.selectedMap.isS57Mode() && (mActivity instanceof GoogleMapsMainActivity)){
					i = new Intent(mActivity, MainActivity.class);
				}
			} catch (NoClassDefFoundError e) {
			}
			// Finishes before starting the replacement, with zero-duration transitions on both
			// sides, so the switch shows no animation. CLEAR_TOP drops activities above an
			// existing MainActivity.
			if (i != null){
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.finish();
				mActivity.overridePendingTransition(0, 0);
				mActivity.startActivity(i);
				mActivity.overridePendingTransition(0, 0);
			}
		}
	}

	/**
	 * With the navigation module it restores the state saved by onPause. A stored "NAVIGATING" in
	 * the main map reopens the navigation console; otherwise a stored "editing_route" re-enters
	 * route edit mode, hiding the console, details and menu bar and centring on the route. Without
	 * the module the edit controls are hidden and the undo button re-bound. Either way the overlay
	 * receives the edit controls layout.
	 */
	private void checkNavigationModule() {
		SharedPreferences preferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		boolean hasNavigationModule = Utils.isNavigationModuleAvailable(mActivity);
		if (hasNavigationModule) {
			routeEditConsoleContainer = (LinearLayout) mActivity.findViewById(R.id.route_edit_console_container);
			boolean isNavigating = preferences.getBoolean("NAVIGATING", false);
			boolean isEditingRoute = preferences.getBoolean("editing_route", false);
			Log.i("CommonBase", " isNavigating "+isNavigating);
			if(activeR!=null)
			{
				// Navigation restore takes precedence over edit restore when both flags are
				// stored.
				if(isNavigating && isInMainMap())
				{
					enableRouteNavigationConsole();
				}
				else if (isEditingRoute){
					enableEditRouteMode();
					disableRouteNavigationConsole();
					mNMainView.routeDetailsController.hideUI();
					activeR.editing = true;
					hideMenuBar();
					mNMainView.getOverlayView().enableEditing(activeR);
					mNMainView.setCenter(activeR.getPoint(), true);
					
				}
			}
		} else {
			// Hides the edit controls, then re-reads the same view from the layout.
			if(routeEditAdditionalControls != null)
				routeEditAdditionalControls.setVisibility(View.GONE);
			routeEditAdditionalControls = (LinearLayout) mActivity.findViewById(R.id.routeEditAdditionalControls);
			
			Button undo = (Button) mActivity.findViewById(R.id.routeUndoButton);
			mNMainView.setUndoButton(undo);
		}
		overlayView.setRouteLayout(routeEditAdditionalControls);
	}
	public void setMapSize() {
		mapSide = BrinotorApplication.getAppConfig().getBitmapSize();

		maxSide = BrinotorApplication.getAppConfig().getScreenSize();
	}
	private void startDownloadService(){
    }

	/**
	 * Restarts what onPause stopped and must follow onCreate, since it uses mapview, overlayView
	 * and locationButton. Order matters: the drawing thread and services start first, the launch
	 * intent is handled before track-service binding, which sight or tide mode suppresses, the
	 * tile manager is set up before first-start logic, and route, distance and edit state are
	 * restored last.
	 */
	public void onResume() {
		
		Utils.setViewVisibility(mActivity, R.id.skiroute_fl, View.VISIBLE);
		locationButton.setOnClickListener(this);

		// Timed analytics events end only when this screen is not embedded in a parent activity.
		if (mActivity.getParent() == null){
			FlurryAgent.endTimedEvent("3 - Time spent in NewsStand");
			if(mActivity.getIntent().getAction() == null)
				FlurryAgent.endTimedEvent("1 - Time spent in Weather&Tides");
		}
		BrinotorApplication.getNavInAppProductsManager();
        // While the products manager is unconfigured and a connection exists, a token refresh with
        // this as listener leads to onGetTokenSucceed, which configures it.
        if (!InAppProductsManager.isConfigured() && ApplicationCommonCostants.isConnectionAlive){
	        Log.i("CommonBase", "onResume, calling products manager");
	        GetToken.GETTOKENINSTANCE.refreshToken(this);
        }
		
		doNotSaveMapInfo = false;
		if (disableMapRefresh) {
			disableMapRefresh = false;
		}
		mapview.startDrawingThread(drawingThreadHandler);
		// UDS
		overlayView.setHandler(drawingThreadHandler);
		UdsManager.setMainActivity((MainActivityInterface) mActivity);
		mActivity.startService(mUdsManager);
		// UGC
		UgcNetManager ugcNetManager = UgcNetManager.getInstance();
		ugcNetManager.startUGCThread();
		ugcNetManager.uploadAllData(getUploadUgcDataCallback());
		if(mAccountRequests != null) mAccountRequests.startRequestsThread();
		boolean ugc_on;
		BrinotorApplication.getNavInAppProductsManager();
		HashMap<String, Vector<InAppBillingProduct>> products = InAppProductsManager.getProductsMap();
		Vector<InAppBillingProduct> purchasedProducts = null;
		if (products != null){
			purchasedProducts = products.get("PURCHASED");
		}

		// Default for "UGC_ON": off for an empty single app with no purchased products, on
		// otherwise. A stored value wins, and the result is written back so the default is
		// persisted.
		if (ApplicationCommonCostants.isEmptySingleApp() && (purchasedProducts == null || purchasedProducts.size() <= 0) )
		{
			ugc_on = mPreferences.getBoolean("UGC_ON", false);
		}
		else{
			ugc_on = mPreferences.getBoolean("UGC_ON", true);
		}
		SharedPreferences.Editor editor2 = mPreferences.edit();
		editor2.putBoolean("UGC_ON", ugc_on);
		editor2.commit();
		activateUgc(ugc_on);
		Location loc = null;
		
		try {
			NLocationManager.getInstance().setMain(mNMainView);
		} catch (Exception e14) {

			e14.printStackTrace();
		}
		try {
			Locale locale = Locale.getDefault();
			Log.i("LANGUAGE ", "" + locale.getLanguage().toUpperCase(locale));
			String lan = locale.getLanguage().toUpperCase(locale);

			// Only Italian, French, Spanish and German are passed through; any other language
			// becomes "EN". A "pt" locale gives "PT" and then "EN".
			if (!lan.equals("IT") && !lan.equals("FR") && !lan.equals("ES") && !lan.equals("DE"))
				lan = "EN";
			NavManager navManager =  BrinotorApplication.getAppConfig().getNavManager();
			navManager.syncSetLanguage(lan);
			
			// riattiva il ugc se è stato rimosso per via del livello di zoom 
			if (extents.metersPerPixel < 13)
				navManager.syncActivateUgc(ugc_on);
			else
				navManager.syncActivateUgc(false);
			
			// Initialised again with the current main view; initialisation in onCreate may have
			// used an earlier view.
			NLocationManager.init(mActivity.getApplicationContext(), mNMainView);
			NLocationManager nlm = NLocationManager.getInstance();
			
			NOverlayView ov = mNMainView.getOverlayView();
			// With GPS on, the last location is kept for the banner and an update is forced so the
			// GPS icon is placed. With GPS off, the location button resets, the icon hides and,
			// unless the distance balloon is showing, both pins are disconnected and reset to the
			// plain pin icon.
			if (nlm != null && nlm.isEnabled()){
				loc = nlm.getLastGpsLocationForBanner();
				
				nlm.forceGpsLocationChanged();
				if (ov.showGpsIcon(true))
					ov.setViewsInPosition();
			}else{
				mNMainView.resetLocationButton();
				ov.hideGpsIcon();
				if(!ov.isDistanceVisible()){
					ov.pin1.connected = false;
					ov.pin2.connected = false;
					ov.pin1.setIconId(R.drawable.pin);
					ov.pin2.setIconId(R.drawable.pin);
				}
				loc = null;
			}
		} catch (Exception e13) {
			e13.printStackTrace();
		}

		Intent intent = mActivity.getIntent();
		
		
		// Handled on every resume with the activity's current intent, so one-shot extras are
		// removed inside handleIntent.
		handleIntent(intent);
		if(isInMainMap())
		{
			
			mBanner.setContext(mActivity);
			mBanner.restoreCookieStore();
			
			mBanner.startThread();
			
		}
		
		String action = "";

		if (intent != null && intent.getAction() != null)
			action = intent.getAction();

		mPreferences.getBoolean("FIRSTDOWNLOADSTARTED", false);
		// The track service is started and bound except in sight or tide mode. onPause unbinds it
		// and ignores the error when no binding exists.
		if(action.equals("it.brinotor.myinfo.SIGTH_ACTION") || tideAndCurrentEnabled)
		{
		}
		else
		{
			mActivity.startService(mIntentTrackService);  
			if (!mActivity.getApplicationContext().bindService(mIntentTrackService, this,
				Context.BIND_AUTO_CREATE)) {
			}
		}
		// The first resume after onCreate delays the banner by 60 seconds and posts it only once;
		// later resumes request the banner immediately.
		if(startup)
		{
			if(!alreadServingStartup)
			{
				alreadServingStartup = true;
				if(mBanner!=null)
					mHandler.postDelayed(new BannerRunnable(mBanner, loc), 60000);
			}
		}
		else if(mBanner!=null)
		{
			mBanner.getBanner(loc);
		}
		ConnectionBroadcastReceiver.addNotifier(connectionNotifier);

		// Re-read because the notifier was detached while paused and may have missed changes.
		ApplicationCommonCostants.isConnectionAlive = ConnectionBroadcastReceiver.isConnectionEnabled(mActivity);
		
		if(!tideAndCurrentEnabled)
		{
			initTileManager();
		}
		// "FIRST_START" is cleared at once, so the branch runs on the very first resume only:
		// inside an S57 area while boating it opens the download selector, otherwise it zooms in
		// far enough for the banner.
		isFirstStart =  mPreferences.getBoolean("FIRST_START", true);
		if(isFirstStart)
		{
			SharedPreferences.Editor edit = mPreferences.edit();
			edit.putBoolean("FIRST_START", false);
			edit.commit();
			if(isBoating() && getMainView().isInsideS57()){
				startDownloadSelector(this);
			}
			else
			{
				zoomToShowBannerIfNeeded();		
			}
		}
		startup = false;
		if(mBarController!=null)
		{
			if(mBarController.isLoaded()) {
				mBarController.showSeekBar();
			}
		}
		// read the stored login information once, or save it if missing
		if(SaveLoginInformation.exists()) {
			if(!SaveLoginInformation.hasBeenRead()){
				readLoginInformation();
			}
		}else {
			new SaveLoginInformation().saveInfo();
		}
		if (ApplicationCommonCostants.isConnectionAlive)
		{
			// Languages are fetched on a minimum-priority thread when a token exists; without one
			// a token refresh is started instead.
			String apiToken = GetToken.GETTOKENINSTANCE.getToken();
			if(apiToken!=null)  
			{
				GetLanguagesThread getLang = new GetLanguagesThread(mActivity.getApplicationContext(), null, apiToken, null);
				getLang.setPriority(Thread.MIN_PRIORITY);
				getLang.start();
			}
			else
			{
				GetToken.GETTOKENINSTANCE.refreshToken();
				Log.w("CommonBase", "GetLanguagesThread: apiToken null!" );

			}
		}
		try{
			// The overlay receives location updates until onPause removes it.
			NLocationManager.getInstance().addListener(mNMainView.getOverlayView());
		}catch(Exception e){
    		Log.e("CommonBase", e.toString());
    	}
		Log.i("CommonBase", "Setup Sonar Charts");
		initChartSelectorHandlerIfNeeded();
		chartSelectorHandler.setupSonarChartsButton();
		// Sent on every resume as well as from loadMap, so settings changed on other screens reach
		// the native map.
		sendMapParameters();
		
		if(mNMainView!=null)
		{
			if(overlayView!=null) overlayView.setDistanceUnits(settingsData.distanceUnits);
			mNMainView.refreshMap();
		}
		// Pins left on are re-measured and the distance button logged; otherwise the distance
		// balloon is hidden.
		if(mNMainView.getOverlayView().pinsEnabled()){
			mNMainView.getOverlayView().setDistanceForPins();
			setDistanceButton(true);
		}else{
			mNMainView.getOverlayView().hideBaloonDistance();
		}
		
		// A route search result stored by onActivityResult is applied now that the views run, and
		// is never applied twice.
		if (routeResultIntent!=null)
			moveToRoute(routeResultIntent, true);
		routeResultIntent=null;
		if(mIsBasemapDownloading){
			mNMainView.showNewProgressBar();
		}
		// Runs only when at least one nav product is purchased, and the renewal check only outside
		// an initial start and in the main map, posted to the UI thread.
		if(!InAppProductsManager.getAllNavProductsPurchased().isEmpty())
		{
			SettingsActivity.resetUGCIfNeeded(mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE));
			//controlla i contenuti in scadenza
			if(!isInitialStartup && !mActivity.isFinishing() && isInMainMap())
			{
				mActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						checkExpiredProducts();
					}
				});
			}
		}
		if(updateManager!=null) 
		{
			updateManager.checkForUpdate();
		}
		
		// A route button left enabled is re-entered in edit mode when the button itself is not yet
		// selected.
		if (isRouteButtonEnabled() && !routeButton.isSelected()){
			if(isInMainMap())
				enableEditRouteModeAfterResume();
		}
		
		// Shared app data still says the distance tool was visible while the pins are off, which
		// happens when the overlay changed and the screen was rebuilt, so the pins are recreated.
		if (((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mVisible &&
			!mNMainView.getOverlayView().pinsEnabled())
		{
			if(isInMainMap() && mNMainView != null)
			{
				restoreDistanceAfterOverlayChanged();
			}
		}
		showGiftDialogIfNeeded(); //shown only the first time
		showEndNavPlusTrialNotificationIfNeeded(); //show notification only the first time the nav plus trial expired
		if(mNMainView!=null)
		{
			if(mNMainView.mEditRouteController!=null)
			{
				if(mNMainView.mEditRouteController.isRouteInEditMode())
				{
					mNMainView.mEditRouteController.startUI();
				}
			}
		}

	}
	
	/**
	 * Shows the gift dialog once in the main map. The "gift_show_flag" preference is written even
	 * when no dialog was shown, such as for an app that is not upgraded, so the check is never
	 * repeated. The message depends on whether a chart was ever purchased.
	 */
	private void showGiftDialogIfNeeded()
	{
		boolean showedGiftPopup = mPreferences.getBoolean("gift_show_flag", false);
		if (!showedGiftPopup && isInMainMap())
		{
			if(BrinotorApplication.isUpgradedApp())
			{
				InAppProductsManager inAppProductManager = InAppProductsManager.getInstance();
				if(inAppProductManager != null)
				{
					boolean chartsPurchased = inAppProductManager.isAtLeastOneProductPurchasedForType("chart");
					Intent i = new Intent();
					Resources res = BrinotorApplication.getAppResources();

					if(!chartsPurchased && isBoating()){
						promptMultiDialog(i, MultiDialog.DialogType.ApplicationGift, "", 
								android.text.Html.fromHtml(res.getString(R.string.gift_dialog_short_message_never_purchased_chart)), 
								android.text.Html.fromHtml(res.getString(R.string.gift_dialog_message_never_purchased_chart)));
					}
					else{
						promptMultiDialog(i, MultiDialog.DialogType.ApplicationGift, "OK", 
								android.text.Html.fromHtml(res.getString(R.string.gift_dialog_short_message_already_purchased_chart)), 
								android.text.Html.fromHtml(res.getString(R.string.gift_dialog_message_already_purchased_chart)));

					}
				}
			}
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("gift_show_flag", true);
			editor.commit();
		}
		
	}
	
	/**
	 * Shows the trial-ended notice for feature 1 once. The trial counters are updated with the
	 * current time first, so "started but no longer active" reflects now.
	 */
	private void showEndNavPlusTrialNotificationIfNeeded() 
	{
		BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
		bcManager.checkTrialRemainingDays(System.currentTimeMillis());
		
		boolean hasTrialExpired = bcManager.isTrialStartedForFeature(1) 
				&& !bcManager.isTrialActiveForFeature(1);
		if(hasTrialExpired)
		{
			boolean isNotificationAlreadyShowed = mPreferences.getBoolean("NAV_PLUS_TRIAL_END_SHOWN", false);
			if(!isNotificationAlreadyShowed)
			{
				Intent intent = new Intent();
				intent.putExtra("TRIAL_NOTIFICATION_TYPE", TrialNotificationDialog.TrialNotificationType.NAV_PLUS_END);
				promptMultiDialog(intent, MultiDialog.DialogType.TrialNotification);
				
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("NAV_PLUS_TRIAL_END_SHOWN", true);
				editor.commit();
			}
		}
	}
	
	/**
	 * Shows the trial-ended renewal dialog for feature 2 once, marked by "ENM_TRIAL_END_SHOWN". It
	 * is called each time the user chooses a new route.
	 */
	private void showEndNavModuleTrialNotificationIfNeeded() 
	{
		BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
		boolean hasTrialExpired =  bcManager.isTrialStartedForFeature(2) 
				&& !bcManager.isTrialActiveForFeature(2);
		if(hasTrialExpired)
		{
			boolean isNotificationAlreadyShowed = mPreferences.getBoolean("ENM_TRIAL_END_SHOWN", false);
			if(!isNotificationAlreadyShowed)
			{
				Intent intent = new Intent();
				intent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.ENM_TRIAL_END);
				intent.putExtra("STORE_ID", InAppProductsManager.getNavModuleStoreID());
				intent.putExtra("TYPE", "UPGRADE");
				promptMultiDialog(intent, MultiDialog.DialogType.ProductRenewOrPurchase);

				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("ENM_TRIAL_END_SHOWN", true);
				editor.commit();
				
			}
		}
		
	}

	private void zoomToShowBannerIfNeeded()
	{  
		// Above 4000 meters per pixel the map zooms in one step; otherwise any running zoom
		// animation ends.
		if(getMapView().getMetersPerPixel() > 4000) 
			getMainView().zoomUp(); 
		else
			getMainView().endAnimation(); 
	}
	
	/**
	 * On the UI thread it switches to download-area selection, ensures the chart selector exists
	 * for the given base, and broadcasts "handle_chartselector" with the GOV map type's resource
	 * id.
	 */
	private void startDownloadSelector(final CommonBase commonBase )
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setDownloadInstallTileMode(true);
				if (chartSelectorHandler == null){
					chartSelectorHandler = new ChartSelectorHandler(commonBase);
				}
				Intent it = new Intent("handle_chartselector");
				it.putExtra("chartSelectorModeKey", MapType.GOV.getResourceId());
				broadcastResult(it); 
			}
		});

	}
	private void broadcastResult(Intent intent)
	{
		// Dropped silently before onCreate has created the broadcast manager.
		if (mBroadcastManager != null)
			mBroadcastManager.sendBroadcast(intent);		
	}
	
	private boolean isBoating(){
		return "it.brinotor.singleAppEuropeHD".equals("it.brinotor.singleAppMarineLakes") ||
		"it.brinotor.singleAppEuropeHD".equals("it.brinotor.singleAppMarineLakesHD");
	}
	
	/**
	 * Rebuilds both distance pins and the balloon from the positions saved in the application's
	 * shared data, then checks the distance button.
	 */
	private void restoreDistanceAfterOverlayChanged() 
	{
		Point p1,p2;
		p1 = ((BrinotorApplication) BrinotorApplication.getApplication()).mShareData.mDistanceData.mDistancePin1;
		p2 = ((BrinotorApplication) BrinotorApplication.getApplication()).mShareData.mDistanceData.mDistancePin2;
		mNMainView.getOverlayView().togglePins(p1, p2, ((BrinotorApplication) BrinotorApplication.getApplication()).mShareData.mDistanceData.mBalloonPin);
		setDistanceButton(mNMainView.getOverlayView().pinsEnabled());
		distanceButton.setChecked(true);
	}

	



	/**
	 * True only when the activity is not MapOptionsActivity, GoogleMapsMapOptionsActivity or
	 * NearbyArticlesMapActivity and the camera button is visible. Each local holds a negated
	 * instanceof test despite its name. A missing GoogleMapsMapOptionsActivity class leaves that
	 * flag false.
	 */
	private boolean isInMainMap()
	{
		boolean isInGoogleMaps,isInMapOptions,isInMapOptionsForRegion, isInMainActivity;
		isInMapOptions = !(mActivity instanceof MapOptionsActivity);
		isInGoogleMaps = false;
		try {
			isInGoogleMaps = !(mActivity instanceof GoogleMapsMapOptionsActivity);
		} catch (NoClassDefFoundError e) {
		}
		isInMapOptionsForRegion = !(mActivity instanceof NearbyArticlesMapActivity);
		ImageButton cameraButton = (ImageButton) mActivity.findViewById (R.id.camera);
		isInMainActivity = cameraButton.getVisibility() == View.VISIBLE;
		return isInMapOptions & isInGoogleMaps & isInMapOptionsForRegion & isInMainActivity;
	}

    /**
     * Reattaches the native tile manager and applies the mode requested by the last result. While
     * downloading or installing, a non-normal mode switches the view to download mode. When idle,
     * INSTALL_MODE selects a download area, UNINSTALL_MODE selects an uninstall area, and
     * otherwise normal mode is set outside playback and sight, with wind mode hiding the buttons
     * again. The mode is then reset, so it is applied once.
     */
    private void initTileManager() {

        tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();

        if (tilesService!=null)
        {
            switch (tilesService.getStatus()) {
                case DOWNLOADING:
                case INSTALLING:
                    if (mode != Mode.NORMAL_MODE)
                        mNMainView.setDownloadInstallMode();
                    break;
                case IDLE:
                    switch (mode) {
                        case INSTALL_MODE: mNMainView.setSelectDownloadAreaMode(false); break;
                        case UNINSTALL_MODE: mNMainView.setSelectUninstallAreaMode(); break;
                        default: if (!playbackMode && !sightEnabled) mNMainView.setNormalMode();
                            // 8 is View.GONE and request 1 hides zoom, search, camera and chart
                            // selector, as showWind does.
                            if (windEnabled) toggleButtons((RelativeLayout)mActivity.findViewById(R.id.mainarea), 8, 1);
                            break;
                    }
                    break;
                default:
                    break;
            }

            tilesService.addListener(wifiLockListener);
            mNMainView.setTileManager(tilesService);
            mode = Mode.NORMAL_MODE;
        }
    }

    /**
     * Finds the first expired NavPlus product not in the purchased list whose renewal prompt has
     * not been shown. It marks that product's key and stops, so at most one dialog appears per
     * call.
     */
    private void checkExpiredProducts() {
        Vector<InAppBillingProduct> allProducts = InAppProductsManager.getInstance().getAllNavProductsVector();
        Vector<InAppBillingProduct> allProductsPurchased = InAppProductsManager.getAllNavProductsPurchased();
        Intent productIntent = null;
        for (InAppBillingProduct product : allProducts) {
            if (product.isNavPlus() && product.ismExpired() && !allProductsPurchased.contains(product)) {
                String productID = product.getmStore_ID();
                String key = "didShowProductRenewPrompt" + productID;
                boolean didShowRenewPrompt = mPreferences.getBoolean(key, false);
                if(!didShowRenewPrompt) {
                    productIntent = new Intent();
                    productIntent.putExtra("STORE_ID", productID);
                    productIntent.putExtra("TYPE", "npl");
                    productIntent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.RENEW);

                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putBoolean(key, true);
                    editor.commit();
                    break;
                }
            }
        }
        if(productIntent != null) {
            promptMultiDialog(productIntent, MultiDialog.DialogType.ProductRenewOrPurchase);
        }
    }

    /**
     * Outside GoogleMapsMainActivity it shows the MultiDialog fragment and falls back to a plain
     * dialog if showing throws IllegalStateException. In GoogleMapsMainActivity it always uses the
     * plain dialog.
     */
    public void promptMultiDialog(Intent intent, MultiDialog.DialogType dialogType, CharSequence ... args){
    	if(!(mActivity instanceof GoogleMapsMainActivity)){
    		 MultiDialog multiDialog = MultiDialog.newInstance(dialogType , intent, args);
		     try {
				    multiDialog.show(mActivity,"MultiDialog");
			 } catch (IllegalStateException e) {
				     promptMultiDialogForGoogleActivity(intent, dialogType, args);
		     }	
    	} else promptMultiDialogForGoogleActivity(intent, dialogType, args);
    	
    	
   }
    
    /**
     * Shows the dialog directly on the activity, used for the Google Maps activity
     * or when the MultiDialog could not be shown.
     */
    private void promptMultiDialogForGoogleActivity(Intent intent, MultiDialog.DialogType dialogType, CharSequence ... args) {
    	// ApplicationGift needs three args, so callers must pass them; any other type not listed
    	// shows nothing.
    	switch(dialogType){
    	  case ProductRenewOrPurchase :
    		         ProductDialog productrenew = new  ProductDialog(mActivity);
    		         productrenew.updateConfiguration(intent);
    		         productrenew.show();
    		  break;
    	  case ApplicationGift :
    		      GiftUpdateDialog giftupdateDialog = new GiftUpdateDialog(mActivity,args[0], args[1], args[2]);
    		      giftupdateDialog.show();
    		  break;
    	  case TrialNotification :
    		        TrialNotificationDialog TrialNotification = new TrialNotificationDialog(mActivity);
    		        TrialNotification.updateConfiguration(intent);
    		        TrialNotification.show();

    		  break;
    	  default:
    		  break;
    	}
	}

	/**
	 * Valid only between initTileManager and onPause, which sets tilesService to null.
	 */
	public boolean isTileManagerDownloading()
    {
        boolean ret = false;
        if (tilesService.getStatus() == NavTileManager.Status.DOWNLOADING)
            ret = true;
        return ret;
    }

    /**
     * Synchronized because it is called from onResume, onPause and extActivateUGC. Turning UGC off
     * cancels the timer. Turning it on starts a new timer that fires at once and then every 5 * 60
     * * 1000 = 300000 ms, refreshing UGC only when the map shows 13 meters per pixel or less.
     */
    private synchronized void activateUgc (boolean ugc_on) {
        final UgcNetManager instance = UgcNetManager.getInstance();
        if (!ugc_on) {
            if (mUgcRefreshTimer != null)
                mUgcRefreshTimer.cancel();
        }
        else {
        	mUgcRefreshTimer = new Timer();
        	mUgcRefreshTimer.scheduleAtFixedRate(new TimerTask() {

        		@Override
        		public void run() {
        			if(extents.metersPerPixel <= 13)
        				instance.refreshUGCData (extents, mUgcListner);
        		}
        	}, 0, 5*60*1000);
        }
    }

    public void extActivateUGC (boolean ugc_on) {
        activateUgc (ugc_on);
    }

    /**
     * Handles results in three passes: request-specific handling, then result codes valid for any
     * request, then a route consistency check. A return inside the first pass skips the rest.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {   	    	
		Log.i("CommonBase","requestCode "+requestCode+" resultCode "+resultCode);

        // Cleared first so that only a route result stored in this call reaches the next onResume.
        routeResultIntent = null;
        if(mNMainView!=null)
        {
        	mNMainView.updateRoute();
        	if (mNMainView.getOverlayView() != null){
        		mNMainView.getOverlayView().disableUGC();
        	}
        }
        boolean routeJustCreated = false;

    	// The UGC results edited, move, add and report abuse keep the current force-discard flag. Every
    	// other result clears it before the request switch runs, and the spam-report branches
    	// below set it again.
    	switch (resultCode) {
    		case UgcConstants.RESULT_ADD:
    		case UgcConstants.RESULT_EDITED:
    		case UgcConstants.RESULT_MOVE:
    		case UgcConstants.REPORT_ABUSE_ASKED: break;
    		default:
    		    UgcNetManager.getInstance().setForceDiscardUpdate(false);	
    	}
    	
		switch (requestCode) 
		{
        case 1:
            switch (resultCode)
			{
            case 1:
                mNMainView.getOverlayView().addNavItemToFav();
                break;
			case 3:
				moveTo(data);
				break;
            case 4:
            	navTo(data);
            	break;
			case 12:
			case 13: {
				Intent i1 = new Intent(mActivity.getApplicationContext(), LibraryActivity.class);				
				mActivity.startActivityForResult(i1, 30);
				break;
			}
            // Kept for onResume, which zooms to the route once the views are running.
            case 21:
                routeResultIntent = data;
                break;
			case UgcConstants.RESULT_EDITED:
				editUgcObject(data);
				break;
			case UgcConstants.RESULT_MOVE:
				moveUgcObject_(data);
				break;
			case UgcConstants.RESULT_ADD:
				addUgcObject(data);
				break;
			case UgcConstants.RESULT_DELETE:
				deleteUgcObject(data);
				break;
			case UgcConstants.RESULT_UNDELETE:
				undeleteUgcObject(data);
				break;
			case UgcConstants.REPORT_ABUSE_ASKED: {
                String url = data.getExtras().getString("url");
                UgcNetManager instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(true);
                instance.reportSpam(url, getUploadUgcDataCallback());
				break;
			}
            case TrackDetailsActivity.TRACKDELETED:
            	setTrack(data);
            	break;
            default:
                break;
			}
    		break;
    	case 2:
            // Any non-cancel result clears drawn items before it is applied.
            if(resultCode != 0)
    			mapview.clearScreen();

            switch (resultCode)
			{
			case 3:
				moveTo(data);
				break;
			case 4:
				navTo(data);
				break;
            // checkNavigationModule binds the edit controls before setRoute uses them.
            case 5:
                checkNavigationModule();
                setRoute(requestCode, data);
            	break;
			case 6:
				moveToLatLon(data);
				break;
            case 7:
            	setTrack(data);
            	break;
			case 12:
			case 13:
			case 102:
			case 3001: {
				Intent i1 = new Intent(mActivity.getApplicationContext(), NewsStandActivity.class);				
				i1.putExtra("newsstand_activity_request_code", 1);
				mActivity.startActivityForResult(i1, 30);
				break;
			}
			case UgcConstants.RESULT_EDITED:
				editUgcObject(data);
				break;
			case UgcConstants.RESULT_MOVE:
				moveUgcObject_(data);
				break;
			case UgcConstants.RESULT_ADD:
				addUgcObject(data);
				break;
			case UgcConstants.RESULT_DELETE:
				deleteUgcObject(data);
				break;
			case UgcConstants.RESULT_UNDELETE:
				undeleteUgcObject(data);
				break;
			case UgcConstants.REPORT_ABUSE_ASKED: {
                String url = data.getExtras().getString("url");
                UgcNetManager instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(true);
                instance.reportSpam(url, getUploadUgcDataCallback());
                break;
			}
			default:
				break;
			}
    		break;
    	case 3:
            switch (resultCode)
			{
            case 1:
                mNMainView.getOverlayView().addNavItemToFav();
                break;
			case 4:
				navTo(data);
				break;
            case UgcConstants.RESULT_EDITED:
                editUgcObject(data);
                break;
            case UgcConstants.RESULT_MOVE:
                moveUgcObject_(data);
                break;
            case UgcConstants.RESULT_DELETE:
                deleteUgcObject(data);
                break;
            case UgcConstants.RESULT_UNDELETE:
                undeleteUgcObject(data);
                break;
            case UgcConstants.REPORT_ABUSE_ASKED: {
                String url = data.getExtras().getString("url");
                UgcNetManager instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(true);
                instance.reportSpam(url, getUploadUgcDataCallback());
                break;
            }
            default:
                break;
			}
			break;
		case 5:
			break;
		// Camera result. A cancel returns at once and skips the later passes; otherwise the photo
		// is stored with the last position, the pending Uri is cleared and the photo is attached
		// to the active track only while that track is being edited.
		case 8: 
			switch (resultCode) {
				case Activity.RESULT_CANCELED:
				return;
				default:
					GeoPhoto photo = Utils.processImage(data, mActivity, picture, mSavedLastX, mSavedLastY);
					picture = null;
					if (photo == null)
						Utils.showCameraErrorAlert(mActivity);
					else {
						int idPhoto = photo.dbId;
						if (mActiveTrackItem != null && mActiveTrackItem.editing) {
							mActiveTrackItem.addPhotoDbId(idPhoto);
							mActiveTrackItem.commitOnDb(mActivity);
						}						
						
					}
				break;
			}
        	break;
		case 9:
            switch (resultCode) {
			case 9:
				// Settings result 9 re-sends map parameters, updates distance units, turns the
				// forecast off if disabled, and redraws.
				SettingsData s = SettingsData.getInstance(mActivity);
                sendMapParameters();
				mNMainView.getOverlayView().setDistanceUnits(s.distanceUnits);
                if (!s.windForecast) {
                    Log.i("COMMONBASE", "disable forecast");
                    disableForecast();
                }
				mNMainView.refreshMap();
				break;
			case INSTALLTILEMODE:
				mode = Mode.INSTALL_MODE;
				 break;
			case UNINSTALLTILEMODE:
				mode = Mode.UNINSTALL_MODE;
				break;
			default:
				break;
			}	
			break;
		case 11:
			switch (resultCode) {
			case 3:
				routeResultIntent = data;
				break;
			default:
				break;
			}
			break;
        case 20:
			switch (resultCode) {
			case 5:
				setRoute(requestCode, data);
				break;
			default:
				break;
			}
			break;
		case 30:
			// The search container hidden by searchMarinas is shown again before the result is
			// handled.
			if (myInfoL != null) {
				View container = myInfoL.findViewById(R.id.searchcontainer_l);
				if(container != null)
					container.setVisibility(View.VISIBLE);
			}
			switch (resultCode)
			{
			case 3:
				// The move came from a search, so the extents are marked not to be reloaded.
				mDontReloadExtents = true;
				moveTo(data);
				break;
			case 4:
				navTo(data);
				break;
			case 5:
				setRoute(requestCode, data);
				break;
			case 7:
				setTrack(data);
				break;
			// Finishes the parent with result 16382 only when the parent's intent asked for
			// "dont_finish_on_add"; without a parent nothing finishes. Both paths return before
			// the later passes.
			case 16382: {
				Activity parentActivity = mActivity.getParent();
				boolean shouldFinish = false;
				if (parentActivity == null) {
					parentActivity = mActivity;
				} else {
					shouldFinish = parentActivity.getIntent().getBooleanExtra("dont_finish_on_add", false);
				}				
				if (shouldFinish) {
					parentActivity.setResult(16382);
					parentActivity.finish();
				}
				return;
			}
			case 92321:
				mActivity.finish();
				break;
			default:
				break;
			}
			break;
		case 50:
			switch (resultCode)
			{
				case 3:
					mDontReloadExtents = true;
					moveTo(data);
					break;
				case 4:
					navTo(data);
					break;
				case 5:
					setRoute(requestCode, data);
					break;
				case 7:
					setTrack(data);
					break;
				case INSTALLTILEMODE:
					mode = Mode.INSTALL_MODE;
					break;
				case NAV_PLUS_MAP_UPDATE:
					updateAllMapsPlus();
					break;
				// Inside an InfoActivity parent it returns without finishing; otherwise it
				// finishes with result 16382. Both paths skip the later passes.
				case 16382 : {
					Activity parentActivity = mActivity.getParent();
					if (parentActivity != null && parentActivity instanceof InfoActivity) {
						return;
					}
					mActivity.setResult(16382);
					mActivity.finish();
					return;
				}
				case 92321:
					mActivity.finish();
					break;
				default:
					break;
			}
			// The menu may have deleted the active track, so its id is checked against the
			// database and all track state is dropped if it is gone.
			if (mActiveTrackItem != null) {
				int dbId = mActiveTrackItem.dbId;
				if (Utils.getTrackFromDBID(dbId, mActivity) == null) {
					mActiveTrackItem = null;
					trackIsRecoding = false;
					skiTrack = null;
				}
			}
			break;
		case 60:
			switch (resultCode) {
			case 100:
				FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
				break;
			default:
				break;
			}
			break;
		case 102:
		case ADVANCED_ROUTE_DETAILS:
		case EditRouteController.ROUTE_DETAILS_FROM_EDIT_MODE:
			switch (resultCode)
			{
				case 103:
				case 104:
					// Results 103 and 104 from any route details screen refresh the details
					// footer.
					mNMainView.routeDetailsController.updateRouteDetailsFooter();
					break;
				default:
					break;
			}
			break;
		default:
			break;
		}		
		
		// These result codes are handled whatever the request code
		switch (resultCode) 
		{
			// Reopens map options on top, clearing activities above an existing instance.
			case START_ADVANCED_MAP_OPTIONS: {
				Intent intent = new Intent(mActivity.getApplicationContext(), MapOptionsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
				break;
			}
			// Downloads the purchased region; the attention popup is cancelled and map refresh is
			// held off.
			case REQUEST_BASEMAP_DOWNLOAD:
				shouldShowAttention = false;
				disableMapRefresh = true;
				basemapDownloadAction(data);
				break;
			case REQUEST_FIRST_NPLUS_MAP_UPDATE:
                shouldShowAttention = false;
                disableMapRefresh = true;
				// The sonar charts button is shown only if the first Nav+ download has not started
				// yet.
				if (!mNMainView.firstNPlusMapDownload)
				{
					initChartSelectorHandlerIfNeeded();
					chartSelectorHandler.setSonarButtonVisible();
				}

                showUpdateMapsDialog(data);
				break;
			// After buying the navigation module the old route leaves the overlay and a new one
			// opens in edit mode. routeJustCreated skips checkForActiveRoute, which would look up
			// the unsaved route in the database.
			case NAV_MODULE_PURCHASED:
                if (activeR != null && overlayView != null) {
                    overlayView.removeActiveRoute();
                    overlayView.hideRouteUndoButton();
                }
                mNMainView.setRoute(null);
                createAndEditNewRoute();
                routeJustCreated = true;
                break;
			default:
				break;
		}

        if (!routeJustCreated) {
            // Reloads the active route so a deletion or rename from another screen is reflected.
            checkForActiveRoute();
        }

        if (mNMainView.getOverlayView()!= null)
            mNMainView.getOverlayView().refreshMarkers();

        // The static editing flag must not stay set without a route, otherwise enableEditing below
        // would get null.
        if (activeR == null) {
            NOverlayView.editingRoute = false;
        }
		if (NOverlayView.editingRoute && mNMainView.getOverlayView() != null)
            mNMainView.getOverlayView().enableEditing(activeR);

	}

    private void initChartSelectorHandlerIfNeeded() {
        if (chartSelectorHandler == null) {
            chartSelectorHandler = new ChartSelectorHandler(this);
        }
    }

    /**
     * Offers three paths after Nav+ is bought: select an area (download selector), update all
     * maps, or cancel, which shows the login prompt for the first download.
     */
    private void showUpdateMapsDialog(Intent data)
    {
        AlertDialog.Builder updateMapDialog = new AlertDialog.Builder(mActivity);

        updateMapDialog.setTitle(R.string.brinotor_plus_purchased);
        updateMapDialog.setMessage(R.string.update_all_your_maps);

        final CommonBase base1 = this;

        updateMapDialog.setPositiveButton(R.string.select_area , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                FlurryAgent.logEvent("Nav+ Unlocked Alert Select Area");
                mNMainView.firstNPlusMapDownload = true;
                startDownloadSelector(base1);
                dialog.dismiss();
            }
        });

        updateMapDialog.setNeutralButton(R.string.update_all, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                FlurryAgent.logEvent("Nav+ Unlocked Alert Update All");
                updateAllMapsNavPlus();
                dialog.dismiss();
            }
        });

        updateMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mNMainView.showLoginDialogNPlusFirstDownload();
            }
        });

        updateMapDialog.show();
    }

    /**
     * Marks the first Nav+ download, switches to download mode, refreshes the list of downloaded
     * regions and starts the tile update thread.
     */
    private void updateAllMapsNavPlus()
    {
        initChartSelectorHandlerIfNeeded();
        mNMainView.firstNPlusMapDownload = true;
        overlayView.disableSingleAppView();
        mNMainView.setDownloadInstallMode();

        BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
        mNMainView.startUpdateTilesThread();
    }

    /**
     * Downloads the single region named by "PRODUCT_STORE_ID" and remembers it, so the
     * download-finished callback can move the map there.
     */
    private void basemapDownloadAction(Intent data)
    {
        String regionCode = data.getStringExtra("PRODUCT_STORE_ID");
        mLatestRegionPurchased = regionCode;
        Log.i("CommonBase", "CommonBase received download request for region "+regionCode);
        String regionCodes[] = {regionCode};
        startBasemapDownload(regionCodes);
        SettingsActivity.resetUGCIfNeeded(mPreferences);
    }

    /**
     * Only an "ID" extra of 0 or more is applied; anything else is logged and ignored.
     */
    private void setTrack(Intent data)
    {
        if (data != null)
        {
            Bundle extras=data.getExtras();
            if (extras != null)
            {
               int dbId= extras.getInt("ID",-1);
                if (dbId>=0) {
                    setTrack(dbId, false);
                    return;
                }
            }
        }
        Log.e("CommonBase", "data doesn't contain information about track");
    }

    private void recoveryTrack() {
    }

    /**
     * Resets the track button to state 0 first, then loads the item. A ClassCastException returns
     * with the previous track still displayed; a NullPointerException clears it. A loaded track is
     * shown read-only in a SkiTrack wrapper with no info intents and centred on unless this is the
     * startup restore.
     */
    private void setTrack(int dbId, Boolean startUp)
    {
        setTrackButton(0);
        try {
        	mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, dbId);
        }
        catch (ClassCastException e) {
        	recoveryTrack();
        	e.printStackTrace();
        	return;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	mActiveTrackItem = null;
        }
        if (mActiveTrackItem != null) {
        	mActiveTrackItem.editing = false;
            skiTrack = new SkiTrack(mActiveTrackItem, null, null);
        } else {
        	mActiveTrackItem = null;
            skiTrack = null;
        }
        mNMainView.setTrack(mActiveTrackItem);
        overlayView.setTrack(mActiveTrackItem);
        if (mActiveTrackItem != null && !startUp)
            mNMainView.setCenter(mActiveTrackItem.getPoint(), true);

    }




	/**
	 * Requires myInfoL from sight mode. It hides the search container, which onActivityResult
	 * shows again, and opens the search at the centre of the extents, with the search box text
	 * when startSearch is true. West 100 and east 300 give centerX 200.
	 */
	private void searchMarinas(boolean startSearch) {
		
		View container = myInfoL.findViewById(R.id.searchcontainer_l);
		if(container != null)
			container.setVisibility(View.GONE);
		
		Intent i = new Intent(mActivity, MyInfoSearch.class);
		int centerX = extents.getWest() + (extents.getEast() -  extents.getWest()) / 2;
		int centerY = extents.getSouth() + (extents.getNorth() -  extents.getSouth()) / 2;
		i.putExtra("centerX", centerX);
		i.putExtra("centerY", centerY);
		if(startSearch) {
			i.putExtra("startSearch", true);
			i.putExtra("key", searchBox.getText().toString());
		}
		mActivity.startActivityForResult(i, 30);
	}
	
	
	/**
	 * Centres at zoom level 501, places a tide or current pin with its balloon, marks tide mode
	 * and hides the location button.
	 */
	private void showTideAndCurrentPin(int stationId, int type, int x, int y) {
		mapview.setCenterAtZoomLevel(new android.graphics.Point(x, y), 501);
		overlayView.setPosition(stationId, type, x, y);
		overlayView.toggleBaloonInit(true);
		tideAndCurrentEnabled = true;
		RelativeLayout ll = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		toggleButtons(ll, View.GONE, 2);
		overlayView.invalidate();
	}
	
	
	/**
	 * The first call locks phones to portrait, inflates the sight container, wires zoom, location
	 * and logo, and adds it to the main area; later calls only re-wire the search box and buttons.
	 * Terrain selects the OSM logo and Bing the Bing logo.
	 */
	private void showSight() {
		overlayView.enableMyInfoSight();
		RelativeLayout mainArea = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		toggleButtons(mainArea, View.GONE, 1);


		Log.i("CommonBase", "show sigth: " + extents.getEast());
		
		boolean osmSet = settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN;
		boolean bingSet = settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING;
		boolean showLogo = osmSet || bingSet;
		final int logoVisiblity = showLogo ? View.VISIBLE : View.INVISIBLE;
        int logoRes = -1;
        if(showLogo) {
        	logoRes = osmSet ? R.drawable.osmlogo : R.drawable.binglogo;
        }
		
		if(!sightEnabled) {
            if (!mActivity.getResources().getBoolean(R.bool.isTablet)) {
                mActivity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View container = li.inflate(R.layout.myinfocontainer, null);
            myInfoL  = (LinearLayout) container.findViewById(R.id.stc);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomdown, mNMainView);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomup, mNMainView);
			
			Utils.setViewOnClickListener(myInfoL, R.id.locationButton, this);
			
			Utils.setViewVisibility(myInfoL, R.id.googleLogo, logoVisiblity);
			if(logoRes!=-1){
				ImageView view = (ImageView)myInfoL.findViewById(R.id.googleLogo);
				view.setImageResource(logoRes);
			}
			View scaleSightsLine = myInfoL.findViewById(R.id.scaleText);
			mNMainView.setSight((CompoundButton)myInfoL.findViewById(R.id.locationButton), scaleSightsLine);
			overlayView.setSightScaleText(scaleSightsLine); 
			mainArea.addView(myInfoL);
			sightEnabled = true;

			overlayView.disableSightOverlay();
		}
		
		searchBox = (EditText) myInfoL.findViewById(R.id.myInfoSearch);
		searchBox.setOnClickListener(this);			
		searchBox.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// Enter or D-pad centre on key down starts a search and hides the keyboard; other
				// keys pass through.
				if(event.getAction() == KeyEvent.ACTION_DOWN)
					switch (keyCode) {					
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						searchMarinas(true);
						InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);		
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
						
						return true;
					}
				return false;
			}
		});
		
		Button searchBtn = (Button) myInfoL.findViewById(R.id.myInfoSearchButton);
		searchBtn.setOnClickListener(this);
		
		Button confirmButton = (Button) myInfoL.findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			// Saves the crosshair position as a location, opens the editor with location -2, and
			// frees the orientation 500 ms later.
			public void onClick(View v) {
				MyInfoDescriptor mid = saveCurrentLocation();
				Intent i = new Intent(mActivity, MyInfoEditActivity.class);
				i.putExtra("descriptor", mid);
				i.putExtra("location", -2);
				mActivity.startActivityForResult(i, 30);
				
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mActivity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);						
					}
				}, 500);
			}
		});
			

	}


	/**
	 * Uses the centre of the extents shifted by calcMoveToOffsetY(1.5), with the name set by the
	 * last search move.
	 */
	private MyInfoDescriptor  saveCurrentLocation() {
		int centerX = extents.getWest() + (extents.getEast() -  extents.getWest()) / 2;
		int centerY = extents.getSouth() + (extents.getNorth() -  extents.getSouth()) / 2;
		
		centerY+=calcMoveToOffsetY(1.5F);

		return MyInfoDescriptor.createInfoDescriptor(centerX, centerY, locationName, mActivity);
	}
	
	/**
	 * Request 0 sets zoom and location; 1 also hides search, camera and chart selector; 2 only
	 * sets location. Those three then apply the shared tail: search, camera, lower menu, settings
	 * and distance get the visibility, the logo follows the overlay, and the scale is always
	 * hidden. Request 3 hides everything and returns before the tail.
	 */
	protected void toggleButtons(RelativeLayout mainArea, int visibility, int viewRequest) {
		switch (viewRequest) {
		case 0:
			
			Utils.setViewVisibility(mainArea, R.id.zoomup, visibility);
			Utils.setViewVisibility(mainArea, R.id.zoomdown, visibility);
			locationButton.setVisibility(visibility);
			break;
		case 1:
			Utils.setViewVisibility(mainArea, R.id.zoomup, visibility);
			Utils.setViewVisibility(mainArea, R.id.zoomdown, visibility);
			Utils.setViewVisibility(mActivity, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.camera, View.GONE);
			Utils.setViewVisibility(mainArea, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mainArea, R.id.camera, View.GONE);
			Utils.setViewVisibility(mainArea, R.id.chart_selector_button, View.GONE);
			locationButton.setVisibility(visibility);
			break;
		case 2:
			locationButton.setVisibility(visibility);
			break;
		case 3:
			Utils.setViewVisibility(mainArea, R.id.zoomup, View.GONE);
			Utils.setViewVisibility(mainArea, R.id.zoomdown, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.camera, View.GONE);
			Utils.setViewVisibility(mActivity,  R.id.lowerMenu, View.GONE);
			Utils.setViewVisibility(mActivity,  R.id.distanceButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.locationButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.scaleLayout, View.GONE);
			return;
		default:
			break;
		}
		
		Utils.setViewVisibility(mainArea, R.id.searchButton, visibility);
		Utils.setViewVisibility(mainArea, R.id.camera, visibility);
		Utils.setViewVisibility(mainArea,  R.id.lowerMenu, visibility);
		Utils.setViewVisibility(mainArea, R.id.settingsButton, visibility);
		boolean osmSet = settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN;
		boolean bingSet =settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING;
		boolean showLogo = osmSet || bingSet;
		Utils.setViewVisibility(mainArea, R.id.googleLogo, showLogo ? View.VISIBLE : View.INVISIBLE);
		
		Utils.setViewVisibility(mainArea, R.id.distanceButton, visibility);
		Utils.setViewVisibility(mainArea, R.id.scaleLayout, View.INVISIBLE);
	}


	/**
	 * Reloads the active route from the database. A deleted route ends editing and is removed from
	 * the view, the overlay and the route button; otherwise only its name is refreshed. Returns
	 * whether a route remains.
	 */
	private boolean checkForActiveRoute() {
		if(activeR != null) {
			Route route = Route.loadRoute(activeR.dbId, mActivity.getApplicationContext());
			if(route == null) {
				if (NOverlayView.editingRoute) {
					NOverlayView.editingRoute = false;
					mNMainView.getOverlayView().disableEditing();
				}
				mNMainView.setRoute(null);
				mNMainView.getOverlayView().removeActiveRoute();
				activeR = null;
				mNMainView.mEditRouteController.setRouteButton(false);
			} else {
				activeR.setName(route.getName());
			}
		}
		if(activeR == null)
			return false;
		return true;
	}


	/**
	 * Hides the balloon, disables the wind layer so it will not reactivate, hides it and detaches
	 * it from the overlay.
	 */
	public void disableForecast() {
		/* Disable the overlay to show samples */
		overlayView.hideBaloon();
		winds.disable();
		winds.setReactivate(false);
		winds.setVisibility(View.GONE);
		overlayView.setWinds(null);
	}


	public void disableOSM() {
		Log.d("disableOSM", "disableOSM");
        mNMainView.removeOSMView();
	}
	
	/**
	 * routeOrigin is the overlay code from settings; the view is added only when that overlay is
	 * not already enabled.
	 */
	public void enableOSM(int routeOrigin) {   
	    boolean enabled = mNMainView.isOSMEnalbed(routeOrigin);
	    Log.i("CommonBase", "enabled: " + enabled);
	    if (!enabled) {
	        mNMainView.enableOSMView(routeOrigin);	       
	    }

	}
	
	
	/**
	 * Runs once per wind session, guarded by windEnabled. It calls setCenter(809.0), centres on x
	 * and y from the bundle, enables the wind layer and adds a container whose hour seek bar and
	 * progress span 0 to 24 and whose Done button finishes the activity.
	 */
	private void showWind(Bundle b) {

		if(winds != null && !windEnabled){
						
			mNMainView.setCenter(809.0);
			int x = b.getInt("x");
			int y = b.getInt("y");
			mNMainView.setCenter(new Point(x, y), false);
			windEnabled = true;
			winds.enable();
			winds.setVisibility(View.VISIBLE);
			boolean osmSet =settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN;
			boolean bingSet =settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING;
			boolean showLogo = osmSet || bingSet;
			final int logoVisiblity = showLogo ? View.VISIBLE : View.INVISIBLE;
			int logoRes = -1;
			if(showLogo) {
				logoRes = osmSet ? R.drawable.osmlogo : R.drawable.binglogo;
			}
			LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v =  li.inflate(R.layout.mywindcontainer, null);
			myInfoL = (LinearLayout) v.findViewById(R.id.stc);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomdown, mNMainView);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomup, mNMainView);
			Utils.setViewOnClickListener(myInfoL, R.id.locationButton, this);
			Utils.setViewVisibility(myInfoL, R.id.googleLogo, logoVisiblity);
			if(logoRes!=-1){
				ImageView view = (ImageView)myInfoL.findViewById(R.id.googleLogo);
				view.setImageResource(logoRes);
			}
			myInfoL.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					mActivity.finish();					
				}
			});
			
			View scaleSightsLine = myInfoL.findViewById(R.id.scaleText);
			final RelativeLayout mainArea = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
			toggleButtons(mainArea, View.GONE, 1);
			mainArea.addView(myInfoL);
			overlayView.setSightScaleText(scaleSightsLine); 
			
			ProgressBar progress = (ProgressBar)myInfoL.findViewById(R.id.MyWindContainerprogressBar);
			SeekBar seekbar = (SeekBar) myInfoL.findViewById(R.id.MyWindContainerSeekBar);
			progress.setProgress(0);
			progress.setMax(24);
			seekbar.setProgress(0);
			seekbar.setMax(24);
			
			TextView hourtext = (TextView)myInfoL.findViewById(R.id.MyWindContainerHour);
			TextView date = (TextView)myInfoL.findViewById(R.id.MyWindContainerDate);
			ImageButton play = (ImageButton) myInfoL.findViewById(R.id.MyWindContainerPlayButton);
			
			mBarController = new WindBarController(myInfoL, play, progress, seekbar, hourtext, date);
			mBarController.hideSeekBar();
			
			mBarController.setTimeAndDate(Calendar.getInstance());
			mBarController.setWindViewListener(new WindControllerInterface() {
				
				@Override
				public void updateData() {}
				
				@Override
				public void dismissBaloon() {
					overlayView.hideBaloon();					
				}

			});
			
			winds.setWindBarController(mBarController);
			overlayView.setWinds(winds);
		    mNMainView.setWindBarController(mBarController);
		}
	}
	
	/**
	 * Every item is reported as handled, including id 3.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 3: return true;
		}
		return true;
	}
	
	
	/**
	 * It changes the selected route to th 'Not Selected' state 
	 * and hides the Track/Ski button if currently visible.
	 */
	private void removeSelectionFromRoute() {
		// In state 5 the route is kept and the button is only set to state 1; in any other state
		// routing is stopped.
		if (RouteManager.getInstance().getCurrentState() != 5) {
			RouteManager.getInstance().stopRoute(overlayView);
		} else {
			((RouteButton) routeButton).setRouteState(1);
		}
		Utils.setViewVisibility(mActivity, R.id.skiroute_ll, View.GONE);
	}
	
	
	/**
	 * It changes the selected track to the 'Not Selected' state.
	 */
	private void removeSelectionFromTrack() {
		if (trackButton.isSelected()) {
			((TrackButton) trackButton).setTrackState(1);
		}
	}
	
	
	/**
	 * It opens the PlainTrack activity when the track button is clicked.
	 * Possible scenarios are:
	 * - PlainTrack active --> start PlainTrack activity
	 * - track button already selected --> show Track/Ski buttons and deselect Route button
	 * - track button not selected --> show Track/Ski buttons, deselect Route button and start PlainTrack
	 */
	private void manageTrackSki() {
		// Because of the short-circuit, isGpsActive, which shows an alert when GPS is off, runs
		// only when no track is recording.
		if (trackIsRecoding || isGpsActive()) {
			TrackButton _trackButton = (TrackButton) trackButton;
			overlayView.setVisibileRouteBaloon(false);
	
			if (_trackButton.isActiveHCS()) {
				startTrackActivity();
				return;
			}
	
			if (_trackButton.isSelected()) {
				_trackButton.setTrackState(2);
				removeSelectionFromRoute();
				Utils.setViewVisibility(mActivity, 
						R.id.skiroute_track_components, View.VISIBLE);
			} else {
				_trackButton.setTrackState(2);
				removeSelectionFromRoute();
				startTrackActivity();
				Utils.setViewVisibility(mActivity, 
						R.id.skiroute_track_components, View.VISIBLE);
			}
		}
	}




	/**
	 * Shows an action sheet for the track's state, dismissing any sheet already open. No track:
	 * New (GPS required). More than one point and unsaved or being edited: Save and Delete. Some
	 * points and saved: New, Continue, Delete (GPS required). Anything else is an empty track,
	 * which is deleted at once with its file.
	 */
	private void manageTrack() {
		Log.i("CommonBase", "manageTrack()");
		ActionWidgetFactory factory = new ActionWidgetFactory( mActivity );
		final ActionSheet.BaseAction newTrack = factory.createAction( 0, mActivity.getString(R.string.new_track ) );
		final ActionSheet.BaseAction saveTrack = factory.createAction( 1, mActivity.getString(R.string.save_track) );
		final ActionSheet.BaseAction continueTrack = factory.createAction( 2, mActivity.getString(R.string.continue_track) );
		final ActionSheet.BaseAction deleteTrack = factory.createAction( 3, mActivity.getString(R.string.del_track) );
		
		if(mTrackDialog != null && mTrackDialog.isShowing()){
			mTrackDialog.dismiss();
		}
		mTrackDialog = null;
		if(skiTrack == null || mActiveTrackItem == null){
			if(!isGpsActive()) 	return;
			mTrackDialog = factory.createActionSheet( new ActionSheet.BaseAction[] { newTrack }, ActionSheet.ActionSheetAlign.CENTER );
		}else{
			// A track with 5 points and dbId -1 offers Save and Delete; a saved track with 5
			// points not in edit mode reaches the next branch.
			if(mActiveTrackItem.getPointCount() > 1 && (mActiveTrackItem.dbId < 0 || mActiveTrackItem.editing)){
					mTrackDialog = factory.createActionSheet( new ActionSheet.BaseAction[] { saveTrack, deleteTrack }, ActionSheet.ActionSheetAlign.CENTER );
				
			}else if(mActiveTrackItem.getPointCount() > 0 && mActiveTrackItem.dbId > 0){
				if(!isGpsActive()) 	return;
				mTrackDialog = factory.createActionSheet( new ActionSheet.BaseAction[] { newTrack, continueTrack, deleteTrack }, ActionSheet.ActionSheetAlign.CENTER );
			}else{
				//il track e' vuoto
				isGpsActive();
				setTrackButton(false);
				mTrackService.deleteSkiTrack();
				this.mNMainView.setTrack(null);
				this.overlayView.setTrack(null);
				File oldR = new File(mActiveTrackItem.getTrack().getFilename());
				if(oldR.exists()){
					oldR.delete();
				}
				mActiveTrackItem = null;
				mTrack = null;
				trackID = -1;
			}
		}
		
		if( mTrackDialog != null ) {
            // Cancelling the sheet resets the button unless the overlay is still tracking.
            mTrackDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	if(!mNMainView.getOverlayView().isTracking()){
    					setTrackButton(false);
    				}
                }
            });
            mTrackDialog.setBottomMargin( mActivity.findViewById( R.id.mainarea ), mActivity.findViewById( R.id.lowerMenu ) );
            ActionSheet.OnActionClickListener trackListener = new ActionSheet.OnActionClickListener() {
				
				@Override
				public void onClick(ActionSheet.BaseAction action) {
					
					if(action.getId() == newTrack.getId()){
						// A new track first deletes the old navtrack.dat work file so recording
						// starts empty.
						File oldR = new File(ApplicationCommonPaths.rootPath + "/Marine_EuropeHD/navtrack.dat");

						if(oldR.exists()){
							oldR.delete();
						}
						try {

							mTrackService.startNewSkiTrack();
							skiTrack = mTrackService.getSkiTrack();
							mActiveTrackItem = skiTrack.getTrack();
							((TrackButton)trackButton).setTrackState( 2 );
							mNMainView.setTrack( mActiveTrackItem );
							overlayView.setTrack(mActiveTrackItem);
						} catch (Track.TrackCreateException e) {
							e.printStackTrace();
						}
					}else if(action.getId() == continueTrack.getId()){
						if(isGpsActive() && mActiveTrackItem != null){
							int dbId = mActiveTrackItem.dbId;
							skiTrack = mTrackService.continueTrack(dbId);
							mActiveTrackItem = skiTrack.getTrack();
							mActiveTrackItem.editing = true;
							mNMainView.setTrack( mActiveTrackItem );
							overlayView.setTrack(mActiveTrackItem);
							setTrackButton(2);
						}
					}else if(action.getId() == saveTrack.getId()){
						// Prefers the service's current track when one exists, saves it, then
						// queues its file for upload.
						SkiTrack tmpSkiTrack = null;
						if (mTrackService != null){
							tmpSkiTrack =  mTrackService.getSkiTrack();
						}
						TrackItem tmpTrackItem = null;
						if (tmpSkiTrack != null){
							tmpTrackItem =  tmpSkiTrack.getTrack();
						}
						
						if (tmpTrackItem != null)	{
							mActiveTrackItem = tmpTrackItem;
							mTrackService.saveSkiTrack();
						}
						setTrackButton(0);
						String trackPath = ApplicationCommonPaths.APPLICATION_PATH+ "/" +  mActiveTrackItem.getTrack().getFilename();
						mTrackService.addTrackToUpload(trackPath);
						FlurryAgent.logEvent("Home Screen - Stop&Save Track button pressed");					
					}else if(action.getId() == deleteTrack.getId()){
						// Deletes the service track and the database row, then setTrack(-1, false)
						// clears any leftover track state.
						mTrackService.deleteSkiTrack();
						if(mActiveTrackItem != null) mActiveTrackItem.removeFromDb(mActivity);
						mNMainView.setTrack( null );
						overlayView.setTrack(null);
						mActiveTrackItem = null;
						mTrack = null;
						setTrackButton(0);
						setTrack(-1,false);
						FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
					}
					
				}
			};
			mTrackDialog.setActionListener( trackListener );
			mTrackDialog.show();
		}
	}
	
	
	/**
	 * Side effect: when GPS is off it resets the track button and shows an alert. An exception
	 * from the location manager returns false without an alert.
	 */
	private boolean isGpsActive() {
		boolean enabled = false;
		try {
			if(NLocationManager.getInstance().isEnabled()) enabled = true;
			else{
				setTrackButton(0);
		   		final AlertDialog ad = Utils.buildErrorForMessage( mActivity, mActivity.getString( R.string.status_gps ), mActivity.getString( R.string.alert_gps_not_active ) );
		   		ad.setButton( AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
		   			public void onClick( DialogInterface dialog, int which ) {
		   				
		   				ad.dismiss();
		   			}
		   		} );
		   		ad.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enabled;
	}

	/**
	 * Commits a route being edited, then opens search with request 2, sending the GPS fix (or the
	 * map centre) as the search centre, the map centre, and the scale text.
	 */
	public boolean onSearchRequested() {

		if (activeR != null) {
			if (activeR.editing) {

				activeR.editing = false;
				activeR.commitOnDb(mActivity.getApplicationContext());
			}
		}

		Intent myIntent = new Intent(mActivity.getApplicationContext(), SearchActivityGroup.class);

		NLocationManager gpsManager = null;
		try {
			gpsManager = NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Point tmp = gpsManager.getLastGpsPoint();
		int centerX = 0;
		int centerY = 0;
		int monitorCenterX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
		int monitorCenterY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
		// A fix at exactly (0, 0) counts as no fix.
		if (gpsManager.isEnabled() && tmp != null && (tmp.x != 0 || tmp.y != 0)) {
			centerX = tmp.x;
			centerY = tmp.y;
		} else {
			centerX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
			centerY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
		}
		Bundle qiBundle = new Bundle();
		qiBundle.putInt("centerX", centerX);
		qiBundle.putInt("centerY", centerY);
		qiBundle.putInt("mCenterX", monitorCenterX);
		qiBundle.putInt("mCenterY", monitorCenterY);
		qiBundle.putString("scale", mNMainView.scaleS);
		myIntent.putExtras(qiBundle);
		mActivity.startActivityForResult(myIntent, 2);

		return true;
	}

	
	public void onRestoreInstanceState(Bundle inState){
		
	}
	
	/**
	 * Bounds, track id and the extents flag are saved. onCreate reads back the flag and last
	 * position; an exception from the location manager leaves the position keys out.
	 */
	public void onSaveInstanceState(Bundle outState) {
		Log.d("CommonBase", "onSaveInstanceState");
		outState.putInt("east", extents.getEast());
		outState.putInt("south", extents.getSouth());
		outState.putInt("north", extents.getNorth());
		outState.putInt("west", extents.getWest());
		outState.putLong("trackID", trackID);
		outState.putBoolean("dontReloadExtents", mDontReloadExtents);
		try {
			final NLocationManager man = NLocationManager.getInstance();
			final Point loc = man.getLastGpsPoint();
			outState.putInt("last_pos_y", loc.y);
			outState.putInt("last_pos_x", loc.x);
		} catch (final Exception e) {
		}
	}


	/**
	 * With the navigation module the route and console are cleared first. It then stops compass,
	 * banner and receivers, commits a non-empty route as permanent, and on a confirmed exit aborts
	 * tile requests and stops services. It also persists login data and clears the stored editing
	 * flag.
	 */
	public void onDestroy() {
		
		if(Utils.isNavigationModuleAvailable(mActivity)){
			if(mNMainView!=null){
				removeRouteFromScreenAndDisableConsole();
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.remove("edit_button_pressed_during_navigation");
				editor.commit();
			}
		}
		
		if (mActivity == null) {
			Log.e("CommonBase", "onDestroy invalid activity");
			return;
		}
		
		if (mNMainView != null && mNMainView.isCompass()) {
			mNMainView.unregisterCompass();
		}
		NOverlayView.editingRoute = false;

		if (mBanner != null) {
			mBanner.quit();
			mBanner = null;
		}

		if (activeR != null && !activeR.isEmpty()) {

			activeR.temp = false;

			activeR.commitOnDb(mActivity);
		}

		Context appContext = mActivity.getApplicationContext();
		if(mConnBroadcastReceiver != null)appContext.unregisterReceiver(mConnBroadcastReceiver);
		if(mBroadcastManager != null ){
			if(disableLocationButtonBroadcastReceiver != null) mBroadcastManager.unregisterReceiver(disableLocationButtonBroadcastReceiver);
			if(attentionReceiver != null)mBroadcastManager.unregisterReceiver(attentionReceiver);
			if(updateReceiver != null)mBroadcastManager.unregisterReceiver(updateReceiver);
			if(dialogReceiver != null)mBroadcastManager.unregisterReceiver(dialogReceiver);
			if(giftReceiver != null)mBroadcastManager.unregisterReceiver(giftReceiver);
		}

		// isExiting is set only by the exit dialog's OK in onKeyDown.
		if (isExiting) {

				if(BrinotorApplication.getAppConfig().getNavManager().getTileManager()!=null) BrinotorApplication.getAppConfig().getNavManager().getTileManager().abortAllRequests();

				try {

					mActivity.stopService(mUdsManager);
					FlurryService.stopServiceIfEnabled(appContext);
				} catch (Exception e) {
					Log.e("CommonBase", "onDestroy - Exception", e);
					e.printStackTrace();
				}
		}

		// Stored values are loaded into AccountConstants first, if not yet read, so saving writes
		// back the read values.
		if(SaveLoginInformation.exists()){
			if(!SaveLoginInformation.hasBeenRead())
				readLoginInformation();

			saveLoginInformation();
		}

		if (mAccountRequests != null) {
			mAccountRequests.destroy();
			mAccountRequests = null;
		}
		if(uploadUgcDataCallback != null)uploadUgcDataCallback.setAccountRequest(null);
		try {
			final NLocationManager loc = NLocationManager.getInstance();
			if (loc != null) {
				loc.setAutoCenter(false);
			}
		} catch (Exception e) {
		}

		SharedPreferences preferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editore = preferences.edit();
		editore.remove("editing_route");
		editore.commit();

		if (mTideAndCurrentThread != null)
			mTideAndCurrentThread.kill();

	}

	/**
	 * Copies the seven account fields from AccountConstants into storage; readLoginInformation
	 * below copies them back.
	 */
	public void saveLoginInformation() {
		SaveLoginInformation save = new SaveLoginInformation();

		save.setUsername(AccountConstants.getUsername());
		save.setPassword(AccountConstants.getPassword());
		save.setUserToken(AccountConstants.getUserToken());
		save.setTokenExpiresAt(AccountConstants.getTokenExpiresAt());
		save.setNickname(AccountConstants.getNickname());
		save.setUserId(AccountConstants.getId());
		save.setEmailConfirmed(AccountConstants.getEmailConfirmed());
		save.saveInfo();
	}

	public void readLoginInformation() {
				SaveLoginInformation save = new SaveLoginInformation();
				AccountConstants.setUsername(save.getUsername());
				AccountConstants.setPassword(save.getPassword());
				AccountConstants.setUserToken(save.getUserToken());
				AccountConstants.setTokenExpiresAt(save.getTokenExpiresAt());
				AccountConstants.setNickname(save.getNickname());
				AccountConstants.setId(save.getUserId());
				AccountConstants.setEmailConfirmed(save.getEmailConfirmed());
	}

	/**
	 * Stops what onResume started and persists the map state. The order matters: pending popups
	 * are cancelled, the first pause after an initial start drops the update receiver, and UGC,
	 * drawing, banner and account threads stop. The active route is committed, saved data written,
	 * and the location listener, tile manager and service binding released.
	 */
	public void onPause() {
		if (delayedHandler != null && delayedShowAction != null) {
			delayedHandler.removeCallbacks(delayedShowAction);
		}
		
		// Clears the initial-start state in memory and in preferences, so later launches do not
		// arm the update check or attention popup.
		if(isInitialStartup){
			isInitialStartup = false;
			mBroadcastManager.unregisterReceiver(updateReceiver);
			updateManager = null;
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("initialStart", false);
			editor.commit();
		}
		
		Utils.setViewVisibility(mActivity,R.id.skiroute_fl,View.GONE);
		
		Log.w("CommonBase", "onPause(): " + toString());

		locationButton.setOnClickListener(null);

		ConnectionBroadcastReceiver.removeNotifier(connectionNotifier);
		
		activateUgc(false);
		mapview.destroyDrawingThread();		

		if (startup) {
			mHandler.removeCallbacks(bannerRunnable);
			startup = false;
		}

		if (mBanner != null) {
			mBanner.quit();
		}
		
		if(mAccountRequests != null){
			mAccountRequests.stopRequestsThread();
		}
		
		UgcNetManager instance = UgcNetManager.getInstance();
		instance.setForceDiscardUpdate(true);
		instance.clearUploadRequest();
		instance.stopUgcThread();

		int id = -1;
		int tid = trackID;
		if (mActiveTrackItem != null) {
			tid = mActiveTrackItem.dbId;
		}
		boolean editing = false;
		// A route still being edited is committed before its id is saved.
		if (activeR != null && !activeR.isEmpty() && activeR.editing) {
			activeR.commitOnDb(mActivity.getApplicationContext());
		}

		if (activeR != null && activeR.dbId > 0) {
			id = activeR.dbId;
			// While a route is in the console, the navigation flag, vertical offset and twice the
			// location button width are saved so checkNavigationModule can restore navigation.
			if (mNMainView.routeInConsole){
					SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
					SharedPreferences.Editor editore = mPreferences.edit();
					editore.putBoolean("NAVIGATING", true);
					editore.putInt("NAVIGATING_OFFSET", offset);
					editore.putInt("NAVIGATING_OFFSET_X", locationButton.getWidth()*2);
					editore.commit();
					Log.e("CommonBase", "saving route in console "+mNMainView.routeInConsole);
			}
		}
		// Playback never overwrites the saved map state.
		if (!playbackMode) {
			if (mNMainView != null) {
				SavedData sd;
				NOverlayView overlay = mNMainView.getOverlayView();
				// Pin positions are saved when distance pins are on; -1 values mean no pins.
				if (overlay != null && overlay.pinsEnabled()) {
					GeoItems p1 = overlay.pin1.item;
					GeoItems p2 = overlay.pin2.item;
					sd = new SavedData(extents, id, tid, editing, true, p1.getX(), p1.getY(), p2.getX(), p2.getY(), "Marine_EuropeHD");
				} else {
					sd = new SavedData(extents, id, tid, editing, false, -1, -1, -1, -1, "Marine_EuropeHD");
				}
				
				
				if (overlay != null){
					overlay.hideBaloon();
				}
				if (!doNotSaveMapInfo)
					sd.doSave();
				
			}		
		}
		mDontReloadExtents = false;
		try {
			NLocationManager.getInstance().removeListener(mNMainView.getOverlayView());
		} catch (Exception e) {
			e.printStackTrace();
		}
        try {

            final Location last = NLocationManager.getInstance().getLastGpsLocation();
            SharedPreferences.Editor edit = mPreferences.edit();
            try{
                // Records which map activity was used last, defaulting to MainActivity when the
                // class cannot be loaded.
                if (mActivity instanceof GoogleMapsMainActivity) {
            	    edit.putString("MAP_OVERLAY", "GoogleMapsMainActivity");
            	} else {
            	    edit.putString("MAP_OVERLAY", "MainActivity");
            	}
			}catch (NoClassDefFoundError e) {
				edit.putString("MAP_OVERLAY", "MainActivity");
			}


            if (last != null) {

                edit.putFloat("LAST_LATITUDE", (float) last.getLatitude());
                edit.putFloat("LAST_LONGITUDE", (float) last.getLongitude());

            }
            edit.commit();
            NLocationManager.getInstance().setMain(null);

        } catch (final Exception e) {

            e.printStackTrace();
        }

		try{
			// The UDS cache is saved unless its state is 0.
			if(UdsManager.getInstance().getUdsState() != 0)UdsManager.getInstance().saveCache();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		UdsManager.unsetMainActivity();

		mNMainView.unsetTileManager();
		tilesService = null;

		if (chartSelectorHandler != null){
			chartSelectorHandler.cleanUp();
			chartSelectorHandler = null;
		}
		
		try {
			// Unbinding throws when no binding exists, as after sight or tide mode; the error is
			// ignored.
			mActivity.getApplicationContext().unbindService(this);
		}catch(Exception e){
			Log.d("CommonBase", "Ignoring exception while unbinding service");
		}
		
		overlayView.hideBaloon();
	}




	/**
	 * Back or Home in sight, tide or wind mode leaves that mode and consumes the key. Otherwise it
	 * asks before exiting, and OK marks the exit, handles the open track and saves the track
	 * queue. Other keys go to the activity.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("CommonBase","onKeyDown");
		if ((keyCode == KeyEvent.KEYCODE_HOME)
				|| (keyCode == KeyEvent.KEYCODE_BACK)) {
			boolean isPlaybackMode = false;
			if (playbackMode) {

			}
			if (isPlaybackMode) {
				playbackMode = false;
				overlayView.unsetPlaybackMode();
				return ((MainActivityInterface) mActivity).superOnKeyDown(keyCode, event);
			}
			if (sightEnabled || tideAndCurrentEnabled || windEnabled) {

				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

				mNMainView.stopSKIPinThread();

				MyInfosManager manager = new MyInfosManager(mActivity);

				// Tide mode, or any saved location, finishes the activity; overlay pins are
				// cleared 300 ms later.
				if (tideAndCurrentEnabled
						|| manager.getLocationSize() > 0) {
					mActivity.finish();
					mHandler.postDelayed(new Runnable() {
						public void run() {
							overlayView.disableMyInfoSight(); 
							overlayView.disableTidePins(); 
						}
					}, 300);
				}

				if (windEnabled) {
					if (winds != null)
						winds.stopModelDownload();
					mActivity.finish();
				}

				if (sightEnabled) {
					CompoundButton locationToggle = (CompoundButton) myInfoL
							.findViewById(R.id.locationButton);
					if (locationToggle != null)
						locationToggle.setOnClickListener(null);
					overlayView.enableSightOverlay();
				}
				playbackMode = false;
				sightEnabled = false;
				tideAndCurrentEnabled = false;
				windEnabled = false;

				return true;
			}

			final AlertDialog alert = Utils.buildErrorForMessage(mActivity,
					mActivity.getString(R.string.alert_warning),
					mActivity.getString(R.string.alert_exit_app));
			alert.setCancelable(false);
			alert.setIcon(0);
			alert.setButton(DialogInterface.BUTTON_POSITIVE,
					mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							isExiting = true;
							dialog.dismiss();
							checkTrackOnExit();
							mTrackService.saveTrackQueue();
							BrinotorApplication.setScreenSaver(false);
						}
					});
			alert.setButton(DialogInterface.BUTTON_NEGATIVE,
					mActivity.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			alert.show();
			return true;
		}
		return ((MainActivityInterface) mActivity).superOnKeyDown(keyCode, event);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}


	/**
	 * A track not being edited disables GPS and finishes, even if disabling fails. A track being
	 * edited keeps GPS on and finishes after the user acknowledges the alert.
	 */
	private void checkTrackOnExit() {
		boolean openedTrack = false;
		if (mActiveTrackItem != null)
			openedTrack = mActiveTrackItem.editing;

		if (!openedTrack) {
			try {

				NLocationManager mng = NLocationManager.getInstance();
				mng.disableGPS();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mActivity.finish();
			}
		} else {
			AlertDialog alert = Utils.buildErrorForMessage(
					mActivity,
					mActivity
							.getString(R.string.alert_gps_wll_active),
					mActivity
							.getString(R.string.alert_gps_active_rec_track));
			alert.setButton(DialogInterface.BUTTON_POSITIVE,
					mActivity.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							mActivity.finish();

						}
					});
			alert.show();
		}

	}

	
	/**
	 * An active route button goes straight to manageRoute. An unselected button opens route
	 * management, presets medium difficulty and deselects the track. A selected one shows the
	 * route balloon and ski route panel again.
	 */
	private void manageRouteSki() {
		RouteButton _routebutton= ((RouteButton) routeButton);
		if(_routebutton.isActiveHCS()){
		    manageRoute();
		}
		else{
			if(!routeButton.isSelected()){
				manageRoute();
				((SegmentController) mActivity
						.findViewById(R.id.difficultyController))
						.check(R.id.mediumDifficulty);
				removeSelectionFromTrack();
			}
			else{//route was selected on hcs and are not anymore.
				overlayView.setVisibileRouteBaloon(true);
				removeSelectionFromTrack();
				_routebutton.setRouteState(2);
				mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.VISIBLE);
			}	
		}
	}

	/**************************************** routeButton actions *******************************************/

	private void routeButtonDisabledAction() {
		final ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);

		final BackedupCountersManager bmManager = BackedupCountersManager
				.getInstance();

		boolean isENMTrialActive = bmManager.isTrialActiveForFeature(2);
		String newRouteLabel = mActivity.getString(R.string.new_route);
		if (isENMTrialActive) {
			// Remaining routes are MAX_TRIAL_UNITS minus the stored counter; if the limit were 5
			// and the counter 2, the label would show 3.
			int trialRoutesLeft = BackedupCountersManager.MAX_TRIAL_UNITS;

			newRouteLabel += mActivity.getString(R.string.routes_remaining,
					trialRoutesLeft - bmManager
							.getBackedupTrialCounter(2).getmCounter());
		}

		ArrayList<BaseAction> actions = new ArrayList<BaseAction>();
		final BaseAction newRoute = factory.createAction(0,
				newRouteLabel); 
		actions.add(newRoute);

		final boolean isNavigationModuleAvailable = Utils
				.isNavigationModuleAvailable(mActivity);

		int routesNum = Utils.getItemCountOnDb(mActivity, 2);

		if ((isNavigationModuleAvailable || isENMTrialActive)
				&& routesNum > 0) {
			BaseAction routesArchive = factory.createAction(2,
					mActivity.getString(R.string.routesarchive)); 
			actions.add(routesArchive);
		}

		if (checkForActiveRoute()) {
			BaseAction edit = factory.createAction(1,
					mActivity.getString(R.string.edit_route));
			actions.add(edit);
		}

		boolean isENMTrialStarted = bmManager.isTrialStartedForFeature(2);
		if (!Utils.isNavigationModuleAvailable(mActivity)
				&& !isENMTrialStarted
				&& routesNum > 0) {
			BaseAction enmTrial = factory.createAction(3,
					mActivity.getString(R.string.nav_module_free_trial));
			actions.add(enmTrial);
		}

		ActionSheet actionSheet = factory.createActionSheet(
				actions.toArray(new BaseAction[actions.size()]),
				ActionSheetAlign.LEFT);
		actionSheet.setActionListener(new OnActionClickListener() {
			@Override
			public void onClick(BaseAction action) {
				// Any choice first stops navigation, autozoom and the console when the module is
				// available.
				if (isNavigationModuleAvailable && overlayView != null) {
					overlayView.stopRouteNavigation();
					if (mNMainView != null) {
						mNMainView.disableAutozoom();
						mNMainView.setRouteInConsole(false);
					}
				}

				switch (action.getId()) {
				case 0: {
					showEndNavModuleTrialNotificationIfNeeded();
					createAndEditNewRoute();
					mPreferences.edit()
							.putBoolean("route_button_enable", true)
							.commit();
				}
					break;
				case 3: {
					Intent enmTrialIntent = new Intent();
					// updateReceiver is registered for "start_enm_trial" before the dialog opens,
					// so confirming the trial starts the counter and opens a new route.
					IntentFilter filter = new IntentFilter();
					filter = new IntentFilter();
					filter.addAction("start_enm_trial");
					mBroadcastManager.registerReceiver(updateReceiver, filter);
					enmTrialIntent.putExtra("DIALOG_TYPE",
							ProductDialog.DialogType.ENM_TRIAL_START);
					enmTrialIntent.putExtra("STORE_ID",
							InAppProductsManager
									.getNavModuleStoreID());
					promptMultiDialog(enmTrialIntent,
							MultiDialog.DialogType.ProductRenewOrPurchase);
				}
					break;
				case 1:
					goToEditRouteMode();
					break;
				case 2:
					openRoutesArchive();
					break;
				}
			}
		});
		actionSheet.setBottomMargin(
				mActivity.findViewById(R.id.mainarea), 
				mActivity.findViewById(R.id.lowerMenu));
		actionSheet.getWindow().getAttributes().windowAnimations = R.style.ActionSheet; 
		actionSheet.show();
	}

	/**
	 * Module owners get the advanced archive; both use request 2, so a chosen route arrives as
	 * result 5.
	 */
	private void openRoutesArchive() {
		Intent i = null;
		if (Utils.isNavigationModuleAvailable(mActivity)) { 
			i = new Intent(mActivity, AdvancedRouteSearch.class);
		} else {
			i = new Intent(mActivity, RouteSearch.class);
		}
		mActivity.startActivityForResult(i, 2);
	}

	/**
	 * Needs a non-null activeR. It enables editing and the route button, then with the module
	 * starts the edit controller UI and edit mode, otherwise centres on the route.
	 */
	private void goToEditRouteMode() {
		FlurryAgent.logEvent("Home Screen - Edit Current Route Button pressed");
		FlurryAgent.logEvent("2 - Time spent in Route", true);
		mPreferences.edit().putBoolean("route_button_enable", true).commit();
		activeR.editing = true;
		mNMainView.getOverlayView().enableEditing(activeR);
		mNMainView.mEditRouteController.setRouteButton(true);
		if (Utils.isNavigationModuleAvailable(mActivity)) {
			if (mNMainView.mEditRouteController == null) {
				mNMainView.mEditRouteController = new EditRouteController(
						mActivity, mNMainView, activeR.dbId); 
			} else {
				mNMainView.mEditRouteController.setCurrentRoute(activeR); 
			}
			mNMainView.mEditRouteController.startUI(); 

			mNMainView.mEditRouteController.startEditMode(); 
		} else {
			mNMainView.setCenter(activeR.getPoint(), true); 
		}
	}


	/**
	 * Resumes editing the active route, if any, without the edit controller UI that
	 * goToEditRouteMode starts.
	 */
	private void enableEditRouteModeAfterResume() {
		if (activeR != null) {
			activeR.editing = true;
			mNMainView.getOverlayView().enableEditing(activeR);
			mNMainView.mEditRouteController.setRouteButton(true);
		}
	}

	/**
	 * No route resets the button. An empty route is discarded, removed from the database if saved.
	 * Otherwise a sheet offers Save and Delete, replaced with the module by Stop, Reverse, Edit,
	 * Details (not on HD tablets) and Routes archive.
	 */
	private void routeButtonEnabledAction() {
		final ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);
		if (activeR == null) {
			mNMainView.mEditRouteController.setRouteButton(false);
		} else {
			final BaseAction deleteRoute = factory.createRedAction(1,
					mActivity.getString(R.string.del_route));
			if (activeR.isEmpty()) {
				mNMainView.mEditRouteController.setRouteButton(false);
				mNMainView.getOverlayView().removeActiveRoute();
				mNMainView.getOverlayView().disableEditing();
				if (activeR.dbId > 0)
					activeR.removeFromDb(mActivity);
				activeR = null;
			} else {
				BaseAction saveRoute = factory.createAction(2,
						mActivity.getString(R.string.save_route));
				ActionSheet actionSheet = factory.createActionSheet(
						new BaseAction[] { saveRoute, deleteRoute },
						ActionSheetAlign.LEFT);
				if (Utils.isNavigationModuleAvailable(mActivity)) {
					final BaseAction stop = factory.createRedAction(3,
							mActivity.getString(R.string.stop));
					BaseAction reverse = factory.createAction(4,
							mActivity.getString(R.string.reverse));
					BaseAction edit = factory.createAction(5,
							mActivity.getString(R.string.edit));
					BaseAction routesArchive = factory.createAction(6,
							mActivity.getString(R.string.routesarchive));
					BaseAction[] actions;

					if (!Utils.isHDonTablet(mActivity)) {
						BaseAction details = factory.createAction(7,
								mActivity.getString(R.string.details));
						actions = new BaseAction[] { stop, reverse, edit,
								details, routesArchive };
					} else {
						actions = new BaseAction[] { stop, reverse, edit,
								routesArchive };
					}

					actionSheet = factory.createActionSheet(actions,
							ActionSheetAlign.LEFT);

				}
				actionSheet.setActionListener(new OnActionClickListener() {
					@Override
					public void onClick(BaseAction action) {
						switch (action.getId()) {
						case 1: {
							FlurryAgent
									.endTimedEvent("2 - Time spent in Route"); 
							mNMainView.getOverlayView().removeActiveRoute();
							mNMainView.getOverlayView().disableEditing();
							// Only saved routes, with a positive dbId, are removed from the
							// database.
							if (activeR != null && activeR.dbId > 0)
								activeR.removeFromDb(mActivity);
							activeR = null;
							mPreferences
									.edit()
									.putBoolean(
											"route_button_enable",
											false)
									.commit();
							mNMainView.mEditRouteController
									.setRouteButton(false);
							if (Utils
									.isNavigationModuleAvailable(mActivity)
									&& overlayView != null) {
								overlayView.stopRouteNavigation();
								if (mNMainView != null) {
									mNMainView.disableAutozoom();
									mNMainView
											.setRouteInConsole(false);
								}
							}
						}
							break;
						case 4: {
							mNMainView.reverseRoute();
						}
							break;
						case 3: {
							// Stopping forgets the current waypoint and ends navigation. While the
							// feature 2 trial runs its counter is backed up one higher, so a
							// counter of 2 becomes 3.
							mPreferences.edit().remove("current_wp")
									.commit();
							stopRouteNavigation();
							overlayView.removeActiveRoute();
							activeR = null;

							BackedupCountersManager bmManager = BackedupCountersManager
									.getInstance();
							if (bmManager.isTrialActiveForFeature(2)) {
								BackedupCounter enmCounter = bmManager
										.getBackedupTrialCounter(2);
								bmManager
										.backupTrialCounter(
												enmCounter
														.getmTrialType(),
												System.currentTimeMillis(),
												enmCounter
														.getmStart(),
												enmCounter.ismEnabled(),
												enmCounter.getmCounter() + 1, // add 1 to counter at every route stopped
												enmCounter
														.getmProductStoreID());
							}
						}
							break;
						case 6:
							openRoutesArchive();
							break;
						case 2: {
							FlurryAgent
									.endTimedEvent("2 - Time spent in Route"); 
							if (activeR != null) {
								activeR.editing = false;
								activeR.temp = false;
								activeR.commitOnDb(mActivity
										.getApplicationContext());
							}
							mPreferences
									.edit()
									.putBoolean(
											"route_button_enable",
											false)
									.commit();
							
							mNMainView.getOverlayView()
									.disableEditing();
							mNMainView.mEditRouteController
									.setRouteButton(false);
						}
							break;
						case 5: {
							// The current target waypoint and an edit-during-navigation flag are
							// stored before navigation stops.
							int currentWpIndex = mNMainView.getOverlayView()
									.getTargetIndex(); 
							mPreferences.edit()
									.putInt("current_wp", currentWpIndex)
									.commit();
							mPreferences
									.edit()
									.putBoolean(
											"edit_button_pressed_during_navigation",
											true).commit();
							stopRouteNavigation();
							goToEditRouteMode();
						}
							break;
						case 7:
							boolean isNavigationModuleAvailable = Utils
									.isNavigationModuleAvailable(mActivity);
							// Request 2000 returns to onActivityResult, where results 103 and 104
							// refresh the footer.
							Intent intent = new Intent(
									mActivity,
									isNavigationModuleAvailable ? AdvancedRouteDetails.class
											: RouteDetailsActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("dbId", activeR.dbId);
							bundle.putInt("activeleg",
									overlayView.getTargetIndex());
							intent.putExtras(bundle);
							mActivity.startActivityForResult(intent,
									2000);
							break;

						}
					}
				});
						
				actionSheet.setBottomMargin(
				mActivity.findViewById(R.id.mainarea), 
				mActivity.findViewById(R.id.lowerMenu)); 
				actionSheet.getWindow().getAttributes().windowAnimations = R.style.ActionSheet; 
				actionSheet.show();
			}
		}
	}

	/**
	 * Disables the route button, stops navigation in the overlay when the module is present,
	 * leaves the console and resets the active leg to -1.
	 */
	private void stopRouteNavigation() {
		mPreferences.edit().putBoolean("route_button_enable", false).commit();
		mNMainView.mEditRouteController.setRouteButton(false);
		if (Utils.isNavigationModuleAvailable(mActivity)
				&& overlayView != null) {
			overlayView.stopRouteNavigation();
			mNMainView.routeDetailsController.hideUI();
		}
		mNMainView.setRouteInConsole(false);
		WayPointViewModuleNavigation.activeLegIndex = -1;
	}


	/**
	 * A selected button opens the sheet for an active route, otherwise the sheet for starting one.
	 */
	private void manageRoute() {
		if (routeButton.isSelected())
			routeButtonEnabledAction();
		else
			routeButtonDisabledAction();
	}

	public boolean isRouteButtonEnabled() {
		boolean ret = mPreferences.getBoolean("route_button_enable", false);
		return ret;
	}

	/**
	 * true maps to track state 2 and false to state 0.
	 */
	private void setTrackButton(boolean active) {
		if (active)
			((TrackButton) trackButton).setTrackState(2);
		else
			((TrackButton) trackButton).setTrackState(0);
	}

	/**
	 * Only logs when the pins are turned on; it does not change the button.
	 */
	private void setDistanceButton(boolean active) {
		if (active)
			FlurryAgent.logEvent("Home Screen - distance button pressed"); 
	}


	private void setTrackButton(int trackState) {
		((TrackButton) trackButton).setTrackState(trackState);
	}





	/**
	 * With the module, a route left on screen is cleared when the edit controller has no route and
	 * nothing is in the console, before the tapped button is handled.
	 */
	@Override
	public void onClick(View v) {
		BrinotorApplication navApp = (BrinotorApplication) BrinotorApplication.getApplication();
		CommonShareData.DistanceDataForRestore distanceData = navApp.mShareData.mDistanceData;
		if(Utils.isNavigationModuleAvailable(mActivity) && mNMainView!= null && mNMainView.mEditRouteController != null && mNMainView.mEditRouteController.getRoute() == null && !mNMainView.routeInConsole) {
			removeRouteFromScreenAndDisableConsole();
		}
		switch (v.getId()) {
		case R.id.routeButton:
			FlurryAgent.logEvent("Home Screen - route button pressed");
            if(mSightOverlay.getVisibility()==View.VISIBLE)
                FlurryAgent.logEvent(FlurryStrings.FLURRY_ROUTE_AND_CROSSHAIR_TOGETHER);
			manageRoute();
			break;

		case R.id.trackButton:
			FlurryAgent.logEvent("Home Screen - track button pressed");
			// Track actions need GPS enabled and a fix other than (0, 0); otherwise an alert
			// replaces the sheet.
			try{
				NLocationManager loc = NLocationManager.getInstance();
				if(!loc.isEnabled()){
					Utils.showGpsDisabledAlert(getMainActivity());
					break;
				}
				Point p = loc.getLastGpsPoint();
				if( p.equals(0,0)){
					Utils.showGpsNoSignalAlert(getMainActivity());
					break;
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			manageTrack();
			break;

		case R.id.searchButton:
			// Pin positions are saved to shared data before leaving, so
			// restoreDistanceAfterOverlayChanged can rebuild them.
			distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
			distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
			if (isBoating() && !InAppProductsManager.getInstance().hasPurchasedProduct()) {
				showTutorial();
			} else {
				boolean lognormal = true;
				try{
					RouteButton _routebutton = (RouteButton)routeButton;
					if(_routebutton.isActiveHCS()){
						lognormal = false;
						FlurryAgent.logEvent("Route - Search button pressed");
					}
				} catch (ClassCastException ex) {
				}
				if (lognormal) {
					FlurryAgent.logEvent("Home Screen - search button pressed");
				}
				//search is not started while basemaps are being downloaded
				NavBasemapsDownloader baseMapLoader = BrinotorApplication.getNavBasemapsDownloader();
				if(!baseMapLoader.isModuleBusy()) 
					{
						// The downloader mutex is held while onSearchRequested runs, and released
						// in the finally block.
						Semaphore downloaderMutex = baseMapLoader.getNavBasemapDownloaderMutex();
						try {

							downloaderMutex.acquire();
							onSearchRequested();
						} catch( Exception e )
						{

						}
						finally
						{
							downloaderMutex.release();
						}

					}
					else
					{
						Toast.makeText(BrinotorApplication.getAppContext(), R.string.basemap_progress_bar_text, Toast.LENGTH_LONG).show();

					}
			}
			break;
		case R.id.locationButton:{

			try {
				NLocationManager	loc = NLocationManager.getInstance();
				Point o=new Point(0, 0);
				// Each coordinate within 10 units of (0, 0) counts as no signal, so a fix at (3,
				// -7) unchecks the button.
				if ( (loc.isEnabled()) && (Math.abs(loc.getLastGpsPoint().x - o.x) < 10) && (Math.abs(loc.getLastGpsPoint().y - o.y) < 10) ) {
					Utils.showGpsNoSignalAlert(mActivity);
					locationButton.setChecked(false);
					if (myInfoL != null) {
						((CheckBox)myInfoL.findViewById(R.id.locationButton)).setChecked(false);
					}
				} else {
					loc.enableGPS();
					if(mActivity.getIntent().getAction() == null && !overlayView.isSingleAppEnabled()) {
					} else {
					}
					if (loc.isEnabled()) {
						// In the navigation console without compass the map autozooms; otherwise
						// it centres on the fix shifted by the sight offset, and in wind mode it
						// also recentres the wind layer.
						if (mNMainView.routeInConsole && !mNMainView.isCompass()) {	
							mNMainView.autozoom(0, 0, false, true);
						} else {
							Point px = loc.getLastGpsPoint();
							px.y -= calcMoveToOffsetY((float) extents.metersPerPixel);
							mNMainView.setCenter(px,false);
							if (windEnabled) {
								Point p = loc.getLastGpsPoint();
								Bundle windArgs = new Bundle();
								windArgs.putInt("x", p.x);
								windArgs.putInt("y", p.y);
								if (timer != null) {
									timer.cancel();
								}
								showWind(windArgs);
							}
						}
						// A tap while the map already follows the GPS turns the map with the compass.
						if (loc.isAutoCenter())
							mNMainView.registerCompass();
						// The button ends checked and auto-centering on. The first tap follows the
						// position and a second tap, with auto-centre already on, adds compass
						// rotation.
						locationButton.setChecked(true);
						loc.setAutoCenter(true);
					}else{
						locationButton.setChecked(false);
						loc.setAutoCenter(false);
						Utils.showGpsDisabledAlert(getMainActivity());
					}
				}
				if(!mNMainView.isCompass())
				FlurryAgent.logEvent("Home Screen - gps button pressed");

			} catch (Exception e) {

				e.printStackTrace();
			}
			break;
		}
		case R.id.distanceButton:

			mNMainView.getOverlayView().togglePins();
			setDistanceButton(mNMainView.getOverlayView().pinsEnabled());

			distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
			distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
			distanceData.storeDistanceButtonState(mNMainView.getOverlayView().pinsEnabled());

			break;

			case R.id.attentionButton:
				handleAttentionButton();
				break;
			
			case R.id.settingsButton:
				distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
				distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
				FlurryAgent.logEvent("4 - "
						+ "Home Screen - menu button pressed");
				
				Intent i = new Intent(mActivity.getApplicationContext(), MenuActivity.class);

				boolean enableSA = overlayView.isSingleAppEnabled();
				if (tilesService != null) {
					// The menu shows downloads as active while the single-app view is on, tiles
					// download or a basemap downloads; without a tile manager only the single-app
					// flag counts.
					if (enableSA || (tilesService.getStatus() == NavTileManager.Status.DOWNLOADING || mIsBasemapDownloading)) {
						enableSA = true;
					} else {
						enableSA = false;
					}
				} 
				i.putExtra("SETTINGS_DOWNLOAD_ACTIVE", enableSA);
				
				i.putExtra("centerX", extents.getCenterX());
				i.putExtra("centerY", extents.getCenterY());
				i.putExtra("s57available", mNMainView.isInsideS57());

				String tv = overlayView.getScaleTextValue();
				i.putExtra("scaleText", tv);

				
				mActivity.startActivityForResult(i, 50);
				break;

			case R.id.camera:
				distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
				distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
				FlurryAgent.logEvent("Home Screen - camera button pressed");
				try{
					// Photos need GPS enabled and a fix other than (0, 0).
					NLocationManager loc = NLocationManager.getInstance();
					if(!loc.isEnabled()){
						Utils.showGpsDisabledAlert(getMainActivity());
						break;
					}
					Point p = loc.getLastGpsPoint();
					if( p.equals(0,0)){
						Utils.showGpsNoSignalAlert(getMainActivity());
						break;
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				camera();
				
				break;
				
			case R.id.myInfoSearchButton:
				{
					searchMarinas(true);
				}
				break;
												
			case R.id.myInfoSearch:
				{
					searchMarinas(false);
				}
				break;
				
			case R.id.ski_time_layout:
			{
				mTimeDialog.show();
			}
		    break;
			
			case R.id.ski_vertical_layout:
			{
				mVerticalDialog.show();
			}
			break;
			
			case R.id.ski_distance_layout:
			{
				mDistanceDialog.show();
			}
			break;
			
			case R.id.max_speed_layout:
			{
				mSpeedDialog.show();
			}
			break;
			
			case R.id.runs_layout:
			{
				mRunsDialog.show();
			}
			break;
			case R.id.elevation_layout:
			{
				mElevationDialog.show();
			}
			break;
		default:

			break;
		}
	}
	
	private void showTutorial() {
		Display display = getMainActivity().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		Intent intent = new Intent(getMainActivity(), TutorialActivity.class);
		intent.putExtra("WIDTH", width);
		intent.putExtra("HEIGHT", height);
		// Request -1 is negative, so the tutorial returns no result.
		getMainActivity().startActivityForResult(intent, -1);
	}

	private void camera() {
			picture = Utils.camera(mActivity);
	}
	
	/**
	 * Centres and zooms on a route result. Its "pointsJson" gives either corners, when there are
	 * no segments, or the first point of the first segment and the last point of the last one. Any
	 * parse failure, including a missing JSON string, leaves the four values at -1. A missing JSON
	 * string instead uses the X and Y extras as the next route point.
	 */
	private void moveToRoute(Intent data, boolean autozoom) {
		RouteManager.getInstance().setOverlay(mNMainView.getOverlayView());
		RouteManager.getInstance().setmListener(this);
		if(!((RouteButton) routeButton).isSelected()) {
    		//move the Route button to pressed status
    		manageRoute();	
		}
		Bundle bundle=data.getExtras();
		String json = bundle.getString("pointsJson");
	
		int startPointX = -1;
		int startPointY = -1;
		int endPointX = -1;
		int endPointY = -1;

		JSONObject pointsJSON;

		JSONArray segmentsArray;

		try {
			pointsJSON = new JSONObject(json);
			segmentsArray = pointsJSON.optJSONArray("segments");

			//without segments the JSON carries the corners of the bounding rectangle
			if (segmentsArray.length() == 0) {
				startPointX = pointsJSON.getInt("lowerLeftX");
				startPointY = pointsJSON.getInt("lowerLeftY");

				endPointX = pointsJSON.getInt("upperLeftX");
				endPointY = pointsJSON.getInt("upperLeftY");

			} else {
				//get the first point
				JSONArray firstSegment = segmentsArray.getJSONArray(0);

				//get the last point
				JSONArray lastSegment = null;
				int lastSegmentIndex = segmentsArray.length() - 1;
				if (lastSegmentIndex >= 0) {
					lastSegment = segmentsArray.getJSONArray(lastSegmentIndex);
				}

				JSONObject firstPoint = firstSegment.getJSONObject(0);

				JSONObject lastPoint = null;

				if (lastSegment != null) {
					int index = lastSegment.length() - 1;
					if (index < 0) { index = 0; }
					lastPoint = lastSegment.getJSONObject(index);
				}

				startPointX = firstPoint.getInt("X");
				startPointY = firstPoint.getInt("Y");

				if (lastPoint == null) {
					endPointX = startPointX;
					endPointY = startPointY;
				} else {
					endPointX = lastPoint.getInt("X");
					endPointY = lastPoint.getInt("Y");
				}
			}

		} catch (Exception e) {

			e.printStackTrace();

		}
		int maxX = Math.max(startPointX, endPointX);

		int minX = Math.min(startPointX, endPointX);

		int maxY = Math.max(startPointY, endPointY);

		int minY = Math.min(startPointY, endPointY);

		int centerX = minX+((maxX-minX)/2);
		int centerY = minY+((maxY-minY)/2);

		AutoZoomInfo info = new AutoZoomInfo();
		info.p = new Point(centerX, centerY);

		float yDistance = (float) maxY - (float) minY;

		float xDistance =  (float) maxX - (float) minX;
		//fit the route a little bit inside the view
		float mpuPoint1 = xDistance / (mNMainView.getWidth() / 3);
		float mpuPoint2 = yDistance / (mNMainView.getHeight() / 3);
		float mpuFinal;

		if(mpuPoint1 > mpuPoint2){
			mpuFinal = mpuPoint1;		//use longer dimension to "try to always show the full route even if the screen is not square"
		}else{
			mpuFinal = mpuPoint2;
		}


		info.zoom = mpuFinal;

		if(autozoom)
			mNMainView.setCenterForAutozoom(info, true,xDistance,yDistance);
		
		overlayView.showLiftsBaloon(startPointX, startPointY, endPointX, endPointY);

		// Routing starts only from state 0.
		if (RouteManager.getInstance().getCurrentState() == 0) {

			RouteManager.getInstance().startRoute(overlayView);
		}
		if(json == null){
			int x = data.getExtras().getInt("X");
			int y = data.getExtras().getInt("Y") - calcMoveToOffsetY(1.5f);			
			boolean oneSecondPointSet = RouteManager.getInstance().isNextSecondPoint();
			RouteManager.getInstance().setNextPoint(new NavGeoPoint(x, y), overlayView);
			if (!oneSecondPointSet)	mNMainView.setCenter(new Point(x, y), true);
		}
		try {
			NLocationManager loc = NLocationManager.getInstance();
			loc.setAutoCenter(false);
		} catch (Exception e) {
			Log.e("CommonBase", "Can't get the location manager");
		}
	}

	/**
	 * Centres on a search result, shifted by the sight offset. In sight mode its name becomes the
	 * location name and search hint. A result with a url gets a balloon item with the current
	 * icon; otherwise only its database id is kept. Category 264 selects balloon type 7, and
	 * auto-centering is turned off so GPS updates do not move the map away.
	 */
	private void moveTo(Intent data) {
		if(iconBitmap !=null && iconBitmap.isRecycled())
			iconBitmap =null;
		mapview.clearScreen();
		String url = null, cate = null;
		int catId = -1;
		Bundle band=data.getExtras();
		try{
			url=band.getString("url");
			cate=band.getString("cat");
			catId = band.getInt("catId");
			data.getExtras().getString("pointsJson");
		}catch(Exception e){
			e.printStackTrace();
		}
		int x= band.getInt("X");
		int y= band.getInt("Y") - calcMoveToOffsetY(1.5f);
		int iconid= band.getInt("iconid", -1);
		String title= band.getString("name");

		if (searchBox!=null && sightEnabled==true){
			locationName=title;
			searchBox.setHint(title);
		}

		Vector<String> latl = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(x, y)));
		String latLong = latl.elementAt(0) + " " + latl.elementAt(1);

		NavItem item = null;

		if (url!=null) {	
			item = new NavItem(x, y, -1, title, cate, catId, url, iconid);			
			mNMainView.getOverlayView().balNI=item;		
			item.setIcon(iconBitmap);
		} else {

			mNMainView.getOverlayView().itemId=band.getInt("dbId");
		}
		mNMainView.getOverlayView().setNavItem(item);
		mNMainView.setCenter(new Point(x, y), true, true);

		int baloonType = 0;
		if (catId == 264) baloonType = 7;
		
		if(iconBitmap!=null)
			mNMainView.getOverlayView().setBaloon(x, y, iconBitmap, title, latLong, baloonType, "", null);
		else
			mNMainView.getOverlayView().setBaloon(x, y, iconid, title, latLong, baloonType, "", null);
		try {
			NLocationManager loc = NLocationManager.getInstance();
			loc.setAutoCenter(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Recycles the previous bitmap only when a different one replaces it; passing the same bitmap
	 * keeps it.
	 */
	static public void setIconBitmap(Bitmap map)
	{
		//recycle the old bitmap to save memory
		if(iconBitmap!=null){
			if(map != iconBitmap){	
				iconBitmap.recycle();		
				iconBitmap = null;
				System.gc();
			}
		}
		iconBitmap =map;
	}
	/**
	 * Places the distance pins from the GPS fix to the target, centres on the target and checks
	 * the distance button when pins are on.
	 */
	private void navTo(Intent data) {
		if (data != null) {
			try {
				mNMainView.getOverlayView().movePins(NLocationManager.getInstance().getLastGpsPoint().x,
						NLocationManager.getInstance().getLastGpsPoint().y, data.getExtras().getInt("X"),
						data.getExtras().getInt("Y"));

				mNMainView.setCenter(new Point(data.getExtras().getInt("X"),
						data.getExtras().getInt("Y")), true);

				if (overlayView != null && overlayView.pinsEnabled())
					if (distanceButton != null)
						distanceButton.setChecked(true);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}


	/**
	 * Shows the route with the returned ID. A temporary saved route being replaced is deleted
	 * first. With the module the route button, details and navigation console start; without it
	 * the map centres on the route unless the request was 20.
	 */
	private void setRoute(int requestCode, Intent data) {
		int routeID = data.getExtras().getInt("ID");
		Route r = Route.loadRoute(routeID, mActivity.getApplicationContext());
		if (activeR != null && activeR.dbId > 0 && activeR.temp){
			activeR.removeFromDb(mActivity); 
		}
		activeR = r;
		activeR.editing = false;
		mNMainView.setRoute(r);				

		mNMainView.getOverlayView().setActiveRoute(r);
		mNMainView.getOverlayView().disableEditing();
		boolean newNavigationModule = Utils.isNavigationModuleAvailable(mActivity);
		if(newNavigationModule) {
			mNMainView.mEditRouteController.setRouteButton(true);
			mNMainView.routeDetailsController.setRoute(activeR);
			enableNavigationMode();
		} else {
			if (requestCode != 20) {
				mNMainView.setCenter(r.getPoint(), true);	
			}
		}
	}

	private void enableNavigationMode() {
		enableRouteNavigationConsole();
		enableRouteDetails();
	}

	private void enableRouteDetails() {
		// The stored waypoint defaults to 1 and sets the active leg on HD tablets and the overlay.
		int currentWP = mPreferences.getInt("current_wp", 1);
		if(Utils.isHDonTablet(mActivity)) {
			((AdvancedRouteDetailsHdController) mNMainView.routeDetailsController).setActiveLeg(currentWP);
		}
		mNMainView.getOverlayView().setCurrentWaypointIndex(currentWP);
		mNMainView.routeDetailsController.startUI();
	}

	/**
	 * Converts the returned latitude and longitude to map units, centres there and opens a
	 * coordinate balloon.
	 */
	private void moveToLatLon(Intent data) {
		NavLatLon latlon = NavLatLon.fromString(data.getStringExtra("location"));
		double lat = latlon.latitudeAsDouble();
		double lon = latlon.longitudeAsDouble();
		Point toMov=new Point();
		Location l=new Location("");
		l.setLatitude(lat);l.setLongitude(lon);
		NavManager.latLongToMm(l,toMov);
		mNMainView.setCenter(toMov, true); 
		mNMainView.getOverlayView().setBaloon(toMov.x, toMov.y, latlon);
	}
	
	/**
	 * Stops compass rotation before switching to download area selection, then re-evaluates the
	 * attention button for the new mode.
	 */
	private void setDownloadInstallTileMode(boolean firstStart) {
		if(mNMainView.isCompass())
			mNMainView.unregisterCompass();
		mNMainView.setSelectDownloadAreaMode(firstStart);
		checkAttention();
	}

	// move obj 2 steps  1) show the target buttons (apply/cancel)   2) apply/cancel pressed
	public void moveUgcObject(View v) {
		// Cancel hides the move controls and lets updates through again. Apply sends the move for
		// the url stored in the button tag by moveUgcObject_ and blinks green. Gps moves the
		// viewfinder to the fix, or alerts when the fix is missing or at (0, 0).
		Log.i("CommonBase", "moveUgcObject " + v.getId());
		switch (v.getId()) {
		case R.id.cancel:
			overlayView.toggleUGCComponents(0, 0, "","");
			mapview.refreshMap();
			UgcNetManager	uhand = UgcNetManager.getInstance();
			uhand.setForceDiscardUpdate(false);
			break;
		case R.id.apply:
			Point movePoint = overlayView.applyUgcMove();
			String url = (String) v.getTag();
			uhand = UgcNetManager.getInstance();
			uhand.setForceDiscardUpdate(false);
			uhand.moveObjectTo(movePoint.x, movePoint.y, url, "", getUploadUgcDataCallback());
			
			if(overlayView.blinker != null) {
				overlayView.blinker.setXY(movePoint.x, movePoint.y);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.GREEN);
			}
			
			overlayView.toggleUGCComponents(0, 0, "","");
			mapview.refreshMap();
			break;
		case R.id.gps:
			Location l = getLocation();
			if (l == null || (l.getLatitude()==0. && l.getLongitude()==0.)) {
				Utils.showGpsNoSignalAlert(mActivity);
			}else{
				Point tmpPoint = NavManager.latLongToMm(l);
				overlayView.moveViewFinderOnGps(tmpPoint.x, tmpPoint.y);
				mNMainView.setCenter(tmpPoint, false); 
			}
			break;
		}
	}

	private Location getLocation() {
		Location l = null;
		try {
			l = NLocationManager.getInstance().getLastGpsLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return l;
	}

	
	/**
	 * Deletes the item at blinkX and blinkY, with a red blink only when "blink" is set, then hides
	 * the balloon and redraws.
	 */
	private void deleteUgcObject(Intent data) {
		if(data!=null){
			boolean blink=data.getBooleanExtra("blink", false);
			int x=data.getIntExtra("blinkX", -1);
			int y=data.getIntExtra("blinkY", -1);
			final String url=data.getStringExtra("url");
			UgcNetManager uhand=UgcNetManager.getInstance();
			uhand.deleteUgcObject(x, y, url, getUploadUgcDataCallback());
			if (blink && overlayView.blinker != null) {
				overlayView.blinker.setXY(x, y);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.RED);
			}
			mNMainView.getOverlayView().hideBaloon();
			mapview.refreshMap();
		}
	}




	/**
	 * Restores a deleted item, blinks green and forces pending updates to be discarded.
	 */
	private void undeleteUgcObject(Intent pickItem) {
		if (pickItem != null) {
			int x = pickItem.getIntExtra("blinkX", -1);
			int y = pickItem.getIntExtra("blinkY", -1);
			String url = pickItem.getStringExtra("url");

			UgcNetManager instance = UgcNetManager.getInstance();
			instance.setForceDiscardUpdate(true);
			instance.undeleteUgcObject(x, y, url, getUploadUgcDataCallback());
			
			if (overlayView.blinker != null) {
				overlayView.blinker.setXY(x, y);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.GREEN);
			}

			mNMainView.getOverlayView().hideBaloon();
		}
	}


	/**
	 * First step of a move: the url goes into the Apply button's tag, updates are discarded until
	 * Apply or Cancel, and the map centres without animation and stops following GPS.
	 */
	private void moveUgcObject_(Intent pickItem) {
		if (pickItem != null) {
			Bundle data = pickItem.getExtras();
			int x = data.getInt("CoordX");
			int y = data.getInt("CoordY");
			String url = data.getString("url");
			String name = data.getString("title");
			Button apply = (Button)mActivity.findViewById(R.id.apply);
			apply.setTag(url);
			UgcNetManager.getInstance().setForceDiscardUpdate(true);
			mNMainView.getOverlayView().toggleUGCComponents(x, y, url, name);
			mNMainView.setCenterNA(new Point(x, y));
			try {
				NLocationManager.getInstance().setAutoCenter(false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Sends the new item and blinks green; missing coordinates default to -1, which also skips the
	 * blink.
	 */
	private void addUgcObject(Intent pickItem) {
		if (pickItem != null) {
			UgcNetManager instance = UgcNetManager.getInstance();
			instance.setForceDiscardUpdate(true);

			int x = pickItem.getIntExtra("x", -1);
			int y = pickItem.getIntExtra("y", -1);
			String url = pickItem.getStringExtra("url");
			String data = pickItem.getStringExtra("data");

			instance.addUgcObject(x, y, url, data, getUploadUgcDataCallback());
			ugcBlinker(pickItem, BlinkingView.BlinkColor.GREEN);
		}
	}

	/**
	 * Edits go through the same add call as new items but blink blue.
	 */
	private void editUgcObject(Intent pickItem) {
		if (pickItem != null) {
			UgcNetManager instance = UgcNetManager.getInstance();
			instance.setForceDiscardUpdate(true);

			int x = pickItem.getIntExtra("x", -1);
			int y = pickItem.getIntExtra("y", -1);
			String url = pickItem.getStringExtra("url");
			String data = pickItem.getStringExtra("data");
			instance.addUgcObject(x, y, url, data, getUploadUgcDataCallback());
			ugcBlinker(pickItem, BlinkingView.BlinkColor.BLUE);
		}
	}


	private void ugcBlinker(Intent pickItem, BlinkingView.BlinkColor color) {
		final int x = pickItem.getIntExtra("x", -1);
		final int y = pickItem.getIntExtra("y", -1);
		if (x != -1 && y != -1 && overlayView.blinker!=null) {
			overlayView.blinker.setXY(x, y);
			overlayView.blinker.start(3, color);
		}
	}

	public void onNewIntent(Intent getIntent) {
		handleIntent(getIntent);
	}

	/**
	 * Enters playback: hides every control (request 3), adds the playback top bar whose radio
	 * buttons switch between speed and altitude plots, loads the track item and builds the plots
	 * on a background loader.
	 */
	private void manageSkiPlaybackInterface(int trackCatId_trackId) {
		playbackMode = true;
		mNMainView.setIsPlayback(true);
		FlurryAgent.logEvent("62. Playback - Time spent using playback",true);
		RelativeLayout ll = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		toggleButtons(ll, View.GONE, 3);
		View view = LayoutInflater.from(mActivity).inflate(R.layout.playbacktoplabel, null);
		view.findViewById(R.id.zoomdown).setOnClickListener(mNMainView);
		view.findViewById(R.id.zoomup).setOnClickListener(mNMainView);
		view.setVisibility(View.INVISIBLE);
		ll.addView(view);
		RadioGroup g = (RadioGroup) view.findViewById(R.id.radiogroup);
		g.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if (checkedId == R.id.radio_speed) {
					mActivity.findViewById(R.id.speedPlot).setVisibility(View.VISIBLE);
					mActivity.findViewById(R.id.altitudePlot).setVisibility(View.GONE);
					FlurryAgent.logEvent("Playback - Speed button pressed");
				} else {
					mActivity.findViewById(R.id.speedPlot).setVisibility(View.GONE);
					mActivity.findViewById(R.id.altitudePlot).setVisibility(View.VISIBLE);
					FlurryAgent.logEvent(" Playback - Altitude button pressed");
				}
			}
		});
		g.check(R.id.radio_altitude);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, trackCatId_trackId);
		view.setVisibility(View.VISIBLE);
		PlaybackTrackLoader loader = new PlaybackTrackLoader();
		loader.start();
	}

	/**
	 * Returns the bounding box centre and a zoom of four times the larger span over mapSide. A
	 * 2000 by 1000 span with mapSide 512 gives 4 * 2000 / 512 = 15.625.
	 */
	private AutoZoomInfo findAutoZoomForTrack(Track t) {
		int minx = Integer.MAX_VALUE;
		int miny = Integer.MAX_VALUE;
		int maxx = Integer.MIN_VALUE;
		int maxy = Integer.MIN_VALUE;
		Vector<TrackSegment> segs = new Vector<TrackSegment>();
		t.retrieveTrack(segs);
		for (int i = 0; i < segs.size(); i++) {
			TrackSegment seg = segs.elementAt(i);
			List<TrackPoint> points = seg.getPointsInsideSegment();
			for (int j = 0; j < points.size(); j++) {
				TrackPoint p = points.get(j);
				if (minx > p.getX())
					minx = p.getX();
				if (maxx < p.getX())
					maxx = p.getX();
				if (miny > p.getY())
					miny = p.getY();
				if (maxy < p.getY())
					maxy = p.getY();
			}
		}
		float mpp = 4.0F * Math.max(Math.abs(minx-maxx),Math.abs(miny-maxy)) / mapSide;
		AutoZoomInfo azi = new AutoZoomInfo();
		azi.p = new Point((maxx - minx) / 2+minx, (maxy - miny) / 2+miny);
		azi.zoom = mpp;
		return azi;
	}

	/**
	 * Reads elevation bounds and sample arrays from the track's plot intent and scales speed to
	 * the largest sample in the user's units. Nothing is drawn unless speed and altitude samples
	 * exist, and the time arrays must be non-empty. adjustPlots fixes both domains from the start
	 * time to the last sample.
	 */
	private void updatePlotInfos(Intent intent, boolean adjustPlots, SettingsData settings, XYPlotHCS speedPlot, XYPlotHCS altitudePlot, long startTrackTime) {
		// Initialize boundaries for calculation
		double minAltitude = intent.getDoubleExtra("KEY_MIN_ELEVATION", 0);
		double maxAltitude = intent.getDoubleExtra("KEY_MAX_ELEVATION", 0);

		// Get speed and time samples, with time in milliseconds
		Number[] timeSpeedSamplesNumber = (Number[]) intent.getSerializableExtra("time_samples");
		Number[] speedSamplesNumber = (Number[]) intent.getSerializableExtra("speed_samples");
		double maxSpeed = 0.0d;
		if (speedSamplesNumber != null) {
			for (int i = 0; i < speedSamplesNumber.length; i++) {
				if (speedSamplesNumber[i].doubleValue() > maxSpeed)
					maxSpeed = speedSamplesNumber[i].doubleValue();
			}
			// Convert the maximum speed to the user's distance units
			double pdMaxSpeed = Utils.convertSpeedValue((float)maxSpeed, settings.distanceUnits);
			// Get the altitude and time samples, with time in milliseconds
			Number[] timeSamplesNumber = (Number[]) intent.getSerializableExtra("altitude_time_samples");
			Number[] altitudeSamplesNumber = (Number[]) intent.getSerializableExtra("altitude_samples");

			if (altitudeSamplesNumber != null) {
				if (adjustPlots) {
					speedPlot.setDomainBoundaries(startTrackTime, timeSpeedSamplesNumber[timeSpeedSamplesNumber.length - 1], BoundaryMode.FIXED);
					altitudePlot.setDomainBoundaries(startTrackTime, timeSamplesNumber[timeSamplesNumber.length - 1], BoundaryMode.FIXED);
					altitudePlot.setRangeBoundaries(minAltitude, maxAltitude, BoundaryMode.FIXED);
					speedPlot.setRangeBoundaries(0d, pdMaxSpeed, BoundaryMode.FIXED);
				}
				updateSpeedPlot(timeSpeedSamplesNumber[timeSpeedSamplesNumber.length - 1].longValue(), pdMaxSpeed, startTrackTime, speedPlot, timeSpeedSamplesNumber, speedSamplesNumber);
				updateAltitudePlot(timeSamplesNumber[timeSamplesNumber.length - 1].longValue(), minAltitude, maxAltitude, startTrackTime, altitudePlot, timeSamplesNumber, altitudeSamplesNumber);

			}
		}
	}

	private void updateAltitudePlot(long time, double minAltitude, double maxAltitude, long startTrackTime, XYPlotHCS altitudePlot, Number[] times, Number[] vals) {
		// The domain widens only after 3 * 60 * 1000 = 180000 ms of track. With start 0, a last
		// sample at 120000 keeps the default axis and one at 240000 sets [0, 240000].
		if (time > startTrackTime + 3 * 60 * 1000) // 3 minute
			altitudePlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		altitudePlot.setRangeBoundaries(Utils.convertAltitudeValue(minAltitude, settingsData.distanceUnits), Utils.convertAltitudeValue(maxAltitude, settingsData.distanceUnits), BoundaryMode.FIXED);
		if (altitudeSeries != null)
			altitudePlot.removeSeries(altitudeSeries);
		refreshAltitudePlot(times, vals, settingsData, altitudePlot);

	}

	/**
	 * Converts each altitude to the user's units and draws it in blue with a 4 dp line and a
	 * gradient fill that fades over 200 dp. Index 0 marks these as altitude samples, the speed
	 * plot uses 1.
	 */
	private void refreshAltitudePlot(Number[] timeSamplesNumber, Number[] altitudeSamplesNumber, SettingsData settings, XYPlotHCS altitudePlot) {
		if (timeSamplesNumber == null || altitudeSamplesNumber==null)
			return;
		// Convert the altitude to a number according to the preferred units
		Number[] tmp = new Number[altitudeSamplesNumber.length];

		int chartColor1 = Color.rgb(2, 115, 225);

		for (int i = 0; i < altitudeSamplesNumber.length; i++) {
			double altitude = altitudeSamplesNumber[i].doubleValue();
			tmp[i] = Utils.convertAltitudeValue(altitude, settings.distanceUnits);
		}
		altitudeSeries = new SimpleXYSeries(Arrays.asList(timeSamplesNumber), Arrays.asList(tmp), "");
		LineAndPointFormatter formatter = new LineAndPointFormatter(chartColor1, Color.TRANSPARENT, chartColor1, null);
		Paint lineFill = new Paint();
		lineFill.setAlpha(220);
		float scale =mActivity.getResources().getDisplayMetrics().density;
		LinearGradient grad = new LinearGradient(0, 0, 0, 200 * scale, chartColor1, Color.TRANSPARENT, Shader.TileMode.MIRROR);
		lineFill.setShader(grad);
		Paint linePaint = new Paint();
		linePaint.setColor(chartColor1);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeWidth(4*scale);
		formatter.setLinePaint(linePaint);
		formatter.setFillPaint(lineFill);
		altitudePlot.setCurrentSamples(tmp, timeSamplesNumber, 0);
		altitudePlot.addSeries(altitudeSeries, formatter);
		altitudePlot.redraw();
	}

	private void updateSpeedPlot(long time, double currentMaxSpeed, long startTrackTime, XYPlotHCS speedPlot, Number[] times, Number[] vals) {
		if (time > startTrackTime + 3 * 60 * 1000) // 3 minute
			speedPlot.setDomainBoundaries(startTrackTime, time, BoundaryMode.FIXED);
		// A zero maximum speed keeps the current range.
		if (currentMaxSpeed != 0d)
			speedPlot.setRangeBoundaries(0d, currentMaxSpeed, BoundaryMode.FIXED);
		if (speedSeries != null)
			speedPlot.removeSeries(speedSeries);
		refreshSpeedPlot(times, vals, settingsData, speedPlot);
	}

	/**
	 * Converts each speed to the user's units and draws it in red, styled like the altitude plot.
	 */
	private void refreshSpeedPlot(Number[] timeSpeedSamplesNumber, Number[] speedSamplesNumber, SettingsData settings, XYPlotHCS speedPlot) {
		if (speedSamplesNumber == null || timeSpeedSamplesNumber==null)
			return;
		// Convert the speed to a number according to the preferred units
		Number[] tmp = new Number[speedSamplesNumber.length];

		int chartColor1 = Color.rgb(200, 6, 9);

		for (int i = 0; i < speedSamplesNumber.length; i++) {
			double speed = speedSamplesNumber[i].doubleValue();
			tmp[i] = Utils.convertSpeedValue(speed, settings.distanceUnits);
		}
		SimpleXYSeries speedSeries = new SimpleXYSeries(Arrays.asList(timeSpeedSamplesNumber), Arrays.asList(tmp), "");
		LineAndPointFormatter formatter = new LineAndPointFormatter(chartColor1, Color.TRANSPARENT, chartColor1, null);
		Paint lineFill = new Paint();
		lineFill.setAlpha(220);
		float scale = mActivity.getResources().getDisplayMetrics().density;
		LinearGradient grad = new LinearGradient(0, 0, 0, 200*scale , chartColor1, Color.TRANSPARENT, Shader.TileMode.MIRROR);
		lineFill.setShader(grad);
		Paint linePaint = new Paint();
		linePaint.setColor(chartColor1);
		linePaint.setAntiAlias(true);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(4*scale);
		formatter.setLinePaint(linePaint);
		formatter.setFillPaint(lineFill);
		speedPlot.setCurrentSamples(tmp, timeSpeedSamplesNumber, 1);
		speedPlot.addSeries(speedSeries, formatter);
		speedPlot.redraw();
	}


	/**
	 * Styles the plot with dashed white grid lines and a rounded dark border, and labels the time
	 * axis as HH:mm from millisecond values. A negative start time leaves the labels empty.
	 */
	private void setupPlot(XYPlot mySimpleXYPlot,final long startTrackTime) {


		float scale = mActivity.getResources().getDisplayMetrics().density;
		mySimpleXYPlot.setBackgroundColor(Color.TRANSPARENT);
		mySimpleXYPlot.getGraphWidget().getGridBackgroundPaint().setColor(Color.BLACK);
		mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setColor(Color.WHITE);
		mySimpleXYPlot.getGraphWidget().getDomainGridLinePaint().setPathEffect(new DashPathEffect(new float[] { 1, 1 }, 1));
		mySimpleXYPlot.getGraphWidget().getDomainOriginLinePaint().setColor(Color.WHITE);
		Paint p = new Paint();
		p.setColor(Color.WHITE);
		p.setStyle(Paint.Style.STROKE);
		p.setPathEffect(new DashPathEffect(new float[] { 1, 1 }, 1));
		mySimpleXYPlot.getGraphWidget().setRangeGridLinePaint(p);
		mySimpleXYPlot.getGraphWidget().setDomainGridLinePaint(p);
		mySimpleXYPlot.getGraphWidget().getRangeGridLinePaint().setColor(Color.WHITE);
		mySimpleXYPlot.getLegendWidget().setVisible(false);
		mySimpleXYPlot.setBorderStyle(Plot.BorderStyle.ROUNDED, 10 * scale, 10 * scale);
		mySimpleXYPlot.getBorderPaint().setStrokeWidth(2 * scale);
		mySimpleXYPlot.getBorderPaint().setAntiAlias(false);
		mySimpleXYPlot.getBorderPaint().setColor(Color.rgb(15, 15, 15));

		int chartColor1 = Color.rgb(200, 6, 9);

		Paint lineFill = new Paint();
		lineFill.setColor(Color.BLACK);

		Paint linePaint = new Paint();
		linePaint.setColor(chartColor1);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeWidth(4*scale);
		LineAndPointFormatter formatter = new LineAndPointFormatter(Color.WHITE, Color.WHITE, chartColor1, null);
		formatter.setFillPaint(lineFill);
		formatter.setLinePaint(linePaint);
		mySimpleXYPlot.getGraphWidget().setPaddingRight(2);
		mySimpleXYPlot.setDomainValueFormat(new Format() {
			private static final long serialVersionUID = 1L;
			private SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm",Locale.US);

			@Override
			public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
				if(startTrackTime<0)
					return new StringBuffer();
				Calendar c = Calendar.getInstance();
				c.setTimeInMillis(((Number) obj).longValue());
				return dateFormat.format(c.getTime(), toAppendTo, pos);
			}

			@Override
			public Object parseObject(String string, ParsePosition position) {
				return null;
			}
		});

	mySimpleXYPlot.setMarkupEnabled(false);

	}


	/**
	 * Asks the chart selector for a silent update check at the centre of the extents; the caller
	 * checks the selector exists.
	 */
	private void handleUpdate() {
		Point center = new Point();
		center.x = extents.getCenterX();
		center.y = extents.getCenterY();
		chartSelectorHandler.initiateSilentUpdateCheck(center);
	}


	/**
	 * Toggles the water-level popup. An open popup closes; otherwise, unless finishing, it opens
	 * bottom-right just above the button with the uppercased warning, level and depth unit, and
	 * disarms the automatic popup.
	 */
	private void handleAttentionButton() {
		attentionButton.setChecked(false);
		if(attentionWindow != null) {
			attentionWindow.dismiss();
			attentionWindow = null;
		} else if (!mActivity.isFinishing()) {
			RelativeLayout main = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
			View contentView =  LayoutInflater.from(mActivity).inflate(R.layout.popup_attention_layout, null, false);
			TextView contentText = (TextView) contentView.findViewById(R.id.popup_attention_text);
			attentionWindow = new PopupWindow(contentView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
			attentionWindow.setAnimationStyle(R.style.Animations_PopUpMenu_Right);
			attentionWindow.setOutsideTouchable(true);
			attentionWindow.setBackgroundDrawable(new BitmapDrawable());
			View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Touches outside the button, on DOWN or OUTSIDE, close the popup; touches on
					// the button are left for its click, which toggles. All touches are consumed.
					int xPosition = (int) event.getRawX();
					int yPosition = (int) event.getRawY();
					Rect r = new Rect();
					attentionButton.getGlobalVisibleRect(r);
					if (!r.contains(xPosition, yPosition)) {
						if(event.getAction()==MotionEvent.ACTION_OUTSIDE || event.getAction()==MotionEvent.ACTION_DOWN){
							attentionWindow.dismiss();
							attentionWindow = null;
						}
					}
					return true;
				}
			};

			attentionWindow.setTouchInterceptor(touchListener);
			SettingsData settings=SettingsData.getInstance(mActivity);
			int waterLevel = settings.waterLevel;
			int unitValue = settings.depthUnits;
			String depthUnits = SettingsData.getShortDepthUnits(unitValue);
			CharSequence attentionText = mActivity.getText(R.string.water_level_attention);
			String attention = attentionText.toString().toUpperCase(Locale.getDefault());
			contentText.setText(attention + " " + waterLevel + " " + depthUnits);
			int offset = calculateOffsetFromBottomForAttentionPopup();
			attentionWindow.showAtLocation(main, Gravity.BOTTOM|Gravity.RIGHT, 0, offset);
			shouldShowAttention = false;
		}
	}


	/**
	 * Distance from the visible frame's bottom to the button's top: with a bottom at 1800 and the
	 * button at 1650, the popup sits 150 px up.
	 */
	private int calculateOffsetFromBottomForAttentionPopup() {
		Rect rc = new Rect();
		attentionButton.getWindowVisibleDisplayFrame(rc);
		int[] xy = new int[2];
		attentionButton.getLocationInWindow(xy);
		return rc.bottom - xy[1];
	}





    /**
     * Outside normal and download modes the button is hidden. An invisible button is left alone. A
     * positive water level shows it; outside download mode or when armed, it either schedules the
     * bounce and popup one second later or repositions an open popup. A level of zero or less
     * hides the button and closes the popup.
     */
    private void checkAttention() {
    	final SettingsData settings = SettingsData.getInstance(mActivity);
    	float waterLevel = settings.waterLevel;
    	NMainView.MODE currentMode = mNMainView.getCurrentMode();
    	// Outside the normal and download modes the button, if the layout has one, is hidden.
    	if(currentMode != NMainView.MODE.NORMAL_MODE && currentMode != NMainView.MODE.DOWNLOAD_INSTALL){
    		if (attentionButton != null)
    			attentionButton.setVisibility(View.GONE);
    		return;
    	};
    	
    	if(attentionButton == null || attentionButton.getVisibility() == View.INVISIBLE){
    		return;
    	}
    	if(waterLevel > 0.0){
    		attentionButton.setVisibility(View.VISIBLE);
    		if(currentMode != NMainView.MODE.DOWNLOAD_INSTALL || shouldShowAttention){
	  	    	if(attentionWindow == null){
	  	    		if(shouldShowAttention){
	  	    			// Uses the handler and runnable shared with the update receiver, so one
	  	    			// replaces the other's pending action; onPause cancels it.
	  	    			delayedHandler = new Handler();
	  	    			delayedShowAction = new Runnable() {
							
							@Override
							public void run() {
								handleAttentionButton();
							}
						};
	  	    			Animation bounce = AnimationUtils.loadAnimation(mActivity, R.anim.attention_bounce);
	  	    			Animation.AnimationListener bounceListener = new Animation.AnimationListener(){

							@Override
							public void onAnimationEnd(Animation animation) {
								attentionButton.clearAnimation();
								
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
	  	    				
	  	    			};
	  	    			bounce.setAnimationListener(bounceListener);
	  	    			attentionButton.startAnimation(bounce);
	  	    			delayedHandler.postDelayed(delayedShowAction, 1000);
	  	    		}
	  	    	}
      		    else if(attentionWindow != null){
      		    //update Popup position
      		    	this.updateAttention();
      		    }
    		}
    	}
    	else if(waterLevel <= 0.0){
    		attentionButton.setVisibility(View.GONE);
    		if(attentionWindow != null){
    			this.handleAttentionButton();
    		}
    	}
    }
	/**
	 * Re-shows the open popup at the recomputed offset; attentionWindow must be non-null.
	 */
	private void updateAttention() {
		attentionWindow.dismiss();
		RelativeLayout main = (RelativeLayout) mActivity.findViewById(R.id.mainarea); 
	    int offset = this.calculateOffsetFromBottomForAttentionPopup();
	    attentionWindow.showAtLocation(main, Gravity.BOTTOM | Gravity.RIGHT, 0, offset);
	}


	private void debugScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = mActivity.getWindowManager(); 
		Display d = wm.getDefaultDisplay();
		d.getMetrics(dm);
		int dp = (int)mActivity.getResources().getDimension(R.dimen.buttonPopupArrowMargin);
		Log.i("ScreenDebug", dm.toString()+" Margin value: "+dp+"dip");
		
	}

	/**
	 * Handles the intent on every resume and new intent. Trial extras are removed after use so
	 * they are not applied again. Any action first clears the route and console, then opens sight,
	 * a tide or current pin, or wind mode.
	 */
	private void handleIntent(final Intent intent){
		boolean enmTrial = intent.getBooleanExtra("ENM_TRIAL_STARTED", false);
		if (enmTrial){
			createAndEditNewRoute();
			intent.removeExtra("ENM_TRIAL_STARTED");
		}
		else{
			boolean moTrial = intent.getBooleanExtra("MO_TRIAL_STARTED", false);
			if(moTrial)	{
				intent.removeExtra("MO_TRIAL_STARTED");
				Intent intent1 = new Intent(mActivity.getApplicationContext(), MapOptionsActivity.class);
	            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            mActivity.startActivity(intent1);
	            
			}
			else{
				final String action = intent.getAction();
				if(action != null){
						// Handle Tides, sights and currents data!
						removeRouteFromScreenAndDisableConsole();
						if(action.equals("it.brinotor.myinfo.SIGTH_ACTION")){
							showSight();
							MYINFO_SIGHT = true;
							shouldShowAttention = false;
							
						}
						else if(action.equals("it.brinotor.myinfo.PIN_ACTION")){
							mapview.clearScreen();
							int type = intent.getExtras().getInt("type");
							int pos = intent.getExtras().getInt("position");
							int x = intent.getIntExtra("x", 0);
							int y = intent.getIntExtra("y", 0);
							showTideAndCurrentPin(type, pos , x, y);
						}
						else if(action.equals("it.brinotor.myinfo.WIND_ACTION")){
							Bundle b = intent.getBundleExtra("xy");
							showWind(b);
					    } 
						if(mActivity instanceof GoogleMapsMainActivity){
							((GoogleMapsMainActivity)mActivity).isMyInfo = true;
						}
				}
			
		}
       
	}
	}
    
	/**
	 * Only when the search container and sight bottom are both visible: half their height
	 * difference, scaled by scale * mapSize / maxSide. Heights 300 and 100 give 100, and with
	 * scale 1.5, mapSize 512 and maxSide 1024 the offset is 75. Otherwise 0.
	 */
	private int calcMoveToOffsetY(final float scale){
		int videoHeightHalf = 0;
		View vt = mActivity.findViewById(R.id.searchcontainer_l);
		View vb = mActivity.findViewById(R.id.sightBottom);
		if (vt!=null && vb!=null && vt.getVisibility() == View.VISIBLE && vb.getVisibility() == View.VISIBLE){
			float videoOffset = ((float)vb.getHeight() - (float)vt.getHeight()) *.5f;
			videoHeightHalf = (int)( videoOffset * ((scale * (float)extents.mapSize) / + (float)extents.maxSide) );
		}
		return videoHeightHalf;
	}
	
	private void hideMenuBar(){
		((LinearLayout)mActivity.findViewById(R.id.lowerMenu)).setVisibility(View.GONE);
	}
	/**
	 * The lower menu stays hidden on the nearby-articles and map-options layouts.
	 */
	private void showMenuBar(){
		if(mActivity instanceof MainActivityInterface){
			int theLayoutId = ((MainActivityInterface)mActivity).getLayoutID();
			if(theLayoutId == R.layout.nearby_mainscreen || 
					theLayoutId == R.layout.map_options_layout || 
					theLayoutId == R.layout.map_options_advanced_layout ||
					theLayoutId == R.layout.map_options_hd_layout ||
					theLayoutId == R.layout.map_options_hd_advanced_layout )
				return;
		}
		((LinearLayout)mActivity.findViewById(R.id.lowerMenu)).setVisibility(View.VISIBLE);
	}
	private void enableRouteNavigationConsole(final int x, final int y){
	}
	/**
	 * Shows the active route in the console, ends editing, starts navigation and autozooms;
	 * nothing happens without a route.
	 */
	private void enableRouteNavigationConsole(){
		if(activeR != null){
			mNMainView.setRouteInConsole(true);
			overlayView.setRouteInConsole(true);
			overlayView.disableEditing();
			overlayView.startRouteNavigation(activeR, mActivity);
			mNMainView.autozoom(0, 0, true, true);
		}
	}
	/**
	 * Leaves the console; the stored navigation state is kept on a confirmed exit so the next
	 * launch can restore navigation.
	 */
	private void disableRouteNavigationConsole(){
		if(Utils.isNavigationModuleAvailable(mActivity)){
			mNMainView.setRouteInConsole(false);
			overlayView.setRouteInConsole(false);
			if(!isExiting){
				SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.remove("NAVIGATING");
				editor.remove("NAVIGATING_OFFSET");
				editor.remove("NAVIGATING_OFFSET_X");
				editor.commit();
			}
		}
	}
	
	/**
	 * Shows the edit controls and console and stores "editing_route" for restore after a restart.
	 */
	private void enableEditRouteMode(){
		if(routeEditAdditionalControls != null)
			routeEditAdditionalControls.setVisibility(View.VISIBLE);
		if(routeEditConsoleContainer != null)
			routeEditConsoleContainer.setVisibility(View.VISIBLE);
		SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editore = mPreferences.edit();
		editore.putBoolean("editing_route", true);
		editore.commit();
	}
	/**
	 * Hides the edit controls, resets the console hint and removes the stored editing flag.
	 */
	private void disableEditRouteMode(){
		if(routeEditAdditionalControls != null)
			routeEditAdditionalControls.setVisibility(View.GONE);
		if(routeEditConsoleContainer != null){
			routeEditConsoleContainer.findViewById(R.id.infoBox).setVisibility(View.GONE);
			routeEditConsoleContainer.findViewById(R.id.emptyRouteHint).setVisibility(View.VISIBLE);
			routeEditConsoleContainer.setVisibility(View.GONE);
		}
		SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editore = mPreferences.edit();
		editore.remove("editing_route");
		editore.commit();
	}
	
	private void noFixDialog(){
	}
	
	/**
	 * Clears navigation, auto-centering, details and the route from the screen, and restores the
	 * menu bar. The saved route id is reset to -1 except on an exit while navigating, which keeps
	 * it for the next launch.
	 */
	private void removeRouteFromScreenAndDisableConsole(){
		FlurryAgent.endTimedEvent("2 - Time spent in Route");
		locationButton.setChecked(false);
        try {
			NLocationManager.getInstance().setAutoCenter(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
        disableRouteNavigationConsole();
        mNMainView.routeDetailsController.hideUI();
        showMenuBar();
		if(activeR != null){
			activeR.unselectAll();
			activeR.dbId = -1;
		}
		overlayView.removeActiveRoute();
		activeR = null;
		final boolean isInNavigationMode = this.mPreferences.getBoolean("NAVIGATING", false);
    	if(!(isExiting && isInNavigationMode)){
    		final SavedData savedData = new SavedData("Marine_EuropeHD");
			savedData.routeID = -1;
			savedData.doSave();
    	}
	}
	
	/**
	 * Starts an unsaved route (id -1) with the next default name for kind 2 and opens it for
	 * editing, with the module's edit controller when available.
	 */
	private void createAndEditNewRoute(){
		mNMainView.removeInvitationsFromScreen(false);
		overlayView.removeSpeedBannerFromScreen();
		mNMainView.mEditRouteController.setRouteButton(true);
		FlurryAgent.logEvent("Home Screen - New Route Button pressed");
		FlurryAgent.logEvent("2 - Time spent in Route", true);
		activeR = new Route(-1);
		activeR.setName(Utils.getFirstNameForKind( 2, mActivity.getApplicationContext() ));
		mNMainView.getOverlayView().enableEditing(activeR);
		mNMainView.getOverlayView().isStartPointFromGPSDeleted = false;
		if(Utils.isNavigationModuleAvailable(mActivity)){
			
			if(mNMainView.mEditRouteController == null)
				mNMainView.mEditRouteController = new EditRouteController(mActivity, mNMainView, activeR);
			else
				mNMainView.mEditRouteController.setCurrentRoute( activeR );
			
			mNMainView.mEditRouteController.startUI();
			mNMainView.mEditRouteController.startEditMode();
			mNMainView.setRouteInConsole(false);
		}
	}
	
	
	/**
	 * In playback a touch inside either plot goes to both, keeping their cursors together. It sets
	 * touchedAtLeast, which lets the map follow the sample, and is consumed; false lets the
	 * activity handle other touches.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(playbackMode == true){
			XYPlotHCS altitudePlot = (XYPlotHCS)mActivity.findViewById(R.id.altitudePlot);
			XYPlotHCS speedPlot = (XYPlotHCS)mActivity.findViewById(R.id.speedPlot);
			altitudePlot.getGlobalVisibleRect(tmpRect);
			if(tmpRect.contains((int)ev.getX(), (int)ev.getY())){
				altitudePlot.touched(ev,mActivity.findViewById(R.id.radiogroup));
				speedPlot.touched(ev,mActivity.findViewById(R.id.radiogroup));
				touchedAtLeast = true;
				return true;
			}
			speedPlot.getGlobalVisibleRect(tmpRect);
			if(tmpRect.contains((int)ev.getX(), (int)ev.getY())){
				altitudePlot.touched(ev,mActivity.findViewById(R.id.radiogroup));
				speedPlot.touched(ev,mActivity.findViewById(R.id.radiogroup));
				touchedAtLeast = true;
				return true;
			}				
		}
		return false;
	}

	
	/**
	 * Finds the track point at the selected time: the last point not later than it, or the track's
	 * last point when every point is earlier, so samples at 10, 20 and 30 with time 25 give the
	 * point at 20. Runs and lifts are counted up to the group found for the label. The map
	 * recentres or moves the pin, and the top bar shows the run's name, icon, distance, vertical
	 * and time.
	 */
	private void updateMapAndTopBarForCurrentSample(final long time) {
		Log.e("SAMPLE", "CHANGED");
		final Vector<Vector<Cell>> cells = skiTrack.getDataSource();
		TrackPoint point = null;
        MyNaviRunInfo thisrunInfo = null;
        MyDataPack thisdataPack = null;
        int runnumber = 0;
        int liftnumber = 0;
        int numtoset = 0;
        TrackPoint lastCandidate = null;
		for(int i = 0; i < cells.size() && point == null; i++){
			// The first cell's run type decides whether the whole group counts as a lift or a run.
			if(cells.elementAt(i).elementAt(0).info.runType !=  RunKind.UNKNOWN_UP && cells.elementAt(i).elementAt(0).info.runType != RunKind.CLIMB_TYPE){
				runnumber++;
				numtoset = runnumber;
			}
			else{
				liftnumber++;
				numtoset = liftnumber;
			}
			final Vector<Cell> tmpCells = cells.elementAt(i);
			Log.e("EXAMINIG ", "CELL "+i);
			for(int j = 0; j < tmpCells.size() && point == null; j++){	
				final Cell c = tmpCells.elementAt(j);
				for(int k = 0; k < c.info.trackPoints.size() && point == null; k++){
					final TrackPoint p = c.info.trackPoints.elementAt(k);
					if(p.getTime() > time ){
						Log.e("SAMPLE FOUND", "IN CELL "+i);
						point = lastCandidate;
						thisrunInfo = c.info;
						thisdataPack = c.pack;
					}
					else{
						lastCandidate = p;
					}
				}
			}
		}
		if(point == null){
			point = lastCandidate;
		}
		if(point != null){
			final Point p = new Point(point.getX(), point.getY());
			// A recentre is posted through the single centerfortrack runnable after removing any
			// pending one, so only the latest point is applied.
			if(mNMainView.checkifShouldZoom(p)){
				mHandler.removeCallbacks(centerfortrack);
				centerfortrack.setPoint(p);
				mHandler.post(centerfortrack);
			}
			else{
				mHandler.post(new Runnable() {
					
					public void run() {
						Log.e("NOT ANIMATING", "NOT ANIMATING");
						overlayView.getTrackPinView().setPoint(p);
						overlayView.multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
					}
				});
			}
		}
		if(thisrunInfo != null){
			if(thisrunInfo.runName == null){
				if( thisrunInfo.runType == RunKind.CLIMB_TYPE || thisrunInfo.runType == RunKind.UNKNOWN_UP)
					thisrunInfo.runName = mActivity.getString(R.string.lift);
				else
					thisrunInfo.runName = mActivity.getString(R.string.run);
			}
			String verticalName;
			if(thisrunInfo.runType == RunKind.CLIMB_TYPE || thisrunInfo.runType == RunKind.UNKNOWN_UP)
				verticalName = mActivity.getString(R.string.lift);
			else
				verticalName = mActivity.getString(R.string.run);
			verticalName += " "+numtoset;
			final String runName = thisrunInfo.runName;
			final int difficulty = thisrunInfo.difficulty;
			int iconId;
			
			if(thisrunInfo.runType == RunKind.CLIMB_TYPE)
				iconId = R.drawable.lift_detail_icon;
			else if(thisrunInfo.runType == RunKind.UNKNOWN_UP)
				iconId = R.drawable.up_gray;
			else if(thisrunInfo.runType == RunKind.UNKNOWN_DOWN)
				iconId = R.drawable.down_gray;
			else
			    iconId = Utils.getIconForDifficulty(difficulty);
			int arrowId;
			
			if(thisrunInfo.runType == RunKind.CLIMB_TYPE || thisrunInfo.runType == RunKind.UNKNOWN_UP)
				arrowId = R.drawable.up_r_white;
			else
				arrowId = R.drawable.down_r_white;
			
			
			int arrowId2;
			
			if(thisrunInfo.runType == RunKind.CLIMB_TYPE || thisrunInfo.runType == RunKind.UNKNOWN_UP)
				arrowId2 = R.drawable.up_a_white;
			else
				arrowId2 = R.drawable.down_white;
			
			
			final double distance = thisdataPack.distance;
			// Lifts show the positive height sum and runs the negative one.
			final double posHeightSum = thisrunInfo.runType == RunKind.CLIMB_TYPE || thisrunInfo.runType == RunKind.UNKNOWN_UP ? thisdataPack.posHeightSum : thisdataPack.negHeightSum;
			final SpannableStringBuilder timeString = Utils.formatSKITime(mActivity, thisrunInfo.elapsedSecs,15,10);
			
			TextView runOrLift = (TextView) mActivity.findViewById(R.id.liftOrRun);
			runOrLift.setText(verticalName);
			TextView title = (TextView) mActivity.findViewById(R.id.title);
			title.setText(runName);
			TextView distanceTV = (TextView) mActivity.findViewById(R.id.distance);
			final float distance_ = Utils.convertDistance(settingsData.distanceUnits, (float)distance); // Distanza
			distanceTV.setText(String.valueOf(distance_).concat(Utils.getDistanceLabel(settingsData.distanceUnits,distance_)));
			TextView distanceTV1 = (TextView) mActivity.findViewById(R.id.distance2);
			distanceTV1.setText(String.valueOf((int)posHeightSum).concat(Utils.getSKIDistanceLabel(settingsData.distanceUnits)));
			ImageView iw = (ImageView) mActivity.findViewById(R.id.liftIcon);
			iw.setImageResource(iconId);
			ImageView iw1 = (ImageView) mActivity.findViewById(R.id.arrow_pb);
			iw1.setImageResource(arrowId);
			ImageView iw2 = (ImageView) mActivity.findViewById(R.id.arrow_pb2);
			iw2.setImageResource(arrowId2);
			((TextView) mActivity.findViewById(R.id.time)).setText(timeString);
		}
		
	}
	@Override
	public void onRouteStart() {
		mActivity.findViewById(R.id.route_taporsearch_layout).setVisibility(View.VISIBLE);
		
		mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.GONE);
		
		mNMainView.mEditRouteController.setRouteButton(true);
	}
	@Override
	public void onRouteStop() {
		// Hides the tap-or-search hint and ski route panel and disables the route button.
		Utils.setViewVisibility(mActivity, R.id.route_taporsearch_layout, View.INVISIBLE);
		Utils.setViewVisibility(mActivity, R.id.skiroute_ll, View.GONE);
		
		mNMainView.mEditRouteController.setRouteButton(false);
	}



	public static void setIsPreview(boolean p){
		isPreview = p;
	}
	public static boolean isPreview(){
		return isPreview;
	}
	
	/**
	 * After the first route point, the button goes to state 2 and the difficulty control sets
	 * levels 0, 1 or 2. The second point comes from a map tap or the GPS fix; a fix at (0, 0)
	 * shows the GPS-disabled alert.
	 */
	@Override
	public void onFirstSelected() {
		if(!((RouteButton)routeButton).isSelected())	
			((RouteButton)routeButton).setRouteState(2);
		/* Difficulty Controller */
		SegmentController difficultyController = (SegmentController) mActivity.findViewById(R.id.difficultyController);
		difficultyController.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId){
					case R.id.easyDifficulty:
						FlurryAgent.logEvent(" Route - Easy button pressed");
						RouteManager.getInstance().setDifficultyLevel(0, overlayView);
						break;
					case R.id.mediumDifficulty:
						FlurryAgent.logEvent("Route - Medium button pressed");
						RouteManager.getInstance().setDifficultyLevel(1, overlayView);
						break;
					case R.id.hardDifficulty:
						FlurryAgent.logEvent("Route - Difficult button pressed");
						RouteManager.getInstance().setDifficultyLevel(2, overlayView);

						break;
				}				 
			}
		});
		Utils.setViewVisibility(mActivity, R.id.route_taporsearch_layout, View.INVISIBLE);
		Utils.setViewVisibility(mActivity, R.id.skiroute_ll, View.VISIBLE);
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		Utils.setViewOnClickListener(mActivity, R.id.otherLoc, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				RouteManager.getInstance().setSecondPointSelectable(true);
				FlurryAgent.logEvent(" Route - Other Location button pressed");
				Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
			}
		});
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		Utils.setViewOnClickListener(mActivity, R.id.gpsLoc, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					NLocationManager loc = NLocationManager.getInstance();
					if (!loc.isEnabled()){
						Utils.showGpsDisabledAlert(mActivity);
					} else{
						if(loc.getLastGpsPoint().equals(0,0)){
							Utils.showGpsDisabledAlert(mActivity);
						}
						else{
							FlurryAgent.logEvent(" Route - Current Position button pressed");
							Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
							RouteManager.getInstance().setSecondPoint(new NavGeoPoint(loc.getLastGpsPoint().x, loc.getLastGpsPoint().y), overlayView);
						}
					}
				} catch (Exception e) {
					Log.e("CommonBase","Can't get the location manager");
				}
			}
		});
	}		
	@Override
	public void onSecondSelectionError() {
		if(RouteManager.getInstance().getCurrentState() != 5)
			Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		mHandler.removeCallbacks(flurryRunnable);
		FlurryAgent.logEvent("149. Route - route not available");
	}
	@Override
	public void onCalculationError() {	
		if(!mActivity.isFinishing()){
			final AlertDialog ad = Utils.buildErrorForMessage(mActivity, mActivity.getString(R.string.error), mActivity.getString(R.string.norouteavailable));
			ad.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int which) {
					ad.dismiss();
				}
			});
			ad.show();
		}
		mHandler.postDelayed(flurryRunnable, 200);
		
		int currentDifficulty = RouteManager.getInstance().getDifficultyLevel();
		
		switch (currentDifficulty){
			case 0:
				((SegmentController)(mActivity.findViewById(R.id.difficultyController))).check(R.id.easyDifficulty);
				break;
			case 1:
				((SegmentController)(mActivity.findViewById(R.id.difficultyController))).check(R.id.mediumDifficulty);
				break;
			case 2:
				((SegmentController)(mActivity.findViewById(R.id.difficultyController))).check(R.id.hardDifficulty);
				break;
		}
	}
	@Override
	public void onRouteCalculated(Vector<Vector<NavGeoPoint>> points) {
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
		if(points != null){
			int lly = Integer.MAX_VALUE;
			int llx = Integer.MAX_VALUE;
			int tpry = Integer.MIN_VALUE;
			int tprx = Integer.MIN_VALUE;
			for(int i = 0; i < points.size(); i++){
				for(int j = 0; j < points.elementAt(i).size() ; j++){
					NavGeoPoint p = points.elementAt(i).elementAt(j);
					int x = (int)p.getX();
					int y = (int)p.getY();
					if(x < llx){
						llx = x;
					}
					if(x > tprx){
						tprx = x;
					}
					if(y < lly){
						lly = y;
					}
					if(y > tpry){
						tpry = y;
					}
				}
			}
			int x = llx + (tprx - llx)/2; 
			int y = lly + (tpry - lly)/2;
			int greatestXDiff = Math.abs(x - llx);
			int greatestYDiff = Math.abs(y - lly);
			
			float mpp = 6.0f * (Math.max(greatestXDiff, greatestYDiff)) / mapSide;
			AutoZoomInfo azi= new AutoZoomInfo();
			azi.p = new Point(x,y);
			azi.zoom = mpp;
			final AutoZoomInfo fazi = azi;
			mHandler.postDelayed(new Runnable() {
				   public void run() {
					   mNMainView.setCenterForAutozoom(fazi, true, 0);
				   }
			}, 300);
			NavGeoPoint point = null;
			int psize = points.size();
			if (psize > 0){
				int psizemezzi = psize / 2;
				
				int ppsize = points.elementAt(psizemezzi).size();
				if(ppsize > 0){
					int ppsizemezzi = ppsize / 2;
					
					point =points.elementAt(psizemezzi).elementAt(ppsizemezzi); 
				}
			}
			if(point != null){
				Point src = new Point((int) point.getX() , (int) point.getY());
				overlayView.loadDistanceBetweenRoutePins(src, true);
			}
		}
	}

	
	/**
	 * Keeps the service reference used by track actions and reconciles its track with this
	 * screen's.
	 */
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		mTrackService = ((TrackService.TrackServiceBinder) service).getService();
		marineOnServiceConnected();
	}
	
	private void skiOnServiceConnected(){
		skiTrack = mTrackService.getSkiTrack();
		mActiveTrackItem = null;
		if(skiTrack != null){
			if(((RouteButton)routeButton).isActiveHCS()){
				((TrackButton)trackButton).setTrackState(1);		
			}else{
				((TrackButton)trackButton).setTrackState(2);
				Utils.setViewVisibility(mActivity, R.id.skiroute_track_components, View.VISIBLE);
			}
			trackIsRecoding = true;
			mActiveTrackItem = skiTrack.getTrack();
			// registrazione broadcast ricevitore
			IntentFilter dataFilter = new IntentFilter();
			dataFilter.addAction("update_data");
			dataFilter.addAction("update_plot");
			mBroadcastManager.registerReceiver(mReceiver, dataFilter);
			if (mTrackService.getPauseStatus()) {
				mTrackService.sendUpdatedNotif();
			}
		}else{
			trackIsRecoding = false;
			SavedData sd = new SavedData("Marine_EuropeHD");
			trackID = sd.trackID;
			if(trackID > 0){
				try {
					mActiveTrackItem = (TrackItem)Utils.buildGenericItemFromId(mActivity, trackID);
				} catch (Exception e) {
					trackID = -1;
					sd.trackID = -1;
					sd.doSave();
				}
			}
			removeSelectionFromTrack();
			((TrackButton)trackButton).setTrackState(0);
			if(((RouteButton)routeButton).isSelected()){
				((RouteButton)routeButton).setRouteState(2);
				
				if (mActivity.findViewById(R.id.route_taporsearch_layout).getVisibility() != View.VISIBLE) {
					mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.VISIBLE);
				}
			}
		}
		Utils.setViewVisibility(mElevationDialog, R.id.maxElevationLine , trackIsRecoding? View.VISIBLE:View.GONE);
		Utils.setViewVisibility(mElevationDialog , R.id.maxElevationInfo , trackIsRecoding? View.VISIBLE:View.GONE);
		TextView textView = (TextView) mElevationDialog.findViewById(R.id.ski_elevation_text);
		textView.setText(trackIsRecoding ? R.string.elevation : R.string.max_elevation);
		
		mNMainView.setTrack(mActiveTrackItem);
		mapview.setTrack(mActiveTrackItem);
		overlayView.setTrack(mActiveTrackItem);
		if(mNMainView.getOverlayView().isTracking())
			setTrackButton(2);
	}
	
	/**
	 * A service track matching the local one is taken over as recording. A different one is saved
	 * if it has more than one point, else deleted, and the local track stays shown but not
	 * recording. Without a local track the service track is adopted. Without a service track
	 * nothing is recording.
	 */
	private void marineOnServiceConnected(){
		SkiTrack serviceTrack = mTrackService.getSkiTrack();
		if (serviceTrack != null){
			if (skiTrack != null){
				if (skiTrack.getTrack().dbId == serviceTrack.getTrack().dbId){
					trackIsRecoding = true;
					skiTrack = serviceTrack;
					mActiveTrackItem = skiTrack.getTrack();
				}else{
					if (serviceTrack.getTrack().getTrack().getPointCount() > 1)
						mTrackService.saveSkiTrack();
					else
						mTrackService.deleteSkiTrack();
					mActiveTrackItem = skiTrack.getTrack();
					trackIsRecoding = false;
				}
			}else{
				trackIsRecoding = true;
				skiTrack = serviceTrack;
				mActiveTrackItem = skiTrack.getTrack();
		}
		}else{
			trackIsRecoding = false;
			mActiveTrackItem = skiTrack != null ? skiTrack.getTrack() : null; 
		}
		
		mNMainView.setTrack(mActiveTrackItem);
		mapview.setTrack(mActiveTrackItem);
		overlayView.setTrack(mActiveTrackItem);
		if(trackIsRecoding)
			setTrackButton(2);
	}	

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mBroadcastManager.unregisterReceiver(mReceiver);
	}
	

	/**
	 * Called by the plots as the cursor moves; each call replaces the pending update, so only the
	 * newest sample is processed.
	 */
	@Override
	public void onSampleChanged(long sample) {
		if (updateSample != null)
			mHandler.removeCallbacks(updateSample);
		final long sam = sample;
		updateSample = new Runnable() {
			
			@Override
			public void run() {
				updateMapAndTopBarForCurrentSample(sam);
			}
						
		};
		mHandler.post(updateSample);
		
	}
	
	/**
	 * An empty name shows an error and restores the text. An unchanged name commits and saves the
	 * track. A new name is used only if no item of kind 3 has it; otherwise the old name returns
	 * with an error. A successful commit returns TRACKMODIFIED with the marker id.
	 */
	protected void saveTrackName(String name,View tokenHolder, DialogInterface todismiss){	
		String originalName = skiTrack.getTrack().getName();
		if (name.length() == 0){
			AlertDialog.Builder alertS = new AlertDialog.Builder(mActivity);
			alertS.setTitle(mActivity.getResources().getString(R.string.error));
			alertS.setMessage(mActivity.getResources().getString(R.string.alert_insert_name));
			alertS.setPositiveButton(mActivity.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.cancel();
					}
				});
			alertS.show();
			if (trackNameET != null)
			trackNameET.setText(skiTrack.getTrack().getName());
		}else if ( name.toString().equals(skiTrack.getTrack().getName())){
			skiTrack.getTrack().setName(originalName);
			skiTrack.getTrack().commitOnDb(mActivity,false);
			if (mTrackService != null)
				mTrackService.saveSkiTrack();

			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
		Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tokenHolder.getWindowToken(), 0);
			Bundle b=new Bundle();
			b.putInt("markerId", trackID);
			Intent i=new Intent();
			i.putExtras(b);
			mActivity.setResult(TrackDetailsActivity.TRACKMODIFIED,i);
		}else {
			originalName = skiTrack.getTrack().getName();
			boolean alreadypresent = Utils.checkIfNameExists(mActivity, name.toString(), 3 );
			boolean done = false;
			if (!alreadypresent){ 
				skiTrack.getTrack().setName(name.toString());
				skiTrack.getTrack().temp = false;
				done = skiTrack.getTrack().commitOnDb(mActivity,false);
			}
			if (done) {
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
			Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tokenHolder.getWindowToken(), 0);
				Bundle bu=new Bundle();
				bu.putInt("markerId", trackID);
				Intent i=new Intent();
				i.putExtras(bu);
				mActivity.setResult(TrackDetailsActivity.TRACKMODIFIED,i);
			}else {
				skiTrack.getTrack().setName(originalName);
				AlertDialog.Builder alertS = new AlertDialog.Builder(mActivity);
				alertS.setTitle(mActivity.getResources().getString(R.string.error));
				alertS.setMessage(mActivity.getResources().getString(R.string.alert_track_already_exist));
				alertS.setPositiveButton(mActivity.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							dialog.cancel();
						}
					});
				alertS.show();
			}
		}
	}
	
	/**
	 * Pushes map display settings to the native manager. S57 maps use the default safety depth
	 * converted to the current units. Without the map options product or its trial, or on S57
	 * maps, advanced options are off: fishing mode, seabed colours and water level are 0, the
	 * fishing strip is 0 to 0, contours 255 and shallow limit 0. The attention button is
	 * re-evaluated only when advanced options are allowed.
	 */
	public void sendMapParameters() {
		SettingsData settings = SettingsData.getInstance(mActivity);
   	    NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();

		int depthUnits = settings.depthUnits;
		SettingsData defaults = SettingsData.buildDefault(mActivity);
		if (settings.selectedMap == null)
			settings.selectedMap = defaults.selectedMap;
		float f;
		if(! settings.selectedMap.isS57Mode())
			f = (float)settings.safetyDepthsV2;
		else
			f = (float)SettingsData.doDepthConversion(defaults.safetyDepthsV2,defaults.depthUnits,depthUnits);
		float shallowArea = (float)settings.shallowArea;
		float depthContours = (float)settings.depthContours;
		float waterLevel = (float)settings.waterLevel; 
		float fishingRange[] = {(float) settings.fishingRangeLow,(float) settings.fishingRangeHigh};
		boolean easyView = settings.easyView;
		boolean fishingMode = settings.fishingMode;
		boolean seabedAreas = settings.seabedAreas;
		boolean advancedOverLayAllowed = true;

        InAppProductsManager inAppProductsManager = InAppProductsManager.getInstance();
        boolean isAmoTrialActive = BackedupCountersManager.getInstance().isTrialActiveForFeature(0);
        
        if(inAppProductsManager != null &&
        		((!inAppProductsManager.isProductPurchased(InAppProductsManager.getMapOptionStoreID()) && !isAmoTrialActive) 
        		|| settings.selectedMap.isS57Mode())){
			fishingMode = false;
			
			seabedAreas = false;
			waterLevel = 0.0f;
			fishingRange = new float[] {0.0f, 0.0f};
			depthContours = 255.0f;
			shallowArea = 0.0f;
			advancedOverLayAllowed = false;
        }
        
        navManager.setParameterValueForKey(advancedOverLayAllowed,"advancedOverlayAllowed");
		Log.i("CommonBase", "sendMapParameters advancedOverLayAllowed: " + advancedOverLayAllowed);

		
		navManager.setParameterValueForKey(depthUnits, "depthUnit");
		
		navManager.setParameterValueForKey(f, "safetyDepth");
		Log.i("CommonBase","sendMapParameters safetyDepths:" + f );
		navManager.setParameterValueForKey(shallowArea, "shallowDepthLimit");
		Log.i("CommonBase","sendMapParameters shallowArea:" + shallowArea );
		navManager.setParameterValueForKey(depthContours, "contoursDepth");
		Log.i("CommonBase","sendMapParameters depthContours:" + depthContours );
		navManager.setParameterValueForKey(waterLevel, "poolWaterLevel");
		Log.i("CommonBase","sendMapParameters waterLevel:" + waterLevel );
		navManager.setParameterValueForKey(fishingRange,"depthStrip");
		Log.i("CommonBase", "sendMapParameters fishingRange: " + fishingRange[0] + " - " + fishingRange[1]);
		navManager.setParameterValueForKey(easyView,"easyView");
		Log.i("CommonBase", "sendMapParameters EasyView: " + settings.easyView);
		navManager.setParameterValueForKey(fishingMode,"fishingMode");
		Log.i("CommonBase", "sendMapParameters fishingMode: " + settings.fishingMode);
		navManager.setParameterValueForKey(seabedAreas,"colouredSeabedArea");
		Log.i("CommonBase", "sendMapParameters seabedAreas: " + settings.seabedAreas);			
		
		if(advancedOverLayAllowed){
			checkAttention();
		}
   }
	
	/**
	 * Adds the regions to the filter with mode 3, stops map animation and starts the download.
	 * Downloaded regions refresh at once only when the tile manager is idle or absent.
	 */
	void startBasemapDownload(String[] regionCodes){
		// add the region to the download list
		BrinotorApplication.getNavRegionsFilter().addRegions(regionCodes, 3);
		mNMainView.endAnimation();
		BrinotorApplication.getNavBasemapsDownloader().DownloadBasemapsForRegions(regionCodes);
		
		NavTileManager tm = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		if (tm != null)
		{			
			if (tm.getStatus() == NavTileManager.Status.IDLE){
				BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
			}
		} else {
			BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
		}
	}
	
	@Override
	public void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, final int downloadedBytes, final int totBytes) {
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mNMainView.showNewProgressBarIfPossible();
				float floatProgress = (float) downloadedBytes * 100.0f / (float) totBytes;
				mProgress = (int) floatProgress;
				mDownloadedBytes = downloadedBytes;
				mTotBytes = totBytes;
				mNMainView.setNewProgressBarValue(mProgress, mDownloadedBytes, mTotBytes);
			}	
		});
	}

	/**
	 * Explains a failed basemap download unless the activity is gone or finishing.
	 */
	private void generalAlertConnectionFailed() {
		if(mActivity != null && !mActivity.isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(mActivity.getString(R.string.basemap_downlaod_alert_title));
			builder.setMessage(mActivity.getString(R.string.basemap_downlaod_alert_text));
			builder.setNegativeButton(mActivity.getString(R.string.close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}else{
			Log.e("CommonBase", "generalAlertConnectionFailed - Invalid activity");
		}
	}



	@Override
	public void basemapsModuleDidReceiveStatusUpdateWithReqID(int reqID, int status) {

		final String classTag = "CommonBase";
		if(status == 6){
			mIsBasemapDownloading = true;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Log.i(classTag, "Showing basemap download progress bar");
					mNMainView.showNewProgressBar();
				}
			});
		}else if(status == 8){
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if (mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE || 
							mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.removeNewProgressBar();
					}
					
					//special hack for region's download in SELECT_DOWNLOAD_AREA mode
					if (mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA) {			
						mNMainView.showMapDownloadButtons();
					}
				}
			});
		}else if(status == 7 || status == 5){
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					
					if (mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE || 
							mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.removeNewProgressBar();
					}
					
					//special hack for region's download in SELECT_DOWNLOAD_AREA mode
					if (mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA) {			
						mNMainView.showMapDownloadButtons();
					}
					
					if (!isDownloadBasemapErrorPresent) {
						//if we should move the map to a specific given region center
						if(mLatestRegionPurchased.compareTo("") != 0 ){	
							MercatorPoint currentPoint = new MercatorPoint(extents.getCenterX(), extents.getCenterY());
							final NavRegionsFilter tmpRegionFilter = BrinotorApplication.getNavRegionsFilter();
							if(tmpRegionFilter != null && !tmpRegionFilter.doesRegionContainPoint(mLatestRegionPurchased, currentPoint)){
								MercatorPoint point = BrinotorApplication.getNavRegionsFilter().getCenterForRegion(mLatestRegionPurchased);
								Point regionPoint = new Point(point.x, point.y);
								if(mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE && !overlayView.isInUgcChartEditMode()){
									mNMainView.setCenter(regionPoint, (float)extents.metersPerPixel);
								}
							}
						}
						
						if(mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE && !overlayView.isInUgcChartEditMode()){
							// refresh the view by resetting the tile mode
							if(mLatestRegionPurchased.compareTo("") != 0 ){
								setDownloadInstallTileMode(false);
							}
						}
						mLatestRegionPurchased="";
					}else {
						isDownloadBasemapErrorPresent = false;
						generalAlertConnectionFailed();
					}
					
				}
			});
		}
	}

	/**
	 * Sets the error flag, so the next status 7 or 5 shows the connection alert instead of moving
	 * the map; error masks 7 and 5 also remove the progress bar.
	 */
	@Override
	public void basemapsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorMask) {
		isDownloadBasemapErrorPresent = true;
		if (errorMask == 7 || errorMask == 5) {
			mIsBasemapDownloading = false;
			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mNMainView.getCurrentMode() == NMainView.MODE.NORMAL_MODE || 
							mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA) {
						mNMainView.removeNewProgressBar();
					}
					
					//special hack for region's download in SELECT_DOWNLOAD_AREA mode
					if (mNMainView.getCurrentMode() == NMainView.MODE.SELECT_DOWNLOAD_AREA) {			
						mNMainView.showMapDownloadButtons();
					}
				}
			});
		}
	}
	
	@Override
	public void basemapInstalled() {
		// Redraws on the UI thread after a basemap installs.
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mNMainView.refreshMap();
			}
		});
	}

	/**
	 * Configures the products manager once with app version, language (IT, FR, ES, DE or EN),
	 * token, user token ("" when missing), paths and old bundle regions. Products are requested on
	 * every successful token.
	 */
	@Override
	public void onGetTokenSucceed() {
		InAppProductsManager inAppProductManager = InAppProductsManager.getInstance();
		if(inAppProductManager != null) {
			if(!InAppProductsManager.isConfigured()) {
				String app_version = BrinotorApplication.APP_VERSION;
				Locale locale = Locale.getDefault();
				String language_Id = locale.getLanguage().toUpperCase(locale);
				if(!language_Id.equals("IT") && !language_Id.equals("FR") && !language_Id.equals("ES") && !language_Id.equals("DE")) language_Id = "EN";
				Vector<String> oldBundleRegionsCodes=BrinotorApplication.getNavRegionsFilter().getRegionCodesForOldBundle();
				String user_token = GetToken.GETTOKENINSTANCE.getToken();
				String regId = AccountConstants.getUserToken();
				if(regId == null)
					regId = "";
				inAppProductManager.Configure("Marine_EuropeHD", app_version, language_Id, user_token, regId, ApplicationCommonPaths.appPath + "/products_dwl/", ApplicationCommonPaths.appPath + "/products_cache/", TargetCostants.BASE_URL, 1, oldBundleRegionsCodes);
			}
			//get the list of products
			InAppProductsManager.getInstance().GetProducts(null, true, null);
		}
	}

	@Override
	public void onGetTokenError() {
	}

	private class MyTranslateAnimation extends TranslateAnimation implements Cloneable {

		public MyTranslateAnimation(float fromXDelta, float toXDelta,
				float fromYDelta, float toYDelta) {
			super(fromXDelta, toXDelta, fromYDelta, toYDelta);
		}

		@Override
		protected Animation clone() throws CloneNotSupportedException {
			return super.clone();
		}

	}

	/**
	 * Updates all maps with the Nav+ update thread; updateAllMaps uses the plain tile fetch
	 * thread.
	 */
	public void updateAllMapsPlus(){
		overlayView.disableSingleAppView();
		mNMainView.setDownloadInstallMode();
		mNMainView.startUpdateTilesThread();
	}
	public void updateAllMaps(){
		overlayView.disableSingleAppView();
		mNMainView.setDownloadInstallMode();
		mNMainView.startGetTilesThread();
	}
	public void selectDownloadArea(){ //Activates SELECT_DOWNLOAD_AREA mode
		mNMainView.setSelectDownloadAreaMode(false);
	}

	UploadUgcData getUploadUgcDataCallback() {
		return uploadUgcDataCallback;
	}
	
	public void dismissChartSelectorPopup(){
		if(chartSelectorHandler!=null){
			chartSelectorHandler.dismissPopup();
		}
	}

	private void setUploadUgcDataCallback(
			UploadUgcData uploadUgcDataCallback) {
		this.uploadUgcDataCallback = uploadUgcDataCallback;
	}


	/**
	 * Builds the playback data source off the main thread, then posts the title bar, plot styling
	 * and ranges, track display and autozoom through runOnUiThread.
	 */
	private class PlaybackTrackLoader extends Thread {

		@Override
		public void run() {
			Intent globalInfo = new Intent();
			Intent plotInfo = new Intent();

			TrackPoint first = new TrackPoint(0, 0, 0 , 0L);
			TrackPoint last = new TrackPoint(0, 0, 0 , 0L);
			mActiveTrackItem.getTrack().getFirstAndLast(first, last);
			long startTrackTime = first.getTime();

			XYPlotHCS altitudePlot = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
			XYPlotHCS speedPlot = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);

			altitudePlot.setIsPlayback(true);
			speedPlot.setIsPlayback(true);

			speedPlot.setListener(CommonBase.this);
			altitudePlot.setListener(CommonBase.this);
			altitudePlot.setIsSpeed(false);

			speedPlot.setDomainLabel("");
			altitudePlot.setDomainLabel("");

			Number[] labels = {0, 1, 2, 3};
			Number[] slabels = {0, 1, 2};

			final float scale = mActivity.getResources().getDisplayMetrics().density;
			speedPlot.setGridPadding(0, 5 * scale, 5 * scale, 0);//left, top, right, bottom
			speedPlot.getGraphWidget().setMarginRight(22 * scale);
			speedPlot.setRangeStep(XYStepMode.SUBDIVIDE, slabels.length);
			speedPlot.setDomainStep(XYStepMode.SUBDIVIDE, labels.length);

			altitudePlot.getGraphWidget().setMarginRight(22 * scale);
			altitudePlot.setGridPadding(0, 5 * scale, 5 * scale, 0);
			altitudePlot.setRangeStep(XYStepMode.SUBDIVIDE, slabels.length);
			altitudePlot.setDomainStep(XYStepMode.SUBDIVIDE, labels.length);

			altitudePlot.setRangeValueFormat(new DecimalFormat("0"));


			setupPlot(speedPlot, startTrackTime);

			SettingsData settings = SettingsData.getInstance(mActivity);
			int distanceUnits = settings.distanceUnits;

			String s = mActivity.getResources().getString(
					R.string.ski_speed);
			speedPlot.setRangeLabel(s.concat(" (" + Utils.getSpeedLabelNoSpace(distanceUnits) + ")"));
			altitudePlot.setRangeLabel(mActivity.getResources().getString(R.string.altitude) 
					.concat(" (").concat(Utils.getSKIDistanceLabel(distanceUnits)).concat(")"));


			// SkiTrack fills the two intents while building its data source; plotInfo feeds
			// updatePlotInfos.
			skiTrack = new SkiTrack(mActiveTrackItem, globalInfo, plotInfo); 
			skiTrack.buildDataSourceAtRuntime();

			final Intent pinfo = plotInfo;
			final long startTTime = skiTrack.getTrackStartTime();

			mActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					float scale = mActivity.getResources().getDisplayMetrics().density; 
					handler = TitleBarHandler.createHandler(mActivity);
					if(handler!=null){
						handler.setBackButton(mActivity.getString(R.string.back),
								new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								mActivity.finish();
								FlurryAgent.logEvent("61. Playback - Back button pressed");
							}
						});
						View mview = mActivity.getLayoutInflater().inflate(
								R.layout.track_name, null);
						trackNameET = (EditText) mview.findViewById(R.id.TrackNameEditText);
						trackNameET.setText(mActiveTrackItem.getName());
						trackNameET.setSingleLine();
						trackNameET.setOnEditorActionListener(al);

						handler.setTitle(mview);
						handler.closeHandler();
					}
					XYPlotHCS altitudePlot = (XYPlotHCS) mActivity.findViewById(R.id.altitudePlot);
					XYPlotHCS speedPlot = (XYPlotHCS) mActivity.findViewById(R.id.speedPlot);
					speedPlot.getGraphWidget().setPaddingRight(2);
					altitudePlot.getGraphWidget().setMarginRight(22 * scale);
					altitudePlot.setGridPadding(0, 5 * scale, 5 * scale, 0);
					altitudePlot.setRangeValueFormat(new DecimalFormat("0"));
					setupPlot(altitudePlot, startTrackTime);
					altitudePlot.setDomainLabel("");
					boolean is24 = DateFormat.is24HourFormat(mActivity);
					SkiTrackActivity.setupPlot(speedPlot, mActivity, startTTime, is24);
					SkiTrackActivity.setupPlot(altitudePlot, mActivity, startTTime, is24);

					mNMainView.disableMainUIComponents();

					mNMainView.setTrack(mActiveTrackItem);
					mapview.setTrack(mActiveTrackItem);
					overlayView.setTrack(mActiveTrackItem, true);
					altitudePlot.setShouldShowPunctualValue(true);
					speedPlot.setShouldShowPunctualValue(true);
					altitudePlot.setColor(Color.rgb(2, 115, 225));
					speedPlot.setColor(Color.rgb(200, 6, 9));
					updatePlotInfos(pinfo, true, settingsData, speedPlot, altitudePlot, startTrackTime);

					AutoZoomInfo fazi = findAutoZoomForTrack(mActiveTrackItem.getTrack());
					mActivity.findViewById(R.id.loadingLayout).setVisibility(View.GONE);
					altitudePlot.setVisibility(View.VISIBLE);
					mNMainView.setCenterForAutozoom(fazi, false, 
							(int)mActivity.getResources().getDimension(R.dimen.track_playback_y_offset));
				}
			});

		}

	}
	public static class ExifInterfaceWrapper {
		/**
		 * Wrapper around android.media.ExifInterface; loading this class
		 * fails if ExifInterface is not available. Call checkAvailable()
		 * to trigger that check.
		 */
		private ExifInterface mInstance;
		static {//to check if class is available
			try {
				Class.forName("android.media.ExifInterface");
			} catch (Exception e) {    
				throw new RuntimeException(e);
			}
		}
		public static void checkAvailable() {}
		public ExifInterfaceWrapper(String filename) throws IOException {
			mInstance = new ExifInterface(filename);
		}
		public int getAttributeInt(String tag, int defaultValue) {
			return mInstance.getAttributeInt(tag, defaultValue);
		}
	}

	/**
	 * Held through a WeakReference so the static notifier list does not keep a CommonBase alive.
	 * On connection it sets the global flag, runs a license check, restarts the UGC thread and
	 * uploads, and refreshes the token with this base as listener. On loss it only clears the
	 * flag.
	 */
	private static class ConnectionNotifier implements ConnectionBroadcastReceiver.ConnectionNotifier{

		private WeakReference<CommonBase> mWeakBase;
		private LicenseChecker mChecker;

		public ConnectionNotifier(CommonBase commonBase) {
			mWeakBase = new WeakReference<CommonBase>(commonBase);
		}

		@Override
		public void onConnectionActive(int type) {

			Log.i("CommonBase", " connection alive.... ");
			ApplicationCommonCostants.isConnectionAlive = true;
			CommonBase base = mWeakBase.get();
			if(base != null) {

				// The license checker is built once per notifier and reused.
				if(mChecker == null) {
					mChecker = new LicenseChecker(base.mActivity.getApplicationContext(),
							new ServerManagedPolicy(base.mActivity.getApplicationContext(), 
									new AESObfuscator(SplashActivity.SALT, base.mActivity.getApplicationContext().getPackageName(), "AAAandroid_idCCC")),
									"YOUR_BASE64_PUBLIC_KEY");
				}
				mChecker.checkAccess(new LicenseCheckerCallback() {

					@Override
					public void dontAllow(int reason) {
					}

					@Override
					public void applicationError(int errorCode) {
					}

					@Override
					public void allow(int reason) {
					}
				});

				UgcNetManager instance = UgcNetManager.getInstance();
				instance.startUGCThread();
				instance.uploadAllData(base.uploadUgcDataCallback);
				if(!base.MYINFO_SIGHT && !base.playbackMode)
					base.startDownloadService();

				GetToken t = GetToken.GETTOKENINSTANCE;
				t.refreshToken(base);
			}
		}

		@Override
		public void onConnectionGone() {

			Log.i("CommonBase", " oops.. no connection");
			ApplicationCommonCostants.isConnectionAlive = false;

		}		
	}


}
