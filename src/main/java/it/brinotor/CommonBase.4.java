package it.brinotor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.infos.InfoActivity;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.mapoptions.GoogleMapsMapOptionsActivity;
import it.brinotor.mapoptions.MapOptionsActivity;
import it.brinotor.navinapp.InAppBillingProduct;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.newsstand.NewsStandActivity;
import it.brinotor.newsstand.library.LibraryActivity;
import it.brinotor.newsstand.store.NearbyArticlesMapActivity;
import it.brinotor.photoManagement.GeoPhoto;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsActivity;
import it.brinotor.settings.SettingsData;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.ui.dialogs.GiftUpdateDialog;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.ui.dialogs.ProductDialog;
import it.brinotor.ui.dialogs.TrialNotificationDialog;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;

public class CommonBase implements
         DialogInterface.OnClickListener, ServiceConnection, View.OnClickListener, GetTokenInterface, RouteManager.RouteStatesListener, XYPlotHCS.SampleChangedListener,NavBasemapsDownloader.onDownloadBasemapListener
{
	public enum Mode {NORMAL_MODE,INSTALL_MODE,UNINSTALL_MODE};

    private ChartSelectorHandler chartSelectorHandler;

	private boolean         shouldShowAttention;
	private boolean         disableMapRefresh;
    protected Activity mActivity;
    protected NOverlayView overlayView;
    protected NMapView      mapview;
    protected NMainView     mNMainView;
    private LinearLayout  myInfoL;
    private boolean       playbackMode;

    private TrackItem mActiveTrackItem;
    private SkiTrack skiTrack;
    private boolean trackIsRecoding;
    Route activeR;

    private Mode mode;
  

    protected static MapInfos extents;

    private String  mLatestRegionPurchased;

    private NavTileManager tilesService;
    private boolean sightEnabled;


    private boolean mDontReloadExtents;
	protected SharedPreferences mPreferences;
    private Intent routeResultIntent;

    private Timer  mUgcRefreshTimer;

	private boolean windEnabled;

	private static volatile TileManagerWifiLockListener wifiLockListener = null;

    private UgcNetManagerListener mUgcListner;

    private static Uri             picture;
    private int                 mSavedLastX;
    private int                 mSavedLastY;



	private boolean isInMainMap()
	{
		boolean isInGoogleMaps,isInMapOptions,isInMapOptionsForRegion, isInMainActivity;
		// Each flag is true when the activity is NOT that screen, so the AND below is true only
		// when none of the excluded screens is showing and the camera button is visible.
		isInMapOptions = !(mActivity instanceof MapOptionsActivity);
		isInGoogleMaps = false;
		// Referencing GoogleMapsMapOptionsActivity can throw NoClassDefFoundError when that class
		// cannot load; the flag then stays false and isInMainMap() returns false.
		try {
			isInGoogleMaps = !(mActivity instanceof GoogleMapsMapOptionsActivity);
		} catch (NoClassDefFoundError e) {
		}
		isInMapOptionsForRegion = !(mActivity instanceof NearbyArticlesMapActivity);
		// Throws NullPointerException if the current layout has no R.id.camera view.
		ImageButton cameraButton = (ImageButton) mActivity.findViewById (R.id.camera);
		isInMainActivity = cameraButton.getVisibility() == View.VISIBLE;
		// Non-short-circuit '&' is used, but every operand was already evaluated above, so nothing
		// depends on evaluation order here.
		return isInMapOptions & isInGoogleMaps & isInMapOptionsForRegion & isInMainActivity;
	}

    private void initTileManager() {

        tilesService = BrinotorApplication.getAppConfig().getNavManager().getTileManager();

        // With no tile manager, mode is left unchanged, so a pending INSTALL_MODE or
        // UNINSTALL_MODE request survives until a tile manager exists.
        if (tilesService!=null)
        {
            switch (tilesService.getStatus()) {
                case DOWNLOADING:
                case INSTALLING:
                    // During an active download or install, only a pending install/uninstall
                    // request switches the view into download-install mode; in NORMAL_MODE the
                    // current view mode is kept.
                    if (mode != Mode.NORMAL_MODE)
                        mNMainView.setDownloadInstallMode();
                    break;
                case IDLE:
                    switch (mode) {
                        case INSTALL_MODE: mNMainView.setSelectDownloadAreaMode(false); break;
                        case UNINSTALL_MODE: mNMainView.setSelectUninstallAreaMode(); break;
                        // Normal mode is not forced during track playback or while sight is
                        // enabled, so those modes are not overridden.
                        default: if (!playbackMode && !sightEnabled) mNMainView.setNormalMode();
                            if (windEnabled) toggleButtons((RelativeLayout)mActivity.findViewById(R.id.mainarea), 8, 1);
                            break;
                    }
                    break;
                default:
                    break;
            }

            tilesService.addListener(wifiLockListener);
            mNMainView.setTileManager(tilesService);
            // The requested mode is consumed once applied, so the next call does not re-enter
            // install or uninstall selection.
            mode = Mode.NORMAL_MODE;
        }
    }

    /**
     * Prompts at most one renewal per call: the first expired Nav+ product that is not purchased
     * and not yet prompted wins, and the loop stops.
     */
    private void checkExpiredProducts() {
        Vector<InAppBillingProduct> allProducts = InAppProductsManager.getInstance().getAllNavProductsVector();
        Vector<InAppBillingProduct> allProductsPurchased = InAppProductsManager.getAllNavProductsPurchased();
        Intent productIntent = null;
        for (InAppBillingProduct product : allProducts) {
            if (product.isNavPlus() && product.ismExpired() && !allProductsPurchased.contains(product)) {
                String productID = product.getmStore_ID();
                // The flag is stored per store ID, so each product is prompted at most once; the
                // flag is written before the dialog is shown, so a failed show still counts as
                // prompted.
                String key = "didShowProductRenewPrompt" + productID;
                boolean didShowRenewPrompt = mPreferences.getBoolean(key, false);
                if(!didShowRenewPrompt) {
                    productIntent = new Intent();
                    productIntent.putExtra("STORE_ID", productID);
                    productIntent.putExtra("TYPE", "npl");
                    productIntent.putExtra("DIALOG_TYPE", ProductDialog.DialogType.RENEW);

                    SharedPreferences.Editor editor = mPreferences.edit();
                    editor.putBoolean(key, true);
                    editor.commit();
                    break;
                }
            }
        }
        if(productIntent != null) {
            promptMultiDialog(productIntent, MultiDialog.DialogType.ProductRenewOrPurchase);
        }
    }

    public void promptMultiDialog(Intent intent, MultiDialog.DialogType dialogType, CharSequence ... args){
    	// The DialogFragment-style MultiDialog is never used from GoogleMapsMainActivity; there,
    	// and whenever show() throws IllegalStateException, the dialog is built directly on the
    	// activity.
    	if(!(mActivity instanceof GoogleMapsMainActivity)){
    		 MultiDialog multiDialog = MultiDialog.newInstance(dialogType , intent, args);
		     try {
				    multiDialog.show(mActivity,"MultiDialog");
			 } catch (IllegalStateException e) {
				     promptMultiDialogForGoogleActivity(intent, dialogType, args);
		     }	
    	} else promptMultiDialogForGoogleActivity(intent, dialogType, args);
    	
    	
   }
    
    /**
     * Shows the dialog directly on the activity, used for the Google Maps activity
     * or when the MultiDialog could not be shown.
     */
    private void promptMultiDialogForGoogleActivity(Intent intent, MultiDialog.DialogType dialogType, CharSequence ... args) {
    	switch(dialogType){
    	  case ProductRenewOrPurchase :
    		         ProductDialog productrenew = new  ProductDialog(mActivity);
    		         productrenew.updateConfiguration(intent);
    		         productrenew.show();
    		  break;
    	  case ApplicationGift :
    		      // ApplicationGift needs at least three args, or args[2] throws
    		      // ArrayIndexOutOfBoundsException.
    		      GiftUpdateDialog giftupdateDialog = new GiftUpdateDialog(mActivity,args[0], args[1], args[2]);
    		      giftupdateDialog.show();
    		  break;
    	  case TrialNotification :
    		        TrialNotificationDialog TrialNotification = new TrialNotificationDialog(mActivity);
    		        TrialNotification.updateConfiguration(intent);
    		        TrialNotification.show();

    		  break;
    	  default:
    		  break;
    	}
	}

	public boolean isTileManagerDownloading()
    {
        boolean ret = false;
        // Throws NullPointerException if initTileManager() has not yet obtained a tile manager.
        if (tilesService.getStatus() == NavTileManager.Status.DOWNLOADING)
            ret = true;
        return ret;
    }

    /**
     * Synchronized so that concurrent enable and disable calls do not race on mUgcRefreshTimer.
     */
    private synchronized void activateUgc (boolean ugc_on) {
        final UgcNetManager instance = UgcNetManager.getInstance();
        if (!ugc_on) {
            if (mUgcRefreshTimer != null)
                mUgcRefreshTimer.cancel();
        }
        else {
        	// Each enable call replaces the field without cancelling an earlier timer, so calling
        	// it twice leaves the first timer running with nothing referencing it.
        	mUgcRefreshTimer = new Timer();
        	mUgcRefreshTimer.scheduleAtFixedRate(new TimerTask() {

        		@Override
        		public void run() {
        			// UGC data is refreshed only when zoomed in to 13 meters per pixel or less.
        			// The timer starts at once and then runs every 5*60*1000 = 300000 ms (5
        			// minutes), on the timer thread rather than the UI thread.
        			if(extents.metersPerPixel <= 13)
        				instance.refreshUGCData (extents, mUgcListner);
        		}
        	}, 0, 5*60*1000);
        }
    }

    public void extActivateUGC (boolean ugc_on) {
        activateUgc (ugc_on);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) 
    {   	    	
		Log.i("CommonBase","requestCode "+requestCode+" resultCode "+resultCode);

        // A route result from an earlier call is discarded; only this result can set it again,
        // through request 1/result 21 or request 11/result 3.
        routeResultIntent = null;
        if(mNMainView!=null)
        {
        	mNMainView.updateRoute();
        	if (mNMainView.getOverlayView() != null){
        		mNMainView.getOverlayView().disableUGC();
        	}
        }
        boolean routeJustCreated = false;

    	// The UGC result codes 41, 42, 43 and 16724 keep the current force-discard flag. Every
    	// other result clears it before the request switch runs, and the spam-report branches
    	// below set it again.
    	switch (resultCode) {
    		case 43:
    		case 41:
    		case 42:
    		case 16724: break;
    		default:
    		    UgcNetManager.getInstance().setForceDiscardUpdate(false);	
    	}
    	
		// When back on the main map, the basemap downloader mutex is released so basemap downloads
		// can resume.
		boolean isInMainMap = isInMainMap();
		if(isInMainMap){
			BrinotorApplication.getNavBasemapsDownloader().getNavBasemapDownloaderMutex().release();
		}
    	
		switch (requestCode) 
		{
        case 1:
            switch (resultCode)
			{
            case 1:
                mNMainView.getOverlayView().addNavItemToFav();
                break;
			case 3:
				moveTo(data);
				break;
            case 4:
            	navTo(data);
            	break;
			case 12:
			case 13: {
				Intent i1 = new Intent(mActivity.getApplicationContext(), LibraryActivity.class);				
				mActivity.startActivityForResult(i1, 30);
				break;
			}
            case 21:
                routeResultIntent = data;
                break;
			case 41:
				editUgcObject(data);
				break;
			case 42:
				moveUgcObject_(data);
				break;
			case 43:
				addUgcObject(data);
				break;
			case 44:
				deleteUgcObject(data);
				break;
			case 45:
				undeleteUgcObject(data);
				break;
			case 16724: {
                String url = data.getExtras().getString("url");
                UgcNetManager instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(true);
                instance.reportSpam(url, getUploadUgcDataCallback());
				break;
			}
            case 1225342:
            	setTrack(data);
            	break;
            default:
                break;
			}
    		break;
    	case 2:
            // Any non-zero result clears the map screen before the result is handled.
            if(resultCode != 0)
    			mapview.clearScreen();

            switch (resultCode)
			{
			case 3:
				moveTo(data);
				break;
			case 4:
				navTo(data);
				break;
            case 5:
                checkNavigationModule();
                setRoute(requestCode, data);
            	break;
			case 6:
				moveToLatLon(data);
				break;
            case 7:
            	setTrack(data);
            	break;
			case 12:
			case 13:
			case 102:
			case 3001: {
				Intent i1 = new Intent(mActivity.getApplicationContext(), NewsStandActivity.class);				
				i1.putExtra("newsstand_activity_request_code", 1);
				mActivity.startActivityForResult(i1, 30);
				break;
			}
			case 41:
				editUgcObject(data);
				break;
			case 42:
				moveUgcObject_(data);
				break;
			case 43:
				addUgcObject(data);
				break;
			case 44:
				deleteUgcObject(data);
				break;
			case 45:
				undeleteUgcObject(data);
				break;
			case 16724: {
                String url = data.getExtras().getString("url");
                UgcNetManager instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(true);
                instance.reportSpam(url, getUploadUgcDataCallback());
                break;
			}
			default:
				break;
			}
    		break;
    	case 3:
            switch (resultCode)
			{
            case 1:
                mNMainView.getOverlayView().addNavItemToFav();
                break;
			case 4:
				navTo(data);
				break;
            case 41:
                editUgcObject(data);
                break;
            case 42:
                moveUgcObject_(data);
                break;
            case 44:
                deleteUgcObject(data);
                break;
            case 45:
                undeleteUgcObject(data);
                break;
            case 16724: {
                String url = data.getExtras().getString("url");
                UgcNetManager instance = UgcNetManager.getInstance();
                instance.setForceDiscardUpdate(true);
                instance.reportSpam(url, getUploadUgcDataCallback());
                break;
            }
            default:
                break;
			}
			break;
		case 5:
			break;
		case 8: 
			switch (resultCode) {
				// On cancel the whole method returns, so the route, marker and editing refresh at
				// the end is skipped.
				case Activity.RESULT_CANCELED:
				return;
				default:
					GeoPhoto photo = Utils.processImage(data, mActivity, picture, mSavedLastX, mSavedLastY);
					// The pending camera URI is consumed after one use, even when processing
					// fails.
					picture = null;
					if (photo == null)
						Utils.showCameraErrorAlert(mActivity);
					else {
						int idPhoto = photo.dbId;
						// The photo is attached to the active track only while that track is being
						// edited.
						if (mActiveTrackItem != null && mActiveTrackItem.editing) {
							mActiveTrackItem.addPhotoDbId(idPhoto);
							mActiveTrackItem.commitOnDb(mActivity);
						}						
						
					}
				break;
			}
        	break;
		case 9:
            switch (resultCode) {
			case 9:
				SettingsData s = SettingsData.getInstance(mActivity);
                sendMapParameters();
				mNMainView.getOverlayView().setDistanceUnits(s.distanceUnits);
                if (!s.windForecast) {
                    Log.i("COMMONBASE", "disable forecast");
                    disableForecast();
                }
				mNMainView.refreshMap();
				break;
			case 15:
				mode = Mode.INSTALL_MODE;
				 break;
			case 16:
				mode = Mode.UNINSTALL_MODE;
				break;
			default:
				break;
			}	
			break;
		case 11:
			switch (resultCode) {
			case 3:
				routeResultIntent = data;
				break;
			default:
				break;
			}
			break;
        case 20:
			switch (resultCode) {
			case 5:
				setRoute(requestCode, data);
				break;
			default:
				break;
			}
			break;
		case 30:
			if (myInfoL != null) {
				View container = myInfoL.findViewById(R.id.searchcontainer_l);
				if(container != null)
					container.setVisibility(View.VISIBLE);
			}
			switch (resultCode)
			{
			case 3:
				// The move should not reload the current extents; request 50/result 3 sets the
				// same flag.
				mDontReloadExtents = true;
				moveTo(data);
				break;
			case 4:
				navTo(data);
				break;
			case 5:
				setRoute(requestCode, data);
				break;
			case 7:
				setTrack(data);
				break;
			case 16382: {
				// With a parent activity, the parent closes with 16382 only if its intent has
				// "dont_finish_on_add" set to true. Without a parent, shouldFinish stays false and
				// nothing finishes. Both paths return early and skip the refresh at the end.
				Activity parentActivity = mActivity.getParent();
				boolean shouldFinish = false;
				if (parentActivity == null) {
					parentActivity = mActivity;
				} else {
					shouldFinish = parentActivity.getIntent().getBooleanExtra("dont_finish_on_add", false);
				}				
				if (shouldFinish) {
					parentActivity.setResult(16382);
					parentActivity.finish();
				}
				return;
			}
			case 92321:
				mActivity.finish();
				break;
			default:
				break;
			}
			break;
		case 50:
			switch (resultCode)
			{
				case 3:
					mDontReloadExtents = true;
					moveTo(data);
					break;
				case 4:
					navTo(data);
					break;
				case 5:
					setRoute(requestCode, data);
					break;
				case 7:
					setTrack(data);
					break;
				case 15:
					mode = Mode.INSTALL_MODE;
					break;
				case 11030:
					updateAllMapsPlus();
					break;
				case 16382 : {
					Activity parentActivity = mActivity.getParent();
					// Inside an InfoActivity parent the result is ignored; otherwise this activity
					// closes with 16382. Both paths return before the shared tail.
					if (parentActivity != null && parentActivity instanceof InfoActivity) {
						return;
					}
					mActivity.setResult(16382);
					mActivity.finish();
					return;
				}
				case 92321:
					mActivity.finish();
					break;
				default:
					break;
			}
			// If the active track was deleted from the database while the other screen was open,
			// the local track state is dropped.
			if (mActiveTrackItem != null) {
				int dbId = mActiveTrackItem.dbId;
				if (Utils.getTrackFromDBID(dbId, mActivity) == null) {
					mActiveTrackItem = null;
					trackIsRecoding = false;
					skiTrack = null;
				}
			}
			break;
		case 60:
			switch (resultCode) {
			case 100:
				FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
				break;
			default:
				break;
			}
			break;
		case 102:
		case 2000:
		case 28852:
			switch (resultCode)
			{
				case 103:
				case 104:
					mNMainView.routeDetailsController.updateRouteDetailsFooter();
					break;
				default:
					break;
			}
			break;
		default:
			break;
		}		
		
		// These result codes are handled whatever the request code
		switch (resultCode) 
		{
			case 11000: {
				Intent intent = new Intent(mActivity.getApplicationContext(), MapOptionsActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(intent);
				break;
			}
			case 11010:
				shouldShowAttention = false;
				disableMapRefresh = true;
				basemapDownloadAction(data);
				break;
			case 11020:
                shouldShowAttention = false;
                disableMapRefresh = true;
				// The sonar button is shown only before the first Nav+ map download;
				// initChartSelectorHandlerIfNeeded() makes sure the handler exists first.
				if (!mNMainView.firstNPlusMapDownload)
				{
					initChartSelectorHandlerIfNeeded();
					chartSelectorHandler.setSonarButtonVisible();
				}

                showUpdateMapsDialog(data);
				break;
			case 11040:
                if (activeR != null && overlayView != null) {
                    overlayView.removeActiveRoute();
                    overlayView.hideRouteUndoButton();
                }
                mNMainView.setRoute(null);
                createAndEditNewRoute();
                // A route just created is not replaced by checkForActiveRoute() below.
                routeJustCreated = true;
                break;
			default:
				break;
		}

        if (!routeJustCreated) {
            checkForActiveRoute();
        }

        if (mNMainView.getOverlayView()!= null)
            mNMainView.getOverlayView().refreshMarkers();

        // Without an active route, the static editing flag is cleared, so enableEditing() is never
        // called with a null route.
        if (activeR == null) {
            NOverlayView.editingRoute = false;
        }
		if (NOverlayView.editingRoute && mNMainView.getOverlayView() != null)
            mNMainView.getOverlayView().enableEditing(activeR);

	}

    private void initChartSelectorHandlerIfNeeded() {
        if (chartSelectorHandler == null) {
            chartSelectorHandler = new ChartSelectorHandler(this);
        }
    }

    private void showUpdateMapsDialog(Intent data)
    {
        AlertDialog.Builder updateMapDialog = new AlertDialog.Builder(mActivity);

        updateMapDialog.setTitle(R.string.brinotor_plus_purchased);
        updateMapDialog.setMessage(R.string.update_all_your_maps);

        final CommonBase base1 = this;

        updateMapDialog.setPositiveButton(R.string.select_area , new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                FlurryAgent.logEvent("Nav+ Unlocked Alert Select Area");
                mNMainView.firstNPlusMapDownload = true;
                startDownloadSelector(base1);
                dialog.dismiss();
            }
        });

        updateMapDialog.setNeutralButton(R.string.update_all, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                FlurryAgent.logEvent("Nav+ Unlocked Alert Update All");
                updateAllMapsNavPlus();
                dialog.dismiss();
            }
        });

        // Dismissing the dialog by cancelling, with neither button pressed, leads to the login
        // prompt.
        updateMapDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mNMainView.showLoginDialogNPlusFirstDownload();
            }
        });

        updateMapDialog.show();
    }

    private void updateAllMapsNavPlus()
    {
        initChartSelectorHandlerIfNeeded();
        mNMainView.firstNPlusMapDownload = true;
        overlayView.disableSingleAppView();
        mNMainView.setDownloadInstallMode();

        BrinotorApplication.getNavBasemapsDownloader().RefreshDownloadedRegions();
        mNMainView.startUpdateTilesThread();
    }

    private void basemapDownloadAction(Intent data)
    {
        String regionCode = data.getStringExtra("PRODUCT_STORE_ID");
        mLatestRegionPurchased = regionCode;
        Log.i("CommonBase", "CommonBase received download request for region "+regionCode);
        // One purchased region is downloaded; a null extra gives an array holding null.
        String regionCodes[] = {regionCode};
        startBasemapDownload(regionCodes);
        SettingsActivity.resetUGCIfNeeded(mPreferences);
    }

    private void setTrack(Intent data)
    {
        if (data != null)
        {
            Bundle extras=data.getExtras();
            if (extras != null)
            {
               int dbId= extras.getInt("ID",-1);
                // A missing "ID" defaults to -1, so absent or negative IDs fall through to the
                // error log.
                if (dbId>=0) {
                    setTrack(dbId, false);
                    return;
                }
            }
        }
        Log.e("CommonBase", "data doesn't contain information about track");
    }

    private void recoveryTrack() {
    }

    private void setTrack(int dbId, Boolean startUp)
    {
        setTrackButton(0);
        try {
        	mActiveTrackItem = (TrackItem) Utils.buildGenericItemFromId(mActivity, dbId);
        }
        catch (ClassCastException e) {
        	recoveryTrack();
        	e.printStackTrace();
        	return;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        	mActiveTrackItem = null;
        }
        if (mActiveTrackItem != null) {
        	mActiveTrackItem.editing = false;
            skiTrack = new SkiTrack(mActiveTrackItem, null, null);
        } else {
        	mActiveTrackItem = null;
            skiTrack = null;
        }
        mNMainView.setTrack(mActiveTrackItem);
        overlayView.setTrack(mActiveTrackItem);
        if (mActiveTrackItem != null && !startUp)
            mNMainView.setCenter(mActiveTrackItem.getPoint(), true);

    }

}
