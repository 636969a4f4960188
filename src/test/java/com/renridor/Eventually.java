/*
 * Polls a condition after draining the Robolectric main looper, so a test can wait for results
 * that socket or HTTP threads post back to the main thread. It fails with an AssertionError naming
 * the awaited thing once the timeout passes.
 */
package com.renridor;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/**
 * Runs the main looper until a condition holds, for work that other threads hand to it.
 */
public final class Eventually {

    private Eventually() {
    }

    public static void until(String what, Callable<Boolean> condition) throws Exception {
        until(what, 20000, condition);
    }

    public static void until(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that turns true on the
            // last poll still passes.
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // The short sleep gives other threads time to post more work before the next drain.
            Thread.sleep(20);
        }
    }
}
