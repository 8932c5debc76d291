package com.zallevo.mobile.concurrent;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the paused main looper, and lets background work (HTTP, sockets) go on, until the condition holds.
 */
public final class Await {

    public static void await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The promise's outcome, once it has settled. */
    public static <T> AsyncResult<? extends T> await(Promise<T> promise) {
        List<AsyncResult<? extends T>> result = new ArrayList<>();
        promise.register(result::add);
        await(() -> !result.isEmpty());
        return result.get(0);
    }
}
