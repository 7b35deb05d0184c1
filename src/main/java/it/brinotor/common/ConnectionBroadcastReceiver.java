/*
 * Receives connectivity broadcasts, asks the application's connection manager for the current
 * state and relays it to every registered ConnectionNotifier. Listeners register through the
 * static add and remove methods, so one list serves all receiver instances.
 */
package it.brinotor.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import it.brinotor.BrinotorApplication;
import it.brinotor.net.IConnectionManager;

import java.util.Collection;
import java.util.Collections;
import java.util.Vector;

public class ConnectionBroadcastReceiver extends BroadcastReceiver {
	
	private static final String TAG = "CONNECTIONBROADCASTRECEIVER";	
	public interface ConnectionNotifier {
		void onConnectionActive(int connectionType);
		void onConnectionGone();

	}
	private static Collection<ConnectionNotifier> notifiers =
		Collections.synchronizedCollection(new Vector<ConnectionNotifier>());
@Override
public void onReceive(Context context, Intent intent) {
	
	IConnectionManager connectionManager = BrinotorApplication.getConnectionManager();
	boolean isConnected = connectionManager.isActiveNetworkConnected();
	int connectionType = connectionManager.getActiveConnectionType();
	
	// Iterating a synchronized collection needs its lock held by hand; add and remove take the
	// same lock, so another thread cannot change the list mid-loop.
	synchronized (notifiers) {
		if(isConnected)
		{
			for (ConnectionNotifier n : notifiers) 
			{		
				n.onConnectionActive(connectionType);
			}
		}
		else
		{
			for (ConnectionNotifier n : notifiers)
			{
				n.onConnectionGone();
			}
			Log.i(TAG, "Connection has gone");
		}
		
	}
}

/**
 * The Vector keeps duplicates, so a notifier added twice is called twice per broadcast.
 */
public static void addNotifier(ConnectionNotifier n) {
	notifiers.add(n);
}

public static boolean removeNotifier(ConnectionNotifier n) {
	return notifiers.remove(n);
}

/**
 * Checks whether a network is actually enabled.
 * @return true if there is a valid connection
 */
public static boolean isConnectionEnabled(Context context) {
	// Checks availability, not the connected state that onReceive uses.
	IConnectionManager cm = BrinotorApplication.getConnectionManager();
	return cm.isActiveNetworkAvailable(); 
	}

}
