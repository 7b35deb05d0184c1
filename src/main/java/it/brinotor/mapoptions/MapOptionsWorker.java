/*
 * Drives a map options screen. It loads depth and overlay settings from SettingsData into local
 * fields, binds custom switches, sliders and a range bar to them, and writes every change back and
 * pushes it to the live map through CommonBase. The host activity must call onPreCreate before
 * getLayoutID and onCreate, because both read the subscription and trial flags it sets, and then
 * onResume to load values and build the controls. configureRelatedSliders keeps the depth values
 * ordered, and disableListeners mutes slider callbacks while it resets them. On tablets the
 * options sit in a sidebar; on phones a collapsible pane shares the screen with a map preview.
 */
package it.brinotor.mapoptions;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.google.common.collect.ImmutableMap;

import it.brinotor.CommonBase;
import it.brinotor.BrinotorApplication;
import it.brinotor.backup.BackedupCounter;
import it.brinotor.backup.BackedupCountersManager;
import it.brinotor.common.Utils;
import it.brinotor.flurry.FlurryStrings;
import it.brinotor.map.NMainView;
import it.brinotor.navinapp.InAppProductsManager;
import it.brinotor.navinapp.ProductDetailsActivity;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;
import it.brinotor.widgets.SegmentController;
import it.brinotor.widgets.hd.MapSidebar;

import java.util.HashMap;

/**
 * One object is the listener for every control on the screen, so each callback tells its source
 * apart by comparing the event's widget with the stored fields.
 */
