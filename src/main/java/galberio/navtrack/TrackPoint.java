/*
 * Holds one recorded position plus time, speed, bearing, GPS error, depth and elapsed seconds,
 * with a bit set marking which readings are valid. Custom serialization writes only the scalar
 * readings, and compareTo orders track points by time before falling back to Point3D ordering.
 */
package galberio.navtrack;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

public class TrackPoint extends Point3D implements Serializable
{
	private long    time;
	private double 	speed;
	private double 	bearing;
	private int     gpsError;
	private int     depth;
	/**
	 * Bits 0 to 6 follow the *_IS_VALID constants below, for example DEFAULT_FLAGS is 1|2|4|64 =
	 * 71.
	 */
	private short	ValidationFlags;	// bit set of the *_IS_VALID flags
	private long 	elapsedSeconds;
	
	private boolean afterPause = false;
	
	public boolean isAfterPause() {
		return afterPause;
	}

	private static final short DEPTH_IS_VALID = 1;
	private static final short SPEED_IS_VALID = 1 << 1;
	private static final short BEARING_IS_VALID = 1 << 2;
	private static final short WINDSPEED_IS_VALID = 1 << 3;
	private static final short WINDBEARING_IS_VALID = 1 << 4;
	private static final short TEMP_IS_VALID = 1 << 5;
	private static final short GPSERROR_IS_VALID = 1 << 6;
	/**
	 * Covers all seven flag bits: (64 << 1) - 1 = 127.
	 */
	@SuppressWarnings("unused")
	private static final short ALL = (short)((GPSERROR_IS_VALID << 1) - 1);
	public static final short DEFAULT_FLAGS = (short)(GPSERROR_IS_VALID | SPEED_IS_VALID | BEARING_IS_VALID | DEPTH_IS_VALID);	
	
	public short getValidationFlags(){
		return ValidationFlags;
	}
	public long getTime() {
		return time;
	}

	public double getSpeed() {
		return speed;
	}

	public double getBearing() {
		return bearing;
	}

	public int getGpsError() {
		return gpsError;
	}
	
	public int getDepht(){
		return depth;
	}

	public long getElapsedSeconds() {
		return elapsedSeconds;
	}
	
	/**
	 * Yields a point at the origin with time 0 and every other reading at its default.
	 */
	private TrackPoint()
	{
		super(0,0,0);
		time = 0;
	}
	
	public TrackPoint(int aX, int aY, int aZ, long aTime) 
	{
		super(aX, aY, aZ);
		// Integer division drops the milliseconds, e.g. 1234567 becomes 1234000; it truncates
		// toward zero, so -1500 becomes -1000.
		time = (aTime / 1000) * 1000; // we don't want any milliseconds
		speed = 0;
		depth = 0;
		bearing = 0;
		gpsError = 0;
		ValidationFlags = 0;
		elapsedSeconds = 0;
	}
	
	public TrackPoint(int aX, int aY, int aZ, long aTime, 
			int aDepth, double aSpeed, double aBearing, 
			int aGpsError, short aValidationFlags, long anElapsedSeconds) 
	{
		super(aX, aY, aZ);
		time = (aTime / 1000) * 1000; // we don't want any milliseconds
		speed = aSpeed;
		depth = aDepth;
		bearing = aBearing;
		gpsError = aGpsError;
		ValidationFlags = aValidationFlags;
		elapsedSeconds = anElapsedSeconds;
	}

	/**
	 * Writes six values in a fixed order that readObject must match exactly: time, speed, depth,
	 * gpsError, flags, elapsedSeconds. Bearing and afterPause are not in the stream.
	 */
	private void writeObject(ObjectOutputStream o) throws IOException
	{
		o.writeLong(time);				
		o.writeDouble(speed);				
		o.writeInt(depth);
		o.writeInt(gpsError);			
		o.writeShort(ValidationFlags);	
		o.writeLong(elapsedSeconds);   
	}
	
	private void readObject(ObjectInputStream o) throws IOException, ClassNotFoundException
	{
		time = o.readLong();
		speed = o.readDouble();			
		depth= o.readInt(); 
		gpsError= o.readInt(); 	
		ValidationFlags = o.readShort(); 
		elapsedSeconds  = o.readLong(); 
	}

	/**
	 * Leaves every field at its Java default when the stream carries no data for this class.
	 */
	private void readObjectNoData() throws ObjectStreamException
	{
		// do nothing
		
	} 
	
	/**
	 * Two TrackPoints with different times are ordered by time alone, e.g. 2000 before 3000
	 * whatever their coordinates. Equal times, or a plain Point3D argument, fall back to Point3D's
	 * comparison.
	 */
	@Override
	public int compareTo(Point3D another) {
		
		if(another instanceof TrackPoint){
			long pointTime = ((TrackPoint)another).getTime();
			
			if(time != pointTime){
				return Long.compare(time, pointTime);
			}
		}
		
		return super.compareTo(another);
	}
}
