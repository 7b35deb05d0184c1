/*
 * Offers the tile-manager API with nothing behind it: every method returns a fixed value or does
 * nothing, and the constructor ignores its context, thread count and size. One shared instance is
 * created lazily through getInstance. Status polls report IDLE, while tile requests, loads and
 * queries yield zero, true, false or an unfilled vector.
 */
package galberio.mock;

import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navinterface.NavContext;
import galberio.navinterface.NavGeoRect;
import galberio.navinterface.NavTile;
import galberio.navnetwork.NavTileManagerListener;

public class NavTileManager {
	private static NavTileManager instance;
	/**
	 * Never filled by this class; coverage hands out this same object on every call.
	 */
	private Vector<NavGeoRect> coverage = new Vector();
	
	public static NavTileManager getInstance() {
		// Created on the first call with a null context and zero counts; later calls return that
		// same object.
		if (instance == null) {
			instance = new NavTileManager(null, 0, 0);
		}
		return instance;
	}
	
	public NavTileManager(NavContext context, int numThreads, int KB) {
	}
	
	public Status getStatus() { return Status.IDLE; }
	public static boolean isConfigured() { return true; }
	public boolean addListener(NavTileManagerListener listener) { return true; }
	public boolean removeListener(NavTileManagerListener listener) { return true; }
	public static int configure(String fileStoragePath, String flags, String zeusPass, String geoFileDescr, String provinceIndexDescr, String provinceName, String coverageOfProvinceDescr, String language, int[] flag) {
		return 0;
	}
	public int requestAreaTiles(NavTile.TilesType type, NavGeoPoint downLeft, NavGeoPoint upRight, boolean justCheck) {
		return 0;
	}
	public void abortRequest(int requestId) {}
	public void abortAllRequests() {}
	public void resume() {}
	public void suspend() {}
	public void shutdown() {}
	public int checkUpdates() { return 0; }
	public int update(boolean checkOnly) { return 0; }
	public boolean uninstallTiles(NavTile.TilesType type, NavGeoPoint downLeft, NavGeoPoint upRight) { return false; }
	public boolean unloadTiles(NavTile.TilesType type, NavGeoPoint downLeft, NavGeoPoint upRight) { return false; }
	public boolean loadTiles(NavGeoPoint downLeft, NavGeoPoint upRight) { return true; }
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Vector<NavGeoRect> coverage(NavTile.TilesType type, NavGeoPoint downLeft, NavGeoPoint upRight) { return (Vector)coverage; }
	protected void free() {}

	public enum Status {
		IDLE, DOWNLOADING, INSTALLING, UNINSTALLING;
	}
}
