/*
 * Keeps one process-wide GPS tracker that filters incoming fixes and stores the latest accepted
 * one. It passes each accepted fix to registered NavGpsListener objects and, when auto-centring is
 * on, to the map view. init must run before getInstance; the constructor seeds lastLocation from
 * the location manager or from saved preferences and then subscribes. onLocationChanged, shared by
 * the platform callback and forceGpsLocationChanged, updates lastLocation, numGoodFixes and
 * isUpdate, which the getters read.
 */
package it.brinotor.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import it.brinotor.BrinotorApplication;
import it.brinotor.location.ILocationManager;
import it.brinotor.map.NMainView;
import it.brinotor.nativelib.NavManager;

import java.util.Vector;

public class NLocationManager implements GpsStatus.Listener,LocationListener {
	private static NLocationManager instance;
	private ILocationManager manager;
	private Vector<NavGpsListener> listeners;
	private NMainView main;
	private Location lastLocation;
	private boolean enabled;
	private boolean firstFix;
	private boolean autoCenter = false;
	private boolean isUpdate = false;
		
	private String provider = "gps";
	
	private int numGoodFixes = 0;
	private static final int KMINGOODFIXES = 3;
	private static final long KMAXFIXALIVETIME = 5000;
	private static final int MIN_GPS_ACCURACY = 40; // in meter
	
