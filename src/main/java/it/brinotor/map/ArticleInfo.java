/*
 * Holds a named, numbered point in millimetre map coordinates and tests whether it lies within a
 * radius of another point.
 */
package it.brinotor.map;

import it.brinotor.nativelib.NavManager;

import java.io.Serializable;

public class ArticleInfo implements Serializable {
	private static final long serialVersionUID = -5821876591158180758L;
	public int latMM;
	public int lonMM;
	public String name;
	public long id;
	public ArticleInfo(int lat, int lon, String name, long id) {
		super();
		this.latMM = lat;
		this.lonMM = lon;
		this.name = name;
		this.id = id;
	}
	public boolean isNear(int x, int y, int radius){
		// Longitude is passed before latitude, so x pairs with lonMM and y with latMM; a distance
		// equal to radius still counts as near.
		float dist = NavManager.syncGetDistance(lonMM, latMM, x, y);
		if(dist <= radius) return true;
		else return false;
	}
}
