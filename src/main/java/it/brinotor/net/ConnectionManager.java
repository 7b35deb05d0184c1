/*
 * Wraps Android's ConnectivityManager to answer questions about the active network and all
 * networks. It also turns connectivity-change broadcasts into listener callbacks. The constructor
 * registers the broadcast receiver, so listeners added at any time get later changes. Every access
 * to the listener list locks on the list, and notifications loop over a copy, so a listener can
 * add or remove listeners during its callback.
 */
package it.brinotor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.LinkedList;

public class ConnectionManager implements IConnectionManager{
	
	private ConnectivityManager realConnectivityManager;
	private LinkedList<IConnectionAvailabilityListener> listeners;
	
	public ConnectionManager(Context context) {
		this.realConnectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		// The list is created before the receiver is registered, so a broadcast that arrives at
		// once finds it ready.
		listeners = new LinkedList<IConnectionAvailabilityListener>();
		// The receiver is registered on the application context, not on the given one, which may
		// be an activity.
		context.getApplicationContext().registerReceiver(new ConnectionBroadcastReceiver(), filter);
	}

	@Override
	public boolean isActiveNetworkConnected() {
		NetworkInfo info = realConnectivityManager.getActiveNetworkInfo();
		// With no active network this is false.
		return info != null ? info.isConnected() : false;
	}
	
	@Override
	public boolean isActiveNetworkAvailable() {
		NetworkInfo info = realConnectivityManager.getActiveNetworkInfo();
		// Unlike isActiveNetworkConnected, this is also true while the active network is still
		// connecting.
		return info != null ? info.isConnectedOrConnecting() : false;
	}
	
	@Override
	public boolean isAnyNetworkConnected() {
		NetworkInfo[] info = realConnectivityManager.getAllNetworkInfo();
		// This is true if any network reports connected, whichever network is active.
		for (int con = 0; con < info.length; con++) {
			if (info[con].isConnected()) return true;
		}
		return false;
	}

	@Override
	public int getActiveConnectionType() {
		NetworkInfo info = realConnectivityManager.getActiveNetworkInfo();
		// Gives -1 when there is no active network, otherwise a ConnectivityManager network type
		// constant.
		return info != null ? info.getType() : -1;
	}

	private void notifyNoConnectionAvailable(){
		// Iterates over a copy taken under the listeners lock; null entries are skipped.
		LinkedList<IConnectionAvailabilityListener> snapshot;
		synchronized(listeners){
			snapshot = new LinkedList<IConnectionAvailabilityListener>(listeners);
		}
		for(IConnectionAvailabilityListener listener: snapshot)
			if(listener != null) listener.onConnectionLost();
	}

	/**
	 * Uses the same copy-under-lock approach as notifyNoConnectionAvailable, but calls
	 * onConnectionAvailable.
	 */
	private void notifyConnectionAvailable(){
		LinkedList<IConnectionAvailabilityListener> snapshot;
		synchronized(listeners){
			snapshot = new LinkedList<IConnectionAvailabilityListener>(listeners);
		}
		for(IConnectionAvailabilityListener listener: snapshot)
			if(listener != null) listener.onConnectionAvailable();
	}
	
	@Override
	public boolean addConnectionAvailabilityListener(IConnectionAvailabilityListener listener){
		synchronized(listeners){
			// Duplicates are accepted: a listener added twice is notified twice, and one remove
			// call drops only one copy.
			return listeners.add(listener);
		}
	}
	
	@Override
	public boolean removeConnectionAvailabilityListener(IConnectionAvailabilityListener listener){
		synchronized(listeners){
			return listeners.remove(listener);
		}
	}

	@Override
	public void removeAllConnectionAvailabilityListener(){
		synchronized(listeners){
			listeners.clear();
		}
	}
	
	private class ConnectionBroadcastReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			// A broadcast without this extra counts as having connectivity.
			boolean no_connectivity = intent.getBooleanExtra(
					ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			// If connectivity is reported but the active network is not yet connected, for example
			// still connecting, no callback fires.
			if(no_connectivity) notifyNoConnectionAvailable();
			else if(isActiveNetworkConnected()) notifyConnectionAvailable();
		}

	}
}
