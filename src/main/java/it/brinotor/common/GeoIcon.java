/*
 * A map marker with an icon, name and creation date, where the date is a string holding either
 * epoch milliseconds or any other text. The date travels inside the extras JSON: serialize writes
 * it there before commitOnDb stores the JSON, and setExtras reads it back when loading.
 */
package it.brinotor.common;

import android.content.Context;
import android.graphics.Point;

import it.brinotor.geoViews.GeoIconView;
import it.brinotor.geoViews.GeoItemView;

import java.util.Date;

import org.json.JSONObject;

public class GeoIcon extends GeoItems {
    private String name;
	private int iconId;
	private String creationDate;

	public GeoIcon(int x, int y, int mapId, int iconId, String name, String date) {
		super(x, y, mapId);
		this.iconId = iconId;
		this.name = name;
		creationDate = date;
	}

	public void setIconId(int iconId)
	{
		this.iconId=iconId;
	}
	
	/**
	 * The only constructor that sets altitude; the others keep the base default of zero, meaning
	 * no altitude.
	 */
	public GeoIcon(int x, int y, double altitude, int mapId, int iconId, String name, String date) {
		super(x, y, mapId);
		this.iconId = iconId;
		this.name = name;
		creationDate = date;
		this.altitude = altitude;
	}
	
	public GeoIcon(Point point, int mapId, int iconId, String name, String date) {
		super(point, mapId);
		this.iconId = iconId;
		this.name = name;
		creationDate = date;
	}

 
	@Override
	protected int getType() {
		return Types.MARKER;
	}
	

	
	@Deprecated
	public String getDate() {
		return creationDate;
	}
	
	public String getDate(boolean is24HourFormat) {
		try {
			long timestamp = Long.parseLong(creationDate);
			return Utils.getFormattedDateTime(is24HourFormat, new Date(timestamp));
		}
		catch (NumberFormatException nfe) {
			return creationDate;
		}
	}

	public long getTimestamp() {
		// -1 marks a date that is not a number.
		long timestamp = -1;
		try {
			timestamp = Long.parseLong(creationDate);
		}
		catch (NumberFormatException nfe) {}
		return timestamp;
	}

	
	@Deprecated
	public void setDate(String creationDate) {
		this.creationDate = creationDate;
	}

	public void setDate(long timestamp) {
		this.creationDate = Long.toString(timestamp);
	}
	
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public GeoItemView createView(Context c) {
		return new GeoIconView(c, this);
	}
	
	@Override
	public void setExtras(String extras) {
		try {
			this.extras = new JSONObject(extras);
		} catch (Exception e) {
                        // extras is not a valid json object: treat it as a plain creation date
                        creationDate = extras;
                        this.extras = new JSONObject();
                        setExtras("creationDate", creationDate);
		}
                // A valid object lacking creationDate leaves the date empty, since getExtras
                // returns "" for a missing key; for input "12345" the fallback above stores it
                // first, so this read gives "12345".
                creationDate = getExtras("creationDate");
        }
    
	@Override
	protected String serialize() {
        // Writing the date first keeps it in the JSON that setExtras later parses back.
        setExtras("creationDate", creationDate);
	    return getExtras().toString();
	}
	
	@Override
	public String getName()
	{
		return this.name;
	}
	
    @Override
    public int getIconId()
    {
    	return this.iconId;
    }
}
