/*
 * Application subclass that prepares the process before any screen runs: it sets up crash and ANR
 * reporting, tracks version changes in preferences, extracts and loads the native libraries,
 * applies optional overrides from a properties file, and creates the shared navigation, region,
 * basemap, product, connection and location objects as static singletons. When the splash screen
 * starts, a background thread installs basemaps, fonts and tide/current icons, starts the native
 * navigator, and releases `mInitializationSemaphore` so waiting code can go on. It then fetches a
 * token, when a device id exists and the network is up, and configures the region, product and
 * basemap modules with it. `onCreate` must therefore finish before `onCreateSplashActivityStarted`
 * is called, since the background work uses the objects it created.
 */
package it.brinotor;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;

import com.github.anrwatchdog.ANRWatchDog;
import com.talbenor.utils.ioperations.StreamUtils;
import com.evvetro.core.dialogs.ProgressDialog;
import com.evvetro.core.internal.CoreActivity;
import com.evvetro.core.internal.CoreApplication;
import com.evvetro.core.network.NetworkManager;
import com.evvetro.core.utilities.Dbg;

import it.brinotor.account.AccountConstants;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.CommonShareData;
import it.brinotor.common.FileSystemUtils;
import it.brinotor.common.Utils;
import it.brinotor.location.BasicMockLocationManager;
import it.brinotor.location.ILocationManager;
import it.brinotor.location.LocationManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.nativelib.SearchModule;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.net.ConnectionManager;
import it.brinotor.net.CustomSSLClient;
import it.brinotor.net.IConnectionManager;
import it.brinotor.net.MockConnectionManager;
import it.brinotor.net.BrinotorNetworkManager;
import it.brinotor.target.TargetCostants;
import it.brinotor.utils.DisplayUtils;
import it.brinotor.utils.NetSyncConnectionChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import java.util.concurrent.Semaphore;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.collector.CrashReportData;
import org.acra.sender.ReportSender;
import org.acra.sender.ReportSenderException;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import galberio.navinterface.NavContext;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavRegionsFilter;

/**
 * Silent mode makes crash reports go out without any user prompt, through the `ACRASender`
 * installed in `onCreate`.
 */
@ReportsCrashes(
        formKey = "", // will not be used
        mode = ReportingInteractionMode.SILENT)

public class BrinotorApplication extends CoreApplication implements SplashActivity.SplashActivityInterface {

    private static final String APP_UPGRADED_KEY = "APP_UPGRADED";
    public static final String APP_VERSION_CODE_KEY = "APP_VERSION_CODE";
    public static final String APP_LAST_UPDATE_TIME = "APP_LAST_UPDATE_TIME";
    private static final int WAITING_SPLASH_SCREEN_TIME = 250;
    /**
     * Instance data holder shared across the app; it is created once with the Application object
     * and never replaced here.
     */
    public CommonShareData mShareData = new CommonShareData();
    /**
     * Version string set in `onCreate` from `getSimpleAppVersion`, so it is null until then; it is
     * also stored as the basemap version and sent as the app version in module configuration.
     */
    public static String APP_VERSION;
    /**
     * Multiplier for the map bitmap size; `AppConfig` raises it to 2 on dense screens, and it
     * stays 1 otherwise.
     */
    public static int SCALE_MAP_FACTOR = 1;
    private static int MIN_DENSITY_FOR_RETINA = 2;


    private static final String TAG = BrinotorApplication.class.getSimpleName();

    public static boolean mNoGoogleClassFound = false;
    private static boolean mUpgradedApp = false;
    private static NavManager.Config config = null;
    private static Context mContext;
    static private Application mApplication;
    private static IConnectionManager connectionManager = null;
    private static ILocationManager locationManager = null;

    /**
     * Starts with zero permits, so any `acquire` blocks until `brinotorObjectsInit` releases one,
     * either after the native navigator is initialised or right after basemap installation fails.
     */
    public static Semaphore mInitializationSemaphore = new Semaphore(0);

    /**
     * True when the `APP_UPGRADED` preference is set; `onCreate` sets that flag on a versionCode
     * change, and nothing in this class clears it.
     */
    public static boolean isUpgradedApp() {
        return mUpgradedApp;
    }

    public static NavManager mNavManager = null;

    public static NavManager getNavManager() {
        return mNavManager;
    }

    public static NavRegionsFilter getNavRegionsFilter() {
        return mNavRegionsFilter;
    }

    /**
     * Created once in `onCreate` with the draw context of the navigator; configured later in
     * `brinotorModulesConfigure`.
     */
    private static NavRegionsFilter mNavRegionsFilter = null;
    private static NavBasemapsDownloader mNavBasemapsManager = null;
    private static InAppProductsManager mNavInAppProductsManager = null;

