/*
 * Holds the app-wide constants of the build: the server base, the chart keys and region codes,
 * three feature switches and the package name of the initial chart app. The two arrays are final
 * and empty here, while the URL and the switches stay non-final so they can be replaced when the
 * app starts.
 */
package it.brinotor.target;

/**
 * Build target constants of the Marine_EuropeHD app. BrinotorApplication.overrideTargetConstants
 * replaces the non-final values with the keys of the file targetconstants.prop (server, flurry,
 * licensing, tclog) found in the app folder.
 */
public class TargetCostants {

	// base address of every server request of the app
	public static String BASE_URL = "http://store.invalid";

	// chart keys handed to the native engine
	public static final String[] KEYS = new String[0];

	// region codes of the charts bundled with the app
	public static final int[] REGIONCODE = new int[0];

	public static boolean FLURRY_ENABLED = true;

	public static boolean LICENSING_ENABLED = true;

	public static boolean TIDE_AND_CURRENT_LOGGER_APP_TEST = false;

	// package name of the initial chart app, it selects the store id prefix of the products
	public static final String initialMapName = "it.brinotor.singleAppEuropeHD";
}
