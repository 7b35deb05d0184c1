/*
 * Lists the three selectable chart kinds, each carrying two mode flags, the id of the radio button
 * that selects it and the drawable shown as its selector background.
 */
package it.brinotor.map;

import it.brinotor.resources.R;

public enum MapType {
	//							UGD	S57	RES ID							RESOURCE ID FOR BACKGROUND IN MAP INTERFACE  		
   NAV(	false,	false,	R.id.radio_nautical,	R.drawable.ui_nautical_charts),
   SONAR(true,	false,  R.id.radio_sonar,		R.drawable.ui_sonar_charts),
   GOV(	false,	true,  	R.id.radio_gov,			R.drawable.ui_gov_charts);
	
	private final boolean ugdMode;
	private final boolean s57Mode;
	private final int resourceId;
	private final int selectorBgId;

	MapType(final boolean ugdMode, final boolean s57Mode, final int resourceId, final int selectorBgId) {
		this.ugdMode = ugdMode;
		this.s57Mode = s57Mode;
		this.resourceId = resourceId;
		this.selectorBgId = selectorBgId;
	}
	
	/**
	 * Linear scan over the values; returns the first type whose radio id matches, or null when
	 * none does, so callers must handle null.
	 */
	public static MapType getByResource(final int resourceId) {
		for (MapType type : MapType.values()) {
			if (type.getResourceId() == resourceId) {
				return type;
			}
		}
		return null;
	}

	public boolean isUgdMode() {
		return ugdMode;
	}

	public boolean isS57Mode() {
		return s57Mode;
	}

	public int getResourceId() {
		return resourceId;
	}

	public int getSelectorBgId() {
		return selectorBgId;
	}
}
