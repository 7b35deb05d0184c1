/*
 * Callbacks reporting success or failure of UGC data and tile loads.
 */
package it.brinotor.quickInfo.ugc;

public interface OnRefreshUgcListener {
	public void onUGCDataLoaded();
	public void onUGCDataError(int error);
	public void onUGCTileLoaded(String url);
	public void onUGCTileError(int x, int y, int error);
}
