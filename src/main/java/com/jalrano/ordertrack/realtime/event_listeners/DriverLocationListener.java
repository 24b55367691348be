package com.jalrano.ordertrack.realtime.event_listeners;

/**
 * Interface for driver location events
 */
public interface DriverLocationListener {

    /**
     * Callback on a change of the watched driver's location
     *
     * @param lat the driver's latitude
     * @param lng the driver's longitude
     */
    public void onLocationChanged(double lat, double lng);
}
