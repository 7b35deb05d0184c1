/*
 * Wraps a native chart and navigation engine reached through JNI, holding the pixel buffer it
 * draws into, chart-id tables, a lazily built router and search module, and a tile manager. Calls
 * that touch the engine's drawing context are serialized by drawSemaphore, search calls by the
 * mSemSearch monitor, and UGC calls by the mSemUgc monitor. A single manager is built through
 * Config.getNavManager from that Config's values. InitNav must run before drawing or map
 * selection: it picks the language, allocates the buffer, initializes the engine, then creates the
 * search module, UGC state and tile manager. isInitialized reports when that sequence has
 * finished.
 */
package it.brinotor.nativelib;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMapView;
import it.brinotor.target.TargetCostants;
import it.brinotor.utils.Mutex;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Locale;

import galberio.NavGeoPoint;
import galberio.navinterface.NavContext;
import galberio.navinterface.NavRouter;
import galberio.navinterface.NavTile;
import galberio.navnetwork.NavTileManager;

public class NavManager {
	
	private volatile static NavManager instance;
	/**
	 * Source of bitmap size, storage paths, chart keys, application names and region codes read
	 * during InitNav and getNavRouter.
	 */
	private Config mConfig;
	public final static String TAG = "NAVMANAGER";
	private final int EXTENSION_LENGHT = 4;
	/**
	 * Four bytes per pixel, so the draw buffer holds side*side*4 bytes; for side 512 that is
	 * 1,048,576 bytes.
	 */
	private final int BYTE_FOR_PIXEL = 4;

	private static int n_width;
	private static int n_height;
	private static String[] keys;
	/**
	 * Static direct buffer created in InitNav and handed to native initNav; while it is null,
	 * isInitialized returns false and getMapBuffer returns null.
	 */
	private static ByteBuffer mapBuffer;
	/**
	 * Maps a chart path to the id returned by native addChart, so the chart can later be removed
	 * by id; keys include the ".nv2" extension when added through navAddChart.
	 */
	private HashMap<String, Integer> mapHash;
	/**
	 * Same mapping for the search index, holding ids returned by addChartToSearch and used by
	 * removeChartFromSearch.
	 */
	private HashMap<String, Integer> searchmapHash;
	private NavRouter nr;
	private NavTileManager mTileManager;
	private SearchModule mSearch;
	/**
	 * Set to true only at the end of InitNav, after the tile manager is configured.
	 */
	private boolean initialized;
	
	public static final int fullSearch = 0;
	public static final int localSearch = 1;
	
	public static final String paramKey_EasyView = "easyView";
	public static final String paramKey_DepthUnit = "depthUnit";
	public static final String paramKey_ShallowDepthLimit = "shallowDepthLimit";
	public static final String paramKey_ColouredSeabedArea = "colouredSeabedArea";
	public static final String paramKey_PoolWaterLevel = "poolWaterLevel";
	public static final String paramKey_AdvancedOverlayAllowed = "advancedOverlayAllowed";
	public static final String paramKey_DepthStrip = "depthStrip";
	public static final String paramKey_ContoursDepth = "contoursDepth";
	public static final String paramKey_SafetyDepth = "safetyDepth";
	public static final String paramKey_S57Mode = "s57Mode";
	public static final String paramKey_FishingMode = "fishingMode";
	public static final String paramKey_UgdMode = "ugdMode";
	
	/**
	 * Guards the engine's drawing context; every acquire here is paired with a release in a
	 * finally block.
	 */
	public final static Mutex drawSemaphore = new Mutex("draw");
	/**
	 * Monitor shared by all search wrappers, so one search's results are not replaced while
	 * another thread reads them by index.
	 */
	public final static Object mSemSearch = new Object();
	/**
	 * Static monitor, so static and instance UGC wrappers all contend for the same lock.
	 */
	public final static Object mSemUgc = new Object();
	
	/**
	 * Only reachable through Config.getNavManager; both chart tables start empty and the manager
	 * counts as uninitialized until InitNav completes.
	 */
	private NavManager(Config config) {
		mConfig = config;
		mapHash = new HashMap<String, Integer>();
		searchmapHash = new HashMap<String, Integer>();
		initialized = false;
	}

	public static native Bitmap DrawPanPho(String path);
	public static native int [] PanPhoInfos(String path);
	public static native void installPanPho(String path);
	public static native void stopDrawing();
	
