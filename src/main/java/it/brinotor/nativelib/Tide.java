/*
 * Native-backed tide station: every prediction method is a native call on the station that create
 * built from the description. TideSample is shared by all of them, and Java callers also build it
 * with its time replaced by an absolute instant.
 */
package it.brinotor.nativelib;

import java.io.InvalidObjectException;
import java.util.Calendar;

/**
 * Class representing a Tide station; the predictions are computed on the native side, like those
 * of {@link Current}.
 */
public class Tide extends NavStation {

	/**
	 * A tide height at a time instant.
	 */
	public static final class TideSample {

		/**
		 * Instances are created from native code through this constructor.
		 *
		 * @param value Tide height.
		 * @param time Time instant.
		 */
		public TideSample(float value, long time) {
			this.value = value;
			this.time = time;
		}

		/**
		 * Height; the My Info tide widget treats it as metres.
		 */
		public float value;
		/**
		 * Minutes after that day's midnight in the daily events, but epoch milliseconds in the
		 * samples the My Info widget rebuilds, so check where a sample came from before using it.
		 */
		public long time;
	}

	/**
	 * @param tcs Tide station string description.
	 *
	 * @exception InvalidObjectException Triggered when {@link #create(String)} returns an error.
	 */
	public Tide(String tcs) throws InvalidObjectException {
		super(tcs);
	}

	/**
	 * Return the tide events of the day set by the input Calendar: [0] the minima, [1] the maxima,
	 * each with its time in minutes after that day's midnight.
	 */
	public native TideSample[][] getDailyEvents(Calendar calendar);

	/**
	 * Return the tide samples (one every 3 minutes) of the day set in the input Calendar, or null
	 * if the station has no data for it.
	 */
	public native TideSample[] getDailyPrediction(Calendar calendar);

	/**
	 * Return the tide heights (one every 3 minutes) of the week starting from the input Calendar.
	 */
	public native float[] getWeekTidePrediction(Calendar calendar);

	@Override
	protected native boolean create(String tcs);
}
