package it.brinotor.nativelib;

import java.io.InvalidObjectException;
import java.util.Calendar;

/**
 * Class representing a Current station.
 * This class does not represent an entire Current station for one-time
 * usage, but rather it allows the App to contact native code for every
 * necessary call.
 *
 * <br><br>In order to produce new {@link it.brinotor.nativelib.Current} instances,
 * {@link galberio.MainControl} is to be used:
 *
 * <p>
 * Create a new {@link it.brinotor.nativelib.Current} object from a URL<br>
 * <code>Current currentStation = currentControl.createCurrentObjectFromUrl(tpcString);</code>
 * </p>
 * <br><br>All calls to methods on the new {@link it.brinotor.nativelib.Current} object
 * that return complex objects (such as {@link CurrentSample} or
 * {@link CurrentSample}[]) are interfaced to native side
 * correspondingly, therefore they might fail, return null or return
 * inconsistent values.
 *
 */
public class Current extends NavStation {

	/**
	 * Index of the flood events.
	 */
	public static final int FLOOD_EVENTS = 0;

	/**
	 * Index of the ebb events.
	 */
	public static final int EBB_EVENTS = 1;

	/**
	 * Index of the slack events.
	 */
	public static final int SLACK_EVENTS = 2;


	/**
	 * Class representing a current sample.
	 * Each sample represent a time instant and stores informations for that time.
	 *
	 */
	public static final class CurrentSample {

		/**
		 * CTOR.
		 *
		 * @param speed Current speed.
		 * @param direction Current direction.
		 * @param time Time instant.
		 */
		public CurrentSample(double speed, double direction, long time) {
			// Fields are public and mutable, so any caller holding a sample can change it after
			// native code has filled it.
			this.speed = speed;
			this.direction = direction;
			this.time = time;
		}

		/**
		 * Instances are created from native code through the constructor, so the field names and
		 * types must stay as they are or native lookups will fail.
		 */
		public double speed;
		public double direction;
		/**
		 * Time instant of this sample; the unit is whatever the native side supplies and it is not
		 * converted here.
		 */
		public long time;
	}

	/**
	 * CTOR.
	 *
	 * @param tcs Current station string description.
	 *
	 * @exception InvalidObjectException Triggered when {@link #create(String)} native method
	 * returns an error.
	 */
	public Current(String tcs) throws InvalidObjectException {
		// Construction is handed to NavStation, which throws InvalidObjectException when the
		// native create call reports failure.
		super(tcs);
	}

	/**
	 * Return the current events around the day set by the input Calendar, grouped by event type.
	 *
	 * @param calendar Time instant (day will be used as reference).
	 *
	 * @return The current samples grouped by event type. CurrentSample[FLOOD_EVENTS][i]: all the flood samples.
	 */
	public native CurrentSample[][] getDailyEvents(Calendar calendar);


	/**
	 *
	 * Return the current samples of the day set in the input Calendar.
	 * @param calendar Time instant (day will be used as reference).
	 *
	 * @return The current samples reguarding the input day.
	 */
	public native CurrentSample[] getDailyPrediction(Calendar calendar);

	/**
	 *
	 * Return the current samples of the week starting from the day set in the input Calendar.
	 * @param calendar Time instant (day will be used as reference).
	 *
	 * @return The current samples reguarding the input week.
	 */
	public native CurrentSample[] getWeekCurrentPrediction(Calendar calendar);

	/**
	 * @hide
	 */
	@Override
	protected native boolean create(String tcs);
}
