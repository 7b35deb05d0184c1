/*
 * Drives a native tile downloader and installer and tracks a coarse Status for it. The constructor
 * registers proxyListener with the native side, and native progress, status, install and error
 * callbacks pass through it. There, some codes reset the status to IDLE and finished installs
 * refresh the downloaded regions, before each callback is forwarded to every listener added with
 * addListener. requestAreaTiles and update switch the status to DOWNLOADING on success, and the
 * abort calls set it back to IDLE. Coverage queries fill one vector reused across calls, and
 * loadTiles only runs while the basemap downloader's mutex can be taken without waiting.
 */
package galberio.navnetwork;

import android.util.Log;

import it.brinotor.BrinotorApplication;

import java.util.LinkedList;
import java.util.List;
import java.util.Vector;

import galberio.NativeObject;
import galberio.NavGeoPoint;
import galberio.navinterface.NavContext;
import galberio.navinterface.NavGeoRect;
import galberio.navinterface.NavTile;

public class NavTileManager extends NativeObject {
    
    public enum userType{
        BASIC_USER,
        PREMIUM_USER,
    }
    
    public enum CheckingFor {
        NV2,
        UGD,
    }
    
    private userType mUserType;
    
    private boolean isConfigured = false;
    
	private int requestID;
	
	public boolean isConfigured() {
		return isConfigured;
	}

	public static enum Status {
		IDLE, DOWNLOADING, INSTALLING, UNINSTALLING;
	}

    public enum Download_Manager_Install_Status {
        DM_RUNNING,
        DM_FINISHED,
        DM_FINISHED_WITH_PENDING,
        DM_UNKNOWN;

        /**
         * Maps native install codes 0, 1 and 2 to the first three values; any other integer,
         * negative ones included, yields DM_UNKNOWN.
         */
        public static Download_Manager_Install_Status fromInteger(int inInt) {
            Download_Manager_Install_Status retValue = DM_UNKNOWN;

            switch (inInt) {
                case 0:
                retValue = DM_RUNNING;
                break;
                case 1:
                retValue =  DM_FINISHED;
                break;
                case 2:
                retValue = DM_FINISHED_WITH_PENDING;
                break;
                default:
                    retValue =  DM_UNKNOWN;
                    break;
            }
            return retValue;
        }
    }

	/**
	 * Each callback forwards while holding the listeners lock, so additions and removals from
	 * other threads wait until every listener has been called.
	 */
	private final NavTileManagerListener proxyListener = new NavTileManagerListener() {

		@Override
		public void onUpdatesInfoReceived(long nbUpdates, long downloadSize) {
			synchronized (listeners) {
				for (NavTileManagerListener listener : listeners) {
					listener.onUpdatesInfoReceived(nbUpdates, downloadSize);
				}
			}
		}

		@Override
		public void onStatusUpdate(int requestID, int status) {
			// Native status codes 2, 3, 5, 7 and 8 reset the status to IDLE before listeners run,
			// so listeners already see the new state; other codes leave it unchanged.
			switch (status) {
			case 2:
			case 3:
			case 5:
			case 7:
			case 8:
				NavTileManager.this.status = Status.IDLE;
				break;
			}
			synchronized (listeners) {
				for (NavTileManagerListener listener : listeners) {
					listener.onStatusUpdate(requestID, status);
				}
			}
		}

		@Override
		public void onProgressUpdate(int requestID,
				long downloadedTiles, long pendingTiles) {
			synchronized (listeners) {
				for (NavTileManagerListener listener : listeners) {
					listener.onProgressUpdate(requestID, downloadedTiles, pendingTiles);
				}
			}
		}

		@Override
		public void onInstallTilesUpdate(long completed, int status) {

            // Only DM_FINISHED refreshes the downloaded regions and returns to IDLE;
            // DM_FINISHED_WITH_PENDING and the others keep the current status. Listeners receive
            // the raw integer, not the enum.
            Download_Manager_Install_Status dmStatus = Download_Manager_Install_Status.fromInteger(status);
			switch (dmStatus) {
			case DM_FINISHED:
                BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
				NavTileManager.this.status = Status.IDLE;
				break;
			}
			synchronized (listeners) {
				for (NavTileManagerListener listener : listeners) {
					listener.onInstallTilesUpdate(completed, status);
				}
			}
		}

		@Override
		public void onErrorUpdate(int requestID, int[] errors) {
            // Error code 17 or 18 anywhere in the array resets the status to IDLE. The region
            // refresh runs after the lock is released, once every listener has been notified.
            synchronized (listeners) {
                for (int error : errors)
                    if ((error == 17) || (error == 18))
                        NavTileManager.this.status = Status.IDLE;

                for (NavTileManagerListener listener : listeners) {
                    listener.onErrorUpdate(requestID, errors);
                }
            }
            BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
		}
	};
	
