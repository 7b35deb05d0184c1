package it.brinotor.myinfo.skiweather;

import java.io.Serializable;
import java.util.Date;

/**
 * A weather report for one station covering the period from timeFrom to timeTo.
 */
public class SkiWeatherObject implements Serializable {

	/**
	 * Changing this id makes stored resorts that hold weather entries unreadable.
	 */
	private static final long serialVersionUID = 2051982187271892501L;
	
	// Field attributes
	public String id_station; 				// Station identifier

	public Date timeFrom;					// first time ( GMT ) window application for weather report period
	public Date timeTo;						// last time ( GMT ) window application for weather report period
	public String weatherSymbol;			// A general weather description for the resort
	public String windDirection;			// wind common direction on resort
	public double temperature;				// temperature measured on resort ( °C )
	public double windSpeed;				// Wind speed measured on resort ( Km/h )
	
	public SkiWeatherObject(String resortId) {
		
		this.id_station = resortId;
	}
	
	/**
	 * Copies every field; the Date objects are shared, not cloned.
	 */
	public SkiWeatherObject(SkiWeatherObject resort){
		
		this.id_station     = resort.id_station;  
		this.timeFrom       = resort.timeFrom;
		this.timeTo 	    = resort.timeTo;
		this.weatherSymbol	= resort.weatherSymbol;
		this.windDirection  = resort.windDirection;
		this.temperature    = resort.temperature;
		this.windSpeed      = resort.windSpeed;
		
	}

}
