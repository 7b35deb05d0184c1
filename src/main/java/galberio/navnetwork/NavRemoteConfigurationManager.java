/*
 * Fetches remote configuration key/value pairs through a native request and passes them to one
 * listener. initialize must run once before getIstance returns anything but null; it captures the
 * app version, a language code, app name, token, OS release and server URL. While no map is
 * cached, getConfigurationParametersIfReady starts the native request with those values and
 * returns null; otherwise it returns the cached map. The result arrives in
 * handleRemoteConfiguration, which rebuilds the shared static map and tells the listener whether
 * the request succeeded or failed.
 */
package galberio.navnetwork;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.target.TargetCostants;

import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

import galberio.NativeObject;

public class NavRemoteConfigurationManager extends NativeObject {
    private static final String TAG = NavRemoteConfigurationManager.class.getSimpleName();
    public static NavRemoteConfigurationManager mIstance = null;
    
    /**
     * Static, so the cached parameters are shared by every instance and kept until replaced.
     */
    private static HashMap<String, String> mConfigurationHashMap = null;
    private Context mActivity = null;
    private Context mAppContext = null;
    /**
     * Status value that handleRemoteConfiguration treats as a completed request; any other status
     * is reported as not set.
     */
    private int COMPLETED = 2;
    
    private OnConfigurationManagerListener mConfigurationListener;
    
    private String mAppVersion;
    private String mLanguage;
    private String mAppName;
    private String mAppToken;
    private String mOsVersion;
    private String mInServerAddress;
    
    public interface OnConfigurationManagerListener{
        public void onConfigurationParametersNotSet(int status, int errCode);
        
        public void onConfigurationParametersReady( HashMap<String, String> configurationHashMap);
    }
    
    
    private NavRemoteConfigurationManager(Context activity, OnConfigurationManagerListener configurationListener){
        mConfigurationListener = configurationListener; 
        mActivity = activity;
        mAppContext = BrinotorApplication.getAppContext();
        
        // Only the first space-separated token of the version string is kept; for example, "2.1
        // beta" becomes "2.1".
        String[] appVersionArray = ApplicationCommonCostants.getAppVersion(mAppContext.getApplicationContext()).split(" ");
        mAppVersion = "";
        if(appVersionArray.length>0){
            mAppVersion = appVersionArray[0];
        }

        Locale locale = Locale.getDefault();
        // Uppercased language codes other than IT, FR, ES and DE fall back to EN; a default
        // language of "pt" becomes "PT" and then "EN".
        mLanguage = locale.getLanguage().toUpperCase(locale);
        if (!mLanguage.equals("IT")
                && !mLanguage.equals("FR")
                && !mLanguage.equals("ES")
                && !mLanguage.equals("DE")) {
            mLanguage = "EN";
        }
        mAppName = "Marine_EuropeHDAndroid";
        
        mAppToken = GetToken.GETTOKENINSTANCE.getToken();
        mOsVersion = Build.VERSION.RELEASE;
        mInServerAddress = TargetCostants.BASE_URL+"/";
        mIstance = this;
    }

    /**
     * Need to initialized before. 
     */
    public static NavRemoteConfigurationManager getIstance(){
      return mIstance;
    }
    
    /**
     * Only the first call creates the instance; later calls ignore their context and listener.
     */
    public static void initialize(Context activity, OnConfigurationManagerListener configurationListener){
        if(mIstance == null){
            mIstance = new NavRemoteConfigurationManager(activity, configurationListener);
        }
    }
    
    /**
     * @return the received configuration parameters, or null if none are available yet
     *         (in that case a new native request is started)
     */
    public HashMap<String, String> getConfigurationParametersIfReady() {
        HashMap<String, String> retValue = null;
        Log.i(TAG, "getConfigurationParametersIfReady");
        if(mConfigurationHashMap == null || mConfigurationHashMap.size() == 0){
            init(mInServerAddress, mAppName, mAppToken, mAppVersion, mLanguage, mOsVersion);
        }else{
            retValue = mConfigurationHashMap;
        }
        return retValue;
    }
    
    
    /**
     * The vector is read as alternating keys and values: ["a", "1", "b", "2"] gives {a=1, b=2},
     * and a repeated key keeps its last value. An odd size skips the rebuild, so the listener
     * receives the previous map, which may be null. synchronized stops two callbacks from
     * rebuilding the map at the same time.
     */
    public synchronized void handleRemoteConfiguration(int inReqID , int inStatus , int inErrCode, Vector< String > inParameters) {
        
        if(inStatus == COMPLETED){
            int vectorSize = inParameters.size();
            int kPair = vectorSize % 2;
            if(kPair == 0){
                mConfigurationHashMap = new HashMap<String, String>();
                for(int i=0; i< vectorSize; i+=2){
                    mConfigurationHashMap.put(inParameters.get(i),inParameters.get(i+1));
                }
            }
            
            if(mConfigurationListener != null){
                mConfigurationListener.onConfigurationParametersReady(mConfigurationHashMap);
            }
            
        }else{
            if(mConfigurationListener != null){
                mConfigurationListener.onConfigurationParametersNotSet(inStatus, inErrCode);
            }
        }
    }

    /*
     * Native Method 
     */
    private native int init(String serverAddress,String appName, String appToken, String appVersion, String language, String osVersion);
    
    
    @Override
    protected native void free();
}
