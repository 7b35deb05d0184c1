/*
 * Holds app-wide constants and a little shared static state: region codes, navigation category
 * ids, log tags, sizes and timing values, the device id and a connection flag. The user's language
 * is captured once when the class loads and turned into a numeric code, while
 * getLocalizedCategoryName reads the default locale on each call to map a category id to a display
 * name. The device id sits behind synchronized accessors, so reads and writes from different
 * threads go through the class lock.
 */
package it.brinotor;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import it.brinotor.target.TargetCostants;

import java.util.Locale;

public class ApplicationCommonCostants {
	// statics costants
	public static final boolean UPDATEDEBUG = false;
	public static final boolean ALERTBUG = false;
	public static final String SERVERAPPNAME = "Marine_EuropeHDAndroid";
	public static final String SETTINGS_DATA_FILE = "SettingsData.ser";
	public static final String LOGINUGC_DATA_FILE = ".LoginData";

	public static final String CHARTS_URL = TargetCostants.BASE_URL + "UNUSED";

	public static final String PREINSTALLED_ARTICLE = "preinstalled_article";

	public static final String NEW_NAVIGATION_MODULE = "module_navigation";

	public static final String NEW_NAVIGATION_MODULE_CONFIRM = "module_navigation_confirm";

	public static final double UGC_MPP = 13;

	public static final String REGION_CODE_EU = "EU_001";
	public static final String REGION_CODE_USA = "USHMP_001";
	public static final String REGION_CODE_OCEANIA = "OCEANIA_001";
	public static final String REGION_CODE_AFRICAASIA = "AFRICA_ASIA_001";
	public static final String REGION_CODE_CARIB_SAMERICA = "CSAMERICA_001";
	public static final String REGION_CODE_USA_CANADA = "USCHMP_001";
	public static final String REGION_CODE_UKHO = "UKHO_001";
	public static final String REGION_CODE_KMS = "KMS_001";

	// navigation variables
	public static final float GPS_MIN_SPEED = 0.56f;
	public static final float GPS_MAX_SPEED = 97.0f;

	public static final String SKI_BITMAPS_VERSION = "bitmap_version";
	public static final int SKI_BITMAPS_CURRENT_VERSION = 1;

	/**
	 * Category ids are not declared in numeric order and run from 0 to 11;
	 * getLocalizedCategoryName switches on them, so changing a value changes the name shown for
	 * that id.
	 */
	public static final int NAV_CATEGORY_TIDE=1;
	public static final int NAV_CATEGORY_CURRENT=2;
	public static final int NAV_CATEGORY_MARINA=0;
	public static final int NAV_CATEGORY_PARK=5;
	public static final int NAV_CATEGORY_LAKE=6;
	public static final int NAV_CATEGORY_PORT=7;
	public static final int NAV_CATEGORY__PORT=9;
	public static final int NAV_CATEGORY_RESTAURANT=10;
	public static final int NAV_CATEGORY_LIFT=11;
	public static final int NAV_CATEGORY_ALL=8;
	public static final int NAV_CATEGORY_SKI_RESORT = 4;
	public static final int NAV_CATEGORY_REFUGE_LODGE = 3;

	/**
	 * Non-final statics, so any code can set them and every later reader sees the new value.
	 */
	public static boolean SKI_CHART_ALERT_SHOWN = false;

	public static boolean DOWLOAD_SKI_RESORT = false;
	
	public static final int COVERAGE_ALPHA = 100;
	/**
	 * Int arithmetic gives 1000*60*60*24 = 86,400,000, well below the int limit, then the result
	 * is widened to long.
	 */
	public static final long DAY_IN_MILLISECONDS = 1000*60*60*24;
	
	/**
	 * Null until one of the setDeviceId methods runs.
	 */
	private static String mDeviceId = null;

	public static String USER_LANGUAGE;
	public static int USER_LANGUAGE_CODE;
	static {
		USER_LANGUAGE = Locale.getDefault().getLanguage();
		// A null or empty language falls back to English.
		if (USER_LANGUAGE == null || USER_LANGUAGE.equals("")) {
			USER_LANGUAGE = "en";
		}
		// Must come after the assignment above, since getLanguageCode reads USER_LANGUAGE.
		USER_LANGUAGE_CODE = getLanguageCode();
	}

	/**
	 * Plain tag strings, separate from the BRINOTOR tag that setDeviceId logs under.
	 */
	public static final String ERROR_TAG = "ERROR";
	public static final String INFO_TAG = "INFO";
	public static final String WARNING_TAG = "WARNING";
	public static final String DEBUG_TAG = "DEBUG";
	public static final String VERBOSE_TAG = "VERBOSE";
	
