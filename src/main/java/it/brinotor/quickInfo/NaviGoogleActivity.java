/*
 * Shows one item on a Google map. It reads the item's coordinates and a marker drawable id from
 * the launching intent's extras, centres the map on that point at zoom 10, and adds an itemized
 * overlay holding a single marker there. Location updates of the user-location overlay are
 * switched off in onPause and back on in onResume, but only when that overlay exists.
 */
package it.brinotor.quickInfo;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.MyLocationOverlay;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import it.brinotor.resources.R;

import java.util.List;

public class NaviGoogleActivity extends MapActivity {

	MapController mapController;
	private MyLocationOverlay myLocationOverlay;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mapview);
		MapView mapView = (MapView) findViewById(R.id.maps);
		mapView.setBuiltInZoomControls(true);

		Bundle bundle = getIntent().getExtras();
		int iconId = bundle.getInt("iconId");

		Location gpsLoc = new Location("gps");

		gpsLoc.setLatitude(bundle.getDouble("gpsLat"));
		gpsLoc.setLongitude(bundle.getDouble("gpsLon"));

		Location itemLoc = new Location("gps");

		itemLoc.setLatitude(bundle.getDouble("itemLat"));
		itemLoc.setLongitude(bundle.getDouble("itemLon"));

		// Google Maps GeoPoints take microdegrees, so degrees are multiplied by one million and
		// cast. The cast truncates toward zero, so 45.1234567 becomes 45123456.
		int itemLatExtern = (int) (itemLoc.getLatitude() * 1000000);
		int itemLonExtern = (int) (itemLoc.getLongitude() * 1000000);

		GeoPoint geoPointExtern = new GeoPoint(itemLatExtern, itemLonExtern);

		MapController mapController = mapView.getController();
		mapController.setZoom(10); // Fixed Zoom Level

		mapController.setCenter(geoPointExtern);

		List<Overlay> mapOverlays = mapView.getOverlays();

		// iconId comes from the extras and must be a valid drawable resource id, or the lookup
		// throws.
		Drawable marker = getResources().getDrawable(iconId);

		NaviGoogleItmized gio = new NaviGoogleItmized(marker, this);

		double pointLat = itemLoc.getLatitude() * 1000000;
		double pointLon = itemLoc.getLongitude() * 1000000;

		int pointLatE6 = (int) pointLat;
		int pointLonE6 = (int) pointLon;

		GeoPoint point = new GeoPoint(pointLatE6, pointLonE6);
		OverlayItem overlayitem = new OverlayItem(point, "Item", " description");

		gio.addOverlay(overlayitem);

		mapOverlays.add(gio);

	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onPause() {
		super.onPause();

		if (myLocationOverlay != null)
			myLocationOverlay.disableMyLocation();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (myLocationOverlay != null)
			myLocationOverlay.enableMyLocation();
	}

	/**
	 * Rounds r to decimalPosition decimal places by scaling up, rounding to the nearest whole
	 * number and scaling back. For example, getRound(3.14159, 2) goes 314.159, then 314, then
	 * 3.14.
	 */
	public static double getRound(double r, int decimalPosition) {
		r *= Math.pow(10, decimalPosition);
		double i = Math.round(r);
		i /= Math.pow(10, decimalPosition);
		return i;
	}
}
