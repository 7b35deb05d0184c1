package it.brinotor;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import com.flurry.android.FlurryAgent;
import it.brinotor.applicationtoken.GetTokenInterface;
import it.brinotor.backup.BackedupCounter;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.NLocationManager;
import it.brinotor.common.Route;
import it.brinotor.common.TrackItem;
import it.brinotor.common.Utils;
import it.brinotor.digitalSearch.route.AdvancedRouteSearch;
import it.brinotor.digitalSearch.route.RouteSearch;
import it.brinotor.enm.EditRouteController;
import it.brinotor.geoViews.WayPointViewModuleNavigation;
import it.brinotor.map.NMainView;
import it.brinotor.map.NOverlayView;
import it.brinotor.map.RouteManager;
import it.brinotor.myinfo.MyInfosManager;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.quickInfo.AdvancedRouteDetails;
import it.brinotor.quickInfo.RouteDetailsActivity;
import it.brinotor.resources.R;
import it.brinotor.track.TrackService;
import it.brinotor.track.XYPlotHCS;
import it.brinotor.ui.dialogs.MultiDialog;
import it.brinotor.ui.dialogs.ProductDialog;
import it.brinotor.weather.WindViewController;
import it.brinotor.widgets.ActionWidgetFactory;
import it.brinotor.widgets.RouteButton;
import it.brinotor.widgets.SegmentController;
import it.brinotor.widgets.TrackButton;
import it.brinotor.widgets.handset.ActionSheet;
import it.brinotor.widgets.handset.ActionSheet.ActionSheetAlign;
import it.brinotor.widgets.handset.ActionSheet.BaseAction;
import it.brinotor.widgets.handset.ActionSheet.OnActionClickListener;
import java.util.ArrayList;
import galberio.navnetwork.NavBasemapsDownloader;

