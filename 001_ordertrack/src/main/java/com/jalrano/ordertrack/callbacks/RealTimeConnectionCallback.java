/*
 * Lets the owner hear when the real-time connection opens, closes or fails with a message.
 */
package com.jalrano.ordertrack.callbacks;

public interface RealTimeConnectionCallback {
    public void onConnect();

    public void onDisconnect();

    public void onError(String errorMessage);
}
