/*
 * Exposes native trip statistics: updateTrip feeds it, resetTrip clears it, and it reports
 * distance, time, speeds and record count.
 */
package galberio.navigationfeatures;

import galberio.NativeObject;

public class NavTripInfo extends NativeObject {
	/**
	 * Minimum valid speed used by the no-argument constructor; the other constructor lets callers
	 * pick their own.
	 */
	private static final float MINVALIDSPEED=0.0f;
	public NavTripInfo(){ initNavTripInfo(MINVALIDSPEED);}
	public NavTripInfo(float minValidSpeed){ initNavTripInfo(minValidSpeed);}
	private native void initNavTripInfo(float minValidSpeed);
	@Override protected native void free();
	public native int updateTrip(float vector);
	public native void resetTrip();
	public native float getTotalDistance();
	public native long getTotalElapsedTime();
	public native float getPartialTripDistance();
	public native float getMaxSpeed();
	public native float getAverageSpeed();
	public native long getNoOfRecords();
	private native void initTripdata(float totalDistance, float partialTripDistance, float maxSpeed, float averageSpeed, long noOfRecords, long totalElapsedTime);
}
