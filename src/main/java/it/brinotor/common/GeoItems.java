package it.brinotor.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.SQLException;
import android.graphics.Point;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import it.brinotor.geoViews.GeoItemView;
import it.brinotor.resources.R;
import it.brinotor.uds.UdsManager;

import java.lang.reflect.Field;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base class for items stored through the GeoItems content provider and optionally synced with
 * UDS.
 */
public class GeoItems {
	private static final String TAG = GeoItems.class.getSimpleName();

	public Point geoPoint;
	public int dbId;
	private String uuid;
	private int modDate;
	/**
	 * An altitude of 0 means no height is available, so a real altitude of zero cannot be told
	 * apart from none.
	 */
	protected double altitude;	// zero default => no altitude is available for this item
    private String name;
    private String category;
    protected JSONObject extras;
    
	public final static class SubTypes {

        public static final int	TRAIL = 0x0100;
        public static final int LIFT = 0x0101;
        public static final int	NAVMARINA = 0x0102;
        public static final int	NAVTIDES = 0x0103;
        public static final int	NAVCURRENTS = 0x0104;
        public static final int	NAVREFUGELODGE = 0x0105;
        public static final int	NAVSKIRESORTS = 0x0106;
        public static final int	NAVLAKES = 0x0108;
        
        /**
         * PSGID and RESTAURANT have the same value, so a subtype check cannot tell them apart.
         */
        public static final int PSGID = 0xD6;
        public static final int RESTAURANT = 0xD6;
    }	
	
	public final static class Types {
		public static final int STANDARD = -1;
		public static final int MARKER = 0;
		public static final int PHOTOMARKER = 1;
		public static final int ROUTE = 2;
		public static final int TRACK = 3;
		public static final int NAVITEM = 4;
		public static final int SIGHT = 5;
		public static final int WAYPOINT = 6;
		public static final int TEMPROUTE = 7;
 	}

	public GeoItems(int x, int y, int mapId) {
		this(new Point(x,y), mapId);
	}
	
	public GeoItems(Point point, int mapId) {
		// The point is copied, so changing the caller's Point later does not move the item.
		this.geoPoint = new Point(point);
		this.dbId = mapId;
		uuid = "";
		modDate = 0;
		altitude = 0.0;  // 0 => ignore height information
	}

	protected String serialize() {
		return "";
	}
	
	public String getName() {
		return name;
	};
	
	public int getIconId() {
		return -1;
	}

	public boolean removeFromDb(Context con) {
		return removeFromDb(con, false);
	}
	
	public boolean removeFromDb(Context con, boolean isFromUDS) {
		// A negative id means the item was never stored, so there is nothing to delete and the
		// call counts as done.
		if (this.dbId < 0)
			return true;
		
		String where = "_ID=" + dbId;
		int rowsRemoved = con.getContentResolver().delete(getContentURI(), where, null);
		Log.i("GEOITEMS", "rows removed: "+rowsRemoved);
		
		if (rowsRemoved > 0) {
			// - Forward the deletion to UDS but remember not to forward deletion originated from UDS itself
			if(!isFromUDS) {
				// Operation code 3 is sent for a delete. Code 2 is sent for an update and code 1
				// for an insert.
				short objType = UdsManager.checkObjType(this);
				UdsManager udsManager = UdsManager.getInstance();
				if (udsManager != null && objType != -1) 
					udsManager.syncObject(uuid, objType, (short) 3, UdsManager.getUdsSystemTime()); 
			}
		}
			
		return rowsRemoved > 0;
	}

	public boolean commitOnDb(Context con){
		return commitOnDb(con, false);
	}
	
