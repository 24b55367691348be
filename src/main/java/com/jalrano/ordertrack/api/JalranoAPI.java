/*
 * Declares methods to watch an order, a driver within an order, or a way point, with a real-time
 * server URL and one broadcast event name per watch.
 */
package com.jalrano.ordertrack.api;

public interface JalranoAPI {

	public final static String REAL_TIME_URL = "https://realtime.jalrano.com";

	// Broadcast Events
	public final static String BROADCAST_EVENT_WATCH_ORDER = "watch order";
	public final static String BROADCAST_EVENT_WATCH_DRIVER = "watch driver";
	public final static String BROADCAST_EVENT_WATCH_WAY_POINT = "watch way point";

	public void watchOrder(String orderCode);

	/**
	 * The driver is watched together with an order code.
	 */
	public void watchDriver(final String driverId, final String orderCode);

	public void watchWayPoint(final long wayPointId);
}