    public static NavBasemapsDownloader getNavBasemapsDownloader() {
        return mNavBasemapsManager;
    }

    public static InAppProductsManager getNavInAppProductsManager() {
        return mNavInAppProductsManager;
    }

    public static PackageInfo getPackageInfo() {
        return mPackageInfo;
    }

    public static SharedPreferences getDefaultSharedPreferences() { return mDefaultSharedPreferences; }

    /**
     * Timer and task pair recreated on every `startTransitionTimer` call; `stopTransitionTimer`
     * cancels both.
     */
    private Timer transitionTimer;
    private TimerTask transitionTimerTask;
    private final long ACTIVITY_TRANSITION_TIME_MS = 2 * 1000;
    /**
     * Becomes true only when the timer fires, i.e. when `stopTransitionTimer` is not called within
     * `ACTIVITY_TRANSITION_TIME_MS` after a start.
     */
    public boolean isBackgroundDetected;

    /**
     * Schedules one delayed task on a new timer thread that sets `isBackgroundDetected` after 2000
     * ms; calling stop before then keeps the flag false.
     */
    public void startTransitionTimer() {
        transitionTimer = new Timer();
        transitionTimerTask = new TimerTask() {

            public void run() {
                isBackgroundDetected = true;

            }

        };
        transitionTimer.schedule(transitionTimerTask, ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Cancels the pending task and its timer thread, then resets the flag, so a later start begins
     * from false.
     */
    public void stopTransitionTimer() {
        if (transitionTimerTask != null) {
            transitionTimerTask.cancel();
        }
        if (transitionTimer != null) {
            transitionTimer.cancel();
        }
        isBackgroundDetected = false;
    }

    /**
     * Unpacks the bundled fonts archive into the fonts directory; an IOException is swallowed and
     * reported only through the false return, which the caller ignores.
     */
    private boolean navFontsHandling() {
        boolean insertOK = false;
        try {
            InputStream is = getAssets().open("fonts.zip");
            FileSystemUtils.extractFile(is, this, ApplicationCommonPaths.fonts);
            insertOK = true;
        } catch (IOException e) {
        }
        return insertOK;
    }

    /**
     * Empties the tide/current resource directory before extracting the icons again, so icons from
     * a previous install never outlive an update; `File.delete` does not recurse, so only plain
     * files and empty subdirectories are removed.
     */
    private void dynamicTideAndCurrentSet() {
        File bitmapsDir = new File(ApplicationCommonPaths.res);
        if (bitmapsDir.exists()) {
            File[] files = bitmapsDir.listFiles();
            if (files != null && files.length > 0) {
                for (File f : files) {
                    f.delete();
                }
            }
        }
        createTideCurrentBitmaps();
    }

    /**
     * Same extraction pattern as the fonts, but any Exception is swallowed and the result is only
     * the boolean.
     */
    private boolean createTideCurrentBitmaps() {
        boolean insertOK = false;
        try {
            InputStream is = getAssets().open("tcicon.zip");
            FileSystemUtils.extractFile(is, this, ApplicationCommonPaths.res);
            insertOK = true;
        } catch (Exception e) {
        }
        return insertOK;
    }

    /**
     * A true argument acquires the wake lock that keeps the screen on; false releases it.
     */
    public static void setScreenSaver(boolean on) {
        if (on) {
            setScreenSaverOff();
        } else {
            setScreenSaverOn();
        }
    }

    /**
     * Reads the SCREEN_OFF setting, default false, and applies it: with true the wake lock is
     * acquired, otherwise released; the value read is returned.
     */
    public static boolean setRightScreenSaverStatus() {
        boolean bScreenLock = getAppContext().getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).getBoolean("SCREEN_OFF", false);
        setScreenSaver(bScreenLock);
        return bScreenLock;
    }

    public static PowerManager.WakeLock mWakeLock = null;

    /**
     * Creates and acquires a new full wake lock only when none is held, so repeated calls never
     * stack several locks.
     */
    private static void setScreenSaverOff() {
        if (mWakeLock == null || (mWakeLock != null && !mWakeLock.isHeld())) {
            PowerManager pm = (PowerManager) getAppContext().getSystemService(Context.POWER_SERVICE);
            mWakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK, "no sleep");
            mWakeLock.acquire();
        }
    }

    /**
     * Releases the lock only if it is still held, then drops the reference so the next acquire
     * builds a fresh one.
     */
    private static void setScreenSaverOn() {
        if (mWakeLock != null) {
            if (mWakeLock.isHeld())
                mWakeLock.release();
            mWakeLock = null;
        }
    }

    public static NavManager.Config getAppConfig() {
        return config;
    }

