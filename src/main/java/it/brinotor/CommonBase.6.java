package it.brinotor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import com.flurry.android.FlurryAgent;

import it.brinotor.account.AccountConstants;
import it.brinotor.account.AccountRequests;
import it.brinotor.account.SaveLoginInformation;
import it.brinotor.account.UploadUgcData;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.common.ConnectionBroadcastReceiver;
import it.brinotor.common.GeoItems;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.SearchActivityGroup;
import it.brinotor.flurry.FlurryService;
import it.brinotor.localbanner.GetBanner;
import it.brinotor.managers.UpdateManager;
import it.brinotor.map.ChartSelectorHandler;
import it.brinotor.map.MapInfos;
import it.brinotor.map.NMainView;
import it.brinotor.map.NMapView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.map.SavedData;
import it.brinotor.quickInfo.ugc.UgcNetManager;
import it.brinotor.resources.R;
import it.brinotor.track.SkiTrack;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.uds.UdsManager;
import it.brinotor.widgets.ActionWidgetFactory;
import it.brinotor.widgets.TrackButton;
import it.brinotor.widgets.handset.ActionSheet;

import java.io.File;
import galberio.navnetwork.NavBasemapsDownloader;
import galberio.navnetwork.NavTileManager;
import galberio.navtrack.Track;

