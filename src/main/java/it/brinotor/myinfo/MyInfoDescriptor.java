/*
 * Describes one saved location: a name, a map point and an ordered list of MyInfoItem widgets,
 * plus a changed flag that mutators raise so editors can tell whether to save or prompt.
 * Serialization keeps the non-transient fields such as name, x, y and items; the cached Point,
 * resort, station lists and flag are transient, so they come back null or false and are rebuilt on
 * demand. Nearby tide and current stations are fetched from the NavManager on the first call to
 * getTides, getCurrents, hasTides or hasCurrents, parsed from delimited strings and kept sorted by
 * distance. createInfoDescriptor builds a new location whose default items use the nearest
 * stations.
 */
package it.brinotor.myinfo;

import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import it.brinotor.ApplicationCommonCostants;
import it.brinotor.BrinotorApplication;
import it.brinotor.myinfo.skiweather.NaviItemAppSkiResort;
import it.brinotor.myinfo.skiweather.SkiStationObject;
import it.brinotor.myinfo.skiweather.SkiWeatherObject;
import it.brinotor.nativelib.NavManager;

import java.io.Serializable;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

public class MyInfoDescriptor implements Serializable {
	private final static String TAG = "MyInfoDescriptor";
	private static final long serialVersionUID = -104509401564408177L;

	/**
	 * Cached by getPosition; being transient, it is rebuilt from x and y after deserialization.
	 */
	transient Point _point;
	String descriptorName = null;
	private String name;
	private int x;
	private int y;
	private Vector<MyInfoItem> items;
	private transient NaviItemAppSkiResort currentResort;
	private transient Vector<StationInfo> tides;
	private transient Vector<StationInfo> currents;
	/**
	 * Transient, so a deserialized descriptor reports unchanged until something modifies it.
	 */
	private transient boolean mChanged = false;

	/**
	 * One parsed station; createStations fills distance and type, and uses distance to keep each
	 * list ordered.
	 */
	public static class StationInfo {
		public String name;
		public String url;
		public Point position;
		public int type;
		public float distance;
		public static final int TypeTide=0;
		public static final int TypeCurrent=1;
	}

	/**
	 * Linear scan for the index of the first item with the given type, or -1 when none matches or
	 * items is null; for item types [0,1,2,2] and type 2 it returns 2.
	 */
	public int getFirstPositionForType(int type) {
		int itemsFound=-1;
		boolean found =false;
		if (items!=null)
			for (int i=0; !found&&i<items.size();i++) {
				if (items.elementAt(i).getType()==type){
					itemsFound=i;
					found=true;
				}
			}
		return itemsFound;
	}

	public MyInfoDescriptor(final int x, final int y, final String name, final Vector<MyInfoItem> items) {
		this.items = items;
		this.x = x;
		this.y = y;
		// A null list is replaced so the other methods can use items without null checks.
		if (this.items == null)
			this.items = new Vector<MyInfoItem>();
		setName(name);
		// setName just raised the flag, so it is cleared again to make a freshly built descriptor
		// count as unchanged.
		mChanged = false;
	}

	public static MyInfoDescriptor createInfoDescriptor(final int x, final int y, final String locatioName, Context c) {

		final MyInfosManager mManager = new MyInfosManager(c);
		final String name;
		// A null or empty name falls back to a name from MyInfosManager.findName.
		if ((locatioName == null) || (locatioName != null && locatioName.equals("")))
			name = mManager.findName();
		else
			name = locatioName;
		final MyInfoDescriptor ret = new MyInfoDescriptor(x, y, name,
				null);

		// add context items: type 0 and 1 always, then the nearest tide (2) and current (3) stations
		int i = 0;
		MyInfoItem item = new MyInfoItem(0, null, i++);
		ret.items.add(item);
		mManager.findName();

		// This call runs the station search, which also fills the currents list used below.
		Vector<StationInfo> info = ret.getTides();

		item = new MyInfoItem(1, null, i++);
		ret.items.add(item);

		if (info.size() > 0) {
			// Both lists are sorted ascending by distance, so element 0 is the nearest station;
			// positions follow i, so with no tide but one current the current item gets position
			// 2.
			item = new MyInfoItem(2, info.elementAt(0).url, i++);
			ret.items.add(item);
		}


		info = ret.getCurrents();
		if (info.size() > 0) {
			item = new MyInfoItem(3, info.elementAt(0).url, i++);
			ret.items.add(item);
		}
		// Marks the new descriptor as changed despite the constructor clearing the flag, so an
		// editor treats it as unsaved work.
		ret.forceChanged();
		return ret;
	}
	
	public void setCurrentResort(NaviItemAppSkiResort resort) {
		currentResort=resort;
	}
	
	public NaviItemAppSkiResort getResort() {
		return currentResort;
	}

	public Date getDate() {
		return null;
	}

	public Vector<SkiStationObject> getSkiStation(){
		return null;   
	}

	public Vector<SkiWeatherObject> getWeatherStation(){
		return null;    
	}

	public Point getPosition() {
		if (_point == null)
			_point = new Point(x, y);
		return _point;
	}

