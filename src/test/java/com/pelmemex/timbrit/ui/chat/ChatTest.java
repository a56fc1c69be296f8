/*
 * Drives the chat screen through the activities that open it, using a user, a professional, a
 * request and their RequestProfessional link that setUp creates fresh for each test. Helpers
 * switch the signed-in account, seed rooms and messages, open a ChatActivity from the budget list,
 * the request screen or a notification, and read rows from the laid-out list. A second Socket.IO
 * client, signed in with the user's token, joins the room to send messages and to collect what the
 * backend broadcasts. Each chat opened through open, and that socket, is shut down after every
 * test, so sockets do not carry over between tests.
 */
package com.pelmemex.timbrit.ui.chat;

import static com.pelmemex.timbrit.Backend.await;
import static com.pelmemex.timbrit.Backend.createProfessional;
import static com.pelmemex.timbrit.Backend.createUser;
import static com.pelmemex.timbrit.Backend.find;
import static com.pelmemex.timbrit.Backend.follow;
import static com.pelmemex.timbrit.Backend.latestDialog;
import static com.pelmemex.timbrit.Backend.login;
import static com.pelmemex.timbrit.Backend.nextStarted;
import static com.pelmemex.timbrit.Backend.save;
import static com.pelmemex.timbrit.Backend.screenshot;
import static com.pelmemex.timbrit.Backend.uniqueEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.koushikdutta.async.future.Cancellable;
import com.koushikdutta.async.future.SimpleCancellable;
import com.koushikdutta.async.http.SimpleMiddleware;
import com.koushikdutta.ion.Ion;
import com.pelmemex.timbrit.Backend;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.Budget;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Message;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.models.Room;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.ui.components.SelectOptionListComponent;
import com.pelmemex.timbrit.ui.cotizaciones.CotizacionActivity;
import com.pelmemex.timbrit.ui.cotizaciones.CotizacionFormActivity;
import com.pelmemex.timbrit.ui.cotizaciones.user.CotizacionUserListActivity;
import com.pelmemex.timbrit.ui.main.MainActivity;
import com.pelmemex.timbrit.ui.solicitud.SolicitudActivity;
import com.pelmemex.timbrit.ui.solicitud.professional.SolicitudProfessionalListingActivity;
import com.torvotia.currencyedittext.CurrencyEditText;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The chat between a user and a professional about one request, opened from the screens that lead
 * to it. The user's other phone, where a job needs one, is a socket signed in with the user's token.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest {

    private LoopbackClient.LoobackModels models;
    private User user;
    private Professional pro;
    private Request request;
    private RequestProfessional link;
    private String userToken;
    /**
     * The room the phone socket joined, which say sends every message into.
     */
    private Object roomId;
    private Socket phone;
    /**
     * Filled on the socket's event thread and read by the test thread, which is why it is a
     * copy-on-write list.
     */
    private final List<JSONObject> received = new CopyOnWriteArrayList<>();
    /**
     * Chats started through open, which closeChats destroys after the test if they are still
     * alive.
     */
    private final List<ActivityController<ChatActivity>> chats = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Reset first, then build the fixtures, so each test gets new ids and an empty room and
        // message history for its link.
        Backend.reset();
        models = LoopbackClient.getInstance().getModels();
        user = createUser(uniqueEmail("chatuser"));
        pro = createProfessional(uniqueEmail("chatpro"), "cat1");
        // The professional is saved again with a picture id, which gives the chat toolbar a
        // picture to load.
        pro.setPictureId("icon-cat3");
        assertNull(save(pro));
        request = new Request();
        request.setRepository(models.getRequestRepository());
        request.setUserId(user.getId().toString());
        request.setDesc("Pierde agua la canilla");
        request.setCategoryIds(Collections.singletonList("cat1"));
        request.setSubcategoryIds(Collections.singletonList("cat1-2"));
        assertNull(save(request));
        // The link joins the request to the professional; rooms, messages and budgets below are
        // all filtered by this link's id.
        link = new RequestProfessional();
        link.setRepository(models.getRequestProfessionalRepository());
        link.setRequestId(request.getId());
        link.setProfessionalId(pro.getId());
        link.setUserId(user.getId());
        assertNull(save(link));
        // Tests start signed in as the user, and the user's token is kept for the phone socket
        // even after asPro replaces the session.
        asUser();
        userToken = models.getUserRepository().getRestAdapter().loadAccessToken();
    }

    /** Opens a chat, to be closed after the test as the system would, so its socket goes too. */
    private ActivityController<ChatActivity> open(Intent intent) {
        // Fails at once if the intent does not target the chat screen.
        assertEquals(ChatActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        chats.add(chat);
        return chat;
    }

    @After
    public void closeChats() {
        for (ActivityController<ChatActivity> chat : chats) {
            // Chats that a test already destroyed itself are skipped, so destroy is not called on
            // them twice.
            if (!chat.get().isDestroyed()) {
                chat.pause().stop().destroy();
            }
        }
        if (phone != null) {
            phone.disconnect();
        }
    }

    /** Signs in on this device as the user, dropping the professional's session. */
    private void asUser() {
        // The cached professional is cleared so that only the user is current; asPro clears the
        // user in the same way.
        models.getProfessionalRepository().setCachedCurrentUser(null);
        login(models.getUserRepository(), user.getEmail(), "secret1");
    }

    private void asPro() {
        models.getUserRepository().setCachedCurrentUser(null);
        login(models.getProfessionalRepository(), pro.getEmail(), "secret1");
    }

    /**
     * Saves a room carrying all four ids of the fixture, which storedRoom later finds by the link
     * id.
     */
    private Room room() {
        Room room = new Room();
        room.setRepository(models.getRoomRepository());
        room.setUserId(user.getId());
        room.setProfessionalId(pro.getId());
        room.setRequestId(request.getId());
        room.setRequestprofessionalId(link.getId());
        assertNull(save(room));
        return room;
    }

    /**
     * The test sets createdAt itself, so the seeded messages get a chosen order and day.
     */
    private void message(Room room, Object ownerId, String text, long createdAt) {
        Message message = new Message();
        message.setRepository(models.getMessageRepository());
        message.setRoomId(room.getId());
        message.setRequestprofessionalId(link.getId());
        message.setOwnerId(ownerId);
        message.setText(text);
        message.setCreatedAt(new Date(createdAt));
        assertNull(save(message));
    }

    /** A filter on this test's request-professional link. */
    private BaseRepository.Filter ofLink() {
        BaseRepository.Filter filter = new BaseRepository.Filter();
        filter.getWhere().put("requestprofessionalId", link.getId());
        // Ascending createdAt puts the oldest message at index 0 of storedMessages.
        filter.getOrder().add("createdAt ASC");
        return filter;
    }

    private List<Message> storedMessages() {
        return find(models.getMessageRepository(), ofLink());
    }

    private Room storedRoom() {
        // Takes the first room found for the link; the tests expect only one.
        return find(models.getRoomRepository(), ofLink()).get(0);
    }

    /**
     * Waits for exactly count items and at least one laid-out child, so the rows can be read right
     * after it returns.
     */
    private static RecyclerView loaded(Activity activity, int id, int count) {
        RecyclerView list = activity.findViewById(id);
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == count && list.getChildCount() > 0);
        return list;
    }

    /** As the user: the request's budgets, then the chat button of the professional's row. */
    private ChatActivity fromBudgetRow() {
        CotizacionUserListActivity budgets = Robolectric.buildActivity(CotizacionUserListActivity.class,
                CotizacionUserListActivity.createIntent(RuntimeEnvironment.getApplication(), request)).setup().get();
        // The list must show two rows, and the chat button of the second one is clicked.
        loaded(budgets, R.id.requestList, 2).getChildAt(1).findViewById(R.id.cta_chat).performClick();
        return open(nextStarted(budgets)).get();
    }

    /** As the professional: the chat intent of the request screen, reached from the requests list. */
    private Intent requestScreenChat() {
        SolicitudProfessionalListingActivity requests = Robolectric.buildActivity(SolicitudProfessionalListingActivity.class,
                SolicitudProfessionalListingActivity.createIntent(RuntimeEnvironment.getApplication())).setup().get();
        loaded(requests, R.id.requestList, 1).getChildAt(0).performClick();
        // Clicking the row starts the request screen, and its chat button then starts the intent
        // returned here.
        SolicitudActivity detail = follow(requests, SolicitudActivity.class);
        detail.findViewById(R.id.cta_chat).performClick();
        return nextStarted(detail);
    }

    private ChatActivity fromRequestScreen() {
        return open(requestScreenChat()).get();
    }

    private static void send(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.edit_message)).setText(text);
        chat.findViewById(R.id.send_message).performClick();
    }

    /** The row at position, as the list lays it out now. */
    private static View row(RecyclerView list, int position) {
        // Measures and lays out the list at its current size so newly added items get view
        // holders; a position outside the laid-out window yields null.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    /** The text of a view that is shown, or "" for a hidden one. */
    private static String text(View view, int id) {
        TextView text = view.findViewById(id);
        // Hidden views count as empty, so a missing date or unread label compares equal to "".
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    /** Whether the bubble shows its time, as it does once the backend has the message. */
    private static boolean sent(RecyclerView list, int position) {
        View row = row(list, position);
        // Two digits, a colon and two digits, such as 14:05, mark a sent bubble; pending and
        // failed bubbles show text there instead.
        return row != null && text(row, R.id.message_time).matches("\\d\\d:\\d\\d");
    }

    private static int check(View row) {
        // The resource id the drawable was made from tells which check icon the row shows.
        return shadowOf(((ImageView) row.findViewById(R.id.readed_check)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the last
     * key.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    private static JSONObject json(Object... pairs) {
        return new JSONObject(map(pairs));
    }

    /** The user's phone: a socket signed in with the user's token, in the room, keeping what it receives. */
    private void phone(Object roomId) throws Exception {
        // Kept so that say sends into the same room the socket joined.
        this.roomId = roomId;
        Socket socket = phone = IO.socket(LoopbackClient.getBaseUrl());
        AtomicReference<Object> joined = new AtomicReference<>();
        // Handlers are set before connect: connect sends the token, the authenticated event joins
        // the room, and every message:send broadcast is appended to received.
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("authentication", json("id", userToken, "userId", user.getId())));
        socket.on("authenticated", args -> socket.emit("room:join", json("roomId", roomId, "userId", user.getId())));
        socket.on("room:join", args -> joined.set(args[0]));
        socket.on("message:send", args -> received.add((JSONObject) args[0]));
        socket.connect();
        // Returns only after the backend answers the join.
        await(joined);
    }

    /** Sends a text from the user's phone; answers whether the backend marked it read at once. */
    private boolean say(String text) throws JSONException {
        // The index of the next broadcast is taken before emitting, so the reply to this message
        // is the one read, not an older one.
        int before = received.size();
        phone.emit("message:send", json("uid", UUID.randomUUID().toString(), "roomId", roomId, "ownerId", user.getId(),
                "requestprofessionalId", link.getId(), "text", text, "type", "text"));
        await(() -> received.size() > before);
        // readed is true when the backend marked the message read on arrival; the tests use it to
        // tell whether the chat screen is currently in the room.
        return received.get(before).getBoolean("readed");
    }

    @Test
    public void theChatOpensFromTheBudgetRowTheRequestAndANotification() throws Exception {
        Room room = room();
        // 49 user messages from a day ago, one second apart, then 3 professional messages within
        // the last three seconds, 52 in all.
        long yesterday = System.currentTimeMillis() - 86400000L;
        for (int i = 0; i < 49; i++) {
            message(room, user.getId(), "u" + i, yesterday + i * 1000L);
        }
        for (int i = 0; i < 3; i++) {
            message(room, pro.getId(), "p" + i, System.currentTimeMillis() - 3000 + i * 1000L);
        }
        ChatActivity chat = fromBudgetRow();
        // The chat first loads 50 of the 52 messages, with the newest at position 0.
        RecyclerView messages = loaded(chat, R.id.chat_list, 50);
        View top = chat.findViewById(R.id.toolbar);
        assertEquals("Pablo", text(top, R.id.label_name));
        assertEquals("Pérdidas de agua", text(top, R.id.label_rubro));
        await(() -> ((ImageView) top.findViewById(R.id.user_picture)).getDrawable() instanceof BitmapDrawable);
        // The user has no budget action on this screen.
        assertEquals(View.GONE, chat.findViewById(R.id.cta_choice).getVisibility());
        screenshot(chat, "chat-user");
        // Positions 0 to 2 hold p2, p1 and p0, so position 2 is the oldest of today's messages and
        // carries the date header and the three-unread label.
        View oldestOfToday = row(messages, 2);
        assertEquals("p0", text(oldestOfToday, R.id.message_text));
        assertEquals(Helpers.stringDate(new Date()), text(oldestOfToday, R.id.message_date));
        assertEquals("3 mensajes sin leer", text(oldestOfToday, R.id.message_unreaded));
        assertEquals("", text(row(messages, 1), R.id.message_date));
        assertEquals("", text(row(messages, 3), R.id.message_unreaded));
        // Scrolling up ten times by 300 pixels reaches the top of the first page, and the test
        // expects the remaining two older messages to load, giving 52.
        for (int i = 0; i < 10; i++) {
            messages.scrollBy(0, -300);
            await(() -> true);
        }
        await(() -> messages.getAdapter().getItemCount() == 52);
        // Once the user has opened the chat, the room's user unread counter drops to zero and the
        // newest stored message is marked read.
        await(() -> storedRoom().getUnreaded() == 0);
        assertTrue(storedMessages().get(51).getReaded());
        chat.finish();

        // The same room seen by the professional: the toolbar names the user, and the
        // professional's unread counter clears.
        asPro();
        chat = fromRequestScreen();
        loaded(chat, R.id.chat_list, 52);
        assertEquals("Ana", text(chat.findViewById(R.id.toolbar), R.id.label_name));
        screenshot(chat, "chat-pro");
        await(() -> storedRoom().getUnreadedProfessional() == 0);
        chat.finish();

        // A notification payload naming the room and the link, from which MainActivity must start
        // the chat directly.
        Map data = map("type", "Message", "objectId", room.getId(), "targetId", link.getId(), "userId", pro.getId(),
                "requestId", request.getId(), "status", "none");
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntentForNotification(RuntimeEnvironment.getApplication(), data)).setup().get();
        chat = open(nextStarted(main)).get();
        loaded(chat, R.id.chat_list, 50);
        assertEquals("Ana", text(chat.findViewById(R.id.toolbar), R.id.label_name));

        // Earlier starts are cleared so that the null check below sees only what the second
        // MainActivity starts.
        shadowOf(main).clearNextStartedActivities();
        // With an unknown link id, the loading dialog closes and no chat starts.
        data.put("targetId", "no-such-link");
        main = Robolectric.buildActivity(MainActivity.class,
                MainActivity.createIntentForNotification(RuntimeEnvironment.getApplication(), data)).setup().get();
        MaterialDialog loading = (MaterialDialog) latestDialog();
        await(() -> !loading.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aTextCreatesTheRoomReachesTheOtherSideAndIsRead() throws Exception {
        asPro();
        ChatActivity chat = fromRequestScreen();
        RecyclerView list = chat.findViewById(R.id.chat_list);
        // A send made while the backend is offline, then an empty send once it is back, must both
        // leave the list empty; awaitCalls lets the failed call finish first.
        Backend.offline(true);
        send(chat, "Hola");
        Backend.awaitCalls();
        Backend.offline(false);
        send(chat, "");
        await(() -> true);
        assertEquals(0, list.getAdapter().getItemCount());
        send(chat, "Hola");
        // The first real send creates the room, and its bubble shows the unread check because
        // nobody else is in the room yet.
        await(() -> sent(list, 0));
        assertEquals(R.drawable.ic_checkmark_off, check(row(list, 0)));

        // The phone joins the room that the first send created.
        phone(storedRoom().getId());
        send(chat, "¿Cuándo le queda bien?");
        // Before the backend answers, the newest bubble at position 0 shows the sending text
        // instead of a time.
        assertEquals("Enviando…", text(row(list, 0), R.id.message_time));
        await(() -> sent(list, 0) && received.size() == 1);
        assertEquals("¿Cuándo le queda bien?", received.get(0).getString("text"));
        // The phone's answer is marked read at once because the chat screen is in the room.
        assertTrue(say("Mañana"));
        await(() -> list.getAdapter().getItemCount() == 3);
        View answer = row(list, 0);
        assertEquals("Mañana", text(answer, R.id.message_text));
        // The other side's bubble has no check view, and the professional's earlier message at
        // position 1 now shows the read check.
        assertNull(answer.findViewById(R.id.readed_check));
        assertEquals(R.drawable.ic_checkmark_on, check(row(list, 1)));
        screenshot(chat, "chat-text");
        List<Message> stored = storedMessages();
        assertEquals("Hola", stored.get(0).getText());
        // Stored in createdAt order: the first Hola stayed unread, while the two later messages
        // were read.
        assertEquals(Arrays.asList(false, true, true),
                Arrays.asList(stored.get(0).getReaded(), stored.get(1).getReaded(), stored.get(2).getReaded()));
    }

    @Test
    public void aRoomFetchedAfterTheSocketSignedInIsStillJoined() throws Exception {
        // A room with one unread professional message, opened from a link found with its request
        // and professional included.
        message(room(), pro.getId(), "Hola", System.currentTimeMillis());
        BaseRepository.Filter filter = new BaseRepository.Filter();
        filter.getWhere().put("id", link.getId());
        filter.getInclude().addAll(Arrays.asList("request", "professional"));
        open(ChatActivity.createIntent(RuntimeEnvironment.getApplication(), find(models.getRequestProfessionalRepository(), filter).get(0)));
        Thread.sleep(1500); // the socket signs in while the room's reply waits for the main thread
        // The user's unread counter must still clear, which needs the room to be joined even
        // though it arrived after the socket signed in.
        await(() -> storedRoom().getUnreaded() == 0);
    }

    /**
     * Picks the first option of the picture dialog, writes a 60 by 40 blue PNG to the URI the
     * started intent asked for, and returns RESULT_OK to the chat as a camera app would.
     */
    private static void takePhoto(ChatActivity chat) throws Exception {
        chat.findViewById(R.id.send_image).performClick();
        ((MaterialDialog) latestDialog()).getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (OutputStream out = chat.getContentResolver().openOutputStream((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void anImageUploadsShowsAndOpensFullScreen() throws Exception {
        asPro();
        ChatActivity chat = fromRequestScreen();
        RecyclerView list = chat.findViewById(R.id.chat_list);
        takePhoto(chat);
        // Right after the photo, the new bubble shows a determinate progress bar, which is hidden
        // and replaced by the time once the upload ends.
        ProgressBar progress = row(list, 0).findViewById(R.id.message_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertFalse(progress.isIndeterminate());
        await(() -> sent(list, 0) && row(list, 0).findViewById(R.id.message_progress).getVisibility() == View.GONE);
        screenshot(chat, "chat-image");
        Message stored = storedMessages().get(0);
        assertEquals("image", stored.getType());
        // Stored as an image message whose imageId matches its image relation.
        assertEquals(stored.getImageId(), stored.getImage().getId());
        // Clicking the image bubble opens the full-screen dialog.
        row(list, 0).performClick();
        assertTrue(latestDialog().isShowing());
        latestDialog().dismiss();

        // Every socket request through Ion's client fails with an IOException while this
        // middleware is inserted, so the second upload cannot reach the backend.
        SimpleMiddleware offline = new SimpleMiddleware() {
            @Override
            public Cancellable getSocket(GetSocketData data) {
                data.connectCallback.onConnectCompleted(new IOException("offline"), null);
                return new SimpleCancellable();
            }
        };
        Ion.getDefault(chat).getHttpClient().insertMiddleware(offline);
        try {
            takePhoto(chat);
            await(() -> row(list, 0).findViewById(R.id.message_status).getVisibility() == View.VISIBLE);
        } finally {
            // Removed in finally, so later Ion requests connect normally even if the wait fails.
            Ion.getDefault(chat).getHttpClient().getMiddleware().remove(offline);
        }
        assertEquals("Error al enviar", text(row(list, 0), R.id.message_time));
        screenshot(chat, "chat-image-failed");
        // Only the first image reached the backend; the failed one exists only in the list.
        assertEquals(1, storedMessages().size());
    }

    @Test
    public void theBudgetButtonMakesOrOpensTheBudgetAndTheUserAcceptsIt() throws Exception {
        asPro();
        ChatActivity chat = fromRequestScreen();
        TextView choice = chat.findViewById(R.id.cta_choice);
        // With no budget yet, the professional's button reads Cotización and starts the budget
        // form for a result.
        assertEquals("Cotización", choice.getText().toString());
        choice.performClick();
        ShadowActivity.IntentForResult started = shadowOf(chat).getNextStartedActivityForResult();
        shadowOf(chat).getNextStartedActivity();
        CotizacionFormActivity form = Robolectric.buildActivity(CotizacionFormActivity.class, started.intent).setup().get();
        // Creating with no date set first shows the date validation dialog.
        form.findViewById(R.id.cta_crear).performClick();
        assertEquals(form.getString(R.string.val_bud_date), ((MaterialDialog) latestDialog()).getContentView().getText().toString());
        latestDialog().dismiss();
        // Confirms the date and time pickers with the values they open with.
        for (int picker : new int[] {R.id.budget_date, R.id.budget_time}) {
            form.findViewById(picker).performClick();
            ((AlertDialog) latestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        View concept = ((ViewGroup) form.findViewById(R.id.budget_concepts)).getChildAt(0);
        ((EditText) concept.findViewById(R.id.concept_text)).setText("Cambio de cuerito");
        ((CurrencyEditText) concept.findViewById(R.id.concept_price)).setValue(150000L);
        // The validity options load asynchronously and must have a selection before the form can
        // be submitted.
        await(() -> ((SelectOptionListComponent<?>) form.findViewById(R.id.budget_validity)).getSelectedItem() != null);
        form.findViewById(R.id.cta_crear).performClick();
        await(form::isFinishing);
        // The form's result is handed back to the chat, after which the same button opens the
        // existing budget instead of the form.
        shadowOf(chat).receiveResult(started.intent, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        choice.performClick();
        CotizacionActivity shown = follow(chat, CotizacionActivity.class);
        assertEquals(Helpers.moneyFormat(1500f), ((TextView) shown.findViewById(R.id.total_price)).getText().toString());
        assertEquals(1500f, find(models.getBugdetRepository(), ofLink()).get(0).getAmount(), 0.01);

        // Now as the user, who gets the accept dialog from the same button.
        asUser();
        chat = fromBudgetRow();
        chat.findViewById(R.id.cta_choice).performClick();
        // Closing the dialog leaves the chat open; accepting then finishes it and stores the
        // budget as accepted.
        latestDialog().findViewById(R.id.cta_close).performClick();
        await(() -> true);
        assertFalse(chat.isFinishing());
        chat.findViewById(R.id.cta_choice).performClick();
        latestDialog().findViewById(R.id.dialog_action_accept).performClick();
        await(chat::isFinishing);
        assertEquals(Budget.Status.accepted, find(models.getBugdetRepository(), ofLink()).get(0).enumStatus());
        // After acceptance, a chat opened again from the budget row hides the budget button.
        assertEquals(View.GONE, fromBudgetRow().findViewById(R.id.cta_choice).getVisibility());
    }

    @Test
    public void leavingTheChatLeavesTheRoomAndComingBackJoinsAgain() throws Exception {
        // The phone is in the room before the professional opens the chat.
        phone(room().getId());
        asPro();
        Intent intent = requestScreenChat();
        ActivityController<ChatActivity> chat = open(intent);
        SwipeRefreshLayout history = chat.get().findViewById(R.id.chat_list_swipe);
        // isJoined together with the end of the history refresh marks the chat ready to receive.
        await(() -> chat.get().isJoined && !history.isRefreshing());
        assertTrue(say("uno"));
        loaded(chat.get(), R.id.chat_list, 1);
        chat.get().findViewById(R.id.back_button).performClick();
        assertTrue(chat.get().isFinishing());
        chat.pause().stop().destroy();
        // After the chat is destroyed, the backend no longer marks new messages read, which shows
        // the screen left the room.
        assertFalse(say("dos"));

        // The same intent opens the chat again; both messages load, and dos is marked read once
        // the chat rejoins.
        RecyclerView list = loaded(open(intent).get(), R.id.chat_list, 2);
        await(() -> storedMessages().get(1).getReaded());
        assertTrue(say("tres"));
        await(() -> list.getAdapter().getItemCount() == 3);
        // The newest message, tres, sits at position 0.
        assertEquals("tres", text(row(list, 0), R.id.message_text));
    }
}
