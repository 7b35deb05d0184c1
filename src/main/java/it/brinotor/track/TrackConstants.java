/*
 * Holds the shared string keys for the local broadcasts and intent extras that carry track
 * statistics, plus integer codes for trail difficulty.
 */
package it.brinotor.track;

public class TrackConstants {

	// USED BY LOCALBROADCASTMANAGER
	public static final String UPDATE_PLOT="update_plot";
	/**
	 * Action of the live statistics broadcast; SkiTrackDetailsActivity filters on this exact value
	 * and reads the extras below from it.
	 */
	public static final String UPDATE_DATA="update_data";	
	public static final String TIME = "time";
	public static final String SKI_TIME = "ski_time";
	public static final String SKI_DISTANCE = "ski_distance";
	public static final String SPEED_SAMPLES = "speed_samples";
	public static final String SKI_DOWN_STEP = "ski_down_step";
	public static final String SPEED_TIME_SAMLES = "time_samples";
	public static final String MAX_SPEED = "max_speed";
	public static final String ALTITUDE_TIME_SAMLES = "altitude_time_samples";
	public static final String ALTITUDE_SAMPLES="altitude_samples";
	public static final String ALTITUDE = "altitude";
	public static final String PUNTUAL_SPEED="puntual_speed";
	public static final String PUNTUAL_ALTITUDE="puntual_altitude";
	public static final String KEY_START_TIME = "KEY_START_TIME";
	public static final String KEY_END_TIME = "KEY_END_TIME";
	public static final String KEY_RUNS = "KEY_RUNS";
	public static final String KEY_LIFTS = "KEY_LIFTS";
	public static final String KEY_TOTAL_TIME = "KEY_TOTAL_TIME";
	/**
	 * The value lacks the final E, and the details screen reads this same spelling, so both sides
	 * must change together.
	 */
	public static final String KEY_TOTAL_DISTANCE = "KEY_TOTAL_DISTANC";
	public static final String KEY_AVG_RUN = "KEY_AVG_RUN";
	public static final String KEY_MAX_SPEED_RUN = "KEY_MAX_SPEED_RUN";
	public static final String KEY_MAX_ELEVATION = "KEY_MAX_ELEVATION";
	public static final String KEY_MIN_ELEVATION = "KEY_MIN_ELEVATION";
	public static final String KEY_LIFT_DISTANCE = "KEY_LIFT_DISTANCE";
	/**
	 * A separate key from KEY_LIFT_DISTANCE with a different value; the details screen reads the
	 * KEY_LIFT_DISTANCE spelling.
	 */
	public static final String KEY_LIFT_DISTANC = "KEY_LIFT_DISTANC";
	public static final String KEY_LIFT_TIME = "KEY_LIFT_TIME";
	public static final String KEY_LIFT_VERTICAL = "KEY_LIFT_VERTICAL";
	public static final String KEY_MAX_SPEED_LAST_RUN="KEY_MAX_SPEED_LAST_RUN";
	public static final String KEY_TOTAL_VERTICAL="KEY_TOTAL_VERTICAL";
	public static final String FIX_TIME = "fix_time";
	/**
	 * Lowercase run-count key that the details screen reads for its run number, distinct from
	 * KEY_RUNS.
	 */
	public static final String RUNS = "runs";
	/**
	 * Difficulty codes run from 0 to 10 without gaps, with -1 for an unknown difficulty.
	 */
	public final static int TrailTourist=0;
	public final static int TrailAmateur=1;
	public final static int TrailExpert=2;
	public final static int TrailGreen=3;
	public final static int TrailBlue=4;
	public final static int TrailRed=5;
	public final static int TrailBlack=6;
	public final static int TrailNursery=7;
	public final static int TrailBlack_Diamond=8;
	public final static int TrailDouble_Black_Diamond=9;
	public final static int TrailTriple_Black_Diamond=10;
	public final static int TrailUnknowunDiff=-1;

}
