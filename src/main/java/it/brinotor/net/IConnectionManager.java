/*
 * Connectivity queries and listener registration. ConnectionManager implements them from the
 * system, and MockConnectionManager from state set by hand.
 */
package it.brinotor.net;

public interface IConnectionManager {

	public boolean isActiveNetworkConnected();

	public boolean isActiveNetworkAvailable();

	public boolean isAnyNetworkConnected();

	/**
	 * Both implementations give -1 when there is no active network.
	 */
	public int getActiveConnectionType();
	
	public boolean addConnectionAvailabilityListener(IConnectionAvailabilityListener listener);
	
	public boolean removeConnectionAvailabilityListener(IConnectionAvailabilityListener listener);
	
	public void removeAllConnectionAvailabilityListener();
	
}
