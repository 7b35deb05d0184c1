/*
 * Drives the map's chart selector button and popup, which switch between nautical (NAV), sonar
 * (SONAR) and government (GOV) chart modes, and runs tile update checks whose results appear in a
 * bottom popup. A mode choice arrives as a local broadcast "handle_chartselector" and goes to
 * handleModeSwitch. That method calls a per-mode handler, which checks purchases for the regions
 * under the map, saves settingsData.selectedMap, sets the nav manager's "ugdMode" and "s57Mode"
 * parameters and enables or disables the button. Zoom changes and end of animation run
 * checkDisableZoomAtThreshold again. For updates, checkforUpdates asks the tile manager, and its
 * listener posts coded messages to a Handler that fills the popup. The CommonBase constructor
 * wires all of this; the MenuActivity constructor sets only the preferences and tile service, so
 * only the update-check paths work on that instance.
 */
package it.brinotor.map;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;

import it.brinotor.CommonBase;
import it.brinotor.BrinotorApplication;
import it.brinotor.account.AccountRequests;
import it.brinotor.common.Utils;
import it.brinotor.hd.TranslucentContentManager;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.NavInAppUtility;
import it.brinotor.resources.R;
import it.brinotor.settings.MenuActivity;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.ChartSelectorPopup;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

import galberio.NavGeoPoint;
import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;

/**
 * Acts as zoom listener, mode-change listener and sonar tiles/regions handler; the CommonBase
 * constructor registers it with the map view and main view.
 */
public class ChartSelectorHandler implements View.OnClickListener, NMapView.OnZoomChange, OnModeChange, OnSonarChartsTilesAndRegionsHandling {
	private static final String TAG = "ChartSelectorHandler";
	
	public static final String SONAR_BUTTON_GONE = "SONAR_BUTTON_GONE";
	/**
	 * Milliseconds before the sonar notification popup dismisses itself.
	 */
	private static final long SONAR_NOTIFICATION_AUTO_TIMEOUT = 4000;
	/**
	 * Notification type for showSonarNotification; it is the only type mapped to a message text.
	 */
	private static final int SONAR_ZOOM_IN = 1;
	/**
	 * Meters per pixel at or below which sonar charts may show, bound inclusive: 12 or 10 passes,
	 * 12.5 does not.
	 */
	public static final double SONAR_ENABLED_THRESHOLD = 12;
	
	public static final String notifiedWhenExpired = "SONAR_NOTIFIED_WHEN_EXPIRED";
	public static final String sonarPromo = "SONAR_PROMO";

	/**
	 * Preference key read with default true in onModeChanged and then set to false, so the
	 * registration prompt runs on the first DOWNLOAD_INSTALL mode only.
	 */
	public static String sonarCheckUserIsRegistered = "SONAR_CHECK_REGISTERED";
	private static final String SONAR_CHARTS_ON = "SONAR_CHARTS_ON";
	//UGC mode can be AUTO_CHECK, meaning that the update check will be made automatically (without notifications), 
	//or MANUAL check, meaning that the Update window will be shown throughout the operation
	//this is the AUTO mode
	public static final int AUTO_CHECK_MODE = 0;
	public static final int MANUAL_CHECK_MODE = 1;
	
	//this variable relates to the update mode
	private static int UPDATE_MODE = -1;
	
	//used when new window is shown
	private ChartSelectorPopup chartselectorPopup = null;
	//used when update window is shown
	private PopupWindow updateMapsWindow = null;	
	//used when notification is shown near sonar button
	private PopupWindow pw;
	//used to signify that a new request to check for updates is currently active 
	private boolean isRequestMade = false;	
	//a flag pointing to whether the charts selector is currently active
	private boolean isChartSelectorEnabled = false;

	private NavTileManager tilesService;
	/**
	 * Id returned by showRequestID for the last started check; removeRequests aborts this id.
	 */
	private int requestID;
	
	//views in the updateMapsWindow
	private View	popupView;		
	private TextView updateMessageText;
	private TextView plainMessageText;
	
