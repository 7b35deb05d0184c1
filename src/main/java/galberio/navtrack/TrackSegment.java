/*
 * Read-only holder for one track segment's points and elapsed time; the private constructor starts
 * it empty with zero time.
 */
package galberio.navtrack;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class TrackSegment {
	
	private Vector< TrackPoint > points;
	private long elapsedTime;
	
	private TrackSegment()
	{
		points = new Vector<TrackPoint>(); 
		elapsedTime = 0;
	}

	public long getElapsedTime() {
		return elapsedTime;
	}

	public long getPointCount() {
		return points.size();
	}
	
	public List< TrackPoint > getPointsInsideSegment()
	{
		// The view is read-only but reflects the backing vector.
		return Collections.unmodifiableList(points);
	}
}