    /**
     * Relies on `onCreate` having set `mContext`; calling it earlier fails on a null context.
     */
    public static Resources getAppResources() {
        return mContext.getResources();
    }

    public static Application getApplication() {
        return mApplication;

    }

    public static IConnectionManager getConnectionManager() {
        return connectionManager;
    }

    public static ILocationManager getLocationManager() {
        return locationManager;
    }

    /**
     * Runs only on a first install or after basemaps were removed; the raw data is copied and the
     * region data installed before the basemaps, and the version is stored last. Any IOException
     * propagates to `brinotorObjectsInit`, which then aborts the rest of the initialisation.
     */
    private void chartHandling() throws IOException {
        if (!mNavBasemapsManager.areBasemapsInstalled()) {
            Log.i(TAG, "Installing basemaps");
            mNavBasemapsManager.copyRawProtoPlani(mContext, true);
            mNavRegionsFilter.installRPD();
            mNavBasemapsManager.installBasemaps(mContext);
            mNavBasemapsManager.setBasemapVersion(APP_VERSION);
        }
    }

    /**
     * Configures the region filter, in-app products manager and basemap downloader, each only if
     * not yet configured, so a second call with a fresh token leaves the configured modules
     * unchanged. An empty token is allowed and is passed on as is.
     */
    private void brinotorModulesConfigure(String token) {

        String appVersion = APP_VERSION;

        Locale locale = Locale.getDefault();
        // Maps the device language to one of the supported server codes: "de" becomes "DE", while
        // "pt" or any other unsupported language falls back to "EN".
        String language = locale.getLanguage().toUpperCase(locale);
        if (!(language.equals("IT") || language.equals("FR") || language.equals("ES") || language.equals("DE"))) {
            language = "EN";
        }
        String userToken = AccountConstants.getUserToken();
        if (userToken == null) {
            userToken = "";
        }

        // The region download and the extra region code run only on the first configuration; the
        // search object and the chart object must get the same filter subset, here 3, so that
        // their results match.
        if (!mNavRegionsFilter.isConfigured()) {
            String destinationPath = ApplicationCommonPaths.rpd;
            mNavRegionsFilter.configureWithRequestParameters(config.getApplicationName(), appVersion, language, token, destinationPath, 1, TargetCostants.BASE_URL);
            mNavRegionsFilter.downloadRegions();
            mNavRegionsFilter.AddRegion("USHMP_001", 2);
            mNavRegionsFilter.addRegionCodesForOldBundle();

            SearchModule stubSearch = mNavManager.getSearchObject();
            // set the bits with which you want to filter the results.
            // it is possible to use different filters
            stubSearch.setRegionFilterSubSet(3);
            // set the same subset in the chart object
            mNavManager.setRegionFilterSubSet(3);
        }

        // the products are filtered with the region codes of the old bundle
        Vector<String> oldBundleRegionsCodes = mNavRegionsFilter.getRegionCodesForOldBundle();


        if (!InAppProductsManager.isConfigured()) {
            mNavInAppProductsManager.Configure("Marine_EuropeHD", appVersion, language, token, userToken, ApplicationCommonPaths.appPath + "/products_dwl/", ApplicationCommonPaths.appPath + "/products_cache/", TargetCostants.BASE_URL, 1, oldBundleRegionsCodes);
        }
        if (!mNavBasemapsManager.isConfigured()) {
            String installationPath = ApplicationCommonPaths.basemap;
            String downloadPath = ApplicationCommonPaths.appPath + "/tmpBM";

            // The temporary download path must be a directory: it is created when missing, and a
            // plain file with that name is deleted and replaced by a directory.
            File tmpBaseMapFolder = new File(downloadPath);
            if (!tmpBaseMapFolder.exists()) {
                tmpBaseMapFolder.mkdir();
            } else if (tmpBaseMapFolder.exists() && tmpBaseMapFolder.isFile()) {
                tmpBaseMapFolder.delete();
                tmpBaseMapFolder.mkdir();
            }
            // Both server slots get the same base URL, so the downloader has no distinct fallback
            // server.
            String[] serversAddresses = new String[2];
            serversAddresses[0] = TargetCostants.BASE_URL;
            serversAddresses[1] = TargetCostants.BASE_URL;
            int result = mNavBasemapsManager.configureWithRequestParameters(
                    config.getApplicationName(),
                    appVersion,
                    token,
                    downloadPath,
                    installationPath,
                    1,
                    serversAddresses
                                                                           );
            // A non-zero result is only logged; the method still returns normally and the other
            // modules stay configured.
            if (result != 0) {
                Log.e(TAG, "Error configuring BasemapsDownloader");
            }

        }

    }


