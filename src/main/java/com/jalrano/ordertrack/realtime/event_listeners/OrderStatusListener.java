package com.jalrano.ordertrack.realtime.event_listeners;

/**
 * Interface for order status events
 */
public interface OrderStatusListener {

    /**
     * Callback on order assigned
     *
     * @param driver_uuid The assigned driver's uuid
     */
    public void onOrderAssigned(String driver_uuid);

    /**
     * Callback on order accepted
     *
     * @param driver_uuid The assigned driver's uuid.
     */
    public void onOrderAccepted(String driver_uuid);

    /**
     * Callback on order started
     *
     * @param driver_uuid The assigned driver's uuid.
     */
    public void onOrderStarted(String driver_uuid);

    /**
     * Callback on order arrived
     */
    public void onOrderArrived();

    /**
     * Callback on order done
     */
    public void onOrderDone();

    /**
     * Callback on order canceled
     */
    public void onOrderCanceled();
}
