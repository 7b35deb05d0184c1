package it.brinotor.map.singleapp;

/**
 * State of the chart tiles download of the single app, shared by the map views.
 */
public class SingleAppConstants {

	/**
	 * Set when the map asks the tiles around it to be downloaded (NMainView, message 18); the
	 * next drawn frame of NMapView clears it.
	 */
	public static boolean isAutoDownload = false;

	/**
	 * Set when the user stops the tiles download.
	 */
	public static boolean isInterrupted = false;
}
