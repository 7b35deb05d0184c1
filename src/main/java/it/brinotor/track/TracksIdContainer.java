/*
 * Serializable holder for a vector of integer track ids.
 */
package it.brinotor.track;

import java.io.Serializable;
import java.util.Vector;

public class TracksIdContainer implements Serializable{
	private static final long serialVersionUID = 2548591277741977595L;
	public Vector<Integer> ids;
}
