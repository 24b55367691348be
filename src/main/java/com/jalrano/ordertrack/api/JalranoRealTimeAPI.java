/*
 * Declares the default server URL, the event names emitted to watch orders, drivers and way
 * points, and the three watch operations.
 */
package com.jalrano.ordertrack.api;

public interface JalranoRealTimeAPI {
    String REAL_TIME_URL = "https://realtime.tracking.example";

    String BROADCAST_EVENT_WATCH_ORDER      = "watch order";
    String BROADCAST_EVENT_WATCH_DRIVER     = "watch driver";
    String BROADCAST_EVENT_WATCH_WAY_POINT  = "watch way point";

    void watchOrder(String uuid) throws RuntimeException;
    void watchDriver(String driver_uuid, String shared_uuid) throws RuntimeException;
    void watchWayPoint(long way_point_id);
}
