/*
 * Acknowledgement for one emitted event: the server's reply is turned into an onAck call carrying
 * the event name, success flag and message.
 */
package com.jalrano.ordertrack.connection;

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
    public void call(Object... objects) {
        // Replies that are empty or whose first value is not a JSONObject are ignored; missing
        // keys give false and the optString default.
        if (objects != null && objects.length > 0 && objects[0] instanceof JSONObject) {
            JSONObject ack = (JSONObject)objects[0];
            boolean success = ack.optBoolean("success");
            connectionCallback.onAck(event, success, ack.optString("message"));
        }
    }
}
