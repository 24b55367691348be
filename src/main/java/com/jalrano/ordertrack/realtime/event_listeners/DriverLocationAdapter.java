package com.jalrano.ordertrack.realtime.event_listeners;

/**
 * No-op implementation, used until a driver location listener is set.
 */
public class DriverLocationAdapter implements DriverLocationListener {

    /**
     * Discards the coordinates, so location updates are ignored.
     */
    @Override
    public void onLocationChanged(double lat, double lng) {

    }
}
