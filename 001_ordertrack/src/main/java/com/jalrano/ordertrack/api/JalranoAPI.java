/*
 * Declares the real-time service address, the event names sent to it and the three watch requests
 * a client can make.
 */
package com.jalrano.ordertrack.api;

/*
 * Jalrano real-time API functions
 */
public interface JalranoAPI {


    public final static String REAL_TIME_URL = "https://realtime.tracking-service.example";

    /**
     * RealTimeAPIManager sends these strings verbatim, spaces included, as socket.io event names.
     */
    public final static String BROADCAST_EVENT_WATCH_ORDER = "watch order";
    public final static String BROADCAST_EVENT_WATCH_DRIVER = "watch driver";


    public final static String BROADCAST_EVENT_WATCH_WAY_POINT = "watch way point";


    public void watchOrder(String order_uuid) throws RuntimeException;

    public void watchDriver(String driver_uuid, String shared_uuid) throws RuntimeException;

    public void watchWayPoint(long way_point_id);

}
