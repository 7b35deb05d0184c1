package it.brinotor.utils;

/**This class is used to represent a rect in Mercator Projection*/
public class MercatorRect {
	/**
	 * Held by reference, not copied: changing either point changes the rect.
	 */
	public MercatorPoint ll;
	public MercatorPoint ur;
	
	public MercatorRect(MercatorPoint _ll, MercatorPoint _ur) {
		ll = _ll;
		ur = _ur;
	}
}
