/*
 * Keeps the app's user settings and reads and writes them as a serialized Hashtable in
 * SettingsData.ser under the app path. getInstance returns one shared object: it loads the file if
 * one exists, and otherwise builds defaults and saves them. Depth settings are held in memory in
 * the current depth unit and stored in feet. doLoad converts them back into the loaded unit, and
 * setUnitType rescales them when the unit changes. cachedDepthUnits records which unit the stored
 * values are in, so load, unit change and save all depend on it.
 */
package it.brinotor.settings;

import android.content.Context;
import android.util.Log;

import it.brinotor.ApplicationCommonPaths;
import it.brinotor.BrinotorApplication;
import it.brinotor.map.MapType;
import it.brinotor.mapoptions.MapOptionsWorker.MapOverlay;
import it.brinotor.nativelib.NavManager;
import it.brinotor.resources.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Hashtable;

public class SettingsData {
	
	private static final String TAG = SettingsData.class.getSimpleName();
	
	/**
	 * Unit codes are compared against depthUnits, distanceUnits and fuelUnits, and they drive the
	 * label methods and depth conversion.
	 */
	public static final int DiUunitKM 		= 1;
	public static final int DiUunitNM 		= 2;
	public static final int DIUunitMI 		= 3;
	public static final int FUunitLiters 	= 1;
	public static final int FUunitGallons 	= 2;
	public static final int DUunitMeters 	= 1;
	public static final int DUunitFeet 		= 2;
	public static final int DUunitFathoms 	= 3; 
	public static final int DUunitDefault 	= DUunitFeet;
	
	/**
	 * Factors used by doDepthConversion, which routes every depth through feet.
	 */
	public static final double MeterToFeet = 3;
	public static final double FathomToFeet = 6;
	
	/**
	 * Sentinel meaning every depth contour is shown; doDepthConversion returns 255 unchanged in
	 * every unit, so it never gets scaled.
	 */
	public static final int DEPTH_CONTOURS_ALL = 255;
	
	public Context c;
	
	public String appName;
	
	/**
	 * Set to true only at the end of a doLoad that finishes without an exception; getInstance uses
	 * it to decide whether to fall back to defaults.
	 */
	public boolean readed;
	
	public boolean easyView;
	public boolean fishingMode;
	public boolean seabedAreas;
	
	/**
	 * These five depth values and safetyDepthsV2 are all in depthUnits while in memory and are
	 * converted to feet by doSave.
	 */
	public int shallowArea; // In unità di profondita' definite
	public int depthContours; // In unità di profondita' definite
	public int waterLevel; // In unità di profondita' definite
	public int fishingRangeLow; // In unità di profondita' definite
	public int fishingRangeHigh; // In unità di profondita' definite
	/**
	 * The unit the depth fields are currently expressed in; -1 means unknown, so the first
	 * setUnitType call adopts its argument without converting.
	 */
	private int cachedDepthUnits = -1;
	public int depthUnits; // 1 = mt 2= feet 3 = fat
	public int safetyDepthsV2;

	public int distanceUnits;
	public int fuelUnits;
	
	public int cruisingSpeed;
	/**
	 * Fractional parts kept as separate ints next to the whole-number fields above.
	 */
	public int cruisingSpeedDecimal;
	public int fuelConsumption; 
	public int fuelConsumptionDecimal;

	
	public String twitterUser;
	public String twitterPwd;
	public boolean windForecast;
	public boolean singleApp;
	public int searchLastTab;
	public MapOverlay mapOverlayV2;
	public MapType selectedMap;
	
