/*
 * Base callback that routes every named server event to a RealTimeEventHandler, passing the first
 * argument as its payload or null when there are none.
 */
package com.jalrano.ordertrack.callbacks;

import com.jalrano.ordertrack.realtime.api.RealTimeEventHandler;

import io.socket.client.Ack;

import org.json.JSONObject;

public abstract class ApiCallback implements RealTimeApiCallback {
    protected RealTimeEventHandler eventHandler;

    public ApiCallback(RealTimeEventHandler eventHandler) {
        this.eventHandler = eventHandler;
    }

    @Override
    public void onEvent(String event, Object... args) {
        // The cast throws ClassCastException if the first argument is not a JSONObject.
        eventHandler.handleEvent(event, args.length > 0 ? (JSONObject)args[0] : null);
    }

    @Override
    public void onEvent(String event, Ack ack, Object... args) {
        eventHandler.handleEvent(event, args.length > 0 ? (JSONObject)args[0] : null);
    }
}
