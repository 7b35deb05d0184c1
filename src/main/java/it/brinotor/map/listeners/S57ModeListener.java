/*
 * Callback pair for entering and leaving S57 chart coverage; the methods take no arguments and
 * report only the change.
 */
package it.brinotor.map.listeners;

/**
 * Told when the map centre enters or leaves an area covered by S57 charts.
 */
public interface S57ModeListener {

	void onEnteringS57Area();

	void onExitingS57Area();
}