	public SettingsData(int depthUnits, int safetyDepth, int distanceUnits, int fuelUnits, int cruisingSpeedBefPoint, int fuelConsBefPoint, int cruisingSpeedDecimal, int fuelConsDecimal, String appName, String twitterUser, String twitterPwd, 
			boolean windForecast, boolean google, int mapSetOverlay, int searchLastTab, boolean singleApp, MapType selectedMap){
		
		// Builds settings from explicit values. The display flags and depth areas get fixed
		// starting values (depthContours 255 means all), and the overlay is derived from the
		// legacy flag and code pair. cachedDepthUnits is left at -1.
		this.appName = appName;
		
		this.readed = false;
		
		this.easyView = false;
		this.fishingMode = false;
		this.seabedAreas = false;
				
		this.shallowArea = 0;
		this.depthContours = 255;
		this.waterLevel = 0;
		this.fishingRangeLow = 0;
		this.fishingRangeHigh = 0;
		
		this.depthUnits = depthUnits;
		this.safetyDepthsV2 = safetyDepth;
		
		this.distanceUnits = distanceUnits;
		this.fuelUnits = fuelUnits;
		
		this.cruisingSpeed = cruisingSpeedBefPoint;
		this.cruisingSpeedDecimal = cruisingSpeedDecimal;
		this.fuelConsumption = fuelConsBefPoint;
		this.fuelConsumptionDecimal = fuelConsDecimal;
		
		this.twitterUser=twitterUser;
		this.twitterPwd=twitterPwd;
		this.windForecast=windForecast;
		this.singleApp=singleApp;
		this.searchLastTab=searchLastTab;

		this.mapOverlayV2 = MapOverlay.convertFromV1(google, mapSetOverlay);
		this.selectedMap = selectedMap;

	}
	
	/**
	 * Loads from the settings file at once; if loading fails, readed stays false and the fields
	 * that were not loaded keep Java defaults.
	 */
	public SettingsData(String applicationName) {
		this.appName = applicationName;
		this.readed = false;
		doLoad();
	}
	
	/**
	 * Chooses unit defaults by package name. Two specific package names keep feet, gallons and a
	 * safety depth of 18, and every other package gets meters, liters and 5. Distance is nautical
	 * miles in both cases.
	 */
	public static SettingsData buildDefault(Context context) {
		final String usaPackageName = "it.brinotor.singleAppUsaHD";
		final String usaCanadaPackageName = "it.brinotor.singleAppUsaCanadaHD";
		String packageName = context.getPackageName();
		int distanceUnit = DiUunitNM;
		int depthUnit = DUunitFeet;
		int safetyDepth = 18;
		int fuelUnit = FUunitGallons;
		
		if(!(packageName.equals( usaPackageName ) || packageName.equals( usaCanadaPackageName ))) {
			depthUnit = DUunitMeters;
			safetyDepth = 5;
			fuelUnit = FUunitLiters;
		}
		
		return new SettingsData(depthUnit, safetyDepth, distanceUnit, fuelUnit, 1, 1, 0, 0, "Marine_EuropeHD", "", "",false,false,-1,0,false, MapType.NAV);
	}

	private static SettingsData instance = null;
	/**
	 * Lazy singleton. A null context before the first build returns null. If the file exists but
	 * cannot be read, defaults are used in memory without being saved. If no file exists, defaults
	 * are built and written at once.
	 */
	public static SettingsData getInstance(Context context) {
		if (instance != null) {
			return instance;
		}
		if (context == null) {
			return instance;
		}
		if(settingsCreated("Marine_EuropeHD")) {
			instance = new SettingsData("Marine_EuropeHD");
			if (!instance.stateReaded()) {
				instance = buildDefault(context);
			}
		} else {
			instance = buildDefault(context);
			instance.doSave();
		}
		return instance;
	}

	public void setContext(Context c){
		this.c = c;
	}
	
	/**
	 * Returns an empty string for any unit code other than liters or gallons; the same applies to
	 * the other label methods here.
	 */
	public String getFuelPerHourUnits() {
		String response = "";
		switch (this.fuelUnits) {
		case FUunitLiters:
			response =  "L/h";
			break;
		case FUunitGallons:
			response = "G/h";
			break;
		default:
			break;
		}
		return response;
	}
	
	public String getDistanceUnits() {
		String response = "";
		switch (this.distanceUnits) {
			case DiUunitKM:
				response = "km";
				break;
			case DiUunitNM:
				response = "NM";
				break;
			case DIUunitMI:
				response = "mi";	
				break;
			default:
				break;
		}
		return response;
	}

