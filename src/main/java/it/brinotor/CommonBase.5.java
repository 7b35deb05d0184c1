package it.brinotor;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.myinfo.MyInfoDescriptor;
import it.brinotor.myinfo.MyInfoEditActivity;
import it.brinotor.myinfo.MyInfoSearch;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.weather.WindBarController;
import it.brinotor.weather.WindControllerInterface;
import it.brinotor.weather.WindViewController;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.TrackButton;
import java.util.Calendar;
import galberio.navnetwork.NavBasemapsDownloader;

public class CommonBase implements DialogInterface.OnClickListener, ServiceConnection, View.OnClickListener, GetTokenInterface, RouteManager.RouteStatesListener, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener {
	public static final int BING = 5;
	public static final int TERRAIN = 6;
	
protected static MapInfos extents;

protected Activity mActivity;
EditText searchBox;
private LinearLayout myInfoL;
Route activeR;
public CheckBox locationButton;
private WindViewController winds;
protected NOverlayView overlayView;
protected NMainView mNMainView;
private Handler mHandler;
private boolean sightEnabled;
private boolean tideAndCurrentEnabled;
private boolean windEnabled;
int r;
private String locationName;
public SettingsData settingsData;
private WindBarController mBarController;
protected NMapView mapview;
private View trackButton;
private boolean trackIsRecoding;
private View routeButton;

	
	private void searchMarinas(boolean startSearch) {
		
		View container = myInfoL.findViewById(R.id.searchcontainer_l);
		if(container != null)
			container.setVisibility(View.GONE);
		
		Intent i = new Intent(mActivity, MyInfoSearch.class);
		// Midpoint taken as west plus half the span rather than (west+east)/2, so the sum of two
		// large coordinates is never formed. With west=1000 and east=3000 this gives 2000.
		int centerX = extents.getWest() + (extents.getEast() -  extents.getWest()) / 2;
		int centerY = extents.getSouth() + (extents.getNorth() -  extents.getSouth()) / 2;
		i.putExtra("centerX", centerX);
		i.putExtra("centerY", centerY);
		if(startSearch) {
			i.putExtra("startSearch", true);
			i.putExtra("key", searchBox.getText().toString());
		}
		// Request code 30 is also used when the confirm button opens the edit screen, so the
		// activity result handler cannot tell the search screen and the edit screen apart by code
		// alone.
		mActivity.startActivityForResult(i, 30);
	}
	
	
	private void showTideAndCurrentPin(int stationId, int type, int x, int y) {
		mapview.setCenterAtZoomLevel(new android.graphics.Point(x, y), 501);
		overlayView.setPosition(stationId, type, x, y);
		overlayView.toggleBaloonInit(true);
		tideAndCurrentEnabled = true;
		RelativeLayout ll = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		toggleButtons(ll, View.GONE, 2);
		overlayView.invalidate();
	}
	
	
	private void showSight() {
		overlayView.enableMyInfoSight();
		RelativeLayout mainArea = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		toggleButtons(mainArea, View.GONE, 1);


		Log.i("CommonBase", "show sigth: " + extents.getEast());
		
		boolean osmSet = settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN;
		boolean bingSet = settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING;
		boolean showLogo = osmSet || bingSet;
		final int logoVisiblity = showLogo ? View.VISIBLE : View.INVISIBLE;
        int logoRes = -1;
        if(showLogo) {
        	logoRes = osmSet ? R.drawable.osmlogo : R.drawable.binglogo;
        }
		
		// Inflation runs only once per sight session. Later calls reuse myInfoL and only rebind
		// the search and button listeners below, so no second container is added to mainArea.
		if(!sightEnabled) {
            // Phones are locked to portrait while the sight is shown. The confirm handler releases
            // the lock again 500 ms after opening the edit screen.
            if (!mActivity.getResources().getBoolean(R.bool.isTablet)) {
                mActivity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
            LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View container = li.inflate(R.layout.myinfocontainer, null);
            myInfoL  = (LinearLayout) container.findViewById(R.id.stc);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomdown, mNMainView);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomup, mNMainView);
			
			Utils.setViewOnClickListener(myInfoL, R.id.locationButton, this);
			
			Utils.setViewVisibility(myInfoL, R.id.googleLogo, logoVisiblity);
			if(logoRes!=-1){
				ImageView view = (ImageView)myInfoL.findViewById(R.id.googleLogo);
				view.setImageResource(logoRes);
			}
			View scaleSightsLine = myInfoL.findViewById(R.id.scaleText);
			mNMainView.setSight((CompoundButton)myInfoL.findViewById(R.id.locationButton), scaleSightsLine);
			overlayView.setSightScaleText(scaleSightsLine); 
			mainArea.addView(myInfoL);
			sightEnabled = true;

			// Runs after sightEnabled is set, so a repeated call does not disable the overlay
			// twice.
			overlayView.disableSightOverlay();
		}
		
