package com.pelmemex.timbrit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.bumptech.glide.Glide;
import com.pelmemex.timbrit.models.LoopbackClient;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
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

    /** Waits for the activity to start another one and answers its intent. */
    public static Intent nextStarted(Activity activity) {
        AtomicReference<Intent> started = new AtomicReference<>();
        await(() -> started.updateAndGet(i -> i != null ? i : shadowOf(activity).getNextStartedActivity()) != null);
        return started.get();
    }

    /** Draws the activity's window into target/screens/<name>.png. */
    public static void screenshot(Activity activity, String name) throws Exception {
        View view = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** An email no earlier test or run has used. */
    public static String uniqueEmail(String name) {
        return name + System.nanoTime() + "@example.com";
    }
}
