/*
 * Wraps a natively held track that is built from a file or from a new empty file, and exposes its
 * points, segments and timing through native calls. Most accessors are synchronized, so calls on
 * one instance run one at a time, and free releases the native side.
 */
package galberio.navtrack;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

import galberio.NativeObject;

public class Track extends NativeObject
{
	private final String TAG = Track.class.getSimpleName();

	public static class TrackCreateException extends Exception
	{
		private static final long serialVersionUID = -3036518634953820498L;
		
		public TrackCreateException(String msg) 
		{
			super(msg);
		}
	}
	
	/**
	 * With createFromFile false, an empty file is made at the path before the native track is
	 * built. An IOException there is only printed, so the native create call decides the outcome.
	 * When create returns false, the error is logged and TrackCreateException is thrown, so a
	 * constructed Track always has its native object.
	 */
	public Track(String filename, int lineToPaintAsMax, boolean createFromFile) throws TrackCreateException
	{
		if(!createFromFile){
			File tmpTrackFile = new File(filename);
			
			try {
				tmpTrackFile.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if(!create(filename, lineToPaintAsMax, createFromFile))
		{
			Log.e(TAG, "Error creating track from file "+filename);
			throw new TrackCreateException("Impossible to create the native object");
		}
	}
		
	private native boolean create(String filename, int lineToPaintAsMax, boolean createFromFile);
	
	/**
	 * Loads an existing track file, passing 1 as lineToPaintAsMax.
	 */
	public Track(String filename) throws TrackCreateException
	{
		this(filename, 1, true);
	}
	
	private native void loadTrackDataNative(Track outTrack);
	
	public void loadTrackData(Track outTrack)
	{
		loadTrackDataNative(outTrack);
	}
	
	public synchronized native boolean 	insertPoint(TrackPoint atrackPoint, boolean updatePersistentStorage);
	public synchronized native boolean 	saveTrack();
	public synchronized native boolean 	saveTrackAs(String newFileName);
	public synchronized native void 	refreshData();
	public synchronized native int 		getSegmentCount();
	
	@Override
	protected native void free();

	public synchronized native int 		getValidPointCount();
	public synchronized native int 		getPointCount();
	
	public synchronized native long 	getElapsedTime();
	public synchronized native String 	getFilename();
	public synchronized native void 	clear();
	/**
	 * Fills the caller's vector with the track's segments rather than returning a new one.
	 */
	public synchronized native void 	retrieveTrack(Vector<TrackSegment> thePointsInsideRect);
	public synchronized native void 	getPointsInsideRect(Point3D tlPoint, Point3D brPoint, long maxDuration, Vector<Vector<Vector<Point3D>>> thePointsInsideRect);
	
	public synchronized native void 	getFirstAndLast(TrackPoint first, TrackPoint last);
}
