package com.jalrano.ordertrack.realtime.event_listeners;

import com.jalrano.ordertrack.models.Driver;

/**
 * Callbacks for order status changes; the first three carry the driver involved, the rest carry no
 * data.
 */
public interface OrderStatusListener {

	/**
	 * Called when the order is assigned to a driver
	 *
	 * @param driver the assigned driver
	 */
	public void onOrderAssigned(Driver driver);

	/**
	 * Called when the order is accepted by a driver
	 *
	 * @param driver the accepted driver
	 */
	public void onOrderAccepted(Driver driver);

	/**
	 * Called when the order is started by a driver
	 *
	 * @param driver the driver who started the order
	 */
	public void onOrderStarted(Driver driver);

	/**
	 * Called when the driver arrives
	 */
	public void onOrderArrived();

	/**
	 * Called when the order is done
	 */
	public void onOrderDone();

	/**
	 * Called when the order is canceled
	 */
	public void onOrderCanceled();

}