	private NLocationManager(Context context, NMainView main) {
		listeners=new Vector<NavGpsListener>();
		manager = BrinotorApplication.getLocationManager();
		
		try{
			lastLocation = manager.getLastKnownLocation(provider);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
		// The preferences default to 10000, which is outside any latitude, so a value below 9999
		// means a position was saved. That position gets accuracy 500 and the current time.
		if(lastLocation==null) {
			SharedPreferences prefs = context.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
			double latitude = prefs.getFloat("LAST_LATITUDE", 10000);
			double longitude = prefs.getFloat("LAST_LONGITUDE", 10000);
			if(latitude<9999) {
				lastLocation = new Location(provider);
				lastLocation.setLatitude(latitude);
				lastLocation.setLongitude(longitude);
				lastLocation.setBearing(0);
				lastLocation.setSpeed(0);
				lastLocation.setAltitude(0);
				lastLocation.setAccuracy(500);
				lastLocation.setTime(System.currentTimeMillis());
			}
		}
		// The first fix to arrive skips every filter in onLocationChanged.
		firstFix = true;

		manager.addGpsStatusListener(this);
		try{
			manager.requestLocationUpdates(provider, 1000, 10, this);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
		// enabled stays false after construction. Listeners still get fixes, but auto-centring
		// waits until enableGPS or onProviderEnabled sets the flag.
		setMain(main);
	}
	
	public static void init(Context context, NMainView main){
		// A repeated init keeps the existing instance, its listeners and its subscription, and
		// only swaps the map view.
		if(instance==null)
	         instance = new NLocationManager(context, main);
		else
			instance.setMain(main);
	}
	
	public void setMain(NMainView main) {
		this.main = main;
	}
	
	public static NLocationManager getInstance() throws Exception{
		if(instance==null)
			throw new Exception("Call init before getInstance()");
		return instance;
	}
	
	public void addListener(NavGpsListener l){
		listeners.add(l);
	}
	
	public void removeListener(NavGpsListener l){
		listeners.remove(l);
	}
	
	public  boolean enableGPS(){
		boolean providerEnabled = false;
				
		try{
			providerEnabled = manager.isProviderEnabled(provider);
		}catch(IllegalArgumentException e){
			e.printStackTrace();
		}
		
		if(providerEnabled) {
			enabled = true;
			try{
				manager.requestLocationUpdates(provider, 1000, 10, this);
			}catch(IllegalArgumentException e){
				e.printStackTrace();
			}
		}
		
		else
			enabled = false;
		return enabled;
	}
	
	public void disableGPS(){
		enabled = false;
		manager.removeUpdates(this);
	}
	
	@Deprecated 
	public void toggleGPS(){
		if(enabled)
			disableGPS();
		else
			enableGPS();
	}

	public void forceGpsLocationChanged() {
		Location location = getLastGpsLocation();
		if( location != null) {
			this.onLocationChanged(location);
		}
	}
	
	
	public void onLocationChanged(Location location) {
		if(!firstFix){
			// discards based on accuracy
			if(location.hasAccuracy() && location.getAccuracy() > MIN_GPS_ACCURACY)
				return;
			
			numGoodFixes++;
			
			// discards based on speed
			if(!location.hasSpeed()){
				float dist = lastLocation.distanceTo(location);
				long timeDiff = location.getTime() - lastLocation.getTime();
				
				if(timeDiff<1000)
					return;

				if(dist / ((float)timeDiff / 1000) >= 2.8f) 
					return;
				
				numGoodFixes = 0;
			}
				
			
			// A missing bearing is taken from the previous fix when the move is at least 1 m;
			// otherwise it is set to 90.
			if(!location.hasBearing()){
				if(lastLocation.distanceTo(location) >= 1)
					location.setBearing(lastLocation.bearingTo(location));
				else 
					location.setBearing(90);
			}			
		}
		firstFix=false;
		
		if(location.getAltitude()<0)
			location.setAltitude(0);
				
		if(location.getSpeed()<0)
			location.setSpeed(0);
		
		// isUpdate is raised for getLastGpsLocationForBanner, and listeners are notified before
		// the map recentres.
		Point point=NavManager.latLongToMm(location);
		isUpdate=true;
		lastLocation=location;
		for(int i=0; i<listeners.size(); i++)
			listeners.elementAt(i).gpsUpdated(location);
		if(main!=null && autoCenter && enabled)
			main.setCenter(point,false);
	}
	
	public Point getLastGpsPoint(){
		if(lastLocation==null)
			return new Point(0,0);
		return NavManager.latLongToMm(lastLocation);
	}
	
	public double getLastGpsPointAltitude(){
		if(lastLocation==null)
			return -10000;
		return lastLocation.getAltitude();
	}
	
	public double getOrientation() {
		boolean noGpsFix = true;
		
		if(lastLocation != null)
			noGpsFix = (System.currentTimeMillis() - lastLocation.getTime() > KMAXFIXALIVETIME);
		
		// Returns the bearing plus 90 (45 becomes 135) only if the last fix is at most 5000 ms old
		// and more than 3 good fixes were counted. Otherwise Double.MIN_VALUE serves as a
		// no-heading sentinel.
		return !noGpsFix && numGoodFixes > KMINGOODFIXES ? lastLocation.getBearing() + 90 : Double.MIN_VALUE;
	}
	
	public Location getLastGpsLocation(){
		return lastLocation;
	}
	
	public Location getLastGpsLocationForBanner(){
		Location l=null;
		// Hands out each new fix once: a second call before the next accepted fix returns null.
		if(isUpdate)			
			l=lastLocation;
		isUpdate=false;
		return l;
	}

	public void onProviderEnabled(String provider) {
		if(provider.equals(this.provider)) {
			enabled = true; 

			for(NavGpsListener list:listeners)
				list.gpsEnabled();
		}
	}

	public void onProviderDisabled(String provider) {
		if(provider.equals(this.provider)) {
			enabled = false;
			setAutoCenter(false);
			if(main!=null)main.resetLocationButton();
			for(NavGpsListener list:listeners)
				list.gpsDisabled();
		}
	}



	public void onStatusChanged(String provider, int status, Bundle extras) {
	
	}

	public void onGpsStatusChanged(int event) {
		
	}
	
	public boolean getFirstFixReceived(){
		boolean fixed = false;
		boolean enabled = isEnabled();
		Point l = getLastGpsPoint();
		
		// With no location, getLastGpsPoint gives (0,0), so both coordinates must exceed 10 in
		// magnitude for a fix to count.
		if(enabled && Math.abs(l.x) > 10 && Math.abs(l.y) > 10)
			fixed=true;

		return fixed;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isAutoCenter() {
		return autoCenter;
	}

	public void setAutoCenter(boolean autoCenter) {
		this.autoCenter = autoCenter;
	}
	
}
