/*
 * Implements every OrderStatusListener callback as an empty method, so it serves as
 * JalranoEventHandler's default listener and as a base class that overrides only the callbacks
 * needed.
 */
package com.jalrano.ordertrack.realtime.event_listeners;

public class OrderStatusAdapter implements OrderStatusListener {

    public OrderStatusAdapter() {
    }

    @Override
    public void onOrderAssigned(String driver_uuid) {

    }

    @Override
    public void onOrderAccepted(String driver_uuid) {

    }

    @Override
    public void onOrderStarted(String driver_uuid) {

    }

    @Override
    public void onOrderArrived() {

    }

    @Override
    public void onOrderDone() {

    }

    @Override
    public void onOrderCanceled() {

    }
}
