/*
 * Holds the event-name strings for Flurry analytics, grouped by screen or feature in the comments
 * between them. Most are literal compile-time constants, which the Java compiler copies into every
 * class that reads them. The few built with concat are computed at run time when this class
 * initialises. FlurryService reads the product-list and product-tab names from here when it
 * chooses which event to log.
 */
package it.brinotor.flurry;

import it.brinotor.BrinotorApplication;

/**
 * Every member is a static final String, so the class holds no per-instance state.
 */
public class FlurryStrings {

	/**
	 * The leading number and dash are part of the event name itself, not an index that any code
	 * here uses.
	 */
	public static final String FLURRY_TIME_MYINFO = "1 - Time spent in Weather&Tides";
	public static final String FLURRY_TIME_ROUTE = "2 - Time spent in Route";
	public static final String FLURRY_TIME_NEWSSTAND = "3 - Time spent in NewsStand";
	/**
	 * The version suffix is appended once, when this class is first initialised.
	 * BrinotorApplication.getAppConfig() must already return a config then, or class loading
	 * fails. The result looks like "ROUTE_19_CrossHairAccess_Route_V." followed by the version
	 * number. All the ".concat" constants follow this rule.
	 */
	public static final String FLURRY_ROUTE_AND_CROSSHAIR_TOGETHER = "ROUTE_19_CrossHairAccess_Route_V.".concat(BrinotorApplication.getAppConfig().getApplicationVersionNumber());
	//Route Search
	public static final String FLURRY_ROUTE_NEWROUTE = "Route - New Route button pressed";
	/**
	 * Literal values like this one are inlined into calling classes at compile time. After editing
	 * one, every class that uses it must be recompiled to pick up the new text, and reading it
	 * does not trigger this class's initialisation.
	 */
	public static final String FLURRY_ROUTE_SEARCHPRESSED = "Route - Search button pressed";
	/**
	 * The leading space is part of the event name and is sent exactly as written, so any
	 * comparison against it has to include the space.
	 */
	public static final String FLURRY_ROUTE_FIRSTPINDROP = " Route - First pin drop down by tap on map";
	public static final String FLURRY_ROUTE_DIFFI = "Route - Difficult button pressed";
	public static final String FLURRY_ROUTE_MEDIUM = "Route - Medium button pressed";
	public static final String FLURRY_ROUTE_EASY = " Route - Easy button pressed";
	public static final String FLURRY_ROUTE_OTHERLOC = " Route - Other Location button pressed";
	public static final String FLURRY_BUTTONPRESSED_EXIT ="Route - Route button pressed second time to exit";
	public static final String FLURRY_CROSSHAIR_CENTER_PRESSED = "CrossHair - center pressed instead of ?";
	public static final String FLURRY_ROUTE_CURRENTPOSITION = " Route - Current Position button pressed";
	public static final String FLURRY_CROSSHAIR_QUICKINFO_PRESSED = "Quick Info - ? button pressed";		
	public static final String FLURRY_ROUTE_DELETE = "Route - Delete Route button pressed";
	/**
	 * Because this value comes from a method call, it is not a compile-time constant. Callers read
	 * it at run time, and the first such read initialises the class.
	 */
	public static final String FLURRY_AMO_GET = "MapOptions_12_MapOptions_GetAdvancedMapOptions_V.".concat(BrinotorApplication.getAppConfig().getApplicationVersionNumber());
	public static final String FLURRY_AMO_RESET_ALL_DEFAULTS = "AMO_ResetAllDefaults";
	public static final String FLURRY_CROSSHAIR_SHOWN = "CrossHair - CrossHair shown";
	public static final String FLURRY_ROUTE_TIMESPENT = "Route - Time spent routing";
	
	/**
	 * Unlike the literals around it, this value follows the configured version number without any
	 * caller being recompiled.
	 */
	public static final String FLURRY_FIRST_DOWNLOAD_PRESSED = "MAP_20_MainMenu2_DownloadMap_V.".concat(BrinotorApplication.getAppConfig().getApplicationVersionNumber());
	/**
	 * This name and the next share the same description text, so only the "148." and "149."
	 * prefixes tell the two events apart.
	 */
	public static final String FLURRY_ROUTE_NOT_AVAILABLE = "148. Route - route not available";
	public static final String FLURRY_ROUTE_NOT_AVAILABLE_CHANGE = "149. Route - route not available";
	
