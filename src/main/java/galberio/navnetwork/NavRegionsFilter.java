/*
 * Java front end of a native region filter that assigns chart regions to subsets and answers
 * region and geometry queries. The constructor binds the object to the native side with the
 * navigation context. configureWithRequestParameters must then return 0 before isConfigured
 * reports true, and the path it stores is later used by regionsModuleIsEmbedded to say where an
 * embedded region zip lies. installRPD separately unpacks the bundled RPDs.zip asset into the
 * regions tile folder. Membership and geometry queries are plain native calls keyed by region code
 * and subset value.
 */
package galberio.navnetwork;

import android.content.Context;
import android.util.Log;

import com.talbenor.utils.ioperations.StreamUtils;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.utils.MercatorPoint;
import it.brinotor.utils.MercatorRect;
import it.brinotor.utils.StringRef;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import galberio.NativeObject;
import galberio.navinterface.NavContext;

public class NavRegionsFilter extends NativeObject {

    private static final String TAG = NavRegionsFilter.class.getSimpleName(); 
    
	public static final String RPD_ASSET = "basemap/RPDs.zip";
	private Context mAppContext;
	
	String mEmbeddedRegionsPath;
	private boolean mConfigured = false;
	private HashMap<String, String> mEmbeddedDictionary = new HashMap<String, String>();

	/**
	 * Bit flags combined in featuresMask; each uses its own bit so they can be OR-ed together.
	 */
	public static final class RegionFilterFeature {
		public static final int RF_Search = 0x00000001;
		public static final int RF_DownloadUpdates = 0x00000002;
		public static final int RF_QuickInfoAndDraw = 0x00000004;
	}
	
	/**
	 * Subset identifiers passed as the subset argument of the native calls; they are plain values,
	 * not bits, since kRegionBasic (3) equals kRegionAll | kRegionStandard.
	 */
	public static final class RegionFilterSet {
		public static final int kRegionEmpty = 0x00000000;
		public static final int kRegionAll = 0x00000001;
		public static final int kRegionStandard = 0x00000002;
		public static final int kRegionBasic = 0x00000003;
		public static final int kRegionPremium = 0x00000004;
	}
	public enum userType {
		BASIC_USER,
		PREMIUM_USER,
	}
	
	private userType mUserType;
	// bitwise
	private int featuresMask = 0;


	/**
	 * Binds to native first, then enables all three features, so isFeatureFiltered is true for any
	 * combination of them until featuresMask changes.
	 */
	public NavRegionsFilter(Context appContext, NavContext context) {
		init(this, context);
		mAppContext = appContext;
		featuresMask = RegionFilterFeature.RF_QuickInfoAndDraw
				| RegionFilterFeature.RF_Search
				| RegionFilterFeature.RF_DownloadUpdates;
	}
	
	public boolean isConfigured() {
		return mConfigured;
	}

    /**
     * Copies the RPDs.zip asset into the rpd folder, then reads that copy back and writes every
     * zip entry, under its own entry name, into appPath/tiles/Regions/. An IOException stops the
     * copy or extraction where it happened; it is only logged, so files already written remain and
     * the method returns normally.
     */
    public void installRPD(){
            File rpdFolder = new File(ApplicationCommonPaths.rpd);
            if(!rpdFolder.exists()){
                rpdFolder.mkdir();
            }
            
            try {
                    InputStream rpdStream = mAppContext.getAssets().open(RPD_ASSET);
                    StreamUtils.copy(rpdStream, new File(rpdFolder, "RPDs.zip"));

                    // Zip file found. write internal memory
                    ZipEntry zentry = null;

                    InputStream rpdsZipStream = new FileInputStream(rpdFolder+"/RPDs.zip");
                    ZipInputStream zis = new ZipInputStream(rpdsZipStream);

                    File erpdPath  = new File(ApplicationCommonPaths.appPath + "/tiles/Regions/");
                    if (!erpdPath.exists()){
                            erpdPath.mkdirs();
                    }
                    // ZipInputStream reports end of stream at the end of each entry, so copying
                    // from zis writes only the current entry's bytes before getNextEntry moves on.
                    while ((zentry = zis.getNextEntry()) != null) {

                            String zentryName = zentry.getName();
                            File entry = new File(ApplicationCommonPaths.appPath + "/tiles/Regions/", zentryName);
                            Log.d(TAG, "Installing rpd file "+ zentryName);
                            StreamUtils.copy(zis,entry);
                    }
            } catch (IOException e) {
                    e.printStackTrace();
                    Log.d("BrinotorApplicationLeonardoCheck", "IOEXCEPTION BrinotorApplicationLeonardoCheck -> copyRPDZipFileOnDevice");
            }
    }
	
	/**
	 * Maps BASIC_USER to native mode 0 and PREMIUM_USER to mode 1; a null user is stored without
	 * any native call.
	 */
	public void setUserType(userType inUser) {
		mUserType = inUser;
		if(inUser == userType.BASIC_USER) {
			setUserMode(0);
		}
		if(inUser == userType.PREMIUM_USER) {
			setUserMode(1);
		}
		
	}
	
	public userType getUserType() {
		return mUserType;
	}


	/**
	 * True only when every bit of inMask is set: with featuresMask 0x7 and inMask 0x3, 0x7 & 0x3
	 * is 0x3, so true; with featuresMask 0x4 it is 0x0, so false.
	 */
	boolean isFeatureFiltered(int inMask) {
		return ((featuresMask & inMask) == inMask);
	}
	
