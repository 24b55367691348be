package com.jalrano.ordertrack.realtime.connection;

/**
 * Minimal contract for a socket connection that can be opened, closed, queried and used to emit
 * events.
 */
public interface RealTimeConnection {

	/**
	 * Opens a new socket
	 */
	public void connect();

	/**
	 * Opens a new socket that sends the given access token in its handshake
	 */
	public void connect(String token);

	/**
	 * Closes the current socket
	 */
	public void disconnect();

	/**
	 * Is the real-time connection establishing
	 *
	 * @return true while connecting
	 */
	public boolean isConnecting();

	/**
	 * Is the real-time connected
	 *
	 * @return true when connected
	 */
	public boolean isConnected();


	/**
	 * Emits the given event with its args over the real-time connection
	 */
	public void broadcast(String name, Object... args);

}
