package it.brinotor.myinfo;

import it.brinotor.common.NavItem;

/**
 * A NavItem that also carries a float distance, fixed at construction and read through
 * getDistance.
 */
public class MyInfoMarinasInformation extends NavItem {
	private float distance;
	
	public MyInfoMarinasInformation(int x, int y, int dbId, String name, String cat, int catId, String url, int iconId,
			float distance) {
	   super(x, y, dbId, name, cat, catId, url, iconId);
	   this.distance = distance;
	}
	
	public float getDistance(){
		return distance;
	}

}