	//a receiver for LocalBroadcast called when popup menu buttons are clicked
	final BroadcastReceiver chartSelectorReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String action = intent.getAction();
				if (action != null && action.equals("handle_chartselector")) {
					if (intent.hasExtra("chartSelectorModeKey")) {
						int buttonID = intent.getExtras().getInt("chartSelectorModeKey", 0);
						handleModeSwitch(buttonID);
					}					
				}
			}
		}
	};

	private CheckBox chartSelectorButton;

	private AccountRequests mAccountRequests;

	private NMapView mNMapView;

	private CommonBase mBase;

	private Activity mActivity;

	private NMainView nMainView;
	private SharedPreferences mPreferences;

	private SettingsData settingsData;
	
	/**
	 * Tile manager callbacks only post messages. All popup work runs in mGetTileThreadHandler,
	 * whose no-argument Handler binds to the looper of the thread that creates this object.
	 */
	private NavTileManagerListener tileManagerListener = new NavTileManagerListener() {
		protected final Handler mGetTileThreadHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Rebuilds the window's views if a button click has nulled it, so the text fields
				// below exist; this does not show the window.
				initializeUpdateMapsWindow();
				switch (msg.what) {
				// Posted by onStatusUpdate for status code 7; records the update date.
				case 1:
					recordSuccessfulUpdate(mActivity);
					break;
				// Posted by onErrorUpdate; in silent mode nothing is shown.
				case 9:
					// Display an alert that tile request is not complete
					if (getUpdateMode() != AUTO_CHECK_MODE) {
						plainMessageText.setText(mActivity.getResources().getString(R.string.update_maps_error));
						showPlainMessage();
					}
					break;
				// arg2 carries ul2 from onUpdatesInfoReceived. Each step divides by 1024 with
				// integer truncation, and only values strictly above 1024 scale: 1024 stays "1024
				// bytes", 1500 becomes "1 KB", 5,242,880 becomes "5 MB".
				case 22:
					int bytes = msg.arg2;
					String unit = "bytes";
					if (bytes > 1024) {
						bytes /= 1024;
						unit = "KB";
						if (bytes > 1024) {
							bytes /= 1024;
							unit = "MB";
						}
					}
					// A silent check shows no window when it starts, so the window opens here; a
					// manual check already opened it in initiateManualCheckForUpdates.
					if (getUpdateMode() == AUTO_CHECK_MODE)
						showUpdateMapsWindow(mActivity.getWindow().getDecorView());
					String wish = mActivity.getResources().getString(R.string.update_map_changes_template, bytes + " " + unit);
					updateMessageText.setText(wish); 
					showUpdateMessage();
					break;	
				// Posted when onUpdatesInfoReceived gets ul1 of zero or less.
				case 8:
					if (getUpdateMode() != AUTO_CHECK_MODE) {
						plainMessageText.setText(mActivity.getResources().getString(R.string.no_updates));
						showPlainMessage();
					}
					break;	
				default:
					break;
				}
				// Only the CommonBase instance has mBase. That instance clears the pending flag
				// and gives the tile manager back to the main view, undoing unsetTileManager from
				// initiateSilentUpdateCheck.
				if (mBase != null) {
					isRequestMade = false;
					nMainView.setTileManager(tilesService);
				}
			}
		};
     
		@Override
		public void onProgressUpdate(int aRequestID, long recvBytes, long totalBytes) {
			//Unused here
		}

		@Override
		public void onInstallTilesUpdate(long li, int err) {
			//Unused here
		}

		@Override
		public void onErrorUpdate(int aRequestID, int[] aErrorsVector) {
			Log.i(TAG, " onErrorUpdate: requestID: " + aRequestID);
			mGetTileThreadHandler.sendMessage(mGetTileThreadHandler.obtainMessage(9));
		}
		
		@Override
	     public void onStatusUpdate(int aRequestID, int anErrorCode) {
	        switch (anErrorCode) {
	          case 7:
	             mGetTileThreadHandler.sendEmptyMessage(1);
	             break;
			  default:
	        }
	     }				

		@Override
		public void onUpdatesInfoReceived(long ul1, long ul2) {
			Log.i(TAG, "I am called");
        	Log.i(TAG, " onUpdatesInfoReceived: bytes: " + ul2);
			// A positive ul1 means an update message (22), anything else the no-update message
			// (8). Both longs are cast to int, so values above Integer.MAX_VALUE wrap.
			if (ul1 > 0)
				mGetTileThreadHandler.sendMessage(mGetTileThreadHandler.obtainMessage(22, (int) ul1, (int) ul2));
			else {
				//no update is needed, report that there are no updates
				mGetTileThreadHandler.sendMessage(mGetTileThreadHandler.obtainMessage(8, (int) ul1, (int) ul2));
			}
		}

	};


	/**
	 * Wires this object into the map and main views and shares the main activity's preferences.
	 * The button starts checked unless the saved map is NAV. checkPremium syncs the tile manager's
	 * user type before the mode receiver is registered.
	 */
	public ChartSelectorHandler(CommonBase base) {
		Log.i(TAG, "Constructor(CommonBase)");
		mActivity = base.getMainActivity();
		mNMapView = base.getMapView();
		mNMapView.setOnZoomChangeListener(this);
		nMainView = base.getMainView();
		nMainView.setOnModeChangedListener(this);
		nMainView.setOnSonarChartsTilesAndRegionsHandling(this);
		mAccountRequests = base.getAccountRequest();
		mBase = base;
		settingsData = SettingsData.getInstance(mActivity);
		// Same preferences file as the MenuActivity constructor and recordSuccessfulUpdate.
		mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		
		chartSelectorButton = (CheckBox)mActivity.findViewById(R.id.chart_selector_button);
		if (chartSelectorButton != null) {
			chartSelectorButton.setOnClickListener(this);
			chartSelectorButton.setChecked(settingsData.selectedMap != MapType.NAV);
		}
		checkPremium(mActivity);
		registerReceivers();
	}
	
	/**
	 * Leaves mBase, nMainView, settingsData and the button null and registers no receiver. Only
	 * the update-check methods and onClick's update-window buttons can run here.
	 */
	public ChartSelectorHandler(MenuActivity menuActivity) {
		Log.i(TAG, "Constructor(MenuActivity)");
		mActivity = menuActivity;
		mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		initializeTileService();
	}

	
	/**
	 * Static getter with an instance setter; both use the shared UPDATE_MODE.
	 */
	public static int getUpdateMode() {
		return UPDATE_MODE;
	}
	
	public void setUpdateMode(int value) {
		UPDATE_MODE = value;
	}
	
	public CommonBase getBase() {
		return mBase;
	}	
	
	/**
	 * Dismisses before calculateLayout because calculateLayout replaces the field with a new
	 * PopupWindow. Without it the old window would stay on screen with no reference to it. The new
	 * width comes from the current decor padding.
	 */
	public void updateViews() {
		if (updateMapsWindow != null) {
			updateMapsWindow.dismiss();
			calculateLayout();
			View decorView = mActivity.getWindow().getDecorView();
			updateMapsWindow.showAtLocation(decorView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, decorView.getPaddingBottom());	
		}
	}
	
	/**
	 * Compares the map's resource ids before and after the per-mode handler, so the map is
	 * refreshed only when the selection really changed. For example, a sonar choice rejected for
	 * lack of purchase keeps the old map and skips the refresh block.
	 */
	private void handleModeSwitch(int mode) {
		Log.d(TAG, "handleModeSwitch " + mode);
		int oldModeResourceId = settingsData.selectedMap.getResourceId();
		int newModeResourceId;

		switch (mode) {
		case R.id.radio_sonar:
			handleSonarButtonClick();
			break;
		case R.id.radio_gov:
			handleGovButtonClick();
			break;
		case R.id.radio_nautical:
			handleNauticalButtonClick();
			break;
		default:
			break;
		}
		
		newModeResourceId = settingsData.selectedMap.getResourceId();
		
		if (oldModeResourceId != newModeResourceId) {
			getBase().sendMapParameters();
			//changing logo images
			getBase().getMapView().setmIschartSelectorChangedFlag(true);
			getBase().getMainView().refreshMap();
			getBase().getMapView().autoTransparentSet();
			updateSelectedMap();
		}
	}


	/**
	 * Uses the same drawable for background and button image; needs the button from the CommonBase
	 * constructor.
	 */
	private void updateSelectedMap() {
		Drawable newMode = mActivity.getResources().getDrawable(settingsData.selectedMap.getSelectorBgId());
		chartSelectorButton.setBackgroundDrawable(newMode);
		chartSelectorButton.setButtonDrawable(newMode);
		chartSelectorButton.invalidate();
	}


	/**
	 * Adds the listener only when no service is held. The update-button path in onClick removes
	 * the listener and nulls the field, so the next call registers it again, once.
	 */
	private void initializeTileService() {
		if (tilesService == null) {
			Log.i(TAG, "I am initialized");
			tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
			tilesService.addListener(tileManagerListener);
		}		
	}
	
	/**
	 * Checks if, in at least one of the given regions, a product with the given extension
	 * is available (or its upgrade, when zoomIn is set).
	 * @param regionsInCurrentRect
	 * @param productExtension
	 * @param zoomIn true to check for an upgrade, false to check for the product itself
	 * @return true or false
	 */
	private boolean areUpgradeProductsPurchasedInThisRegion(Vector<String> regionsInCurrentRect,
			String productExtension, boolean zoomIn) {
		// Stops at the first matching region; an empty region list returns false.
		boolean upgradePurchased = false;
		for (String region : regionsInCurrentRect) {
			if (zoomIn ? InAppProductsManager.getInstance().isUpgradeAvailableForRegion(region, productExtension) :
				InAppProductsManager.getInstance().isProductAvailableForRegion(region, productExtension)) {
				upgradePurchased = true;
				break;
			}
		}
		return upgradePurchased;
	}	

	/**
	 * Collects non-fake products whose region code equals one of the current regions, grouped in
	 * region order. "UPGRADE" without isAllProducts uses the manager's upgrade list; other calls
	 * look the type up in the products map. A null map leaves the list empty and the result empty.
	 * A region listed twice adds its products twice.
	 */
	private Vector<InAppBillingProduct> getProductsPresentInThisRegionByType(String ProductsTypeToSearch, boolean isAllProducts) {
		
		Vector<InAppBillingProduct> outProducts = new Vector<InAppBillingProduct>();
				
		Vector<InAppBillingProduct> productsOfTypeVector = new Vector<InAppBillingProduct>();
		Vector<String> regionsInCurrentRect = nMainView.getRegionListForPoint();
				
		HashMap<String, Vector<InAppBillingProduct>> productsMap;
		if (ProductsTypeToSearch.equals("UPGRADE") && !isAllProducts) {
			 productsOfTypeVector = InAppProductsManager.getInstance().getAllUpgradeProducts();
		}
		else {
			productsMap = InAppProductsManager.getProductsMap();
			if (productsMap != null) {
				productsOfTypeVector = productsMap.get(ProductsTypeToSearch);
			}
		}
		for (int i=0;i < regionsInCurrentRect.size();i++) {
			for (int j=0;j <productsOfTypeVector.size();j++) {
				if ((productsOfTypeVector.elementAt(j).getmRegion_Code() != null) && (productsOfTypeVector.elementAt(j).getmRegion_Code().compareTo(regionsInCurrentRect.elementAt(i)) == 0) 
						&& !productsOfTypeVector.elementAt(j).ismFake()) {	
					outProducts.add(productsOfTypeVector.elementAt(j));
				}
			}			
		}
		
		return outProducts;
	}


	/**
	 * Saves NAV and turns both sonar and gov layers off before checking the purchase. So without a
	 * bought chart the selection still becomes NAV, while the popup selection is cleared, the
	 * button disabled and the purchase invitation shown.
	 */
	private void handleNauticalButtonClick() {

		FlurryAgent.logEvent("CartoSelector", ImmutableMap.of("Carto selected", "Nautical charts"));

		//check if this is available in this region at all
		if (!isMapProductAvailableForCurrentRegion()) {
			handleNoMapAvailable(false);
		} else {
			saveSelectedMap(MapType.NAV);
			//changing logo images
			mBase.setupOverlayAndLogoForMainView(SettingsData.getInstance(mActivity), true);
			toggleGovCharts(false);
			toggleSonarCharts(false);		
			//check if user bought the selected chart
			if (!isChartPurchasedAndActiveForCurrentRegion()) {
				//if not, show the dialog and reset the type of the selected map 
				chartselectorPopup.clearSelection();
				disableChartSelectorButton();
				showPurchaseInvitationDialog();
			} else {
				setUGCStatus(true);
				enableChartSelectorButton();
			}
		}
	}

	/**
	 * Keeps three places in step: the "UGC_ON" preference, committed synchronously, then the base,
	 * then the nav manager.
	 */
	private void setUGCStatus(boolean ugcOnFlag) {
		mPreferences.edit().putBoolean("UGC_ON", ugcOnFlag).commit();
		mBase.extActivateUGC(ugcOnFlag);		
		BrinotorApplication.getAppConfig().getNavManager().syncActivateUgc(ugcOnFlag);
	}

	/**
	 * Unlike the nautical path, SONAR is saved only after the chart purchase check passes. When
	 * not zoomed in enough, the sonar layer is left as it was and the button disabled. A later
	 * zoom-in through checkDisableZoomAtThreshold turns it on if an "npl" product is available.
	 */
	private void handleSonarButtonClick() {
		FlurryAgent.logEvent("CartoSelector", ImmutableMap.of("Carto selected", "Sonar charts"));

		//check if this is available in this region at all
		if (!isMapProductAvailableForCurrentRegion()) {
			handleNoMapAvailable(false);
		} else {
			//check if user bought the selected chart
			if (!isChartPurchasedAndActiveForCurrentRegion()) {
				//if not, show the dialog and reset the type of the selected map 
				chartselectorPopup.clearSelection();
				disableChartSelectorButton();
				showPurchaseInvitationDialog();
			} else {
				setUGCStatus(true);
				boolean zoomedInEnough = isZoomedInEnoughForSonarCharts(mNMapView.getMetersPerPixel());
				//save the type of the selected map 
				saveSelectedMap(MapType.SONAR);
				//changing logo images
				mBase.setupOverlayAndLogoForMainView(SettingsData.getInstance(mActivity), true);
				toggleGovCharts(false);
				if (zoomedInEnough) {
					toggleSonarCharts(true);
					//if the user zoomed in enough, enable the selector button
					enableChartSelectorButton();			
				} else {
					disableChartSelectorButton();
					//otherwise, ask the user to zoom in
					showSonarNotification(SONAR_ZOOM_IN);
				}
			}
		}
	}


	@Override
	public void handleNoMapAvailable(boolean showNoMapDialog) {
		if (chartselectorPopup!= null && chartselectorPopup.isShowing()) {
			chartselectorPopup.clearSelection();
		}
		disableChartSelectorButton();
		//show the no-map dialog only when requested
		if (showNoMapDialog)
			showNoMapAvailableDialog();  
	}


	/**
	 * Needs no purchase check: saves GOV, switches the sonar layer off and gov on, turns UGC off
	 * and enables the button only inside an S57 area.
	 */
	private void handleGovButtonClick() {
		FlurryAgent.logEvent("CartoSelector", ImmutableMap.of("Carto selected", "Gov"));

		//save the type of the selected map 
		saveSelectedMap(MapType.GOV);
		//changing logo images
		mBase.setupOverlayAndLogoForMainView(SettingsData.getInstance(mActivity), true);
		toggleSonarCharts(false);
		toggleGovCharts(true);
		setUGCStatus(false);
		//Enable the selector button if user is inside an S57 region
		if (nMainView.isInsideS57())
			enableChartSelectorButton();
		else disableChartSelectorButton();	
		nMainView.removeInvitationsFromScreen(false);
	}


	private InAppBillingProduct getFirstNavPlusProductForCurrentRegion() {
		Vector<String> regions = nMainView.getRegionListForPoint();
		return InAppProductsManager.getInstance().getFirstNavPlusProductForRegions(regions);					
	}


	private boolean isMapProductAvailableForCurrentRegion() {
		return (InAppProductsManager.getInstance().isMapProductsAvailableForRegion(nMainView.getRegionListForPoint()));
	}
	
	/**
	 * True when any CHART product for the current regions is bought and not expired; no products
	 * gives false.
	 */
	private boolean isChartPurchasedAndActiveForCurrentRegion() {
		Vector<InAppBillingProduct> chartsInRegion = getProductsPresentInThisRegionByType("CHART", false);
		boolean purchased = false;
		for (InAppBillingProduct chart: chartsInRegion) {
			if (chart.ismBought() && !chart.ismExpired()) {
				purchased = true;
				break;
			}
		}
		return purchased;
	}


	/**
	 * The negative button carries the purchase label and the positive the cancel label. Purchase
	 * lists CHART products for the regions that are not bought. Exactly one opens its details
	 * page; zero or several open the see-all page with argument 4.
	 */
	private void showNoMapAvailableDialog() {
		AlertDialog.Builder alertCannotDownloadMaps = new AlertDialog.Builder(mActivity);
		alertCannotDownloadMaps.setMessage(R.string.alert_cannot_download_maps_msg);
		alertCannotDownloadMaps.setNegativeButton(mActivity.getResources().getString(R.string.product_dialog_button_purchase), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
				final InAppProductsManager iapManager = InAppProductsManager.getInstance();
				Vector<InAppBillingProduct> purchasableProductsList = iapManager.getProductsNotBoughtInThisRegion(getProductsPresentInThisRegionByType("CHART", true), "chart");
			
				if (purchasableProductsList.size() == 1) {
					NavInAppUtility.openProductDetailsPage(mActivity,purchasableProductsList.get(0));
				}
				else {
					NavInAppUtility.openSeeAllPage(mActivity,4);
				}
			}
		});
		alertCannotDownloadMaps.setPositiveButton(mActivity.getResources().getString(R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alertCannotDownloadMaps.show();
		
	}


	@Override
	public void showPurchaseInvitationDialog() {
		final InAppBillingProduct product = getFirstNavPlusProductForCurrentRegion();
		if (product != null) {
			nMainView.newSingleAppInvitation(true);
		}
	}
	

	/**
	 * Sets the flag and MANUAL mode before showing the window and starting the check, so requestID
	 * is captured and the Handler shows its messages.
	 */
	public void initiateManualCheckForUpdates(View caller, Point mapCenter) {
		isRequestMade = true;
		setUpdateMode(MANUAL_CHECK_MODE);
		//prepare the "in operation" window
		showUpdateMapsWindow(caller);
		//start the operations
		checkforUpdates(mapCenter);
	}
	
	/**
	 * Starts a check with no window, then detaches the tile manager from the main view; the
	 * Handler reattaches it when a result arrives.
	 */
	public void initiateSilentUpdateCheck(Point mapCenter) {
		initializeTileService();
		isRequestMade = true;
		setUpdateMode(AUTO_CHECK_MODE);
		checkforUpdates(mapCenter);
		nMainView.unsetTileManager();
	}
	
	/**
	 * Checks with UGD when any "npl" product is bought, otherwise NV2. The request id is stored
	 * only if a caller has set isRequestMade, which both initiators do first.
	 */
	private void checkforUpdates(Point mapCenter) {
		if (tilesService == null)
			initializeTileService();
		NavTileManager.CheckingFor checkingFor = InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl") ? 
				NavTileManager.CheckingFor.UGD : NavTileManager.CheckingFor.NV2;
		tilesService.checkForUpdate(new NavGeoPoint(mapCenter.x, mapCenter.y), checkingFor);
		if (isRequestMade) {
			requestID = tilesService.showRequestID();
		}
	}	
	
	/**
	 * Always restarts in the progress panel; the window is anchored to fromView, raised by the
	 * decor view's bottom padding.
	 */
	public void	showUpdateMapsWindow(View fromView) {
		initializeUpdateMapsWindow();
		showProgress();
		View decorView = mActivity.getWindow().getDecorView();
		updateMapsWindow.showAtLocation(fromView, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, decorView.getPaddingBottom());
	}

	/**
	 * Each of these three helpers shows exactly one of the progress, update-message and
	 * plain-message panels and hides the other two.
	 */
	private void showUpdateMessage() {
		Utils.setViewVisibility(popupView, R.id.progressContainer, View.GONE);
		Utils.setViewVisibility(popupView, R.id.updateMessageContainer, View.VISIBLE);
		Utils.setViewVisibility(popupView, R.id.plainMessageContainer, View.GONE);
	}

	private void showProgress() {
		Utils.setViewVisibility(popupView, R.id.progressContainer, View.VISIBLE);
		Utils.setViewVisibility(popupView, R.id.updateMessageContainer, View.GONE);
		Utils.setViewVisibility(popupView, R.id.plainMessageContainer, View.GONE);
	}

	private void showPlainMessage() {
		Utils.setViewVisibility(popupView, R.id.progressContainer, View.GONE);
		Utils.setViewVisibility(popupView, R.id.updateMessageContainer, View.GONE);
		Utils.setViewVisibility(popupView, R.id.plainMessageContainer, View.VISIBLE);
	}
	
	/**
	 * Dismisses the popup window (chart selector) if it's currently shown and returns true to signify that it was shown before
	 * @return true if popup was shown, false otherwise
	 */
	public boolean dismissPopup() {
		// Returns true whenever the field is non-null, even if the window has already left the
		// screen; showChartSelector uses this to toggle the popup.
		boolean wasShown = false;
		if (chartselectorPopup != null) {
			chartselectorPopup.dismiss();
			wasShown = true;
			chartselectorPopup = null;
		}
		return wasShown;
	}
	
	/**
	 * Closes the chart selector first and does nothing when the activity is gone or finishing. An
	 * unknown type leaves message 0, so the reused window keeps its previous text. The window
	 * shows a quarter of mainarea's height below the top; a tap or the 4000 ms timer closes it,
	 * and any exception from that delayed dismiss is ignored.
	 */
	private void showSonarNotification(int notificationType) {
		dismissPopup();
		if (mActivity == null || mActivity.isFinishing())
			return;
		
		RelativeLayout main = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
		if(pw == null) {
			View popupView = LayoutInflater.from(mActivity).inflate(R.layout.popup_default_layout, null, false);
			pw = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
			popupView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pw.dismiss();
				}
			});
			pw.setAnimationStyle(R.style.Animations_PopUpMenu_Left);
			
		}
		TextView pText = (TextView)pw.getContentView().findViewById(R.id.popup_text);
		int message = 0;
		switch (notificationType) {
		case SONAR_ZOOM_IN:
			message = R.string.zoom_in_to_view_sonarcharts;
			break;

		default:
			break;
		}
		if (message!= 0)
			pText.setText(message);
		pw.showAtLocation(main, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, main.getHeight() / 4);
        Handler handler = new Handler();           
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {pw.dismiss();}
                catch (Exception e){}
            }
        }, SONAR_NOTIFICATION_AUTO_TIMEOUT);
	}
	
	/**
	 * Reads the tile manager from the app config, not a field. Any bought "npl" product makes the
	 * user PREMIUM, set only if not already; otherwise BASIC is set on every call.
	 */
	private static void checkPremium(Activity activity) {
		NavTileManager tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
		if (tilesService == null) {
			Log.e(TAG, "checkPremium - tilesService not running");
		} else {
			if (InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl")) {
				if (tilesService.getUserType() != NavTileManager.userType.PREMIUM_USER) {
					Log.i(TAG, "Mark userType as Premium");
					tilesService.setUserType(NavTileManager.userType.PREMIUM_USER);
				}
			} else {
				tilesService.setUserType(NavTileManager.userType.BASIC_USER);
			}
		}
	}

	/**
	 * Sonar layer follows the nav manager's "ugdMode" parameter.
	 */
	private void toggleSonarCharts(boolean on) {
		NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
		navManager.setParameterValueForKey(on, "ugdMode");
		Log.i(TAG, "sendMapParameters ugdMode: " + on);
	}	
	
	/**
	 * Government (S57) layer follows the "s57Mode" parameter.
	 */
	private void toggleGovCharts(boolean on) {
		NavManager navManager = BrinotorApplication.getAppConfig().getNavManager();
		navManager.setParameterValueForKey(on, "s57Mode");
		Log.i(TAG, "sendMapParameters s57Mode: " + on);
	}

	/**
	 * Writes the shared SettingsData singleton and persists it at once, so later mode comparisons
	 * and restarts see the new map.
	 */
	private void saveSelectedMap(MapType selectedMap) {
		settingsData.selectedMap = selectedMap;
		settingsData.doSave();
	}

	@Override
	public void onZoomChange(double metersPerPixel) {
		Log.i(TAG, "onZoomChange: " + metersPerPixel);
		if (chartSelectorButton!= null) 
			checkDisableZoomAtThreshold(metersPerPixel, false);
	}
	
	private boolean isZoomedInEnoughForSonarCharts(double metersPerPixel) {
		return  metersPerPixel <= SONAR_ENABLED_THRESHOLD;
	} 
	/**
	 * Checks if at the current zoom we need to disable sonar charts view
	 * @param metersPerPixel
	 * @param isStartup
	 */
	private void checkDisableZoomAtThreshold(double metersPerPixel, boolean isStartup) {
		// NAV on startup turns both layers off. The button is enabled when an "npl" or ".chart"
		// product is available; npmbPresent already includes npbPresent. SONAR zoomed out disables
		// the button and turns the layer off; zoomed in with "npl" enables both; zoomed in without
		// it leaves them as they were. GOV on startup forces the layer on, and the button follows
		// isInsideS57.
		switch(settingsData.selectedMap) {
		case NAV:
			if (isStartup)
			{
				toggleSonarCharts(false);
				toggleGovCharts(false);
			}
			boolean npbPresent = areUpgradeProductsPurchasedInThisRegion(nMainView.getRegionListForPoint(), "npl", false);
			boolean npmbPresent = npbPresent || areUpgradeProductsPurchasedInThisRegion(nMainView.getRegionListForPoint(), ".chart", false);
			if (npbPresent || npmbPresent){ 
				enableChartSelectorButton();			
			} else {
				disableChartSelectorButton();
			}	
			break;
		case SONAR:
			boolean nmbPresent = areUpgradeProductsPurchasedInThisRegion(nMainView.getRegionListForPoint(), "npl", false);
			boolean zoomedInEnough = isZoomedInEnoughForSonarCharts(metersPerPixel);
			if (!zoomedInEnough) {
				//if the user is not zoomed in enough, the Selector Button (i.e. checkbox) should be disabled
				disableChartSelectorButton();
				toggleSonarCharts(false);
			} else {
				//an Nautical Plus product is present, allow sonar charts to be displayed
				if (nmbPresent) {
					enableChartSelectorButton();
					toggleSonarCharts(true);
				}
			}
			break;
		case GOV:
			boolean s57PresentForThisPoint = nMainView.isInsideS57();
			if(isStartup)
				toggleGovCharts(true);
			//S57 enabled for this point, enable the button
			if (!s57PresentForThisPoint)
				disableChartSelectorButton();
			else enableChartSelectorButton();
		}
	}

	@TargetApi(11)
	private void disableChartSelectorButton() {
		isChartSelectorEnabled = false;
		if (android.os.Build.VERSION.SDK_INT >= 12)
			chartSelectorButton.setAlpha(0.4f);
		chartSelectorButton.setChecked(false);
	}

	@TargetApi(11)
	private void enableChartSelectorButton() {
		isChartSelectorEnabled = true;
		if (android.os.Build.VERSION.SDK_INT >= 12)
			chartSelectorButton.setAlpha(1.0f);
		chartSelectorButton.setChecked(true);
	}

	public void showRegistration() {
		// Shows the account dialog only to users with a bought "npl" product who are not
		// registered; choosing later shows the recommend-account dialog.
		boolean isMapPlusPurchasedForAtLeastOneRegion = InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl");
		if (isMapPlusPurchasedForAtLeastOneRegion && !AccountRequests.isUserRegistered()) {
			AccountRequests.OnLaterClickedInterface later = new AccountRequests.OnLaterClickedInterface() {
				@Override
				public void onLaterClicked() {
					showRecommendAccountDialog();
				}                 
			};
			mAccountRequests.setOnLaterClickedListener(later);
			mAccountRequests.showBrinotorAccountDialog();
		}		
	}

	@Override
	public void onModeChanged(NMainView.MODE currentMode) {
		// The preference is cleared after the first DOWNLOAD_INSTALL mode whether or not
		// showRegistration actually showed a dialog.
		if (currentMode == NMainView.MODE.DOWNLOAD_INSTALL) {
			boolean checkRegistration = mPreferences.getBoolean(sonarCheckUserIsRegistered,true);
			if (checkRegistration) {
				showRegistration();
				mPreferences.edit().putBoolean(sonarCheckUserIsRegistered, false).commit();				
			}
		}
	}

	private void showRecommendAccountDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);
		alert.setMessage(R.string.recommend_account);
		alert.setNegativeButton(mActivity.getString(R.string.close), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) { 
				dialog.dismiss();
			}
		});
		alert.show();
	}

	private void initializeUpdateMapsWindow() {
		// Builds the window once. calculateLayout creates updateMapsWindow, so it must run before
		// setAnimationStyle. The four buttons route to onClick, and the text fields are cached for
		// the listener's Handler.
		if (updateMapsWindow == null) {
			popupView = LayoutInflater.from(mActivity).inflate(R.layout.update_map_layout, null, false);
			calculateLayout();
			updateMapsWindow.setAnimationStyle(R.style.Animations_MultiDialog);
			Button cancelButton = (Button) popupView.findViewById(R.id.cancelButton);
			cancelButton.setOnClickListener(this);		
			Button laterButton = (Button) popupView.findViewById(R.id.laterButton);
			laterButton.setOnClickListener(this);
			Button updateButton = (Button) popupView.findViewById(R.id.updateButton);
			updateButton.setOnClickListener(this);
			Button okButton = (Button) popupView.findViewById(R.id.okButton);
			okButton.setOnClickListener(this);

			updateMessageText = (TextView) popupView.findViewById(R.id.updateMessage);
			plainMessageText = (TextView) popupView.findViewById(R.id.plainMessage);
		}
	}

	/**
	 * Width is the translucent content width minus the decor's left and right padding, for example
	 * 1080 − 60 − 60 = 960. When the width reads 0, a TranslucentContentManager is constructed
	 * before it is read again. A width of 0 or less falls back to wrap-content layout mode. Each
	 * call makes a new PopupWindow, so callers must dismiss the old one.
	 */
	private void calculateLayout() {
		if (TranslucentContentManager.getTranslucentWidth() == 0)
			new TranslucentContentManager(mActivity, true);	        
		int screenWidth = TranslucentContentManager.getTranslucentWidth();
		View decorView = mActivity.getWindow().getDecorView();
		int paddingLeft = decorView.getPaddingLeft();
		int paddindRight = decorView.getPaddingRight();
		screenWidth -= paddindRight + paddingLeft;
		LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
		popupView.setLayoutParams(parameters);
		Log.i(TAG, "I have created a popup with " + screenWidth  + " width");
		int layoutMode = ViewGroup.LayoutParams.WRAP_CONTENT;        
		updateMapsWindow = new PopupWindow(popupView);
		if (screenWidth >  0) {
			updateMapsWindow.setWidth(screenWidth);
			updateMapsWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		} else 
			updateMapsWindow.setWindowLayoutMode(layoutMode, ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancelButton:
			if (updateMapsWindow != null) {
				updateMapsWindow.dismiss();
				removeRequests();
				updateMapsWindow = null;
			}
			FlurryAgent.logEvent("Nav+ Update All Cancel");
			break;
		case R.id.laterButton:
			if (updateMapsWindow!= null) {
				updateMapsWindow.dismiss();
				updateMapsWindow = null;
			}
			FlurryAgent.logEvent("Nav+ Update All Later");
			break;
		case R.id.updateButton:
			if (updateMapsWindow!= null) {
				updateMapsWindow.dismiss();
				updateMapsWindow = null;
			}
			FlurryAgent.logEvent("Nav+ Update All Update");
			// On the CommonBase instance, cleanUp drops the listener, the receiver and the popup.
			// The receiver is registered again so mode switches keep working, and tilesService is
			// nulled so the next check re-adds the listener. From the menu instance the activity
			// returns result 11030 and finishes.
			if (mBase!= null) {
				cleanUp();
				tilesService = null;
				registerReceivers();
				mBase.updateAllMapsPlus();
			} else {
				//starting it up from menu activity
				Intent returnIntent = new Intent();
				mActivity.setResult(11030, returnIntent);
				onDestroy();
				mActivity.finish();
			}		
			break;
		case R.id.okButton:
			//ok was pressed in both cases when there is no update and when the update is complete
			if (updateMapsWindow!= null) {
				updateMapsWindow.dismiss();
				updateMapsWindow = null;
			}
			FlurryAgent.logEvent("Nav+ Update All Ok");
			break;
		case R.id.chart_selector_button:
			showChartSelector();
			break;
		default:
			break;
		}
	}

	/**
	 * Startup path: refreshes the button image, then applies the mode rules with isStartup true so
	 * the layer parameters are reset for the saved map.
	 */
	public void setupSonarChartsButton() {
		if (chartSelectorButton != null) {
			updateSelectedMap();
			checkDisableZoomAtThreshold(mNMapView.getMetersPerPixel(), true);
		}
	}
	
	private void showChartSelector() {
		// A second click closes an open selector and returns; otherwise any sonar notification is
		// closed before the new popup opens. The third argument is true only outside preview and
		// inside an S57 area.
		if (!dismissPopup()) {
			if(pw != null) {pw.dismiss();}
			RelativeLayout main = (RelativeLayout) mActivity.findViewById(R.id.mainarea);
			chartselectorPopup = new ChartSelectorPopup(mActivity, isChartSelectorEnabled ? settingsData.selectedMap : null, !CommonBase.isPreview() && nMainView.isInsideS57());
			chartselectorPopup.setAnimationStyle(R.style.Animations_PopUpMenu_Left);
			chartselectorPopup.setOutsideTouchable(true);
			// Touches over the selector button are consumed without dismissing, leaving the toggle
			// to the button's click. Other outside touches dismiss the popup; remaining events go
			// on to the popup's own listeners.
			View.OnTouchListener touchListener = new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					boolean isConsumed = true;
					int xPosition = (int) event.getRawX();
					int yPosition = (int) event.getRawY();
					Rect buttonRect = new Rect();
					chartSelectorButton.getGlobalVisibleRect(buttonRect );
					if (!buttonRect.contains(xPosition, yPosition)) {
						if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
							if (chartselectorPopup != null) {
								chartselectorPopup.dismiss();
								chartselectorPopup = null;
							}
						} else {
							// rest of the treatment is delegated to the other listeners of the view
							isConsumed = false;
						}
					}
					return isConsumed;
				}
			};	
			chartselectorPopup.setTouchInterceptor(touchListener);
			
			// x is the button's left edge in the window minus its layout left margin. y is
			// measured up from the bottom: the visible frame's bottom minus the button's top, for
			// example 1800 − 1650 = 150, so the popup's bottom sits at the button's top.
			Rect rc = new Rect();
			chartSelectorButton.getWindowVisibleDisplayFrame(rc);
			int[] xy = new int[2];
			chartSelectorButton.getLocationInWindow(xy);
			ViewGroup.LayoutParams lParams = chartSelectorButton.getLayoutParams();
			int leftMargin = 0;
			if (lParams instanceof RelativeLayout.LayoutParams)
			{
				RelativeLayout.LayoutParams rlParams = (RelativeLayout.LayoutParams) lParams;
				leftMargin = rlParams.leftMargin;
			}
			else if (lParams instanceof android.widget.LinearLayout.LayoutParams)
			{
				LinearLayout.LayoutParams llParams = (LinearLayout.LayoutParams) lParams;
				leftMargin = llParams.leftMargin;
			}
            chartselectorPopup.showAtLocation(main, Gravity.BOTTOM | Gravity.LEFT, xy[0] - leftMargin, rc.bottom - xy[1]);
		}		
	}
	
	private void registerReceivers() {				
		// Listens only for the "handle_chartselector" action that chartSelectorReceiver accepts.
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
 		if (localBroadcastManager != null) {
			IntentFilter chartSelectorFilter = new IntentFilter("handle_chartselector");	
			localBroadcastManager.registerReceiver(chartSelectorReceiver, chartSelectorFilter);					
		}
	}

	private void unregisterReceivers() {
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(mActivity);
		if (localBroadcastManager != null) {
			localBroadcastManager.unregisterReceiver(chartSelectorReceiver);						
		}
	}	
	
	private void removeRequests() {
		// Aborts only a request started with the flag set, and clears the flag so a second call
		// does not abort the same id again.
		if (tilesService != null && isRequestMade) {
			tilesService.abortRequest(requestID);
			isRequestMade = false;
			Log.i(TAG, "I have cancelled a request with ID " + requestID); 
		}
	}	
	
	public void onDestroy() {
		cleanUp();
	}

	public void cleanUp() {
		// Aborts any pending request before removing the listener, then unregisters the mode
		// receiver and closes the selector popup.
		if (tilesService != null) {
			removeRequests();
			tilesService.removeListener(tileManagerListener);
			Log.i(TAG, "tileManagerListener removed");
		}		
		unregisterReceivers();
		dismissPopup();
	}

	public static void recordSuccessfulUpdate(Activity activity) {
		// Static so the listener's Handler can call it with just an activity. Stores the current
		// time in milliseconds as "last_update_date", only when an "npl" product is bought.
		if (InAppProductsManager.getInstance().isAtLeastOneProductPurchasedForType("npl")) {
			Calendar currentCalendar = Calendar.getInstance();
			Date currentDate = currentCalendar.getTime(); 
			long today = currentDate.getTime();
			SharedPreferences sharedPreferences = activity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putLong("last_update_date", today);
			editor.commit();
		}		
	}

	public void setSonarButtonVisible() {
		// Needs the button from the CommonBase constructor.
		chartSelectorButton.setVisibility(View.VISIBLE);
	}	

	@Override
	public void onEndAnimation() {
		// Re-applies the non-startup mode rules at the map's final scale.
		if (chartSelectorButton != null) 
			checkDisableZoomAtThreshold(mNMapView.getMetersPerPixel(), false);
		
	}
}
