package com.jalrano.ordertrack.realtime.callbacks;

/**
 * Tells the real-time connection whether the device has a network to reconnect over.
 */
public interface ConnectivityCallback {

	public boolean isConnectionAvailable();

}
