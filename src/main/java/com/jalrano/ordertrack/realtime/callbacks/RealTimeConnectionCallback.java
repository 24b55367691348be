/*
 * Connection lifecycle notifications plus the per-event acknowledgement result that JalranoAck
 * reports.
 */
package com.jalrano.ordertrack.realtime.callbacks;

public interface RealTimeConnectionCallback {
    void onConnect();
    void onDisconnect();
    void onError(String message);
    void onAck(String event, boolean success, String message);
}