	public void setName(final String value) {
		name = value;
		mChanged = true;
	}

	public String getName() {
		return name;
	}

	/**
	 * The given Vector is stored as the item list itself, not copied.
	 */
	public void setItems(final Vector<MyInfoItem> value) {
		items = value;
		mChanged = true;
	}

	public void addItem(final MyInfoItem item) {
		// An item already present, as judged by MyInfoItem.equals, is skipped and leaves the flag
		// untouched.
		if (!items.contains(item)) {
			items.add(item);
			mChanged = true;
		}
	}

	public void removeItemAt(final int positionInList) {
		// Vector.remove(int) throws for an index outside the list.
		items.remove(positionInList);
		mChanged = true;
	}

	public void removeItem(final MyInfoItem item) {
		// The flag is raised whether or not the item was in the list.
		items.remove(item);
		mChanged = true;
	}

	public void forceChanged() {
		mChanged = true;
	}

	public int getItemsNo() {
		return items.size();
	}

	public MyInfoItem getItemAt(final int index) {
		return items.elementAt(index);
	}

	public boolean isChanged() {
		return mChanged;
	}

	public static MyInfoDescriptor createNewInfo(final int x, final int y,
			Context c,final String optionalName) {
		return null;
	}

	public Vector<StationInfo> getTides() {
		if (tides == null)
			createStations();

		return tides;
	}

	/**
	 * Both lists are reset, then filled from two searches within radius 50000 of this location:
	 * category 1 becomes tides and category 2 becomes currents; a null search result leaves that
	 * list empty.
	 */
	private void createStations() {
		tides = new Vector<StationInfo>();
		currents = new Vector<StationInfo>();

		final NavManager manager = BrinotorApplication.getAppConfig().getNavManager();
		final String[] retSearchQueue = manager.searchInCategoryAround(new String(""),
				ApplicationCommonCostants.getLocalizedCategoryName(1), 50000, x, y);

		if (retSearchQueue != null) {
			final String[] array = retSearchQueue;

			for (String tmp : array) {
				// info returns null when no token parses; such an entry is skipped.
				StationInfo info = info(tmp);
				if (info == null)
					continue;
				info.type = StationInfo.TypeTide;
				float dist = NavManager.syncGetDistance(info.position.x,
						info.position.y, x, y);
				info.distance = dist;

				// Insertion sort: finds the first entry whose distance is at least dist; with
				// distances [3,7] a new 5 gives i=1 and [3,5,7], and a tie goes before the
				// existing equal entry.
				int i = 0;
				for (; i < tides.size(); i++)
					if (dist <= tides.elementAt(i).distance) {
						break;
					}

				tides.add(i, info);
			}

		}

		final String[] retSearchQueue2 = manager.searchInCategoryAround(new String(""),
				ApplicationCommonCostants.getLocalizedCategoryName(2), 50000, x, y);
		if (retSearchQueue2 != null) {
			final String[] array = retSearchQueue2;

			for (String tmp : array) {
				StationInfo info = info(tmp);
				if (info == null)
					continue;
				info.type = StationInfo.TypeCurrent;
				float dist = NavManager.syncGetDistance(info.position.x,
						info.position.y, x, y);
				info.distance = dist;

				int i = 0;
				for (; i < currents.size(); i++)
					if (dist <= currents.elementAt(i).distance) {
						break;
					}

				currents.add(i, info);
			}

		}
	}

	/**
	 * Splits the search result on "|" into tokens and each token on ":::" into fields; the first
	 * token with at least six fields gives name (field 0), x and y (fields 2 and 3) and an
	 * optional url (field 6). Tokens with too few fields are skipped, a parse failure is logged
	 * and the next token is tried, and null is returned when no token succeeds.
	 */
	private StationInfo info(String s) {
		StationInfo ret = new StationInfo();
		StringTokenizer stn = new StringTokenizer(s, "|");
		while (stn.hasMoreElements()) {
			try {
				String token = stn.nextToken();
				String[] parsedValue = token.split(":::");
				if (parsedValue == null || parsedValue.length < 6) continue;

				ret.name = parsedValue[0];
				final int x = Integer.parseInt(parsedValue[2]);
				final int y = Integer.parseInt(parsedValue[3]);
				ret.position = new Point(x, y);
				if (parsedValue.length > 6) {
					final String url = parsedValue[6];
					ret.url = url;
				}
				return ret;
			} catch (Exception e) {
				Log.e(TAG,"StationInfo info Exception while parsing:"+s, e);
			}
		}
		Log.e(TAG,"StationInfo info error while parsing:"+s);
		return null;
	}

	/**
	 * Either check triggers the lazy search, which fills both lists at once.
	 */
	public boolean hasCurrents() {
		if (currents == null) 
			createStations();

		return (currents.size() > 0);
	}

	public boolean hasTides() {
		if (tides == null) 
			createStations();

		return (tides.size() > 0);
	}

	public Vector<StationInfo> getCurrents() {
		if (currents == null)
			createStations();

		return currents;
	}
}