	public static final String FLURRY_ARCHIVE_PRESSED = "Menu - Archive button pressed";
	public static final String FLURRY_MAP_PRESSED = "Menu - Map button pressed";	
	public static final String FLURRY_SNOW_REPORT_PRESSED = "Menu - Snow Report button pressed";
	/**
	 * If the config lookup throws while the class initialises, the JVM marks FlurryStrings as
	 * failed. Every later read of a run-time field such as this one then raises
	 * NoClassDefFoundError.
	 */
	public static final String FLURRY_CROSSHAIR_QUICKINFO = "ROUTE_10_QuickInfoAccess_TapCrossHair_V.".concat(BrinotorApplication.getAppConfig().getApplicationVersionNumber());
	
	public static final String FLURRY_HELP_PRESSED = "Menu - Help button pressed";

    //Trial	
	public static final String FLURRY_TRIAL_TRY = "TRIAL_Try";

	//Login
	public static final String FLURRY_LOGIN = "Login Log in";
	public static final String FLURRY_LOGIN_FORGOT_PASSWORD = "Login Forgot Password";
	
	//StartPage
	public static final String FLURRY_SA_START_TAPTERMS = "SA start tapTerms";
	public static final String FLURRY_SA_START_TERMS_CLOSE = "SA start Terms Close";
	
	//Terms
	public static final String FLURRY_SA_TERMS_EULA = "SA Terms EULA";
	public static final String FLURRY_SA_TERMS_BRINOTOR = "SA Terms Brinotor";
	public static final String FLURRY_SA_TERMS_WARNING = "SA Terms Warning";
	
	//First page
	public static final String FLURRY_TUTORIAL_CLOSEPAGE = "SA tutorial closefirstpage";
	public static final String FLURRY_TUTORIAL_GETCHART= "SA tutorial getchart";
	public static final String FLURRY_TUTORIAL_GETCHARTLATER = "SA tutorial getchartlater";
	
	//Invitation
	public static final String FLURRY_SA_INVITATION_GETACHART = "SA invitation getachart";
	public static final String FLURRY_SA_INVITATION_CLOSE = "SA invitation close";
	
	//Product List
	public static final String FLURRY_SA_PRODUCTLIST_CHARTS = "SA productlist charts";
	/**
	 * HORIZONTAL.getFlurryEvent maps "CHART" to the name above and "UPGRADE" to this one.
	 */
	public static final String FLURRY_SA_PRODUCTLIST_UPGRADES = "SA productlist upgrades";
	
	//Product List Vertical
	public static final String FLURRY_SA_PRODUCTLIST_VERTICALCHARTS = "SA productlist verticalcharts";
	/**
	 * VERTICAL.getFlurryEvent maps "CHART" and "UPGRADE" to these two vertical names.
	 */
	public static final String FLURRY_SA_PRODUCTLIST_VERTICALUPGRADES = "SA productlist verticalupgrades";
	
    //See All	
	public static final String FLURRY_SA_PRODUCTLIST_SEEALLCHARTS = "SA productlist seeallcharts";	
	public static final String FLURRY_SA_PRODUCTLIST_SEEALLUPGRADES = "SA productlist seeallupgrades";	
	
	//New Tab
	public static final String FLURRY_SA_PRODUCT_SHOP = "SA product shop";
	/**
	 * getAppFlurryEvent returns this value when alwaysLogged is true and FLURRY_SA_PRODUCT_SHOP
	 * when it is false.
	 */
	public static final String FLURRY_SA_PRODUCT_APP = "SA product app";
	
	//Product Details
	public static final String FLURRY_SA_PRODUCTDETAIL_GETCHARTS = "SA productdetail getcharts";
	
	//UGC
	public static final String FLURRY_SA_UGC_GETACHART = "SA ugc getachart";
	
	//Menu Access --> "Get Brinotor Plus"
	public static final String FLURRY_MENUACCESS_GET_NAVIONICSPLUS = "Menu Access Get Brinotor Plus";
	
	//Upgrades & Apps --> BrinotorPlus
	public static final String FLURRY_NAVPLUS_UPGRADES_AND_APPS_NAVIONICSPLUS = "Upgrades And Apps Brinotor Plus";
	
	//Product Details
	public static final String FLURRY_PRODUCTDETAILS_PRICE = "Product Details Price";
	
	public static final String FLURRY_CHART_SELECTOR = "CartoSelector";
		
	//Offline map
	public static final String FLURRY_NAVPLUS_ALREADYDOWNLOADED_LEARMORE = "Nav+ Already Downloaded Learn More";
	public static final String FLURRY_NAVPLUS_ALREADYDOWNLOADED_NOTHANKS = "Nav+ Already Downloaded No Thanks";
	
	//Upgrade all maps from archive
	public static final String FLURRY_NAVPLUS_UPDATE_ALL_MAPS_OK = "Nav+ Update All Ok";
	/**
	 * The Ok/Cancel pair here and the Later/Update/Update All names below are distinct strings, so
	 * the two dialogs produce separate events.
	 */
	public static final String FLURRY_NAVPLUS_UPDATE_ALL_MAPS_CANCEL ="Nav+ Update All Cancel";

