package com.pelmemex.timbrit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.bumptech.glide.Glide;
import com.pelmemex.timbrit.models.LoopbackClient;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Test helpers for code that talks to the backend stand-in (started by scripts/test.sh): a fresh
 * client for each test, and waiting for replies, which arrive on the main looper.
 */
public final class Backend {

    private Backend() {
    }

    /** Drops the process-wide client and sticky events left by an earlier test. */
    public static void reset() throws Exception {
        Field client = LoopbackClient.class.getDeclaredField("_client");
        client.setAccessible(true);
        client.set(null, null);
        EventBus.getDefault().removeAllStickyEvents();
        Glide.tearDown();
    }

    /** Runs the main looper until the condition holds, failing after 15 seconds. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until the reference is set and returns its value. */
    public static <T> T await(AtomicReference<T> result) {
        await(() -> result.get() != null);
        return result.get();
    }

    /** An email no earlier test or run has used. */
    public static String uniqueEmail(String name) {
        return name + System.nanoTime() + "@example.com";
    }
}