	/**
	 * Synchronized on the instance although the returned field is static.
	 */
	public synchronized ByteBuffer getMapBuffer() {
		return mapBuffer;
	}
	private native void updateUgcTile(String url);

	/**
	 * Language is the device language upper-cased; only IT, FR, DE and ES are kept, anything else
	 * becomes EN, e.g. a "pt" locale yields "PT" and falls back to "EN".
	 */
	public void InitNav() {
		Log.d(TAG,"InitNav");
		Locale locale = Locale.getDefault();
		String lan = locale.getLanguage().toUpperCase(locale);
		if (	lan.equals("IT") ||
				lan.equals("FR") ||
				lan.equals("DE") ||
				lan.equals("ES") )
			setLanguage(lan);
		else
			setLanguage("EN");
		// One value serves as both width and height, so the rendered bitmap is square.
		int side = mConfig.getBitmapSize();
		try {
			drawSemaphore.acquire();
			// A direct buffer is used because the native engine writes pixels into it; it is
			// allocated while holding the draw lock, right before initNav receives it.
			mapBuffer = ByteBuffer.allocateDirect(side * side * BYTE_FOR_PIXEL);
			// Arguments are width, height, buffer, chart keys, storage root, application name, 0
			// for the panoramic-photo megabyte limit, the map scale factor and right
			// justification.
			initNav(	side,
						side, 
						mapBuffer,
						mConfig.getChartsKey(),
						mConfig.getExternalStorage(),
						mConfig.getApplicationName(),
						0,
						BrinotorApplication.SCALE_MAP_FACTOR,
						true);
		} catch (InterruptedException e) {
			Log.e(TAG, "Error locking the context");
		} finally {
			drawSemaphore.release();
		}
		// Run after initNav, so the search module and the tile manager below are built from
		// contexts fetched from the already initialized engine.
		getSearchObject();
		activateUGC(mConfig.enableUgcAtStartUp());
		NavTile.setFlushCoverageDB(false);
		mTileManager = new NavTileManager(getDrawNavContext(),side,side);

		// All three entries hold the same base URL; the array is passed as a whole to Configure.
		String PROD_URL = TargetCostants.BASE_URL;
		String DEMO_URL = TargetCostants.BASE_URL;
		String DEV_URL = TargetCostants.BASE_URL;
		String[] addresses = {	PROD_URL,
								DEMO_URL,
								DEV_URL };
		
		mTileManager.Configure(	mConfig.getServerApplicationName(),
								mConfig.getApplicationVersion(),
								Locale.getDefault().getLanguage(),
								mConfig.getTilesPath(),
								addresses,
								mConfig.getRegionCodes(), NavTileManager.userType.BASIC_USER, true,"");
		
		initialized = true;
		Log.d(TAG,"InitNav - finished");
	}

	/**
	 * A null path is ignored; a path already present has its id replaced.
	 */
	public void addChartIdInHashMap(int id, String path) {
		if (path != null) {
			mapHash.put(path, Integer.valueOf(id));
		}
	}
	
	public void addChartIdInHashSearchMap(int id, String path) {
		if (path != null) {
			searchmapHash.put(path, Integer.valueOf(id));
		}
	}
	
	
	public NavTileManager getTileManager() {
		return mTileManager;
	}

	/**
	 * Creates the router lazily on first use under <external storage>/Brinotor/<application
	 * name>/ and returns the same instance afterwards. The method is not synchronized.
	 */
	public NavRouter getNavRouter() {
		NavRouter nr_tmp; 
		if (nr != null) {
			nr_tmp = nr;
		}
		else {
			// For storage "/sdcard" and application "Ski" the root becomes
			// "/sdcard/Brinotor/Ski/".
			final String rootpaths = mConfig.getExternalStorage() + "/Brinotor/" + mConfig.getApplicationName() + "/";
			nr = new NavRouter(rootpaths);
			nr_tmp = nr;
		}
		return nr_tmp;
	}

	public NavTile getNavTile() {
		return null;
	}
	
	/* Lazily creates the search module on first use */
	public synchronized SearchModule getSearchObject() {
		if (mSearch == null) 
			mSearch = new SearchModule(getSearchNavContext());
		return mSearch; 
	}
	
