package it.brinotor.digitalSearch;

import android.graphics.Bitmap;

import it.brinotor.nativelib.NavFeatureInfo;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * A search result that can be saved through Java serialization. The coordinates use the same units
 * as the map positions that the distance is measured from.
 */
public interface SerializableSearch extends Serializable {
	
	/**
	 * 
	 * @return  The XCoordinate of the item position
	 */
	public int getPositionX();
	
	/**
	 * 
	 * @return The YCoordinate of the item position
	 */
	public int getPositionY();
	
	/**
	 * 
	 * @return The Name of the item
	 */
	public String getName();
	
	/**
	 * 
	 * @return The distance of the item from the mapcenter
	 */
	public float getDistance();
	
	
	/**
	 * 
	 * @return The ICON BITMAP of the item
	 */
	public Bitmap getIcon();
	
	/**
	 * 
	 * @return The main category of the item 
	 */
	public String getCategory();
	
	/**
	 * 
	 * @return The main category id of the item 
	 */
	public int getCategoryID();
	
	/**
	 * 
	 * @return The internal url id of the item 
	 */
	public String getUrl();
	
	/**
	 * 
	 * @return Check if this item has more informations or not
	 */
	public boolean hasMoreDetails();
	
	/**
	 * This mus be used to retrieve a quickInfo object
	 * @return A NavFeatureInfo object
	 */
	public NavFeatureInfo createFullObject();
	
	/**
	 * 
	 * @return The UGC status of the item
	 */
	public int getUgcStatus();
	
	/**
	 * These are declared public in the interface. Java serialization looks only for private
	 * writeObject and readObject hooks on the class, so the stream does not call these by itself.
	 */
	public void writeObject(ObjectOutputStream out) throws IOException;
	public void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException;
	
}