	public static synchronized void setDeviceId(Context ctx) {
		// Takes the id from DeviceIdLoader and logs it under the BRINOTOR tag.
		mDeviceId = DeviceIdLoader.getDeviceId(ctx);
		Log.i("BRINOTOR", "Device ID: " + mDeviceId);
	}
	
	/**
	 * Stores the given id as is, under the same class lock as getDeviceId.
	 */
	public static synchronized void setDeviceId(String deviceId) {
		mDeviceId = deviceId;
	}
	
	public static synchronized String getDeviceId() {
		return mDeviceId;
	}
	
	public static boolean hasXLargeDisplay(Context cx) {
		// Masks out only the size bits of screenLayout, then compares them with the extra-large
		// size constant.
		return (cx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}
	
	/**
	 * 64 * 1024 = 65,536.
	 */
	public static final int BUFFER_LEN = 64 * 1024;

	/**
	 * volatile, so a write on one thread is seen by reads on other threads without locking.
	 */
	public static volatile boolean isConnectionAlive = false;
	
	/**
	 * Gets friendly application version. Now it reads it from manifest resource.
	 */
	public static String getAppVersion(Context context) {
		// Stays empty when the package manager cannot find this package.
		String version = "";
		try {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return version;
	}
	
	public static String getLocalizedCategoryName(int category){
		// Only the Italian switch has a default, giving "Porto"; in the other languages an
		// unlisted id keeps "Port".
		String localizedCategName = "Port";
		Locale tmp = Locale.getDefault();
		// Read on each call, unlike USER_LANGUAGE, which was fixed at class load.
		String lang = tmp.getLanguage();
		if(lang.equals(Locale.ITALIAN.getLanguage())){
			switch(category){
			case NAV_CATEGORY_MARINA:
				localizedCategName = "Marina";
				break;
			case NAV_CATEGORY_PORT:
				localizedCategName = "Porto";
				break;
			// NAV_CATEGORY__PORT (9) gets the same name as NAV_CATEGORY_PORT (7) in every language
			// block.
			case NAV_CATEGORY__PORT:
				localizedCategName = "Porto";
				break;
			case NAV_CATEGORY_LAKE:
				localizedCategName = "Lago";
				break;
			case NAV_CATEGORY_PARK:
				localizedCategName = "Parco";
				break;
			case NAV_CATEGORY_TIDE:
				localizedCategName = "Marea";
				break;
			case NAV_CATEGORY_CURRENT:
				localizedCategName = "Corrente";
				break;
			case NAV_CATEGORY_RESTAURANT:
				localizedCategName = "Ristorante";
				break;
			case NAV_CATEGORY_LIFT:
				localizedCategName = "Lift";
				break;
			case NAV_CATEGORY_ALL:
				localizedCategName = "All";
				break;
			case NAV_CATEGORY_REFUGE_LODGE:
				localizedCategName = "Rifugio";
				break;
			case NAV_CATEGORY_SKI_RESORT:
				localizedCategName = "Resort sciistico";
				break;
			default:
				localizedCategName = "Porto";
				break;
			} 
		} else if(lang.equals(Locale.FRENCH.getLanguage())){
			switch(category){
			case NAV_CATEGORY_MARINA:
				localizedCategName = "Marina";
				break;
			case NAV_CATEGORY_PORT:
				localizedCategName = "Port";
				break;
			case NAV_CATEGORY__PORT:
				localizedCategName = "Port";
				break;
			case NAV_CATEGORY_LAKE:
				localizedCategName = "Lake";
				break;
			case NAV_CATEGORY_PARK:
				localizedCategName = "Park";
				break;
			case NAV_CATEGORY_TIDE:
				localizedCategName = "Mar\u00e9e";
				break;
			case NAV_CATEGORY_CURRENT:
				localizedCategName = "Current";
				break;
			case NAV_CATEGORY_RESTAURANT:
				localizedCategName = "Restaurant";
				break;
			case NAV_CATEGORY_LIFT:
				localizedCategName = "Remonte pente";
				break;
			case NAV_CATEGORY_ALL:
				localizedCategName = "All";
				break;
			case NAV_CATEGORY_REFUGE_LODGE:
				localizedCategName = "Refuge";
				break;
			case NAV_CATEGORY_SKI_RESORT:
				localizedCategName = "Station de ski";
				break;
			} 
		} else if(lang.equals(Locale.GERMAN.getLanguage())){
			switch(category){
			case NAV_CATEGORY_MARINA:
				localizedCategName = "Marina";
				break;
			case NAV_CATEGORY_PORT:
				localizedCategName = "Port";
				break;
			case NAV_CATEGORY__PORT:
				localizedCategName = "Port";
				break;
			case NAV_CATEGORY_LAKE:
				localizedCategName = "Lake";
				break;
			case NAV_CATEGORY_PARK:
				localizedCategName = "Park";
				break;
			case NAV_CATEGORY_TIDE:
				localizedCategName = "Tide";
				break;
			case NAV_CATEGORY_CURRENT:
				localizedCategName = "Current";
				break;
			case NAV_CATEGORY_RESTAURANT:
				localizedCategName = "Restaurant";
				break;
			case NAV_CATEGORY_LIFT:
				localizedCategName = "Skilift";
				break;
			case NAV_CATEGORY_ALL:
				localizedCategName = "All";
				break;
			case NAV_CATEGORY_REFUGE_LODGE:
				localizedCategName = "H\u00fctte";
				break;
			case NAV_CATEGORY_SKI_RESORT:
				localizedCategName = "Skigebiet";
				break;
			} 
		} else if(lang.equals("es")){
			switch(category){
			case NAV_CATEGORY_MARINA:
				localizedCategName = "Marina";
				break;
			case NAV_CATEGORY_PORT:
				localizedCategName = "Port";
				break;
			case NAV_CATEGORY__PORT:
				localizedCategName = "Port";
				break;
			case NAV_CATEGORY_LAKE:
				localizedCategName = "Lake";
				break;
			case NAV_CATEGORY_PARK:
				localizedCategName = "Park";
				break;
			case NAV_CATEGORY_TIDE:
				localizedCategName = "Marea";
				break;
			case NAV_CATEGORY_CURRENT:
				localizedCategName = "Current";
				break;
			case NAV_CATEGORY_RESTAURANT:
				localizedCategName = "Restaurante";
				break;
			case NAV_CATEGORY_LIFT:
				localizedCategName = "Ski Lift";
				break;
			case NAV_CATEGORY_ALL:
				localizedCategName = "All";
				break;
			case NAV_CATEGORY_REFUGE_LODGE:
				localizedCategName = "Refugio";
				break;
			case NAV_CATEGORY_SKI_RESORT:
				localizedCategName = "Estaci\u00f3n de esqu\u00ed";
				break;
			} 
		} else{
			// Every other language, English included, gets the English names.
			switch(category){
			case NAV_CATEGORY_MARINA:
				localizedCategName = "Marina";
				break;
			case NAV_CATEGORY_PORT:
				localizedCategName = "Port";
				break;
			case NAV_CATEGORY__PORT:
				localizedCategName = "Port";
				break;
			case NAV_CATEGORY_LAKE:
				localizedCategName = "Lake";
				break;
			case NAV_CATEGORY_PARK:
				localizedCategName = "Park";
				break;
			case NAV_CATEGORY_TIDE:
				localizedCategName = "Tide";
				break;
			case NAV_CATEGORY_CURRENT:
				localizedCategName = "Current";
				break;
			case NAV_CATEGORY_RESTAURANT:
				localizedCategName = "Restaurant";
				break;
			case NAV_CATEGORY_LIFT:
				localizedCategName = "Lift";
				break;
			case NAV_CATEGORY_ALL:
				localizedCategName = "All";
				break;
			case NAV_CATEGORY_REFUGE_LODGE:
				localizedCategName = "Refuge/Lodge";
				break;
			case NAV_CATEGORY_SKI_RESORT:
				localizedCategName = "Ski Resort";
				break;
			} 
		}
		return localizedCategName;
	}
	
	private static int getLanguageCode(){
		// Maps a language code to 1 through 7; for example "de" gives 4, and any unlisted code
		// gives 1, the same as "en".
		if(USER_LANGUAGE.equals("en"))
			return 1;
		else if(USER_LANGUAGE.equals("it"))
			return 2;
		else if(USER_LANGUAGE.equals("fr"))
			return 3;
		else if(USER_LANGUAGE.equals("de"))
			return 4;
		else if(USER_LANGUAGE.equals("no"))
			return 5;
		else if(USER_LANGUAGE.equals("dl"))
			return 6;
		else if(USER_LANGUAGE.equals("es"))
			return 7;
		
		return 1;
	}

	/**
	 * Tells whether this build's package name is one of the empty single app package names.
	 * @return true if the package name equals an empty single app package name.
	 */
	public static boolean isEmptySingleApp() {
		boolean result;
			result = "it.brinotor.singleAppEuropeHD".equals("it.brinotor.singleAppMarineLakes") || "it.brinotor.singleAppEuropeHD".equals("it.brinotor.singleAppMarineLakesHD");
		return result;
	}
}