	/**
	 * Written by the callbacks and by the request methods; volatile makes each write visible to
	 * getStatus on other threads.
	 */
	private volatile Status status;
	
	private Vector<NavGeoRect> coverage;
	
	private List<NavTileManagerListener> listeners;

	/**
	 * proxyListener is handed to native before status, coverage and listeners are assigned;
	 * coverage starts with room for 100 rectangles.
	 */
	public NavTileManager(NavContext context, int width, int height) {
		init(proxyListener, context, width, height);
		status = Status.IDLE;
		coverage = new Vector<NavGeoRect>(100);
		listeners = new LinkedList<NavTileManagerListener>();
	}
	
	public NavTileManager.Status getStatus() {
		return status;
	}

	/**
	 * Rejects a listener that is already in the list, returning false, so each listener is
	 * notified once per callback.
	 */
	public boolean addListener(NavTileManagerListener listener) {
		synchronized (listeners) {
			return listeners.contains(listener) ? false : listeners.add(listener);
		}
	}

	public boolean removeListener(NavTileManagerListener listener) {
		synchronized (listeners) {
			return listeners.remove(listener);
		}
	}
    /**
     * BASIC_USER is sent as 0; PREMIUM_USER and null are both sent as 1.
     */
    public Integer Configure(String appName, String appVersion,
                             String phoneLanguage, String destPath, String[] serversAddress,
                             int[] appRegions, userType mUserType, boolean filteringByRegion,
                             String tilesToUpdateEmbeddedFilePath) {
        return configure(appName, appVersion, phoneLanguage, destPath,
                serversAddress, appRegions, mUserType == userType.BASIC_USER ? 0 : 1, filteringByRegion,
                tilesToUpdateEmbeddedFilePath);
    }

	/**
	 * requestAreaTiles  
	 * Requests the tiles of the given type inside the area delimited by the two corners.
	 * The status becomes DOWNLOADING when the native call returns 12.
	 * @param tilesType:            type of tiles to request
	 * @param bottomLeft:		    bottom left corner in geo coordinates (latitude/longitude)
	 * @param upperRight:		    upper right  corner in geo coordinates (latitude/longitude)
	 * @param downloadOnlyMissing:  if set to true only tiles not already installed are requested
	 * @return the native result code
	 */

	public int requestAreaTiles(NavTile.TilesType tilesType, NavGeoPoint bottomLeft,
			NavGeoPoint upperRight, boolean downloadOnlyMissing) {
		
		Log.i("NavTilesManager", "requestAreaTiles llx: " + bottomLeft.getX() + " lly: " + bottomLeft.getY() + " urx: " + 
				 upperRight.getX() + " ury: " + upperRight.getY());
		// keepExpired and keepRepository are always true here, and the tile type is passed as its
		// enum toString value.
		int err = requestAreaTiles(tilesType.toString(), bottomLeft, upperRight, downloadOnlyMissing, true, true);
		if(err == 12)
			status = Status.DOWNLOADING;
		return err;
	}

	/**
	 * abortRequest  
	 * This function can be used to request cancellations for a desired request.
	 * @param ID
	 */
	public void abortRequest(int ID) {
		// The status becomes IDLE before the native abort, whichever request ID is given.
		status = Status.IDLE;
		nativeAbortRequest(ID);
	}
	
	/**
	 * abortAllRequests  
	 * This function can be used to cancel all the outstanding requests.
	 */
	public void abortAllRequests() {
		status = Status.IDLE;
		nativeAbortAllRequests();
	}
	
	
	/**
	 * @param inCenterView The current view center
	 * @param inPreference NV2 or UGD
	 */
	public void checkForUpdate(NavGeoPoint inCenterView, CheckingFor inPreference) {
		// NV2 is sent as update type 0, and UGD or null as 1. The returned ID replaces requestID
		// and can be read with showRequestID.
		if(inPreference == CheckingFor.NV2) {
			requestID = checkUpdates(inCenterView, 0);
		}else {
			requestID = checkUpdates(inCenterView, 1);
		}
		
	}

