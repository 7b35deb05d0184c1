/*
 * Implements IConnectionManager from state set by calls rather than by the system. A single flag
 * answers all three connectivity queries. The notify methods first change the stored state and
 * then call each non-null listener. A new instance reports connected, with connection type -1.
 */
package it.brinotor.net;

import java.util.LinkedList;

public class MockConnectionManager implements IConnectionManager {
    private boolean networkConnected = true;
    private int connectionType = -1;
    private LinkedList<IConnectionAvailabilityListener> listeners;

    public MockConnectionManager() {
        listeners = new LinkedList<IConnectionAvailabilityListener>();
    }

    @Override
    public boolean isActiveNetworkConnected() {
        return networkConnected;
    }

    @Override
    public boolean isActiveNetworkAvailable() {
        return networkConnected;
    }

    @Override
    public boolean isAnyNetworkConnected() {
        return networkConnected;
    }

    @Override
    public int getActiveConnectionType() {
        return connectionType;
    }

    /**
     * The state changes before the listeners are called, so a listener that queries the manager in
     * its callback already sees the new state.
     */
    public void notifyNoConnectionAvailable() {
        networkConnected = false;
        connectionType = -1;
        for (IConnectionAvailabilityListener listener : listeners)
            if (listener != null) listener.onConnectionLost();
    }

    /**
     * The given type becomes what getActiveConnectionType returns from then on.
     */
    public void notifyConnectionAvailable(int connectionType) {
        networkConnected = true;
        this.connectionType = connectionType;
        for (IConnectionAvailabilityListener listener : listeners)
            if (listener != null) listener.onConnectionAvailable();
    }

    /**
     * Changes the state without notifying any listener.
     */
    public void setUp(boolean networkConnected, int connectionType) {
        this.networkConnected = networkConnected;
        this.connectionType = connectionType;
    }

    @Override
    public boolean addConnectionAvailabilityListener(IConnectionAvailabilityListener listener) {
        synchronized (listeners) {
            return listeners.add(listener);
        }
    }

    @Override
    public boolean removeConnectionAvailabilityListener(IConnectionAvailabilityListener listener) {
        synchronized (listeners) {
            return listeners.remove(listener);
        }
    }

    @Override
    public void removeAllConnectionAvailabilityListener() {
        synchronized (listeners) {
            listeners.clear();
        }
    }
}