	public boolean commitOnDb(Context con, boolean isFromUDS){
		ContentValues values = new ContentValues();
		values.put(GeoItem.NAME, getName());
		values.put(GeoItem.X, getPoint().x);
		values.put(GeoItem.Y, getPoint().y);
		// The icon is stored by resource field name, not by id, so a saved row still matches after
		// resource ids are renumbered. No match gives "".
		String iconName = getResourceNameFromClassByID(R.drawable.class, getIconId());
		values.put(GeoItem.ICON_NAME, iconName);
		values.put(GeoItem.EXTENDED_INFOS, serialize());
		int type = getType();
		values.put(GeoItem.TYPE, type);
		values.put(GeoItem.SUB_TYPE, getSubType());
		
		Log.i(TAG," Item name: " + getName() + ", type: " + getType());
		// - Generate a UUID if this object doesn't have one
		if(getUuid().equals("")) 
			uuid = GeoItems.generateUUID();
		
		values.put(GeoItem.UUID, getUuid());
		
		// - If the data has changed locally and NOT because it's coming
		// - from the UDS server, set the timestamp too
		if(!isFromUDS) {
			// The UDS time is truncated to whole seconds, never rounded up, so a delete sent right
			// after this change does not look older to the server. A time above Integer.MAX_VALUE
			// is clamped to that value by the cast.
			modDate =  (int) UdsManager.getUdsSystemTime();
		}
	    values.put(GeoItem.MOD_DATE, getModDate());
		// Waypoints always go through insert, even when they have a positive id, and a successful
		// insert replaces that id.
		if (dbId > 0 && type != GeoItems.Types.WAYPOINT) {
			try {
				String where = "_ID=" + dbId;
			
				// - Update item only if the stored timestamp is older than the incoming one
	            if(isFromUDS)
		    		where = where + " AND " + GeoItem.MOD_DATE + "<" + modDate;
	            
				// Zero rows updated, including when the UDS copy is not newer, counts as failure,
				// and the route points are not committed.
				if (con.getContentResolver().update(getContentURI(), values, where, null) <= 0)
					return false; // The GeoItem has not been updated
				
			} catch(SQLException e) {
				e.printStackTrace();
				return false;
			}
			if (this instanceof Route && !((Route) this).commitPointsOnDb(con)) {
				return false;
			}
			else {
				if(!isFromUDS) {
					short objType = UdsManager.checkObjType(this);
					if (objType != -1) {
						UdsManager udsManager = UdsManager.getInstance();
						if (udsManager != null) {
							UdsManager.getInstance().syncObject(uuid, objType, (short) 2, modDate);
						}
					}
				}
			}
		}
		else {
			try {
				
				Uri u = con.getContentResolver().insert(getContentURI(), values);
				// The new row id is the last path segment of the returned URI. A null URI or a
				// segment that is not a number throws, and that is not caught here.
				dbId = Integer.parseInt(u.getLastPathSegment());
				if (this instanceof Route && !((Route) this).commitPointsOnDb(con)) {
					return false;
				}
				else {
					// Tracks are left out of sync both by class and by type code 3.
					if(!isFromUDS && !(this instanceof TrackItem)) {
						short objType = UdsManager.checkObjType(this);
						
						//- Tracks are not synced
						if (objType != -1 && objType != 3) {
							UdsManager udsManager = UdsManager.getInstance();
							if (udsManager != null)
								udsManager.syncObject(uuid, objType, (short) 1, modDate);
						}
					}
				}
				
			} catch(SQLException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * This method is used to explicitly sync the data to UDS.
	 */
	public void syncWithUDSExplicit() {
		short objType = UdsManager.checkObjType(this);
		if (objType != -1) {
			UdsManager udsManager = UdsManager.getInstance();
			if (udsManager != null) {
				// This always sends operation 1 with the current modDate, even if the object
				// already exists on the server.
				udsManager.syncObject(uuid, objType, (short) 1, modDate);
			}
		}
	}
	
	//Access Resource Strings BY id from Class
	protected String getResourceNameFromClassByID(Class<?> aClass, int resourceID)
	{
		// Only public fields are checked. The first one whose int value equals the id wins, and
		// any field that cannot be read as an int is skipped.
		Field[] drawableFields=aClass.getFields();
		
		for(Field f:drawableFields)
		{
			String name="";
			
			try {
				
				if(resourceID == f.getInt(null))
				{
					name=f.getName();
					return name;
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	protected int getType() {
		return Types.STANDARD;
	}
	
	protected int getSubType() {
		return -1;
	}
	
	public int getMapId() {
		return dbId;
	}
	
	public void setPoint(Point p) {
		this.geoPoint.x = p.x;
		this.geoPoint.y = p.y;
	}
	
	public Point getPoint() {
		// A copy is returned, so callers must use setPoint or setXY to move the item.
		return new Point(geoPoint);
	}
	
	public int getX() {
		return geoPoint.x;
	}
	
	public int getY() {
		return geoPoint.y;
	}

	public void setXY(int x, int y) {
		geoPoint.x = x;
		geoPoint.y = y;
	}
	
	public void setName(String string) {
		name = string;
	}
	
	public GeoItemView createView(Context c) {
		return null;
	}
	
	public void setCategory(String category) {
		this.category = category;
	}

	public String getCategory() {
		return category;
	}
	
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}
	
	public String getUuid() {
		return uuid;
	}
	
	public void setModDate(int date) {
		modDate = date;
	}
	
	public int getModDate() {
		return modDate;
	}
	
	public double getAltitude() { return altitude; }
	
	/* this function sets an "extra" value. */
	public void setExtras(String key, Object value) {
		if (extras == null)
			extras = new JSONObject();
		try {
			// A JSONException from put is ignored, so the value is then simply missing.
			extras.put(key, value);
		} catch (JSONException e) {
		}
	}
	
	public void setExtras(String extras) {
		try {
			this.extras = new JSONObject(extras);
		} catch (JSONException e) {
			// Text that is not JSON replaces any existing extras with an empty object.
			this.extras = new JSONObject();
		}
	}
	
	public String getExtras(String key) {
		String ret = "";
		if (extras != null) {
			try {
				// A missing key gives "", and so does a missing extras object.
				ret = extras.getString(key);
			} catch (JSONException e) {
			}
		}
		return ret;
	}
	
	public JSONObject getExtras() {
		if (extras == null)
			return new JSONObject();
		return extras;
	}

	public static String generateUUID() {
		// Upper case, for example "3F2504E0-4F89-11D3-9A0C-0305E82C3301".
		return UUID.randomUUID().toString().toUpperCase();
	}
		
	private final Uri getContentURI() {
		return Uri.parse("content://it.brinotor.singleAppEuropeHD.GeoItemsContentProvider");
	}

	
    public static final class GeoItem implements BaseColumns {
    	/**
    	 * The name of the GeoItems
    	 * <P>Type: TEXT</P>
    	 */
    	public static final String NAME = "NAME";    	
    	/**
    	 * coordinate x
    	 * <P>Type: INTEGER</P>
    	 */
		public static final String X = "X";
    	/**
    	 * coordinate y
    	 * <P>Type: INTEGER</P>
		 */
		public static final String Y = "Y";
    	/**
		 * The name of the ICON asset
		 * <P>Type: TEXT</P>
		 */
    	public static final String ICON_NAME = "ICON_NAME";
    	/**
    	 * Extended infos
    	 * <P>Type: TEXT</P>
    	 */
    	public static final String EXTENDED_INFOS = "EXTENDED_INFOS";
    	
    	/**
    	 * The type of the item
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String TYPE = "TYPE";
    	
    	/**
    	 * The subtype of the item
    	 * <P>Type: INTEGER</P>
    	 */
    	public static final String SUB_TYPE = "SUB_TYPE";
    	
    	public static final String UUID = "UUID";
    	
    	public static final String MOD_DATE = "MOD_DATE";
    	
    	public static final String WAYPOINT_ID = "WAYPOINT_ID";

    	public static final String ROUTE_ID = "ROUTE_ID";
    }

    
    public static final String AUTHORITY = "it.brinotor.singleAppEuropeHD.GeoItemsContentProvider";
}
