package it.brinotor.nativelib;

import android.graphics.Bitmap;

import galberio.NativeObject;

/**
 * Class representing a poi.
 * This class does not represent an entire poi for one-time
 * usage, but rather it allows the App to contact native code for every
 * necessary call.
 *
 * <br><br>In order to produce new {@link NavFeatureInfo} instances,
 * {@link galberio.MainControl} is to be used:
 *
 * <p>
 * Create a new {@link NavFeatureInfo} object from an other feature object<br>
 * <code>NavFeatureInfo featureInfo = mainControl.createNavFeature(navFeature);</code>
 * </p>
 *
 * <br><br>All the calls to the methods that return complex objects (such as Strings or Bitmap)
 * are interfaced to native side correspondingly, therefore they might fail, return null or return inconsistent values.
 *
 *
 */
public class NavFeatureInfo extends NativeObject{

	/**
	 * The private constructor leaves instance creation to native code or the static factories,
	 * never to callers.
	 */
	private NavFeatureInfo()
	{

	}

	/**
	 * Map a pointer to this class fields
	 * @param peer memory address of a native side structure
	 * @return a new object
	 */
	@Deprecated
	public static native NavFeatureInfo createFullObject(long peer);

	/**
	 * Delete the native side struct
	 *
	 * @param peer to be deleted
	 */
	public static native void deleteNavFeatureInfoPeer(long peer);

	/**
	 * Get the category of the features
	 *
	 * @param peer
	 * @return the category name or null if an error occur
	 */
	@Deprecated
	public static native String getCategory(long peer);

	/**
	 * Get the category id of the feature
	 *
	 * @param peer
	 * @return the smallest signed integer if an error occurs
	 */
	@Deprecated
	public static native int getCategoryID(long peer);

	/**
	 * Get the distance from map center of the feature
	 *
	 * @param peer
	 * @return the smallest signed float if an error occurs
	 */
	@Deprecated
	public static native float getDistance(long peer);

	/**
	 * Get the icon of the features
	 *
	 * @param peer
	 * @return the bitmap or null if an error occur
	 */
	@Deprecated
	public static native Bitmap getIcon(long peer);

	/**
	 * Get the name of the feature
	 *
	 * @param peer
	 * @return the name or null if an error occur
	 */
	@Deprecated
	public static native String getName(long peer);

	/**
	 * Get the pointer of the native object from the Url
	 *
	 * @param tpcUrl
	 * @return the value of the pointer, 0 if an error occurs
	 */
	@Deprecated
	public static native long getPeerFromUrl(String tpcUrl);

	/**
	 * Get the X position on the map of the feature
	 *
	 * @param peer
	 * @return the smallest signed integer if an error occurs
	 */
	@Deprecated
	public static native int getPositionX(long peer);

	/**
	 * Get the Y position on the map of the feature
	 *
	 * @param peer
	 * @return the smallest signed integer if an error occurs
	 */
	@Deprecated
	public static native int getPositionY(long peer);

	/**
	 * Get the status of the feature
	 *
	 * @param peer
	 * @return the status,<br>
	 * 0 => <b>UGCPROFILEPOIMODE_NONE</b> : normal POI<br>
	 * 1 => <b>UGCPROFILEPOIMODE_ROOT</b> : new POI, just added to SD to wait for the upload<br>
	 * 2 => <b>UGCPROFILEPOIMODE_SHARED</b> : existing POI<br>
	 * 3 => <b>UGCPROFILEPOIMODE_NEW</b> : new POI, just added to SD to wait for the upload<br>
	 * the smallest signed integer if an error occurs
	 */
	@Deprecated
	public static native int getUgcStatus(long peer);

	/**
	 * Get the url of the feature
	 *
	 * @return the url or null if an error occur
	 */
	@Deprecated
	public static native String getUrl(long peer);

	/**
	 * Verify if a Nav Feature Info has more details
	 *
	 * @param peer
	 * @return true if has more details, false otherwise
	 */
	@Deprecated
	public static native boolean hasMoreDetails(long peer);


	/**
	 * Gets the url of the feature
	 * @return the url or null if an error occur
	 */
	public native String getUrl();


	/**
	 * Gets the category id of the feature
	 * @return the category id or -1 if an error occur
	 */
	public native int getCategoryID();


	/**
	 * Gets the name of the category of the features, removing the trailing whitespaces.
	 *
	 * @return the category name or null if an error occur
	 */
	public native String getCategory();

	
	/**
	 * Gets the name of the of the feature, removing the trailing whitespaces.
	 *
	 * @return the name or null if an error occur
	 */
	public native String getName();

	/**
	 * Gets the POI icon
	 *
	 * @return the bitmap or null if an error occur
	 */
	public native Bitmap getIcon();

	/**
	 * Gets the distance from map center of the feature
	 *
	 * @return the distance
	 */
	public native float getDistance();
	
	/**
	 * Like the deprecated static variant, this may signal failure with a sentinel rather than an
	 * exception, so check for an out-of-range value.
	 */
	public native int getPositionX();

	public native int getPositionY();

	/**
	 * The status codes match those of the static getUgcStatus, 0 to 3, with the smallest signed
	 * integer indicating an error.
	 */
	public native int getUgcStatus();

	/**
	 * false can mean either no extra details or a native failure; the two cases are not told
	 * apart.
	 */
	public native boolean hasMoreDetails();

	/*
	 * Free pointer allocation
	 */
	@Override
	protected native void free();
}
