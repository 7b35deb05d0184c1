package it.brinotor;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.CommonShareData;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.NavItem;
import it.brinotor.common.NavLatLon;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.enm.routedetails.AdvancedRouteDetailsHdController;
import it.brinotor.flurry.FlurryStrings;
import it.brinotor.geoViews.BlinkingView;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.map.SightOverlay;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.tutorial.TutorialActivity;
import it.brinotor.widgets.RouteButton;
import java.util.Timer;
import java.util.Vector;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

import galberio.NavGeoPoint;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;

public class CommonBase implements DialogInterface.OnClickListener, ServiceConnection, View.OnClickListener,
        GetTokenInterface, RouteManager.RouteStatesListener, XYPlotHCS.SampleChangedListener,
        NavBasemapsDownloader.onDownloadBasemapListener {
    protected NMapView mapview;
    protected NMainView mNMainView;
    public CheckBox locationButton;
    
    private View routeButton;
    protected NOverlayView overlayView;
    private CheckBox distanceButton;
    private SightOverlay mSightOverlay;
    protected Activity mActivity;
    protected static MapInfos extents;
    int b;
    int l;
    EditText searchBox;// search window
    private boolean sightEnabled;
    private LinearLayout myInfoL;
    private Timer timer;
    private boolean windEnabled;
    private NavTileManager tilesService;
    private String locationName;
    protected SharedPreferences mPreferences;
	private Dialog mSpeedDialog;
	private Dialog mDistanceDialog;
	private Dialog mElevationDialog;
	private Dialog mTimeDialog;
	private Dialog mVerticalDialog;
	private Dialog mRunsDialog;

    private boolean mIsBasemapDownloading;

	@Override
	public void onClick(View v) {
		BrinotorApplication navApp = (BrinotorApplication) BrinotorApplication.getApplication();
		CommonShareData.DistanceDataForRestore distanceData = navApp.mShareData.mDistanceData;
		// A route controller with no route that is not shown in the console leaves a stale route
		// on screen; it is cleared before any button is handled.
		if(Utils.isNavigationModuleAvailable(mActivity) && mNMainView!= null && mNMainView.mEditRouteController != null && mNMainView.mEditRouteController.getRoute() == null && !mNMainView.routeInConsole) {
			removeRouteFromScreenAndDisableConsole();
		}
		switch (v.getId()) {
		case R.id.routeButton:
			FlurryAgent.logEvent("Home Screen - route button pressed");
            if(mSightOverlay.getVisibility()==View.VISIBLE)
                FlurryAgent.logEvent(FlurryStrings.FLURRY_ROUTE_AND_CROSSHAIR_TOGETHER);
			manageRoute();
			break;

		case R.id.trackButton:
			FlurryAgent.logEvent("Home Screen - track button pressed");
			try{
				NLocationManager loc = NLocationManager.getInstance();
				if(!loc.isEnabled()){
					Utils.showGpsDisabledAlert(getMainActivity());
					break;
				}
				Point p = loc.getLastGpsPoint();
				// Only an exact (0,0) fix counts as no signal here; unlike the location button
				// there is no tolerance. Any exception in these checks is printed and the track
				// still starts.
				if( p.equals(0,0)){
					Utils.showGpsNoSignalAlert(getMainActivity());
					break;
				}
			} catch (Exception e){
				e.printStackTrace();
			}
			manageTrack();
			break;

		case R.id.searchButton:
			distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
			distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
			if (isBoating() && !InAppProductsManager.getInstance().hasPurchasedProduct()) {
				showTutorial();
			} else {
				boolean lognormal = true;
				try{
					// Any routeButton that is not a RouteButton falls through to the ordinary
					// home-screen event.
					RouteButton _routebutton = (RouteButton)routeButton;
					if(_routebutton.isActiveHCS()){
						lognormal = false;
						FlurryAgent.logEvent("Route - Search button pressed");
					}
				} catch (ClassCastException ex) {
				}
				if (lognormal) {
					FlurryAgent.logEvent("Home Screen - search button pressed");
				}
				//search is not started while basemaps are being downloaded
				NavBasemapsDownloader baseMapLoader = BrinotorApplication.getNavBasemapsDownloader();
				// The busy check runs before the mutex is taken, so the search starts only when no
				// download is in progress, and while it runs the downloader cannot take the same
				// mutex.
				if(!baseMapLoader.isModuleBusy()) 
					{
						Semaphore downloaderMutex = baseMapLoader.getNavBasemapDownloaderMutex();
						try {

							downloaderMutex.acquire();
							onSearchRequested();
						} catch( Exception e )
						{

						}
						finally
						{
							// Released in finally even if acquire threw, so an interrupted acquire
							// still releases a permit it never took.
							downloaderMutex.release();
						}

					}
					else
					{
						Toast.makeText(BrinotorApplication.getAppContext(), R.string.basemap_progress_bar_text, Toast.LENGTH_LONG).show();

					}
			}
			break;
		case R.id.locationButton:{

			try {
				NLocationManager	loc = NLocationManager.getInstance();
				Point o=new Point(0, 0);
				// A last GPS fix within 10 units of the origin on both axes counts as no signal,
				// so the button is unchecked in the main bar and in the info layout instead of
				// centering on that point.
				if ( (loc.isEnabled()) && (Math.abs(loc.getLastGpsPoint().x - o.x) < 10) && (Math.abs(loc.getLastGpsPoint().y - o.y) < 10) ) {
					Utils.showGpsNoSignalAlert(mActivity);
					locationButton.setChecked(false);
					if (myInfoL != null) {
						((CheckBox)myInfoL.findViewById(R.id.locationButton)).setChecked(false);
					}
				} else {
					loc.enableGPS();
					if(mActivity.getIntent().getAction() == null && !overlayView.isSingleAppEnabled()) {
					} else {
					}
					if (loc.isEnabled()) {
						if (mNMainView.routeInConsole && !mNMainView.isCompass()) {	
							mNMainView.autozoom(0, 0, false, true);
						} else {
							Point px = loc.getLastGpsPoint();
							// The fix is shifted up on screen by an offset scaled by the current
							// meters per pixel before centering.
							px.y -= calcMoveToOffsetY((float) extents.metersPerPixel);
							mNMainView.setCenter(px,false);
							if (windEnabled) {
								Point p = loc.getLastGpsPoint();
								Bundle windArgs = new Bundle();
								windArgs.putInt("x", p.x);
								windArgs.putInt("y", p.y);
								if (timer != null) {
									timer.cancel();
								}
								showWind(windArgs);
							}
						}
						locationButton.setChecked(true);
						loc.setAutoCenter(true);
					}else{
						locationButton.setChecked(false);
						loc.setAutoCenter(false);
						Utils.showGpsDisabledAlert(getMainActivity());
					}
				}
				if(!mNMainView.isCompass())
				FlurryAgent.logEvent("Home Screen - gps button pressed");

			} catch (Exception e) {

				e.printStackTrace();
			}
			break;
		}
		case R.id.distanceButton:

			mNMainView.getOverlayView().togglePins();
			setDistanceButton(mNMainView.getOverlayView().pinsEnabled());

			distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
			distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
			distanceData.storeDistanceButtonState(mNMainView.getOverlayView().pinsEnabled());

			break;

			case R.id.attentionButton:
				handleAttentionButton();
				break;
			
			case R.id.settingsButton:
				distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
				distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
				FlurryAgent.logEvent("4 - "
						+ "Home Screen - menu button pressed");
				
				Intent i = new Intent(mActivity.getApplicationContext(), MenuActivity.class);

				boolean enableSA = overlayView.isSingleAppEnabled();
				if (tilesService != null) {
					// The menu is told a download is active if single-app mode is on, tiles are
					// downloading or basemaps are downloading. With no tiles service only the
					// single-app flag is passed.
					if (enableSA || (tilesService.getStatus() == NavTileManager.Status.DOWNLOADING || mIsBasemapDownloading)) {
						enableSA = true;
					} else {
						enableSA = false;
					}
				} 
				i.putExtra("SETTINGS_DOWNLOAD_ACTIVE", enableSA);
				
				i.putExtra("centerX", extents.getCenterX());
				i.putExtra("centerY", extents.getCenterY());
				i.putExtra("s57available", mNMainView.isInsideS57());

				String tv = overlayView.getScaleTextValue();
				i.putExtra("scaleText", tv);

				
				// Request code 50 identifies the menu's result when it comes back.
				mActivity.startActivityForResult(i, 50);
				break;

			case R.id.camera:
				distanceData.storePinsPosition(overlayView.pin1.getPoint(), overlayView.pin2.getPoint());
				distanceData.storeWhichPinHasBalloon(overlayView.getPinIndexHavingBalloon());
				FlurryAgent.logEvent("Home Screen - camera button pressed");
				try{
					NLocationManager loc = NLocationManager.getInstance();
					if(!loc.isEnabled()){
						Utils.showGpsDisabledAlert(getMainActivity());
						break;
					}
					Point p = loc.getLastGpsPoint();
					// Same checks as the track button: an exact (0,0) fix blocks the camera, but
					// an exception while checking still lets it open.
					if( p.equals(0,0)){
						Utils.showGpsNoSignalAlert(getMainActivity());
						break;
					}
				} catch (Exception e){
					e.printStackTrace();
				}
				camera();
				
				break;
				
			case R.id.myInfoSearchButton:
				{
					searchMarinas(true);
				}
				break;
												
			case R.id.myInfoSearch:
				{
					searchMarinas(false);
				}
				break;
				
			case R.id.ski_time_layout:
			{
				mTimeDialog.show();
			}
		    break;
			
			case R.id.ski_vertical_layout:
			{
				mVerticalDialog.show();
			}
			break;
			
			case R.id.ski_distance_layout:
			{
				mDistanceDialog.show();
			}
			break;
			
			case R.id.max_speed_layout:
			{
				mSpeedDialog.show();
			}
			break;
			
			case R.id.runs_layout:
			{
				mRunsDialog.show();
			}
			break;
			case R.id.elevation_layout:
			{
				mElevationDialog.show();
			}
			break;
		default:

			break;
		}
	}
	
	private void showTutorial() {
		Display display = getMainActivity().getWindowManager().getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		Intent intent = new Intent(getMainActivity(), TutorialActivity.class);
		intent.putExtra("WIDTH", width);
		intent.putExtra("HEIGHT", height);
		getMainActivity().startActivityForResult(intent, -1);
	}


	private static Uri picture;
	private void camera() {
			picture = Utils.camera(mActivity);
	}
	
	private void moveToRoute(Intent data, boolean autozoom) {
		RouteManager.getInstance().setOverlay(mNMainView.getOverlayView());
		RouteManager.getInstance().setmListener(this);
		if(!((RouteButton) routeButton).isSelected()) {
    		//move the Route button to pressed status
    		manageRoute();	
		}
		Bundle bundle=data.getExtras();
		String json = bundle.getString("pointsJson");
	
		int startPointX = -1;
		int startPointY = -1;
		int endPointX = -1;
		int endPointY = -1;

		JSONObject pointsJSON;

		JSONArray segmentsArray;

		try {
			pointsJSON = new JSONObject(json);
			segmentsArray = pointsJSON.optJSONArray("segments");

			//without segments the JSON carries the corners of the bounding rectangle
			if (segmentsArray.length() == 0) {
				startPointX = pointsJSON.getInt("lowerLeftX");
				startPointY = pointsJSON.getInt("lowerLeftY");

				endPointX = pointsJSON.getInt("upperLeftX");
				endPointY = pointsJSON.getInt("upperLeftY");

			} else {
				//get the first point
				JSONArray firstSegment = segmentsArray.getJSONArray(0);

				//get the last point
				JSONArray lastSegment = null;
				int lastSegmentIndex = segmentsArray.length() - 1;
				if (lastSegmentIndex >= 0) {
					lastSegment = segmentsArray.getJSONArray(lastSegmentIndex);
				}

				JSONObject firstPoint = firstSegment.getJSONObject(0);

				JSONObject lastPoint = null;

				if (lastSegment != null) {
					int index = lastSegment.length() - 1;
					// An empty last segment gives index -1; it is clamped to 0, and
					// getJSONObject(0) then throws on the empty array, leaving the remaining -1
					// defaults.
					if (index < 0) { index = 0; }
					lastPoint = lastSegment.getJSONObject(index);
				}

				startPointX = firstPoint.getInt("X");
				startPointY = firstPoint.getInt("Y");

				if (lastPoint == null) {
					endPointX = startPointX;
					endPointY = startPointY;
				} else {
					endPointX = lastPoint.getInt("X");
					endPointY = lastPoint.getInt("Y");
				}
			}

		} catch (Exception e) {

			e.printStackTrace();

		}
		// If parsing failed, every coordinate is still -1, so the center is (-1,-1) and both
		// distances are 0.
		int maxX = Math.max(startPointX, endPointX);

		int minX = Math.min(startPointX, endPointX);

		int maxY = Math.max(startPointY, endPointY);

		int minY = Math.min(startPointY, endPointY);

		// Written as min plus half the span so the midpoint does not overflow the way (min+max)/2
		// can with large map coordinates.
		int centerX = minX+((maxX-minX)/2);
		int centerY = minY+((maxY-minY)/2);

		AutoZoomInfo info = new AutoZoomInfo();
		info.p = new Point(centerX, centerY);

		float yDistance = (float) maxY - (float) minY;

		float xDistance =  (float) maxX - (float) minX;
		//fit the route a little bit inside the view
		float mpuPoint1 = xDistance / (mNMainView.getWidth() / 3);
		float mpuPoint2 = yDistance / (mNMainView.getHeight() / 3);
		float mpuFinal;

		// The larger units-per-pixel value is kept so that both dimensions fit.
		if(mpuPoint1 > mpuPoint2){
			mpuFinal = mpuPoint1;		//use longer dimension to "try to always show the full route even if the screen is not square"
		}else{
			mpuFinal = mpuPoint2;
		}


		info.zoom = mpuFinal;

		if(autozoom)
			mNMainView.setCenterForAutozoom(info, true,xDistance,yDistance);
		
		overlayView.showLiftsBaloon(startPointX, startPointY, endPointX, endPointY);

		// A route is started only when the manager is in state 0.
		if (RouteManager.getInstance().getCurrentState() == 0) {

			RouteManager.getInstance().startRoute(overlayView);
		}
		// With no points JSON the intent carries a single X/Y; it becomes the next route point,
		// and the map re-centers only if a second point was not already pending.
		if(json == null){
			int x = data.getExtras().getInt("X");
			int y = data.getExtras().getInt("Y") - calcMoveToOffsetY(1.5f);			
			boolean oneSecondPointSet = RouteManager.getInstance().isNextSecondPoint();
			RouteManager.getInstance().setNextPoint(new NavGeoPoint(x, y), overlayView);
			if (!oneSecondPointSet)	mNMainView.setCenter(new Point(x, y), true);
		}
		try {
			NLocationManager loc = NLocationManager.getInstance();
			loc.setAutoCenter(false);
		} catch (Exception e) {
			Log.e("CommonBase", "Can't get the location manager");
		}
	}

	private void moveTo(Intent data) {
		// A recycled bitmap cannot be drawn, so it is dropped and the balloon falls back to the
		// icon id.
		if(iconBitmap !=null && iconBitmap.isRecycled())
			iconBitmap =null;
		mapview.clearScreen();
		String url = null, cate = null;
		int catId = -1;
		Bundle band=data.getExtras();
		try{
			url=band.getString("url");
			cate=band.getString("cat");
			catId = band.getInt("catId");
			data.getExtras().getString("pointsJson");
		}catch(Exception e){
			e.printStackTrace();
		}
		int x= band.getInt("X");
		// Y is raised by a fixed offset so the balloon drawn above the point stays on screen.
		int y= band.getInt("Y") - calcMoveToOffsetY(1.5f);
		int iconid= band.getInt("iconid", -1);
		String title= band.getString("name");

		if (searchBox!=null && sightEnabled==true){
			locationName=title;
			searchBox.setHint(title);
		}

		Vector<String> latl = Utils.LatLongRep(NavManager.mMtoLatLong(new Point(x, y)));
		String latLong = latl.elementAt(0) + " " + latl.elementAt(1);

		NavItem item = null;

		// A URL means a catalog item with its own NavItem; without one only the database id is
		// kept, and setNavItem receives null.
		if (url!=null) {	
			item = new NavItem(x, y, -1, title, cate, catId, url, iconid);			
			mNMainView.getOverlayView().balNI=item;		
			item.setIcon(iconBitmap);
		} else {

			mNMainView.getOverlayView().itemId=band.getInt("dbId");
		}
		mNMainView.getOverlayView().setNavItem(item);
		mNMainView.setCenter(new Point(x, y), true, true);

		int baloonType = 0;
		// Category 264 selects balloon type 7; every other category uses type 0.
		if (catId == 264) baloonType = 7;
		
		if(iconBitmap!=null)
			mNMainView.getOverlayView().setBaloon(x, y, iconBitmap, title, latLong, baloonType, "", null);
		else
			mNMainView.getOverlayView().setBaloon(x, y, iconid, title, latLong, baloonType, "", null);
		try {
			NLocationManager loc = NLocationManager.getInstance();
			loc.setAutoCenter(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private static Bitmap iconBitmap;
	static public void setIconBitmap(Bitmap map)
	{
		//recycle the old bitmap to save memory
		if(iconBitmap!=null){
			if(map != iconBitmap){	
				iconBitmap.recycle();		
				iconBitmap = null;
				System.gc();
			}
		}
		iconBitmap =map;
	}
	private void navTo(Intent data) {
		if (data != null) {
			try {
				// Pin 1 goes to the last GPS point and pin 2 to the target, so the pins measure
				// the distance from the boat to the destination.
				mNMainView.getOverlayView().movePins(NLocationManager.getInstance().getLastGpsPoint().x,
						NLocationManager.getInstance().getLastGpsPoint().y, data.getExtras().getInt("X"),
						data.getExtras().getInt("Y"));

				mNMainView.setCenter(new Point(data.getExtras().getInt("X"),
						data.getExtras().getInt("Y")), true);

				if (overlayView != null && overlayView.pinsEnabled())
					if (distanceButton != null)
						distanceButton.setChecked(true);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	Route activeR;


	private void setRoute(int requestCode, Intent data) {
		int routeID = data.getExtras().getInt("ID");
		Route r = Route.loadRoute(routeID, mActivity.getApplicationContext());
		// A temporary route that has already been saved (dbId > 0) is deleted from the database
		// when another route replaces it.
		if (activeR != null && activeR.dbId > 0 && ((Route)activeR).temp){
			activeR.removeFromDb(mActivity); 
		}
		activeR = r;
		((Route)activeR).editing = false;
		mNMainView.setRoute(r);				

		mNMainView.getOverlayView().setActiveRoute(r);
		mNMainView.getOverlayView().disableEditing();
		boolean newNavigationModule = Utils.isNavigationModuleAvailable(mActivity);
		if(newNavigationModule) {
			mNMainView.mEditRouteController.setRouteButton(true);
			mNMainView.routeDetailsController.setRoute(activeR);
			enableNavigationMode();
		} else {
			// Without the navigation module, a result with request code 20 leaves the map where it
			// is; every other request code centers on the route.
			if (requestCode != 20) {
				mNMainView.setCenter(r.getPoint(), true);	
			}
		}
	}

	private void enableNavigationMode() {
		enableRouteNavigationConsole();
		enableRouteDetails();
	}

	private void enableRouteDetails() {
		// The waypoint index defaults to 1 when nothing is stored.
		int currentWP = mPreferences.getInt("current_wp", 1);
		if(Utils.isHDonTablet(mActivity)) {
			((AdvancedRouteDetailsHdController) mNMainView.routeDetailsController).setActiveLeg(currentWP);
		}
		mNMainView.getOverlayView().setCurrentWaypointIndex(currentWP);
		mNMainView.routeDetailsController.startUI();
	}

	private void moveToLatLon(Intent data) {
		NavLatLon latlon = NavLatLon.fromString(data.getStringExtra("location"));
		double lat = latlon.latitudeAsDouble();
		double lon = latlon.longitudeAsDouble();
		Point toMov=new Point();
		Location l=new Location("");
		l.setLatitude(lat);l.setLongitude(lon);
		NavManager.latLongToMm(l,toMov);
		mNMainView.setCenter(toMov, true); 
		mNMainView.getOverlayView().setBaloon(toMov.x, toMov.y, latlon);
	}
	
	private void setDownloadInstallTileMode(boolean firstStart) {
		// The compass is unregistered before entering download-area selection.
		if(mNMainView.isCompass())
			mNMainView.unregisterCompass();
		mNMainView.setSelectDownloadAreaMode(firstStart);
		checkAttention();
	}

	// move obj 2 steps  1) show the target buttons (apply/cancel)   2) apply/cancel pressed
	public void moveUgcObject(View v) {
		Log.i("CommonBase", "moveUgcObject " + v.getId());
		switch (v.getId()) {
		case R.id.cancel:
			// Cancel and apply both clear the UGC components and reset the forced discard before
			// the map is redrawn.
			overlayView.toggleUGCComponents(0, 0, "","");
			mapview.refreshMap();
			UgcNetManager	uhand = UgcNetManager.getInstance();
			uhand.setForceDiscardUpdate(false);
			break;
		case R.id.apply:
			Point movePoint = overlayView.applyUgcMove();
			String url = (String) v.getTag();
			uhand = UgcNetManager.getInstance();
			uhand.setForceDiscardUpdate(false);
			uhand.moveObjectTo(movePoint.x, movePoint.y, url, "", getUploadUgcDataCallback());
			
			if(overlayView.blinker != null) {
				overlayView.blinker.setXY(movePoint.x, movePoint.y);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.GREEN);
			}
			
			overlayView.toggleUGCComponents(0, 0, "","");
			mapview.refreshMap();
			break;
		case R.id.gps:
			Location l = getLocation();
			// A null location or exactly 0,0 counts as no fix.
			if (l == null || (l.getLatitude()==0. && l.getLongitude()==0.)) {
				Utils.showGpsNoSignalAlert(mActivity);
			}else{
				Point tmpPoint = NavManager.latLongToMm(l);
				overlayView.moveViewFinderOnGps(tmpPoint.x, tmpPoint.y);
				mNMainView.setCenter(tmpPoint, false); 
			}
			break;
		}
	}

	private Location getLocation() {
		Location l = null;
		try {
			l = NLocationManager.getInstance().getLastGpsLocation();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return l;
	}

	
	private void deleteUgcObject(Intent data) {
		if(data!=null){
			boolean blink=data.getBooleanExtra("blink", false);
			// -1 marks a missing blink coordinate. The delete request is still sent with it, and
			// only the blink is skipped when "blink" is false.
			int x=data.getIntExtra("blinkX", -1);
			int y=data.getIntExtra("blinkY", -1);
			final String url=data.getStringExtra("url");
			UgcNetManager uhand=UgcNetManager.getInstance();
			uhand.deleteUgcObject(x, y, url, getUploadUgcDataCallback());
			if (blink && overlayView.blinker != null) {
				overlayView.blinker.setXY(x, y);
				overlayView.blinker.start(3, BlinkingView.BlinkColor.RED);
			}
			mNMainView.getOverlayView().hideBaloon();
			mapview.refreshMap();
		}
	}

}