public class CommonBase implements DialogInterface.OnClickListener, ServiceConnection, View.OnClickListener,
GetTokenInterface, RouteManager.RouteStatesListener, XYPlotHCS.SampleChangedListener, NavBasemapsDownloader.onDownloadBasemapListener {

	protected NOverlayView overlayView;
	protected NMapView mapview;
	Route activeR;
	private TrackItem mActiveTrackItem;
	private Track mTrack;
	private int trackID;
	private TrackService mTrackService;
	private ActionSheet mTrackDialog;
	private SkiTrack skiTrack;
	private View trackButton;
	private Handler mHandler;
	private boolean isExiting;
	private boolean mDontReloadExtents;
	private ConnectionBroadcastReceiver mConnBroadcastReceiver;
	private ConnectionNotifier connectionNotifier;
	final BroadcastReceiver disableLocationButtonBroadcastReceiver;
	private final BroadcastReceiver dialogReceiver;
	private final BroadcastReceiver attentionReceiver;
	private final BroadcastReceiver updateReceiver;
	private final BroadcastReceiver giftReceiver;
	LocalBroadcastManager mBroadcastManager;
	protected Activity mActivity;
	protected NMainView mNMainView;
	NavNetworkLoggerSendThread mTideAndCurrentThread;
	private UpdateManager updateManager;
	private boolean playbackMode;
	private boolean startup;
	private UploadUgcData uploadUgcDataCallback;
	private GetBanner mBanner;
	private Runnable bannerRunnable;
	private Runnable delayedShowAction;
	private Handler delayedHandler; 

	private boolean isInitialStartup;
	public CheckBox locationButton;
	private NavTileManager tilesService;
	protected static MapInfos extents;
	private boolean doNotSaveMapInfo;
	private AccountRequests mAccountRequests;
	protected SharedPreferences mPreferences;
	private ChartSelectorHandler chartSelectorHandler;
	private Intent mUdsManager;
	int offset;

	private void manageTrack() {
		Log.i("CommonBase", "manageTrack()");
		ActionWidgetFactory factory = new ActionWidgetFactory( mActivity );
		final ActionSheet.BaseAction newTrack = factory.createAction( 0, mActivity.getString(R.string.new_track ) );
		final ActionSheet.BaseAction saveTrack = factory.createAction( 1, mActivity.getString(R.string.save_track) );
		final ActionSheet.BaseAction continueTrack = factory.createAction( 2, mActivity.getString(R.string.continue_track) );
		final ActionSheet.BaseAction deleteTrack = factory.createAction( 3, mActivity.getString(R.string.del_track) );
		
		// Only one track sheet may be open at a time. Any previous sheet is dismissed and the
		// field is cleared, so a return below leaves no stale dialog behind.
		if(mTrackDialog != null && mTrackDialog.isShowing()){
			mTrackDialog.dismiss();
		}
		mTrackDialog = null;
		if(skiTrack == null || mActiveTrackItem == null){
			// Without GPS the only possible action, starting a new track, is useless, so no sheet
			// is shown.
			if(!isGpsActive()) 	return;
			mTrackDialog = factory.createActionSheet( new ActionSheet.BaseAction[] { newTrack }, ActionSheet.ActionSheetAlign.CENTER );
		}else{
			// A track with more than one point that is either unsaved (dbId < 0) or reopened for
			// editing can only be saved or deleted. Starting or continuing a track is not offered
			// until the current one is settled.
			if(mActiveTrackItem.getPointCount() > 1 && (mActiveTrackItem.dbId < 0 || mActiveTrackItem.editing)){
					mTrackDialog = factory.createActionSheet( new ActionSheet.BaseAction[] { saveTrack, deleteTrack }, ActionSheet.ActionSheetAlign.CENTER );
				
			}else if(mActiveTrackItem.getPointCount() > 0 && mActiveTrackItem.dbId > 0){
				if(!isGpsActive()) 	return;
				mTrackDialog = factory.createActionSheet( new ActionSheet.BaseAction[] { newTrack, continueTrack, deleteTrack }, ActionSheet.ActionSheetAlign.CENTER );
			}else{
				//il track e' vuoto
				isGpsActive();
				setTrackButton(false);
				mTrackService.deleteSkiTrack();
				this.mNMainView.setTrack(null);
				this.overlayView.setTrack(null);
				// The track file is removed after the service has dropped the ski track. That way
				// the view and overlay no longer point at a track whose file is missing.
				File oldR = new File(mActiveTrackItem.getTrack().getFilename());
				if(oldR.exists()){
					oldR.delete();
				}
				mActiveTrackItem = null;
				mTrack = null;
				// -1 means "no track". onSaveInstanceState stores this value, and onPause uses it
				// as the fallback track id.
				trackID = -1;
			}
		}
		
		if( mTrackDialog != null ) {
            mTrackDialog.setOnCancelListener( new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                	// When the sheet is cancelled, the button is reset only if the overlay is not
                	// recording. Cancelling must not change how an active recording is shown.
                	if(!mNMainView.getOverlayView().isTracking()){
    					setTrackButton(false);
    				}
                }
            });
            mTrackDialog.setBottomMargin( mActivity.findViewById( R.id.mainarea ), mActivity.findViewById( R.id.lowerMenu ) );
            ActionSheet.OnActionClickListener trackListener = new ActionSheet.OnActionClickListener() {
				
				@Override
				public void onClick(ActionSheet.BaseAction action) {
					
					if(action.getId() == newTrack.getId()){
						// The previous temporary track file is deleted before the service starts a
						// new one.
						File oldR = new File(ApplicationCommonPaths.rootPath + "/Marine_EuropeHD/navtrack.dat");

						if(oldR.exists()){
							oldR.delete();
						}
						try {

							mTrackService.startNewSkiTrack();
							skiTrack = mTrackService.getSkiTrack();
							mActiveTrackItem = skiTrack.getTrack();
							((TrackButton)trackButton).setTrackState( 2 );
							mNMainView.setTrack( mActiveTrackItem );
							overlayView.setTrack(mActiveTrackItem);
						} catch (Track.TrackCreateException e) {
							e.printStackTrace();
						}
					}else if(action.getId() == continueTrack.getId()){
						if(isGpsActive() && mActiveTrackItem != null){
							int dbId = mActiveTrackItem.dbId;
							skiTrack = mTrackService.continueTrack(dbId);
							mActiveTrackItem = skiTrack.getTrack();
							// The continued track is marked as editing. The next time the sheet
							// opens, it then offers save/delete instead of new/continue.
							mActiveTrackItem.editing = true;
							mNMainView.setTrack( mActiveTrackItem );
							overlayView.setTrack(mActiveTrackItem);
							setTrackButton(2);
						}
					}else if(action.getId() == saveTrack.getId()){
						SkiTrack tmpSkiTrack = null;
						if (mTrackService != null){
							tmpSkiTrack =  mTrackService.getSkiTrack();
						}
						TrackItem tmpTrackItem = null;
						if (tmpSkiTrack != null){
							tmpTrackItem =  tmpSkiTrack.getTrack();
						}
						
						// The service's current track, if there is one, takes priority over the
						// cached item. The save is skipped when the service has no track.
						if (tmpTrackItem != null)	{
							mActiveTrackItem = tmpTrackItem;
							mTrackService.saveSkiTrack();
						}
						setTrackButton(0);
						// The upload path is built from the application path plus the track's file
						// name, so it relies on mActiveTrackItem being non-null at this point.
						String trackPath = ApplicationCommonPaths.APPLICATION_PATH+ "/" +  mActiveTrackItem.getTrack().getFilename();
						mTrackService.addTrackToUpload(trackPath);
						FlurryAgent.logEvent("Home Screen - Stop&Save Track button pressed");					
					}else if(action.getId() == deleteTrack.getId()){
						mTrackService.deleteSkiTrack();
						if(mActiveTrackItem != null) mActiveTrackItem.removeFromDb(mActivity);
						mNMainView.setTrack( null );
						overlayView.setTrack(null);
						mActiveTrackItem = null;
						mTrack = null;
						setTrackButton(0);
						// The id is reset to -1 here, the same "no track" value used elsewhere.
						setTrack(-1,false);
						FlurryAgent.logEvent("Home Screen - Stop&Delete button pressed");
					}
					
				}
			};
			mTrackDialog.setActionListener( trackListener );
			mTrackDialog.show();
		}
	}
	
	
	private boolean isGpsActive() {
		boolean enabled = false;
		try {
			// Any exception from the location manager is swallowed, and the method then returns
			// false, so callers treat a lookup failure the same as GPS being off.
			if(NLocationManager.getInstance().isEnabled()) enabled = true;
			else{
				// Reports "GPS off" right away, before the dialog is shown: the track button is
				// reset to state 0 so it doesn't stay armed while the user reads the alert.
				setTrackButton(0);
		   		final AlertDialog ad = Utils.buildErrorForMessage( mActivity, mActivity.getString( R.string.status_gps ), mActivity.getString( R.string.alert_gps_not_active ) );
		   		ad.setButton( AlertDialog.BUTTON_POSITIVE, mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
		   			public void onClick( DialogInterface dialog, int which ) {
		   				
		   				ad.dismiss();
		   			}
		   		} );
		   		ad.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return enabled;
	}

	public boolean onSearchRequested() {

		if (activeR != null) {
			if (((Route) activeR).editing) {

				((Route) activeR).editing = false;
				activeR.commitOnDb(mActivity.getApplicationContext());
			}
		}

		Intent myIntent = new Intent(mActivity.getApplicationContext(), SearchActivityGroup.class);

		NLocationManager gpsManager = null;
		try {
			gpsManager = NLocationManager.getInstance();
		} catch (Exception e) {
			e.printStackTrace();
		}
		Point tmp = gpsManager.getLastGpsPoint();
		int centerX = 0;
		int centerY = 0;
		// The monitor centre is the midpoint of the visible extents. For example, west 100 and
		// east 300 give 100 + 200/2 = 200. Writing it as west + half the span avoids the overflow
		// that (west + east) / 2 could hit with large coordinates.
		int monitorCenterX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
		int monitorCenterY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
		// A GPS point of exactly (0,0) counts as "no fix". The search then centres on the map view
		// instead.
		if (gpsManager.isEnabled() && tmp != null && (tmp.x != 0 || tmp.y != 0)) {
			centerX = tmp.x;
			centerY = tmp.y;
		} else {
			centerX = extents.getWest() + (extents.getEast() - extents.getWest()) / 2;
			centerY = extents.getSouth() + (extents.getNorth() - extents.getSouth()) / 2;
		}
		Bundle qiBundle = new Bundle();
		qiBundle.putInt("centerX", centerX);
		qiBundle.putInt("centerY", centerY);
		qiBundle.putInt("mCenterX", monitorCenterX);
		qiBundle.putInt("mCenterY", monitorCenterY);
		qiBundle.putString("scale", mNMainView.scaleS);
		myIntent.putExtras(qiBundle);
		// Request code 2 identifies this search when its result comes back to the activity.
		mActivity.startActivityForResult(myIntent, 2);

		return true;
	}

	
	public void onRestoreInstanceState(Bundle inState){
		
	}
	
	public void onSaveInstanceState(Bundle outState) {
		Log.d("CommonBase", "onSaveInstanceState");
		outState.putInt("east", extents.getEast());
		outState.putInt("south", extents.getSouth());
		outState.putInt("north", extents.getNorth());
		outState.putInt("west", extents.getWest());
		// trackID is an int but is stored as a long, so the restore code has to read it back with
		// getLong.
		outState.putLong("trackID", trackID);
		outState.putBoolean("dontReloadExtents", mDontReloadExtents);
		// The last GPS position is optional state. Any failure, such as no point yet, is ignored
		// and only these two keys are left out.
		try {
			final NLocationManager man = NLocationManager.getInstance();
			final Point loc = man.getLastGpsPoint();
			outState.putInt("last_pos_y", loc.y);
			outState.putInt("last_pos_x", loc.x);
		} catch (final Exception e) {
		}
	}
	
	

	public void onDestroy() {
		
		if(Utils.isNavigationModuleAvailable(mActivity)){
			if(mNMainView!=null){
				removeRouteFromScreenAndDisableConsole();
				SharedPreferences.Editor editor = mPreferences.edit();
				editor.remove("edit_button_pressed_during_navigation");
				editor.commit();
			}
		}
		
		// The navigation cleanup above runs before this null check. The rest of onDestroy needs
		// mActivity.
		if (mActivity == null) {
			Log.e("CommonBase", "onDestroy invalid activity");
			return;
		}
		
		if (mNMainView != null && mNMainView.isCompass()) {
			mNMainView.unregisterCompass();
		}
		NOverlayView.editingRoute = false;

		if (mBanner != null) {
			mBanner.quit();
			mBanner = null;
		}

		// An empty route is not persisted. A non-empty one loses its temp flag before the commit,
		// so it is kept as a real route.
		if (activeR != null && !activeR.isEmpty()) {

			((Route) activeR).temp = false;

			activeR.commitOnDb(mActivity);
		}

		Context appContext = mActivity.getApplicationContext();
		// Receivers are unregistered from the same context they were registered on: the
		// application context for the connectivity receiver, and the local broadcast manager for
		// the rest.
		if(mConnBroadcastReceiver != null)appContext.unregisterReceiver(mConnBroadcastReceiver);
		if(mBroadcastManager != null ){
			if(disableLocationButtonBroadcastReceiver != null) mBroadcastManager.unregisterReceiver(disableLocationButtonBroadcastReceiver);
			if(attentionReceiver != null)mBroadcastManager.unregisterReceiver(attentionReceiver);
			if(updateReceiver != null)mBroadcastManager.unregisterReceiver(updateReceiver);
			if(dialogReceiver != null)mBroadcastManager.unregisterReceiver(dialogReceiver);
			if(giftReceiver != null)mBroadcastManager.unregisterReceiver(giftReceiver);
		}

		// Services and pending tile requests are shut down only when the app is really exiting,
		// not when the activity is just being recreated.
		if (isExiting) {

				if(BrinotorApplication.getAppConfig().getNavManager().getTileManager()!=null) BrinotorApplication.getAppConfig().getNavManager().getTileManager().abortAllRequests();

				try {

					mActivity.stopService(mUdsManager);
					FlurryService.stopServiceIfEnabled(appContext);
				} catch (Exception e) {
					Log.e("CommonBase", "onDestroy - Exception", e);
					e.printStackTrace();
				}
		}

		// Any stored login info is first read into AccountConstants, but only if it hasn't been
		// read yet. Only then is it written back, so saving never overwrites stored values with
		// empty ones.
		if(SaveLoginInformation.exists()){
			if(!SaveLoginInformation.hasBeenRead())
				readLoginInformation();

			saveLoginInformation();
		}

		if (mAccountRequests != null) {
			mAccountRequests.destroy();
			mAccountRequests = null;
		}
		if(uploadUgcDataCallback != null)uploadUgcDataCallback.setAccountRequest(null);
		try {
			final NLocationManager loc = NLocationManager.getInstance();
			if (loc != null) {
				loc.setAutoCenter(false);
			}
		} catch (Exception e) {
		}

		SharedPreferences preferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
		SharedPreferences.Editor editore = preferences.edit();
		editore.remove("editing_route");
		editore.commit();

		if (mTideAndCurrentThread != null)
			mTideAndCurrentThread.kill();

	}

	public void saveLoginInformation() {
		SaveLoginInformation save = new SaveLoginInformation();

		save.setUsername(AccountConstants.getUsername());
		save.setPassword(AccountConstants.getPassword());
		save.setUserToken(AccountConstants.getUserToken());
		save.setTokenExpiresAt(AccountConstants.getTokenExpiresAt());
		save.setNickname(AccountConstants.getNickname());
		save.setUserId(AccountConstants.getId());
		save.setEmailConfirmed(AccountConstants.getEmailConfirmed());
		save.saveInfo();
	}

	public void readLoginInformation() {
				SaveLoginInformation save = new SaveLoginInformation();
				AccountConstants.setUsername(save.getUsername());
				AccountConstants.setPassword(save.getPassword());
				AccountConstants.setUserToken(save.getUserToken());
				AccountConstants.setTokenExpiresAt(save.getTokenExpiresAt());
				AccountConstants.setNickname(save.getNickname());
				AccountConstants.setId(save.getUserId());
				AccountConstants.setEmailConfirmed(save.getEmailConfirmed());
	}

	public void onPause() {
		if (delayedHandler != null && delayedShowAction != null) {
			delayedHandler.removeCallbacks(delayedShowAction);
		}
		
		// The first pause after an initial start ends the update check. The receiver is
		// unregistered and "initialStart" is cleared, so this happens only once.
		if(isInitialStartup){
			isInitialStartup = false;
			mBroadcastManager.unregisterReceiver(updateReceiver);
			updateManager = null;
			SharedPreferences.Editor editor = mPreferences.edit();
			editor.putBoolean("initialStart", false);
			editor.commit();
		}
		
		Utils.setViewVisibility(mActivity,R.id.skiroute_fl,View.GONE);
		
		Log.w("CommonBase", "onPause(): " + toString());

		locationButton.setOnClickListener(null);

		ConnectionBroadcastReceiver.removeNotifier(connectionNotifier);
		
		activateUgc(false);
		mapview.destroyDrawingThread();		

		// The banner callback is removed only while the startup flag is set. The flag is then
		// cleared, so this also happens only once.
		if (startup) {
			mHandler.removeCallbacks(bannerRunnable);
			startup = false;
		}

		if (mBanner != null) {
			mBanner.quit();
		}
		
		if(mAccountRequests != null){
			mAccountRequests.stopRequestsThread();
		}
		
		UgcNetManager instance = UgcNetManager.getInstance();
		instance.setForceDiscardUpdate(true);
		instance.clearUploadRequest();
		instance.stopUgcThread();

		int id = -1;
		int tid = trackID;
		if (mActiveTrackItem != null) {
			tid = mActiveTrackItem.dbId;
		}
		// editing stays false here and is passed that way to SavedData.
		boolean editing = false;
		// An edited, non-empty route is committed before its dbId is read below, so that a newly
		// saved route gets a real id.
		if (activeR != null && !activeR.isEmpty() && activeR.editing) {
			activeR.commitOnDb(mActivity.getApplicationContext());
		}

		if (activeR != null && activeR.dbId > 0) {
			id = activeR.dbId;
			if (mNMainView.routeInConsole){
					SharedPreferences mPreferences = mActivity.getSharedPreferences("BRINOTOR_SETTINGS_Marine_EuropeHD", Context.MODE_PRIVATE);
					SharedPreferences.Editor editore = mPreferences.edit();
					editore.putBoolean("NAVIGATING", true);
					editore.putInt("NAVIGATING_OFFSET", offset);
					// The stored X offset is twice the location button's width. For example, a 48
					// px button gives 96.
					editore.putInt("NAVIGATING_OFFSET_X", locationButton.getWidth()*2);
					editore.commit();
					Log.e("CommonBase", "saving route in console "+mNMainView.routeInConsole);
			}
		}
		if (!playbackMode) {
			if (mNMainView != null) {
				SavedData sd;
				NOverlayView overlay = mNMainView.getOverlayView();
				if (overlay != null && overlay.pinsEnabled()) {
					GeoItems p1 = overlay.pin1.item;
					GeoItems p2 = overlay.pin2.item;
					sd = new SavedData(extents, id, tid, editing, true, p1.getX(), p1.getY(), p2.getX(), p2.getY(), "Marine_EuropeHD");
				} else {
					sd = new SavedData(extents, id, tid, editing, false, -1, -1, -1, -1, "Marine_EuropeHD");
				}
				
				
				if (overlay != null){
					overlay.hideBaloon();
				}
				// doNotSaveMapInfo lets the map state be left out while pins and ids are still
				// computed.
				if (!doNotSaveMapInfo)
					sd.doSave();
				
			}		
		}
		mDontReloadExtents = false;
		try {
			NLocationManager.getInstance().removeListener(mNMainView.getOverlayView());
		} catch (Exception e) {
			e.printStackTrace();
		}
        try {

            final Location last = NLocationManager.getInstance().getLastGpsLocation();
            SharedPreferences.Editor edit = mPreferences.edit();
            try{
                // NoClassDefFoundError is caught because the Google Maps activity class may not be
                // loadable. In that case the plain map activity is recorded.
                if (mActivity instanceof GoogleMapsMainActivity) {
            	    edit.putString("MAP_OVERLAY", "GoogleMapsMainActivity");
            	} else {
            	    edit.putString("MAP_OVERLAY", "MainActivity");
            	}
			}catch (NoClassDefFoundError e) {
				edit.putString("MAP_OVERLAY", "MainActivity");
			}



            if (last != null) {

                // Coordinates are narrowed to float for SharedPreferences, which loses some
                // precision compared with the location's doubles.
                edit.putFloat("LAST_LATITUDE", (float) last.getLatitude());
                edit.putFloat("LAST_LONGITUDE", (float) last.getLongitude());

            }
            edit.commit();
            NLocationManager.getInstance().setMain(null);

        } catch (final Exception e) {

            e.printStackTrace();
        }

		try{
			if(UdsManager.getInstance().getUdsState() != 0)UdsManager.getInstance().saveCache();
		}catch(NullPointerException e){
			e.printStackTrace();
		}
		UdsManager.unsetMainActivity();

		mNMainView.unsetTileManager();
		tilesService = null;

		if (chartSelectorHandler != null){
			chartSelectorHandler.cleanUp();
			chartSelectorHandler = null;
		}
		
		try {
			// Unbinding fails when the service isn't bound. That is expected here and ignored.
			mActivity.getApplicationContext().unbindService(this);
		}catch(Exception e){
			Log.d("CommonBase", "Ignoring exception while unbinding service");
		}
		
		overlayView.hideBaloon();
	}

}
