/*
 * Mutable holder pairing GPS and target positions, in map millimetres and on screen, with zoom,
 * offset and an exit flag.
 */
package it.brinotor.map;

import android.graphics.Point;

public class AutoZoomInfo {
	public Point gpsMM;
	public Point gpsScreen;
	public Point targetMM;
	public Point targetScreen;
	public Point p;
	public float zoom;
	public int offset;
	public boolean exit = false;
	
}
