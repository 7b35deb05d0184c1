package it.brinotor;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.talbenor.utils.ioperations.StreamUtils;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.flurry.FlurryService;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.managers.UpdateManager;
import it.brinotor.map.GoogleMapsMainView;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.map.SavedData;
import it.brinotor.map.SightOverlay;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.FacebookManager;
import it.brinotor.settings.SettingsData;
import it.brinotor.ski.downloadservice.DownloadService;
import it.brinotor.target.TargetCostants;
import it.brinotor.track.SkiTrackActivity;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.uds.UdsManager;
import it.brinotor.utils.StorageUtils;
import it.brinotor.weather.WindViewController;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.Track;

/**
 * Glue between the host Activity and the map views: it builds the main view, loads the map and the
 * saved extents, registers broadcast receivers and wires the toolbar buttons. mActivity must be
 * set before onCreate runs.
 */
public class CommonBase implements DialogInterface.OnClickListener, ServiceConnection, View.OnClickListener, GetTokenInterface,
        RouteManager.RouteStatesListener, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener {

    protected Activity mActivity;
    private Handler mHandler;
    private ConnectionBroadcastReceiver mConnBroadcastReceiver;
    public SettingsData settingsData;
    protected static MapInfos extents;
    private int trackID;
    public CheckBox locationButton;
    private View trackButton;
    private CheckBox distanceButton;
    private View routeButton;
    private TextView routeDistance;
    protected SharedPreferences mPreferences;
    private WindViewController winds;
    private Intent mUdsManager;
    private UploadUgcData uploadUgcDataCallback;
    private LinearLayout routeEditAdditionalControls;

    private UpdateManager updateManager;
    int offset;

    LocalBroadcastManager mBroadcastManager;
    protected NMainView mNMainView;
    protected NMapView mapview;
    protected NOverlayView overlayView;
    private SightOverlay mSightOverlay;
    private int mSavedLastX, mSavedLastY;
    private View mTapOverlay;
    private boolean startup;
    private boolean shouldShowAttention;
    private boolean isInitialStartup;
    private boolean mDontReloadExtents;
    private boolean disableMapRefresh;
    Intent downloadService;
    Route activeR;
    private CheckBox attentionButton;
    private ConnectionNotifier connectionNotifier;
    private Intent mIntentTrackService;
    private Track mTrack;
    private int mapSide;
    private int maxSide;
    NavNetworkLoggerSendThread mTideAndCurrentThread;
    private UgcNetManagerListener mUgcListner;

    private final BroadcastReceiver attentionReceiver;

    final BroadcastReceiver disableLocationButtonBroadcastReceiver;

    private final BroadcastReceiver dialogReceiver;
    private final BroadcastReceiver updateReceiver;
    private final BroadcastReceiver giftReceiver;

    private AccountRequests mAccountRequests;
    private GetBanner mBanner;

    private static volatile TileManagerWifiLockListener wifiLockListener = null;

    /**
     * Builds the main view only when forced or when none exists yet, so loadMap can call this with
     * false without adding a second map view to the frame.
     */
    private void initMainView(Boolean initMainViewFlag) {
        if(initMainViewFlag || mNMainView == null){
        FrameLayout mainframe = ((FrameLayout) mActivity.findViewById(R.id.mainviewFrame));
        // The host Activity must implement MainActivityInterface. The class it returns is created
        // by reflection through its (Context, AttributeSet) constructor.
        Class<? extends NMainView> mainViewCls = (Class<? extends NMainView>) ((MainActivityInterface)mActivity).getMainViewCls();
        try {
            Constructor<? extends NMainView> mainViewCstr =
                    mainViewCls.getConstructor(new Class[]{Context.class, AttributeSet.class});
            mNMainView = mainViewCstr.newInstance(mActivity, null);
        } catch (Exception e) {
            // If reflection fails, the main view falls back first to GoogleMapsMainView and then
            // to the plain NMainView.
            e.printStackTrace();
            // Fall back to GoogleMapsMainView as default
            try {
                mNMainView = new GoogleMapsMainView(mActivity, null);
            } catch (IllegalArgumentException  | IllegalStateException e1) {
                mNMainView = new NMainView(mActivity, null);
            }
        }finally {
            // The finally block makes sure a view always gets added, even when the fallback
            // constructor throws something the inner catch does not handle.
            if(mNMainView == null){
                mNMainView = new NMainView(mActivity, null);
            }
            mainframe.addView(mNMainView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        // The tap overlay is added after the main view, so it sits on top in z-order and covers
        // the whole frame.
        mTapOverlay = new View(mActivity, null);
        mainframe.addView(mTapOverlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        }
    }

    /**
     * This flag is static, so the GPS-disabled alert shows at most once per process, not once per
     * Activity instance.
     */
    private static boolean gpsAlertShown = false;

    public void onCreate(Bundle savedInstanceState) {
        Log.w("CommonBase", "onCreate(): " + toString());
        // Map refreshes stay disabled while startup wiring is in progress.
        this.disableMapRefresh = true;
        Context appContext = mActivity.getApplicationContext();
        mActivity.getResources().getBoolean(R.bool.isTablet);
        // When a restored state is present, the "dontReloadExtents" flag carries over across
        // recreation. With no saved state the flag is false.
        if (savedInstanceState != null)
            mDontReloadExtents = savedInstanceState.getBoolean("dontReloadExtents", false);
        else
            mDontReloadExtents = false;

        mActivity.setResult(1);
        mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Activity.MODE_PRIVATE);
        if (ApplicationCommonCostants.getDeviceId() == null) {
            ApplicationCommonCostants.setDeviceId(appContext);
        }
        this.startup = true;
        // On an initial start, the attention prompt is also shown, and later the update receiver
        // is registered.
        this.shouldShowAttention = this.isInitialStartup = mPreferences.getBoolean("initialStart", false);
        GetToken.GETTOKENINSTANCE.refreshToken();

        // The last X and Y positions are read only when the restored bundle holds them. They are
        // later passed on to the track activity.
        if (savedInstanceState != null && savedInstanceState.containsKey("last_pos_x")) {
            mSavedLastX = savedInstanceState.getInt("last_pos_x");
            mSavedLastY = savedInstanceState.getInt("last_pos_y");
        }

        // The KMZ icon resources are copied to the icon path on every create, overwriting any
        // earlier copies. A failure partway through leaves the rest uncopied and is only logged.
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
            // Without external storage the app cannot run. Pressing OK finishes the Activity. Note
            // that the rest of onCreate still runs while the dialog is shown.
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
        // The wind overlay is on only when the launching intent asks for it. Otherwise it is
        // forced off and saved.
        if (extras != null) {
            settingsData.windForecast = extras.getBoolean("WIND_OVERLAY");
        } else {
            settingsData.windForecast = false;
        }
        settingsData.doSave();

        //TRACK
        mIntentTrackService = new Intent(appContext, TrackService.class);
        mTrack = null;

        // The layout must be set before initMainView, because that method looks up
        // R.id.mainviewFrame.
        mActivity.setContentView(((MainActivityInterface)mActivity).getLayoutID());
        initMainView(true);
        // mUgcListner must already be assigned before onCreate runs, or this line throws.
        mUgcListner.setMainView(mNMainView);

        // The location manager needs the main view, so it is initialised after initMainView.
        NLocationManager.init(appContext, mNMainView);
        try{
            if((!NLocationManager.getInstance().enableGPS()) && (!gpsAlertShown)) {
                Utils.showGpsDisabledAlert(mActivity);
                gpsAlertShown = true;
            }
        } catch (Exception e) { e.printStackTrace(); }

        // This has to run before loadMap, because loadMap reads extents and computes
        // metersPerPixel from them.
        boolean extentsLoadedFromPreferences = createOrLoadSavedData().stateReaded();
        mAccountRequests = new AccountRequests(mActivity, "CommonBase");
        mAccountRequests.setResultListener(new AccountRequests.LoginResultListenerInterface() {
            @Override
            public void getLoginResult(int status) {
                // A 403 login result means bad credentials. The dialog is posted to mHandler so it
                // runs on that handler's thread.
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

        // uploadUgcDataCallback must be assigned before onCreate runs.
        uploadUgcDataCallback.setAccountRequest(mAccountRequests);

        mBanner = new GetBanner(mActivity);

        loadMap();

        Log.w("CommonBase", "Create activity " + mActivity.toString());

        mConnBroadcastReceiver = new ConnectionBroadcastReceiver();
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // This receiver is registered on the application context, so it outlives the Activity
        // unless it is unregistered explicitly.
        appContext.registerReceiver(mConnBroadcastReceiver, filter);

        mUdsManager = new Intent(appContext, UdsManager.class);

        connectionNotifier = new ConnectionNotifier(this);
        ApplicationCommonCostants.isConnectionAlive = BrinotorApplication.getConnectionManager().isActiveNetworkConnected();

        // The Wi-Fi lock listener is static and created only once per process. Later Activities
        // reuse the first instance.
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

        // The update manager and the update receiver exist only on an initial start.
        if (isInitialStartup){
            this.updateManager = new UpdateManager(mActivity);
            IntentFilter updateFilter = new IntentFilter();
            updateFilter.addAction("update_show");
            mBroadcastManager.registerReceiver(updateReceiver, updateFilter);

            // Centering on GPS applies only when boating and when no saved extents were loaded, so
            // the user's last view is never replaced.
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
        // The logger thread is started at most once per instance.
        if(mTideAndCurrentThread == null){
            mTideAndCurrentThread =  new NavNetworkLoggerSendThread();
            mTideAndCurrentThread.start();
        }

        NavBasemapsDownloader tmpBasemaDownloader = BrinotorApplication.getNavBasemapsDownloader();
        // The basemap downloader may be null, in which case no listener is added.
        if(null != tmpBasemaDownloader){
            tmpBasemaDownloader.addListener(this);
        }
    }

    private void centerAppOnGpsPoint() {
        NLocationManager loc = null;
        try {
            loc = NLocationManager.getInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Recentering needs an enabled location manager and a GPS point whose x and y are both
        // non-zero. It also needs a positive map size and scale, and extents must be non-null.
        if (loc != null && loc.isEnabled()) {
            Point latestGpsPoint = loc.getLastGpsPoint();
            if (latestGpsPoint.x != 0 && latestGpsPoint.y != 0) {
                int tmpMapSize = extents.mapSize;
                double tmpMetersPerPixel = extents.metersPerPixel;
                if (tmpMapSize > 0 && tmpMetersPerPixel > 0) {
                    // The offset is half the map width in meters. For example, mapSize 1000 at 2.5
                    // m/px gives 1250, so the box spans 2500 m around the point, with north above
                    // and south below.
                    int offset = (int) ((double) (tmpMapSize * tmpMetersPerPixel) / (double) 2);
                    extents.setWest(latestGpsPoint.x - offset);
                    extents.setNorth(latestGpsPoint.y + offset);
                    extents.setEast(latestGpsPoint.x + offset);
                    extents.setSouth(latestGpsPoint.y - offset);
                }
            }
        }
    }

    protected void startTrackActivity() {
        Intent i = new Intent(mActivity, SkiTrackActivity.class);
        i.putExtra("mSavedLastX", mSavedLastX);
        i.putExtra("mSavedLastY", mSavedLastY);
        // Request code 60 identifies the track activity's result.
        mActivity.startActivityForResult(i, 60);
        Utils.setViewVisibility(mActivity, R.id.speedforskitrack, View.VISIBLE);
        Utils.setViewVisibility(mActivity, R.id.completeskitrack, View.GONE);
    }



    private void showProductList() {
        Intent intent = new Intent(BrinotorApplication.getAppContext(), ProductListActivity.class);
        // Request codes 1010 (product list) and 1020 (product details) identify the results of
        // these screens.
        mActivity.startActivityForResult(intent, 1010);
    }

    private void showSpecificProduct(Intent intent) {
        Bundle extras = intent.getExtras();
        // Product details open only when the intent carries both STORE_ID and TYPE. Otherwise
        // nothing happens.
        if (extras != null && extras.containsKey("STORE_ID") && extras.containsKey("TYPE")) {
            Intent productIntent = new Intent(mActivity, ProductDetailsActivity.class);
            productIntent.putExtras(extras);
            mActivity.startActivityForResult(productIntent, 1020);
        }
    }

    /**
     * Restores the map extents, track ID and active route from the saved state. With no saved
     * state it falls back to fixed default extents and track 0.
     */
    private SavedData createOrLoadSavedData(){
        SavedData savedData = new SavedData("Marine_EuropeHD");
        if (savedData.stateReaded()) {
            // The extents object is static and shared, and it is reused when present.
            if (extents == null)
                extents = new MapInfos();
            extents.setWest(savedData.west);
            extents.setNorth(savedData.north);
            extents.setEast(savedData.east);
            extents.setSouth(savedData.south);
            trackID = savedData.trackID;
            Log.i("CommonBase", " is some route: " + savedData.routeID);
            // A route ID of 0 or less means no active route. A route that fails to load leaves
            // activeR unchanged.
            if (savedData.routeID > 0) {
                try {
                    activeR = Route.loadRoute(savedData.routeID, mActivity.getApplicationContext());
                    ((Route) activeR).editing = false;
                } catch (Exception e) {
                    e.printStackTrace();
                };
            }


        } else {
            // Default extents for the first run, when no saved state exists.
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
     * Only phones, or devices that are not HD tablets, with a route in the console are affected.
     * Landscape hides the navigation console and portrait shows it again, then lays out the search
     * group using offset.
     */
    private void setConsoleOnRotation(int orientation) {
        if (!Utils.isHDonTablet(mActivity) && mNMainView.routeInConsole == true) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                HCSRelativeLayout layout = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group);
                HCSRelativeLayout layout1 = (HCSRelativeLayout) mActivity.findViewById(R.id.search_zoom_in_group_down);

                if (Utils.isNavigationModuleAvailable(mActivity) && overlayView != null) {
                    overlayView.hideRouteNavigationConsole();
                    // After the console visibility changes, the map autozooms so it fits the new
                    // free space.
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

    public void onConfigurationChanged(Configuration newConfig) {
        mNMainView.notifyConfigurationChanged(newConfig);
        if (!Utils.isHDonTablet(mActivity)) {
            int orientation = newConfig.orientation;
            setConsoleOnRotation(orientation);
        }
        // The plots are invalidated in a posted runnable, so it runs after the handler processes
        // the configuration change.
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
     * Must run after createOrLoadSavedData, since metersPerPixel divides the extents width by
     * mapSize.
     */
    private void loadMap() {
        setMapSize();
        // getNavManager is retried once after an exception. A missing native library instead shows
        // an error dialog and aborts loading the map.
        try {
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
        // setMapSize and sendMapParameters fill in mapSide and maxSide before they are copied into
        // extents.
        sendMapParameters();
        extents.mapSize = mapSide;
        extents.maxSide = maxSide;
        Log.i("CommonBase", "MAXSIDE " + maxSide);
        Log.i("CommonBase", "MAPSIDE " + mapSide);
        // For example, east minus west of 4194304 over a mapSize of 1024 gives 4096 m/px. A
        // mapSize of 0 would give Infinity or NaN.
        extents.metersPerPixel = (double) (extents.getEast() - extents.getWest()) / (double) extents.mapSize;
        View distance = null;
        View bearing = null;
        View hideDistance = null;
        View scaleText = mActivity.findViewById(R.id.scaleText);
        View scaleLine = mActivity.findViewById(R.id.scaleLine);
        // With false, the view built in onCreate is reused, so the setters below configure that
        // same view.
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
        // Children are added in draw order: map first, then winds, then the overlay on top.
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
       // The speed label layout depends on whether the Activity is top level or is embedded in a
       // parent Activity.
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

            // These views are dereferenced without null checks, so the layout must contain all of
            // them. Only attentionButton is optional.
            settings.setOnClickListener(this);
            search.setOnClickListener(this);
            trackButton.setOnClickListener(this);
            distanceButton.setOnClickListener(this);
            routeButton.setOnClickListener(this);

        attentionButton =  ((CheckBox) mActivity.findViewById(R.id.attentionButton));
        if (attentionButton != null){
            attentionButton.setOnClickListener(this);
        }

        // The undo and route-distance backgrounds are made slightly transparent (235 of 255).
        undo.getBackground().setAlpha(235);
        routeDistance.getBackground().setAlpha(235);
        setupOverlayAndLogo(currentSettings);

        if (!currentSettings.windForecast) disableForecast();

        checkNavigationModule();

        // A saved track ID greater than 0 restores that track after the map is ready.
        if (trackID > 0) {
            setTrack(trackID, true);
        }
    }
}