	/**
	 * Drops the cached module, so the next getSearchObject builds a new one from a freshly fetched
	 * search context.
	 */
	public void freeSearchObject() {
		mSearch = null;
	}
	
	/**
	 * Forwards straight to the native setter without taking any lock.
	 */
	public void setDateTime(final int Year,
			final int Month,
			final int Day,
			final int Hour,
			final int Minute,
			final int Second,
			final int MilliSecond) {
		SetDateTime( Year, Month, Day, Hour, Minute, Second, MilliSecond);
	}

	/**
	 * Loads tiles for the bounding box through the tile manager, then selects the same area in the
	 * engine, both inside the draw lock; the return value is 0 on every path.
	 */
	public int selectMapArea(int l_west,
							 int l_south,
							 int l_east,
							 int l_north) {
		try {
			drawSemaphore.acquire();
			mTileManager.loadTiles(new NavGeoPoint(l_west, l_south), new NavGeoPoint(l_east, l_north));
			selectMap(	l_west, 
						l_south, 
						l_east, 
						l_north);
		} catch (InterruptedException e) {
			Log.e(TAG, "Error locking the context");
			return 0;
		} finally {
			drawSemaphore.release();
		}
		return 0;
	}
	/**
	 * Log helpers that tag entry and exit with the current thread; loggerOut prints an elapsed
	 * time the caller measured.
	 */
	static public void loggerIn(String operation) {
		Log.i(TAG,"SYNC ----------------------------------------------------\n");
		Log.i(TAG,"SYNC in " + operation + " currentThread: " + Thread.currentThread());
	}
	static public void loggerOut(String operation, long elipsed) {
		Log.i(TAG,"SYNC out " + operation + " currentThread: " + Thread.currentThread() + " elipsed time since in " + elipsed);
		Log.i(TAG,"SYNC ----------------------------------------------------\n");
	}

	/**
	 * Returns the native draw result, or -1 when waiting for the draw lock is interrupted.
	 */
	public int drawMap(final Buffer byteBuffer, final boolean daynight, final boolean updateUgc) {
		int result = -1;
		try {
			drawSemaphore.acquire();
			result = draw( byteBuffer, daynight, updateUgc);
		} catch (InterruptedException e) {
			Log.e(TAG, "Error locking the context");
		} finally {
			drawSemaphore.release();
		}
		return result;
		
	}

	/**
	 * Converts the draw status for the native call: DRAWING_TC gives 2, DRAWING_POINTS gives 1,
	 * and any other value gives 0.
	 */
	private int fromDrawStatuTypeEnumToIntForJNI(NMapView.DrawStatusType status) {
		int statusValue = 0;
		switch (status) {
			case DRAWING_TC:{
				statusValue = 2;
				break;
			}
			case DRAWING_POINTS:{
				statusValue = 1;
				break;
			}
			default:{
				statusValue = 0;
				break;
			}
		}
		return statusValue;
	}
	
	/**
	 * Same locking and -1 fallback as drawMap, but passes the draw status converted to its integer
	 * code.
	 */
	public int newDrawMap(final Buffer byteBuffer, final NMapView.DrawStatusType status, final boolean daynight, final boolean updateUgc) {
		int result = -1;
		try {
			drawSemaphore.acquire();
			result = NewDraw(	byteBuffer,
								fromDrawStatuTypeEnumToIntForJNI(status),
								daynight,
								updateUgc);
		} catch (InterruptedException e) {
			Log.e(TAG, "Error locking the context");
		} finally {
			drawSemaphore.release();
		}
		return result;
	}
	
	/**
	 * Identical to newDrawMap except that it calls the NewDraw2 entry point.
	 */
	public int newDrawMap2(final Buffer byteBuffer, final NMapView.DrawStatusType status, final boolean daynight, final boolean updateUgc) {
		int result = -1;
		try {
			drawSemaphore.acquire();
			result = NewDraw2(	byteBuffer,
								fromDrawStatuTypeEnumToIntForJNI(status),
								daynight,
								updateUgc);
		} catch (InterruptedException e) {
			Log.e(TAG, "Error locking the context");
		} finally {
			drawSemaphore.release();
		}
		return result;
	}

	
	/**
	 * Language change taken under the draw lock so it does not run concurrently with a draw.
	 */
	public void syncSetLanguage(String lang) {
		try {
			drawSemaphore.acquire();
			setLanguage(lang);
		} catch (InterruptedException e) {
			Log.e(TAG, "Error locking the context");
		} finally {
			drawSemaphore.release();
		}
	}
	
