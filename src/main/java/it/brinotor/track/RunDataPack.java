/*
 * Statistics holder filled by NaviRunInfo.dataPackInfos; same fields as MyDataPack, not
 * serializable.
 */
package it.brinotor.track;

public class RunDataPack {
	double speed_max, speed_avg, speed_avg_climb, speed_avg_descent;
	double posHeightSum, negHeightSum, totalDescent, totalClimb, distance, fakeAvgSum;
	long elapsed_time_descent, elapsed_time_climb;
	int counter;
}
