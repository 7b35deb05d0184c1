/*
 * Fuses accelerometer and magnetometer readings into a compass heading and reports it to one
 * registered listener. Each sensor's values are smoothed by lowPass; once both vectors exist, a
 * rotation matrix gives the azimuth in degrees. An accumulated angle change gates delivery, so the
 * listener hears the first fix and later only changes beyond the threshold. unregisterListner
 * clears the filter and matrix state so the next registListener starts fresh.
 */
package it.brinotor.map;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

public class Compass implements SensorEventListener {

	private static final String TAG = "Compass";

	private double currentAngle = 0;
	private double oldAngle = 0;
	/**
	 * Threshold in degrees that the accumulated change must exceed before a new azimuth is
	 * reported.
	 */
	private static final int MOVE_TRESHOLD = 5;
	/**
	 * Signed accumulated heading change in degrees, updated on every fused reading.
	 */
	double sum = 0;
	private boolean isRegister = false;
	private boolean firstFix = true;

	private final SensorManager mSensorManager;
	private final Sensor sensorMag;
	private final Sensor sensorGrav;

	private final float[] R;
	private final float[] I;

	private final float[] orientation;

	private CompassInterface listner;

	static final float ALPHA = 0.15f; // if ALPHA = 1, no filter applies.

	public interface CompassInterface {
		public void getAzimuth(float azimuth);
		public void getValues(float[] values);
	}

	public Compass(SensorManager sensorManager) {
		mSensorManager = sensorManager;
		sensorMag = mSensorManager
				.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		sensorGrav = mSensorManager
				.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		R = new float[9];
		I = new float[9];

		orientation = new float[3];
	}

	public void registListener(CompassInterface l) {
		listner = l;
		isRegister = true;
		firstFix = true;
		mSensorManager.registerListener(this, sensorMag,
				SensorManager.SENSOR_DELAY_UI);
		mSensorManager.registerListener(this, sensorGrav,
				SensorManager.SENSOR_DELAY_UI);
	}

	public void unregisterListner() {
		mSensorManager.unregisterListener(this);
		listner = null;
		isRegister = false;
		// Nulling the filtered vectors makes lowPass seed from the next raw reading instead of
		// blending in stale values.
		grav = null;
		mag = null;
		for (int ii = 0; ii < 3; ii++)
			orientation[ii] = 0;
		for (int ii = 0; ii < 9; ii++) {
			R[ii] = I[ii] = 0;
		}
	}

	public boolean isRegistered() {
		return isRegister;
	};

	private float[] grav;
	private float[] mag;

	public void onSensorChanged(SensorEvent event) {
		float azimuth = 0f;
		currentAngle = 0;
		float[] readings;
		
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			Log.i(TAG, "got event TYPE_ACCELEROMETER");
			// Cloning gives the filter its own array, so smoothing in place never writes into
			// event.values.
			readings = event.values.clone();
			grav = lowPass(readings, grav);

		} else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
			Log.i(TAG, "got event TYPE_MAGNETIC_FIELD");
			readings = event.values.clone();
			mag = lowPass(readings, mag);

		}

		if (grav != null && mag != null) {
			SensorManager.getRotationMatrix(R, I, grav, mag);

			SensorManager.getOrientation(R, orientation);
			currentAngle = Math.toDegrees(orientation[0]);
			// A reversal after a large run is measured from the threshold: with sum 12, oldAngle
			// 30 and currentAngle 28, sum becomes 5 + (28 - 30) = 3; the negative branch mirrors
			// this.
			if (sum > 0) {

				if (currentAngle > oldAngle) {
					sum += currentAngle - oldAngle;
				} else if (sum > MOVE_TRESHOLD) {
					sum = MOVE_TRESHOLD + currentAngle - oldAngle;
				} else {
					sum += currentAngle - oldAngle;
				}
			} else if (sum < 0) {
				if (currentAngle > oldAngle) {
					if (sum < -MOVE_TRESHOLD) {
						sum = -MOVE_TRESHOLD + currentAngle - oldAngle;
					} else {
						sum += currentAngle - oldAngle;
					}
				} else {
					sum += currentAngle - oldAngle;
				}
			} else {
				sum += currentAngle - oldAngle;
			}

			oldAngle = currentAngle;
			Log.d(TAG, " sum " + sum + " currentAngle " + currentAngle
					+ " oldAngle " + oldAngle);

			// firstFix forces one report straight after registration even when the heading has not
			// moved.
			if (Math.abs(sum) > MOVE_TRESHOLD || firstFix) {
				if (firstFix)
					firstFix = false;
				
				
				azimuth = (float) Math.toDegrees(orientation[0]); // orientation
																	// contains:
																	// azimuth,
																	// pitch and
																	// roll

				if (listner != null)
					listner.getAzimuth(-azimuth);
			}

			Log.d(TAG, "azimuth " + orientation[0] + " pitch " + orientation[1]
					+ " roll " + orientation[2]);
		}

	}

	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Exponential smoothing moves each component ALPHA of the way toward the reading, e.g. output
	 * 10 and input 20 give 11.5. With no prior output the raw input becomes the state, and output
	 * is updated in place.
	 */
	protected float[] lowPass(float[] input, float[] output) {
		if (output != null) {
			for  (int ii = 0; ii < input.length; ii++) {
				output[ii] = output[ii] + ALPHA * (input[ii] - output[ii]);
			}
			return output;
		}
		return input;
	}
}