	/**
	 * Returns null when waiting for the draw lock is interrupted.
	 */
	public String syncQuickInfoforliftandtrails(	int type,
													final int l_x,
													final int l_y) {
		String quickInfo = null;
		try {
			drawSemaphore.acquire();
			quickInfo = quickInfoforliftandtrails( type, l_x, l_y); 
		} catch (InterruptedException e) {
			Log.e(TAG, "Error locking the context");
		} finally {
			drawSemaphore.release();
		}
		return quickInfo;
	}

	
	private native String quickInfoforliftandtrails(int type, final int l_x, final int l_y );
	private native String getPointsForTrailOrLift(String mobj, int catID, int type, int ID);
	
	/**
	 * The visible area's west and south go in as the minimum corner and east and north as the
	 * maximum, followed by the touch point and radius; null is returned on interruption.
	 */
	public String syncQuickInfo (	final MapInfos mapInf,
									final int screenX,
									final int screenY,
									final int radius) {
		String quickInfo = null;
		try {
			drawSemaphore.acquire();
			quickInfo = quickInfo(	mapInf.getWest(),
									mapInf.getSouth(),
									mapInf.getEast(),
									mapInf.getNorth(),
									screenX,
									screenY,
									radius);
		} catch (InterruptedException e) {
			Log.e(TAG, "Error locking the context");
		} finally {
			drawSemaphore.release();
		}
		return quickInfo;
	}

	/**
	 * Calls the static native conversion directly, without taking any lock.
	 */
	public static int[] syncLatLongToMm(double l_lat, double l_lon) {
		int[] pos = null;
		pos = latLongToMm(l_lat,
						  l_lon);
		return pos;
	}
	
	public static float syncGetDistance(int x1, int y1, int x2, int y2){
		float fDistance = -1;
		fDistance = getDistance(	 x1,
									 y1,
									 x2,
									 y2);
		return fDistance;
	}
	
	public static float syncGetBearing(int x1, int y1, int x2, int y2) {
		float fAngle = -1;
		fAngle = getBearing(	 x1,
									 y1,
									 x2,
									 y2);
		return fAngle;
	}
	
	/**
	 * Serialized on the UGC monitor, not on the draw lock.
	 */
	public String syncGetDetailedInfoForUrl(	String url,
												String href,
												int x,
												int y,
												boolean isUgcSelected){
		synchronized (mSemUgc) {
		String ret = getDetailedInfoForUrl(url,href,x,y, isUgcSelected);
		return ret;
		}
	}
	
	
	private native String getDetailedInfoForUrl(	String url,
													String href,
													int x,
													int y,
													boolean ugcSelect);

	/**
	 * Element 0 of the native result is used as x and element 1 as y.
	 */
	public static Point latLongToMm(Location loc){
		final int []mmCoords = latLongToMm(loc.getLatitude(), loc.getLongitude());
		return new Point(	mmCoords[0],
							mmCoords[1]);
	}
	
	/**
	 * Writes into the caller's Point instead of allocating a new one.
	 */
	public static void latLongToMm(Location loc, Point pxyDest){
		final int []mmCoords = latLongToMm(loc.getLatitude(), loc.getLongitude());
		pxyDest.x = mmCoords[0];
		pxyDest.y = mmCoords[1];
	}
	
	/**
	 * Element 0 of the native result becomes latitude and element 1 longitude; the provider string
	 * only labels the Location.
	 */
	public static Location mMtoLatLong(Point pMm){
		double []LatLong = mMtoLatLong(pMm.x, pMm.y);
		Location mLoc = new Location("Coversion from mm");
		mLoc.setLatitude(LatLong[0]);
		mLoc.setLongitude(LatLong[1]);
		return mLoc;
	}
	
	public int syncSearch(String str, int localSearch){
		synchronized (mSemSearch) {
			return search(str, localSearch);
		}
	}
	
	public String syncGetSearchNameAtIndex( int index){
		synchronized (mSemSearch) {
			return getSearchNameAtIndex(index);
		}
	}
	
