/*
 * Unit tests, with no server, for three pieces. JalranoEventHandler turns event payloads into
 * listener calls, RealTimeAPIManager builds watch payloads over a fake RealTimeConnection that
 * records its broadcasts, and JalranoAck forwards acknowledgements to onAck. Every call lands in
 * the calls list, which is compared as one string at the end, so order, count and absence all
 * matter.
 */
package com.jalrano.ordertrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalrano.ordertrack.api.RealTimeAPIManager;
import com.jalrano.ordertrack.realtime.api.JalranoEventHandler;
import com.jalrano.ordertrack.realtime.callbacks.RealTimeConnectionCallback;
import com.jalrano.ordertrack.realtime.connection.JalranoAck;
import com.jalrano.ordertrack.realtime.connection.RealTimeConnection;
import com.jalrano.ordertrack.realtime.event_listeners.DriverLocationListener;
import com.jalrano.ordertrack.realtime.event_listeners.OrderStatusListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The event handler, the watch requests and the acks, without a server. */
@RunWith(RobolectricTestRunner.class)
public class RealTimeApiTest {
    final List<String> calls = new ArrayList<>();

    /** An order listener that records each call into the given collection. */
    static OrderStatusListener recordingOrders(final Collection<String> calls) {
        // Also used by JalranoClientTest with a blocking queue, so each call is recorded as one
        // string.
        return new OrderStatusListener() {
            public void onOrderAssigned(String driver) { calls.add("assigned " + driver); }
            public void onOrderAccepted(String driver) { calls.add("accepted " + driver); }
            public void onOrderStarted(String driver) { calls.add("started " + driver); }
            public void onOrderArrived() { calls.add("arrived"); }
            public void onOrderDone() { calls.add("done"); }
            public void onOrderCanceled() { calls.add("canceled"); }
        };
    }

    @Test
    public void eventHandlerDispatchesEachStatusAndLocation() throws Exception {
        JalranoEventHandler handler = new JalranoEventHandler();
        handler.setOrderListener(recordingOrders(calls));
        handler.setDriverLocationListener(new DriverLocationListener() {
            public void onLocationChanged(double lat, double lng) { calls.add("location " + lat + "," + lng); }
        });
        for (int status : new int[]{1, 6, 2, 3, 4, 7}) {
            // handleEvent returns true when it dispatched the payload to a listener.
            assertTrue(handler.handleEvent("order update", new JSONObject().put("status", status).put("driver_uuid", "d1")));
        }
        assertTrue(handler.handleEvent("location update", new JSONObject("{\"lat\":1.5,\"lng\":-2}")));
        // Status 5 has no listener method, so it returns false and records nothing, just like a
        // null payload or an unknown event name.
        assertFalse(handler.handleEvent("order update", new JSONObject().put("status", 5)));
        assertFalse(handler.handleEvent("order update", null));
        assertFalse(handler.handleEvent("driver update", new JSONObject()));
        // The integer -2 in the JSON arrives as a double and prints as -2.0.
        assertEquals("[assigned d1, accepted d1, started d1, arrived, done, canceled, location 1.5,-2.0]", calls.toString());
    }

    @Test
    public void watchRequestsSendTheirPayloadsAndRefuseEmptyUuids() {
        // isConnected returns true so the manager sends. broadcast records the event name and the
        // string form of its first argument.
        RealTimeAPIManager api = new RealTimeAPIManager(new RealTimeConnection() {
            public void connect() { }
            public void connect(String token) { }
            public void disconnect() { }
            public boolean isConnecting() { return false; }
            public boolean isConnected() { return true; }
            public void broadcast(String name, Object... args) { calls.add(name + " " + args[0]); }
        });
        api.watchOrder("o1");
        api.watchDriver("d1", "s1");
        // An empty share uuid is left out of the payload, while an empty driver or order uuid
        // throws.
        api.watchDriver("d1", "");
        api.watchWayPoint(7);
        assertEquals("[watch order {\"order_uuid\":\"o1\"}, watch driver {\"driver_uuid\":\"d1\",\"share_uuid\":\"s1\"},"
                + " watch driver {\"driver_uuid\":\"d1\"}, watch way point {\"way_point_id\":7}]", calls.toString());
        // Each lambda must throw a RuntimeException with this exact message. The size check below
        // proves none of them broadcast anything.
        for (Runnable empty : new Runnable[]{() -> api.watchOrder(""), () -> api.watchOrder(null), () -> api.watchDriver(null, "s1")}) {
            try {
                empty.run();
                fail("an empty uuid was sent");
            } catch (RuntimeException expected) {
                assertEquals("uuid must not be empty or null", expected.getMessage());
            }
        }
        assertEquals(4, calls.size());
    }

    @Test
    public void ackReachesOnAckOnlyWhenItIsJson() throws Exception {
        JalranoAck ack = new JalranoAck(new RealTimeConnectionCallback() {
            public void onConnect() { }
            public void onDisconnect() { }
            public void onError(String message) { }
            public void onAck(String event, boolean success, String message) { calls.add(event + " " + success + " " + message); }
        }, "watch order");
        // Only JSON arguments reach onAck. An empty object gives success false with an empty
        // message, and a plain string or no argument gives no call at all.
        ack.call(new JSONObject("{\"success\":true,\"message\":\"ok\"}"));
        ack.call(new JSONObject());
        ack.call("not json");
        ack.call();
        assertEquals("[watch order true ok, watch order false ]", calls.toString());
    }
}
