/*
 * Gives every OrderStatusListener method an empty body, so a subclass overrides only the order
 * transitions it needs.
 */
package com.jalrano.ordertrack.realtime.event_listeners;

import com.jalrano.ordertrack.models.Driver;

public class OrderStatusAdapter implements OrderStatusListener {

	@Override
	public void onOrderAssigned(Driver driver) {

	}

	@Override
	public void onOrderAccepted(Driver driver) {

	}

	@Override
	public void onOrderStarted(Driver driver) {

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
