package com.landemex.vodacast;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part of a test: runs the main looper (and the clock) while the app's background tasks, which run on real
 * threads and reach the local server, come back.
 */
public final class HostLoop
{
    private HostLoop() { }

    /** Runs the main looper until the condition holds; fails the test after timeoutMs. */
    public static void waitFor(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException
    {
        long end = System.currentTimeMillis() + timeoutMs;
        // A condition already true returns at once, with no sleep and no looper run.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
        {
            // The sleep gives the background threads time to post their results to the main
            // looper.
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Checked once more after the deadline, so a condition that came true on the last pass
        // still passes.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Lets the main looper's clock run forward by the given time, as the app's delayed posts expect. */
    public static void run(long ms)
    {
        // Runs every post due within ms and leaves the clock that much further on.
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
