package it.brinotor.utils;

/**This class represent a point in Mercator Projection*/
public class MercatorPoint {
	/**
	 * Plain integer Mercator coordinates, starting at 0,0 by default.
	 */
	public int x;
	public int y;

	public MercatorPoint(int _x, int _y) {
		x = _x;
		y = _y;
	}
	
	public MercatorPoint() {
		x = 0;
		y = 0;
	}
}