	public void setUserType(userType inUser) {
		mUserType = inUser;
		if(inUser == userType.BASIC_USER) {
			setUserMode(0);
		}
		if(inUser == userType.PREMIUM_USER) {
			setUserMode(1);
		}
		
	}
	
	public int showRequestID() {
		return requestID;
	}

	public userType getUserType() {
		return mUserType;
	}

	/**
	 * Any non-negative native result counts as a started download; a negative result leaves the
	 * status unchanged.
	 */
	public int update(boolean byArea) {
		int ret = nUpdate(byArea);
		if (ret >= 0)
			status = Status.DOWNLOADING;
		return ret;
	}
	
	/**
	 * The coverage database for both tile types is flushed after every uninstall, whatever the
	 * result or the tilesType given.
	 */
	public boolean uninstallTiles(NavTile.TilesType tilesType, NavGeoPoint bottomLeft, NavGeoPoint topRight) {
		boolean result = uninstallTiles(tilesType.toString(), bottomLeft, topRight);
		NavTile.flushCoverageDB(NavTile.TilesType.BOTH);
		return result;
	}

	public boolean unloadTiles(NavTile.TilesType tilesType, NavGeoPoint bottomLeft, NavGeoPoint topRight) {
		return unloadTiles(tilesType.toString(), bottomLeft, topRight);
	}
	
	public boolean loadTiles(NavGeoPoint bottomLeft, NavGeoPoint topRight) {
		boolean ret = false;
		// Skipped while the basemap module is busy or its mutex is held, leaving the result false:
		// the caller holds the draw semaphore, which the mutex's holders (quick info, basemap
		// install) take after the mutex, so waiting here would deadlock.
		if (!BrinotorApplication.getNavBasemapsDownloader().isModuleBusy()
				&& BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().tryAcquire())
			try {
				// Passes blocking false to the native overload; the finally releases the mutex
				// only on this path, where tryAcquire succeeded.
				ret = loadTiles(bottomLeft, topRight, false);
			} finally {
                BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().release();
            }
		return ret;
	}

	public Vector<NavGeoRect> coverage(NavTile.TilesType tilesType, NavGeoPoint bottomLeft, NavGeoPoint topRight) {
		// the native call fills the shared coverage vector, which is returned by reference
		coverage(tilesType.toString(), bottomLeft, topRight, coverage);
		return coverage;
	}
	
	// native methods
    
    private native void init(NavTileManagerListener proxyListener,
            NavContext context, int width, int height);
    
    private native int configure(String appName, String appVersion,
			String phoneLanguage, String destPath, String[] serversAddress,
			int[] appRegions, int userType, boolean filteringByRegion,
			String tilesToUpdateEmbeddedFilePath);
    
    public native void shutdown();

	public native void suspend();
	
	public native void resume();

	private native int requestAreaTiles(String tilesType,
			NavGeoPoint bottomLeft, NavGeoPoint topRight,
			boolean downloadOnlyMissing, boolean keepExpired, boolean keepRepository);
	
	private native void nativeAbortRequest(int requestId);

	private native void nativeAbortAllRequests();

    private native void setUserMode(int mode);
	
	private native int checkUpdates(NavGeoPoint inScreenCenter ,
			int updateType);

	private native void coverage(String tilesType, NavGeoPoint bottomLeft,
			NavGeoPoint topRight, Vector<NavGeoRect> geoVector);

	private native int nUpdate(boolean addAlways);

	private native boolean uninstallTiles(String tilesType,
			NavGeoPoint bottomLeft, NavGeoPoint topRight);

	private native boolean unloadTiles(String tilesType,
			NavGeoPoint bottomLeft, NavGeoPoint topRight);

	/**
	 * Public native overload that skips the busy and mutex checks of the two-argument loadTiles.
	 */
	public native boolean loadTiles(NavGeoPoint bottomLeft,
			NavGeoPoint topRight, boolean blocking);

	@Override
	protected native void free();
}
