package com.pelmemex.timbrit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.bumptech.glide.Glide;
import com.loopj.android.http.AsyncHttpClient;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.User;
import com.strongloop.android.loopback.AccessToken;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.UserRepository;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;
import com.strongloop.android.remoting.VirtualObject;

import cz.msebera.android.httpclient.client.HttpResponseException;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * Test helpers for code that talks to the backend stand-in (started by scripts/test.sh): a fresh
 * client for each test, and waiting for replies, which arrive on the main looper.
 */
public final class Backend {

    private Backend() {
    }

    /**
     * Drops what an earlier test left in process-wide state: the client, the event bus (its screens
     * are never stopped, so they would still take this test's events), Glide and FileProvider.
     */
    public static void reset() throws Exception {
        Field client = LoopbackClient.class.getDeclaredField("_client");
        client.setAccessible(true);
        client.set(null, null);
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        Glide.tearDown();
        // FileProvider keeps the folders of an earlier test's files.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Sends the app's later backend calls to a closed port, as without a network, or back. The
     * client then tries each call once, so a failure is known at once.
     */
    public static void offline(boolean offline) throws Exception {
        Field url = com.strongloop.android.remoting.adapters.RestAdapter.class.getDeclaredField("url");
        url.setAccessible(true);
        url.set(LoopbackClient.getInstance(), offline ? "http://127.0.0.1:1/api" : LoopbackClient.getApiEndPoint());
        http().setMaxRetriesAndTimeout(0, 0);
    }

    /** Waits until every backend call the app has made has been answered. */
    public static void awaitCalls() throws Exception {
        ThreadPoolExecutor calls = (ThreadPoolExecutor) http().getThreadPool();
        await(() -> calls.getCompletedTaskCount() == calls.getTaskCount());
    }

    /** The HTTP client that the app's backend calls go through. */
    public static AsyncHttpClient http() throws Exception {
        Field client = com.strongloop.android.remoting.adapters.RestAdapter.class.getDeclaredField("client");
        client.setAccessible(true);
        return (AsyncHttpClient) client.get(LoopbackClient.getInstance());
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

    /** Saves a model and waits; answers the error, or null on success. */
    public static Throwable save(Model model) {
        AtomicReference<Object> done = new AtomicReference<>();
        model.save(new VoidCallback() {
            @Override
            public void onSuccess() {
                done.set(Boolean.TRUE);
            }

            @Override
            public void onError(Throwable t) {
                done.set(t);
            }
        });
        Object result = await(done);
        return result instanceof Throwable ? (Throwable) result : null;
    }

    public static <T extends VirtualObject> List<T> find(BaseRepository<T> repository, BaseRepository.Filter filter) {
        AtomicReference<List<T>> result = new AtomicReference<>();
        repository.find(filter, new ListCallback<T>() {
            @Override
            public void onSuccess(List<T> objects) {
                result.set(objects);
            }

            @Override
            public void onError(Throwable t) {
                throw new AssertionError(t);
            }
        });
        return await(result);
    }

    /** Logs in and answers the user, or the error. */
    public static <U extends User> Object login(UserRepository<U> repository, String email, String password) {
        AtomicReference<Object> result = new AtomicReference<>();
        repository.loginUser(email, password, new UserRepository.LoginCallback<U>() {
            @Override
            public void onSuccess(AccessToken token, U user) {
                result.set(user);
            }

            @Override
            public void onError(Throwable t) {
                result.set(t);
            }
        });
        return await(result);
    }

    public static int status(Object error) {
        return ((HttpResponseException) error).getStatusCode();
    }

    public static User createUser(String email) {
        User user = LoopbackClient.getInstance().getModels().getUserRepository().createUser(email, "secret1");
        user.setName("Ana");
        assertEquals(null, save(user));
        return user;
    }

    public static Professional createProfessional(String email, String categoryId) {
        Professional professional = LoopbackClient.getInstance().getModels().getProfessionalRepository().createUser(email, "secret1");
        professional.setName("Pablo");
        professional.setCategoryIds(new ArrayList<>(Arrays.asList(categoryId)));
        professional.setSubcategoryIds(new ArrayList<>());
        assertEquals(null, save(professional));
        return professional;
    }

    /** A new user, signed in through the app's login (password "secret1"). */
    public static User signInUser() {
        User user = createUser(uniqueEmail("user"));
        return (User) login(LoopbackClient.getInstance().getModels().getUserRepository(), user.getEmail(), "secret1");
    }

    /** A new professional working in categoryId, signed in through the app's login. */
    public static Professional signInProfessional(String categoryId) {
        Professional professional = createProfessional(uniqueEmail("pro"), categoryId);
        return (Professional) login(LoopbackClient.getInstance().getModels().getProfessionalRepository(), professional.getEmail(), "secret1");
    }

    /** Waits for the activity to start one of the given class, and opens it as the app would. */
    public static <T extends Activity> T follow(Activity from, Class<T> activityClass) {
        Intent intent = nextStarted(from);
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** The dialog shown last, after the looper has run. */
    public static Dialog latestDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** The text of the dialog shown last, or "" when it is not a message dialog. */
    public static String dialogText() {
        Dialog dialog = latestDialog();
        TextView content = dialog instanceof MaterialDialog ? ((MaterialDialog) dialog).getContentView() : null;
        return content != null ? content.getText().toString() : "";
    }

    /** The text of the TextView with that id under parent. */
    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** An email no earlier test or run has used. */
    public static String uniqueEmail(String name) {
        return name + System.nanoTime() + "@example.com";
    }
}
