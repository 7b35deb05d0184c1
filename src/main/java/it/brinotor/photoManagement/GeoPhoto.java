/*
 * A map icon that also carries a photo file path and a description, kept in step with the parent's
 * JSON extras. setExtras loads the fields from stored text, either JSON or a "date|path|descr"
 * string. serialize writes altitude, path and description back into the extras and returns them as
 * a JSON string.
 */
package it.brinotor.photoManagement;

import it.brinotor.common.GeoIcon;


import org.json.JSONObject;

public class GeoPhoto extends GeoIcon {
	private String photoPath;
	private String descr;
	
	public GeoPhoto(int x, int y, int dbId, int iconId, String name, String date, String path, String descr){
		// Delegates to the full constructor with altitude 0.
		this(x, y, 0, dbId, iconId, name, date, path, descr);
	}
	
	public GeoPhoto(int x, int y, double alitutde, int dbId, int iconId, String name, String date, String path, String descr){
		super(x, y, alitutde, dbId, iconId, name, date);
		setPhotoPath(path);
		setDescr(descr);
	}

	@Override
	protected int getType() {
		return 1;
	}

	public void setPhotoPath(String photoPath) {
		this.photoPath = photoPath;
	}

	public String getPhotoPath() {
		return photoPath;
	}

	public void setAltitude(double alt) {
		altitude = alt;	
	}

	@Override
	public void setExtras(String concatenated){
		
		try{
			// Input that is not JSON is read as "date|path|descr"; empty or missing parts are
			// read as empty strings.
			extras = new JSONObject(concatenated);
		}catch(Exception e){
			//not a JSON object: parse it as a concatenated date|path|descr string and store each part in the extras JSON object
			extras = new JSONObject();
			String[] parts = concatenated.split("\\|", -1);
			String date = parts.length > 0 ? parts[0] : "";
			String path = parts.length > 1 ? parts[1] : "";
			String description = parts.length > 2 ? parts[2] : "";

			super.setDate(date);
            photoPath = path;
            descr = description;
			setExtras("creationDate", date);		
			setExtras("photoPath", path);
			setExtras("descr", description);
		}
		
		// This runs after either branch. If the "altitude" key is missing or not a number, the
		// parse throws, the exception is swallowed and the current altitude stays.
		String altitude = getExtras("altitude");
		try{
			this.altitude = Double.valueOf(altitude);
		}catch (Exception e) {
		}
		// After the fallback branch these lines re-read the values just stored, so both branches
		// end with the fields taken from the extras.
		super.setDate(getExtras("creationDate"));
		photoPath = getExtras("photoPath");
		descr = getExtras("descr");
		
	}
	
	@Override
	protected String serialize(){
		// The parent's serialize runs first, so its fields are in the extras before the photo
		// fields are added or overwritten.
		super.serialize();
		setExtras("altitude", altitude);
		setExtras("photoPath", photoPath);
		setExtras("descr", descr);
		return getExtras().toString();
	}

	public void setDescr(String descr) {
		this.descr = descr;
	}

	public String getDescr() {
		return descr;
	}
}
