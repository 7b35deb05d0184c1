/*
 * Serializable holder for run and lift row groups, created empty.
 */
package it.brinotor.track;

import java.io.Serializable;
import java.util.Vector;

public class TrackRunLiftInfo implements Serializable {
	public Vector<Vector<Cell>> dataSource;
	
	public TrackRunLiftInfo () {
		dataSource = new Vector<Vector<Cell>>();
	}
}
