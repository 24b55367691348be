/*
 * Drives JalranoClient's real-time connection against the class's TrackingServer. Each connection
 * callback and listener call becomes a string on one blocking queue, and next() takes them in
 * order, so each test reads as the expected event sequence. Tokens come from a real sign-in so the
 * server accepts the handshake, and @After disconnects whatever client a test left behind.
 */
package com.jalrano.ordertrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jalrano.ordertrack.api.RealTimeAPIManager;
import com.jalrano.ordertrack.realtime.callbacks.RealTimeConnectionCallback;
import com.jalrano.ordertrack.realtime.event_listeners.DriverLocationListener;
import com.jalrano.ordertrack.realtime.event_listeners.OrderStatusListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** JalranoClient against the stand-in tracking server. */
@RunWith(RobolectricTestRunner.class)
public class JalranoClientTest extends StandInServerTest {
    /**
     * One queue for callbacks and listeners, so their relative order is checked too.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    JalranoClient client;

    @After
    public void disconnect() {
        if (client != null) {
            client.disconnect();
        }
    }

    /** A token that the stand-in issued, through the SDK's own sign-in. */
    static String signedInToken() throws Exception {
        // Signs in afresh on each call with the seeded customer's phone and code "aaa".
        JalranoCustomerManager customers = JalranoCustomerManager.getInstance(RuntimeEnvironment.getApplication());
        customers.setCredentials("aaaaa", "-1100");
        return customers.signIn("111", null, "aaa", "-1100").getString("access_token");
    }

    String next() throws InterruptedException {
        // poll returns null after 20 s without an event, which the assert turns into a failure.
        String event = events.poll(20, TimeUnit.SECONDS);
        assertNotNull("no event in time", event);
        return event;
    }

    JalranoClient connected(String token) throws Exception {
        client = new JalranoClient(RuntimeEnvironment.getApplication(), new RealTimeConnectionCallback() {
            public void onConnect() { events.add("connect"); }
            public void onDisconnect() { events.add("disconnect"); }
            public void onError(String message) { events.add("error " + message); }
            public void onAck(String event, boolean success, String message) { events.add("ack " + event + " " + success + " " + message); }
        });
        client.connect(token);
        return client;
    }

    /**
     * Order listener that feeds the same queue as the callbacks.
     */
    final OrderStatusListener orders = RealTimeApiTest.recordingOrders(events);

    @Test
    public void connectsWithIssuedTokenAndDisconnects() throws Exception {
        connected(signedInToken());
        assertEquals("connect", next());
        assertTrue(client.isConnected());
        client.watchOrder("asdfg", orders);
        // Takes the watch ack without checking it, so that the next event read is the disconnect.
        next();
        client.disconnect();
        assertEquals("disconnect", next());
        assertFalse(client.isConnected());
        // A disconnect also ends the order and driver watches.
        assertFalse(client.isWatchingOrders());
        assertFalse(client.isWatchingDrivers());
    }

    @Test
    public void watchOrderIsAckedAndStatusesReachTheListener() throws Exception {
        connected(signedInToken());
        assertEquals("connect", next());
        client.watchOrder("nope", orders);
        // An unknown order is refused through onAck, and the connection stays usable for the next
        // watch.
        assertEquals("ack watch order false unknown order:nope", next());
        client.watchOrder("asdfg", orders);
        assertEquals("ack watch order true watching order:asdfg", next());
        // Statuses 1, 6, 2, 3, 4 and 7 map in turn to assigned, accepted, started, arrived, done
        // and canceled, and they reach the listener in the order they were posted.
        for (int status : new int[]{1, 6, 2, 3, 4, 7}) {
            admin("/orders/asdfg?status=" + status);
        }
        assertEquals("assigned aassvv", next());
        assertEquals("accepted aassvv", next());
        assertEquals("started aassvv", next());
        assertEquals("arrived", next());
        assertEquals("done", next());
        assertEquals("canceled", next());
    }

    @Test
    public void watchDriverGetsLocationChanges() throws Exception {
        connected(signedInToken());
        assertEquals("connect", next());
        client.watchDriver("aassvv", "asdfg", new DriverLocationListener() {
            public void onLocationChanged(double lat, double lng) { events.add("location " + lat + "," + lng); }
        });
        assertEquals("ack watch driver true watching driver:aassvv", next());
        assertTrue(client.isWatchingDrivers());
        admin("/drivers/aassvv?lat=32.5&lng=34.25");
        // The doubles are formatted by string concatenation, so 32.5 and 34.25 print as written.
        assertEquals("location 32.5,34.25", next());
    }

    @Test
    public void watchWayPointIsAckedOverTheSameConnection() throws Exception {
        connected(signedInToken());
        assertEquals("connect", next());
        // watchWayPoint is only on RealTimeAPIManager, so the client's api field is cast. Its acks
        // arrive through the same callback as the others.
        RealTimeAPIManager api = (RealTimeAPIManager) client.api;
        api.watchWayPoint(5001);
        assertEquals("ack watch way point true watching way point:5001", next());
        api.watchWayPoint(42);
        assertEquals("ack watch way point false unknown way point:42", next());
    }

    @Test
    public void tokenThatSignInNeverIssuedIsRefused() throws Exception {
        connected("forged");
        // A refused handshake yields no connect and no error within 5 s, yet the server still
        // received the token.
        assertNull(events.poll(5, TimeUnit.SECONDS));
        assertEquals("forged", server.lastHandshakeToken);
        assertFalse(client.isConnected());
    }

    @Test
    public void disconnectAskedForWhileConnectingIsHonoured() throws Exception {
        String token = signedInToken();
        // The disconnect is called while the handshake is still pending. No connect may follow
        // within 5 s, and a later connect with the same token must still work.
        connected(token).disconnect();
        assertNull(events.poll(5, TimeUnit.SECONDS));
        assertFalse(client.isConnected());
        client.connect(token);
        assertEquals("connect", next());
        assertTrue(client.isConnected());
    }

    @Test
    public void cookieIsReplayedAndDropIsReconnected() throws Exception {
        connected(signedInToken());
        assertEquals("connect", next());
        // The first handshake sends no cookie. After the server drops the connection, the client
        // reconnects on its own and sends back the "tracking_session=" cookie it was given.
        assertNull(server.lastHandshakeCookie);
        server.dropConnections();
        assertEquals("disconnect", next());
        assertEquals("connect", next());
        assertTrue(server.lastHandshakeCookie, server.lastHandshakeCookie.startsWith("tracking_session="));
        assertTrue(client.isConnected());
    }
}
