/*
 * A track item whose serialize returns the same fixed string for every instance.
 */
package it.brinotor.common;

import galberio.navtrack.Track;

public class FakeTrack extends TrackItem {

	public FakeTrack(String fileName, int mapId) {
		super(fileName, mapId);
	}
	public FakeTrack(Track track) {
		super(track);
	}
	protected String serialize() {
		return "0|/mnt/sdcard/Brinotor/Marine_Europe/navtrack295.dat|296|297|298";
	}
}
