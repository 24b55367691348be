/*
 * Routes each incoming real-time event to a RealTimeEventHandler with its first argument as the
 * JSON payload; connection callbacks are left to subclasses.
 */
package com.jalrano.ordertrack.realtime.callbacks;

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
		// With no arguments the handler receives null; arguments after the first are ignored.
		eventHandler.handleEvent(event, args.length > 0 ? (JSONObject) args[0] : null);
	}

	@Override
	public void onEvent(String event, Ack ack, Object... args) {
		eventHandler.handleEvent(event, args.length > 0 ? (JSONObject)args[0] : null);
	}

}