@SuppressWarnings("rawtypes")
public class MapOptionsWorker implements
		CompoundButton.OnCheckedChangeListener,
		RadioGroup.OnCheckedChangeListener,
		MapOptionsRangeBar.OnMapOptionsRangeBarChange,
		MapOptionsRangeBar.OnRangeDialogValueChange,
		MapOptionsSeekBar.OnDialogValueChange,
		MapOptionsSeekBar.OnMapOptionsSeekBarChange,
		MapOptionsSeekBar.OnUnitTypeChange
{
	public static final String BRINOTOR_SETTINGS = "BRINOTOR_SETTINGS_";

	/**
	 * These limits are given with unit code 2 and are always passed through
	 * SettingsData.doDepthConversion into depthUnitValue before they are used as slider bounds.
	 */
	private static final int DEPTH_CONTOURS_MAX = 60;
	private static final int WATER_LEVEL_MIN = -150;
	private static final int WATER_LEVEL_MAX = 50;
	private static final int FISHING_RANGE_MAX = 150;
	private static final int SHALLOW_AREA_MAX = 30;
	
	/**
	 * Modes for setBackButton: leave the screen, or collapse the phone map preview back to the
	 * options list.
	 */
	private static final int    BACKTOMAP         = 1;
	private static final int    BACKTOMAPOPTIONS  = 2;
	
	// valA is the overlay code; valB is an alternate code matched when converting old settings
	public static enum MapOverlay {
		/**
		 * NONE has no alternate code, so only an old value of -1 maps to it directly; GOOGLE
		 * accepts 1 or 0, TERRAIN 6 or 2 and BING 5 or 3.
		 */
		NONE(-1), GOOGLE(1, 0), TERRAIN(6, 2), BING(5, 3);

		/**
		 * Marks a missing alternate code; matches rejects this value outright, so an input of -800
		 * never matches NONE through its unset valB.
		 */
		private static final int EMPTY = -800;

		private int valA;
		private int valB;

		MapOverlay(int valA) {
			this(valA, EMPTY);
		}

		MapOverlay(int valA, int valB) {
			this.valA = valA;
			this.valB = valB;
		}

		/**
		 * Scans values() in declaration order and returns the first constant whose primary or
		 * alternate code equals the old overlay number. For example (true, 0) gives GOOGLE and
		 * (true, 5) gives BING. When googleMaps is false, or no code matches, the result is NONE.
		 */
		public static MapOverlay convertFromV1(boolean googleMaps, int googleMapsOverlay) {
			if (googleMaps) {
				for (MapOverlay ov : values())
					if (ov.matches(googleMapsOverlay))
						return ov;
				return NONE;
			} else 
				return NONE;
		}

		/**
		 * True only when the code is not EMPTY and equals valA or valB.
		 */
		private boolean matches(int googleMapsOverlay) {
			return !(googleMapsOverlay == EMPTY ||
					 (googleMapsOverlay != valA && googleMapsOverlay != valB));
		}
		
		public int getOverlayCode() {
			return valA;
		}
	}

	private static final String DEPTH_CONTOURS_ALL_STRING = "ALL";
	/**
	 * Sentinel stored in depthContoursValue when the slider is moved past the converted maximum;
	 * getAdjustedDepthContoursValue turns it back into a slider position.
	 */
	private static final int DEPTH_CONTOURS_ALL = 0xFF;

	/**
	 * Shared settings instance; save copies the fields into it and calls doSave, and
	 * initPreferences reads them back.
	 */
	private SettingsData set;

	private static final String STATE_SIDEBAR = "stateSidebar";

	private final String TAG = "MAPOPTIONSWORKER";

	private Activity mContext;
	private CommonBase mBase;
	private MapOverlay mapOverlay;

	private SegmentController mOverlayController;
	private MapOptionsSwitch easyView;
	private MapOptionsSeekBar safetyDepth;
	private MapOptionsSwitch fishingMode;
	private MapOptionsSeekBar shallowArea;
	private MapOptionsRangeBar fishingRange;
	private MapOptionsSeekBar depthContours;
	private MapOptionsSwitch seabedAreas;
	/**
	 * Advanced controls stay null unless isAdvancedSubscriber or isTrialEnabled is set, so every
	 * use of them sits behind that check or behind listeners attached only in advanced mode.
	 */
	private MapOptionsSeekBar waterLevel;

	private NMainView mainview;
	private Button backButton;
	private Button doneButton;
	private MapSidebar mapSidebar;

	/**
	 * Never assigned here, so it keeps its default of false unless set elsewhere;
	 * initMapOverLaySetting enables the overlay row only when it is false.
	 */
	private boolean singleAppActive;
	private LinearLayout mOverlayCell;
	private boolean hasSidebar;
	private boolean easyViewValue;

	private int depthUnitValue;
	private int waterLevelValue;
	private int safetyDepthValue;
	private int depthContoursValue;
	/**
	 * Slider position for depth contours, unlike depthContoursValue, which holds the persisted
	 * value and may be DEPTH_CONTOURS_ALL.
	 */
	private int adjustedDepthContoursValue = 0;

	private int shallowAreaValue;
	private boolean fishingModeValue;
	private int fishingRangeLowValue;
	private int fishingRangeHighValue;
	private boolean seabedAreasValue;
	private boolean isTrialEnabled;
	private boolean isAdvancedSubscriber;

	/**
	 * When true, onMapOptionsSeekBarChange ignores events, so programmatic slider updates do not
	 * feed back into the handlers.
	 */
	private boolean disableListeners;

	public MapOptionsWorker(CommonBase base, Activity context) {
		mBase = base;
		mContext = context;
	}

	/**
	 * The choice depends on isAdvancedSubscriber and isTrialEnabled, so this must run after
	 * onPreCreate; otherwise both are false and a basic layout is always returned. Phones get the
	 * phone layouts, and tablets get the hd ones. A Nexus 7 is the one exception: in portrait it
	 * also gets the phone layouts.
	 */
	public int getLayoutID() {
		int layoutid = R.layout.map_options_layout;
		boolean isNexus7 = Utils.isNexus7(mContext);
		boolean isTablet = mContext.getResources().getBoolean(R.bool.isTablet);
		if (isTablet) {
			if (isNexus7) {
				Configuration config = mContext.getResources().getConfiguration();
				if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
					layoutid = (isAdvancedSubscriber || isTrialEnabled) ? R.layout.map_options_advanced_layout : R.layout.map_options_layout;
				else
					layoutid = (isAdvancedSubscriber || isTrialEnabled) ? R.layout.map_options_hd_advanced_layout : R.layout.map_options_hd_layout;
			} else
				layoutid = (isAdvancedSubscriber || isTrialEnabled) ? R.layout.map_options_hd_advanced_layout : R.layout.map_options_hd_layout;
		} else {
			layoutid = (isAdvancedSubscriber || isTrialEnabled) ? R.layout.map_options_advanced_layout : R.layout.map_options_layout;
		}
		return layoutid;
	}

	protected void onPreCreate() {
		// Reads the trial state before any layout or view choice, because getLayoutID, onCreate
		// and initializeCustomComponents all branch on these two flags.
		isTrialEnabled = BackedupCountersManager.getInstance().isTrialActiveForFeature(0);
		isAdvancedSubscriber = InAppProductsManager.getInstance().isProductPurchased(InAppProductsManager.getMapOptionStoreID());
		Log.i ("MAPOPTIONSWORKER", "isAdvancedSubscriber= " + isAdvancedSubscriber);
		// An intent carrying the AdvancedSubscriber extra is treated as advanced whatever the
		// purchase check returned.
		if (mContext.getIntent().hasExtra("AdvancedSubscriber"))
		  isAdvancedSubscriber = true;
		preInitPrefrences();
		// Runs after the overlay has been read, so the activity can be swapped for the class that
		// matches the saved overlay before any view is built.
		checkCorrectMapActivity(false);
	}

	protected void onCreate(Bundle savedInstanceState) {
		mainview = mBase.getMainView();
		// getMainView may return null, and later uses such as refreshMapSettings also check it.
		if (mainview != null)
			mainview.getOverlayView().disableSightOverlay();
		boolean isNexus7 = Utils.isNexus7(mContext);
		ViewGroup sidebarHolder = (ViewGroup) mContext.findViewById(R.id.map_sidebar_holder);
		hasSidebar = (sidebarHolder != null);
		if (hasSidebar) {
			// The sidebar exists only when the layout has map_sidebar_holder. Its saved state
			// comes from savedInstanceState first, and otherwise from the STATE_SIDEBAR extra that
			// checkCorrectMapActivity attaches when it restarts the activity.
			View sidebar = LayoutInflater.from(mContext).inflate((isAdvancedSubscriber || isTrialEnabled) ? R.layout.map_options_slideout_advanced : R.layout.map_options_slideout_basic,null);

			Bundle advSavedinstance = savedInstanceState != null ? savedInstanceState : mContext.getIntent().getBundleExtra(STATE_SIDEBAR);
			mapSidebar = new MapSidebar(mContext, mBase, sidebarHolder, sidebar, advSavedinstance);

			backButton = (Button) mContext.findViewById(R.id.titleLeftButton);
			backButton.setVisibility(View.GONE);
			doneButton = (Button) mContext.findViewById(R.id.doneButton);
			doneButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish(true);
				}
			});
		} else {
			backButton = (Button) mContext.findViewById(R.id.titleLeftButton);
			// On phones other than a Nexus 7, the screen is locked to portrait.
			if (!isNexus7) mContext.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			// The stateSidebarOpened flag is false when the preview was expanded at save time, so
			// the preview is reopened at once without animation and the back button switches to
			// its close role. A missing flag defaults to true, which leaves the options list
			// shown.
			if(savedInstanceState != null && !savedInstanceState.getBoolean("stateSidebarOpened", true)) {
				togglePreviewPane(true, false);
				setBackButton(BACKTOMAPOPTIONS);
			} else {
				setBackButton(BACKTOMAP);
			}
			initPreviewTouchListeners();
			backButton.setVisibility(View.VISIBLE);
		}

		((TextView) mContext.findViewById(R.id.titleText)).setText(mContext.getString(R.string.map_options));
		setupTrialForAdvancedMapOptions();
		// A purchase flow can relaunch this screen with showActivationDialog; the map parameters
		// are pushed again so the newly unlocked settings take effect.
		if (mContext.getIntent().hasExtra("showActivationDialog")) {
			Utils.displayOkDialog(mContext, R.string.purchase_confirmed, R.string.amo_purchased, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					FlurryAgent.logEvent("MapOptions - 'Purchase Confirmed");
				}
			});
			refreshMapSettings();
		}
		final Button resetButton = (Button) mContext.findViewById(R.id.resetDefaultsButton);
		if (resetButton != null) {
			resetButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onResetAdvancedMapOptionsClick(v);
				}});
		}
		// When the Google classes are missing, the satellite choice is hidden so GOOGLE cannot be
		// selected.
		if (BrinotorApplication.mNoGoogleClassFound)
			Utils.setViewVisibility(mContext, R.id.satelliteOverlay, View.GONE);
	}

	public void saveInstanceState(Bundle outState) {
		if (mapSidebar != null) {
			mapSidebar.saveInstanceState(outState);
		} else {
			// Stores the inverse of previewPaneExpanded, which is the form onCreate reads back.
			outState.putBoolean("stateSidebarOpened", !previewPaneExpanded);
		}
	}

	/**
	 * Switches get their current value before their listener is attached, so setting the value
	 * does not fire onCheckedChanged. In basic mode only easyView and safetyDepth exist, and the
	 * trial and upsell area is set up instead.
	 */
	private void initializeCustomComponents() {
		easyView = initSwitch(R.id.easy_view_row, easyViewValue);
		safetyDepth = initSeekbar(R.id.safety_depth_row);
		if (isAdvancedSubscriber || isTrialEnabled) {
			fishingMode = initSwitch(R.id.fishing_mode_row, fishingModeValue);
			shallowArea = initSeekbar(R.id.shallow_area_row);
			fishingRange = (MapOptionsRangeBar) mContext.findViewById(R.id.fishing_range_row);
			if (fishingRange != null) {
				fishingRange.setOnMapOptionsRangeBarChangeListener(this);
				fishingRange.setOnUnitTypeChangeListener(this);
				fishingRange.setOnOnRangeDialogValueChangeListener(this);
			}
			depthContours = initSeekbar(R.id.depth_contours_row);
			depthContours.setUnitPrefrences(true, DEPTH_CONTOURS_ALL_STRING);
			waterLevel = initSeekbar(R.id.water_level_row);
			seabedAreas = initSwitch(R.id.seabed_areas_row, seabedAreasValue);
		} else {
			setupTrialForBasicMapOptions();
		}
	}

	private void setupTrialForBasicMapOptions() {
		Button tryMapOptions = (Button) mContext.findViewById(R.id.try_advanced_button);
		TextView amoTrial = (TextView) mContext.findViewById(R.id.amo_trial_text);
		BackedupCountersManager bcm = BackedupCountersManager.getInstance();
		
		// The trial prompt is hidden while the feature 1 trial is active, or when the user owns no
		// chart or npl product. Otherwise the text shows either an expired notice or the remaining
		// count.
		if (bcm.isTrialActiveForFeature(1)) {
			tryMapOptions.setVisibility(View.GONE);
			amoTrial.setVisibility(View.GONE);
		} else {
			InAppProductsManager iapManager = InAppProductsManager.getInstance();
			if (!iapManager.isAtLeastOneProductPurchasedForType("chart") &&
					!iapManager.isAtLeastOneProductPurchasedForType("npl")) {
				tryMapOptions.setVisibility(View.GONE);
				amoTrial.setVisibility(View.GONE);
			} else {
				BackedupCounter amoCounter = bcm.getBackedupTrialCounter(0);
				if (!isTrialEnabled) {
					if (amoCounter.ismEnabled()) {
						tryMapOptions.setVisibility(View.GONE);
						amoTrial.setText(mContext.getString(R.string.trial_expired));
						
					} else {
						// The remaining count is MAX_TRIAL_UNITS minus the counter value; for
						// example a maximum of 7 with a counter of 2 shows 5.
						amoTrial.setText(mContext.getString(R.string.trial_days_remaining, (BackedupCountersManager.MAX_TRIAL_UNITS - amoCounter.getmCounter())));
					}
				}
			}
		}
	}	
	
	/**
	 * Subscribers never see the buy button. Trial users see the same remaining count as in the
	 * basic screen, and the text view is made visible here because the layout may hide it.
	 */
	private void setupTrialForAdvancedMapOptions() {
		Button getAdvancedAMO = (Button) mContext.findViewById(R.id.get_advanced_button);
		if (isAdvancedSubscriber)
			getAdvancedAMO.setVisibility(View.GONE);
		else {
			TextView amoTrial = (TextView) mContext.findViewById(R.id.amo_trial_text);
			BackedupCountersManager bcManager = BackedupCountersManager.getInstance();
			BackedupCounter amoCounter = bcManager.getBackedupTrialCounter(0);
			if (isTrialEnabled) {
				amoTrial.setText(mContext.getString(R.string.trial_days_remaining, (BackedupCountersManager.MAX_TRIAL_UNITS - amoCounter.getmCounter())));
				amoTrial.setVisibility(View.VISIBLE);
			}	
			
			
		}
	}
	

	private void setBackButton(int orders) {
		View.OnClickListener listener = null;
		switch (orders) {
		case BACKTOMAP:
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish(false);
				}
			};
			backButton.setText(R.string.map);
			break;
		case BACKTOMAPOPTIONS:
			listener = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FlurryAgent.logEvent("MapOtions - Map preview closed by tapping close button");
					togglePreviewPane(true, true);
				}
			};
			backButton.setText(R.string.close);
			break;
		}
		backButton.setOnClickListener(listener);
	}

	/**
	 * Applies the ordering between sliders. Shallow area is the floor for safety depth or for the
	 * fishing range low end, that low end is the floor for the high end, and the active depth is
	 * the floor for the contour slider. Values below a floor are raised to it before each control
	 * is rebuilt. If the depth limit were 50 and safety depth 60, the contour minimum becomes 50,
	 * and maxValueOnly is set when both the start and the contour value pass that limit.
	 */
	public void configureRelatedSliders() {
		// Set before the setup calls, which move slider positions, so those moves are not handled
		// as user input.
		disableListeners = true;
		if ((isAdvancedSubscriber || isTrialEnabled)) {
			final int defaultMaxDepth = SettingsData.getMaxDepthByUnit(depthUnitValue);

			shallowArea.setupSeekbar(0, getShallowAreaMax(), depthUnitValue, shallowAreaValue);
			// Fishing mode replaces the safety depth slider with the range bar; only one of them
			// is visible and used as the contour floor.
			if (!fishingModeValue) {
				safetyDepth.setVisibility(View.VISIBLE);
				fishingRange.setVisibility(View.GONE);
				int safetyDepthStart = shallowAreaValue;

				safetyDepthValue = safetyDepthValue < shallowAreaValue ? shallowAreaValue : safetyDepthValue;
				safetyDepth.setupSeekbar(safetyDepthStart, SettingsData.getMaxDepthByUnit(depthUnitValue), depthUnitValue, safetyDepthValue);
				adjustedDepthContoursValue = adjustedDepthContoursValue < safetyDepthValue ? safetyDepthValue : adjustedDepthContoursValue;
			} else {
				safetyDepth.setVisibility(View.GONE);
				fishingRange.setVisibility(View.VISIBLE);
				int fishingDepthStart = shallowAreaValue;

				fishingRangeLowValue = fishingRangeLowValue < shallowAreaValue ? shallowAreaValue : fishingRangeLowValue;
				fishingRangeHighValue = fishingRangeHighValue < fishingRangeLowValue ? fishingRangeLowValue : fishingRangeHighValue;
				fishingRange.setupRangebar(fishingDepthStart, getFishingDepthMax(), depthUnitValue, fishingRangeLowValue, fishingRangeHighValue);
				adjustedDepthContoursValue = adjustedDepthContoursValue < fishingRangeLowValue ? fishingRangeLowValue : adjustedDepthContoursValue;
			}
			final int depthContourStart = fishingModeValue ? fishingRangeLowValue : safetyDepthValue;
			final boolean maxValueOnly = adjustedDepthContoursValue <= defaultMaxDepth || depthContourStart <= defaultMaxDepth ? false : true;
			depthContours.setMaxValueOnly(maxValueOnly);
			final int depthContourMin = depthContourStart > defaultMaxDepth ? defaultMaxDepth : depthContourStart;
			depthContours.setupSeekbar(depthContourMin, defaultMaxDepth, depthUnitValue, adjustedDepthContoursValue);
			// Writes depthContoursValue from the clamped position, turning positions past the
			// converted maximum into the ALL sentinel.
			validateContourValue(adjustedDepthContoursValue);
			waterLevel.setupSeekbar(getWaterLevelStart(), getWaterLevelEnd(), depthUnitValue, waterLevelValue);
		} else {
			safetyDepth.setupSeekbar(0, SettingsData.getMaxDepthByUnit(depthUnitValue), depthUnitValue, safetyDepthValue);
		}

		disableListeners = false;
	}

	/**
	 * Compares the running activity class with the overlay: GOOGLE needs
	 * GoogleMapsMapOptionsActivity and anything else needs MapOptionsActivity. If the Google class
	 * cannot be loaded, NoClassDefFoundError is caught, no target is set and force keeps its
	 * argument. When forced with no target, MapOptionsActivity is started. Returns true only when
	 * a restart was launched, so callers skip their own update.
	 */
	public boolean checkCorrectMapActivity(boolean force) {
		Log.i ("MAPOPTIONSWORKER", "checkCorrectMapActivity()");
		String clsName = mContext.getClass().getName();
		Intent calledActivity = null;
		Log.i ("MAPOPTIONSWORKER", "checkCorrectMapActivity() class = " + clsName);
		if (clsName.equals("it.brinotor.mapoptions.MapOptionsActivity") && mapOverlay == MapOverlay.GOOGLE) {
			Log.i ("MAPOPTIONSWORKER","reset to GoogleMapsMapOptionsActivity");
			try {
			  calledActivity = new Intent(mContext, GoogleMapsMapOptionsActivity.class);
			  force = true;
			}
			catch (java.lang.NoClassDefFoundError ex) {}
		}
		if (clsName.equals("it.brinotor.mapoptions.GoogleMapsMapOptionsActivity") && mapOverlay != MapOverlay.GOOGLE) {
			Log.i ("MAPOPTIONSWORKER","reset to MapOptionsActivity");
			calledActivity = new Intent(mContext, MapOptionsActivity.class);
			force = true;
			
			((GoogleMapsMapOptionsActivity) mContext).setFreeGoogleMapsMemoryOnDestroy(true);
		}
		if (calledActivity == null && force) {
			Log.i ("MAPOPTIONSWORKER", "reset to MapOptionsActivity");
	  	calledActivity = new Intent(mContext, MapOptionsActivity.class);
		}
		if (force && calledActivity != null) {
			// CLEAR_TOP brings back an existing instance instead of stacking a new one. During
			// onPreCreate hasSidebar is still false, so sidebar state is passed only for later
			// calls.
			calledActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (hasSidebar) {
				Bundle extras = new Bundle();
				mapSidebar.saveInstanceState(extras);
				calledActivity.putExtra(STATE_SIDEBAR, extras);
			}
			mContext.finish();
			// Called both around finish and around startActivity to suppress both transition
			// animations, so the swap is not visible.
			mContext.overridePendingTransition(0, 0);
			mContext.startActivity(calledActivity);
			mContext.overridePendingTransition(0, 0);
		}
		return (force && calledActivity != null);
	}
	
	/**
	 * Reads only the overlay, which is all onPreCreate needs to choose the activity class;
	 * initPreferences loads the rest.
	 */
	private void preInitPrefrences() {
		set = SettingsData.getInstance(mContext);
		extractMapPrefrences();
	}

	private void extractMapPrefrences( ) {
		mapOverlay = set.mapOverlayV2;
	}

	private void initPreferences() {
		preInitPrefrences();
		safetyDepthValue = set.safetyDepthsV2;
		depthUnitValue = set.depthUnits;
		easyViewValue = set.easyView;
		fishingModeValue =  set.fishingMode;
		seabedAreasValue = set.seabedAreas;
		shallowAreaValue = set.shallowArea;
		depthContoursValue = set.depthContours;
		// Computed after depthUnitValue and depthContoursValue are loaded, because the conversion
		// of the ALL sentinel depends on both.
		adjustedDepthContoursValue = getAdjustedDepthContoursValue();
		waterLevelValue = set.waterLevel;
		fishingRangeLowValue = set.fishingRangeLow;
		fishingRangeHighValue = set.fishingRangeHigh;
	}

	private MapOptionsSwitch initSwitch(int id, boolean value) {
		MapOptionsSwitch moswitch = (MapOptionsSwitch) mContext.findViewById(id);
		if (moswitch != null) {
			moswitch.setSwitchValue(value);
			moswitch.getSwitch().setOnCheckedChangeListener(this);
		}
		return moswitch;
	}

	private MapOptionsSeekBar initSeekbar(int id) {
		MapOptionsSeekBar seek = (MapOptionsSeekBar) mContext.findViewById(id);
		if (seek != null) {
			seek.setOnMapOptionsSeekBarChangeListener(this);
			seek.setOnUnitTypeChangeListener(this);
			seek.setOnDialogValueChangedListener(this);
		}
		return seek;
	}

	protected void onDestroy() {
		if (mapSidebar != null)
			mapSidebar.onDestroy();
	}

	/**
	 * Maps an overlay to its radio button id; any value not listed falls back to noOverlay.
	 */
	private int getOverlayId(MapOverlay overlay) {
		int layoutid;
		switch (overlay) {
		case GOOGLE:  
			layoutid = R.id.satelliteOverlay;
			break;
		case TERRAIN: 
			layoutid = R.id.terrainOverlay;
			break;
		case BING: 
			layoutid = R.id.bingOverlay;
			break;
		case NONE: default: 
			layoutid = R.id.noOverlay;
			break;
		}
		return layoutid;
	}

	/**
	 * Reverse of getOverlayId; an unknown id gives NONE.
	 */
	private MapOverlay getOverlayFromId(int id) {
		MapOverlay overlay;
		switch (id) {
		case R.id.satelliteOverlay:
			overlay = MapOverlay.GOOGLE;
			break;
		case R.id.bingOverlay:
			overlay = MapOverlay.BING;
			break;
		case R.id.terrainOverlay:
			overlay = MapOverlay.TERRAIN;
			break;
		case R.id.noOverlay: default:
			overlay = MapOverlay.NONE;
			break;
		}
		return overlay;
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		Log.i ("MAPOPTIONSWORKER", "RadioGroup.onCheckedChanged() - id: " + checkedId);
		// Only the overlay segment control is handled, although the same listener type could be
		// attached to other groups.
		if(group.equals(mOverlayController)) {
			int activeOverlayId = mOverlayController.getCheckedRadioButtonId();
			mapOverlay = getOverlayFromId(activeOverlayId);
			final HashMap<String, String> overlay = new HashMap<String, String>(1);
			final String key = "Overlay";
			switch (mapOverlay) {
			case GOOGLE:
				overlay.put(key, "Satellite");
				// Any overlay makes the map view transparent so the tiles show beneath the chart;
				// NONE restores an opaque map.
				mBase.getMapView().setTransparent(true);
				break;
			case TERRAIN: 
				overlay.put(key, "Terrain");
				mBase.getMapView().setTransparent(true);
				break;
			case BING:
				overlay.put(key, "Bing");
				mBase.getMapView().setTransparent(true);
				break;
			case NONE:
				overlay.put(key, "No overlay");
				mBase.getMapView().setTransparent(false);
				break;
			}
			FlurryAgent.logEvent("Settings - Map type selected ", overlay);
			// The overlay is saved before the class check, so a restarted activity reads the new
			// overlay from the settings.
			save(true);
			final boolean reloading = checkCorrectMapActivity(false);
			if (!reloading) {
				mBase.setupOverlayAndLogo(set);
			}
		}
	}

	private void initMapOverLaySetting() {
		mOverlayCell = (LinearLayout)mContext.findViewById(R.id.upgradesListRow);
		mOverlayController = (SegmentController)mOverlayCell.findViewById(R.id.overlayController);
		
		RadioButton noOverlayButton = (RadioButton) mOverlayController.findViewById(R.id.noOverlay);

		// Labels longer than 12 characters are shrunk to fit the segment.
		if(noOverlayButton.getText().length() > 12){
			noOverlayButton.setTextSize(16);
			noOverlayButton.setTextScaleX(0.97f);
		}
		// The radio button is checked before the listener is set, so restoring the selection does
		// not log an event or trigger a restart.
		if (mapOverlay == MapOverlay.NONE)
			mOverlayController.check(R.id.noOverlay);
		else	
			mOverlayController.check(getOverlayId(mapOverlay));

		// While tiles are downloading the controller is disabled and never gets a listener, so the
		// overlay cannot change mid-download.
		if (mBase.isTileManagerDownloading()) {
			mOverlayController.setEnabled(false);
		} else {
			mOverlayController.setOnCheckedChangeListener(this);
		}
		if (singleAppActive) {
			mOverlayCell.setEnabled(false);
		} else {
			mOverlayCell.setEnabled(true);
		}
	}
	private boolean previewPaneExpanded;

	/**
	 * Always saves first. On tablets the done button is disabled so a second tap cannot close the
	 * sidebar again. On phones an expanded preview is collapsed instead of leaving the screen, and
	 * a second back press then finishes.
	 */
	public void finish(boolean animate) {
		save(false);
		if (hasSidebar) {
			doneButton.setEnabled(false);
			mapSidebar.close(animate);
		} else if (previewPaneExpanded) {
			togglePreviewPane(true, true);
		} else {
			mContext.finish();
		}
	}

	/**
	 * Copies every field into the shared settings and persists them. With refreshMap true the map
	 * is also updated at once, which the live handlers use; finish and onPause pass false.
	 */
	private void save(boolean refreshMap) {
		Log.i ("MAPOPTIONSWORKER", "save()");
		set.easyView = easyViewValue;
		set.safetyDepthsV2 = safetyDepthValue;
		set.mapOverlayV2 = mapOverlay;
		set.depthUnits = depthUnitValue;
		set.fishingMode = fishingModeValue;
		set.seabedAreas = seabedAreasValue;
		set.shallowArea = shallowAreaValue;
		set.depthContours = depthContoursValue;
		set.waterLevel = waterLevelValue;
		set.fishingRangeLow = fishingRangeLowValue;
		set.fishingRangeHigh = fishingRangeHighValue;

		set.doSave();

		if (refreshMap)
			refreshMapSettings();
	}

	/**
	 * Sends the map parameters first, then updates units and redraws the main view when it exists.
	 */
	public void refreshMapSettings() {
		Log.i ("MAPOPTIONSWORKER", "refreshMapSettings()");
		mBase.sendMapParameters();
		if (mainview != null) {
			mainview.getOverlayView().setDistanceUnits(depthUnitValue);
			mainview.refreshMap();
		}
	}

	private void showPreviewPanelUIElements() {
		Utils.setViewVisibility(mContext, R.id.zoomup, View.VISIBLE);
		Utils.setViewVisibility(mContext, R.id.zoomdown, View.VISIBLE);
		Utils.setViewVisibility(mContext, R.id.locationButton, View.VISIBLE);
		Utils.setViewVisibility(mContext, R.id.scaleLayout, View.VISIBLE);
		Utils.setViewVisibility(mContext, R.id.chart_selector_button, View.VISIBLE);
				
		mainview.getOverlayView().showGpsIcon(true);
	}

	/**
	 * Clears routes, markers and the quick info panel so the preview shows only the chart. With a
	 * sidebar the map stays visible, so its zoom, location and scale controls are shown; on phones
	 * they are hidden until the preview is expanded.
	 */
	private void resetPreviewPanelUIElements() {
		mainview.getOverlayView().removeActiveRoute();
		mainview.getOverlayView().removeAllMarkers();
			
		View sightOverlay = mContext.findViewById(R.id.sightOverlay);
		if (sightOverlay != null) {
			sightOverlay.setVisibility(View.GONE);	
			sightOverlay.setOnClickListener(null);
			sightOverlay.setClickable(false);

			View sightOverlayBtn = mContext.findViewById(R.id.quickInfoButton);
			if (sightOverlayBtn != null) {
				sightOverlayBtn.setOnClickListener(null);
				sightOverlayBtn.setClickable(false);
			}
			View sightOverlayCtr = mContext.findViewById(R.id.quickInfoCenter);
			if (sightOverlayCtr != null) {
				sightOverlayCtr.setOnClickListener(null);
				sightOverlayCtr.setClickable(false);
			}
		}
		
		Utils.setViewVisibility(mContext, R.id.lowerMenu, View.GONE);
		Utils.setViewVisibility(mContext, R.id.searchButton, View.GONE);
		Utils.setViewVisibility(mContext, R.id.camera, View.GONE);
		if (hasSidebar) {
			showPreviewPanelUIElements();
			Utils.setViewVisibility(mContext, R.id.distanceButton, View.VISIBLE);
			Utils.setViewVisibility(mContext, R.id.doneButtonContainer, View.VISIBLE);
		} else {
						
			mainview.getOverlayView().hideGpsIcon();
						
			mBase.dismissChartSelectorPopup();
				
			Utils.setViewVisibility(mContext, R.id.zoomup, View.GONE);
			Utils.setViewVisibility(mContext, R.id.zoomdown, View.GONE);
			Utils.setViewVisibility(mContext, R.id.locationButton, View.GONE);
			Utils.setViewVisibility(mContext, R.id.scaleLayout, View.GONE);
			Utils.setViewVisibility(mContext, R.id.distanceButton, View.GONE);
			Utils.setViewVisibility(mContext, R.id.doneButtonContainer, View.GONE);
			Utils.setViewVisibility(mContext, R.id.chart_selector_button, View.GONE);
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// In basic mode only easyView has this listener, so the later branches, whose fields are
		// null there, are never reached. Every switch change ends with save(true).
		if (buttonView == easyView.getSwitch()) {
			onEasyViewSwitch(buttonView);
			if (mBase.getMainView().mEditRouteController!=null)  
    			mBase.getMainView().mEditRouteController.onEasyViewChange(isChecked);
		} else if (buttonView == fishingMode.getSwitch()) {
			onFishingModeSwitch(buttonView);
		} else if (buttonView == seabedAreas.getSwitch()) {
			onSeabedAreasSwitch(buttonView);
		}

		save(true);
	}

	public void onEasyViewSwitch(View view) {
		boolean isChecked = ((CheckBox) view).isChecked();
		easyViewValue = isChecked;
		Log.i ("MAPOPTIONSWORKER", "onEasyViewSwitch() easyViewValue =" +easyViewValue);
		// Easy view is shown by zooming the main view one step in, and turning it off zooms back
		// out.
		if (isChecked) {
			FlurryAgent.logEvent("MapOtions - Easy View turned ON");
			mainview.zoomUp();
		} else {
			FlurryAgent.logEvent("MapOtions - Easy View turned OFF");
			mainview.zoomDown();
		}
	}

	private void onSeabedAreasSwitch(View view) {
		boolean isChecked = ((CheckBox) view).isChecked();
		seabedAreasValue = isChecked;
		Log.i ("MAPOPTIONSWORKER", "onSeabedAreasSwitch() seabedAreasValue =" +seabedAreasValue);
	}

	private void onFishingModeSwitch(View view) {
		boolean isChecked = ((CheckBox) view).isChecked();
		fishingModeValue = isChecked;
		
		Log.i ("MAPOPTIONSWORKER", "onFishingModeSwitch() fishingModeValue =" +fishingModeValue);
		if (fishingModeValue) {
			FlurryAgent.logEvent("MapOtions - Fishing mode turned ON");
		} else {
			FlurryAgent.logEvent("MapOtions - fishing mode turned OFF");
		}
		// Reconfiguring swaps the safety slider and the range bar and reclamps the contours
		// against the new floor.
		configureRelatedSliders();
	}


	@Override
	public void onMapOptionsRangeBarChange(RangeSeekBar<?> seekbar, int minValue, int maxValue) {
		Log.i ("MAPOPTIONSWORKER", "onMapOptionsRangeBarChange()  fishingRange= " + minValue + " - " +maxValue);
		int lowValue = minValue;
		int highValue = maxValue;
		// Constraints are recomputed only when either end actually moved, which avoids rebuilding
		// the bars for repeated equal values.
		if (lowValue !=  fishingRangeLowValue || highValue != fishingRangeHighValue) {
			fishingRangeLowValue = lowValue;
			fishingRangeHighValue = highValue;
			configureRelatedSliders();
		} 
		// While the thumb is dragged only the local values change; the settings are saved and the
		// map refreshed once the drag stops.
		if (!seekbar.mIsDragging) {
			Log.i ("MAPOPTIONSWORKER", "onMapOptionsRangeBarChange() stopped dragging");
			save(true);
		}
	}

	@Override
	public void onMapOptionsSeekBarChange(SeekBar seekBar, int progress) {
		if (!disableListeners) {
			if (seekBar == safetyDepth.getSeekBar()) {
				onSafetyDepthProgressChanged(seekBar, progress);
			} else if (seekBar == shallowArea.getSeekBar()) {
				onShallowAreaProgressChanged(seekBar, progress);
			} else if (seekBar == depthContours.getSeekBar()) {
				onDepthContoursProgressChanged(seekBar, progress);
			} else if (seekBar == waterLevel.getSeekBar()) {
				onWaterLevelProgressChanged(seekBar, progress);
			}
		}
	}

	/**
	 * Only the field is updated here; the value is persisted by onMapOptionsStopTrackingTouch when
	 * the user releases the slider.
	 */
	private void onWaterLevelProgressChanged(SeekBar seekBar, int progress) {
		Log.i ("MAPOPTIONSWORKER","onWaterLevelProgressChanged() = " + progress);
		waterLevelValue = progress;
		HashMap<String, String> waterLevel = new HashMap<String, String>(1);
		waterLevel.put("Water Level", progress + " " + SettingsData.getShortDepthUnits(depthUnitValue));
		FlurryAgent.logEvent("MapOptions - Water level setted to: ", waterLevel);
	}

	private void onDepthContoursProgressChanged(SeekBar seekBar, int progress) {
		Log.i ("MAPOPTIONSWORKER","onDepthContoursProgressChanged() = " + progress);
		HashMap<String, String> depthContour = new HashMap<String, String>(1);
		depthContour.put("Depth Contour", progress + " " + SettingsData.getShortDepthUnits(depthUnitValue));
		FlurryAgent.logEvent("MapOptions - Depth countours setted to: ", depthContour);
		adjustedDepthContoursValue = validateContourValue(progress);
	}

	/**
	 * Stores ALL when the position passes the converted maximum and the raw position otherwise.
	 * The slider is then set back to the same position with listeners muted so this call does not
	 * recurse. The input is always returned unchanged, so the slider position is kept while the
	 * stored value may be the sentinel.
	 */
	private int validateContourValue(int progress) {
		if (depthContours != null) {
			int maxDepthContoursDepth = getDepthCountoursMax();
			if (progress > maxDepthContoursDepth) {
				depthContoursValue = DEPTH_CONTOURS_ALL;
			} else {
				depthContoursValue = progress;
			}
			disableListeners = true;
			depthContours.setSeekbarValue(progress, false);
			disableListeners = false;
		}
		return progress;
	}

	/**
	 * ALL maps to one step past the maximum, the position that validateContourValue maps back to
	 * ALL. With a converted maximum of 60, ALL becomes 61, and a slider at 61 is stored again as
	 * ALL.
	 */
	private int getAdjustedDepthContoursValue() {
		return depthContoursValue == DEPTH_CONTOURS_ALL ? getDepthCountoursMax()	+ 1: depthContoursValue; 
	}

	private int getDepthCountoursMax() {
		// The 2 is the source unit code, the same slot that onResetAdvancedMapOptionsClick fills
		// with defaults.depthUnits, so each limit follows the current depth unit.
		return SettingsData.doDepthConversion(DEPTH_CONTOURS_MAX, 2, depthUnitValue);
	}

	private int getWaterLevelEnd() {
		return SettingsData.doDepthConversion(WATER_LEVEL_MAX, 2, depthUnitValue);
	}

	private int getWaterLevelStart() {
		return SettingsData.doDepthConversion(WATER_LEVEL_MIN, 2, depthUnitValue);
	}

	private int getFishingDepthMax() {
		return SettingsData.doDepthConversion(FISHING_RANGE_MAX, 2, depthUnitValue);
	}

	private int getShallowAreaMax() {
		return SettingsData.doDepthConversion(SHALLOW_AREA_MAX, 2, depthUnitValue);
	}

	private void onShallowAreaProgressChanged(SeekBar seekBar, int progress) {
		Log.i ("MAPOPTIONSWORKER","onShallowAreaProgressChanged() = " + progress);
		shallowAreaValue = progress;
		// Shallow area is the floor for the other depth sliders, so every move recomputes and
		// clamps them.
		configureRelatedSliders();
	}

	public void onSafetyDepthProgressChanged(SeekBar seekBar, int progress) {
		Log.i ("MAPOPTIONSWORKER","onSafetyDepthProgressChanged() = " + progress);
		safetyDepthValue = progress;
		HashMap<String, String> safetyDepth = new HashMap<String, String>(1);
		safetyDepth.put("Water Level", progress + " " + SettingsData.getShortDepthUnits(depthUnitValue));
		FlurryAgent.logEvent("MapOptions - Safety depth setted to: ", safetyDepth);
		configureRelatedSliders();
	}

	@Override
	public void onUnitTypeChange(int oldUnitType, int newUnitType) {
		Log.i ("MAPOPTIONSWORKER","onUnitTypeChange() old: " + SettingsData.getShortDepthUnits(oldUnitType) + "  new: " + SettingsData.getShortDepthUnits(newUnitType));
		// Repeated events for the same unit are ignored. Otherwise the new unit is saved and all
		// fields are reloaded from the settings before the sliders are rebuilt with the ranges of
		// the new unit.
		if (oldUnitType != newUnitType) {
			HashMap<String, String> depthUnitSelected = new HashMap<String, String>(1);
			depthUnitSelected.put("Depth Unit Selected", SettingsData.getShortDepthUnits(depthUnitValue));
			FlurryAgent.logEvent("MapOptions - Depth unit selected: ", depthUnitSelected);
			disableListeners = true;
			depthUnitValue = newUnitType;
			save(true);
			initPreferences();
			configureRelatedSliders();
			disableListeners = false;
		}
	}

	@Override
	public void onMapOptionsStartTrackingTouch(SeekBar seekBar) {
		// do nothing
	}

	@Override
	public void onMapOptionsStopTrackingTouch(SeekBar seekBar) {
		Log.i ("MAPOPTIONSWORKER", "onMapOptionsStopTrackingTouch()");
		// Persists the slider values that the progress handlers only keep in memory.
		save(true);		
	}

	/**
	 * The order matters: values are loaded first, the overlay control and the custom components
	 * are found and bound next, and configureRelatedSliders needs those views to exist. The
	 * preview flag stays set until onPause clears it.
	 */
	protected void onResume() {
		CommonBase.setIsPreview(true);		
		initPreferences();
		initMapOverLaySetting();
		initializeCustomComponents();
		configureRelatedSliders();
		resetPreviewPanelUIElements();
	}

	protected void onPause () {
		CommonBase.setIsPreview(false);
		save(false);
	}

	/**
	 * Every touch is forwarded to mainview, so the preview can still be panned, while the gesture
	 * detector watches the same stream. A confirmed single tap asks togglePreviewPane to expand;
	 * since it is not forced, a tap on an already expanded preview does nothing. onDown returns
	 * true so the overlay keeps receiving the rest of the gesture.
	 */
	private void initPreviewTouchListeners() {
		final View tapOverlay = mBase.getTapOverlay();
		final GestureDetector gestureDetector = new GestureDetector(mContext, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e1) {
				togglePreviewPane(false, true);
				return false;
			}
			
			@Override
			public boolean onDown(MotionEvent e) {
				return true;
			}
		});
		
		View.OnTouchListener gestureListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				mainview.dispatchTouchEvent(event);
				return gestureDetector.onTouchEvent(event);
			}
		};
		
		tapOverlay.setOnTouchListener(gestureListener);
	}

	private final static long PREVIEW_PANEL_ANIM_LENGTH = 400;
	/**
	 * The options pane weight when the preview is collapsed; the preview is treated as collapsed
	 * while the scroller weight is above half of the remainder, (1 - 0.3) / 2 = 0.35.
	 */
	private final static float PREVIEW_PANEL_TARGET_WEIGHT = 0.3f;
	
	/**
	 * A weight of 0.7 is above 0.35, so the pane shrinks to 0 and the preview takes the screen. A
	 * weight of 0 is not, so the pane returns to 0.7 only when forced. The back button and preview
	 * controls then follow the new state.
	 */
	public void togglePreviewPane(boolean forced, boolean animate) {
		final ViewGroup scroller = (ViewGroup) mContext.findViewById(R.id.mapoptions_scroller);
		final float startWeight = ((LinearLayout.LayoutParams) scroller.getLayoutParams()).weight;
		final boolean expand = startWeight > (1.0f - PREVIEW_PANEL_TARGET_WEIGHT) / 2.0f;

		if (expand || forced) {

			float targWeight;
			if (expand) {
				targWeight = 0.0f;
			} else {
				targWeight = 1.0f - PREVIEW_PANEL_TARGET_WEIGHT;
			}

			if (animate) {
				final float targetWeight = targWeight;
				Animation animation = new Animation() {
					@Override
					protected void applyTransformation(float interpolatedTime, Transformation t) {
						((LinearLayout.LayoutParams) scroller.getLayoutParams()).weight = startWeight + (targetWeight - startWeight) * interpolatedTime;
						scroller.requestLayout();
					}

					@Override
					public boolean willChangeBounds() {
						return true;
					}
				};
				animation.setDuration(PREVIEW_PANEL_ANIM_LENGTH);
				animation.setFillAfter(true);
				// Posted to the main view so it lays out again once the pane starts resizing, and
				// it receives an up event after the forwarded touches.
				mainview.post(new Runnable() {
					@Override
					public void run() {
						mainview.requestLayout();
						// Fake an "up" action on the mainview.
						long now = SystemClock.uptimeMillis();
						MotionEvent nme = MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 0, 0, 0);
						mainview.dispatchTouchEvent(nme);
						nme.recycle();
					}
				});
				scroller.startAnimation(animation);
			} else {
				((LinearLayout.LayoutParams) scroller.getLayoutParams()).weight = targWeight;
				scroller.requestLayout();
			}

			if (expand) {
				FlurryAgent.logEvent("MapOptions - Map preview opened");
				showPreviewPanelUIElements();
				setBackButton(BACKTOMAPOPTIONS);
			} else {
				FlurryAgent.logEvent("MapOptions - Map preview closed");
				resetPreviewPanelUIElements();
				setBackButton(BACKTOMAP);
			}
			previewPaneExpanded = expand;
		}
	}

	@Override
	public void onDialogValueChange(SeekBar seekBar, int value) {
		Log.i ("MAPOPTIONSWORKER","onDialogValueChange()");
		// The dialog value has already been applied to the slider, so the handler reclamps the
		// related sliders and saves.
		configureRelatedSliders();
		save(true);
	}

	@Override
	public void onRangeDialogValueChange(RangeSeekBar<Integer> mRangeBar, int minValue, int maxValue) {
		Log.i ("MAPOPTIONSWORKER","onRangeDialogValueChange()");
		// Both ends are replaced before configureRelatedSliders, which raises them to the shallow
		// area floor and keeps high at least equal to low.
		fishingRangeLowValue = minValue;
		fishingRangeHighValue = maxValue;
		configureRelatedSliders();
		save(true);
	}

	public void onTryAdvancedMapOptionsClick(View view) {
		FlurryAgent.logEvent("TRIAL_Try", ImmutableMap.of("Product name", "MO"));
		
		BackedupCountersManager bcm = BackedupCountersManager.getInstance();
		long now = System.currentTimeMillis();
		// Records the trial start with the current time, then restarts MapOptionsActivity so
		// onPreCreate reads the active trial and picks an advanced layout.
		bcm.backupTrialCounter(0, now, 0L, true, 0, InAppProductsManager.getMapOptionStoreID());
		
		final Intent amo = new Intent(mContext, MapOptionsActivity.class);
		mContext.startActivity(amo);
		mContext.finish();
	}
	
	public void onGetUnlimitedMapOptionsClick(View view) {
		Log.i ("MAPOPTIONSWORKER","onGetAdvancedMapOptionsClick()");
		
		String trialStatus = "Not Started";
		int daysRemaining = BackedupCountersManager.MAX_TRIAL_UNITS;
		BackedupCounter amoCounter = BackedupCountersManager.getInstance().getBackedupTrialCounter(0);
		
		// Reports Not Started with the full count when no trial ran, Completed with 0 when the
		// counter reports ismEnabled without an active trial, and otherwise In Progress with
		// MAX_TRIAL_UNITS minus the counter.
		if (!isTrialEnabled) {
			if (amoCounter.ismEnabled()) {
				trialStatus = "Completed";
				daysRemaining = 0;
			}
		} else {
			trialStatus = "In Progress";
			daysRemaining = daysRemaining - amoCounter.getmCounter(); 
		}
		
		FlurryAgent.logEvent(FlurryStrings.FLURRY_AMO_GET, ImmutableMap.of("Trial status", trialStatus, "No. days remaining", "" + daysRemaining));

		if (BrinotorApplication.getConnectionManager().isActiveNetworkConnected()) {
			Intent intent = new Intent(mContext, ProductDetailsActivity.class);
			intent.putExtra("TYPE", "UPGRADE");
			intent.putExtra("STORE_ID", InAppProductsManager.getMapOptionStoreID());
			// The result returns to the host activity under request code 1020.
			mContext.startActivityForResult(intent, 1020);
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
			builder.setMessage(mContext.getString(R.string.snowreportsnetworkerrormessage));
			builder.setNegativeButton(mContext.getString(R.string.close), null);
			AlertDialog dialog = builder.create();
			// The offline message is shown only while the activity is not finishing.
			if (!mContext.isFinishing())
				dialog.show();
		}
	}
 
	/**
	 * Defaults are built in their own depth unit, so each depth is converted into the current
	 * depthUnitValue; depthContours is copied without conversion. setChecked fires
	 * onCheckedChanged only when the state changes, and that handler may already reconfigure and
	 * save before the explicit calls below.
	 */
	public void onResetAdvancedMapOptionsClick(View view) {
		FlurryAgent.logEvent("AMO_ResetAllDefaults");
		SettingsData defaults = SettingsData.buildDefault(mContext);
		fishingModeValue = defaults.fishingMode;
		seabedAreasValue = defaults.seabedAreas;
		safetyDepthValue = SettingsData.doDepthConversion(defaults.safetyDepthsV2, defaults.depthUnits, depthUnitValue);
		shallowAreaValue = SettingsData.doDepthConversion(defaults.shallowArea, defaults.depthUnits, depthUnitValue);
		depthContoursValue = defaults.depthContours;
		waterLevelValue = SettingsData.doDepthConversion(defaults.waterLevel, defaults.depthUnits, depthUnitValue);
		fishingRangeLowValue = SettingsData.doDepthConversion(defaults.fishingRangeLow, defaults.depthUnits, depthUnitValue);
		fishingRangeHighValue = SettingsData.doDepthConversion(defaults.fishingRangeHigh, defaults.depthUnits, depthUnitValue);
		adjustedDepthContoursValue = getAdjustedDepthContoursValue();

		fishingMode.getSwitch().setChecked(fishingModeValue);
		seabedAreas.getSwitch().setChecked(seabedAreasValue);
		
		configureRelatedSliders();
		
		// The slider is moved to the stored contour value after the sliders are rebuilt, so the
		// reset value is not clamped away by an earlier setup.
		depthContours.setSeekbarValue(depthContoursValue, true);
		save(true);
	}
}
