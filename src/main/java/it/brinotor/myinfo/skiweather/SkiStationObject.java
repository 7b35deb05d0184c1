package it.brinotor.myinfo.skiweather;

import java.io.Serializable;

/**
 * Snow and altitude data for a single station, serialized together with its resort.
 */
public class SkiStationObject implements Serializable {
	
	private static final long serialVersionUID = 3237028545673083531L;
	
	// Field attributes
	public String id_station;				// Station identifier
	public double altitude;					// metric altitude referred to sea level
	public double totalSnowOnStation;		//new snow reference value on station
	
	/**
	 * The argument is stored as the station id.
	 */
	public SkiStationObject(String resortId) {
		
		this.id_station = resortId;
	}
	
	public SkiStationObject(SkiStationObject resort){
		
		this.id_station = resort.id_station;  
		this.altitude 	= resort.altitude;
		this.totalSnowOnStation = resort.totalSnowOnStation;
		
	}
}