	/**
	 * The search monitor is held for the whole method; the result count is obtained under the draw
	 * lock, and names are then read at indexes 0..n-1 while still in the monitor, e.g. a count of
	 * 3 yields names at 0, 1 and 2. Returns null when the count is 0 or less or the lock wait is
	 * interrupted.
	 */
	public String[] searchInCategoryAround(String catKey, String password, int radius, int x, int y) {
		int numResult = 0;
		String [] searchResults = null;
		synchronized (mSemSearch) {
			try {
				drawSemaphore.acquire();
				numResult = searchInCategoryAt(catKey, password, radius, x, y, true);  // ritorna il totale dei risultati
			} catch (InterruptedException e) {
				Log.e(TAG, "Error locking the context");
			} finally {
				drawSemaphore.release();
			}
			if (numResult > 0) {
				searchResults = new String[numResult];
				for (int i = 0; i < numResult; i++) {
					searchResults[i] =  getSearchNameAtIndex(i);	
				}
			}
			return searchResults;
		}
	}
	
	public String syncGetCategory(){
		synchronized (mSemSearch) {
					String r = getCategory();
		return r;
		}
	}
	
	/**
	 * Passes true as the native method's final flag, like searchInCategoryAround.
	 */
	public int syncSearchInCategoryAt(String key, String catKey, int getEntries, int p1, int p2){
		synchronized (mSemSearch) {
					int r = searchInCategoryAt(key, catKey, getEntries, p1, p2, true);
				return r;	
		}
	}
	
	public int syncSearchInCategoryFrom(String key, String catKey, int getEntries){
		synchronized (mSemSearch) {
			int r= searchInCategoryFrom(key, catKey, getEntries, true);

        return r;
		}
	}
	
	/**
	 * All UGC wrappers below hold mSemUgc only for the single native call they forward.
	 */
	public void syncActivateUgc(boolean flag) {
		synchronized (mSemUgc) {
				activateUGC(flag);
		}
	}
	
	public void syncUpdateUgcTile( String path) {
		synchronized (mSemUgc) {
			Log.i("UGC","syncUpdateUgcTile " + Thread.currentThread());
			updateUgcTile(path);
		}	
	}
	public void syncAddUGCitem (String absolutePosition,
								String ugcData) {
		synchronized (mSemUgc) {
			addUGCitem(absolutePosition, ugcData);
		}
	}
	
	public static String syncUgcGetMetainfoForURL(String href) {
		synchronized (mSemUgc) {
			return ugcGetMetainfoForURL(href);
		}
	}
	
	public static String syncUgcGetEmptyInfos(int categoryId, int id) {
		synchronized (mSemUgc) {
		return ugcGetEmptyInfos(categoryId,id);
		}
	}
	public static Object[] syncUgcGetEmptyInfos2(int categoryId, int id) {
		synchronized (mSemUgc) {
			return 	ugcGetEmptyInfos2(categoryId,id);
		}
	}
	public static Object[] syncUgcGetInfosForURL2(String url) {
	
		synchronized (mSemUgc) {
			return ugcGetInfosForURL2(url);
		}
	}
	public static String syncUgcGetInfosForURL(String url) {
			synchronized (mSemUgc) {
			return ugcGetInfosForURL(url);
		}
	}
	
	public static void syncUgcMove(int categoryId, int id, String url, String ugcData) {
		synchronized (mSemUgc) {
			ugcMove(categoryId,id, url, ugcData);
		}
	}
	
	public static void syncUgcDelete(String url, String ugcData) {
		synchronized (mSemUgc) {
			ugcDelete(url,ugcData);
		}
	}
	
	public static void syncUgcUndelete(String url, String ugcData) {
		synchronized (mSemUgc) {
			ugcUndelete(url, ugcData);
		}
			
	}
	
	public static void syncUgcUpdateInfos(String url, int catId, int selId, String md, String ugcData) {
		synchronized (mSemUgc) {
			ugcUpdateInfos(url,catId,selId,md,ugcData);
		}
	}
	
	public static void syncUgcReportAbuse(String url, String info) {
		synchronized (mSemUgc) {
		ugcReportAbuse(url,info);
		}
	}
	
	/** sync per search **/
	public int syncSearchInCategoryByName(String str1, String str2, int local, String str3) {
		synchronized (mSemSearch) {
			return searchInCategoryByName( str1, str2, local, str3);
		}
	}
	
