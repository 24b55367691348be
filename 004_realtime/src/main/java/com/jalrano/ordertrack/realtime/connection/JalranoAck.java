/*
 * Relays the server's acknowledgement of one emitted event to a connection callback, tagged with
 * the event name captured at construction.
 */
package com.jalrano.ordertrack.realtime.connection;

import com.jalrano.ordertrack.realtime.callbacks.RealTimeConnectionCallback;

import io.socket.IOAcknowledge;

import org.json.JSONObject;

public class JalranoAck implements IOAcknowledge {

	protected RealTimeConnectionCallback connectionCallback;
	protected String event;

	public JalranoAck(RealTimeConnectionCallback connectionCallback, String event) {
		this.connectionCallback = connectionCallback;
		this.event = event;
	}

	@Override
	public void ack(Object... objects) {
		// Acks with no arguments or a non-JSON first argument are dropped; missing keys read as
		// false and an empty string.
		if (objects != null && objects.length > 0 && objects[0] instanceof JSONObject) {
			final JSONObject ack = (JSONObject) objects[0];
			boolean success = ack.optBoolean("success");
			connectionCallback.onAck(event, success, ack.optString("message"));
		}
	}

}