    /*
    * BRINOTOR OBJECTS INITIALIZATION
    * */
    private void brinotorObjectsInit() {

        // The flag is kept for later: the token request and module configuration happen only when
        // the app directories were confirmed or created.
        boolean pathCreationFlag = ApplicationCommonPaths.checkAndCreateAppDirs();

        try {
            // On failure the crash log is sent, the semaphore is released so waiters are not
            // blocked forever, and the method returns before fonts, icons, the navigator or any
            // module configuration are set up.
            chartHandling();
        } catch (IOException e) {
            sendCrashLog(null, Utils.getStackTraceFromPrint(e));
            Log.e(TAG, "IOEXCEPTION in brinotorObjectsInit", e);
            mInitializationSemaphore.release();
            Log.i(TAG, "Init semaphore released");
            return;
        }
        // Runs after `chartHandling` so basemaps just installed are registered with the navigator
        // before `InitNav`.
        mNavBasemapsManager.addBasemaps();
        navFontsHandling();
        dynamicTideAndCurrentSet();
        mNavManager.InitNav();

        // Released before the token request, so screens waiting on initialisation can continue
        // while network configuration still runs on this thread.
        mInitializationSemaphore.release();
        Log.i(TAG, "Init semaphore release");

        ApplicationCommonCostants.setDeviceId(mContext);
        String devId = ApplicationCommonCostants.getDeviceId();
        // Skips all network configuration when there is no device id or its value is the text
        // "NULL" in any letter case.
        if (devId != null && devId.toUpperCase().compareTo("NULL") != 0) {
            if (pathCreationFlag) {
                NetSyncConnectionChecker netChecker = new NetSyncConnectionChecker();
                boolean resultChecker = netChecker.isConnectionAvailable();
                if (resultChecker) {
                    // On success the modules are configured only with a non-empty token, but the
                    // product list is requested in both cases; on error the modules are configured
                    // with an empty token.
                    GetTokenInterface tmpTokenListener = new GetTokenInterface() {

                        @Override
                        public void onGetTokenSucceed() {
                            String token = GetToken.GETTOKENINSTANCE.getToken();
                            if (!token.isEmpty()) {
                                brinotorModulesConfigure(token);
                            }
                            BrinotorApplication.mNavInAppProductsManager.GetProducts(null, true, null);
                        }

                        @Override
                        public void onGetTokenError() {
                            brinotorModulesConfigure("");
                        }
                    };
                    GetToken.GETTOKENINSTANCE.refreshToken(tmpTokenListener);
                } else {
                    // Without a connection the modules are still configured, with an empty token,
                    // so the ones that were not configured yet get their local settings.
                    brinotorModulesConfigure("");
                }
            }
        }
    }