	/**
	 * The name is normalized to end in ".nv2", e.g. "alps" becomes "alps.nv2". An already
	 * registered chart is first removed from drawing and search, so adding it again replaces its
	 * ids rather than leaving stale ones.
	 */
	public void navAddChart(String chartName) {
		try {
			if (!chartName.endsWith(".nv2"))
				chartName += ".nv2";
			drawSemaphore.acquire();
			Integer IdTmp = mapHash.get(chartName);
			if (IdTmp != null) {
				mapHash.remove(chartName);
				this.removeChart(IdTmp.intValue());
			}
			IdTmp = searchmapHash.get(chartName);
			if (IdTmp != null) {
				searchmapHash.remove(chartName);
				this.removeChartFromSearch(IdTmp.intValue());
			}
			
			// Search is added before drawing; if the search call throws, the draw add and both
			// table updates are skipped.
			int idSearch = addChartToSearch(chartName);
			searchmapHash.put(chartName,idSearch);
			int idDraw = addChart(chartName);
			mapHash.put(chartName,idDraw);
			
  		} catch (Exception e) {
  			// failures while adding the chart are ignored
  		} finally {
			drawSemaphore.release();
		}
	}
	
	
 	/**
 	 * The ".nv2" extension is appended as in navAddChart. A name with no "/" that is not
 	 * registered as given is taken as relative and prefixed with the basemap path, so keys match
 	 * those stored by navAddChart for basemap charts.
 	 */
 	public void navRemoveChart(String chartName) {
 		if (!chartName.endsWith(".nv2"))
 			chartName += ".nv2";
 		// Example: "alps" becomes "alps.nv2", splits into one part, and if neither table has it
 		// becomes basemap + "alps.nv2"; "dir/alps.nv2" has two parts and is kept as given.
 		String[] parts = chartName.split("/");
 		if (parts.length <= 1 && !mapHash.containsKey(chartName) && !searchmapHash.containsKey(chartName))
 			chartName = ApplicationCommonPaths.basemap + chartName;
 		try {
 			drawSemaphore.acquire();
			// Each table is checked and cleared independently, so a chart registered in only one
			// of them is still removed from that one.
			Integer currentIdx = mapHash.get(chartName);
			if ( currentIdx != null) {
				mapHash.remove(chartName);
				this.removeChart(currentIdx.intValue());
			}
			currentIdx = searchmapHash.get(chartName);			
			if (currentIdx != null) {
				searchmapHash.remove(chartName);
				removeChartFromSearch(currentIdx);
			}
  		} catch (Exception e) {
  			// failures while removing the chart are ignored
  		} finally {
			drawSemaphore.release();
		}
 	}

	/**
	 * Any exception, including an interrupted lock wait, yields null.
	 */
	public String syncgetPointsForTrailOrLift(String str, int type, int val, int fp){
		String st = null;
		try{
			drawSemaphore.acquire();
			st = getPointsForTrailOrLift(str, type, val, fp);
		} catch (Exception e) {
			st = null;
		}finally {
			drawSemaphore.release();
		}
		return st;
	}
	
	/**
	 * True only when the buffer and tile manager exist and InitNav has set the flag.
	 */
	public synchronized boolean isInitialized() {
		if ((mapBuffer ==null) || (mTileManager==null)) 
			return false; 
		return initialized;
	}
	
	/**
	 * Callers subclass this to supply configuration. The manager is kept in a static field, so the
	 * first Config to call getNavManager builds it and later calls from any Config return that
	 * same manager.
	 */
	public abstract static  class Config {
		private static NavManager mManager = null;
		
		public final NavManager getNavManager() {
			if (mManager == null)
				mManager = new NavManager(this);
			return mManager;
		}
		abstract public String getApplicationVersion();
		abstract public String getApplicationVersionNumber();
		abstract public String getBaseURL();
		abstract public String getServerApplicationName();
		abstract public String getApplicationName();
		
		abstract public int getBitmapSize();
		abstract public String getTilesPath();
		abstract public String skiChartsPath();
	
		abstract public int getScreenSize();
		abstract public String getToken();
		abstract public String getDeviceID();
		abstract public int[] getRegionCodes();
		abstract public String getExternalStorage();
		public abstract boolean enableUgcAtStartUp();
		public abstract String[] getChartsKey();
		
	}
	/**
	 * setParameterValueForKey
	 * @param inputObject		the object containing with the value of the param
	 * @param key				the string key for hash table
	 * @return					TRUE = OK    FALSE on ERROR
	 */
	public native boolean setParameterValueForKey(Object inputObject, String key);
	