	//Update all: alert dialog with 3 options
	public static final String FLURRY_NAVPLUS_UPDATE_ALL_MAPS_LATER = "Nav+ Update All Later";
	public static final String FLURRY_NAVPLUS_UPDATE_ALL_MAPS_UPDATE ="Nav+ Update All Update";
	/**
	 * This name is also a prefix of the Later and Update names above. A match on it must therefore
	 * compare the whole string, not just its start.
	 */
	public static final String FLURRY_NAVPLUS_UPDATE_ALL_MAPS = "Nav+ Update All";
	
	//Nav+ Unlocked Alert
	public static final String FLURRY_NAVPLUS_UNLOCKED_ALERT_UPDATE_ALL = "Nav+ Unlocked Alert Update All";
	public static final String FLURRY_NAVPLUS_UNLOCKED_ALERT_SELECT_AREA = "Nav+ Unlocked Alert Select Area";

	//SONARCHARTS
	public static final String FLURRY_NAVPLUS_SONARCHARTS_ON = "Nav+ Sonar Charts On";
	public static final String FLURRY_NAVPLUS_SONARCHARTS_OFF = "Nav+ Sonar Charts Off";
	public static final String FLURRY_NAVPLUS_SONARCHARTS_PURCHASE = "Nav+ Sonar Charts Invitation Purchase";
	
	//Menu Access --> Home
	public static final String FLURRY_HOME_CAMERA_BUTTON_PRESSED = "Home Screen - camera button pressed";
	public static final String FLURRY_HOME_GPS_BUTTON_PRESSED = "Home Screen - gps button pressed";
	public static final String FLURRY_HOME_TRACK_BUTTON_PRESSED = "Home Screen - track button pressed";
	public static final String FLURRY_HOME_DISTANCE_BUTTON_PRESSED = "Home Screen - distance button pressed";
	/**
	 * Uses the numbered "152." style of the Route names even though it sits among the Home Screen
	 * names.
	 */
	public static final String FLURRY_ROUTE_DISTANCE_ON_SCREEN = "152. Route - distance balloon on the screen";
	public static final String FLURRY_HOME_ROUTE_BUTTON_PRESSED = "Home Screen - route button pressed";
	public static final String FLURRY_HOME_SEARCH_BUTTON_PRESSED = "Home Screen - search button pressed";
	public static final String FLURRY_HOME_CURRENT_ROUTE_EDIT = "Home Screen - Edit Current Route Button pressed";
	public static final String FLURRY_HOME_TRACK_STOPSAVE = "Home Screen - Stop&Save Track button pressed";
	public static final String FLURRY_HOME_TRACK_STOPDELETE = "Home Screen - Stop&Delete button pressed";
	public static final String FLURRY_HOME_NEWROUTE ="Home Screen - New Route Button pressed";
	
	//Marker and Refuge 
	public static final String FLURRY_MARKER_SEARCH = "Route Search - Marker category pressed";
	public static final String FLURRY_ROUTE_REFUGECATEGORY = "Route Search - Refuge category pressed";
	public static final String FLURRY_LIFTCATEGORY = "Route Search - Lift category pressed";
	public static final String FLURRY_MARKER_SEL = "Route Search - Marker item selected";
	public static final String FLURRY_ROUTE_REFUGESEL = "Route Search - Refuge item selected";
	public static final String FLURRY_ROUTE_LIFTSELEC = "Route Search - Lift item selected";
	public static final String FLURRY_ROUTE_LIFTBALLON = "Route Search - Lift select balloon pressed";

	
	//Playback
	public static final String PLAYBACK_BACK_PRESSED = "61. Playback - Back button pressed";
	/**
	 * Only the first six playback names carry a numeric prefix, 61 to 66; the last three are plain
	 * text.
	 */
	public static final String PLAYBACK_TIMESPENT_PRESSED = "62. Playback - Time spent using playback";
	public static final String PLAYBACK_PLUS_PRESSED = "63. Playback - Plus button pressed";
	public static final String PLAYBACK_MINUS_PRESSED = "64. Playback - Minus button pressed";
	public static final String PLAYBACK_PAN_PRESSED = "65. Playback - Pan on the map";
	public static final String PLAYBACK_TRACKNAME_PRESSED = "66. Playback - Track name edited";
	public static final String PLAYBACK_CURSOR_PRESSED = "Playback - Cursor dragged";
	/**
	 * Like some Route names, this one starts with a space that is part of the event name sent.
	 */
	public static final String PLAYBACK_ALTITUDE_PRESSED = " Playback - Altitude button pressed";
	public static final String PLAYBACK_SPEED_PRESSED = "Playback - Speed button pressed";

}
