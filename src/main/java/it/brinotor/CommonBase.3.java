package it.brinotor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.flurry.android.FlurryAgent;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.SaveLoginInformation;
import it.brinotor.applicationtoken.GetToken;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.Utils;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.managers.UpdateManager;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.MapType;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsWorker;
import it.brinotor.nativelib.NavManager;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.newsstand.store.GetLanguagesThread;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.uds.UdsManager;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.ui.dialogs.ProductDialog;
import it.brinotor.ui.dialogs.TrialNotificationDialog;
import it.brinotor.weather.WindBarController;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;

public class CommonBase implements DialogInterface.OnClickListener, ServiceConnection, View.OnClickListener,
		GetTokenInterface, RouteManager.RouteStatesListener, XYPlotHCS.SampleChangedListener,
		NavBasemapsDownloader.onDownloadBasemapListener
{
	protected Activity mActivity;
	LocalBroadcastManager mBroadcastManager;
    private AccountRequests mAccountRequests;
	private Handler mHandler;
	private WindBarController mBarController;
	private GetBanner mBanner;
	
	/**
	 * Helper class to handle the download options if the user is browsing a S57 area.
	 */
	private ChartSelectorHandler chartSelectorHandler;
	private ConnectionNotifier connectionNotifier;

	/**
	 * Interface components
	 */
	private CheckBox distanceButton;
	private View routeButton;
	public CheckBox locationButton;
	private LinearLayout routeEditConsoleContainer;
	private LinearLayout routeEditAdditionalControls;
	
	protected NOverlayView overlayView;
	
	private int mapSide; // lato (px) delle tile usate
	
	private int maxSide; // lato max (px) necessario alla rotazione della
							// mappa

	public SettingsData settingsData;

	private boolean isInitialStartup;
	private boolean isFirstStart;
	private boolean disableMapRefresh;
	private boolean doNotSaveMapInfo;
	
	protected SharedPreferences mPreferences;
	
	@SuppressLint("HandlerLeak")
	protected Handler drawingThreadHandler;
	protected NMapView mapview;
	protected static MapInfos extents;
	
	private boolean startup;
	private boolean alreadServingStartup;
	
	protected NMainView mNMainView;
	Route activeR;
	int t;
	
	private boolean tideAndCurrentEnabled;
	private UpdateManager updateManager;
	
	private Intent mUdsManager;
	
	private Intent mIntentTrackService;
	private Intent routeResultIntent;
	private boolean mIsBasemapDownloading; 
	
	
	/**
	 * Runnable that fetches a banner after a delay. It holds the banner and location only weakly,
	 * so a pending post keeps neither alive; if either has been collected by the time it runs,
	 * nothing is requested.
	 */
	private static class BannerRunnable implements Runnable
	{
		private WeakReference<GetBanner> banner;
		private WeakReference<Location> location;
		
		BannerRunnable(GetBanner banner, Location loc)
		{
			this.banner = new WeakReference<GetBanner>(banner);
			this.location = new WeakReference<Location>(loc);
		}
		
		@Override
		public void run() {
			
			GetBanner b = banner.get();
			Location l = location.get();
			if(b!=null && l!=null)
				b.getBanner(l);
		
		}
	}
	
	public void setLeftOffset(int offset)
	{
		ViewGroup layout = (ViewGroup)mActivity.findViewById(R.id.footerLayout);
		RelativeLayout.LayoutParams rllp = (RelativeLayout.LayoutParams)layout.getLayoutParams();
		rllp.leftMargin = offset;
		rllp.width = RelativeLayout.LayoutParams.FILL_PARENT;
		layout.requestLayout();
	}
	
	public void setupOverlayAndLogo(SettingsData s)
	{
		// MapOptionsActivity is excluded explicitly even when it is also one of the main activity
		// types.
		boolean isMainActivity = ((mActivity instanceof MainActivity) || (mActivity instanceof GoogleMapsMainActivity)) && ! (mActivity instanceof MapOptionsActivity);
		setupOverlayAndLogoForMainView(s,isMainActivity);
	}

	public void setupOverlayAndLogoForMainView(SettingsData s, boolean considerMainActivity)
	{
		boolean isMainActivity = considerMainActivity;
		ImageView googleLogo = (ImageView)mActivity.findViewById(R.id.googleLogo);
		boolean isGoogleMapsMainActivity  = false;
		// The Google Maps activity class may be absent from some builds; the instanceof check then
		// throws NoClassDefFoundError, which is caught and treated as "not that activity".
		try {
			isGoogleMapsMainActivity = mActivity instanceof it.brinotor.GoogleMapsMainActivity;
		} catch (NoClassDefFoundError e) {
		}
		googleLogo.setVisibility(isGoogleMapsMainActivity ? View.VISIBLE : View.INVISIBLE );
		// Bing and terrain overlays are enabled unless the main activity is showing an S57 map.
		// Otherwise OSM is disabled only if it is currently on, and the Google logo stays visible
		// on the Google Maps activity.
		if ((s.mapOverlayV2 == MapOptionsWorker.MapOverlay.BING || s.mapOverlayV2 == MapOptionsWorker.MapOverlay.TERRAIN ) && !(s.selectedMap.isS57Mode() && isMainActivity) ){
			enableOSM(s.mapOverlayV2.getOverlayCode());
			googleLogo.setVisibility(View.VISIBLE);
		}
		else if (mNMainView.isOSMEnalbed()){
			Log.d("CommonBase","disableOSM");
			disableOSM();
			if(! isGoogleMapsMainActivity ) googleLogo.setVisibility(View.INVISIBLE);
		}
		// Switching to S57 mode while the Google Maps activity is shown restarts as MainActivity.
		// The current activity is finished first, and transitions are disabled on both sides so
		// the swap is not animated.
		if (isMainActivity){
			Intent i = null;
			try {
				if (s.selectedMap.isS57Mode() && (mActivity instanceof GoogleMapsMainActivity)){
					i = new Intent(mActivity, MainActivity.class);
				}
			} catch (NoClassDefFoundError e) {
			}
			if (i != null){
				i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.finish();
				mActivity.overridePendingTransition(0, 0);
				mActivity.startActivity(i);
				mActivity.overridePendingTransition(0, 0);
			}
		}
	}

	/**
	 * Route consoles are restored from the NAVIGATING and editing_route preferences, and only when
	 * a route is active. Navigation takes priority over editing, and navigation is restored only
	 * on the main map.
	 */
	private void checkNavigationModule() {
		SharedPreferences preferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		boolean hasNavigationModule = Utils.isNavigationModuleAvailable(mActivity);
		if (hasNavigationModule) {
			routeEditConsoleContainer = (LinearLayout) mActivity.findViewById(R.id.route_edit_console_container);
			boolean isNavigating = preferences.getBoolean("NAVIGATING", false);
			boolean isEditingRoute = preferences.getBoolean("editing_route", false);
			Log.i("CommonBase", " isNavigating "+isNavigating);
			if(activeR!=null)
			{
				if(isNavigating && isInMainMap())
				{
					enableRouteNavigationConsole();
				}
				else if (isEditingRoute){
					enableEditRouteMode();
					disableRouteNavigationConsole();
					mNMainView.routeDetailsController.hideUI();
					activeR.editing = true;
					hideMenuBar();
					mNMainView.getOverlayView().enableEditing(activeR);
					mNMainView.setCenter(activeR.getPoint(), true);
					
				}
			}
		} else {
			if(routeEditAdditionalControls != null)
				routeEditAdditionalControls.setVisibility(View.GONE);
			routeEditAdditionalControls = (LinearLayout) mActivity.findViewById(R.id.routeEditAdditionalControls);
			
			Button undo = (Button) mActivity.findViewById(R.id.routeUndoButton);
			mNMainView.setUndoButton(undo);
		}
		overlayView.setRouteLayout(routeEditAdditionalControls);
	}
	public void setMapSize() {
		mapSide = BrinotorApplication.getAppConfig().getBitmapSize();

		maxSide = BrinotorApplication.getAppConfig().getScreenSize();
	}
	private void startDownloadService(){
    }

	/**
	 * Restarts every subsystem paused in onPause. The drawing thread starts before the overlay
	 * gets the same handler, and the UDS manager needs the activity to implement
	 * MainActivityInterface, or the cast throws.
	 */
	public void onResume() {
		
		Utils.setViewVisibility(mActivity, R.id.skiroute_fl, View.VISIBLE);
		locationButton.setOnClickListener(this);

		if (mActivity.getParent() == null){
			FlurryAgent.endTimedEvent("3 - Time spent in NewsStand");
			if(mActivity.getIntent().getAction() == null)
				FlurryAgent.endTimedEvent("1 - Time spent in Weather&Tides");
		}
		BrinotorApplication.getNavInAppProductsManager();
        // The token refresh that configures the products manager is only attempted while a
        // connection is known to be alive.
        if (!InAppProductsManager.isConfigured() && ApplicationCommonCostants.isConnectionAlive){
	        Log.i("CommonBase", "onResume, calling products manager");
	        GetToken.GETTOKENINSTANCE.refreshToken(this);
        }
		
		doNotSaveMapInfo = false;
		if (disableMapRefresh) {
			disableMapRefresh = false;
		}
		mapview.startDrawingThread(drawingThreadHandler);
		// UDS
		overlayView.setHandler(drawingThreadHandler);
		UdsManager.setMainActivity((MainActivityInterface) mActivity);
		mActivity.startService(mUdsManager);
		// UGC
		UgcNetManager ugcNetManager = UgcNetManager.getInstance();
		ugcNetManager.startUGCThread();
		ugcNetManager.uploadAllData(getUploadUgcDataCallback());
		if(mAccountRequests != null) mAccountRequests.startRequestsThread();
		boolean ugc_on;
		BrinotorApplication.getNavInAppProductsManager();
		HashMap<String, Vector<InAppBillingProduct>> products = InAppProductsManager.getProductsMap();
		Vector<InAppBillingProduct> purchasedProducts = null;
		if (products != null){
			purchasedProducts = products.get("PURCHASED");
		}

		// The UGC default depends on ownership: an empty single app with no purchased products
		// defaults to off, anything else defaults to on. The resolved value is written back so
		// later reads no longer depend on the default.
		if (ApplicationCommonCostants.isEmptySingleApp() && (purchasedProducts == null || purchasedProducts.size() <= 0) )
		{
			ugc_on = mPreferences.getBoolean("UGC_ON", false);
		}
		else{
			ugc_on = mPreferences.getBoolean("UGC_ON", true);
		}
		SharedPreferences.Editor editor2 = mPreferences.edit();
		editor2.putBoolean("UGC_ON", ugc_on);
		editor2.commit();
		activateUgc(ugc_on);
		Location loc = null;
		
		// Location-manager setup failures are logged and swallowed so the rest of resume still
		// runs.
		try {
			NLocationManager.getInstance().setMain(mNMainView);
		} catch (Exception e14) {

			e14.printStackTrace();
		}
		try {
			Locale locale = Locale.getDefault();
			Log.i("LANGUAGE ", "" + locale.getLanguage().toUpperCase(locale));
			String lan = locale.getLanguage().toUpperCase(locale);

			// Only Italian, French, Spanish and German are passed through; every other device
			// language falls back to "EN", so the native engine only ever receives one of five
			// codes.
			if (!lan.equals("IT") && !lan.equals("FR") && !lan.equals("ES") && !lan.equals("DE"))
				lan = "EN";
			NavManager navManager =  BrinotorApplication.getAppConfig().getNavManager();
			navManager.syncSetLanguage(lan);
			
			// riattiva il ugc se è stato rimosso per via del livello di zoom 
			if (extents.metersPerPixel < 13)
				navManager.syncActivateUgc(ugc_on);
			else
				navManager.syncActivateUgc(false);
			
			NLocationManager.init(mActivity.getApplicationContext(), mNMainView);
			NLocationManager nlm = NLocationManager.getInstance();
			
			NOverlayView ov = mNMainView.getOverlayView();
			if (nlm != null && nlm.isEnabled()){
				loc = nlm.getLastGpsLocationForBanner();
				
				nlm.forceGpsLocationChanged();
				if (ov.showGpsIcon(true))
					ov.setViewsInPosition();
			}else{
				mNMainView.resetLocationButton();
				ov.hideGpsIcon();
				if(!ov.isDistanceVisible()){
					ov.pin1.connected = false;
					ov.pin2.connected = false;
					ov.pin1.setIconId(R.drawable.pin);
					ov.pin2.setIconId(R.drawable.pin);
				}
				loc = null;
			}
		} catch (Exception e13) {
			e13.printStackTrace();
		}

		Intent intent = mActivity.getIntent();
		
		
		handleIntent(intent);
		if(isInMainMap())
		{
			
			mBanner.setContext(mActivity);
			mBanner.restoreCookieStore();
			
			mBanner.startThread();
			
		}
		
		String action = "";

		if (intent != null && intent.getAction() != null)
			action = intent.getAction();

		mPreferences.getBoolean("FIRSTDOWNLOADSTARTED", false);
		// Sighting intents and tide-and-current mode skip starting and binding the track service.
		if(action.equals("it.brinotor.myinfo.SIGTH_ACTION") || tideAndCurrentEnabled)
		{
		}
		else
		{
			mActivity.startService(mIntentTrackService);  
			if (!mActivity.getApplicationContext().bindService(mIntentTrackService, this,
				Context.BIND_AUTO_CREATE)) {
			}
		}
		// On the first resume after startup the banner request is deferred by 60000 ms (one
		// minute) and posted only once, guarded by alreadServingStartup; later resumes request it
		// at once.
		if(startup)
		{
			if(!alreadServingStartup)
			{
				alreadServingStartup = true;
				if(mBanner!=null)
					mHandler.postDelayed(new BannerRunnable(mBanner, loc), 60000);
			}
		}
		else if(mBanner!=null)
		{
			mBanner.getBanner(loc);
		}
		ConnectionBroadcastReceiver.addNotifier(connectionNotifier);

		ApplicationCommonCostants.isConnectionAlive = ConnectionBroadcastReceiver.isConnectionEnabled(mActivity);
		
		if(!tideAndCurrentEnabled)
		{
			initTileManager();
		}
		// FIRST_START is cleared before the first-run action runs, so the chart selector or banner
		// zoom happens on one resume only, even if that action fails.
		isFirstStart =  mPreferences.getBoolean("FIRST_START", true);
		if(isFirstStart)
		{
			SharedPreferences.Editor edit = mPreferences.edit();
			edit.putBoolean("FIRST_START", false);
			edit.commit();
			// isBoating() compares two fixed strings that differ, so it returns false and this
			// branch always zooms for the banner instead of opening the download selector.
			if(isBoating() && getMainView().isInsideS57()){
				startDownloadSelector(this);
			}
			else
			{
				zoomToShowBannerIfNeeded();		
			}
		}
		// startup is cleared only after the banner decision above, so the delayed banner path
		// applies to the first resume alone.
		startup = false;
		if(mBarController!=null)
		{
			if(mBarController.isLoaded()) {
				mBarController.showSeekBar();
			}
		}
		// read the stored login information once, or save it if missing
		if(SaveLoginInformation.exists()) {
			if(!SaveLoginInformation.hasBeenRead()){
				readLoginInformation();
			}
		}else {
			new SaveLoginInformation().saveInfo();
		}
		if (ApplicationCommonCostants.isConnectionAlive)
		{
			String apiToken = GetToken.GETTOKENINSTANCE.getToken();
			// Without an API token the languages download is skipped and a token refresh is
			// requested, so the download can happen on a later resume.
			if(apiToken!=null)  
			{
				GetLanguagesThread getLang = new GetLanguagesThread(mActivity.getApplicationContext(), null, apiToken, null);
				getLang.setPriority(Thread.MIN_PRIORITY);
				getLang.start();
			}
			else
			{
				GetToken.GETTOKENINSTANCE.refreshToken();
				Log.w("CommonBase", "GetLanguagesThread: apiToken null!" );

			}
		}
		try{
			NLocationManager.getInstance().addListener(mNMainView.getOverlayView());
		}catch(Exception e){
    		Log.e("CommonBase", e.toString());
    	}
		Log.i("CommonBase", "Setup Sonar Charts");
		initChartSelectorHandlerIfNeeded();
		chartSelectorHandler.setupSonarChartsButton();
		sendMapParameters();
		
		if(mNMainView!=null)
		{
			if(overlayView!=null) overlayView.setDistanceUnits(settingsData.distanceUnits);
			mNMainView.refreshMap();
		}
		if(mNMainView.getOverlayView().pinsEnabled()){
			mNMainView.getOverlayView().setDistanceForPins();
			setDistanceButton(true);
		}else{
			mNMainView.getOverlayView().hideBaloonDistance();
		}
		
		// A pending route result is consumed once: it is cleared even when it was not used.
		if (routeResultIntent!=null)
			moveToRoute(routeResultIntent, true);
		routeResultIntent=null;
		if(mIsBasemapDownloading){
			mNMainView.showNewProgressBar();
		}
		// Expiring products are checked only when something has been purchased, and never during
		// the initial startup or while the activity is finishing.
		if(!InAppProductsManager.getAllNavProductsPurchased().isEmpty())
		{
			SettingsActivity.resetUGCIfNeeded(mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE));
			//controlla i contenuti in scadenza
			if(!isInitialStartup && !mActivity.isFinishing() && isInMainMap())
			{
				mActivity.runOnUiThread(new Runnable()
				{
					public void run()
					{
						checkExpiredProducts();
					}
				});
			}
		}
		if(updateManager!=null) 
		{
			updateManager.checkForUpdate();
		}
		
		if (isRouteButtonEnabled() && !routeButton.isSelected()){
			if(isInMainMap())
				enableEditRouteModeAfterResume();
		}
		
		if (((BrinotorApplication)BrinotorApplication.getApplication()).mShareData.mDistanceData.mVisible &&
			!mNMainView.getOverlayView().pinsEnabled())
		{
			if(isInMainMap() && mNMainView != null)
			{
				restoreDistanceAfterOverlayChanged();
			}
		}
		// Each one-time popup sets its flag right after being prompted, so it is shown at most
		// once.
		showGiftDialogIfNeeded(); //shown only the first time
		showEndNavPlusTrialNotificationIfNeeded(); //show notification only the first time the nav plus trial expired
		if(mNMainView!=null)
		{
			if(mNMainView.mEditRouteController!=null)
			{
				if(mNMainView.mEditRouteController.isRouteInEditMode())
				{
					mNMainView.mEditRouteController.startUI();
				}
			}
		}

	}
	
	/**
	 * The gift flag is set whenever the main map is shown, even if the app is not upgraded or the
	 * products manager is missing, so the gift dialog is never offered later.
	 */
	private void showGiftDialogIfNeeded()
	{
		boolean showedGiftPopup = mPreferences.getBoolean("gift_show_flag", false);
		if (!showedGiftPopup && isInMainMap())
		{
			if(BrinotorApplication.isUpgradedApp())
			{
				InAppProductsManager inAppProductManager = InAppProductsManager.getInstance();
				if(inAppProductManager != null)
				{
					boolean chartsPurchased = inAppProductManager.isAtLeastOneProductPurchasedForType("chart");
					Intent i = new Intent();
					Resources res = BrinotorApplication.getAppResources();

					if(!chartsPurchased && isBoating()){
						promptMultiDialog(i, MultiDialog.DialogType.ApplicationGift, "", 
								android.text.Html.fromHtml(res.getString(R.string.gift_dialog_short_message_never_purchased_chart)), 
								android.text.Html.fromHtml(res.getString(R.string.gift_dialog_message_never_purchased_chart)));
					}
					else{
						promptMultiDialog(i, MultiDialog.DialogType.ApplicationGift, "OK", 
								android.text.Html.fromHtml(res.getString(R.string.gift_dialog_short_message_already_purchased_chart)), 
								android.text.Html.fromHtml(res.getString(R.string.gift_dialog_message_already_purchased_chart)));

					}
				}
			}
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("gift_show_flag", true);
			editor.commit();
		}
		
	}
	
	/**
	 * Feature 1 trial counters are refreshed with the current time before checking. The end
	 * notification shows once, only after a trial started and is no longer active.
	 */
	private void showEndNavPlusTrialNotificationIfNeeded() 
	{
		BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
		bcManager.checkTrialRemainingDays(System.currentTimeMillis());
		
		boolean hasTrialExpired = bcManager.isTrialStartedForFeature(1) 
				&& !bcManager.isTrialActiveForFeature(1);
		if(hasTrialExpired)
		{
			boolean isNotificationAlreadyShowed = mPreferences.getBoolean("NAV_PLUS_TRIAL_END_SHOWN", false);
			if(!isNotificationAlreadyShowed)
			{
				Intent intent = new Intent();
				intent.putExtra("TRIAL_NOTIFICATION_TYPE", TrialNotificationDialog.TrialNotificationType.NAV_PLUS_END);
				promptMultiDialog(intent, MultiDialog.DialogType.TrialNotification);
				
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("NAV_PLUS_TRIAL_END_SHOWN", true);
				editor.commit();
			}
		}
	}
	
	/**
	 * Same one-time rule as the Nav Plus notice, for feature 2, without refreshing the remaining
	 * days first.
	 */
	private void showEndNavModuleTrialNotificationIfNeeded() 
	{
		BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
		boolean hasTrialExpired =  bcManager.isTrialStartedForFeature(2) 
				&& !bcManager.isTrialActiveForFeature(2);
		if(hasTrialExpired)
		{
			boolean isNotificationAlreadyShowed = mPreferences.getBoolean("ENM_TRIAL_END_SHOWN", false);
			if(!isNotificationAlreadyShowed)
			{
				Intent intent = new Intent();
				intent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.ENM_TRIAL_END);
				intent.putExtra("STORE_ID", InAppProductsManager.getNavModuleStoreID());
				intent.putExtra("TYPE", "UPGRADE");
				promptMultiDialog(intent, MultiDialog.DialogType.ProductRenewOrPurchase);

				SharedPreferences.Editor editor = mPreferences.edit();
				editor.putBoolean("ENM_TRIAL_END_SHOWN", true);
				editor.commit();
				
			}
		}
		
	}

	private void zoomToShowBannerIfNeeded()
	{  
		// Above 4000 meters per pixel the map is zoomed in one step; otherwise any running
		// animation is ended.
		if(getMapView().getMetersPerPixel() > 4000) 
			getMainView().zoomUp(); 
		else
			getMainView().endAnimation(); 
	}
	
	/**
	 * Runs on the UI thread; the chart selector handler is created lazily before the GOV selector
	 * broadcast so a receiver exists to handle it.
	 */
	private void startDownloadSelector(final CommonBase commonBase )
	{
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setDownloadInstallTileMode(true);
				if (chartSelectorHandler == null){
					chartSelectorHandler = new ChartSelectorHandler(commonBase);
				}
				Intent it = new Intent("handle_chartselector");
				it.putExtra("chartSelectorModeKey", MapType.GOV.getResourceId());
				broadcastResult(it); 
			}
		});

	}
	/**
	 * Broadcasts are dropped silently when no broadcast manager is set.
	 */
	private void broadcastResult(Intent intent)
	{
		if (mBroadcastManager != null)
			mBroadcastManager.sendBroadcast(intent);		
	}
	
	/**
	 * Compares constant package names only; with the strings shown the result is always false.
	 */
	private boolean isBoating(){
		return "it.brinotor.singleAppEuropeHD".equals("it.brinotor.singleAppMarineLakes") ||
		"it.brinotor.singleAppEuropeHD".equals("it.brinotor.singleAppMarineLakesHD");
	}
	
	/**
	 * Restores the distance pins saved in shared application data, then syncs the distance button
	 * with the overlay state.
	 */
	private void restoreDistanceAfterOverlayChanged() 
	{
		Point p1,p2;
		p1 = ((BrinotorApplication) BrinotorApplication.getApplication()).mShareData.mDistanceData.mDistancePin1;
		p2 = ((BrinotorApplication) BrinotorApplication.getApplication()).mShareData.mDistanceData.mDistancePin2;
		mNMainView.getOverlayView().togglePins(p1, p2, ((BrinotorApplication) BrinotorApplication.getApplication()).mShareData.mDistanceData.mBalloonPin);
		setDistanceButton(mNMainView.getOverlayView().pinsEnabled());
		distanceButton.setChecked(true);
	}

	
}
