package it.brinotor.net;

/**
 * Listeners of this type will be notified when
 * active network is connected and when not.
 */
public interface IConnectionAvailabilityListener{
	
	/**
	 * Called when a connectivity broadcast finds the active network connected.
	 */
	public void onConnectionAvailable();
	/**
	 * Called when a broadcast reports no connectivity at all.
	 */
	public void onConnectionLost();
}
