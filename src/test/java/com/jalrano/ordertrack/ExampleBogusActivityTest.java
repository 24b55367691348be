/*
 * Runs ExampleBogusActivity under Robolectric against the class's TrackingServer and watches the
 * app only through its log lines under tag "ClientExample" and the server's watcher counts.
 * awaitLog pumps the main looper so the app's posted callbacks run, while awaitWatchers only
 * sleeps, because the server's state changes on its own threads. All the tests in the class share
 * one server, so anything a test changes on it must be put back.
 */
package com.jalrano.ordertrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The example app's flow, through the stand-in tracking server. */
@RunWith(RobolectricTestRunner.class)
public class ExampleBogusActivityTest extends StandInServerTest {

    /**
     * Returns every line logged so far, so counts are cumulative within a test. This is why the
     * second activity waits for a second "connected".
     */
    static List<String> appLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ClientExample")) {
            lines.add(item.msg);
        }
        return lines;
    }

    /** Pumps the main looper until the app has logged the line, or fails after 20 s. */
    static void awaitLog(String line, int count) throws InterruptedException {
        // At most 400 rounds of 50 ms, i.e. 20 s. The final assert wants exactly count
        // occurrences, so an extra one also fails, and the whole log is printed as the message.
        for (int i = 0; i < 400 && Collections.frequency(appLog(), line) < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(appLog().toString(), count, Collections.frequency(appLog(), line));
    }

    static void awaitWatchers(String room) throws InterruptedException {
        // The watch request reaches the server asynchronously, so this polls the room's watcher
        // count for up to 20 s.
        for (int i = 0; i < 400 && server.watchers(room) == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(server.watchers(room) > 0);
    }

    @Test
    public void signsInConnectsWatchesAndReconnectsWithStoredCredentials() throws Exception {
        ActivityController<ExampleBogusActivity> first = Robolectric.buildActivity(ExampleBogusActivity.class).setup();
        awaitLog("sign in succeeded", 1);
        awaitLog("connected", 1);
        awaitWatchers("order:asdfg");
        // Status 2 with a driver uuid is what the app logs as "order started", after which it
        // should join the driver's room.
        admin("/orders/asdfg?status=2&driver_uuid=aassvv");
        awaitLog("order started", 1);
        awaitWatchers("driver:aassvv");
        admin("/drivers/aassvv?lat=32.1&lng=34.8");
        awaitLog("driver location: 32.1, 34.8", 1);
        first.destroy();
        awaitLog("disconnected", 1);

        // A new activity must connect with the token already kept in shared preferences, so "sign
        // in succeeded" stays at one.
        ActivityController<ExampleBogusActivity> second = Robolectric.buildActivity(ExampleBogusActivity.class).setup();
        awaitLog("connected", 2);
        assertEquals(1, Collections.frequency(appLog(), "sign in succeeded"));
        second.destroy();
    }

    @Test
    public void signInThatEndsAfterTheActivityIsDestroyedDoesNotConnect() throws Exception {
        Robolectric.buildActivity(ExampleBogusActivity.class).setup().destroy();
        awaitLog("sign in succeeded", 1);
        // Gives a late connect 2 s to appear; the exact line "connected" must still be absent
        // after the destroy.
        Thread.sleep(2000);
        assertFalse(appLog().contains("connected"));
    }

    @Test
    public void wrongConfirmationCodeLogsTheServersErrorAndDoesNotConnect() throws Exception {
        // Changes the first seeded customer's code so the app's sign-in fails; the finally block
        // restores "aaa" for later tests on the same server.
        server.customers.get(0).addProperty("confirmation_code", "zzz");
        try {
            ActivityController<ExampleBogusActivity> activity = Robolectric.buildActivity(ExampleBogusActivity.class).setup();
            awaitLog("wrong confirmation code", 1);
            Thread.sleep(1000);
            assertFalse(appLog().contains("connected"));
            activity.destroy();
        } finally {
            server.customers.get(0).addProperty("confirmation_code", "aaa");
        }
    }
}
