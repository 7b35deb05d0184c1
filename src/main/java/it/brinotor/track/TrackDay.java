/*
 * Serializable summary of a day that links track ids with totals held as display strings.
 */
package it.brinotor.track;

import java.io.Serializable;
import java.util.Vector;

public class TrackDay implements Serializable{
	private static final long serialVersionUID = -4700915398349602041L;
	public Vector<Integer> relatedTracks;
	public String totalDistance;
	public String totalVertical;
	public String maxSpeed;
	public String totalDuration;
}
