/*
 * Serializable holder of per-run statistics: counter, speeds, height sums, distance, weighted
 * speed sum and climb and descent times.
 */
package it.brinotor.track;

import java.io.Serializable;

public class MyDataPack implements Serializable {
	private static final long serialVersionUID = -4514491590809933726L;
	public int counter;
	public double speed_max, speed_avg, speed_avg_climb, speed_avg_descent;
	public double posHeightSum, negHeightSum, totalDescent, totalClimb,
			distance, fakeAvgSum;
	public long elapsed_time_descent, elapsed_time_climb;
}
