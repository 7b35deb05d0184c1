/*
 * Persists which route value each slot of the navigation console shows. It also exposes the
 * distance and speed units from the shared settings object. Each slot is a DATA_POSITION whose
 * toString() is the preferences key, and the stored string is parsed back with
 * ROUTE_DATA_TYPE.valueOf, falling back to a per-slot default. Inner manager objects split the
 * slots into three groups: the middle box, the three waypoint slots and the three end-of-route
 * slots. Each manager reads and writes through the outer instance's preferences and reports saved
 * changes to a NavigationDataDialogsListener, and loadConsolePreferences gathers all seven slots
 * through those same managers.
 */
package it.brinotor.enm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import it.brinotor.enm.ENMDefines.ROUTE_DATA_TYPE;
import it.brinotor.enm.RouteNavigationConsoleView.DATA_POSITION;
import it.brinotor.enm.dialogs.GPSToPointBaseDialog;
import it.brinotor.map.RouteNavigationData;
import it.brinotor.resources.R;
import it.brinotor.settings.SettingsData;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NavigationDataStorage {
    private static final String TAG = "NavigationDataStorage";

    /**
     * Default preferences of the app, shared by every manager built from this instance; every slot
     * choice is read and written here.
     */
    private final SharedPreferences  sharedPrefs;
    /**
     * Settings singleton that holds the distance units and supplies the speed unit label.
     */
    private final SettingsData settings;

    public NavigationDataStorage(Context context) {
        this.sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.settings = SettingsData.getInstance(null);
    }

    /**
     * Sets the distance unit on the settings object and then calls doSave on it, so this change
     * goes through that object rather than through sharedPrefs.
     */
    public void updateDistanceUnits(int distanceFormat) {
        this.settings.distanceUnits = distanceFormat;
        this.settings.doSave();
    }

    public int getDistanceUnits() {
        return this.settings.distanceUnits;
    }

    public String getSpeedUnits() {
        return this.settings.getSpeedUnits();
    }

    /**
     * Builds a map with all seven console slots: the middle box from a speed manager, then the
     * three waypoint slots and the three end slots from fresh waypoint and endpoint managers.
     * Slots without a stored or readable value get each manager's default, so every key is always
     * present.
     */
    public Map<DATA_POSITION, ROUTE_DATA_TYPE> loadConsolePreferences() {
        // EnumMap keeps entries in DATA_POSITION declaration order, whatever the put order below.
        Map<DATA_POSITION, ROUTE_DATA_TYPE> mDataMap = new EnumMap<DATA_POSITION, ROUTE_DATA_TYPE>(DATA_POSITION.class);
        mDataMap.put(DATA_POSITION.MIDDLE_BOX, buildSpeedMgr().loadMiddleBox());

        SettingsDialogManager mgr = buildToPointMgr(false);
        mDataMap.put(DATA_POSITION.GPS_TO_POINT_TOP_LEFT, mgr.loadTopPosition());
        mDataMap.put(DATA_POSITION.GPS_TO_POINT_BOTTOM_LEFT, mgr.loadBottomLeftPosition());
        mDataMap.put(DATA_POSITION.GPS_TO_POINT_BOTTOM_RIGHT, mgr.loadBottomRightPosition());

        mgr = buildToPointMgr(true);
        mDataMap.put(DATA_POSITION.GPS_TO_END_TOP_RIGHT, mgr.loadTopPosition());
        mDataMap.put(DATA_POSITION.GPS_TO_END_BOTTOM_LEFT, mgr.loadBottomLeftPosition());
        mDataMap.put(DATA_POSITION.GPS_TO_END_BOTTOM_RIGHT, mgr.loadBottomRightPosition());

        return mDataMap;
    }

    /**
     * Reads the string stored under the slot's toString() key and turns it back into a
     * ROUTE_DATA_TYPE. A missing key yields defaultDataType. So does a saved string that matches
     * no ROUTE_DATA_TYPE constant: valueOf throws IllegalArgumentException, which is logged as a
     * warning and swallowed.
     */
    private ROUTE_DATA_TYPE loadDataTypeFromPrefs(DATA_POSITION dataPosition, ROUTE_DATA_TYPE defaultDataType) {
        ROUTE_DATA_TYPE dataType = defaultDataType;

        String prefsDataTypeStr = this.sharedPrefs.getString(dataPosition.toString(), null);
        if (prefsDataTypeStr != null) {
            try {
                dataType = ROUTE_DATA_TYPE.valueOf(prefsDataTypeStr);
            }
            catch (IllegalArgumentException e) {
                Log.w(TAG, "Unknown data type '" + prefsDataTypeStr + "' for position " +
                        dataPosition);
            }
        }

        return dataType;
    }

    /**
     * Non-static inner class, so every manager is tied to the NavigationDataStorage that built it
     * and uses its sharedPrefs and loadDataTypeFromPrefs. The subclasses differ in which three
     * slots they own and in their defaults. They also differ in which dialog rows they show and in
     * whether distance and time are taken to the waypoint or to the route end.
     */
    public abstract class SettingsDialogManager {
        public abstract ROUTE_DATA_TYPE loadTopPosition();
        public abstract ROUTE_DATA_TYPE loadBottomLeftPosition();
        public abstract ROUTE_DATA_TYPE loadBottomRightPosition();

        /**
         * Implementations stage the writes in the given editor without committing, and return the
         * slot-to-type map that was staged.
         */
        public abstract HashMap<DATA_POSITION, ROUTE_DATA_TYPE> storeSettings(ROUTE_DATA_TYPE[] dataToSaveInArray, Editor edit);
        public abstract void initDialog(GPSToPointBaseDialog view);
        public abstract boolean isToTheEnd();

        /**
         * Turns the chosen set into an array, lets the subclass stage the slot writes, commits
         * them, and then notifies the listener, so a listener that reloads from preferences sees
         * the new values. Slot order follows the set's own iteration order. The set must hold at
         * least one element, because storeSettings reads index 0.
         */
        public void saveValues(Set<ROUTE_DATA_TYPE> dataToSave, NavigationDataDialogsListener navDataDialogsListener) {
            ROUTE_DATA_TYPE[] dataToSaveInArray = dataToSave.toArray( new ROUTE_DATA_TYPE[dataToSave.size()]);
            Editor edit = sharedPrefs.edit();
            HashMap<DATA_POSITION, ROUTE_DATA_TYPE> dataMap = storeSettings(dataToSaveInArray, edit);
            // commit() writes synchronously on the calling thread.
            edit.commit();
            // A null listener only skips notification; the values are still saved.
            if (navDataDialogsListener!=null)
                navDataDialogsListener.onConfigurationChanged(dataMap);
        }

        public abstract Float getDistance(RouteNavigationData dataValues);

        public abstract Float getTime(RouteNavigationData dataValues);

        /**
         * Gives dialog code access to the owning storage, for example for the unit getters.
         */
        public NavigationDataStorage getStorage() {
            return NavigationDataStorage.this;
        }
    }

    /**
     * true gives the end-of-route manager, false the waypoint manager; a new object each call,
     * holding no state of its own.
     */
    public SettingsDialogManager buildToPointMgr(boolean forEnd) {
        return forEnd? new EndpointMgr(): new WaypointMgr();
    }

    private class EndpointMgr extends SettingsDialogManager {
        @Override
        public boolean isToTheEnd() {
            return true;
        }

        @Override
        public ROUTE_DATA_TYPE loadTopPosition() {
            // Top slot defaults to the remaining route length to the end; the two bottom slots
            // default to ROUTE_DONT_SHOW.
            return loadDataTypeFromPrefs(DATA_POSITION.GPS_TO_END_TOP_RIGHT, ROUTE_DATA_TYPE.ROUTE_LGTH_TO_END);
        }

        @Override
        public ROUTE_DATA_TYPE loadBottomLeftPosition() {
            return loadDataTypeFromPrefs(DATA_POSITION.GPS_TO_END_BOTTOM_LEFT, ROUTE_DATA_TYPE.ROUTE_DONT_SHOW);
        }

        @Override
        public ROUTE_DATA_TYPE loadBottomRightPosition() {
            return loadDataTypeFromPrefs(DATA_POSITION.GPS_TO_END_BOTTOM_RIGHT, ROUTE_DATA_TYPE.ROUTE_DONT_SHOW);
        }

        @Override
        public HashMap<DATA_POSITION, ROUTE_DATA_TYPE> storeSettings(ROUTE_DATA_TYPE[] dataToSaveInArray, Editor edit) {
            // The first element fills the top slot; a second and third element, if present, fill
            // the bottom slots, and missing ones are saved as ROUTE_DONT_SHOW. Elements past the
            // third are ignored.
            HashMap<DATA_POSITION, ROUTE_DATA_TYPE> dataMap = new HashMap<>();
            edit.putString(DATA_POSITION.GPS_TO_END_TOP_RIGHT.toString(), dataToSaveInArray[0].toString());
            dataMap.put(DATA_POSITION.GPS_TO_END_TOP_RIGHT, dataToSaveInArray[0]);
            ROUTE_DATA_TYPE bottomLeft = dataToSaveInArray.length>1?dataToSaveInArray[1]:ROUTE_DATA_TYPE.ROUTE_DONT_SHOW;
            edit.putString(DATA_POSITION.GPS_TO_END_BOTTOM_RIGHT.toString(), bottomLeft.toString());
            dataMap.put(DATA_POSITION.GPS_TO_END_BOTTOM_RIGHT, bottomLeft);
            ROUTE_DATA_TYPE bottomRight = dataToSaveInArray.length>2?dataToSaveInArray[2]:ROUTE_DATA_TYPE.ROUTE_DONT_SHOW;
            edit.putString(DATA_POSITION.GPS_TO_END_BOTTOM_LEFT.toString(), bottomRight.toString());
            dataMap.put(DATA_POSITION.GPS_TO_END_BOTTOM_LEFT, bottomRight);

            return dataMap;
        }

        @Override
        public void initDialog(GPSToPointBaseDialog view) {
            // Shows the end-of-route row and flag and hides the waypoint row and image.
            // WaypointMgr toggles the same four views the other way, so either call fully sets
            // their state.
            view.findViewById(R.id.tableRow2).setVisibility(View.GONE);
            view.findViewById(R.id.tableRow2End).setVisibility(View.VISIBLE);
            view.findViewById(R.id.gps_to_waypoint_image_left_waypoint).setVisibility(View.GONE);
            view.findViewById(R.id.route_endpoint_flag).setVisibility(View.VISIBLE);
        }

        @Override
        public Float getDistance(RouteNavigationData dataValues) {
            // Distance and time are taken to the route end, not to the next waypoint.
            return dataValues.getDistanceToEnd();
        }

        @Override
        public Float getTime(RouteNavigationData dataValues) {
            return dataValues.getTimeToEndSeconds();
        }
    }

    private class WaypointMgr extends SettingsDialogManager {
        @Override
        public boolean isToTheEnd() {
            return false;
        }

        @Override
        public ROUTE_DATA_TYPE loadTopPosition() {
            // Top slot defaults to the length to the waypoint; bottom slots default to
            // ROUTE_DONT_SHOW.
            return loadDataTypeFromPrefs(DATA_POSITION.GPS_TO_POINT_TOP_LEFT, ROUTE_DATA_TYPE.ROUTE_LGTH_TO_WAYPOINT);
        }

        @Override
        public ROUTE_DATA_TYPE loadBottomLeftPosition() {
            return loadDataTypeFromPrefs(DATA_POSITION.GPS_TO_POINT_BOTTOM_LEFT, ROUTE_DATA_TYPE.ROUTE_DONT_SHOW);
        }

        @Override
        public ROUTE_DATA_TYPE loadBottomRightPosition() {
            return loadDataTypeFromPrefs(DATA_POSITION.GPS_TO_POINT_BOTTOM_RIGHT, ROUTE_DATA_TYPE.ROUTE_DONT_SHOW);
        }

        @Override
        public HashMap<DATA_POSITION, ROUTE_DATA_TYPE> storeSettings(ROUTE_DATA_TYPE[] dataToSaveInArray, Editor edit) {
            HashMap<DATA_POSITION, ROUTE_DATA_TYPE> dataMap = new HashMap<>();
            edit.putString(DATA_POSITION.GPS_TO_POINT_TOP_LEFT.toString(), dataToSaveInArray[0].toString());
            dataMap.put(DATA_POSITION.GPS_TO_POINT_TOP_LEFT, dataToSaveInArray[0]);
            // Bottom values pass through their string form and back through valueOf, so this
            // relies on toString() of each constant returning its name. A missing second or third
            // element becomes ROUTE_DONT_SHOW.
            String bottomLeft = dataToSaveInArray.length>1?dataToSaveInArray[1].toString(): ROUTE_DATA_TYPE.ROUTE_DONT_SHOW.toString();
            edit.putString(DATA_POSITION.GPS_TO_POINT_BOTTOM_LEFT.toString(), bottomLeft);
            dataMap.put(DATA_POSITION.GPS_TO_POINT_BOTTOM_LEFT, ROUTE_DATA_TYPE.valueOf(bottomLeft));
            String bottomRight = dataToSaveInArray.length>2?dataToSaveInArray[2].toString(): ROUTE_DATA_TYPE.ROUTE_DONT_SHOW.toString();
            edit.putString(DATA_POSITION.GPS_TO_POINT_BOTTOM_RIGHT.toString(), bottomRight);
            dataMap.put(DATA_POSITION.GPS_TO_POINT_BOTTOM_RIGHT, ROUTE_DATA_TYPE.valueOf(bottomRight));

            return dataMap;
        }

        @Override
        public void initDialog(GPSToPointBaseDialog view) {
            view.findViewById(R.id.tableRow2).setVisibility(View.VISIBLE);
            view.findViewById(R.id.tableRow2End).setVisibility(View.GONE);
            view.findViewById(R.id.gps_to_waypoint_image_left_waypoint).setVisibility(View.VISIBLE);
            view.findViewById(R.id.route_endpoint_flag).setVisibility(View.GONE);
        }

        @Override
        public Float getDistance(RouteNavigationData dataValues) {
            // Distance and time are taken to the next waypoint.
            return dataValues.getDistanceToWaypoint();
        }

        @Override
        public Float getTime(RouteNavigationData dataValues) {
            return dataValues.getTimeToWaypointSeconds();
        }
    }

    /**
     * New manager for the single middle-box slot, also used by loadConsolePreferences.
     */
    public SpeedDialogManager buildSpeedMgr() {
        return new SpeedDialogManager();
    }

    public class SpeedDialogManager {
        /**
         * Writes one slot and commits before notifying, like saveValues. Listeners therefore
         * receive partial maps: three entries from saveValues, one entry here.
         */
        public void saveMiddleBox(ROUTE_DATA_TYPE value, NavigationDataDialogsListener navDataDialogsListener) {
            Editor edit = NavigationDataStorage.this.sharedPrefs.edit();
            edit.putString(DATA_POSITION.MIDDLE_BOX.toString(), value.toString());
            edit.commit();
            HashMap<DATA_POSITION, ROUTE_DATA_TYPE> dataMap = new HashMap<>();
            dataMap.put(DATA_POSITION.MIDDLE_BOX, value);
            if (navDataDialogsListener!=null)
                navDataDialogsListener.onConfigurationChanged(dataMap);
        }

        public ROUTE_DATA_TYPE loadMiddleBox() {
            // Defaults to ROUTE_SPEED when nothing valid is stored.
            return loadDataTypeFromPrefs(DATA_POSITION.MIDDLE_BOX, ROUTE_DATA_TYPE.ROUTE_SPEED);
        }

        public NavigationDataStorage getStorage() {
            return NavigationDataStorage.this;
        }
    }

}
