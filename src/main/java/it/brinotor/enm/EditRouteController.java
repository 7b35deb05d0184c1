/*
 * Runs the route-editing screen. The constructors take a route, or load one by database id. They
 * decide once, in useConsole, whether progress is shown in an inflated console or handed to a
 * route details controller, and they inflate the Go/Cancel buttons. startUI attaches these views
 * to containers in the activity, hides the main menu buttons and fills in totals and the selected
 * leg; updateRouteData refreshes them while the route changes. Go saves the route and starts
 * navigation on the map view. Cancel either drops the route or reloads the stored one and resumes
 * navigation, depending on a shared-preference flag.
 */
package it.brinotor.enm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brinotor.GoogleMapsMainActivity;
import it.brinotor.MainActivity;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.common.WayPoint;
import it.brinotor.enm.routedetails.AdvancedRouteDetailsHdController;
import it.brinotor.enm.routedetails.RouteDetailsController;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.map.NMainView;
import it.brinotor.nativelib.NavManager;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.RouteButton;

import java.util.Iterator;
import java.util.Locale;
import java.util.Vector;

/**
 * Implementing OnEasyViewChangeListener lets the easy-view toggle resize waypoint markers while a
 * route is being edited.
 */
public class EditRouteController implements OnEasyViewChangeListener {

	/**
	 * Set by startEditMode; cleared by endEditMode, goAction and cancelAction; read through
	 * isRouteInEditMode.
	 */
	private boolean isRouteInEditingModeFlag = false;
	/**
	 * Guards addUIToContainer so the inflated views are added to their parents only once; Android
	 * throws IllegalStateException when a view that already has a parent is added again.
	 */
	private boolean isUIAttachedFlag = false;
	
	private NMainView mMainView;

	private Activity mActivity;
	private Context mContext;
	private Route mRoute;

	// Container for navigation data
	private LinearLayout	mEditRouteMainLinearLayout = null;
	private LinearLayout	mEditRouteConsoleLinearLayout = null;
	private LinearLayout	mLeftBoxLinearLayout = null;
	private LinearLayout	mCenterBoxLinearLayout = null;
	private LinearLayout	mRightBoxLinearLayout = null;
	private LinearLayout 	consoleAdviceContainer = null;
	private ImageButton		mLinguettaButton = null;
	
	private TextView mTotalTimeValue = null;
	private TextView mTotalDistanceValue = null;
	private TextView mLegDistanceValue = null;
	private TextView mTotalDistanceUnit = null;
	private TextView mLegDistanceUnit = null;
	private TextView mLeftWayPoint = null;
	private TextView mRightWayPoint = null;
	private Button mGoButton = null;
	private Button mCancelButton = null;
    
	private LinearLayout additionalControlsContainer = null;
	
	private View mRouteButton = null;

	// Click listeners
	private BottomButtonsClickListener mBelowButtonsListener;
	private EditConsoleClickListener mEditConsoleClickListener;

	private final RouteDetailsController detailsController; 
	
	private int BUTTONS_WIDTH = 110;
	public static final int ROUTE_DETAILS_FROM_EDIT_MODE = 28852; // request code for AdvancedRouteDetails
	/**
	 * Shared-preference key read by cancelAction: when true, Cancel reloads the stored route and
	 * resumes navigation, then removes the key.
	 */
	public static final String EDIT_BUTTON_PRESSED_DURING_NAVIGATION_MODE = "edit_button_pressed_during_navigation";
	
	/**
	 * These ids are looked up in the host activity, not in the inflated layouts.
	 */
	private int mConsoleContainerID = R.id.console_container;
	private int mButtonsContainerID = R.id.belowButtonsLinearLayout;
	private int mRouteButtonID = R.id.routeButton;
	
	private int mBelowButtonsMainMenuID = R.id.belowButtonsMainMenu; 
	
	/**
	 * Fixed at construction; every show, hide and update method branches on it. When false,
	 * detailsController is non-null and the console views are never inflated, so console-only
	 * methods must not run.
	 */
	private final boolean useConsole;
	
