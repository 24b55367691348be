package com.jalrano.ordertrack.realtime.callbacks;

import io.socket.client.Ack;
import io.socket.engineio.client.Transport;

/**
 * Socket life-cycle events, as the real-time connection receives them from socket.io.
 */
public interface IOCallback {

	public void onConnect();

	public void onDisconnect();

	/**
	 * Receives an Exception, while RealTimeConnectionCallback.onError takes a String message.
	 */
	public void onError(Exception socketIOException);

	/**
	 * Receives every event name with its ack and raw arguments.
	 */
	public void on(String event, Ack ack, Object... args);

	public void onReconnect();

	public void onReconnectFailed(Exception exception);

	public void onTransport(Transport transport);

	public void onKeepAlive();

}
