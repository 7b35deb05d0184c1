/*
 * Holds the distance-measuring state (two pin positions, visibility and which pin shows the
 * balloon) in one shared object so it can be restored.
 */
package it.brinotor.common;

import android.graphics.Point;

public class CommonShareData {		

	public DistanceDataForRestore mDistanceData = new DistanceDataForRestore();
	
	public class DistanceDataForRestore
	{
		public Point mDistancePin1;
		public Point mDistancePin2;
		public boolean mVisible;
		public int mBalloonPin;
		
		private DistanceDataForRestore mDistanceData;
		
		public DistanceDataForRestore()
		{
			// mDistanceData is always null in a fresh instance, so this branch always runs and the
			// object ends up referring to itself.
			if(mDistanceData == null)
			{
				mDistancePin1 = new Point(0,0);
				mDistancePin2 = new Point(0,0);
				mVisible = false;
				mBalloonPin = 0;
				
				mDistanceData = this;
			}
		}
		
		public DistanceDataForRestore getDistanceData()
		{
			return mDistanceData;
		}
		
		public void storePinsPosition(Point pin1, Point pin2)
		{
			// Keeps the caller's Point objects, not copies.
			mDistancePin1 = pin1;
			mDistancePin2 = pin2;
		}
		
		public void storeDistanceButtonState(boolean distanceButtonState) {
			mVisible = distanceButtonState;
		}

		public void storeWhichPinHasBalloon(int pinBaloonIndex) {
			mBalloonPin = pinBaloonIndex;			
		}		
	}
}
