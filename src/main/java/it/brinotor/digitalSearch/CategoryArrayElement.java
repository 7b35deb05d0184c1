/*
 * Holds a NavItem together with a float distance; both are fixed in the constructor and cannot
 * change.
 */
package it.brinotor.digitalSearch;

import it.brinotor.common.NavItem;

/**
 * A category search result with its distance from the search centre, the key by which
 * CategorySearchActivity keeps its results sorted.
 */
public class CategoryArrayElement {
	private final NavItem item;
	/**
	 * Taken as given; no unit is converted here.
	 */
	private final float distance;

	public CategoryArrayElement(NavItem item, float distance) {
		this.item = item;
		this.distance = distance;
	}

	public float getDistance() {
		return distance;
	}
}
