/*
 * Carries a socket.io acknowledgement back to the callback, tagged with the event name it was
 * created for.
 */
package com.jalrano.ordertrack.realtime.connection;

import com.jalrano.ordertrack.realtime.callbacks.RealTimeConnectionCallback;

import io.socket.client.Ack;

import org.json.JSONObject;

public class JalranoAck implements Ack {

	protected RealTimeConnectionCallback connectionCallback;
	protected String event;

	public JalranoAck(RealTimeConnectionCallback connectionCallback, String event) {
		this.connectionCallback = connectionCallback;
		this.event = event;
	}

	@Override
	public void call(Object... args) {
		// Anything but a JSONObject first argument is ignored; missing keys read as false and an
		// empty message.
		if (args != null && args.length > 0 && args[0] instanceof JSONObject) {
			JSONObject ack = (JSONObject) args[0];
			boolean success = ack.optBoolean("success");
			connectionCallback.onAck(event, success, ack.optString("message"));
		}
	}

}
