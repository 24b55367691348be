package com.jalrano.ordertrack;

import static org.junit.Assert.assertEquals;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;

import stubs.TrackingServer;

/** Runs the stand-in tracking server (stubs/) for the test class: one server a class. */
public abstract class StandInServerTest {
    /**
     * Static, so one server is started per test class and all of its tests share it, along with
     * any order or driver state that earlier tests changed.
     */
    static TrackingServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new TrackingServer("stubs/seed.json");
        server.start();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** A call to the stand-in's admin HTTP, as the dispatcher or the driver would make it. */
    static void admin(String pathAndQuery) throws Exception {
        // Admin calls are plain HTTP on port 8080. Any status other than 200 fails the calling
        // test.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:8080" + pathAndQuery).openConnection();
        connection.setRequestMethod("POST");
        assertEquals(200, connection.getResponseCode());
    }
}