	public String getDepthUnits() {
		String response = "";
		switch (this.depthUnits) {
			case DUunitMeters:
				response = "Meters";
				break;
	
			case DUunitFeet:
				response = "Feets";
				break;
	
			case DUunitFathoms:
				response = "Fathoms";
			default:
				break;
		}
		return response;
	} 
	
	
	
	/**
	 * Localized fuel unit name taken from the application context's string resources.
	 */
	public static String getFuelUnits(int fuelUnits) {
		String response = "";
		switch (fuelUnits) {
			case FUunitLiters:
				response = BrinotorApplication.getAppContext().getString(R.string.liter);
				break;
			case FUunitGallons:
				response =  BrinotorApplication.getAppContext().getString(R.string.gallons);
				break;
			default:
				break;
		}
		return response;
	}
	
	public String getShortDepthUnits() {
		return getShortDepthUnits(depthUnits);
	}
	
	public static String getShortDepthUnits(int depthUnits) {
		String response = "";
		switch (depthUnits) {
		case DUunitMeters:
			response = "m";	
			break;
		case DUunitFeet:
			response = "ft";	
			break;
		case DUunitFathoms:
			response = "fa";
			break;
		default:
			break;
		}
		return response;
	}
	 
	/**
	 * Speed label follows distanceUnits, for example nautical miles give "kts".
	 */
	public String getSpeedUnits() {
		String response = "";
		switch (this.distanceUnits) {
			case DiUunitKM:
				response = "km/h";
				break;
			case DiUunitNM:
				response = "kts";
				break;
			case DIUunitMI:
				response = "mph";
				break;
			default:
				break;
		}
		return response;
	}
	
	/**
	 * Checks for the same file that doLoad reads and doSave writes.
	 */
	public static boolean settingsCreated(String name) {
		File f = new File(ApplicationCommonPaths.appPath, "SettingsData.ser");
		return f.exists();
	}
	
	public boolean stateReaded() {
		return readed;
	}
	
