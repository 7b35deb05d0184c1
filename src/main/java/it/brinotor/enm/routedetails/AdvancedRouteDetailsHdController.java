/*
 * Drives the collapsible route details panel on the HD layout. It finds the panel container and
 * the map area in the activity, adds a RouteDetailsView to the panel's expandable box, and shifts
 * the map's left margin so the open panel does not cover it. The tab button, orientation changes
 * and setRoute expand or collapse the box, and each visibility change ends in updateMapOffset. It
 * also acts as the view's RouteDetailsContainer, supplying the activity's context, resources,
 * settings and a start-from-GPS flag kept in shared preferences. startUI attaches the view before
 * showing it, because expandPanel and the margin code need expandableBox.
 */
package it.brinotor.enm.routedetails;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.enm.OnEasyViewChangeListener;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

	public class AdvancedRouteDetailsHdController implements View.OnClickListener, RouteDetailsContainer, RouteDetailsController, NOverlayView.OnChangedTargetWPListener {

		/**
		 * Becomes true only after routeDetails has been added to the box; it blocks a second
		 * addView of the same view and keeps hideUI inactive until then.
		 */
		private boolean isUIAttachedFlag = false;
		private Route route;
		private Activity activity;
		private LinearLayout routeDetailsContainer;
		private RouteDetailsView routeDetails;
		private LinearLayout expandableBox;
		private ImageButton linguettaButton;
		/**
		 * Width cached from the box's first layout, used when getWidth reads 0.
		 */
		private int expandableBoxWidth = 0;
		private RelativeLayout mainarea; 
		private OnEasyViewChangeListener onEasyChangeListener;
		
		public AdvancedRouteDetailsHdController(Activity activity, OnEasyViewChangeListener onEasyViewChangeListener,  Route route) {
			this.activity = activity;
			this.route = route;
			
			this.onEasyChangeListener = onEasyViewChangeListener;
			// activity and route must be set first, because initControls builds the
			// RouteDetailsView from this and route.
			initControls();
		}

		@Override
		public void setRoute(Route  route) {
			this.route = route;
			routeDetails.setRoute(route);
			// A null route is still passed on to the view, but it does not expand the panel.
			if (route != null)
				expandPanel();
		}
		
		public void initControls() {
			// If the container is missing from the layout, the field stays null, so a later call
			// builds another RouteDetailsView.
			if (routeDetailsContainer == null) {
				routeDetailsContainer = (LinearLayout)activity.findViewById(R.id.routeDetailsContainer);  
				routeDetails = new RouteDetailsView(this, route);
				if (routeDetailsContainer != null) {
					linguettaButton = (ImageButton)routeDetailsContainer.findViewById(R.id.linguettaButtonRouteDetails);
					linguettaButton.setOnClickListener(this);
					linguettaButton.setVisibility(View.VISIBLE);
				}
				mainarea = (RelativeLayout) activity.findViewById(R.id.mainarea);
			}
		}	
		
		public void showUI() {
			if (routeDetailsContainer != null) {
				routeDetailsContainer.setVisibility(View.VISIBLE);
				linguettaButton.setVisibility(View.VISIBLE);
				updateMapOffset();
			}
		}		
		
		public void hideUI() {
			if (routeDetailsContainer != null && isUIAttachedFlag) {
				routeDetailsContainer.setVisibility(View.GONE);
				linguettaButton.setVisibility(View.GONE);
				updateMapOffset();
			}
		}
		
		@Override
		public void startUI() {
			if (!isUIAttachedFlag)
				addUIToContainer();
			showUI();
			expandPanel();
		}

		public void addUIToContainer() {
			if (!isUIAttachedFlag) {
				// The details view takes its content's width and the box's full height.
				ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
				if (routeDetailsContainer != null && routeDetails != null) {
					expandableBox = (LinearLayout)routeDetailsContainer.findViewById(R.id.routeDetailsExpandableBox);
					expandableBox.addView(routeDetails, layoutParams);
					expandableBox.setVisibility(View.VISIBLE);
					// remember the box width once laid out, then refresh the map margin
					expandableBox.getViewTreeObserver()
							     .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
										@Override
										@SuppressLint("NewApi")
										public void onGlobalLayout() {
											
											expandableBoxWidth = expandableBox.getWidth();
											// The listener removes itself after the first layout,
											// so expandableBoxWidth keeps that first width; API 16
											// renamed the removal method, hence the version check.
											if (Build.VERSION.SDK_INT >= 16)
												expandableBox.getViewTreeObserver().removeOnGlobalLayoutListener(this);
											else
												expandableBox.getViewTreeObserver().removeGlobalOnLayoutListener(this);
											updateMapOffset();
										}
									});
					isUIAttachedFlag = true;
				}
			}
		}

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.linguettaButtonRouteDetails:
				togglePanel();
				break;
		    }
		}
		
		private void togglePanel() {
			// A visible box collapses and a gone box expands; an INVISIBLE box is left unchanged.
			switch (expandableBox.getVisibility()) {
			case View.VISIBLE:
				collapsePanel();
				break;
			case View.GONE:
				expandPanel();
				break;
			}
		}
		
		private void collapsePanel() {
			if (expandableBox != null) {
				expandableBox.setVisibility(View.GONE);
				if(linguettaButton != null) 
					linguettaButton.setBackgroundResource(R.drawable.route_navigation_console_right_button);
				updateMapOffset();
			}
		} 	
		
		private void expandPanel() {
			if (expandableBox != null) {
				expandableBox.setVisibility(View.VISIBLE);
				if(linguettaButton != null) 
					linguettaButton.setBackgroundResource(R.drawable.route_navigation_console_left_button);
				updateMapOffset();
			}
		}

		public void setActiveLeg(int leg) {
			routeDetails.setActiveLeg(leg);
		}
		
		public NMainView getChangeWPListener() {
			// The listener passed to the constructor must be an NMainView, or this cast throws
			// ClassCastException.
			return (NMainView) onEasyChangeListener;
		}

		@Override
		public void startActivityForResult(Intent intent, int requestCode) {
			activity.startActivityForResult(intent, requestCode);
		}

		@Override
		public void share() {}

		@Override
		public void setStartFromGpsStatus(boolean startFromGPS) {
			// commit writes synchronously; getStartFromGpsStatus reads the same file and key and
			// defaults to false.
			activity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).edit().putBoolean("START_FROM_GPS", startFromGPS).commit();
		}

		@Override
		public boolean getStartFromGpsStatus() {
			return activity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE).getBoolean("START_FROM_GPS", false);
		}

		@Override
		public void configurationChanged(Configuration newConfig) {
			handleOrientationChange(newConfig.orientation);
		}
		
		private void handleOrientationChange(int newOrientation) {
			// Portrait collapses the panel and landscape expands it; any other orientation value
			// changes nothing.
			switch (newOrientation) {
			case Configuration.ORIENTATION_PORTRAIT:
				collapsePanel();
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				expandPanel();
				break;
			}
		}
		
		private void updateMapOffset() {
			// Until both the map area and the attached box exist, there is nothing to offset.
			if (mainarea == null || expandableBox == null)
				return;
			int marginSize = getMarginValue(); 
			setMapMargin(marginSize);
		}
		
		private int getMarginValue() {
			int marginValue = 0;
			int newOrientation = activity.getResources().getConfiguration().orientation;
			// The map is pushed right only in landscape with both the box and the container
			// visible; otherwise the margin goes back to 0. For example, a box just switched from
			// GONE to VISIBLE may still read width 0, so a cached width of 320 from its first
			// layout gives a 320 margin.
			if (newOrientation == Configuration.ORIENTATION_LANDSCAPE && 
				expandableBox.getVisibility() == View.VISIBLE && 
				routeDetailsContainer.getVisibility() == View.VISIBLE) {
				marginValue = (expandableBox.getWidth() == 0)?
							  expandableBoxWidth:
							  expandableBox.getWidth();
			}
			return marginValue;
		}
		
		private void setMapMargin(int marginSize) {
			// Assumes mainarea sits in a RelativeLayout; only the left margin changes, and
			// setLayoutParams makes the new margin take effect.
			RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainarea.getLayoutParams();
			layoutParams.setMargins(marginSize, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin); 
			mainarea.setLayoutParams(layoutParams);
		}
		
		/*
		 * RouteDetailsContainer methods implementation
		 */
		
		@Override
		public SettingsData getSettings() {
			return SettingsData.getInstance(activity);
		}

		@Override
		public String getResourceString(int resId) {
			return activity.getString(resId);
		}

		@Override
		public Intent getNewIntent(Class<?> clazz) {
			return new Intent(activity, clazz);
		}

		@Override
		public LayoutInflater getLayoutInflater() {
			return activity.getLayoutInflater();
		}

		@Override
		public DisplayMetrics getDisplayMetrics() {
			return activity.getResources().getDisplayMetrics();
		}

		@Override
		public Context getContext() {
			return activity;
		}

		@Override public void finishWithResult(int resultCode) {}
		@Override public void finish() {	}

		@Override
		public int getActiveLeg() { return -1;	}

		@Override
		public boolean isNoOp() { return false; }

		@Override
		public void setEasyView(boolean isChecked) {
			onEasyChangeListener.onEasyViewChange(isChecked);
		}

		@Override
		public void updateRouteDetailsFooter() {
			routeDetails.updateFooterInfo();
		}

		@Override
		public void onChangedTargetWP(int nextTgtIdx) {
			// A target change moves the view's active leg and refreshes its route info only on an
			// HD tablet.
			if (Utils.isHDonTablet(activity)) {
				routeDetails.setActiveLeg(nextTgtIdx);
				routeDetails.updateRouteInfo();
			}
		}
}