	public native Object getParameterValueForKey (String key);
	
	
	/**
	 * getSearchNavContext 
	 * @return		the context to use for a search
	 */
	public native NavContext getSearchNavContext();
	
	/**
	 * getDrawNavContext 
	 * @return		the context to use for the display
	 */
	public native NavContext getDrawNavContext();
	private native void activateUGC(boolean flag);
	public native void getCategoriesList();
	
	/**
	 * return the icon to be displayed for the corrisponding OID
	 */
	public native Bitmap getIconForItem(int oid);
	private native int  addChart(String chartName);
	private native int  addChartToSearch(String chartName);
	private native boolean removeChart(int chartId);
	private native boolean removeChartFromSearch(int chartId);
	private native void SetDateTime(  final int Year,
									  final int Month,
									  final int Day,
									  final int Hour,
									  final int Minute,
									  final int Second,
									  final int MilliSecond);
	private native int NewDraw( final Buffer byteBuffer,
										final int statusDraw,
										final boolean daynight,
										final boolean updateUgc);
	private native int NewDraw2( final Buffer byteBuffer,
			final int statusDraw,
			final boolean daynight,
			final boolean updateUgc);
		
	private native int draw( final Buffer byteBuffer,
							 final boolean daynight,
							 final boolean updateUgc);
	public static native String getGeoCoreVersion();
    /**
     * InitNav passes side for both dimensions, the direct buffer, the chart keys, the storage
     * root, the application name, 0, the scale factor and true.
     */
    private native int initNav(  final int width,
			  final int height,
			  final Buffer byteBuffer,
			  String[] keys,
			  final String rootPaths,
			  final String rootName,
			  final int max_panphotos_megabytes,
			  final int scale_factor,
			  boolean rightJustified );

	private native int selectMap( final int west,
								  final int south,
								  final int east,
								  final int north);	
	/**
	 * Returns a two-element array read by callers as x then y.
	 */
	private static native int [] latLongToMm(final double latitude,
							  				final double longitude);

	public native float[]getContoursDepthArrayWithDepthUnit(int units);
	
	public native float[]getSafetyDepthArrayWithDepthUnit(int units);
 	
	public native void setRegionFilterSubSet(int code);

	private native String quickInfo( final int minX,
									 final int minY,
									 final int maxX,
									 final int maxY,
									 final int l_x,
									 final int l_y,
									 final int radius);
	private native void setLanguage(final String langCode);	
	private static native float getDistance( int x1, int y1, int x2, int y2);
	
	private static native float getBearing( int x1, int y1, int x2, int y2);

    private native void addUGCitem(String sText, String catID);

 	private native String getSearchNameAtIndex( int index);
    
    private native String getCategory();
 	
	/**
	 * Returns a two-element array read by callers as latitude then longitude.
	 */
	private static native double [] mMtoLatLong( int x, int y);

	public static native int getTrailDifficulty(String href);
	
	private native int searchInCategoryAt(String key, String catKey, int getEntries, int p1, int p2, boolean b);
		
	private native int searchInCategoryFrom(String key, String catKey, int getEntries, boolean b);
	
 	private native int searchInCategoryByName(String key, String catKey, int getEntries, String name);
	
	private native int search(String str, int type);

	private static native String ugcGetMetainfoForURL(String href);

	private static native String ugcGetEmptyInfos(int categoryId, int id);

	private static native Object[] ugcGetEmptyInfos2(int categoryId, int id);

	private static native Object[] ugcGetInfosForURL2(String url);

	private static native String ugcGetInfosForURL(String url);

    public static native int ugcGetCategoryIdForURL(String url);

	
	public native int ugcStatus(String url);

	private static native void ugcMove(int categoryId, int id, String url, String ugcData);
	
	public static native void ugcDelete(String url, String ugcData);
	
	private static native void ugcUndelete(String url, String ugcData);
	
	public static native void ugcUpdateInfos(String url, int catId, int selId, String md, String ugcData);

	private static native void ugcReportAbuse(String url, String info);

	public static final class BrinotorMode {
		public static final int mode_marine = 0;
		public static final int mode_ski_eu = 1;
		public static final int mode_ski_us = 2;
	}
}
