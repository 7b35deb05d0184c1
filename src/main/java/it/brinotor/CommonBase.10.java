package it.brinotor;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.enm.EditRouteController;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.map.SavedData;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.Cell;
import it.brinotor.track.MyDataPack;
import it.brinotor.track.MyNaviRunInfo;
import it.brinotor.track.RunKind;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.XYPlotHCS;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navtrack.TrackPoint;

public class CommonBase implements DialogInterface.OnClickListener, ServiceConnection, View.OnClickListener, GetTokenInterface, RouteManager.RouteStatesListener, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener{
    
    private PopupWindow attentionWindow;
    private boolean shouldShowAttention = false;
    public CheckBox locationButton;
    private int maxSide;
    private CheckBox attentionButton;
    int offset;
    private Handler delayedHandler;
    private Runnable delayedShowAction;

    private boolean MYINFO_SIGHT = false;
    protected Activity mActivity;
    protected NMapView mapview;

    protected NMainView mNMainView;
    protected NOverlayView overlayView;
    public SettingsData settingsData;
    protected SharedPreferences mPreferences;
    private boolean playbackMode;
    Rect tmpRect;
    private SkiTrack skiTrack;
    private boolean touchedAtLeast;
    private Handler mHandler;
    Route activeR;
    private LinearLayout routeEditAdditionalControls;
    private LinearLayout routeEditConsoleContainer;
    protected static MapInfos extents;
    private boolean isExiting;

	private CenterTrackRunnable centerfortrack;
	
    private void checkAttention() {
    	final SettingsData settings = SettingsData.getInstance(mActivity);
    	float waterLevel = settings.waterLevel;
    	NMainView.MODE currentMode = mNMainView.getCurrentMode();
    	// Outside the normal and download modes the button is hidden before the null check, so
    	// attentionButton has to be set up before this runs.
    	if(currentMode != NMainView.MODE.NORMAL_MODE && currentMode != NMainView.MODE.DOWNLOAD_INSTALL){
    		attentionButton.setVisibility(View.GONE);
    		return;
    	};
    	
    	// An INVISIBLE button is left exactly as it is, unlike GONE, which is still updated below.
    	if(attentionButton == null || attentionButton.getVisibility() == View.INVISIBLE){
    		return;
    	}
    	if(waterLevel > 0.0){
    		attentionButton.setVisibility(View.VISIBLE);
    		// In download mode the popup appears only when it was asked for. An open popup is
    		// moved instead of recreated.
    		if(currentMode != NMainView.MODE.DOWNLOAD_INSTALL || shouldShowAttention){
	  	    	if(attentionWindow == null){
	  	    		if(shouldShowAttention){
	  	    			delayedHandler = new Handler();
	  	    			delayedShowAction = new Runnable() {
							
							@Override
							public void run() {
								handleAttentionButton();
							}
						};
	  	    			Animation bounce = AnimationUtils.loadAnimation(mActivity, R.anim.attention_bounce);
	  	    			Animation.AnimationListener bounceListener = new Animation.AnimationListener(){

							@Override
							public void onAnimationEnd(Animation animation) {
								attentionButton.clearAnimation();
								
							}

							@Override
							public void onAnimationRepeat(Animation animation) {
							}

							@Override
							public void onAnimationStart(Animation animation) {
							}
	  	    				
	  	    			};
	  	    			bounce.setAnimationListener(bounceListener);
	  	    			attentionButton.startAnimation(bounce);
	  	    			// The popup opens through handleAttentionButton one second later, after
	  	    			// the bounce has started.
	  	    			delayedHandler.postDelayed(delayedShowAction, 1000);
	  	    		}
	  	    	}
      		    else if(attentionWindow != null){
      		    //update Popup position
      		    	this.updateAttention();
      		    }
    		}
    	}
    	else if(waterLevel <= 0.0){
    		attentionButton.setVisibility(View.GONE);
    		// With no water level set, an open popup is closed through the same toggle that opens
    		// it.
    		if(attentionWindow != null){
    			this.handleAttentionButton();
    		}
    	}
    }
	/**
	 * A PopupWindow is moved here by dismissing it and showing it again at the new bottom offset.
	 */
	private void updateAttention() {
		attentionWindow.dismiss();
		RelativeLayout main = (RelativeLayout) mActivity.findViewById(R.id.mainarea); 
	    int offset = this.calculateOffsetFromBottomForAttentionPopup();
	    attentionWindow.showAtLocation(main, Gravity.BOTTOM | Gravity.RIGHT, 0, offset);
	}


