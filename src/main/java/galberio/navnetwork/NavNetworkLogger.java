/*
 * Wraps a native event logger that records when tide, current and in-app product screens are
 * opened, and uploads those records on request. getInstance creates the instance on first use. Its
 * constructor makes sure the cache directory exists, then passes the cache path, app version,
 * token and server base URL to the native init, and keeps the result for getmConfigureRetCode.
 * Each public log method forwards straight to its native counterpart and returns that call's
 * boolean result.
 */
package galberio.navnetwork;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.nativelib.NavManager;
import it.brinotor.target.TargetCostants;
import it.brinotor.utils.MercatorPoint;

import java.io.File;

import galberio.NativeObject;

public class NavNetworkLogger  extends NativeObject {
    
    private String mCachePath;

    // result of the native init(); -1000 until configured
    private int mConfigureRetCode = -1000;

    private String mAppVersion;

    private static NavNetworkLogger mNetworkLogger = null;
    
    /**
     * The constructor stores itself in mNetworkLogger, so only the first call builds an instance
     * and later calls return that same one.
     */
    static final public NavNetworkLogger getInstance(){
        if (mNetworkLogger == null)
            return new NavNetworkLogger();
        return mNetworkLogger; 
    }
    
    private NavNetworkLogger()  {
        NavManager.Config config = BrinotorApplication.getAppConfig();
        mNetworkLogger = this;
        mCachePath = ApplicationCommonPaths.cacheNetworkLoggerPath;

        // mkdirs also creates any missing parent folders; its result is not checked, so init still
        // runs if creation fails.
        File tmpCachePath = new File(mCachePath);
        if (!tmpCachePath.exists())
            tmpCachePath.mkdirs();
        
        mAppVersion = config.getApplicationVersion();
        String token=config.getToken();
        // The native side receives the base URL with a trailing slash appended.
        String serverAddress=TargetCostants.BASE_URL+"/";
        
        mConfigureRetCode = init(mCachePath, mAppVersion, token, serverAddress, TargetCostants.TIDE_AND_CURRENT_LOGGER_APP_TEST);
    }
    
    public int getmConfigureRetCode() {
        return mConfigureRetCode;
    }

 
    public boolean logOpenedTideEvent(String inTideName ,MercatorPoint inPosition) {
        return LogOpenedTideEvent(inTideName, inPosition);
    }
    
    public boolean logOpenedCurrentEvent(String inCurrentName ,MercatorPoint inPosition) {
    	return LogOpenedCurrentEvent(inCurrentName, inPosition);       
    }

    public boolean logOpenedInAppProduct(String storeID) {
        return LogOpenedInAppProduct(storeID);
    }
    
    public boolean sendLogs() {
    	return SendLogs();
    }
    
    // Native Method
    
    private native boolean  LogOpenedInAppProduct(String storeID);
    
    private native boolean  LogOpenedTideEvent(String  tideName ,MercatorPoint inPosition);
    
    private native boolean  LogOpenedCurrentEvent(String  currentName ,MercatorPoint inPosition);
    
    private native boolean SendLogs();
    
    private native int init(String cachePath, String appVersion, String token , String serverAddress , boolean isTestG);
    
    @Override
    protected native void free();
    
}