	/**
	 * Copies a stored value into the public field of the same name through reflection. It returns
	 * false when the key is absent or when the set throws, for example when no public field has
	 * that name or the value's type doesn't match. Private fields such as cachedDepthUnits can't
	 * be set this way.
	 */
	private boolean loadItem(Hashtable<String, Object> values, String name) {
		try {
			if (values.containsKey(name)) {
				Object val = values.get(name);
				this.getClass().getField(name).set(this, val);
				return true;
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Restores fields from the stored Hashtable.
	 */
	private void doLoad() {
		File f = null;
		try {
			f = new File(ApplicationCommonPaths.appPath, "SettingsData.ser");
			FileInputStream fileIn = new FileInputStream(f);
			ObjectInputStream in = new ObjectInputStream(fileIn);
			@SuppressWarnings("unchecked")
			Hashtable<String, Object> values = (Hashtable<String, Object>) in.readObject();
			in.close();
			fileIn.close();

			loadItem(values, "easyView");
			loadItem(values, "fishingMode");
			loadItem(values, "seabedAreas");
			// depthUnits must be loaded and validated before any depth field, because each stored
			// depth is converted from feet into this unit. Unknown codes fall back to feet.
			if (loadItem(values, "depthUnits")) {
				depthUnits = ((depthUnits == DUunitFathoms) || (depthUnits == DUunitMeters) || (depthUnits == DUunitFeet)) ? depthUnits : DUunitDefault;
			}
			// Stored value is in feet, so a stored 15 becomes 5 when the unit is meters.
			if (loadItem(values, "safetyDepthsV2")) {
				safetyDepthsV2 = convertToUnitFromStorageInFeet(safetyDepthsV2, depthUnits);
			} else {
				// Fallback for files without safetyDepthsV2: "safetyDepths" is an index into the
				// nav manager's safety-depth array for the current unit. Any failure there sets
				// the depth to 0.
				if (values.containsKey("safetyDepths")) {
					try {
						NavManager mgr = BrinotorApplication.getAppConfig().getNavManager();
						float[] depths = mgr.getSafetyDepthArrayWithDepthUnit(depthUnits);
						this.safetyDepthsV2 = (int)depths[(Integer)values.get("safetyDepths")];
					} catch (Exception e) {
						this.safetyDepthsV2 = 0;
					}
				}
			}
			if (loadItem(values, "shallowArea")) {
				shallowArea = convertToUnitFromStorageInFeet(shallowArea, depthUnits);
			}
			if (loadItem(values, "depthContours")) {
				depthContours = convertToUnitFromStorageInFeet(depthContours, depthUnits);
			}
			else {
				// Files without this key show all contours.
				depthContours = DEPTH_CONTOURS_ALL;
			}
			
			if (loadItem(values, "waterLevel")) {
				waterLevel = convertToUnitFromStorageInFeet(waterLevel, depthUnits);
			}
			if (loadItem(values, "fishingRangeLow")) {
				fishingRangeLow = convertToUnitFromStorageInFeet(fishingRangeLow, depthUnits);
			}
			if (loadItem(values, "fishingRangeHigh")) {
				fishingRangeHigh = convertToUnitFromStorageInFeet(fishingRangeHigh, depthUnits);
			}
			if(loadItem(values, "distanceUnits")) {
				// A stored 0 is not a valid distance unit code and is replaced by nautical miles.
				distanceUnits = distanceUnits == 0 ? DiUunitNM : distanceUnits;
			}
			loadItem(values, "fuelUnits");
			loadItem(values, "cruisingSpeed");
			loadItem(values, "fuelConsumption");
			loadItem(values, "cruisingSpeedDecimal");
			loadItem(values, "fuelConsumptionDecimal");
			loadItem(values, "twitterPwd");
			loadItem(values, "twitterUser");

			boolean done = false;
			loadItem(values, "googleMaps");


			// Overlay is stored as an enum ordinal, and out-of-range ordinals are ignored. Without
			// it, the legacy flag and overlay-code pair is converted instead; if neither is
			// usable, the overlay is NONE.
			done = values.containsKey("mapOverlayV2");
			if (done) {
				int ordinal = (Integer)values.get("mapOverlayV2");
				if (ordinal>=0 && ordinal<MapOverlay.values().length) {
					mapOverlayV2 = MapOverlay.values()[ordinal];
				}
			} else {
				try {
					if (values.containsKey("googleMapsOverlay") && values.containsKey("googleMaps")) {
						boolean google = (Boolean)values.get("googleMaps");
						int v1 = (Integer)values.get("googleMapsOverlay");
						mapOverlayV2 = MapOverlay.convertFromV1(google, v1);
						done = true;
					} else {
						done = false;
					}
				} catch (Exception e) {
					done = false;
				}
			}
			if (!done) {
				mapOverlayV2 = MapOverlay.NONE;
			}

			loadItem(values, "windForecast");
			loadItem(values, "singleApp");

			// Files without these keys default to tab 1 and the NAV map.
			if(!loadItem(values, "searchLastTab")) {
				searchLastTab = 1;
			}

			if(!loadItem(values, "selectedMap")) {
				selectedMap = MapType.NAV;
			}

			this.readed = true;
			// Records that the depth fields are now in the loaded unit, so a later setUnitType or
			// doSave can tell whether depthUnits has changed since.
			cachedDepthUnits = depthUnits;
		} catch (ClassNotFoundException c) {
			c.printStackTrace();
			return;
		} catch (FileNotFoundException e) {
			Log.w(TAG, "SettingsData.ser not found: " + e.getMessage());
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		} catch (NullPointerException npe) {
			npe.printStackTrace();
			return;
		} catch (ArrayIndexOutOfBoundsException aiobe) {
			aiobe.printStackTrace();
			if (f != null) {
				f.delete();
			}
			return;
		}
	}
	
	/**
	 * Writes every setting into a Hashtable and serializes it, replacing any existing file. I/O
	 * errors are printed and not rethrown.
	 */
	public void doSave() {
		Hashtable<String, Object> values = new Hashtable<>();
		
		// Written with 0 next to safetyDepthsV2; doLoad reads this key only when safetyDepthsV2 is
		// missing.
		values.put("safetyDepths", 0);
		values.put("easyView", easyView);
		values.put("fishingMode", fishingMode);
		values.put("seabedAreas", seabedAreas);
		values.put("depthUnits", depthUnits);
		// Overwrites the previous entry. setUnitType first rescales the depth fields if depthUnits
		// differs from cachedDepthUnits, so it must run before the depths below are converted.
		// Example: loaded in meters with safety depth 5, and depthUnits then set to feet, gives
		// 15, which is stored as 15.
		values.put("depthUnits", setUnitType(depthUnits));
		//SAVING ALL VALUES IN FEETS...
		values.put("safetyDepthsV2", convertDepthToFeetForStorage(safetyDepthsV2, depthUnits));
		values.put("shallowArea", 	 convertDepthToFeetForStorage(shallowArea	 , depthUnits));
		values.put("depthContours",  convertDepthToFeetForStorage(depthContours	 , depthUnits));
		values.put("waterLevel",	 convertDepthToFeetForStorage(waterLevel	 , depthUnits));
		values.put("fishingRangeLow",  convertDepthToFeetForStorage(fishingRangeLow	 , depthUnits));
		values.put("fishingRangeHigh", convertDepthToFeetForStorage(fishingRangeHigh , depthUnits));
		
		values.put("distanceUnits", distanceUnits);
		values.put("fuelUnits", fuelUnits);
		values.put("cruisingSpeed", cruisingSpeed);
		values.put("fuelConsumption", fuelConsumption);
		
		values.put("cruisingSpeedDecimal", cruisingSpeedDecimal);
		values.put("fuelConsumptionDecimal", fuelConsumptionDecimal);
		
		// Hashtable rejects null values with a NullPointerException, so a null user or password
		// stores both as empty strings.
		try{
		values.put("twitterUser", twitterUser);
		values.put("twitterPwd", twitterPwd);
		}catch(NullPointerException nPE){
			values.put("twitterUser", "");
			values.put("twitterPwd", "");
		}
		
		// Overlay is saved only for a non-null map that is not in S57 mode; otherwise the key is
		// absent and doLoad falls back. A null overlay is reset to NONE before saving.
		if(selectedMap != null && !selectedMap.isS57Mode()) {
			try{
				values.put("mapOverlayV2", mapOverlayV2.ordinal());
			}catch(NullPointerException nPE){
				MapOverlay tmpMapOverlay = MapOverlay.NONE;
				mapOverlayV2 = tmpMapOverlay;
				values.put("mapOverlayV2", mapOverlayV2.ordinal());
			}
		}
		
		values.put("windForecast", windForecast);
		values.put("singleApp", singleApp);
		values.put("searchLastTab", searchLastTab);
		if(selectedMap != null) {
			values.put("selectedMap", selectedMap);
		}
		
		try {
			File f = new File(ApplicationCommonPaths.appPath, "SettingsData.ser");

			if(f.exists()){
				f.delete();
			}
			
			f.createNewFile();
			FileOutputStream fileOut = new FileOutputStream(f);
			ObjectOutputStream out = new ObjectOutputStream(fileOut);
			out.writeObject(values);
			out.close();
			fileOut.close();
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}
	} 
	
	/**
	 * Converts by scaling into feet and then out to the target unit, truncating toward zero. For
	 * example, 5 meters becomes 15 feet, and 7 feet becomes meters as 7 × (1/3) ≈ 2.33, which
	 * gives 2. Equal units, 0 and the 255 all-contours sentinel are returned as they are. Unknown
	 * unit codes are treated as feet.
	 */
	public static int doDepthConversion(int depth, int fromUnit, int toUnit) {
		if(fromUnit == toUnit || depth == 0 || depth == 255) {
			return depth;
		}
		double inFeet = depth;
		switch(fromUnit) {
			case DUunitFathoms:
				inFeet *= FathomToFeet;
				break;
			case DUunitMeters:
				inFeet *= MeterToFeet;
				break;
			default:
				//inFeets stays the same
				break;
		}
		double result = inFeet;
		switch(toUnit) {
			case DUunitFathoms:
				result *= 1/FathomToFeet;
				break;
			case DUunitMeters:
				result *= 1/MeterToFeet;
				break;
			default:
				break;
		}
		return (int)result;
	}
	
	
	private static int convertDepthToFeetForStorage(int depth, int fromUnit) {
		int result = doDepthConversion(depth, fromUnit, SettingsData.DUunitFeet);
		return result;
	}
	
	private int convertToUnitFromStorageInFeet(int depth, int toUnit) {
		int result = doDepthConversion(depth, SettingsData.DUunitFeet, toUnit);
		return result;
	}
	
	/**
	 * Returns 10 for fathoms, 20 for meters, and 60 for feet or any other code.
	 */
	public static int getMaxDepthByUnit(int unit) {
		int result = 0;
		switch (unit) {
		case DUunitFathoms:
			result = 10;
			break;

		case DUunitMeters:
			result = 20;
			break;
			
		default:
			result = 30 * 2;
			break;
		}
		return result;
	}
	
	/**
	 * Sets the depth unit and, when it differs from the unit the fields are currently in, converts
	 * all six depth fields with doDepthConversion. Calling it again with the same unit changes
	 * nothing. It returns the new unit, which doSave stores.
	 */
	public int setUnitType(int depthUnits) {
		int oldUnit = cachedDepthUnits == -1 ? depthUnits : cachedDepthUnits;
		Log.i(TAG, "onUnitTypeChange() old:" + oldUnit + " new: " + depthUnits);
		if (oldUnit != depthUnits) {
			int oldSafetyDepth, oldShallowArea, oldDepthContours, oldWaterLevel, oldFishingRangeLow, oldFishingRangeHigh;
			int newSafetyDepth, newShallowArea, newDepthContours, newWaterLevel, newFishingRangeLow, newFishingRangeHigh;
			oldSafetyDepth = this.safetyDepthsV2;
			oldShallowArea = this.shallowArea;
			oldDepthContours = this.depthContours;
			oldWaterLevel = this.waterLevel;
			oldFishingRangeLow = this.fishingRangeLow;
			oldFishingRangeHigh = this.fishingRangeHigh;
			
			newSafetyDepth = doDepthConversion(oldSafetyDepth, oldUnit, depthUnits);
			newShallowArea = doDepthConversion(oldShallowArea, oldUnit, depthUnits);
			newDepthContours = doDepthConversion(oldDepthContours, oldUnit, depthUnits);
			newWaterLevel = doDepthConversion(oldWaterLevel, oldUnit, depthUnits);
			newFishingRangeLow = doDepthConversion(oldFishingRangeLow, oldUnit, depthUnits);
			newFishingRangeHigh = doDepthConversion(oldFishingRangeHigh, oldUnit, depthUnits);;
			
			Log.i(TAG, "SafetyDepth From: " + oldSafetyDepth + " to: " + newSafetyDepth);
			Log.i(TAG, "ShallowArea From: " + oldShallowArea + " to: " + newShallowArea);
			Log.i(TAG, "DepthContours From: " + oldDepthContours + " to: " + newDepthContours);
			Log.i(TAG, "WaterLevel From: " + oldWaterLevel + " to: " + newWaterLevel);
			Log.i(TAG, "FishingRange From: " + oldFishingRangeLow + " - " + oldFishingRangeHigh + " to: " + newFishingRangeLow + " - " + newFishingRangeHigh);
			
			this.depthUnits = depthUnits;
			this.safetyDepthsV2  = newSafetyDepth;
			this.shallowArea = newShallowArea;
			this.depthContours = newDepthContours;
			this.waterLevel = newWaterLevel;
			this.fishingRangeLow = newFishingRangeLow;
			this.fishingRangeHigh = newFishingRangeHigh;
		}

		cachedDepthUnits = depthUnits;
		return depthUnits;
	}
}
