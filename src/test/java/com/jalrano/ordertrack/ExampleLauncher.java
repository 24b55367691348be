package com.jalrano.ordertrack;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the example app in its host, Robolectric, against a running stand-in server; not part
 * of the test run. mvn test -Dtest=ExampleLauncher -Dexample.seconds=120 keeps it alive that long,
 * pumping its main looper; its log is printed as it goes (robolectric.logging=stdout).
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {

    @Test
    public void run() throws InterruptedException {
        // example.seconds defaults to 60; -Dexample.seconds=120 gives 120000 ms.
        long end = System.currentTimeMillis() + 1000 * Long.getLong("example.seconds", 60);
        ActivityController<ExampleBogusActivity> app = Robolectric.buildActivity(ExampleBogusActivity.class).setup();
        while (System.currentTimeMillis() < end) {
            // Idling the main looper delivers posted callbacks, which would otherwise wait in the
            // queue.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        app.destroy();
        // Leaves a second for the disconnect to finish before the runner tears down.
        Thread.sleep(1000);
    }
}
