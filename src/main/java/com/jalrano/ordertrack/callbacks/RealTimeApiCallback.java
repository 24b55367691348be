package com.jalrano.ordertrack.callbacks;

import com.jalrano.ordertrack.realtime.callbacks.RealTimeConnectionCallback;

import io.socket.client.Ack;

public interface RealTimeApiCallback extends RealTimeConnectionCallback {
    /**
     * handle connection broadcast event (send-receive) with no ack
     * @param event the event type
     * @param args the event arguments
     */
    void onEvent(String event, Object... args);

    /**
     * handle connection broadcast event (send-receive) with ack
     * @param event the event type
     * @param ack the event acknowledge
     * @param args the event arguments
     */
    void onEvent(String event, Ack ack, Object... args);
}
