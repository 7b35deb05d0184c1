/*
 * Tile manager listener that holds a Wi-Fi lock from the start of a download until it finishes or
 * is canceled, and ignores every other callback. The lock is created once, from the application
 * context's WifiManager.
 */
package it.brinotor;

import android.content.Context;
import android.net.wifi.WifiManager;

import galberio.navnetwork.NavTileManagerListener;

/**
 * Hold a Wifi lock while tile downloads last
 * 
 */
class TileManagerWifiLockListener implements NavTileManagerListener {

	private WifiManager.WifiLock wifiLock;
	
	public TileManagerWifiLockListener(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        wifiLock = wm.createWifiLock("TileManager Wifi Lock");
	}
	
	@Override
	public void onErrorUpdate(int requestID, int[] errorCodes) {}

	@Override
	public void onInstallTilesUpdate(long installedTilesCount, int inStatus) {}

	@Override
	public void onProgressUpdate(int requestID, long downloadedBytes,
								 long totalBytes) {}

	@Override
	public void onStatusUpdate(int requestID, int statusCode) {
		switch (statusCode) {
		// download started
		case 6:
			// The isHeld check stops a second start from acquiring the lock again, so a single
			// release is enough.
			if (!wifiLock.isHeld())
				wifiLock.acquire();
			break;

		// download finished or canceled
		case 7:
		case 8:
			// Checked so that a finish or cancel with no earlier start does not release a lock
			// that is not held.
			if (wifiLock.isHeld())
				wifiLock.release();
			break;

		default:
			break;
		}
		
	}

	@Override
	public void onUpdatesInfoReceived(long updatesNum, long numBytes) {}

}