	/**
	 * Loads the route from the database by id; apart from that it works like the Route overload.
	 */
	private EditRouteController(Activity activity, NMainView mainView, RouteDetailsController controller, int dbId) {
		mContext = activity;
		mRoute = Route.loadRoute(dbId, BrinotorApplication.getAppContext());
		mActivity = activity;
		mMainView = mainView;
		// Example: on a phone this is true; on an HD tablet it is false only if a controller
		// exists and is not a no-op, otherwise true.
		useConsole = !Utils.isHDonTablet(mContext) || controller == null || controller.isNoOp();
		detailsController = controller;
		
		// initUI must run last because it branches on useConsole and reads mRoute.
		initUI();
	}
	
	private EditRouteController(Activity activity, NMainView mainView, RouteDetailsController controller, Route route) {
		mContext = activity;
		mRoute = route;
		mActivity = activity;
		mMainView = mainView;
		useConsole = !Utils.isHDonTablet(mContext) || controller == null || controller.isNoOp();
		detailsController = controller;
		
		initUI();

	}
	
	/**
	 * The details controller comes from the map view; a null map view gives a null controller,
	 * which forces console mode.
	 */
	public EditRouteController(Activity activity, NMainView mainView, Route route) {
		this(activity, mainView, mainView == null ? null : mainView.routeDetailsController, route);
	}
	
	public EditRouteController(Activity activity, NMainView mainView, int dbId) {
		this(activity, mainView, mainView == null ? null : mainView.routeDetailsController, dbId);
	}
	
	/**
	 * Listeners are created first because initConsoleControls and initAdditionalControls attach
	 * them to views.
	 */
	private void initUI() {

		// Create listeners
		mBelowButtonsListener = new BottomButtonsClickListener();
		mEditConsoleClickListener = new EditConsoleClickListener();
		
		setExternalUI();		
		if (useConsole) {			
			initConsoleControls();		
			// Fills the console with placeholders before any route data is computed.
			resetConsoleRouteData();
		}
				
		initAdditionalControls();						
		setupUIVisibility();
		
	}
	
	private void setExternalUI() {
		// Looked up in the activity; setRouteButton later casts it to RouteButton.
		mRouteButton = mActivity.findViewById(mRouteButtonID);	
	}
	
	private void initConsoleControls() {
		//Init Base Console	
		mEditRouteMainLinearLayout = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.route_editing_console_layout, null);										
		// The advice panel and the info box are shown in turn by setupConsolePartsVisibility.
		consoleAdviceContainer = (LinearLayout) mEditRouteMainLinearLayout.findViewById(R.id.adviceLinearLayout);
		mEditRouteConsoleLinearLayout = (LinearLayout) mEditRouteMainLinearLayout.findViewById(R.id.infoBox);

		mLeftBoxLinearLayout  = (LinearLayout) mEditRouteMainLinearLayout.findViewById(R.id.left);
		// The left, centre and right boxes all open the detailed route view through
		// detailedInfoAction.
		mLeftBoxLinearLayout.setClickable(true);
		mLeftBoxLinearLayout.setOnClickListener(mEditConsoleClickListener);
		mCenterBoxLinearLayout = (LinearLayout) mEditRouteMainLinearLayout.findViewById(R.id.center);
		mCenterBoxLinearLayout.setClickable(true);
		mCenterBoxLinearLayout.setOnClickListener(mEditConsoleClickListener);
		mRightBoxLinearLayout  = (LinearLayout) mEditRouteMainLinearLayout.findViewById(R.id.right);
		mRightBoxLinearLayout.setClickable(true);
		mRightBoxLinearLayout.setOnClickListener(mEditConsoleClickListener);
		
		mLeftWayPoint = (TextView) mEditRouteMainLinearLayout.findViewById(R.id.simpleCircle);
		mRightWayPoint = (TextView) mEditRouteMainLinearLayout.findViewById(R.id.selectedCircle);
		mLegDistanceValue = (TextView) mEditRouteMainLinearLayout.findViewById(R.id.circleValue);
		mLegDistanceUnit = (TextView) mEditRouteMainLinearLayout.findViewById(R.id.circleUnit);
		mTotalTimeValue = (TextView) mEditRouteMainLinearLayout.findViewById(R.id.totaltimeValue);
		mTotalDistanceValue = (TextView) mEditRouteMainLinearLayout.findViewById(R.id.totaldistanceTime);
		mTotalDistanceUnit = (TextView) mEditRouteMainLinearLayout.findViewById(R.id.totaldistanceUnit);
		mLinguettaButton = (ImageButton) mEditRouteMainLinearLayout.findViewById(R.id.linguettaButtonEditRouteConsole);
		
