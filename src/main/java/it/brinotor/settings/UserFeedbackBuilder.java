/*
 * Builds an email intent for user feedback. The constructor captures app version, OS release,
 * device brand, product and model, a device id, a map position and a zoom text, and it composes
 * the mail body once. The map position is turned into a coordinate string for the body. The
 * getters return the captured values, and the point is copied on the way in and on the way out so
 * callers can't change the stored one.
 */
package it.brinotor.settings;

import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Build;

import it.brinotor.common.NavLatLon;
import it.brinotor.nativelib.NavManager;

public final class UserFeedbackBuilder {
	
	public static final String SCALE_EXTRA = "scaleText";
	
	private static final String[] RECIPIENTS = new String[]{ 
		"feedback@mail.example" 
	};
	
	private final String mAppName;
	
	private final String mAppVersion;
	
	private final String mAndroidVersion;
	
	private final String mDeviceName;
	
	private final String mZoomLevel;
	
	private final String mDeviceId;
	
	private final Point mLatLong;
	
	private final String mMailBody;
	
	/**
	 * latLong must be non-null, and the mail body is built here from the fields assigned above, so
	 * they must be set first.
	 */
	public UserFeedbackBuilder(String appVersion,Point latLong,String zoomLevel,String deviceId)
	{
		mAppName 		= "Boating Europe HD";
		mAppVersion		= appVersion;
		mAndroidVersion	= Build.VERSION.RELEASE;
		mDeviceName		= Build.BRAND + " " + Build.PRODUCT + " " + Build.MODEL;		
		mLatLong		= new Point( latLong.x , latLong.y );
		mZoomLevel		= zoomLevel;
		mDeviceId		= deviceId;
		mMailBody		= setUserFeedbackEmail();		
	}

	public android.content.Intent buildIntent()
	{
		// ACTION_SEND intent with the recipients, the app name as subject and the prebuilt body.
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, RECIPIENTS);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, mAppName);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMailBody);
		
		return emailIntent;
	}
	
	private String setUserFeedbackEmail(){
		String appVersion		= mAppVersion +"\n";
        String androidVersion	= "Android " + mAndroidVersion +"\n";
    	String deviceName		= mDeviceName+"\n";
    	String deviceId		= "Device ID: " + mDeviceId +"\n";
    	// The map point is converted to a Location. Its coordinate text is split on spaces, and
    	// the first two tokens are taken as latitude and longitude.
    	Location la = NavManager.mMtoLatLong( mLatLong );
    	String phrase = NavLatLon.fromLocation( la ).toString();
        String mapLatLong;
        String[] coordinates = phrase.split(" ");
    	mapLatLong = "[Lat: " + coordinates[0] + ", ";    			
    	mapLatLong += "Long: " +coordinates[1] + "]\n";    	
    	
    	String zoomLevel	= "Zoom: "+ mZoomLevel + "\n\n";
    	
    	// The leading blank lines put the info block well below the place where the user types the
    	// message.
    	return "\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n"+"Info:\n" + appVersion + androidVersion + deviceName + deviceId + mapLatLong + zoomLevel;  
	}

	public String getAppName()
	{
		return mAppName;
	}

	public String getAppVersion()
	{
		return mAppVersion;
	}

	public String getAndroidVersion()
	{
		return mAndroidVersion;
	}
	
	public String getDeviceName()
	{
		return mDeviceName;
	}

	public Point getLatLong()
	{
		return new Point( mLatLong.x , mLatLong.y );
	}

	public String getZoomLevel()
	{
		return mZoomLevel;
	}
	
	public String getMailBody()
	{
		return mMailBody;
	}
	
}