		searchBox = (EditText) myInfoL.findViewById(R.id.myInfoSearch);
		searchBox.setOnClickListener(this);			
		searchBox.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				
				// Only ACTION_DOWN is handled, so one Enter press starts one search and not a
				// second one on key up. Other keys return false and still reach the text field.
				if(event.getAction() == KeyEvent.ACTION_DOWN)
					switch (keyCode) {					
					case KeyEvent.KEYCODE_DPAD_CENTER:
					case KeyEvent.KEYCODE_ENTER:
						searchMarinas(true);
						InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);		
						imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
						
						return true;
					}
				return false;
			}
		});
		
		Button searchBtn = (Button) myInfoL.findViewById(R.id.myInfoSearchButton);
		searchBtn.setOnClickListener(this);
		
		Button confirmButton = (Button) myInfoL.findViewById(R.id.confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				MyInfoDescriptor mid = saveCurrentLocation();
				Intent i = new Intent(mActivity, MyInfoEditActivity.class);
				i.putExtra("descriptor", mid);
				i.putExtra("location", -2);
				mActivity.startActivityForResult(i, 30);
				
				// The delay lets the edit activity start before the orientation lock is released,
				// so the screen under it does not rotate in between.
				mHandler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						mActivity.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);						
					}
				}, 500);
			}
		});
			

	}

	
	
	/**
	 * Saves the point the sight marks, not the plain map centre. The centre is shifted vertically
	 * by calcMoveToOffsetY(1.5F) so the stored position matches the sight drawn above the middle
	 * of the view.
	 */
	private MyInfoDescriptor  saveCurrentLocation() {
		int centerX = extents.getWest() + (extents.getEast() -  extents.getWest()) / 2;
		int centerY = extents.getSouth() + (extents.getNorth() -  extents.getSouth()) / 2;
		
		centerY+=calcMoveToOffsetY(1.5F);

		return MyInfoDescriptor.createInfoDescriptor(centerX, centerY, locationName, mActivity);
	}
	
	/**
	 * The viewRequest value picks a layout. 0 is zoom plus location, 1 is the sight or wind mode
	 * with search, camera and chart selector forced GONE, 2 is the location button only, and 3
	 * hides everything and returns early. Modes other than 3 then apply the visibility to the
	 * shared buttons below, while the scale layout always ends up INVISIBLE.
	 */
	protected void toggleButtons(RelativeLayout mainArea, int visibility, int viewRequest) {
		switch (viewRequest) {
		case 0:
			
			Utils.setViewVisibility(mainArea, R.id.zoomup, visibility);
			Utils.setViewVisibility(mainArea, R.id.zoomdown, visibility);
			locationButton.setVisibility(visibility);
			break;
		case 1:
			Utils.setViewVisibility(mainArea, R.id.zoomup, visibility);
			Utils.setViewVisibility(mainArea, R.id.zoomdown, visibility);
			// The same ids are hidden both through the activity and through mainArea, so they end
			// up hidden whichever of the two holds them.
			Utils.setViewVisibility(mActivity, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.camera, View.GONE);
			Utils.setViewVisibility(mainArea, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mainArea, R.id.camera, View.GONE);
			Utils.setViewVisibility(mainArea, R.id.chart_selector_button, View.GONE);
			locationButton.setVisibility(visibility);
			break;
		case 2:
			locationButton.setVisibility(visibility);
			break;
		case 3:
			Utils.setViewVisibility(mainArea, R.id.zoomup, View.GONE);
			Utils.setViewVisibility(mainArea, R.id.zoomdown, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.searchButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.camera, View.GONE);
			Utils.setViewVisibility(mActivity,  R.id.lowerMenu, View.GONE);
			Utils.setViewVisibility(mActivity,  R.id.distanceButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.locationButton, View.GONE);
			Utils.setViewVisibility(mActivity, R.id.scaleLayout, View.GONE);
			return;
		default:
			break;
		}
		
		Utils.setViewVisibility(mainArea, R.id.searchButton, visibility);
		Utils.setViewVisibility(mainArea, R.id.camera, visibility);
		Utils.setViewVisibility(mainArea,  R.id.lowerMenu, visibility);
		Utils.setViewVisibility(mainArea, R.id.settingsButton, visibility);
		boolean osmSet = settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN;
		boolean bingSet =settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING;
		boolean showLogo = osmSet || bingSet;
		// The logo follows the overlay setting, not the requested visibility, so it stays visible
		// on TERRAIN or BING even when the other buttons are hidden.
		Utils.setViewVisibility(mainArea, R.id.googleLogo, showLogo ? View.VISIBLE : View.INVISIBLE);
		
		Utils.setViewVisibility(mainArea, R.id.distanceButton, visibility);
		Utils.setViewVisibility(mainArea, R.id.scaleLayout, View.INVISIBLE);
	}


	/**
	 * This refreshes activeR from the database. If the route was deleted, any edit in progress is
	 * ended and the route is cleared from the view and the button. If it still exists, only its
	 * name is updated. It returns whether a route is still active.
	 */
	private boolean checkForActiveRoute() {
		if(activeR != null) {
			Route route = Route.loadRoute(activeR.dbId, mActivity.getApplicationContext());
			if(route == null) {
				// Editing mode is left before the route is removed, so the overlay is not left
				// editing a route that no longer exists.
				if (NOverlayView.editingRoute) {
					NOverlayView.editingRoute = false;
					mNMainView.getOverlayView().disableEditing();
				}
				mNMainView.setRoute(null);
				mNMainView.getOverlayView().removeActiveRoute();
				activeR = null;
				mNMainView.mEditRouteController.setRouteButton(false);
			} else {
				activeR.setName(route.getName());
			}
		}
		if(activeR == null)
			return false;
		return true;
	}
	


	public void disableForecast() {
		/* Disable the overlay to show samples */
		overlayView.hideBaloon();
		winds.disable();
		winds.setReactivate(false);
		winds.setVisibility(View.GONE);
		overlayView.setWinds(null);
	}

	
	
	public void disableOSM() {
		Log.d("disableOSM", "disableOSM");
        mNMainView.removeOSMView();
	}
	
	public void enableOSM(int routeOrigin) {   
	    boolean enabled = mNMainView.isOSMEnalbed(routeOrigin);
	    Log.i("CommonBase", "enabled: " + enabled);
	    if (!enabled) {
	        mNMainView.enableOSMView(routeOrigin);	       
	    }

	}
	
	
	private void showWind(Bundle b) {

		// The wind view is set up only once while it is inactive. Without windEnabled, every call
		// would add another container to mainArea.
		if(winds != null && !windEnabled){
						
			// The zoom is set first, and then the view is centred on the x and y taken from the
			// bundle without animation.
			mNMainView.setCenter(809.0);
			int x = b.getInt("x");
			int y = b.getInt("y");
			mNMainView.setCenter(new Point(x, y), false);
			windEnabled = true;
			winds.enable();
			winds.setVisibility(View.VISIBLE);
			boolean osmSet =settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN;
			boolean bingSet =settingsData.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING;
			boolean showLogo = osmSet || bingSet;
			final int logoVisiblity = showLogo ? View.VISIBLE : View.INVISIBLE;
			int logoRes = -1;
			if(showLogo) {
				logoRes = osmSet ? R.drawable.osmlogo : R.drawable.binglogo;
			}
			LayoutInflater li = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v =  li.inflate(R.layout.mywindcontainer, null);
			myInfoL = (LinearLayout) v.findViewById(R.id.stc);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomdown, mNMainView);
			Utils.setViewOnClickListener(myInfoL, R.id.zoomup, mNMainView);
			Utils.setViewOnClickListener(myInfoL, R.id.locationButton, this);
			Utils.setViewVisibility(myInfoL, R.id.googleLogo, logoVisiblity);
			if(logoRes!=-1){
				ImageView view = (ImageView)myInfoL.findViewById(R.id.googleLogo);
				view.setImageResource(logoRes);
			}
			myInfoL.findViewById(R.id.doneButton).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// Done closes the whole activity and does not just remove the wind container.
					mActivity.finish();					
				}
			});
			
			View scaleSightsLine = myInfoL.findViewById(R.id.scaleText);
			final RelativeLayout mainArea = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
			toggleButtons(mainArea, View.GONE, 1);
			mainArea.addView(myInfoL);
			overlayView.setSightScaleText(scaleSightsLine); 
			
			ProgressBar progress = (ProgressBar)myInfoL.findViewById(R.id.MyWindContainerprogressBar);
			SeekBar seekbar = (SeekBar) myInfoL.findViewById(R.id.MyWindContainerSeekBar);
			// The progress bar and the seek bar share the range 0 to 24 and both start at 0.
			progress.setProgress(0);
			progress.setMax(24);
			seekbar.setProgress(0);
			seekbar.setMax(24);
			
			TextView hourtext = (TextView)myInfoL.findViewById(R.id.MyWindContainerHour);
			TextView date = (TextView)myInfoL.findViewById(R.id.MyWindContainerDate);
			ImageButton play = (ImageButton) myInfoL.findViewById(R.id.MyWindContainerPlayButton);
			
			mBarController = new WindBarController(myInfoL, play, progress, seekbar, hourtext, date);
			mBarController.hideSeekBar();
			
			mBarController.setTimeAndDate(Calendar.getInstance());
			mBarController.setWindViewListener(new WindControllerInterface() {
				
				@Override
				public void updateData() {}
				
				@Override
				public void dismissBaloon() {
					overlayView.hideBaloon();					
				}

			});
			
			winds.setWindBarController(mBarController);
			overlayView.setWinds(winds);
		    mNMainView.setWindBarController(mBarController);
		}
	}
	
	/**
	 * Every item is reported as handled, including item 3.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case 3: return true;
		}
		return true;
	}
	
	
	/**
	 * It changes the selected route to th 'Not Selected' state 
	 * and hides the Track/Ski button if currently visible.
	 */
	private void removeSelectionFromRoute() {
		// Any state other than 5 stops the route. In state 5 only the button is reset to state 1.
		// The ski route panel is hidden in both cases.
		if (RouteManager.getInstance().getCurrentState() != 5) {
			RouteManager.getInstance().stopRoute(overlayView);
		} else {
			((RouteButton) routeButton).setRouteState(1);
		}
		Utils.setViewVisibility(mActivity, R.id.skiroute_ll, View.GONE);
	}
	
	
	/**
	 * It changes the selected track to the 'Not Selected' state.
	 */
	private void removeSelectionFromTrack() {
		if (trackButton.isSelected()) {
			((TrackButton) trackButton).setTrackState(1);
		}
	}
	
	
	/**
	 * It opens the PlainTrack activity when the track button is clicked.
	 * Possible scenarios are:
	 * - PlainTrack active --> start PlainTrack activity
	 * - track button already selected --> show Track/Ski buttons and deselect Route button
	 * - track button not selected --> show Track/Ski buttons, deselect Route button and start PlainTrack
	 */
	private void manageTrackSki() {
		// Nothing happens unless a track is recording or GPS is active. When HCS is active, the
		// track activity opens without any change to button state.
		if (trackIsRecoding || isGpsActive()) {
			TrackButton _trackButton = (TrackButton) trackButton;
			overlayView.setVisibileRouteBaloon(false);
	
			if (_trackButton.isActiveHCS()) {
				startTrackActivity();
				return;
			}
	
			// Both branches set track state 2 and clear the route selection. Only a button that
			// was not selected also starts the track activity.
			if (_trackButton.isSelected()) {
				_trackButton.setTrackState(2);
				removeSelectionFromRoute();
				Utils.setViewVisibility(mActivity, 
						R.id.skiroute_track_components, View.VISIBLE);
			} else {
				_trackButton.setTrackState(2);
				removeSelectionFromRoute();
				startTrackActivity();
				Utils.setViewVisibility(mActivity, 
						R.id.skiroute_track_components, View.VISIBLE);
			}
		}
	}

}
