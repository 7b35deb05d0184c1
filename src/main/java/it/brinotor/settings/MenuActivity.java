/*
 * Builds the main menu screen: a list of tappable entries and a footer of download-related
 * buttons, and routes each tap to another screen or back to the caller. onCreate reads intent
 * extras and purchase state into flags, and updateDownloadButtons uses those flags to choose which
 * footer buttons are visible. Tile and basemap listeners are registered only while a download is
 * active, and they call updateDownloadButtons again on the UI thread when the download ends. Taps
 * reach onClick, which passes each entry's Integer tag to handleMenuEntry; any result from a child
 * screen is handed straight back to the caller and the menu closes.
 */
package it.brinotor.settings;

import it.brinotor.CommonBase;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.digitalSearch.FavouriteSearch;
import it.brinotor.hd.TranslucentActivity;
import it.brinotor.infos.InfoActivity;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.NavInAppUtility;
import it.brinotor.navinapp.ProductListActivity;
import it.brinotor.navinapp.SeeAllListActivity;
import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.resources.R;
import it.brinotor.widgets.TitleBarHandler;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;
import galberio.navnetwork.NavTileManagerListener;

public class MenuActivity extends TranslucentActivity implements View.OnClickListener {
	private static final String TAG = "MenuActivity";

	private ConnectionNotifier notifier;
	/**
	 * These IDs are stored as view tags on the menu rows and on the green download button. onClick
	 * reads the tag and handleMenuEntry switches on it, so each value must stay distinct.
	 */
	public static final int NEWSSTAND_ID = 1000;
	public static final int WEATHER_ID = 1001;
	public static final int SHOP_ID = 1002;
	public static final int ARCHIVE_ID = 1003;
	public static final int SETTINGS_ID = 1004;
	public static final int HELP_ID = 1005;
	public static final int DOWNLOAD_ID = 1006;
	public static final int FEEDBACK_ID = 1007;
	public static final int MAP_OPTIONS_ID = 1009;
	private TextView downloadButton;
	private Button brinotorPlusButton;
	private Button updateAllButton;
	/**
	 * Set from the SETTINGS_DOWNLOAD_ACTIVE extra in onCreate and cleared by
	 * updateDownloadButtons(false). While it is true, both download click paths do nothing, and
	 * the Settings entry passes the value on.
	 */
	private boolean downloadActive = false;
	private View downloadInProgressBanner;
	/**
	 * Set only in createDownloadEntry, when the green button is relabelled. When true, DOWNLOAD_ID
	 * opens the chart list instead of starting a download.
	 */
	private boolean mDownloadButtonIsBuyChart = false;
	private boolean mIs57AvailableFlag =  false;
	private int chartsPurchasable = 0;
	private boolean isAtLeastOneNavPlusPurchasedAndNotExpired = false;
	private boolean isAtLeastOneChartPurchased = false;
	/**
	 * Filled from the centerX and centerY extras, each defaulting to 0, and passed to the chart
	 * handler when Update All is tapped.
	 */
	private Point screenCenter;
	
	/**
	 * Restyles the download button when connectivity changes. onCreate applies the same disabled
	 * look at start, so both places use the same drawable and text colour. Only the look changes:
	 * the button stays clickable, and the click handlers check the connection themselves.
	 */
	private class ConnectionNotifier implements ConnectionBroadcastReceiver.ConnectionNotifier {
		TextView downloadButton;
		public ConnectionNotifier(View downloadButton) {
			this.downloadButton = (TextView)downloadButton;
		}
		
		@Override
		public void onConnectionGone() {
			Drawable fakebackground = getResources().getDrawable(R.drawable.fake_disabled_button);
			downloadButton.setTextColor(Color.parseColor("#80FFFFFF"));
			downloadButton.setBackgroundDrawable(fakebackground);
		}

		@Override
		public void onConnectionActive(int type) {
			// Connection restored: full-opacity white text on the green glowing background.
			Drawable bg = getResources().getDrawable(R.drawable.green_button_glow);
			downloadButton.setTextColor(Color.parseColor("#FFFFFFFF"));
			downloadButton.setBackgroundDrawable(bg);
		}
		
	}