    /*
    * IMPLEMENTS SPLASH
    * */
    @Override
    public void onCreateSplashActivityStarted() {
        // Runs the whole initialisation off the main thread so the splash screen stays responsive;
        // any exception it throws is only printed, and then the semaphore is released only if the
        // failure came after `InitNav`.
        Thread trd = new Thread(new Runnable() {
            public void run() {
                try {
                    brinotorObjectsInit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        trd.start();
    }

    /*
    * APPLICATION CLASS METHODS OVERRIDE
    * */

    private static PackageInfo mPackageInfo = null;
    private static SharedPreferences mDefaultSharedPreferences = null;

    @Override
    public void onCreate() {

        // ACRA is set up first so that failures later in startup are already reported through the
        // custom sender.
        super.onCreate();
        // initialize the ACRA Crash Reporting Library
        ACRA.init(this);
        final ACRASender acraSender = new ACRASender();
        ACRA.getErrorReporter().setReportSender(acraSender);
        // The ANR watchdog starts only without an attached debugger, because pausing at
        // breakpoints would trigger false ANR reports.
        if (!Debug.isDebuggerConnected())
            new ANRWatchDog(10000).start();     // ANR 10s
        // Throws anr exceptions when debugging
        mApplication = this;
        // Static context and preferences are set before `getSimpleAppVersion` and `AppConfig`,
        // which both read them through static getters.
        mContext = getApplicationContext();
        mDefaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Remove the flag of the edit button pressed during navigation
        getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).edit().remove("edit_button_pressed_during_navigation").commit();

        BackedupCountersManager.initialize(this);

        // Keeps a config set earlier, such as the one from `initForTest`, instead of replacing it.
        if (config == null)
            config = new AppConfig(getApplicationContext());
        APP_VERSION = getSimpleAppVersion();
        try {
            mPackageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        int storedAppVersionCode = getDefaultSharedPreferences().getInt(APP_VERSION_CODE_KEY, 0);
        Log.i(TAG, "Stored versionCode is " + storedAppVersionCode + " package versionCode is " + mPackageInfo.versionCode);
        // Worked cases: on first run the stored code is 0, so the libraries are force-installed
        // but no upgrade is flagged; going from stored 41 to package 42 forces a reinstall and
        // sets APP_UPGRADED; equal codes do neither.
        boolean forceInstall = mPackageInfo.versionCode != storedAppVersionCode;
        if (storedAppVersionCode != 0) {
            if (mPackageInfo.versionCode != storedAppVersionCode) {
                Log.i(TAG, "Upgraded app from versionCode " + storedAppVersionCode + " to " + mPackageInfo.versionCode);
                getDefaultSharedPreferences().edit().putBoolean(APP_UPGRADED_KEY, true).commit();
            }
        }
        mUpgradedApp = getDefaultSharedPreferences().getBoolean(APP_UPGRADED_KEY, false);
        // Stores the current versionCode after the comparison so the next launch compares against
        // this run.
        getDefaultSharedPreferences().edit().putInt(APP_VERSION_CODE_KEY, mPackageInfo.versionCode).commit();
        // Libraries are extracted before `loadLibs`, which loads them by absolute path, and both
        // happen before the navigator is created, since it depends on the native code.
        installLibs(mContext, forceInstall);
        loadLibs();
        // An optional properties file in the app directory overrides target constants; it is
        // applied before the connection manager and navigator are built, so they see the new base
        // URL.
        File f = new File(ApplicationCommonPaths.appPath, "targetconstants.prop");
        if (f.exists()) {
            overrideTargetConstants(f);
        }
        // Each singleton is created only when missing, so mocks set earlier by the test helpers
        // are kept.
        if (connectionManager == null)
            connectionManager = new ConnectionManager(getApplicationContext());
        if (locationManager == null)
            locationManager = new LocationManager(getApplicationContext());
        if (mNavManager == null)
            mNavManager = getAppConfig().getNavManager();

        //--- region codes
        NavContext tmpContext = mNavManager.getDrawNavContext();
        if (mNavRegionsFilter == null) {
            mNavRegionsFilter = new NavRegionsFilter(mContext, tmpContext);
        }

        if (mNavBasemapsManager == null) {
            mNavBasemapsManager = new NavBasemapsDownloader(mContext, tmpContext, null);
        }
        if (mNavInAppProductsManager == null) {
            mNavInAppProductsManager = new InAppProductsManager(this);
        }
    }

    /**
     * Test setup without an Application: sets a fixed-size config if none exists and installs mock
     * connection and location managers.
     */
    static public void initForTest(int bitmapSize, int screenSize, boolean ugcAtStartUp) {
        if (config == null)
            config = new AppConfig(bitmapSize, screenSize, ugcAtStartUp);
        initMockConnectionManager();
        initMockLocationManager(null);
    }

    /**
     * Replaces any existing manager, logging a warning when a real `ConnectionManager` is
     * overwritten.
     */
    static public void initMockConnectionManager() {
        if (connectionManager != null && connectionManager instanceof ConnectionManager) {
            Log.w(TAG, "A ConnectionManager instance reference is rewritten with a MockConnectionManager. Probably this is an error");
        }
        connectionManager = new MockConnectionManager();
    }

    /**
     * Instantiates the given mock class by reflection; a null class, as passed from `initForTest`,
     * or a failed instantiation falls back to `BasicMockLocationManager`.
     */
    static public void initMockLocationManager(Class<? extends BasicMockLocationManager> mockLocationManagerClass) {
        if (locationManager != null && locationManager instanceof LocationManager) {
            Log.w(TAG, "A LocationManager instance reference is rewritten with a MockLocationManager. Probably this is an error");
        }
        try {
            locationManager = mockLocationManagerClass.newInstance();
        } catch (Exception e) {
            locationManager = new BasicMockLocationManager(); // fall back nothing needed
        }
    }

    /**
     * Keeps only the text before the first space, so a version like "3.2.1 beta" becomes "3.2.1";
     * a version without spaces is returned unchanged.
     */
    public static String getSimpleAppVersion() {
        String appVersion = ApplicationCommonCostants.getAppVersion(getAppContext());
        if (appVersion.contains(" ")) {
            appVersion = appVersion.split(" ")[0];
        }
        return appVersion;
    }


    public static Context getAppContext() {
        return mContext;
    }

    /**
     * Synchronously posts a crash report as form fields, so it blocks the calling thread for up to
     * the 7000 ms connect and read timeouts. With an ACRA report its fields are copied; with null,
     * the fields are built from `Build` values, the current time and the given stack trace. Every
     * exception is caught and only logged.
     */
    public static void sendCrashLog(CrashReportData rApp, String stackTrace) {

        // Releases the screen wake lock before reporting.
        setScreenSaver(false);
        // When the base URL contains "store", every "http" in it is replaced by "https" before
        // "/crash_log" is appended; otherwise the path is appended unchanged.
        String url = TargetCostants.BASE_URL.contains("store")?TargetCostants.BASE_URL.replace("http","https")+"/crash_log":TargetCostants.BASE_URL+"/crash_log";

        try {
            HttpClient httpclient = new CustomSSLClient().sslClient();
            HttpParams httpParameters = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 7000);
            //Set the default socket timeout (SO_TIMEOUT) in milliseconds which is the timeout for waiting for data.
            HttpConnectionParams.setSoTimeout(httpParameters, 7000);
            HttpPost httppost = new HttpPost(url);

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("platform", "Android"));

            nameValuePairs.add(new BasicNameValuePair("ROOTED", (Utils.isDeviceRooted() ? "Rooted" : "Not rooted")));
            if (rApp != null) {
                nameValuePairs.add(new BasicNameValuePair("PACKAGE_NAME", rApp.getProperty(ReportField.PACKAGE_NAME)));
                nameValuePairs.add(new BasicNameValuePair("APP_VERSION_NAME", rApp.getProperty(ReportField.APP_VERSION_NAME)));
                nameValuePairs.add(new BasicNameValuePair("PHONE_MODEL", rApp.getProperty(ReportField.PHONE_MODEL)));
                nameValuePairs.add(new BasicNameValuePair("ANDROID_VERSION", rApp.getProperty(ReportField.ANDROID_VERSION)));
                nameValuePairs.add(new BasicNameValuePair("TOTAL_MEM_SIZE", rApp.getProperty(ReportField.TOTAL_MEM_SIZE)));
                nameValuePairs.add(new BasicNameValuePair("AVAILABLE_MEM_SIZE", rApp.getProperty(ReportField.AVAILABLE_MEM_SIZE)));
                nameValuePairs.add(new BasicNameValuePair("USER_CRASH_DATE", rApp.getProperty(ReportField.USER_CRASH_DATE)));
                nameValuePairs.add(new BasicNameValuePair("STACK_TRACE", rApp.getProperty(ReportField.STACK_TRACE)));
                nameValuePairs.add(new BasicNameValuePair("LOGCAT", rApp.getProperty(ReportField.LOGCAT)));
            }
            else {
                String unavailable = "Unavailable";
                nameValuePairs.add(new BasicNameValuePair("PACKAGE_NAME", "it.brinotor.singleAppEuropeHD"));
                nameValuePairs.add(new BasicNameValuePair("APP_VERSION_NAME", ApplicationCommonCostants.getAppVersion(getAppContext())));
                nameValuePairs.add(new BasicNameValuePair("PHONE_MODEL", Build.MODEL));
                nameValuePairs.add(new BasicNameValuePair("ANDROID_VERSION", Build.VERSION.RELEASE));
                nameValuePairs.add(new BasicNameValuePair("TOTAL_MEM_SIZE", unavailable));
                nameValuePairs.add(new BasicNameValuePair("AVAILABLE_MEM_SIZE", unavailable));
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'hh:mm:ss.000Z", Locale.getDefault());
                String nowAsString = df.format(new Date());
                nameValuePairs.add(new BasicNameValuePair("USER_CRASH_DATE", nowAsString));
                nameValuePairs.add(new BasicNameValuePair("STACK_TRACE", stackTrace));
            }
            // The current token is added in both cases so the server can match the report to the
            // app instance.
            String token = GetToken.GETTOKENINSTANCE.getToken();
            nameValuePairs.add(new BasicNameValuePair("token", token));

            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            httpclient.execute(httppost);
        } catch (Exception e) {
            Log.i("EXCEPTION", e.toString());
        }

    }
    private static String mStackTrace = null;
    public static void setStackTrace(String st) {
        mStackTrace = st;
    }
    public static String getStackTrace() {
        return mStackTrace;
    }
    /*
    * Utility class to handle homemade Crashes
    * */
    private class ACRASender implements ReportSender {
        private final String ROUTE_BUTTON_ENABLE = "route_button_enable";

        private ACRASender() {
        }

        @Override
        public void send(CrashReportData aReportData) throws ReportSenderException {
            SharedPreferences preferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
            // Uses `commit` so the setting is written before the upload, which can block for
            // several seconds.
            preferences.edit().putBoolean(ROUTE_BUTTON_ENABLE, false).commit();
            sendCrashLog(aReportData, null);
        }
    }


    /*
    * Non dependencies configuration class
    * */
    private static final class AppConfig extends NavManager.Config {
        private int bitmapSize;
        private int screenSize;
        private boolean ugcAtStartUp;
        private String versionNumber;

        AppConfig(int bitmapSize, int screenSize, boolean ugcAtStartUp) {
            this.bitmapSize = bitmapSize;
            this.screenSize = screenSize;
            // The returned token is discarded; the call only makes the token singleton get and
            // hold its current token before the navigator uses this config.
            GetToken.GETTOKENINSTANCE.getToken();
            this.ugcAtStartUp = ugcAtStartUp;
            versionNumber = "1.0";
        }

        AppConfig(Context appContext) {
            boolean isPhone = !ApplicationCommonCostants.hasXLargeDisplay(appContext);
            Pair<Integer, Integer> sizes = DisplayUtils.calculateMapSize(appContext, isPhone);
            DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
            float mDensity = metrics.density;
            // Screens with density 2.0 or more double the map bitmap size: a computed map size of
            // 512 at density 3.0 gives `bitmapSize` 1024, while `screenSize` keeps the unscaled
            // second value.
            if (mDensity >= BrinotorApplication.MIN_DENSITY_FOR_RETINA)
                BrinotorApplication.SCALE_MAP_FACTOR = 2;
            this.bitmapSize = sizes.first * BrinotorApplication.SCALE_MAP_FACTOR;
            this.screenSize = sizes.second;
            GetToken.GETTOKENINSTANCE.getToken();
            // User-generated content is on at startup unless the user turned the UGC_ON setting
            // off.
            ugcAtStartUp = appContext.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).getBoolean("UGC_ON", true);

            PackageManager pm = appContext.getPackageManager();
            String packageName = appContext.getPackageName();
            // Falls back to "no_version" when the package name, its info or its versionName is
            // missing, or when the lookup throws.
            versionNumber = "no_version";

            if (packageName != null) {
                try {
                    PackageInfo info = pm.getPackageInfo(packageName, 0);
                    if (info != null) {
                        versionNumber = info.versionName == null ?
                                versionNumber :
                                info.versionName;
                    }
                } catch (Exception e) {
                    Log.e(TAG, "ERROR getting package info");
                }
            }

        }

        @Override
        public String skiChartsPath() {
            return null; // not a ski app
        }

        @Override
        public String getApplicationVersionNumber() {
            return versionNumber;
        }

        @Override
        public int getBitmapSize() {
            return bitmapSize;
        }

        @Override
        public int getScreenSize() {
            return screenSize;
        }

        @Override
        public String getApplicationName() {
            return "Marine_EuropeHD";
        }

        @Override
        public String getExternalStorage() {
            return ApplicationCommonPaths.extPath;
        }

        @Override
        public String getDeviceID() {
            // Returns null or a stale value until `setDeviceId` runs in `brinotorObjectsInit`.
            return ApplicationCommonCostants.getDeviceId();
        }

        @Override
        public String getServerApplicationName() {
            return "Marine_EuropeHDAndroid";
        }

        @Override
        public String getApplicationVersion() {
            // Reads the static field at call time, so it reflects the value set in `onCreate`
            // rather than one captured at construction.
            return APP_VERSION;
        }

        @Override
        public String getToken() {
            return GetToken.GETTOKENINSTANCE.getToken();
        }

        @Override
        public String getTilesPath() {
            return ApplicationCommonPaths.tilesPath;
        }

        @Override
        public String getBaseURL() {
              return TargetCostants.BASE_URL;
        }

        @Override
        public int[] getRegionCodes() {
            return TargetCostants.REGIONCODE;
        }

        @Override
        public boolean enableUgcAtStartUp() {
            return ugcAtStartUp;
        }

        @Override
        public String[] getChartsKey() {
            return TargetCostants.KEYS;
        }


    }

    @Override
    public String getServerBasePath() {
        return TargetCostants.BASE_URL;
    }

    @Override
    public Dbg.Config getDebugConfig() {
        return Dbg.Config.DEBUG;
    }

    private NetworkManager networkManager = null;

    @Override
    public NetworkManager getNetworkManager() {
        // Created lazily on first request and reused afterwards.
        if (networkManager == null)
            networkManager = new BrinotorNetworkManager();
        return networkManager;
    }

    @Override
    public ProgressDialog newProgressDialog(CoreActivity activity, Bundle params) {
        return new ProgressDialog(activity, params);
    }

    /**
     *@param pathWhereSearch: directory path where search libs
     *@return true if all libs are present on pathWhereSearch, false if at least 1 lib is not present
    */
    private Boolean checkLibsInPath(String pathWhereSearch){
        // True only when both native libraries exist in the given directory; one missing file is
        // enough to trigger a reinstall.
        Boolean isTheLibPresente=false;
        File f1 = new File(pathWhereSearch+"/libnavnative.so");
        File f2 = new File(pathWhereSearch+"/libhcsjpeg.so");
        if (f1.exists() && f2.exists()){
            isTheLibPresente=true;
        }
        return isTheLibPresente;
    }

    /**
     * Extracts the architecture's library archive into the private app path when a library is
     * missing, when `forceInstall` is set, or when the package's lastUpdateTime differs from the
     * stored one; the stored time is updated only after a full extraction.
     */
    private void installLibs(Context context, boolean forceInstall) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        ZipEntry zentry;
        long storedAppLastUpdateTime = sharedPrefs.getLong(APP_LAST_UPDATE_TIME, 0);
        // Stays -1 when the package info lookup fails; that differs from any stored update time,
        // so the libraries are reinstalled and -1 is stored.
        long appLastUpdateTime = -1;
        try {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            if (packageInfo != null) {
                appLastUpdateTime = packageInfo.lastUpdateTime;
                Log.i(TAG, "App Last update time " + appLastUpdateTime);
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The extraction sits in `finally` so it runs even when the package info lookup
            // throws.
            String privatePath = ApplicationCommonPaths.APPLICATION_PATH;
            String arch = getBrinotorLibsForArchitecture();// filtering by architecture
            try {
                if (!checkLibsInPath(privatePath) || forceInstall || storedAppLastUpdateTime != appLastUpdateTime) {
                    InputStream is = mContext.getAssets().open(arch);
                    ZipInputStream zis = new ZipInputStream(is);
                    // Each zip entry is written under its own name in the private path; entries
                    // are copied one after another from the same stream.
                    while ((zentry = zis.getNextEntry()) != null) {
                        String fileName = zentry.getName();
                        File outFile = new File(privatePath, fileName);
                        Log.d(TAG, "Installing libs " + fileName);
                        StreamUtils.copy(zis, outFile);
                    }
                    // The commit happens only after every entry was copied, so an IOException
                    // midway leaves the old time stored and the next launch tries again.
                    is.close();
                    SharedPreferences.Editor editor = sharedPrefs.edit();
                    editor.putLong(APP_LAST_UPDATE_TIME, appLastUpdateTime);
                    editor.commit();
                }
            } catch (IOException e) {
                Log.e(TAG, "Installing libs failure");
                e.printStackTrace();
            }
        }
    }
    /**
     * Architecture recognition for filtering Brinotor libraries
     */
    private String getBrinotorLibsForArchitecture(){
        // Worked cases: "armv7l" selects the armv7 archive, "i686" or "x86_64" contain "86" and
        // select x86, and "aarch64" or any other value falls back to the plain arm archive.
        String libs = "brinotor_libs/libs_arm.zip";
        String arch = System.getProperty("os.arch");
        if (arch.contains("armv7")) {
            libs = "brinotor_libs/libs_armv7.zip";
        } else if (arch.contains("86")) {
            libs = "brinotor_libs/libs_x86.zip";
        }
        return libs;
    }

    private void loadLibs() {
        // The local flag is false, so the libraries are always loaded from the extracted files in
        // the private path, which `installLibs` must have written first.
        boolean debugRun = false;
        if (debugRun) {
            // Loads the shared library
            System.loadLibrary("navnative");
            System.loadLibrary("hcsjpeg");
        } else {
            System.load(ApplicationCommonPaths.APPLICATION_PATH + "/libnavnative.so");
            System.load(ApplicationCommonPaths.APPLICATION_PATH + "/libhcsjpeg.so");
        }
    }

    /**
     * Loads a properties file and applies the four recognised keys to the static target constants;
     * other keys are ignored. Boolean values become true only when the value is exactly "true", so
     * "TRUE" or "yes" give false. A read failure is printed and leaves the constants unchanged.
     */
    private void overrideTargetConstants(File targetConstantsFile) {
        try {
            FileInputStream fileInput = new FileInputStream(targetConstantsFile);
            Properties properties = new Properties();
            properties.load(fileInput);
            fileInput.close();
            Log.i(TAG, "TargetConstants overridden");
            Enumeration<Object> enumKeys = properties.keys();
            while (enumKeys.hasMoreElements()) {
                // Keys come from `Properties` loaded from a file, so the cast to String holds for
                // every entry.
                String key = (String) enumKeys.nextElement();
                String value = properties.getProperty(key);
                if (key.equals("tclog"))
                    TargetCostants.TIDE_AND_CURRENT_LOGGER_APP_TEST = value.equals("true") ? true : false;
                if (key.equals("flurry"))
                    TargetCostants.FLURRY_ENABLED = value.equals("true") ? true : false;
                if (key.equals("server"))
                    TargetCostants.BASE_URL = value;
                if (key.equals("licensing"))
                    TargetCostants.LICENSING_ENABLED = value.equals("true") ? true : false;
            }
        } catch (IOException exc) {
            exc.printStackTrace();
        }
    }
}
