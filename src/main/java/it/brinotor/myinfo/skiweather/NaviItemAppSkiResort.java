package it.brinotor.myinfo.skiweather;

import java.io.Serializable;
import java.util.Date;
import java.util.Vector;

/**
 * Serializable so the resort list can be written to and read from the resorts store.
 */
public class NaviItemAppSkiResort implements Serializable {

	/**
	 * Changing this id makes stored resort lists fail to deserialize, and they load as empty.
	 */
	private static final long serialVersionUID = -9213954100101206372L;

	// Field attributes
	public String resort_id; // resort identifier
	public String itemName; // Final user readable resort name
	public Date last_snowfall_date; // date of last snowfall on resort ( GMT
									// time )
	public Date timestamp; // last updated time of the resort ( GMT time zone )
	public boolean resort_isopen; // true if resort isopen, false otherwise
	public int lifts_total; // total number of lifts available on the resort
	public int lifts_open; // number of opened lift on the resort
	public int trails_total; // total number of trails on the resort
	public int trails_open; // number of open trails on the resort
	public double snowfall_height;	//new snow reference value on resort
	// link to external objects
	public Vector<SkiStationObject> stationList;
	public Vector<SkiWeatherObject> weatherList;

	public double currentLatitude;
	public double currentLongitude;

	public long lastUpdate;

	public NaviItemAppSkiResort(String idResort) {

		this.lastUpdate = System.currentTimeMillis();
		resort_id = idResort;
	}

	/**
	 * The station and weather lists are shared with the source, not copied, and lastUpdate is
	 * reset to now.
	 */
	public NaviItemAppSkiResort(NaviItemAppSkiResort resort) {

		this.lastUpdate = System.currentTimeMillis();
		this.resort_id = resort.resort_id;
		this.itemName = resort.itemName;
		this.last_snowfall_date = resort.last_snowfall_date;
		this.timestamp = resort.timestamp;
		this.resort_isopen = resort.resort_isopen;
		this.lifts_total = resort.lifts_total;
		this.lifts_open = resort.lifts_open;
		this.trails_total = resort.trails_total;
		this.trails_open = resort.trails_open;
		this.snowfall_height = resort.snowfall_height;

		this.stationList = resort.stationList;
		this.weatherList = resort.weatherList;
	}

	@Override
	public boolean equals(Object o) {

		boolean result = false;

		if (o instanceof NaviItemAppSkiResort) {

			final NaviItemAppSkiResort tmp = (NaviItemAppSkiResort) o;

			final String resortId = tmp.resort_id;

			// A null resort_id in the argument never matches, even with equal coordinates.
			if (resortId != null) {

				final boolean sameCoords = tmp.currentLatitude == currentLatitude && tmp.currentLongitude == currentLongitude;
				// Equal ids or equal coordinates both count as a match, so contains() and
				// indexOf() in the manager match on either.
				result = resortId.equals(resort_id) || sameCoords ? true : false;

			}
		}

		return result;
	}
}
