/*
 * Lifecycle control, state queries and event sending for one real-time connection.
 */
package com.jalrano.ordertrack.connection;

public interface RealTimeConnection {
    void connect();
    void disconnect();
    boolean isConnected();
    boolean isConnecting();
    void broadcast(String event, Object... args);
}