public class CommonBase implements DialogInterface.OnClickListener, ServiceConnection, View.OnClickListener,
		GetTokenInterface, RouteManager.RouteStatesListener, XYPlotHCS.SampleChangedListener,
		NavBasemapsDownloader.onDownloadBasemapListener {
	
	protected SharedPreferences mPreferences;

	protected Activity mActivity;

	LocalBroadcastManager mBroadcastManager;

	Route activeR;

	int b;

	private boolean isExiting;

	private Handler mHandler;

	private boolean playbackMode;

	private TrackService mTrackService;

	private TrackItem mActiveTrackItem;

	private LinearLayout myInfoL;

	private boolean sightEnabled;

	private boolean tideAndCurrentEnabled;

	private boolean windEnabled;

	protected NMainView mNMainView;

	protected NOverlayView overlayView;

	private WindViewController winds;

	private View routeButton;

	public CheckBox locationButton;

	private View trackButton;

	private final BroadcastReceiver updateReceiver;

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i("CommonBase","onKeyDown");
		if ((keyCode == KeyEvent.KEYCODE_HOME)
				|| (keyCode == KeyEvent.KEYCODE_BACK)) {
			boolean isPlaybackMode = false;
			if (playbackMode) {

			}
			if (isPlaybackMode) {
				playbackMode = false;
				overlayView.unsetPlaybackMode();
				return ((MainActivityInterface) mActivity).superOnKeyDown(keyCode, event);
			}
			// While a sight, tide/current or wind overlay is showing, Back or Home only closes
			// that overlay and is consumed here, so the exit prompt is never reached.
			if (sightEnabled || tideAndCurrentEnabled || windEnabled) {

				// Releases any orientation lock so the map can rotate freely again once the
				// overlay closes.
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

				mNMainView.stopSKIPinThread();

				MyInfosManager manager = new MyInfosManager(mActivity);

				// The activity is finished when tides are on, or when at least one My Info
				// location is stored, even if sight mode alone was the one active.
				if (tideAndCurrentEnabled
						|| manager.getLocationSize() > 0) {
					mActivity.finish();
					// Pins are disabled 300 ms later, after finish() has been requested, so the
					// overlay clears without racing the closing activity.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							overlayView.disableMyInfoSight(); 
							overlayView.disableTidePins(); 
						}
					}, 300);
				}

				if (windEnabled) {
					if (winds != null)
						winds.stopModelDownload();
					mActivity.finish();
				}

				// The location toggle is detached before the sight overlay is restored, so a click
				// on it no longer reaches this handler.
				if (sightEnabled) {
					CompoundButton locationToggle = (CompoundButton) myInfoL
							.findViewById(R.id.locationButton);
					if (locationToggle != null)
						locationToggle.setOnClickListener(null);
					overlayView.enableSightOverlay();
				}
				// All mode flags are cleared together so the next Back or Home press falls through
				// to the exit prompt.
				playbackMode = false;
				sightEnabled = false;
				tideAndCurrentEnabled = false;
				windEnabled = false;

				return true;
			}

			// The exit prompt is not cancelable, so only OK or Cancel can close it.
			final AlertDialog alert = Utils.buildErrorForMessage(mActivity,
					mActivity.getString(R.string.alert_warning),
					mActivity.getString(R.string.alert_exit_app));
			alert.setCancelable(false);
			alert.setIcon(0);
			alert.setButton(DialogInterface.BUTTON_POSITIVE,
					mActivity.getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// isExiting is set before checkTrackOnExit(), which may finish the
							// activity at once.
							isExiting = true;
							dialog.dismiss();
							checkTrackOnExit();
							// The track queue is saved after the exit check, so it runs whether or
							// not a recording is open.
							mTrackService.saveTrackQueue();
							BrinotorApplication.setScreenSaver(false);
						}
					});
			alert.setButton(DialogInterface.BUTTON_NEGATIVE,
					mActivity.getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			alert.show();
			return true;
		}
		return ((MainActivityInterface) mActivity).superOnKeyDown(keyCode, event);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		
	}


	/**
	 * Finishes the activity. GPS is turned off only when no track is being edited. The finally
	 * block still finishes the activity if disabling GPS throws.
	 */
	private void checkTrackOnExit() {
		boolean openedTrack = false;
		if (mActiveTrackItem != null)
			openedTrack = mActiveTrackItem.editing;

		if (!openedTrack) {
			try {

				NLocationManager mng = NLocationManager.getInstance();
				mng.disableGPS();

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mActivity.finish();
			}
		} else {
			// A track is still recording, so GPS stays on. The activity finishes only after the
			// user confirms with OK.
			AlertDialog alert = Utils.buildErrorForMessage(
					mActivity,
					mActivity
							.getString(R.string.alert_gps_wll_active),
					mActivity
							.getString(R.string.alert_gps_active_rec_track));
			alert.setButton(DialogInterface.BUTTON_POSITIVE,
					mActivity.getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							mActivity.finish();

						}
					});
			alert.show();
		}

	}

	
	/**
	 * If the HCS route is active, or no route is selected yet, the normal route menu opens. If a
	 * route was selected on HCS and no longer is, the ski route panel is shown again with route
	 * state 2.
	 */
	private void manageRouteSki() {
		RouteButton _routebutton= ((RouteButton) routeButton);
		if(_routebutton.isActiveHCS()){
		    manageRoute();
		}
		else{
			if(!routeButton.isSelected()){
				manageRoute();
				((SegmentController) mActivity
						.findViewById(R.id.difficultyController))
						.check(R.id.mediumDifficulty);
				removeSelectionFromTrack();
			}
			else{//route was selected on hcs and are not anymore.
				overlayView.setVisibileRouteBaloon(true);
				removeSelectionFromTrack();
				_routebutton.setRouteState(2);
				mActivity.findViewById(R.id.skiroute_ll).setVisibility(View.VISIBLE);
			}	
		}
	}

	/**************************************** routeButton actions *******************************************/

	private void routeButtonDisabledAction() {
		final ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);

		final BackedupCountersManager bmManager = BackedupCountersManager
				.getInstance();

		boolean isENMTrialActive = bmManager.isTrialActiveForFeature(2);
		String newRouteLabel = mActivity.getString(R.string.new_route);
		if (isENMTrialActive) {
			// The remaining count is the maximum trial units minus units already used. For
			// example, a maximum of 10 with a counter of 3 gives a label showing 7 remaining.
			int trialRoutesLeft = BackedupCountersManager.MAX_TRIAL_UNITS;

			newRouteLabel += mActivity.getString(R.string.routes_remaining,
					trialRoutesLeft - bmManager
							.getBackedupTrialCounter(2).getmCounter());
		}

		ArrayList<BaseAction> actions = new ArrayList<BaseAction>();
		final BaseAction newRoute = factory.createAction(0,
				newRouteLabel); 
		actions.add(newRoute);

		final boolean isNavigationModuleAvailable = Utils
				.isNavigationModuleAvailable(mActivity);

		int routesNum = Utils.getItemCountOnDb(mActivity, 2);

		// The archive entry appears only when at least one route is stored and either the
		// navigation module or its trial is available.
		if ((isNavigationModuleAvailable || isENMTrialActive)
				&& routesNum > 0) {
			BaseAction routesArchive = factory.createAction(2,
					mActivity.getString(R.string.routesarchive)); 
			actions.add(routesArchive);
		}

		if (checkForActiveRoute()) {
			BaseAction edit = factory.createAction(1,
					mActivity.getString(R.string.edit_route));
			actions.add(edit);
		}

		boolean isENMTrialStarted = bmManager.isTrialStartedForFeature(2);
		// The free trial is offered only without the module, when the trial has never started, and
		// when at least one route exists.
		if (!Utils.isNavigationModuleAvailable(mActivity)
				&& !isENMTrialStarted
				&& routesNum > 0) {
			BaseAction enmTrial = factory.createAction(3,
					mActivity.getString(R.string.nav_module_free_trial));
			actions.add(enmTrial);
		}

		ActionSheet actionSheet = factory.createActionSheet(
				actions.toArray(new BaseAction[actions.size()]),
				ActionSheetAlign.LEFT);
		actionSheet.setActionListener(new OnActionClickListener() {
			@Override
			public void onClick(BaseAction action) {
				// Any choice in this sheet first stops a running navigation and clears autozoom
				// and the console route.
				if (isNavigationModuleAvailable && overlayView != null) {
					overlayView.stopRouteNavigation();
					if (mNMainView != null) {
						mNMainView.disableAutozoom();
						mNMainView.setRouteInConsole(false);
					}
				}

				switch (action.getId()) {
				case 0: {
					showEndNavModuleTrialNotificationIfNeeded();
					createAndEditNewRoute();
					// The flag is persisted so isRouteButtonEnabled() reports true after the new
					// route is created.
					mPreferences.edit()
							.putBoolean("route_button_enable", true)
							.commit();
				}
					break;
				case 3: {
					Intent enmTrialIntent = new Intent();
					IntentFilter filter = new IntentFilter();
					filter = new IntentFilter();
					filter.addAction("start_enm_trial");
					// The receiver is registered before the dialog is shown, so the
					// "start_enm_trial" broadcast it may send is caught.
					mBroadcastManager.registerReceiver(updateReceiver, filter);
					enmTrialIntent.putExtra("DIALOG_TYPE",
							ProductDialog.DialogType.ENM_TRIAL_START);
					enmTrialIntent.putExtra("STORE_ID",
							InAppProductsManager
									.getNavModuleStoreID());
					promptMultiDialog(enmTrialIntent,
							MultiDialog.DialogType.ProductRenewOrPurchase);
				}
					break;
				case 1:
					goToEditRouteMode();
					break;
				case 2:
					openRoutesArchive();
					break;
				}
			}
		});
		actionSheet.setBottomMargin(
				mActivity.findViewById(R.id.mainarea), 
				mActivity.findViewById(R.id.lowerMenu));
		actionSheet.getWindow().getAttributes().windowAnimations = R.style.ActionSheet; 
		actionSheet.show();
	}

	private void openRoutesArchive() {
		Intent i = null;
		if (Utils.isNavigationModuleAvailable(mActivity)) { 
			i = new Intent(mActivity, AdvancedRouteSearch.class);
		} else {
			i = new Intent(mActivity, RouteSearch.class);
		}
		// Request code 2 identifies the archive result in the activity's result handling.
		mActivity.startActivityForResult(i, 2);
	}

	private void goToEditRouteMode() {
		FlurryAgent.logEvent("Home Screen - Edit Current Route Button pressed");
		FlurryAgent.logEvent("2 - Time spent in Route", true);
		// The button state is stored before editing starts so it survives a resume.
		mPreferences.edit().putBoolean("route_button_enable", true).commit();
		activeR.editing = true;
		mNMainView.getOverlayView().enableEditing(activeR);
		mNMainView.mEditRouteController.setRouteButton(true);
		if (Utils.isNavigationModuleAvailable(mActivity)) {
			// The edit controller is created on first use. Later calls reuse it and only swap in
			// the active route.
			if (mNMainView.mEditRouteController == null) {
				mNMainView.mEditRouteController = new EditRouteController(
						mActivity, mNMainView, activeR.dbId); 
			} else {
				mNMainView.mEditRouteController.setCurrentRoute(activeR); 
			}
			mNMainView.mEditRouteController.startUI(); 

			mNMainView.mEditRouteController.startEditMode(); 
		} else {
			// Without the navigation module there is no edit UI, so the map only centres on the
			// route.
			mNMainView.setCenter(activeR.getPoint(), true); 
		}
	}



	private void enableEditRouteModeAfterResume() {
		if (activeR != null) {
			activeR.editing = true;
			mNMainView.getOverlayView().enableEditing(activeR);
			mNMainView.mEditRouteController.setRouteButton(true);
		}
	}

	/**
	 * The menu for a route that is already selected. An empty route is discarded at once without
	 * showing a sheet.
	 */
	private void routeButtonEnabledAction() {
		final ActionWidgetFactory factory = new ActionWidgetFactory(mActivity);
		if (activeR == null) {
			mNMainView.mEditRouteController.setRouteButton(false);
		} else {
			final BaseAction deleteRoute = factory.createRedAction(1,
					mActivity.getString(R.string.del_route));
			if (activeR.isEmpty()) {
				mNMainView.mEditRouteController.setRouteButton(false);
				mNMainView.getOverlayView().removeActiveRoute();
				mNMainView.getOverlayView().disableEditing();
				// A dbId of 0 or less means the route was never stored, so there is nothing to
				// delete from the database.
				if (activeR.dbId > 0)
					activeR.removeFromDb(mActivity);
				activeR = null;
			} else {
				BaseAction saveRoute = factory.createAction(2,
						mActivity.getString(R.string.save_route));
				ActionSheet actionSheet = factory.createActionSheet(
						new BaseAction[] { saveRoute, deleteRoute },
						ActionSheetAlign.LEFT);
				// With the navigation module, the save/delete sheet is replaced by the navigation
				// sheet, which offers stop, reverse, edit and archive instead.
				if (Utils.isNavigationModuleAvailable(mActivity)) {
					final BaseAction stop = factory.createRedAction(3,
							mActivity.getString(R.string.stop));
					BaseAction reverse = factory.createAction(4,
							mActivity.getString(R.string.reverse));
					BaseAction edit = factory.createAction(5,
							mActivity.getString(R.string.edit));
					BaseAction routesArchive = factory.createAction(6,
							mActivity.getString(R.string.routesarchive));
					BaseAction[] actions;

					// Details is left out on HD tablets.
					if (!Utils.isHDonTablet(mActivity)) {
						BaseAction details = factory.createAction(7,
								mActivity.getString(R.string.details));
						actions = new BaseAction[] { stop, reverse, edit,
								details, routesArchive };
					} else {
						actions = new BaseAction[] { stop, reverse, edit,
								routesArchive };
					}

					actionSheet = factory.createActionSheet(actions,
							ActionSheetAlign.LEFT);

				}
				actionSheet.setActionListener(new OnActionClickListener() {
					@Override
					public void onClick(BaseAction action) {
						switch (action.getId()) {
						case 1: {
							FlurryAgent
									.endTimedEvent("2 - Time spent in Route"); 
							mNMainView.getOverlayView().removeActiveRoute();
							mNMainView.getOverlayView().disableEditing();
							if (activeR != null && activeR.dbId > 0)
								activeR.removeFromDb(mActivity);
							activeR = null;
							mPreferences
									.edit()
									.putBoolean(
											"route_button_enable",
											false)
									.commit();
							mNMainView.mEditRouteController
									.setRouteButton(false);
							if (Utils
									.isNavigationModuleAvailable(mActivity)
									&& overlayView != null) {
								overlayView.stopRouteNavigation();
								if (mNMainView != null) {
									mNMainView.disableAutozoom();
									mNMainView
											.setRouteInConsole(false);
								}
							}
						}
							break;
						case 4: {
							mNMainView.reverseRoute();
						}
							break;
						case 3: {
							// Clearing current_wp means no saved waypoint is resumed after
							// stopping.
							mPreferences.edit().remove("current_wp")
									.commit();
							stopRouteNavigation();
							overlayView.removeActiveRoute();
							activeR = null;

							BackedupCountersManager bmManager = BackedupCountersManager
									.getInstance();
							// Each stopped route uses one trial unit. The counter goes up by 1,
							// the timestamp is set to now, and the other counter fields are
							// written back unchanged.
							if (bmManager.isTrialActiveForFeature(2)) {
								BackedupCounter enmCounter = bmManager
										.getBackedupTrialCounter(2);
								bmManager
										.backupTrialCounter(
												enmCounter
														.getmTrialType(),
												System.currentTimeMillis(),
												enmCounter
														.getmStart(),
												enmCounter.ismEnabled(),
												enmCounter.getmCounter() + 1, // add 1 to counter at every route stopped
												enmCounter
														.getmProductStoreID());
							}
						}
							break;
						case 6:
							openRoutesArchive();
							break;
						case 2: {
							FlurryAgent
									.endTimedEvent("2 - Time spent in Route"); 
							if (activeR != null) {
								// The route is marked neither editing nor temporary before it is
								// saved, so it stays stored as a normal route.
								activeR.editing = false;
								activeR.temp = false;
								activeR.commitOnDb(mActivity
										.getApplicationContext());
							}
							mPreferences
									.edit()
									.putBoolean(
											"route_button_enable",
											false)
									.commit();
							
							mNMainView.getOverlayView()
									.disableEditing();
							mNMainView.mEditRouteController
									.setRouteButton(false);
						}
							break;
						case 5: {
							// The current target waypoint is saved before navigation stops, so
							// editing can resume at that leg.
							int currentWpIndex = mNMainView.getOverlayView()
									.getTargetIndex(); 
							mPreferences.edit()
									.putInt("current_wp", currentWpIndex)
									.commit();
							mPreferences
									.edit()
									.putBoolean(
											"edit_button_pressed_during_navigation",
											true).commit();
							stopRouteNavigation();
							goToEditRouteMode();
						}
							break;
						case 7:
							boolean isNavigationModuleAvailable = Utils
									.isNavigationModuleAvailable(mActivity);
							Intent intent = new Intent(
									mActivity,
									isNavigationModuleAvailable ? AdvancedRouteDetails.class
											: RouteDetailsActivity.class);
							Bundle bundle = new Bundle();
							bundle.putInt("dbId", activeR.dbId);
							// activeleg passes the current target leg to the details screen.
							// Request code 2000 identifies its result.
							bundle.putInt("activeleg",
									overlayView.getTargetIndex());
							intent.putExtras(bundle);
							mActivity.startActivityForResult(intent,
									2000);
							break;

						}
					}
				});
						
				actionSheet.setBottomMargin(
				mActivity.findViewById(R.id.mainarea), 
				mActivity.findViewById(R.id.lowerMenu)); 
				actionSheet.getWindow().getAttributes().windowAnimations = R.style.ActionSheet; 
				actionSheet.show();
			}
		}
	}

	/**
	 * Shared teardown for the stop and edit actions. It persists the button state as off before
	 * touching the UI.
	 */
	private void stopRouteNavigation() {
		mPreferences.edit().putBoolean("route_button_enable", false).commit();
		mNMainView.mEditRouteController.setRouteButton(false);
		if (Utils.isNavigationModuleAvailable(mActivity)
				&& overlayView != null) {
			overlayView.stopRouteNavigation();
			mNMainView.routeDetailsController.hideUI();
		}
		mNMainView.setRouteInConsole(false);
		// -1 marks that no leg is active.
		WayPointViewModuleNavigation.activeLegIndex = -1;
	}



	/**
	 * The button's selected state decides which menu opens: the one for an active route or the one
	 * for starting a route.
	 */
	private void manageRoute() {
		if (routeButton.isSelected())
			routeButtonEnabledAction();
		else
			routeButtonDisabledAction();
	}

	public boolean isRouteButtonEnabled() {
		// Defaults to false when the flag was never written.
		boolean ret = mPreferences.getBoolean("route_button_enable", false);
		return ret;
	}

	/**
	 * Track state 2 shows the button as active and 0 as inactive.
	 */
	private void setTrackButton(boolean active) {
		if (active)
			((TrackButton) trackButton).setTrackState(2);
		else
			((TrackButton) trackButton).setTrackState(0);
	}

	private void setDistanceButton(boolean active) {
		if (active)
			FlurryAgent.logEvent("Home Screen - distance button pressed"); 
	}



	private void setTrackButton(int trackState) {
		((TrackButton) trackButton).setTrackState(trackState);
	}


  
}
