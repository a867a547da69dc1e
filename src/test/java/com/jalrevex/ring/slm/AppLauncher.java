package com.jalrevex.ring.slm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start here, with Robolectric as its host: builds MainActivity and keeps it serving
 * on port 8383 until stopped. Left out of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void serve() throws InterruptedException {
        Robolectric.buildActivity(MainActivity.class).setup();
        // The join never returns, so the activity and its server on port 8383 stay up until the
        // process stops.
        Thread.currentThread().join();
    }
}
