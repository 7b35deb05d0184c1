package it.brinotor;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.map.AutoZoomInfo;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.map.SavedData;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.SegmentController;
import it.brinotor.widgets.TrackButton;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;

/**
 * Shared base for the map screen: it receives route-calculation callbacks, track-service binding,
 * plot sample changes and basemap download progress, and drives the related views of mActivity.
 */
public class CommonBase 
	implements DialogInterface.OnClickListener, ServiceConnection, View.OnClickListener, GetTokenInterface, RouteManager.RouteStatesListener, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener{
	static private boolean isPreview = false;
	int b;
	protected NOverlayView overlayView = null;
	private Dialog mElevationDialog;
    private View trackButton = null;
    private View routeButton = null;
    protected NMainView mNMainView;
    private Handler mHandler;
    private int trackID;
    private boolean trackIsRecoding;
    private UpdateReceiver mReceiver;
	LocalBroadcastManager mBroadcastManager;
	private EditText trackNameET = null;
	private int mapSide;
	private TrackService mTrackService;
	protected Activity mActivity;
	private Runnable updateSample;
    private int mProgress;
    private int mDownloadedBytes;
    private int mTotBytes;
    private SkiTrack skiTrack;
    private TrackItem mActiveTrackItem;
    protected NMapView mapview;
    Runnable flurryRunnable;
	/**
	 * Static, so the preview flag is shared by every instance and survives any one activity.
	 */
	public static void setIsPreview(boolean p){
		isPreview = p;
	}
	public static boolean isPreview(){
		return isPreview;
	}
	
	@Override
	public void onFirstSelected() {
		// Moves the route button to state 2 only when it is not already selected.
		if(!((RouteButton)routeButton).isSelected())	
			((RouteButton)routeButton).setRouteState(2);
		/* Difficulty Controller */
		SegmentController difficultyController = (SegmentController) mActivity.findViewById(R.id.difficultyController);
		difficultyController.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId){
					case R.id.easyDifficulty:
						FlurryAgent.logEvent(" Route - Easy button pressed");
						RouteManager.getInstance().setDifficultyLevel(0, overlayView);
						break;
					case R.id.mediumDifficulty:
						FlurryAgent.logEvent("Route - Medium button pressed");
						RouteManager.getInstance().setDifficultyLevel(1, overlayView);
						break;
					case R.id.hardDifficulty:
						FlurryAgent.logEvent("Route - Difficult button pressed");
						RouteManager.getInstance().setDifficultyLevel(2, overlayView);

						break;
				}				 
			}
		});
		Utils.setViewVisibility(mActivity, R.id.route_taporsearch_layout, View.INVISIBLE);
		Utils.setViewVisibility(mActivity, R.id.skiroute_ll, View.VISIBLE);
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		Utils.setViewOnClickListener(mActivity, R.id.otherLoc, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				RouteManager.getInstance().setSecondPointSelectable(true);
				FlurryAgent.logEvent(" Route - Other Location button pressed");
				Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
			}
		});
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		Utils.setViewOnClickListener(mActivity, R.id.gpsLoc, new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				try {
					NLocationManager loc = NLocationManager.getInstance();
					if (!loc.isEnabled()){
						Utils.showGpsDisabledAlert(mActivity);
					} else{
						// A last GPS point of (0,0) is treated as having no fix, and the same
						// alert as a disabled GPS is shown.
						if(loc.getLastGpsPoint().equals(0,0)){
							Utils.showGpsDisabledAlert(mActivity);
						}
						else{
							FlurryAgent.logEvent(" Route - Current Position button pressed");
							Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
							RouteManager.getInstance().setSecondPoint(new NavGeoPoint(loc.getLastGpsPoint().x, loc.getLastGpsPoint().y), overlayView);
						}
					}
				} catch (Exception e) {
					Log.e("CommonBase","Can't get the location manager");
				}
			}
		});
	}		
	@Override
	public void onSecondSelectionError() {
		if(RouteManager.getInstance().getCurrentState() != 5)
			Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.VISIBLE);
		mHandler.removeCallbacks(flurryRunnable);
		FlurryAgent.logEvent("149. Route - route not available");
	}
	@Override
	public void onCalculationError() {	
		// No dialog is shown on an activity that is finishing, since showing one there would fail.
		// The analytics post and difficulty resync below still run.
		if(!mActivity.isFinishing()){
			final AlertDialog ad = Utils.buildErrorForMessage(mActivity, mActivity.getString(R.string.error), mActivity.getString(R.string.norouteavailable));
			ad.setButton(mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
	            public void onClick(DialogInterface dialog, int which) {
					ad.dismiss();
				}
			});
			ad.show();
		}
		// The analytics runnable runs 200 ms after the error. onSecondSelectionError cancels it if
		// it is still pending.
		mHandler.postDelayed(flurryRunnable, 200);
		
		int currentDifficulty = RouteManager.getInstance().getDifficultyLevel();
		
		// Re-checks the segment that matches RouteManager's current difficulty so the control
		// agrees with it. A level outside 0 to 2 leaves the control unchanged.
		switch (currentDifficulty){
			case 0:
				((SegmentController)(mActivity.findViewById(R.id.difficultyController))).check(R.id.easyDifficulty);
				break;
			case 1:
				((SegmentController)(mActivity.findViewById(R.id.difficultyController))).check(R.id.mediumDifficulty);
				break;
			case 2:
				((SegmentController)(mActivity.findViewById(R.id.difficultyController))).check(R.id.hardDifficulty);
				break;
		}
	}
	@Override
	public void onRouteCalculated(Vector<Vector<NavGeoPoint>> points) {
		Utils.setViewVisibility(mActivity, R.id.selectsecondinputlayout, View.GONE);
		if(points != null){
			int lly = Integer.MAX_VALUE;
			int llx = Integer.MAX_VALUE;
			int tpry = Integer.MIN_VALUE;
			int tprx = Integer.MIN_VALUE;
			for(int i = 0; i < points.size(); i++){
				for(int j = 0; j < points.elementAt(i).size() ; j++){
					NavGeoPoint p = points.elementAt(i).elementAt(j);
					int x = (int)p.getX();
					int y = (int)p.getY();
					if(x < llx){
						llx = x;
					}
					if(x > tprx){
						tprx = x;
					}
					if(y < lly){
						lly = y;
					}
					if(y > tpry){
						tpry = y;
					}
				}
			}
			// The midpoint is taken as low plus half the span, so x and y sit at the centre of the
			// route's bounding box.
			int x = llx + (tprx - llx)/2; 
			int y = lly + (tpry - lly)/2;
			// Since x is the midpoint, these hold half the bounding-box width and height, not the
			// full span.
			int greatestXDiff = Math.abs(x - llx);
			int greatestYDiff = Math.abs(y - lly);
			
			// The zoom is six times the larger half-span of the route divided by mapSide. For
			// example, a 1000-unit-wide route gives a half-span of 500, and with mapSide 600 the
			// zoom is 6 * 500 / 600 = 5.0. The division is in float, so a zero mapSide yields
			// infinity rather than an exception.
			float mpp = 6.0f * (Math.max(greatestXDiff, greatestYDiff)) / mapSide;
			AutoZoomInfo azi= new AutoZoomInfo();
			azi.p = new Point(x,y);
			azi.zoom = mpp;
			final AutoZoomInfo fazi = azi;
			// Autozoom is deferred by 300 ms through mHandler rather than applied inside this
			// callback.
			mHandler.postDelayed(new Runnable() {
				   public void run() {
					   mNMainView.setCenterForAutozoom(fazi, true, 0);
				   }
			}, 300);
			NavGeoPoint point = null;
			int psize = points.size();
			// The distance pin is placed at the middle point of the middle segment. If that
			// segment is empty, no pin is loaded even when other segments have points.
			if (psize > 0){
				int psizemezzi = psize / 2;
				
				int ppsize = points.elementAt(psizemezzi).size();
				if(ppsize > 0){
					int ppsizemezzi = ppsize / 2;
					
					point =points.elementAt(psizemezzi).elementAt(ppsizemezzi); 
				}
			}
			if(point != null){
				Point src = new Point((int) point.getX() , (int) point.getY());
				overlayView.loadDistanceBetweenRoutePins(src, true);
			}
		}
	}

	
	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// The binder is assumed to be a TrackServiceBinder. Any other binder throws
		// ClassCastException here.
		mTrackService = ((TrackService.TrackServiceBinder) service).getService();
		marineOnServiceConnected();
	}
	
	private void skiOnServiceConnected(){
		skiTrack = mTrackService.getSkiTrack();
		mActiveTrackItem = null;
		if(skiTrack != null){
			if(((RouteButton)routeButton).isActiveHCS()){
				((TrackButton)trackButton).setTrackState(1);		
			}else{
				((TrackButton)trackButton).setTrackState(2);
				Utils.setViewVisibility(mActivity, R.id.skiroute_track_components, View.VISIBLE);
			}
			trackIsRecoding = true;
			mActiveTrackItem = skiTrack.getTrack();
			// registrazione broadcast ricevitore
			IntentFilter dataFilter = new IntentFilter();
			dataFilter.addAction("update_data");
			dataFilter.addAction("update_plot");
			// The receiver is registered only while a track is recording. onServiceDisconnected
			// unregisters it.
			mBroadcastManager.registerReceiver(mReceiver, dataFilter);
			if (mTrackService.getPauseStatus()) {
				mTrackService.sendUpdatedNotif();
			}
		}else{
			trackIsRecoding = false;
			SavedData sd = new SavedData("Marine_EuropeHD");
			trackID = sd.trackID;
			// Only a positive saved id is loaded. If loading fails, the saved id is reset to -1
			// and persisted, so the failure does not repeat on the next connect.
			if(trackID > 0){
				try {
					mActiveTrackItem = (TrackItem)Utils.buildGenericItemFromId(mActivity, trackID);
				} catch (Exception e) {
					trackID = -1;
					sd.trackID = -1;
					sd.doSave();
				}
			}
			removeSelectionFromTrack();
			((TrackButton)trackButton).setTrackState(0);
			if(((RouteButton)routeButton).isSelected()){
				((RouteButton)routeButton).setRouteState(2);
				
				if (mActivity.findViewById(R.id.route_taporsearch_layout).getVisibility() != View.VISIBLE) {
					mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.VISIBLE);
				}
			}
		}
		// The max-elevation rows are shown only while recording, and the label text changes to
		// match.
		Utils.setViewVisibility(mElevationDialog, R.id.maxElevationLine , trackIsRecoding? View.VISIBLE:View.GONE);
		Utils.setViewVisibility(mElevationDialog , R.id.maxElevationInfo , trackIsRecoding? View.VISIBLE:View.GONE);
		TextView textView = (TextView) mElevationDialog.findViewById(R.id.ski_elevation_text);
		textView.setText(trackIsRecoding ? R.string.elevation : R.string.max_elevation);
		
		mNMainView.setTrack(mActiveTrackItem);
		mapview.setTrack(mActiveTrackItem);
		overlayView.setTrack(mActiveTrackItem);
		if(mNMainView.getOverlayView().isTracking())
			setTrackButton(2);
	}
	
	/**
	 * Works out which track is shown from the local skiTrack and the one the service is recording.
	 * Tracks with the same dbId are treated as the same recording still in progress.
	 */
	private void marineOnServiceConnected(){
		SkiTrack serviceTrack = mTrackService.getSkiTrack();
		if (serviceTrack != null){
			if (skiTrack != null){
				if (skiTrack.getTrack().dbId == serviceTrack.getTrack().dbId){
					trackIsRecoding = true;
					skiTrack = serviceTrack;
					mActiveTrackItem = skiTrack.getTrack();
				}else{
					// The service is recording a different track, so its track is saved if it has
					// more than one point and deleted otherwise. The local track is then shown but
					// is not recording.
					if (serviceTrack.getTrack().getTrack().getPointCount() > 1)
						mTrackService.saveSkiTrack();
					else
						mTrackService.deleteSkiTrack();
					mActiveTrackItem = skiTrack.getTrack();
					trackIsRecoding = false;
				}
			}else{
				trackIsRecoding = true;
				skiTrack = serviceTrack;
				mActiveTrackItem = skiTrack.getTrack();
		}
		}else{
			trackIsRecoding = false;
			// With no service track, the last local track is still shown, or nothing if there is
			// none.
			mActiveTrackItem = skiTrack != null ? skiTrack.getTrack() : null; 
		}
		
		mNMainView.setTrack(mActiveTrackItem);
		mapview.setTrack(mActiveTrackItem);
		overlayView.setTrack(mActiveTrackItem);
		if(trackIsRecoding)
			setTrackButton(2);
	}	

	@Override
	public void onServiceDisconnected(ComponentName name) {
		mBroadcastManager.unregisterReceiver(mReceiver);
	}
	

	@Override
	public void onSampleChanged(long sample) {
		// Drops any update still pending, so a burst of sample changes produces a single map and
		// top-bar update for the latest sample.
		if (updateSample != null)
			mHandler.removeCallbacks(updateSample);
		final long sam = sample;
		updateSample = new Runnable() {
			
			@Override
			public void run() {
				updateMapAndTopBarForCurrentSample(sam);
			}
						
		};
		mHandler.post(updateSample);
		
	}
	
	/**
	 * Three paths: an empty name shows an alert and restores the field; an unchanged name
	 * re-commits the track; a new name is committed only if no item of kind 3 already has it. On
	 * success the keyboard is hidden and the result carries trackID as "markerId".
	 */
	protected void saveTrackName(String name,View tokenHolder, DialogInterface todismiss){	
		String originalName = skiTrack.getTrack().getName();
		if (name.length() == 0){
			AlertDialog.Builder alertS = new AlertDialog.Builder(mActivity);
			alertS.setTitle(mActivity.getResources().getString(R.string.error));
			alertS.setMessage(mActivity.getResources().getString(R.string.alert_insert_name));
			alertS.setPositiveButton(mActivity.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton){
						dialog.cancel();
					}
				});
			alertS.show();
			if (trackNameET != null)
			trackNameET.setText(skiTrack.getTrack().getName());
		}else if ( name.toString().equals(skiTrack.getTrack().getName())){
			skiTrack.getTrack().setName(originalName);
			skiTrack.getTrack().commitOnDb(mActivity,false);
			if (mTrackService != null)
				mTrackService.saveSkiTrack();

			InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
		Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(tokenHolder.getWindowToken(), 0);
			Bundle b=new Bundle();
			b.putInt("markerId", trackID);
			Intent i=new Intent();
			i.putExtras(b);
			mActivity.setResult(1225341,i);
		}else {
			originalName = skiTrack.getTrack().getName();
			boolean alreadypresent = Utils.checkIfNameExists(mActivity, name.toString(), 3 );
			boolean done = false;
			if (!alreadypresent){ 
				skiTrack.getTrack().setName(name.toString());
				skiTrack.getTrack().temp = false;
				done = skiTrack.getTrack().commitOnDb(mActivity,false);
			}
			if (done) {
				InputMethodManager imm = (InputMethodManager)mActivity.getSystemService(
			Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(tokenHolder.getWindowToken(), 0);
				Bundle bu=new Bundle();
				bu.putInt("markerId", trackID);
				Intent i=new Intent();
				i.putExtras(bu);
				mActivity.setResult(1225341,i);
			}else {
				// The commit failed or the name was taken, so the previous name is restored before
				// the alert is shown.
				skiTrack.getTrack().setName(originalName);
				AlertDialog.Builder alertS = new AlertDialog.Builder(mActivity);
				alertS.setTitle(mActivity.getResources().getString(R.string.error));
				alertS.setMessage(mActivity.getResources().getString(R.string.alert_track_already_exist));
				alertS.setPositiveButton(mActivity.getResources().getString(R.string.ok),new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							dialog.cancel();
						}
					});
				alertS.show();
			}
		}
	}
	
	public void sendMapParameters() {
		SettingsData settings = SettingsData.getInstance(mActivity);
   	    NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();

		int depthUnits = settings.depthUnits;
		SettingsData defaults = SettingsData.buildDefault(mActivity);
		if (settings.selectedMap == null)
			settings.selectedMap = defaults.selectedMap;
		float f;
		// Outside S57 mode the user's safety depth is sent. In S57 mode the default safety depth
		// is converted into the user's depth units and sent instead.
		if(! settings.selectedMap.isS57Mode())
			f = (float)settings.safetyDepthsV2;
		else
			f = (float)SettingsData.doDepthConversion(defaults.safetyDepthsV2,defaults.depthUnits,depthUnits);
		float shallowArea = (float)settings.shallowArea;
		float depthContours = (float)settings.depthContours;
		float waterLevel = (float)settings.waterLevel; 
		float fishingRange[] = {(float) settings.fishingRangeLow,(float) settings.fishingRangeHigh};
		boolean easyView = settings.easyView;
		boolean fishingMode = settings.fishingMode;
		boolean seabedAreas = settings.seabedAreas;
		boolean advancedOverLayAllowed = true;

        InAppProductsManager inAppProductsManager = InAppProductsManager.getInstance();
        boolean isAmoTrialActive = BackedupCountersManager.getInstance().isTrialActiveForFeature(0);
        
        // Without the map-options purchase or an active trial for feature 0, or in S57 mode,
        // advanced overlays are turned off and their values neutralised, with contours forced to
        // 255. If the products manager is null, the user settings are sent unchanged.
        if(inAppProductsManager != null &&
        		((!inAppProductsManager.isProductPurchased(InAppProductsManager.getMapOptionStoreID()) && !isAmoTrialActive) 
        		|| settings.selectedMap.isS57Mode())){
			fishingMode = false;
			
			seabedAreas = false;
			waterLevel = 0.0f;
			fishingRange = new float[] {0.0f, 0.0f};
			depthContours = 255.0f;
			shallowArea = 0.0f;
			advancedOverLayAllowed = false;
        }
        
        navManager.setParameterValueForKey(advancedOverLayAllowed,"advancedOverlayAllowed");
		Log.i("CommonBase", "sendMapParameters advancedOverLayAllowed: " + advancedOverLayAllowed);

		
		navManager.setParameterValueForKey(depthUnits, "depthUnit");
		
		navManager.setParameterValueForKey(f, "safetyDepth");
		Log.i("CommonBase","sendMapParameters safetyDepths:" + f );
		navManager.setParameterValueForKey(shallowArea, "shallowDepthLimit");
		Log.i("CommonBase","sendMapParameters shallowArea:" + shallowArea );
		navManager.setParameterValueForKey(depthContours, "contoursDepth");
		Log.i("CommonBase","sendMapParameters depthContours:" + depthContours );
		navManager.setParameterValueForKey(waterLevel, "poolWaterLevel");
		Log.i("CommonBase","sendMapParameters waterLevel:" + waterLevel );
		navManager.setParameterValueForKey(fishingRange,"depthStrip");
		Log.i("CommonBase", "sendMapParameters fishingRange: " + fishingRange[0] + " - " + fishingRange[1]);
		navManager.setParameterValueForKey(easyView,"easyView");
		Log.i("CommonBase", "sendMapParameters EasyView: " + settings.easyView);
		navManager.setParameterValueForKey(fishingMode,"fishingMode");
		Log.i("CommonBase", "sendMapParameters fishingMode: " + settings.fishingMode);
		navManager.setParameterValueForKey(seabedAreas,"colouredSeabedArea");
		Log.i("CommonBase", "sendMapParameters seabedAreas: " + settings.seabedAreas);			
		
		// The attention check runs only when advanced overlays stay enabled.
		if(advancedOverLayAllowed){
			checkAttention();
		}
   }
	
	void startBasemapDownload(String[] regionCodes){
		// add the region to the download list
		BrinotorApplication.getNavRegionsFilter().addRegions(regionCodes, 3);
		mNMainView.endAnimation();
		BrinotorApplication.getNavBasemapsDownloader().DownloadBasemapsForRegions(regionCodes);
		
		NavTileManager tm = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		if (tm != null)
		{			
			// Downloaded regions are refreshed only when the tile manager is idle, or when there
			// is no tile manager at all.
			if (tm.getStatus() == NavTileManager.Status.IDLE){
				BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
			}
		} else {
			BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
		}
	}
	
	@Override
	public void basemapsModuleDidReceiveProgressUpdateWithReqID(int reqID, final int downloadedBytes, final int totBytes) {
		// The download callback is moved onto the UI thread because it updates views.
		mActivity.runOnUiThread(new Runnable(){
			@Override
			public void run() {
				mNMainView.showNewProgressBarIfPossible();
				// The percentage is computed in float and truncated. For example, 250 of 1000
				// bytes gives 25.
				float floatProgress = (float) downloadedBytes * 100.0f / (float) totBytes;
				mProgress = (int) floatProgress;
				mDownloadedBytes = downloadedBytes;
				mTotBytes = totBytes;
				mNMainView.setNewProgressBarValue(mProgress, mDownloadedBytes, mTotBytes);
			}	
		});
	}

	private void generalAlertConnectionFailed() {
		// The alert is shown only on a live activity that is not finishing. Otherwise the failure
		// is only logged.
		if(mActivity != null && !mActivity.isFinishing()){
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			builder.setTitle(mActivity.getString(R.string.basemap_downlaod_alert_title));
			builder.setMessage(mActivity.getString(R.string.basemap_downlaod_alert_text));
			builder.setNegativeButton(mActivity.getString(R.string.close),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			dialog.show();
		}else{
			Log.e("CommonBase", "generalAlertConnectionFailed - Invalid activity");
		}
	}
}
