/*
 * Mutable corner point with a fixed name and fixed neighbour indices; the setters only store
 * coordinates, so whoever moves a pin must keep its neighbours in line.
 */
package it.brinotor.map.singleapp;

/**
 * A corner of the area SingleAppMainView selects. The neighbours are the indices of the corners
 * sharing its x (neighbourX) and its y (neighbourY), which move with it so the area stays a
 * rectangle.
 */
public class Pin {

	private int x;
	private int y;
	private final String name;
	/**
	 * Indices into the caller's list of pins; the pin itself never reads them.
	 */
	private final int neighbourX;
	private final int neighbourY;
	private boolean enabled;

	public Pin(int x, int y, String name, int neighbourX, int neighbourY) {
		this.x = x;
		this.y = y;
		this.name = name;
		this.neighbourX = neighbourX;
		this.neighbourY = neighbourY;
	}

	public int getX() {
		return x;
	}

	public int getY() {
		return y;
	}

	public void setX(int x) {
		this.x = x;
	}

	public void setY(int y) {
		this.y = y;
	}

	/**
	 * Sets both coordinates in one call, for a drag that moves the corner on both axes.
	 */
	public void setXY(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public String getName() {
		return name;
	}

	public int getNeighbourX() {
		return neighbourX;
	}

	public int getNeighbourY() {
		return neighbourY;
	}

	/**
	 * Marks the pin as the one being dragged.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
}