	private NavTileManager tileManager;
	private NavTileManagerListener tileManagerListener;
	/**
	 * Reacts only to the install-finished status and to errors, and both return the footer to its
	 * idle layout. Progress and update-info callbacks are ignored. View changes are posted through
	 * runOnUiThread because views may only be touched on the UI thread.
	 */
	private class MenuTileManagerListener implements NavTileManagerListener {
		@Override
		public void onUpdatesInfoReceived(long updatesNum, long numBytes) {
		}

		@Override
		public void onStatusUpdate(int requestID, int statusCode) {
		}

		@Override
		public void onProgressUpdate(int requestID, long downloadedBytes, long totalBytes) {
		}

		@Override
		public void onInstallTilesUpdate(long installedTilesCount, int inStatus) {
			
			// Converts the raw integer status to the enum so the switch can match DM_FINISHED.
			// Every other status falls to default and leaves the banner showing.
			NavTileManager.Download_Manager_Install_Status javaInStatus = NavTileManager.Download_Manager_Install_Status.fromInteger(inStatus);
			switch (javaInStatus) {
			case DM_FINISHED:
				runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						updateDownloadButtons(false);
					}
				});
				break;

			default:
				break;
			}
		}

		@Override
		public void onErrorUpdate(int requestID, int[] errorCodes) {
			// Any error ends the in-progress banner, whatever the error codes are.
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					updateDownloadButtons(false);
				}
			});
		}
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_layout);
        TitleBarHandler handler = TitleBarHandler.createHandler(this);
        if (handler != null) {
        	handler.setTitle(this.getString(R.string.menum));
        	handler.setLeftButton(R.string.map, this);
        	handler.closeHandler();
        }
    	// Rows appear in the order they are added. The Map Options row is inserted between Archive
    	// and Settings only when the selected map is not in S57 mode.
    	LinearLayout entries = (LinearLayout)findViewById(R.id.menuEntriesList);
    	entries.addView(createMenuEntry(R.string.newsstandmenu, R.drawable.newsstand_icn, NEWSSTAND_ID));
    	entries.addView(createMenuEntry(R.string.weathermenu, R.drawable.weather_icn, WEATHER_ID));
    	entries.addView(createMenuEntry(R.string.shopmenu, R.drawable.menu_icon_shop, SHOP_ID));
    	entries.addView(createMenuEntry(R.string.archivemenu, R.drawable.archive_icn, ARCHIVE_ID));    	
    	
    	// This flag must be read before createDownloadEntry runs below, because that method tests
    	// it to decide which button to relabel.
    	if ( getIntent() != null) {     
    		mIs57AvailableFlag = getIntent().getBooleanExtra("s57available", false);
    	}
    	
    	// If we are in native S57 mode we do not to show the Map Options
    	if ( !SettingsData.getInstance(this).selectedMap.isS57Mode() )
    		entries.addView(createMenuEntry(R.string.map_options, R.drawable.menu_icon_map_options, MAP_OPTIONS_ID));
    	entries.addView(createMenuEntry(R.string.settings, R.drawable.settings_icn, SETTINGS_ID));
    	entries.addView(createMenuEntry(R.string.submit_feedback, R.drawable.user_feedback_icn, FEEDBACK_ID));
    	entries.addView(createMenuEntry(R.string.help,R.drawable.help_icn, HELP_ID));
    	
    	mPreferences = getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", MODE_PRIVATE);
    	
    	mPreferences.getBoolean("show_download_button_SP", false);
    	
    	LinearLayout footer = (LinearLayout)findViewById(R.id.menuFooterList);
    	View downloadView = createDownloadEntry(DOWNLOAD_ID);
		footer.addView(downloadView);
		
    	// These four views live in the footer layout, so they can be found only after
    	// footer.addView above. updateDownloadButtons dereferences all four of them.
    	downloadButton = (TextView)this.findViewById(R.id.downloadMapButton);
		brinotorPlusButton = (Button)findViewById(R.id.getNavPlusButton);
		updateAllButton = (Button)findViewById(R.id.getUpdateAllButton);
		downloadInProgressBanner = findViewById(R.id.downloadInProgressBanner);
		
		InAppProductsManager iapManager = InAppProductsManager.getInstance();
        // Counts the purchasable products of type ".chart". A count of 0 skips the chart ownership
        // check below.
        chartsPurchasable = iapManager.getPurchasableProductsCountForType(".chart");
        // An active, unexpired "npl" purchase makes updateDownloadButtons show Update All in place
        // of brinotorPlusButton, but only when a chart is also owned.
        if (iapManager.isAtLeastOneProductPurchasedAndNotExpiredForType("npl"))
        	isAtLeastOneNavPlusPurchasedAndNotExpired = true;
        // Chart ownership is checked only when at least one chart is purchasable. With zero
        // purchasable charts the flag stays false, so the download and Brinotor Plus layout is
        // used.
        if (chartsPurchasable > 0) {
        	if (iapManager.isAtLeastOneProductPurchasedForType(".chart"))
        		isAtLeastOneChartPurchased = true;
        }

		Bundle extras = getIntent().getExtras();
        // Extras can be null when the menu is started without any, and that case is treated as no
        // download running.
        downloadActive = extras == null ? false : extras.getBoolean("SETTINGS_DOWNLOAD_ACTIVE", false);
		
		// The listeners exist only to flip the footer back when the running download ends, so they
		// are registered only in that case. onDestroy unregisters them.
		if (downloadActive) {
			tileManager = BrinotorApplication.getAppConfig().getNavManager().getTileManager();
			tileManagerListener = new MenuTileManagerListener();
			tileManager.addListener(tileManagerListener);
			
			NavBasemapsDownloader basemapDownloader = BrinotorApplication.getNavBasemapsDownloader();
			if ( basemapDownloader != null ) {
				
				basemapDownloadListener = new BasemapDownloadListener();
				
				basemapDownloader.addListener(basemapDownloadListener);
				
			}
		}

		// When downloadActive is true, only the progress banner is visible after this call.
		updateDownloadButtons(downloadActive);
		
		boolean connection = ConnectionBroadcastReceiver.isConnectionEnabled(this); 
		
		// The button also looks disabled while the basemap module is busy, not only when the
		// connection is down.
		if ( !connection || BrinotorApplication.getNavBasemapsDownloader().isModuleBusy() ) {
			Drawable fakebackground = getResources().getDrawable(R.drawable.fake_disabled_button);
			downloadButton.setTextColor(Color.parseColor("#80FFFFFF"));
			downloadButton.setBackgroundDrawable(fakebackground);
		}
			
		// The notifier is created here but is registered with the receiver only in onResume.
		notifier = new ConnectionNotifier(downloadButton);

        screenCenter = new Point();
        Intent menuIntent = getIntent();
        screenCenter.x = menuIntent.getIntExtra("centerX", 0);
        screenCenter.y = menuIntent.getIntExtra("centerY", 0);


	}

	/**
	 * Chooses which footer controls are visible. While a download runs, only the progress banner
	 * shows. Otherwise the download button always shows, and the flags set in onCreate decide
	 * between the Brinotor Plus and Update All buttons. Call only after the four views are looked
	 * up in onCreate.
	 */
	private void updateDownloadButtons(boolean downloadActive) {
		// The state is stored so that later clicks and the Settings entry see whether a download
		// is still running.
		this.downloadActive = downloadActive;
		if (downloadActive) {
			downloadInProgressBanner.setVisibility(View.VISIBLE);
			downloadButton.setVisibility(View.GONE);
			brinotorPlusButton.setVisibility(View.GONE);
			updateAllButton.setVisibility(View.GONE);
		} else {
			downloadInProgressBanner.setVisibility(View.GONE);
			// Example: with no chart purchased and S57 available, the download button and
			// brinotorPlusButton show and Update All is hidden. With a chart purchased and an
			// active npl purchase, the download button and Update All show.
			if (!isAtLeastOneChartPurchased) {
				downloadButton.setVisibility(View.VISIBLE);
				if (mIs57AvailableFlag)
					brinotorPlusButton.setVisibility(View.VISIBLE);
				else 
					brinotorPlusButton.setVisibility(View.GONE);
				updateAllButton.setVisibility(View.GONE);
			} else {
				downloadButton.setVisibility(View.VISIBLE);
				if (isAtLeastOneNavPlusPurchasedAndNotExpired) {
					brinotorPlusButton.setVisibility(View.GONE);
					updateAllButton.setVisibility(View.VISIBLE);
				} else {
					brinotorPlusButton.setVisibility(View.VISIBLE);
					updateAllButton.setVisibility(View.GONE);
				}
			}
		}
	}

	/**
	 * Returns the footer to its idle layout on basemapInstalled, on the status codes listed, and
	 * on the error codes listed. Progress updates are ignored, and each view change is posted to
	 * the UI thread.
	 */
	private class BasemapDownloadListener implements NavBasemapsDownloader.onDownloadBasemapListener {

		
		@Override
		public void basemapsModuleDidReceiveProgressUpdateWithReqID(int nReqID, int iDownloarBytes, int iTotalBytes) {
		}

		@Override
		public void basemapsModuleDidReceiveStatusUpdateWithReqID(int nReqID, int Status) {
			if (Status == 8 || 
					Status == 7 ||
					Status == 5) {
				runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						updateDownloadButtons(false);
					}
				});
			}
		}

		@Override
		public void basemapsModuleDidReceiveErrorUpdateWithReqID(int nReqID, int Error) {
			// The if has no braces, so it governs only the runOnUiThread call. Error codes other
			// than the two listed leave the banner showing.
			if (Error == 7 ||
					Error == 5 )
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					updateDownloadButtons(false);
				}
			});
		}

		@Override
		public void basemapInstalled() {
			runOnUiThread(new Runnable() {				
				@Override
				public void run() {
					updateDownloadButtons(false);
				}
			});
		}
		
	}

	/**
	 * Created in onCreate only when a download is active and a basemap downloader exists.
	 */
	private BasemapDownloadListener basemapDownloadListener;

	
	/**
	 * Takes a View parameter. With no connection it shows an alert, and while a download runs it
	 * does nothing. Otherwise it returns INSTALLTILEMODE to the caller and closes the menu. Unlike
	 * the DOWNLOAD_ID path, it does not check whether the basemap module is busy.
	 */
	public void onDownloadMapButtonClick(View v) {
		Log.i(TAG, "onDownloadMapButtonClick()");
		boolean connection = ConnectionBroadcastReceiver.isConnectionEnabled(this); 
		if (!connection)
			alertConnectionFailed();
		else if (!downloadActive) {
			FlurryAgent.logEvent("Settings - Download map selected");

			// The marker file is created on the first download request. A failure to create it is
			// only logged, and the result is still returned.
			File firstDown = new File(ApplicationCommonPaths.firstDownPath);
			if (!firstDown.exists())
			{
				try {
					firstDown.createNewFile();
				}
				catch (IOException e) {
					Log.e(TAG, "Can't create " + firstDown);
				}
			}
			this.setResult(CommonBase.INSTALLTILEMODE);
			finish();
		}
	}

	public void onGetBrinotorPlusButtonClick(View v) {
		Log.i(TAG, "onGetBrinotorPlusButtonClick()");
		FlurryAgent.logEvent("Menu Access Get Brinotor Plus");
		NavInAppUtility.openSeeAllPage(this, 4);
	}

	public void onUpdateAllButtonClick(View v) {
		FlurryAgent.logEvent("Nav+ Update All");
		// The handler is created on the first tap and reused after that. screenCenter comes from
		// the intent extras read in onCreate.
		getSonarChartsHandler().initiateManualCheckForUpdates(v, screenCenter);
	}

	private ChartSelectorHandler mSonarChartsHandler;

	/**
	 * Because the handler is created lazily, onDestroy and onConfigurationChanged test the field
	 * directly instead of calling this getter, so they never create a handler just to tear it
	 * down.
	 */
	private ChartSelectorHandler getSonarChartsHandler()
	{
		if(mSonarChartsHandler==null)
		{
			mSonarChartsHandler = new ChartSelectorHandler(this);
		}
		return mSonarChartsHandler;
	}

	@Override
	protected void onDestroy() {
        // Releases the chart handler and unregisters both download listeners, so later callbacks
        // do not reach this destroyed activity.
        if (mSonarChartsHandler!=null) {
            mSonarChartsHandler.onDestroy();
            mSonarChartsHandler=null;

        }
		if (tileManager != null && tileManagerListener != null) {
			tileManager.removeListener(tileManagerListener);
			tileManagerListener = null;
			tileManager = null;
		}
		NavBasemapsDownloader basemapDownloader = BrinotorApplication.getNavBasemapsDownloader();
		if ( basemapDownloader != null )
			basemapDownloader.removeListener(basemapDownloadListener);

		super.onDestroy();
	}

	@Override
    protected void onResume()
    {
    	super.onResume();
    	// Paired with onPause, so the notifier receives connectivity changes only while the menu
    	// is in the foreground.
    	ConnectionBroadcastReceiver.addNotifier(notifier);
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    	ConnectionBroadcastReceiver.removeNotifier(notifier);
    }


	/**
	 * Wraps each row in a FrameLayout with a gray background and bottom padding, and the gray
	 * showing through the padding forms a divider. Example: density 1.5 gives (int)3.0 = 3 px, and
	 * density 1.33 gives (int)2.66 = 2 px.
	 */
	private View createMenuEntry(int stringID, int drawableID, int id)
	{
		Resources resources = getResources();
        final float scale = resources.getDisplayMetrics().density;
        int borderHeight = (int)(2*scale);
        int backgroundColor = resources.getColor(android.R.color.darker_gray);
        
		LayoutInflater inflater = LayoutInflater.from(this);

        FrameLayout result = new FrameLayout(this);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(android.widget.LinearLayout.LayoutParams.FILL_PARENT, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
        result.setLayoutParams(lp);
        result.setPadding(0, 0, 0, borderHeight);
        result.setBackgroundColor(backgroundColor);
		

		// The row is inflated with a null parent, so the layout_ attributes on its root are
		// ignored. The frame's own params are set above.
		View entry = (ViewGroup) inflater.inflate(R.layout.new_settings_row, null);
		TextView name = (TextView) entry.findViewById(R.id.settingsName);
		ImageView image = (ImageView) entry.findViewById(R.id.settingsImg);

		name.setText(this.getString(stringID));
		image.setImageResource(drawableID);
		// The tag is a boxed Integer, which onClick checks with instanceof before it calls
		// handleMenuEntry.
		entry.setTag(id);
		entry.setOnClickListener(this);
		result.addView(entry);
		return result;
	}

	/**
	 * If the app is the empty single-app build and nothing is purchased, one button is relabelled
	 * "buy Brinotor Plus". When S57 is available the second button gets that label; otherwise the
	 * green one does, and DOWNLOAD_ID then opens the chart list.
	 */
	private View createDownloadEntry(int id)
	{
		LayoutInflater inflater = LayoutInflater.from(this);
		// The layout root is cast to a LinearLayout, with the green button expected at child index
		// 0 and the second button at index 1. Reordering the layout would break these casts.
		View result = inflater.inflate(R.layout.new_settings_download_button, null);
		  Vector<InAppBillingProduct> purchasedVector = InAppProductsManager.getAllNavProductsPurchased();

	      View greenButton = ((LinearLayout)result).getChildAt(0);
 
	        if(ApplicationCommonCostants.isEmptySingleApp() && purchasedVector.isEmpty()) {
	        	if (mIs57AvailableFlag) {
	               	Button blueButton = (Button)((LinearLayout)result).getChildAt(1);
	               	blueButton.setText(this.getResources().getString(R.string.tutorial_buy_brinotor_plus));    	        		 
	            } else {
	            	((Button)greenButton).setText(this.getResources().getString(R.string.tutorial_buy_brinotor_plus));
	            	mDownloadButtonIsBuyChart = true;
	            }
	        }
	      // Only the green button gets the tag and this activity as its click listener here, so
	      // its taps go through handleMenuEntry as DOWNLOAD_ID.
	      greenButton.setTag(id);
	      greenButton.setOnClickListener(this);
		
		return result;
	}

	private void alertConnectionFailed()
	{
		// The Close button has a null listener, so tapping it only dismisses the dialog.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
       	builder.setMessage(getString(R.string.alert_connection_failed));
       	builder.setNegativeButton(getString(R.string.close), null);
       	     
       	AlertDialog dialog = builder.create();
		// The dialog is skipped if the activity is already finishing, because showing a dialog on
		// a window that is going away can fail.
		if (! isFinishing())
		{
		    dialog.show();
		}
	}

	private void generalAlertConnectionFailed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getString(R.string.snowreportsnetworkerrormessage));
		builder.setNegativeButton(getString(R.string.close), null);

		AlertDialog dialog = builder.create();
		if (! isFinishing())
		{
			dialog.show();
		}
	}


	private void handleMenuEntry(int infoId)
	{
		// A requestCode of -1 means start the screen and finish the menu. Any other code starts
		// the screen for a result and keeps the menu open, so onActivityResult can forward that
		// result. A null intent means nothing is started.
		int requestCode = -1;
		Intent intent = new Intent();
		switch(infoId)
		{
		case NEWSSTAND_ID:
		{
			disableLocationButton();
			FlurryAgent.logEvent("Home Screen - Newsstand button pressed");
			FlurryAgent.logEvent("3 - Time spent in NewsStand", true);
			intent.setClass(this, NewsStandActivity.class);
		}
			break;
		case WEATHER_ID:
		{
			disableLocationButton();
			FlurryAgent.logEvent("Home Screen - My Info button pressed");
			FlurryAgent.logEvent("1 - Time spent in Weather&Tides", true);
			// Weather opens only while the basemap module is idle. The mutex is acquired and
			// released at once, so the tap waits for any current holder of the lock before it sets
			// the target screen.
			if ( !BrinotorApplication.getNavBasemapsDownloader().isModuleBusy() ) {
				try {
					BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().acquire();
					intent.setClass(this, InfoActivity.class);
				}	
				catch(Exception e){}
				finally {
					BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().release();
				}
			}
			else {
				intent = null;
				Toast.makeText(this, R.string.basemap_progress_bar_text, Toast.LENGTH_LONG).show();
			}
		}
			break;
		case SHOP_ID:
		{
		 	intent.setClass(this,ProductListActivity.class);
		 	requestCode = 1010;
		}
		    break;
		case ARCHIVE_ID:
			
			FlurryAgent.logEvent("Home Screen - Favorites button pressed");
			
			// Same busy check and mutex handling as Weather. Favourites opens for a result with
			// its footer shown.
			if ( !BrinotorApplication.getNavBasemapsDownloader().isModuleBusy() ) {
				try {
					BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().acquire();
					intent.setClass(this, FavouriteSearch.class);
					intent.putExtra("shouldShowFooterKey", true);
					requestCode = 0x0000001E;
				}	
				catch(Exception e){}
				finally {
					BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().release();
				}	
			}
			else {
				intent = null;
				Toast.makeText(this, R.string.basemap_progress_bar_text, Toast.LENGTH_LONG).show();
			}
			break;
		case SETTINGS_ID:
			
			FlurryAgent.logEvent("Home Screen - Settings button pressed");
			
			// Uses the same extra key this activity reads in onCreate, so the settings screen
			// receives the current download state.
			intent.putExtra("SETTINGS_DOWNLOAD_ACTIVE", downloadActive);
			intent.setClass(this, SettingsActivity.class);	
			requestCode = 9;
			break;
        case HELP_ID:
		{
			FlurryAgent.logEvent("Menu - Help button pressed");
			intent.setClass(this, HelpActivity.class);
		}
		    break;
		case DOWNLOAD_ID: {
			
			// When the green button was relabelled in createDownloadEntry, it opens the chart list
			// for a result. Otherwise it runs the download flow: connection check, then a toast if
			// the basemap module is busy, then the INSTALLTILEMODE result.
			if (!mDownloadButtonIsBuyChart) {
				boolean connection = BrinotorApplication.getConnectionManager().isActiveNetworkConnected(); 
				if (!connection) {
					alertConnectionFailed();
				} else { 
					if ( BrinotorApplication.getNavBasemapsDownloader().isModuleBusy() )
						Toast.makeText(this, R.string.basemap_progress_bar_text, Toast.LENGTH_LONG).show();
					else if (!downloadActive) {
						FlurryAgent.logEvent("Settings - Download map selected");
			
						File firstDown = new File(ApplicationCommonPaths.firstDownPath);
						if (!firstDown.exists()) {
							try {
								firstDown.createNewFile();
							} catch (IOException e) {
								Log.e(TAG, "Can't create " + firstDown);
							}
						}
						this.setResult(CommonBase.INSTALLTILEMODE);
						finish();
					}
				}
				// Returns early so the shared launch block below never runs for the download flow.
				return;
			} else {
				
				// Download button acts as "buy chart": open the chart list
				intent.setClass(this, SeeAllListActivity.class);
				intent.putExtra("TYPE", "CHART");
				intent.putExtra("LINE", 0);
				intent.putExtra("UPPER_BUTTON", 1);
				requestCode = 1000;
			}

		}
			break;
		case MAP_OPTIONS_ID: {
		 	FlurryAgent.logEvent("Home Screen - Map Options button pressed");
			intent.setClass(this, MapOptionsActivity.class);	
			requestCode = 1020;
			// The broadcast is sent before the options screen starts, asking the listener to show
			// its attention state.
			broadcastChanges();
		}
		    break;
		case FEEDBACK_ID: {
			// Rebuilds the centre point from the same extras as the screenCenter field, adding
			// scaleText. The chooser starts without finishing the menu, and the return skips the
			// shared launch block.
			Point screenCenter = new Point();
	        Intent menuIntent = getIntent();
	        screenCenter.x = menuIntent.getIntExtra("centerX", 0);
	        screenCenter.y = menuIntent.getIntExtra("centerY", 0);
			String scaleText = menuIntent.getStringExtra("scaleText");

			UserFeedbackBuilder userFeed = new UserFeedbackBuilder(ApplicationCommonCostants.getAppVersion(this),
					screenCenter, scaleText, ApplicationCommonCostants.getDeviceId());
			
			intent = Intent.createChooser(userFeed.buildIntent(), getString(R.string.submit_feedback));
			startActivity(intent);
			return;
		}
		}
		// Example: Help leaves the code at -1, so the screen starts and the menu finishes.
		// Settings sets the code to 9, so it starts for a result and the menu waits.
		if (intent != null) {
			if (requestCode == -1) {
				startActivity(intent);
				finish();
			}
			else
				startActivityForResult(intent, requestCode);
		}
	}
	
	private SharedPreferences mPreferences;

	private void disableLocationButton()
	{
		
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // Returns quietly if no broadcast manager is available, so nothing is sent.
        if (localBroadcastManager == null)
        	return;
        Intent disable = new Intent("disable_location_button");
        localBroadcastManager.sendBroadcast(disable);

	}
	
	private void broadcastChanges()
	{
		
		LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        if (localBroadcastManager == null)
        	return;
        Intent attention = new Intent("handle_attention");
        attention.putExtra("shouldShowAttention", true);		
        localBroadcastManager.sendBroadcast(attention);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean result = false;

		// Back cancels the result, closes the menu and consumes the key by returning true. Every
		// other key goes to the superclass.
		if(keyCode == KeyEvent.KEYCODE_BACK)
		{
			setResult(RESULT_CANCELED);
			finish();
			result = true;
		}
		else
			result = super.onKeyDown(keyCode, event);
		return result;
	}

	@Override
	public void onClick(View v){
		// The title's left button is recognised by its view id. Every other view is routed by its
		// Integer tag, and views without one are ignored.
		int id = v.getId();
		switch(id) {
		case R.id.titleLeftButton:
			setResult(RESULT_CANCELED);
			finish();
			FlurryAgent.logEvent("Menu - Map button pressed");
			break;
		default:
			Object tag = v.getTag();
			if(tag != null && tag instanceof Integer) {
				int entryID = ((Integer)tag).intValue();
				handleMenuEntry(entryID);

			}
			break;
		}	
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Whatever the child screen returns, its resultCode and data are forwarded unchanged to
		// whoever opened the menu, and the menu closes.
		super.onActivityResult(requestCode, resultCode, data);
		setResult(resultCode, data);
		finish();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// The handler exists only after Update All has been tapped, so its views are refreshed
		// only in that case.
		if (mSonarChartsHandler != null)
			mSonarChartsHandler.updateViews();
	}

}
