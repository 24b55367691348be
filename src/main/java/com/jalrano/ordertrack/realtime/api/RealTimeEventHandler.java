/*
 * Declares the event names the server may send and the single handleEvent entry point that
 * receives an event name with its JSON payload. Implementations return whether they acted on the
 * event.
 */
package com.jalrano.ordertrack.realtime.api;

import org.json.JSONObject;

public interface RealTimeEventHandler {
    String EVENT_ORDER_UPDATE               = "order update";
    String EVENT_ORDER_DONE                 = "order done";
    String EVENT_DRIVER_LOCATION_CHANGED    = "location update";
    String EVENT_DRIVER_ACTIVITY_CHANGED    = "activity change";
    String EVENT_WAY_POINT_ARRIVED          = "way point arrived";
    String EVENT_WAY_POINT_DONE             = "way point done";
    String EVENT_WAY_POINT_ETA_UPDATE       = "way point eta updated";

    /**
     * Holds each of the seven event constants above once, in declaration order.
     */
    String[] EVENTS = {EVENT_ORDER_UPDATE, EVENT_ORDER_DONE, EVENT_DRIVER_LOCATION_CHANGED,
            EVENT_DRIVER_ACTIVITY_CHANGED, EVENT_WAY_POINT_ARRIVED, EVENT_WAY_POINT_DONE,
            EVENT_WAY_POINT_ETA_UPDATE};

    /**
     * handle connection broadcast event (send-receive)
     * @param event the event type
     * @param args the event arguments
     */
    boolean handleEvent(String event, JSONObject args);
}