	private void debugScreen() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager wm = mActivity.getWindowManager(); 
		Display d = wm.getDefaultDisplay();
		d.getMetrics(dm);
		int dp = (int)mActivity.getResources().getDimension(R.dimen.buttonPopupArrowMargin);
		Log.i("ScreenDebug", dm.toString()+" Margin value: "+dp+"dip");
		
	}

	/**
	 * The trial flags are removed once they are handled, so the same intent does nothing again if
	 * it is delivered a second time. The route trial takes precedence over the options trial.
	 */
	private void handleIntent(final Intent intent){
		boolean enmTrial = intent.getBooleanExtra("ENM_TRIAL_STARTED", false);
		if (enmTrial){
			createAndEditNewRoute();
			intent.removeExtra("ENM_TRIAL_STARTED");
		}
		else{
			boolean moTrial = intent.getBooleanExtra("MO_TRIAL_STARTED", false);
			if(moTrial)	{
				intent.removeExtra("MO_TRIAL_STARTED");
				Intent intent1 = new Intent(mActivity.getApplicationContext(), MapOptionsActivity.class);
	            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            mActivity.startActivity(intent1);
	            
			}
			else{
				final String action = intent.getAction();
				if(action != null){
						// Handle Tides, sights and currents data!
						removeRouteFromScreenAndDisableConsole();
						if(action.equals("it.brinotor.myinfo.SIGTH_ACTION")){
							showSight();
							MYINFO_SIGHT = true;
							shouldShowAttention = false;
							
						}
						else if(action.equals("it.brinotor.myinfo.PIN_ACTION")){
							mapview.clearScreen();
							// getExtras() returns null when the intent carries no extras. The PIN
							// action relies on "type" and "position" being present.
							int type = intent.getExtras().getInt("type");
							int pos = intent.getExtras().getInt("position");
							int x = intent.getIntExtra("x", 0);
							int y = intent.getIntExtra("y", 0);
							showTideAndCurrentPin(type, pos , x, y);
						}
						else if(action.equals("it.brinotor.myinfo.WIND_ACTION")){
							Bundle b = intent.getBundleExtra("xy");
							showWind(b);
					    } 
						if(mActivity instanceof GoogleMapsMainActivity){
							((GoogleMapsMainActivity)mActivity).isMyInfo = true;
						}
				}
			
		}
       
	}
	}
    
	private int calcMoveToOffsetY(final float scale){
		int videoHeightHalf = 0;
		View vt = mActivity.findViewById(R.id.searchcontainer_l);
		View vb = mActivity.findViewById(R.id.sightBottom);
		if (vt!=null && vb!=null && vt.getVisibility() == View.VISIBLE && vb.getVisibility() == View.VISIBLE){
			float videoOffset = ((float)vb.getHeight() - (float)vt.getHeight()) *.5f;
			// Scales half the height difference between the bottom sight bar and the top search
			// bar from screen pixels into map units, by scale times mapSize over maxSide. Example:
			// bars of 200 and 100 pixels, with scale 1, mapSize 512 and maxSide 1024, give 50
			// times 0.5, which is 25. The result is 0 unless both bars are visible.
			videoHeightHalf = (int)( videoOffset * ((scale * (float)extents.mapSize) / + (float)extents.maxSide) );
		}
		return videoHeightHalf;
	}
	
	private void hideMenuBar(){
		((LinearLayout)mActivity.findViewById(R.id.lowerMenu)).setVisibility(View.GONE);
	}
	private void showMenuBar(){
		if(mActivity instanceof MainActivityInterface){
			int theLayoutId = ((MainActivityInterface)mActivity).getLayoutID();
			// These layouts show no lower menu, so it is left hidden.
			if(theLayoutId == R.layout.nearby_mainscreen || 
					theLayoutId == R.layout.map_options_layout || 
					theLayoutId == R.layout.map_options_advanced_layout ||
					theLayoutId == R.layout.map_options_hd_layout ||
					theLayoutId == R.layout.map_options_hd_advanced_layout )
				return;
		}
		((LinearLayout)mActivity.findViewById(R.id.lowerMenu)).setVisibility(View.VISIBLE);
	}
	private void enableRouteNavigationConsole(final int x, final int y){
	}
	private void enableRouteNavigationConsole(){
		if(activeR != null){
			mNMainView.setRouteInConsole(true);
			overlayView.setRouteInConsole(true);
			overlayView.disableEditing();
			overlayView.startRouteNavigation(activeR, mActivity);
			mNMainView.autozoom(0, 0, true, true);
		}
	}
	private void disableRouteNavigationConsole(){
		if(Utils.isNavigationModuleAvailable(mActivity)){
			mNMainView.setRouteInConsole(false);
			overlayView.setRouteInConsole(false);
			// While exiting, the navigation keys stay saved so navigation can resume on the next
			// start.
			if(!isExiting){
				SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.remove("NAVIGATING");
				editor.remove("NAVIGATING_OFFSET");
				editor.remove("NAVIGATING_OFFSET_X");
				editor.commit();
			}
		}
	}
	
	private void enableEditRouteMode(){
		if(routeEditAdditionalControls != null)
			routeEditAdditionalControls.setVisibility(View.VISIBLE);
		if(routeEditConsoleContainer != null)
			routeEditConsoleContainer.setVisibility(View.VISIBLE);
		SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editore = mPreferences.edit();
		editore.putBoolean("editing_route", true);
		editore.commit();
	}
	private void disableEditRouteMode(){
		if(routeEditAdditionalControls != null)
			routeEditAdditionalControls.setVisibility(View.GONE);
		if(routeEditConsoleContainer != null){
			routeEditConsoleContainer.findViewById(R.id.infoBox).setVisibility(View.GONE);
			routeEditConsoleContainer.findViewById(R.id.emptyRouteHint).setVisibility(View.VISIBLE);
			routeEditConsoleContainer.setVisibility(View.GONE);
		}
		SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editore = mPreferences.edit();
		editore.remove("editing_route");
		editore.commit();
	}
	
	private void noFixDialog(){
	}
	
	private void removeRouteFromScreenAndDisableConsole(){
		FlurryAgent.endTimedEvent("2 - Time spent in Route");
		locationButton.setChecked(false);
        // A failure to turn off auto-center is only logged, so the rest of the teardown still
        // runs.
        try {
			NLocationManager.getInstance().setAutoCenter(false);
		} catch (Exception e) {
			e.printStackTrace();
		}
        disableRouteNavigationConsole();
        mNMainView.routeDetailsController.hideUI();
        showMenuBar();
		if(activeR != null){
			activeR.unselectAll();
			// A dbId of -1 marks the route as unsaved, the same id a new route is given.
			activeR.dbId = -1;
		}
		overlayView.removeActiveRoute();
		activeR = null;
		final boolean isInNavigationMode = this.mPreferences.getBoolean("NAVIGATING", false);
    	// The saved route id is cleared unless the app is exiting in the middle of navigation, so
    	// the route can be restored later.
    	if(!(isExiting && isInNavigationMode)){
    		final SavedData savedData = new SavedData("Marine_EuropeHD");
			savedData.routeID = -1;
			savedData.doSave();
    	}
	}
	
	private void createAndEditNewRoute(){
		mNMainView.removeInvitationsFromScreen(false);
		overlayView.removeSpeedBannerFromScreen();
		mNMainView.mEditRouteController.setRouteButton(true);
		FlurryAgent.logEvent("Home Screen - New Route Button pressed");
		// Starts the timed event that removeRouteFromScreenAndDisableConsole ends.
		FlurryAgent.logEvent("2 - Time spent in Route", true);
		activeR = new Route(-1);
		activeR.setName(Utils.getFirstNameForKind( 2, mActivity.getApplicationContext() ));
		mNMainView.getOverlayView().enableEditing(activeR);
		mNMainView.getOverlayView().isStartPointFromGPSDeleted = false;
		if(Utils.isNavigationModuleAvailable(mActivity)){
			
			// The controller is created lazily the first time, and later new routes reuse it.
			// setRouteButton is called on it above, before this null check.
			if(mNMainView.mEditRouteController == null)
				mNMainView.mEditRouteController = new EditRouteController(mActivity, mNMainView, activeR);
			else
				mNMainView.mEditRouteController.setCurrentRoute( activeR );
			
			mNMainView.mEditRouteController.startUI();
			mNMainView.mEditRouteController.startEditMode();
			mNMainView.setRouteInConsole(false);
		}
	}
	
	
	/**
	 * Touches inside either plot during playback go to both plots, which keeps them in step, and
	 * the event is consumed. A touch anywhere else returns false so normal dispatch carries on.
	 * tmpRect must not be null.
	 */
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if(playbackMode == true){
			XYPlotHCS altitudePlot = (XYPlotHCS)mActivity.findViewById(R.id.altitudePlot);
			XYPlotHCS speedPlot = (XYPlotHCS)mActivity.findViewById(R.id.speedPlot);
			altitudePlot.getGlobalVisibleRect(tmpRect);
			if(tmpRect.contains((int)ev.getX(), (int)ev.getY())){
				altitudePlot.touched(ev,mActivity.findViewById(R.id.radiogroup));
				speedPlot.touched(ev,mActivity.findViewById(R.id.radiogroup));
				touchedAtLeast = true;
				return true;
			}
			speedPlot.getGlobalVisibleRect(tmpRect);
			if(tmpRect.contains((int)ev.getX(), (int)ev.getY())){
				altitudePlot.touched(ev,mActivity.findViewById(R.id.radiogroup));
				speedPlot.touched(ev,mActivity.findViewById(R.id.radiogroup));
				touchedAtLeast = true;
				return true;
			}				
		}
		return false;
	}

	
	private void updateMapAndTopBarForCurrentSample(final long time) {
		Log.e("SAMPLE", "CHANGED");
		final Vector<Vector<Cell>> cells = skiTrack.getDataSource();
		TrackPoint point = null;
        MyNaviRunInfo thisrunInfo = null;
        MyDataPack thisdataPack = null;
        int runnumber = 0;
        int liftnumber = 0;
        int numtoset = 0;
        TrackPoint lastCandidate = null;
		// Walks runs in order and stops at the first point later than the requested time; the
		// point shown is the last one at or before that time, and the run and pack shown are those
		// of the cell holding the later point. Example: points at 10, 20 and 30 with time 25 show
		// the point at 20.
		for(int i = 0; i < cells.size() && point == null; i++){
			// Only the first cell of each run decides its kind. Runs and lifts are numbered
			// separately, so the label reads for example "Run 3" or "Lift 2" no matter how the two
			// kinds interleave.
			if(cells.elementAt(i).elementAt(0).info.runType !=  RunKind.UNKNOWN_UP && cells.elementAt(i).elementAt(0).info.runType != RunKind.CLIMB_TYPE){
				runnumber++;
				numtoset = runnumber;
			}
			else{
				liftnumber++;
				numtoset = liftnumber;
			}
			final Vector<Cell> tmpCells = cells.elementAt(i);
			Log.e("EXAMINIG ", "CELL "+i);
			for(int j = 0; j < tmpCells.size() && point == null; j++){	
				final Cell c = tmpCells.elementAt(j);
				for(int k = 0; k < c.info.trackPoints.size() && point == null; k++){
					final TrackPoint p = c.info.trackPoints.elementAt(k);
					// A point whose time equals the requested time counts as a candidate, not as
					// past the target.
					if(p.getTime() > time ){
						Log.e("SAMPLE FOUND", "IN CELL "+i);
						// If the very first point is already later than the time, lastCandidate is
						// still null, so no point is shown, but the top bar is still filled from
						// this run.
						point = lastCandidate;
						thisrunInfo = c.info;
						thisdataPack = c.pack;
					}
					else{
						lastCandidate = p;
					}
				}
			}
		}
		// The time is past every point, so the last point is shown. thisrunInfo stays null, so the
		// top bar keeps its earlier values.
		if(point == null){
			point = lastCandidate;
		}
		if(point != null){
			final Point p = new Point(point.getX(), point.getY());
			if(mNMainView.checkifShouldZoom(p)){
				// Drops any centering still queued so only the newest sample is animated to.
				mHandler.removeCallbacks(centerfortrack);
				centerfortrack.setPoint(p);
				mHandler.post(centerfortrack);
			}
			else{
				mHandler.post(new Runnable() {
					
					public void run() {
						Log.e("NOT ANIMATING", "NOT ANIMATING");
						overlayView.getTrackPinView().setPoint(p);
						// An identity transform with no movement forces the overlay to redraw at
						// the current view.
						overlayView.multiTouchEvent(0, 0, 1, 0, 0, new Matrix());
					}
				});
			}
		}
		if(thisrunInfo != null){
			// The default name is stored back on the run info, so it only has to be filled once.
			if(thisrunInfo.runName == null){
				if( thisrunInfo.runType == RunKind.CLIMB_TYPE || thisrunInfo.runType == RunKind.UNKNOWN_UP)
					thisrunInfo.runName = mActivity.getString(R.string.lift);
				else
					thisrunInfo.runName = mActivity.getString(R.string.run);
			}
			String verticalName;
			if(thisrunInfo.runType == RunKind.CLIMB_TYPE || thisrunInfo.runType == RunKind.UNKNOWN_UP)
				verticalName = mActivity.getString(R.string.lift);
			else
				verticalName = mActivity.getString(R.string.run);
			verticalName += " "+numtoset;
			final String runName = thisrunInfo.runName;
			final int difficulty = thisrunInfo.difficulty;
			int iconId;
			
			if(thisrunInfo.runType == RunKind.CLIMB_TYPE)
				iconId = R.drawable.lift_detail_icon;
			else if(thisrunInfo.runType == RunKind.UNKNOWN_UP)
				iconId = R.drawable.up_gray;
			else if(thisrunInfo.runType == RunKind.UNKNOWN_DOWN)
				iconId = R.drawable.down_gray;
			else
			    iconId = Utils.getIconForDifficulty(difficulty);
			int arrowId;
			
			if(thisrunInfo.runType == RunKind.CLIMB_TYPE || thisrunInfo.runType == RunKind.UNKNOWN_UP)
				arrowId = R.drawable.up_r_white;
			else
				arrowId = R.drawable.down_r_white;
			
			
			int arrowId2;
			
			if(thisrunInfo.runType == RunKind.CLIMB_TYPE || thisrunInfo.runType == RunKind.UNKNOWN_UP)
				arrowId2 = R.drawable.up_a_white;
			else
				arrowId2 = R.drawable.down_white;
			
			
			// thisdataPack is set together with thisrunInfo, so it is present whenever this block
			// runs.
			final double distance = thisdataPack.distance;
			// Lifts and upward runs report the height gained, other runs the height lost.
			final double posHeightSum = thisrunInfo.runType == RunKind.CLIMB_TYPE || thisrunInfo.runType == RunKind.UNKNOWN_UP ? thisdataPack.posHeightSum : thisdataPack.negHeightSum;
			final SpannableStringBuilder timeString = Utils.formatSKITime(mActivity, thisrunInfo.elapsedSecs,15,10);
			
			TextView runOrLift = (TextView) mActivity.findViewById(R.id.liftOrRun);
			runOrLift.setText(verticalName);
			TextView title = (TextView) mActivity.findViewById(R.id.title);
			title.setText(runName);
			TextView distanceTV = (TextView) mActivity.findViewById(R.id.distance);
			final float distance_ = Utils.convertDistance(settingsData.distanceUnits, (float)distance); // Distanza
			distanceTV.setText(String.valueOf(distance_).concat(Utils.getDistanceLabel(settingsData.distanceUnits,distance_)));
			TextView distanceTV1 = (TextView) mActivity.findViewById(R.id.distance2);
			distanceTV1.setText(String.valueOf((int)posHeightSum).concat(Utils.getSKIDistanceLabel(settingsData.distanceUnits)));
			ImageView iw = (ImageView) mActivity.findViewById(R.id.liftIcon);
			iw.setImageResource(iconId);
			ImageView iw1 = (ImageView) mActivity.findViewById(R.id.arrow_pb);
			iw1.setImageResource(arrowId);
			ImageView iw2 = (ImageView) mActivity.findViewById(R.id.arrow_pb2);
			iw2.setImageResource(arrowId2);
			((TextView) mActivity.findViewById(R.id.time)).setText(timeString);
		}
		
	}
	@Override
	public void onRouteStart() {
		mActivity.findViewById(R.id.route_taporsearch_layout).setVisibility(View.VISIBLE);
		
		mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.GONE);
		
		mNMainView.mEditRouteController.setRouteButton(true);
	}
	@Override
	public void onRouteStop() {
		Utils.setViewVisibility(mActivity, R.id.route_taporsearch_layout, View.INVISIBLE);
		Utils.setViewVisibility(mActivity, R.id.skiroute_ll, View.GONE);
		
		mNMainView.mEditRouteController.setRouteButton(false);
	}
}
