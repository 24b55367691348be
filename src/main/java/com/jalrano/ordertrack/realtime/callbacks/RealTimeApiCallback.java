package com.jalrano.ordertrack.realtime.callbacks;

import io.socket.client.Ack;

/**
 * Adds event delivery to the connection callbacks; both overloads receive raw socket arguments.
 */
public interface RealTimeApiCallback extends RealTimeConnectionCallback {

    /**
     * Callback to apply logic when there is needed to divert real-time binded
     * calls to api related functions
     *
     * @param event the event's name
     * @param args the args of the event
     */
    public void onEvent(String event, Object... args);

    /**
     * Callback to apply logic when triggered a real-time event from real-time
     * server.
     *
     * @param event the event's name
     * @param ack the acknowledge object of the event
     * @param args the args of the event
     */
    public void onEvent(String event, Ack ack, Object... args);

}
