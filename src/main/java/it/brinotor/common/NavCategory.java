/*
 * A GeoIcon used only as a category entry. It sits at an empty point with id -1, reports type -1,
 * and all four database operations return false without acting.
 */
package it.brinotor.common;

import android.content.Context;
import android.graphics.Point;

public class NavCategory extends GeoIcon {

	public NavCategory(int iconId, String name, String date) {
		super(new Point(), -1,iconId, name, date);
	}
	
	@Override
	public int getType() {
		return -1;
	}

	@Override
	public boolean removeFromDb(Context con) {	
		return false;
	}

	@Override
	public boolean removeFromDb(Context con, boolean fromUds) {
		return false;
	}
	
	@Override
	public boolean commitOnDb(Context con) {
		return false;
	}

	@Override
	public boolean commitOnDb(Context con, boolean fromUds) {
		return false;
	}
	
	/**
	 * Number of items in this category, held for callers.
	 */
	private int categoryCount;
	
	public int getCategoryCount() {
		return categoryCount;
	}

	public void setCategoryCount(int categoryCount) {
		this.categoryCount = categoryCount;
	}
	
}