		// The tab button expands or collapses the expandable part of the console.
		mLinguettaButton.setOnClickListener(mEditConsoleClickListener);			
	}
	
	private void initAdditionalControls() {
		// Editing Route Additional Controls
		additionalControlsContainer = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.edit_route_buttons_console, null);
		mGoButton = (Button) additionalControlsContainer.findViewById(R.id.editRouteGoButton);	
		mGoButton.setOnClickListener(mBelowButtonsListener);

		mCancelButton = (Button) additionalControlsContainer.findViewById(R.id.editRouteCancelButton);	
		mCancelButton.setOnClickListener(mBelowButtonsListener);
	}
	
	//------------------------------------------------------------------------
	// Setup View Elements 	
	//------------------------------------------------------------------------	

	

	private void setupUIVisibility() {
		// With a null route nothing is changed, so the views keep their earlier visibility.
		if (mRoute != null) {
			if (useConsole) {
				setupConsolePartsVisibility();
			}
			else {
				setupRouteDetailsVisibility();
			}
			setupAdditionalControlsVisibility();
		}
	}
	
	private void setupConsolePartsVisibility() {
		// Example: with 0 or 1 points there is no leg to measure, so the advice panel shows; with
		// 2 or more the distance box shows.
		if(mRoute.getPointCount() <= 1) {
			consoleAdviceContainer.setVisibility(View.VISIBLE);
			mEditRouteConsoleLinearLayout.setVisibility(View.GONE);
		}
		else {
			consoleAdviceContainer.setVisibility(View.GONE);
			mEditRouteConsoleLinearLayout.setVisibility(View.VISIBLE);
		}		
	}
	
	private void setupAdditionalControlsVisibility() {
		if(mRoute != null) {
			// An empty route offers only Cancel, with the all-rounded background instead of
			// dark_blue_button.
			if(mRoute.isEmpty()) {
				mGoButton.setVisibility(View.GONE);
				mCancelButton.setVisibility(View.VISIBLE);
				mCancelButton.setBackgroundResource(R.drawable.dark_blue_all_rounded);
			}
			else {
				mGoButton.setVisibility(View.VISIBLE);
				mCancelButton.setVisibility(View.VISIBLE);
				mCancelButton.setBackgroundResource(R.drawable.dark_blue_button);
			}
		}
	}
	
	private void setupRouteDetailsVisibility() {
		// The details panel is shown only when the navigation module is available; otherwise it is
		// left as is.
		boolean newNavigationModule = Utils.isNavigationModuleAvailable(mActivity);
		if (newNavigationModule) detailsController.showUI();
	}
	
	@Override
	public void onEasyViewChange(boolean isChecked) {
		// Checked switches to enlarged waypoint markers; unchecked restores the default size.
		if (isChecked)
			WayPointViewModuleNavigation.increaseWPSize();
		else
			WayPointViewModuleNavigation.resetWPSize();
	}
	
	/**
	 * Undoes startUI: the main menu buttons come back, and the console or details panel and the
	 * Go/Cancel bar are hidden.
	 */
	private void hideUI() {

		showMenuButtons();
		if (useConsole) {
			hideConsole();
		}
		else {
			hideRouteDetails();
		}

		hideAdditionalControls();
	}
	
	private void hideConsole() {
		mEditRouteMainLinearLayout.setVisibility(View.GONE);
	}
	
	private void hideAdditionalControls() {
		additionalControlsContainer.setVisibility(View.GONE);
	}
	
	private void hideRouteDetails() {
		detailsController.hideUI();
	}
	
	private void showMenuButtons() {
		mActivity.findViewById(mBelowButtonsMainMenuID).setVisibility(View.VISIBLE);
	}
	
	/**
	 * The expandable box is looked up each time and null-checked, so a layout without it is
	 * skipped; the tab icon switches to the up arrow.
	 */
	private void expandConsole() {
		LinearLayout editConsole = (LinearLayout) mEditRouteMainLinearLayout.findViewById(R.id.editRouteConsoleExpandableBox);
		if(editConsole != null) {
			editConsole.setVisibility(View.VISIBLE);
			mLinguettaButton.setBackgroundResource(R.drawable.route_navigation_console_up_button);
		}
	}
	
	private void collapseConsole() {
		LinearLayout editConsole = (LinearLayout) mEditRouteMainLinearLayout.findViewById(R.id.editRouteConsoleExpandableBox);
		if(editConsole != null) {
			editConsole.setVisibility(View.GONE);
			mLinguettaButton.setBackgroundResource(R.drawable.route_navigation_console_down_button);
		}
	}

	/**
	 * Adds the console to the top container, or lets the details controller attach itself, then
	 * adds the buttons below. Containers missing from the activity are skipped, but the flag is
	 * still set.
	 */
	private void addUIToContainer() {

		if (useConsole) {
			LinearLayout linearForUpConsole = (LinearLayout) mActivity.findViewById(mConsoleContainerID);
			if (linearForUpConsole != null) linearForUpConsole.addView(getConsole());
		}
		else {
			detailsController.addUIToContainer();
		}
		LinearLayout linearForBottomButtons = (LinearLayout) mActivity.findViewById(mButtonsContainerID);
		if(linearForBottomButtons != null) linearForBottomButtons.addView(getAdditionalControlsContainer());
		
		isUIAttachedFlag = true;
	}
	


	private void showUI() {
		if (useConsole) showConsole();
		else            showRouteDetails();
		showAdditionalControls();
	}

	private void showAdditionalControls() {
		additionalControlsContainer.setVisibility(View.VISIBLE);
	}

	private void showRouteDetails() {
		detailsController.showUI();
	}
	
	private void showConsole() {
		mEditRouteMainLinearLayout.setVisibility(View.VISIBLE);
	}

	private void hideMenuButtons() {
		mActivity.findViewById(mBelowButtonsMainMenuID).setVisibility(View.GONE);
	}

	//------------------------------------------------------------------------
	// Updating View Elements 	
	//------------------------------------------------------------------------	
	
	public int getWaypointSelected(){
		int retVal = -1;
		if( mRoute != null ){
			Vector<WayPoint> route = mRoute.getPoints();

			if( route == null ) {
				return retVal;
			}
			if( route.isEmpty() ){
				return retVal;
			}

			for (WayPoint wp : route) {

				if( wp.isSelect() ){
					retVal = wp.getNo();
					break;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Same scan as getWaypointSelected, but looks for the waypoint flagged first; -1 in the same
	 * empty cases.
	 */
	private int firstWayPointIndex(){
		int retVal = -1;
		if( mRoute != null ){
			Vector<WayPoint> route = mRoute.getPoints();

			if( route == null ) {
				return retVal;
			}
			if( route.isEmpty() ){
				return retVal;
			}

			for (WayPoint wp : route) {

				if( wp.isFirst() ){
					retVal = wp.getNo();
					break;
				}
			}
		}
		return retVal;
	}



	private float getRouteDistance() {
		// A null route counts as distance 0.
		return mRoute == null ? 0.0f : mRoute.calculateTotalDistance();
	}
	
	private float updateTotalDistanceAndUnit(SettingsData settings) {
		float totalDistance = getRouteDistance();
		
		// The unit label is chosen from the raw distance before conversion, so this order matters.
		// The value is then converted and printed with one decimal in Locale.US, so the decimal
		// mark is always '.'; for example 12.345 prints as "12.3".
		if(mTotalDistanceUnit != null) mTotalDistanceUnit.setText(Utils.getDistanceLabel(settings.distanceUnits, totalDistance));
		totalDistance = Utils.getDistance(settings.distanceUnits, totalDistance);
		String str = String.format(Locale.US,"%3.1f", totalDistance);
		if(mTotalDistanceValue != null) mTotalDistanceValue.setText(str);
		// Returns the converted value, not the raw route distance.
		return totalDistance;
	}
	
	private void updateTotalTimeAndUnit(SettingsData settings) {
		// Travel time is computed from the raw route distance together with the settings.
		float totalTime = Utils.getTotalTime(settings, getRouteDistance());
		mTotalTimeValue.setText(NavigationDataValuesFormatter.parseTimeValue(totalTime));
	}
	
	/**
	 * Shows the leg that ends at the selected waypoint. Waypoint numbers are used directly as
	 * vector positions, so they must match the point order. Example: selected number 3 measures
	 * from element 2 to element 3, and the circles show 2 and 3.
	 */
	private void updateSelectedLegDistanceAndUnit(SettingsData settings, int size, float totalDistance, String str, Vector<WayPoint> route) {		
		int selectedWaypoint = getWaypointSelected();
		int firstWayPoint = firstWayPointIndex();
		float distance;
		WayPoint wpSelected;
		WayPoint wpPrevious;
		String unit = settings.getDistanceUnits();
			
		// With no points the leg fields are left untouched.
		if(size > 0){
			// Cases with no preceding leg: the selected point is the first one, there is only one
			// point, or nothing is selected; all of them display 0.0.
			if( (selectedWaypoint == firstWayPoint ) || (size == 1) || (selectedWaypoint == -1) ){ //first waypoint selected, only one waypoint or no selection
				//Non posso calcolare la distanza dal primo alla stessa (=0)
				
				if( mLeftWayPoint != null ) mLeftWayPoint.setVisibility(View.GONE);
				if( mRightWayPoint != null ) mRightWayPoint.setText(String.valueOf(selectedWaypoint));
				
				// Se è il primo WP mi comporto come se indicassi 0
				str = String.format(Locale.US,"%3.1f", 0.0);
				if( mLegDistanceValue != null ) mLegDistanceValue.setText(str);
				
				if( mLegDistanceUnit != null ) mLegDistanceUnit.setText(String.valueOf(unit));
			}
			else{
				
				int indexRight = selectedWaypoint;
				int indexLeft = indexRight-1;
				
				wpSelected = route.elementAt(indexRight);
				wpPrevious = route.elementAt(indexLeft);
				
				if( mLeftWayPoint != null ){
					mLeftWayPoint.setVisibility(View.VISIBLE);
					mLeftWayPoint.setText(String.valueOf(indexLeft));
				}
				if( mRightWayPoint != null ) mRightWayPoint.setText(String.valueOf(indexRight));
				
				// The leg is measured between the two waypoint coordinates, then labelled and
				// converted in the same order as the totals.
				distance = NavManager.syncGetDistance(
						wpSelected.getX(),wpSelected.getY(),
						wpPrevious.getX(),wpPrevious.getY());
				
				if( mLegDistanceUnit != null ) mLegDistanceUnit.setText(Utils.getDistanceLabel(settings.distanceUnits, distance));
				distance = Utils.getDistance(settings.distanceUnits, distance);
				str = String.format(Locale.US,"%3.1f", distance);
				if( mLegDistanceValue != null )	mLegDistanceValue.setText(str);
			}
		}
	}
	
	private void updateTripInfo() {

		// Visibility is recomputed on every update because the point count can cross the one-point
		// threshold while editing.
		setupUIVisibility();
		
		if (useConsole) {
			SettingsData settings = SettingsData.getInstance(null);
			
			Vector<WayPoint> route = null;
	
			if (mRoute != null) {
				route = mRoute.getPoints();
			} else {
				// A null route gives an empty vector: size 0, so the totals show 0.0 and the leg
				// fields stay unchanged.
				route = new Vector<WayPoint>();
			}
	
			int size = route.size();
	
			float totalDistance = updateTotalDistanceAndUnit(settings);
			String str = String.format(Locale.US,"%3.1f", totalDistance);
			updateTotalTimeAndUnit(settings);
			updateSelectedLegDistanceAndUnit(settings, size, totalDistance, str, route);
		}
	}

	public void updateRouteData() {
		updateTripInfo();
	}
	
	//------------------------------------------------------------------------
	// Main Actions 
	//------------------------------------------------------------------------

	public void startEditMode() {
		// Marker size follows the saved easy-view setting; this only sets the mode flag and shows
		// no UI.
		SettingsData settings = SettingsData.getInstance(mContext);
		if(settings.easyView) {
			WayPointViewModuleNavigation.increaseWPSize();
		}
		else {
			WayPointViewModuleNavigation.resetWPSize();
		}
		
		isRouteInEditingModeFlag = true;
	}

	public void endEditMode() {
		isRouteInEditingModeFlag = false;
	}

	/**
	 * Order: attach once, show the panels, hide the main menu, put placeholders in the console and
	 * expand it, then fill in real values.
	 */
	public void startUI() {
		if (!isUIAttachedFlag) addUIToContainer(); 
		showUI();
		hideMenuButtons();

		if (useConsole) {
			resetConsoleRouteData();
			expandConsole();
		}
		updateRouteData();
	}

	public Route getRoute() {
		return mRoute;
	}

	//------------------------------------------------------------------------
	// Getters/Setters
	//------------------------------------------------------------------------
	private LinearLayout getConsole() {
		return mEditRouteMainLinearLayout;
	}
	
	private LinearLayout getAdditionalControlsContainer() {
		return additionalControlsContainer;
	}
	
	public boolean isRouteInEditMode() {
		return isRouteInEditingModeFlag;
	}

	/**
	 * Console-only, because these views are null when useConsole is false.
	 */
	private void resetConsoleRouteData() {
		mTotalDistanceValue.setText("--");
		mTotalDistanceUnit.setText("-");
		mTotalTimeValue.setText("--:--");

		mLegDistanceValue.setText("--");
		mLegDistanceUnit.setText("--");

		mLeftWayPoint.setText("-");
		mRightWayPoint.setText("-");
	}
	
	public void setRouteButton(boolean active) {
		// Active passes state 2 to the button, inactive passes state 0.
		if(active) {
			((RouteButton)mRouteButton).setRouteState(2);
		}	
		else
		{
			((RouteButton)mRouteButton).setRouteState(0);
		}
	}	
	
	/** Set the current route without marking the route button active, and without showing the details panel */
	public void setCurrentRoute(Route route) {
		// Displayed values are not refreshed here; updateRouteData does that.
		mRoute = route;
		if (!useConsole) {
			detailsController.setRoute(route);
		}
	}
	
	//------------------------------------------------------------------------
	// Listeners Definitions
	//------------------------------------------------------------------------
	private class BottomButtonsClickListener implements View.OnClickListener {
		@Override
        public void onClick(View v) {
		   // Dispatches on the view id; any other id is ignored.
		   int id = v.getId();
	       switch (id) {
		       case R.id.editRouteCancelButton:
		    	   cancelAction();
		    	   break;
		       case R.id.editRouteGoButton:
		    	   goAction();
		    	   break;
		       default:
		    	   break;
	    
	       }
		    	        
		}
			
		private void cancelAction() {
			// Same preference file that goAction reads current_wp from.
			SharedPreferences settings_edit = mContext.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
			boolean editButtonPressedDuringNavigationMode = settings_edit.getBoolean(EDIT_BUTTON_PRESSED_DURING_NAVIGATION_MODE, false);

	    	 // Cancel Action
	    	hideUI();  
	    	isRouteInEditingModeFlag = false;
	    	mMainView.getOverlayView().removeActiveRoute();
			mMainView.setRoute(null);
	    	// Flag false or missing: the new route is discarded, route_button_enable is stored as
	    	// false and the route button goes inactive. Flag true: the route is reloaded from the
	    	// database by dbId, made active and navigated again through goAction, and the flag is
	    	// then removed so the next Cancel treats the route as new.
	    	if( ! editButtonPressedDuringNavigationMode ){ // if it's a new route
	    		mRoute = null;
	    		settings_edit.edit().putBoolean("route_button_enable", false).commit();
	    		setRouteButton(false);
	    		
	    	} else{ // it's an already existent route
	    		mRoute = Route.loadRoute(mRoute.dbId, BrinotorApplication.getAppContext());
	    		setRouteForNavigation(mRoute);
	    		goAction(); // proceed with navigation
	    		settings_edit.edit().remove(EDIT_BUTTON_PRESSED_DURING_NAVIGATION_MODE).commit();
	    		
	    	}
	    
	    	mMainView.getOverlayView().disableEditing();
	    	mMainView.getOverlayView().hideBaloonWaypoint();

	    }
	    	
		private void goAction(){
	    	 // Go to Sail Action
			SharedPreferences settings = mContext.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);	
			// Defaults to 1 when unset; it becomes the active leg on HD tablets and the overlay's
			// current waypoint index.
			int currentWP = settings.getInt("current_wp", 1);
	 		
	    	hideUI();  
	    	isRouteInEditingModeFlag = false;
	    	// Clearing editing and temp before commitOnDb stores the route as a permanent one.
	    	if(mRoute != null){ 
	    		mRoute.editing = false;
	    		mRoute.temp = false;
	    		mRoute.commitOnDb(mActivity.getApplicationContext()); //make the route permanent
	    	}	    	    	

	    	settings.edit().putBoolean("route_button_enable", false).commit();
	    	// Editing is disabled on the overlay before navigation starts on it, and the map then
	    	// auto-zooms.
	    	mMainView.getOverlayView().disableEditing();
	    	
	    	mMainView.setRouteInConsole(true);
	    	mMainView.getOverlayView().startRouteNavigation(mRoute, mActivity);    	    	

	    	mMainView.autozoom(0, 0, true, true);
	    	
	    	mMainView.getOverlayView().setRouteInConsole(true);	
			
			// In details mode the controller gets the route and is started in place of the
			// console.
			if (!useConsole) {
				detailsController.setRoute(mRoute);
				// The cast holds because details mode is chosen only on HD tablets, where the
				// controller is the HD implementation.
				if (Utils.isHDonTablet(mContext)) {
					((AdvancedRouteDetailsHdController)detailsController).setActiveLeg(currentWP);
				}
				detailsController.startUI();
			}

			mMainView.getOverlayView().hideBaloonWaypoint();
			mMainView.getOverlayView().setCurrentWaypointIndex(currentWP);

	    }
		
		/**
		 * Sets the route as active on the host activity's base object. If the map view's context
		 * is not a MainActivity, the cast fails and GoogleMapsMainActivity is used instead; either
		 * way the active route's editing flag is cleared.
		 */
		private void setRouteForNavigation(Route route) {

	    	try {
				MainActivity activity = (MainActivity) mMainView.getContext(); 
				activity.getBase().setActiveRoute(route);	    
				Route activeRoute = activity.getBase().getActiveRoute();
				activeRoute.editing = false;
	    	}catch(ClassCastException ccex) {
	    		GoogleMapsMainActivity activityG = (GoogleMapsMainActivity)mMainView.getContext(); 
				activityG.getBase().setActiveRoute(route);	    
				Route activeRoute = activityG.getBase().getActiveRoute();
				activeRoute.editing = false;
	    	}
	    	
			mMainView.setRoute(route);
			mMainView.getOverlayView().setActiveRoute(route);
			mMainView.getOverlayView().disableEditing();
			
			// The map view's details controller gets the route only when the navigation module is
			// available.
			boolean newNavigationModule = Utils.isNavigationModuleAvailable(mActivity);
	    	if(newNavigationModule)
				mMainView.routeDetailsController.setRoute(route);
		}

	}
	
	
	private class EditConsoleClickListener implements View.OnClickListener {
		

		/**
		 * Toggles on the current visibility; an INVISIBLE box matches neither branch and is left
		 * as is.
		 */
		private void linguettaAction() {
			LinearLayout editConsole = (LinearLayout) mEditRouteMainLinearLayout.findViewById(R.id.editRouteConsoleExpandableBox);
			if(editConsole.getVisibility() == View.GONE) {
				expandConsole();
			}
			else if(editConsole.getVisibility() == View.VISIBLE) {
				collapseConsole();
			}
		}

		private void detailedInfoAction() {
			// A route with dbId -1 is saved first so the details activity can load it by id. The
			// selected leg is passed too, and the result returns under
			// ROUTE_DETAILS_FROM_EDIT_MODE.
			int activeleg = mRoute.getWaypointSelected();
			Bundle bundle = new Bundle();
			if (mRoute.dbId == -1)
				mRoute.commitOnDb(mContext);
			int dbId = mRoute.dbId;
			bundle.putInt("dbId", dbId);
			bundle.putInt("activeleg", activeleg);
			Intent in = new Intent(mContext, AdvancedRouteDetails.class);
			in.putExtras(bundle);
			mActivity.startActivityForResult(in, ROUTE_DETAILS_FROM_EDIT_MODE);
		}

		@Override
		public void onClick(View v) {
			int id = v.getId();
		    	       
		    switch (id) 
		    {
			    // Any of the three info boxes opens the detailed route view.
			    case R.id.left:
			    case R.id.center:
			    case R.id.right:
			    	detailedInfoAction();
			        break;
			    case R.id.linguettaButtonEditRouteConsole:
			    	linguettaAction();
			        break;	
			    default:
			        break;
		    }	
		} 	 	
	}
	
}
