/*
 * Stores the visible map area as north, east, south and west bounds in meter coordinates, plus the
 * scale and origin used to convert between screen pixels and meters. xyToMM and fxyToMM map pixel
 * offsets to meters and the MMToXy overloads map meters back to pixels; all of them read the
 * shared originX, originY, metersPerPixel, maxSide and mapSize fields, which must be set first. Y
 * is inverted in each conversion, so pixel y grows downward while meter y grows upward.
 */
package it.brinotor.map;

import android.graphics.Point;

import galberio.navtrack.Point3D;

/**
 * Holds the bounds and scale of the map view, in meter based coordinates.
 */
public class MapInfos {

	/* reserved metrics values */
	public static final long ANIMATION_TICK=50L , ANIMATION_TIME=500L;
	public static final long MAX_LATITUDE=15433199L, MAX_LONGITUDE=20038300L;
	public static final long MIN_LATITUDE=-8450000L, MIN_LONGITUDE=-20038300L;
	/**
	 * Full vertical span between the latitude limits, divided by mapSize in getMaxMpu.
	 */
	private static final long totalHeight = MAX_LATITUDE - MIN_LATITUDE;
	
	private int north, east, south, west;
	/**
	 * Stays at -1 until a caller sets a real scale; every conversion divides or multiplies by it,
	 * so the conversions give meaningless results before then.
	 */
	public double metersPerPixel;
	public int maxSide;
	public int mapSize;
	public int originX;
	public int originY;
	
	/**
	 * Constructs a new instance with empty bounds, a tile size of 256 pixels and an unset scale.
	 */
	public MapInfos() {
		setNorth(0);
		setEast(0);
		setSouth(0);
		setWest(0);
		mapSize = 256;
		maxSide = 1;
		this.metersPerPixel = -1;
	}

	public MapInfos(MapInfos mapInfos) {
		setNorth(mapInfos.getNorth());
		setEast(mapInfos.getEast());
		setSouth(mapInfos.getSouth());
		setWest(mapInfos.getWest());
		mapSize = mapInfos.mapSize;
		maxSide = mapInfos.maxSide;
		metersPerPixel = mapInfos.metersPerPixel;
	}

	/**
	 * Integer division of the span by the tile size; with mapSize 256 this is 23883199 / 256 =
	 * 93293, remainder dropped.
	 */
	public int getMaxMpu(){
		return (int)(totalHeight/(mapSize));
	}
	/**
	 * Converts from pixel based coordinates to real meter coordinates.</br>
	 *
	 * @param src : source coordinate in pixels
	 * @param dst : destination coordinate in meters
	 */
	public void xyToMM(Point src, Point dst) {
		dst.x = originX + (int)((float)src.x * (float)metersPerPixel/((float) maxSide/mapSize));
		dst.y = originY - (int)((float)src.y * (float)metersPerPixel/((float) maxSide/mapSize));
	}
	public void fxyToMM(float x, float y, Point dst) {
		dst.x = originX + (int)((float)x * (float)metersPerPixel/((float) maxSide/mapSize));
		dst.y = originY - (int)((float)y * (float)metersPerPixel/((float) maxSide/mapSize));
	}

	/**
	 * Inverse of xyToMM; the result is truncated toward zero by the int cast, so a round trip can
	 * lose up to one pixel.
	 */
	public void MMToXy(Point src, Point dst) {
		dst.x = (int)((float)(src.x - originX)/(float)metersPerPixel * ((float) maxSide/mapSize));
		dst.y = (int)((float)(originY - src.y)/(float)metersPerPixel * ((float) maxSide/mapSize));
	}

	/**
	 * Same as the Point overload, but metersPerPixel stays a double here, so results can differ
	 * slightly from the float version.
	 */
	public void MMToXy(Point3D src, Point dst) {
		dst.x = (int)((float)(src.getX() - originX)/metersPerPixel * ((float) maxSide/mapSize));
		dst.y = (int)((float)(originY - src.getY())/metersPerPixel * ((float) maxSide/mapSize));
	}

	/**
	 * Inclusive on all four edges and assumes south <= north and west <= east, otherwise no point
	 * matches.
	 */
	public boolean contains(Point point) {
		return (point.x >= getWest() && point.x <= getEast() && point.y >= getSouth() && point.y <= getNorth());
	}

	/**
	 * Integer halving truncates, so for a span of 5 the center is west + 2.
	 */
	public int getCenterX() {
		return getWest()+((getEast()-getWest())/2);
	}
	
	public int getCenterY() {
		return getSouth()+((getNorth()-getSouth())/2);
	}
	
	/**
	 * Unlike the copy constructor, this also copies originX and originY.
	 */
	public MapInfos deepCopy(){
		MapInfos mapInfos = new MapInfos();
		mapInfos.setEast(getEast());
		mapInfos.setWest(getWest());
		mapInfos.setSouth(getSouth());
		mapInfos.setNorth(getNorth());
		mapInfos.metersPerPixel = metersPerPixel;
		mapInfos.mapSize = mapSize;
		mapInfos.maxSide = maxSide;
		mapInfos.originX = originX;
		mapInfos.originY = originY;
		return mapInfos;
	}

	
	public int getNorth() {
		return north;
	}

	
	public void setNorth(int north) {
		this.north = north;
	}

	
	public int getEast() {
		return east;
	}

	
	public void setEast(int east) {
		this.east = east;
	}

	
	public int getSouth() {
		return south;
	}

	
	public void setSouth(int south) {
		this.south = south;
	}

	
	public int getWest() {
		return west;
	}

	
	public void setWest(int west) {
		this.west = west;
	}
	
}