	/**
	 * Adds each code to the same subset in array order; the native results are discarded, so a
	 * failed add is not reported.
	 */
	public void addRegions(String[] regions, int subset){
		for(int i=0;i<regions.length;i++){
		    Log.i(TAG, "Add region " + regions[i] + " to subset " + subset);
			addRegion(regions[i],subset);
		}

	}
	
	/**
	 * Same as one step of addRegions, but returns the native result.
	 */
	public boolean AddRegion(String inRegionCode,int subset){
        Log.i(TAG, "Add region " + inRegionCode + " to subset " + subset);
	    return addRegion(inRegionCode,subset);
	}

	/**
	 * The native Configure takes destinationPath before appToken, the reverse of this method's
	 * order. The path is stored even when configuration fails, and a nonzero result leaves
	 * mConfigured unchanged, so an earlier success is still reported.
	 */
	public int configureWithRequestParameters(String bundleName, String bundleVersion, String language,
            String appToken, String destinationPath, int appGroup, String serverAddress) {
	    mEmbeddedRegionsPath = destinationPath;
	    int retCode = Configure(bundleName, bundleVersion, language, destinationPath,
                appToken, appGroup, serverAddress);
	    if(retCode == 0)
            mConfigured = true;
	    return retCode;
	}

	// regions to automatically enable for old bundle versions
	public Vector<String> getRegionCodesForOldBundle() {
	    Vector<String> regionCodes = new Vector<String>();
	    // The tested string is a constant and contains "it.brinotor.singleAppEurope", so this
	    // method always returns just EU_001.
	    if ("it.brinotor.singleAppEuropeHD".contains("it.brinotor.singleAppEurope")) {
	        regionCodes.add("EU_001");
	    } else if ("it.brinotor.singleAppEuropeHD".contains("it.brinotor.singleAppUsa")) {
            regionCodes.add("USHMP_001");
        } else if ("it.brinotor.singleAppEuropeHD".contains("it.brinotor.singleAppUsaCanada")) {
            regionCodes.add("USCHMP_001");
        } else if ("it.brinotor.singleAppEuropeHD".contains("it.brinotor.singleAppCaribSAmerica")) {
            regionCodes.add("CSAMERICA_001");
        } else if ("it.brinotor.singleAppEuropeHD".contains("it.brinotor.singleAppOceania")) {
            regionCodes.add("OCEANIA_001");
        } else if ("it.brinotor.singleAppEuropeHD".contains("it.brinotor.singleAppDenamarkGreenland")) {
            regionCodes.add("KMS_001");
        } else if ("it.brinotor.singleAppEuropeHD".contains("it.brinotor.singleAppAustralasiaAfrica")) {
            regionCodes.add("AFRICA_ASIA_001");
        } else if ("it.brinotor.singleAppEuropeHD".contains("it.brinotor.singleAppUKHolland")) {
            regionCodes.add("UKHO_001");
        }
	    return regionCodes;
	}
	
	/**
	 * Puts only the first old-bundle code into the basic subset and logs whether isSet then
	 * reports it as included; an empty list does nothing.
	 */
	public void addRegionCodesForOldBundle() {
	    Vector<String> regionCodes = getRegionCodesForOldBundle();
	    if(!regionCodes.isEmpty()) {
	        AddRegion(regionCodes.firstElement(), RegionFilterSet.kRegionBasic);
	        Log.i(TAG, "Enabled product " + " for old bundle, regions " + regionCodes.firstElement() +
	                " is included " + isSet(RegionFilterSet.kRegionBasic, regionCodes.firstElement()));
	    }
	}

    void regionsModuleDidReceiveStatusUpdateWithReqID(int reqID, int statusCode) {
        Log.i(TAG, "regionsModuleDidReceiveStatusUpdateWithReqID " + reqID);
    }

    void regionsModuleDidReceiveErrorUpdateWithReqID(int reqID, int errorMask) {
        Log.i(TAG, "regionsModuleDidReceiveErrorUpdateWithReqID " + reqID);
    }

    /**
     * Reports every zip as embedded. outPath is mEmbeddedRegionsPath followed directly by
     * zipFileName with no separator, so the destination path given to
     * configureWithRequestParameters needs a trailing separator; outDateTime is the current time
     * in the yyyy-MM-dd'T'HH:mm:ss'Z' pattern.
     */
    boolean regionsModuleIsEmbedded(String zipFileName, StringRef outPath, StringRef outDateTime) {
        Log.i(TAG, "regionsModuleIsEmbedded " + zipFileName);
        outPath.string = mEmbeddedRegionsPath + zipFileName;
        SimpleDateFormat sf =new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        outDateTime.string = sf.format(new Date());
        return true;
    }

    // native methods
    private native void init(NavRegionsFilter filter, NavContext context);
    
	private native boolean addRegion(String inRegionCode,int subset);
	
	public native boolean setAppToken(String token);
	
    public native boolean downloadRegions();
    
    public native MercatorPoint getCenterForRegion(String regionCode);
    
    public native Vector<String> getRegionListForRect(MercatorRect inRect, int subset);
    
    public native boolean checkRectWithSet(MercatorRect inRect, int subset);
    
    public native boolean isSet(int subset, String regionCode);
    
    public native boolean doesRegionContainPoint(String regionCode, MercatorPoint inPoint);
    
    public native Vector<String> getRegionListForPoint(MercatorPoint inPoint, int subset);

    public native boolean removeRegion(String inRegionCode, int subset);

    private native int Configure(String bundleName, String bundleVersion, String language, String destinationPath,
            String appToken, int appGroup, String serverAddress);

    private native void setUserMode(int mode);

    @Override
    protected void free() {
    }

}
