/*
 * View callbacks; WindBarController calls dismissBaloon on play, frame changes and hideBaloon.
 */
package it.brinotor.weather;

public interface WindControllerInterface {
	void updateData();
	void dismissBaloon();
}
