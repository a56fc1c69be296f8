/*
 * Exercises the model layer against the test backend: user and professional login, refusal of a
 * taken email, the category listing, saving requests and budgets and reading them back with their
 * relations, and a chat message sent over a socket. Each test starts from Backend.reset() and
 * takes the shared models from the LoopbackClient singleton. Asynchronous repository callbacks
 * store their result in an AtomicReference, and Backend.await waits for it to be filled. Objects
 * are built with setters, bound to their repository and saved, then read back through a
 * BaseRepository.Filter whose where map picks the rows and whose include list embeds their
 * relations.
 */
package com.pelmemex.timbrit.models;

import static com.pelmemex.timbrit.Backend.await;
import static com.pelmemex.timbrit.Backend.createProfessional;
import static com.pelmemex.timbrit.Backend.createUser;
import static com.pelmemex.timbrit.Backend.find;
import static com.pelmemex.timbrit.Backend.login;
import static com.pelmemex.timbrit.Backend.save;
import static com.pelmemex.timbrit.Backend.status;
import static com.pelmemex.timbrit.Backend.uniqueEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pelmemex.timbrit.Backend;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.loopback.callbacks.ObjectCallback;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app's models and LoopbackClient against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    /**
     * Repositories taken from the LoopbackClient singleton in setUp, after each reset, and shared
     * by every test method.
     */
    private LoopbackClient.LoobackModels models;

    @Before
    public void setUp() throws Exception {
        // Reset comes before the models are fetched, so each test works on the state Backend.reset
        // leaves and not on sessions or rows from an earlier test.
        Backend.reset();
        models = LoopbackClient.getInstance().getModels();
    }

    @Test
    public void userLogsInAndTheAccountKindIsKept() {
        String email = uniqueEmail("ana");
        User created = createUser(email);
        assertNotNull(created.getId());

        // A refused login comes back as an error object rather than a User; status reads its HTTP
        // code, 401 for bad credentials, and the failure must not leave a current user behind.
        Object wrong = login(models.getUserRepository(), email, "wrong-password");
        assertEquals(401, status(wrong));
        assertFalse(User.hasCurrent());

        // Logging in with the password the fixture was created with yields the User and makes it
        // the current one.
        User user = (User) login(models.getUserRepository(), email, "secret1");
        assertEquals("Ana", user.getName());
        assertTrue(User.hasCurrent());
        // A user login must not also mark a professional as current, because each account kind
        // keeps its own current session.
        assertFalse(Professional.hasCurrent());
        assertEquals(user.getId(), User.getCurrent().getId());

        String proEmail = uniqueEmail("pablo");
        // A professional in category cat1 signs in through its own repository, and its stats start
        // with a budget count of zero.
        createProfessional(proEmail, "cat1");
        Professional professional = (Professional) login(models.getProfessionalRepository(), proEmail, "secret1");
        assertTrue(Professional.hasCurrent());
        assertEquals(professional.getId(), Professional.getCurrent().getId());
        assertEquals(0, (int) professional.getStats().getBudgets());
    }

    @Test
    public void anEmailTakenAlreadyIsRefused() {
        String email = uniqueEmail("twice");
        createUser(email);
        // The second account with the same email is refused only when save sends it, with HTTP
        // 422.
        User again = models.getUserRepository().createUser(email, "secret1");
        again.setName("Otra");
        assertEquals(422, status(save(again)));
    }

    @Test
    public void categoriesComeOrderedWithIconsAndSubcategories() {
        AtomicReference<List<Category>> result = new AtomicReference<>();
        // The callback runs asynchronously: onSuccess hands the list to await, and onError turns
        // any failure into an AssertionError.
        models.getCategoryRepository().findAllCategoriesAndSubcategories(new ListCallback<Category>() {
            @Override
            public void onSuccess(List<Category> objects) {
                result.set(objects);
            }

            @Override
            public void onError(Throwable t) {
                throw new AssertionError(t);
            }
        });
        List<Category> categories = await(result);
        // The backend returns more than eight categories in order, the first with id cat1, an icon
        // URL and its subcategories in id order.
        assertTrue(categories.size() > 8);
        assertEquals("cat1", categories.get(0).getId());
        assertNotNull(categories.get(0).getIcon().getsUrl());
        List<Subcategory> subcategories = categories.get(0).getSubcategories();
        assertEquals("cat1-1", subcategories.get(0).getId());
        assertEquals("cat1-2", subcategories.get(1).getId());
    }

    @Test
    public void aRequestIsSavedAndReadBackWithItsRelations() {
        User user = createUser(uniqueEmail("req"));
        Request request = new Request();
        request.setRepository(models.getRequestRepository());
        // userId is set as a string on Request, while Budget and Room below take the raw id.
        request.setUserId(user.getId().toString());
        request.setDesc("Pierde agua la canilla");
        request.setDateId("date1");
        request.setTimeId("time1");
        request.setCategoryIds(new ArrayList<>(Arrays.asList("cat1")));
        request.setSubcategoryIds(new ArrayList<>(Arrays.asList("cat1-2")));
        // save answers null when the backend accepts the object, which then holds the id compared
        // against the read copy below.
        assertEquals(null, save(request));

        // The filter selects this user's requests and asks the backend to embed their categories
        // and subcategories.
        BaseRepository.Filter filter = new BaseRepository.Filter();
        filter.getWhere().put("userId", user.getId());
        filter.getInclude().add("categories");
        filter.getInclude().add("subcategories");
        List<Request> found = find(models.getRequestRepository(), filter);
        assertEquals(1, found.size());
        Request read = found.get(0);
        assertEquals(request.getId(), read.getId());
        // A new request has status none, and getDate resolves the dateId set above to a date with
        // a name.
        assertEquals(Request.Status.none, read.enumStatus());
        assertEquals("cat1-2", read.getSubcategories().get(0).getId());
        assertNotNull(read.getDate().getName());
        // Objects that find returns come bound to the same repository instance the models hold.
        assertSame(models.getRequestRepository(), read.getRepository());
    }

    @Test
    public void anAcceptedBudgetChangesItsRequest() {
        User user = createUser(uniqueEmail("budget"));
        Professional professional = createProfessional(uniqueEmail("pro"), "cat2");
        Request request = new Request();
        request.setRepository(models.getRequestRepository());
        request.setUserId(user.getId().toString());
        request.setDesc("Cortocircuito en la cocina");
        request.setCategoryIds(new ArrayList<>(Arrays.asList("cat2")));
        assertEquals(null, save(request));

        AtomicReference<RequestProfessional> link = new AtomicReference<>();
        // The created RequestProfessional links the request to the professional, and its id is
        // what the budget refers to.
        models.getRequestProfessionalRepository().createRequest(request, professional, new ObjectCallback<RequestProfessional>() {
            @Override
            public void onSuccess(RequestProfessional object) {
                link.set(object);
            }

            @Override
            public void onError(Throwable t) {
                throw new AssertionError(t);
            }
        }, null);
        RequestProfessional requestProfessional = await(link);

        // A budget ties together the link, the request, the user and the professional, with one of
        // the backend's validity ids and an amount.
        Budget budget = new Budget();
        budget.setRepository(models.getBugdetRepository());
        budget.setRequestprofessionalId(requestProfessional.getId());
        budget.setRequestId(request.getId());
        budget.setUserId(user.getId());
        budget.setProfessionalId(professional.getId());
        budget.setValidityId("validity2");
        budget.setAmount(1500f);
        assertEquals(null, save(budget));

        // Saving the same budget again with status accepted updates it in place; the checks below
        // expect the backend to mark the request accepted and set its budgetId.
        budget.setStatus(Budget.Status.accepted.toString());
        assertEquals(null, save(budget));

        // The request is read back by id with its budget included, to see the change that
        // accepting the budget made.
        BaseRepository.Filter filter = new BaseRepository.Filter();
        filter.getWhere().put("id", request.getId());
        filter.getInclude().add("budget");
        Request read = find(models.getRequestRepository(), filter).get(0);
        assertEquals(Request.Status.accepted, read.enumStatus());
        assertEquals(budget.getId(), read.getBudgetId());
        assertEquals(Budget.Status.accepted, read.getBudget().enumStatus());
    }

    @Test
    public void aChatMessageGoesThroughTheRoom() throws Exception {
        User user = createUser(uniqueEmail("chat"));
        // Login stores an access token on the rest adapter, which the socket sends to
        // authenticate.
        login(models.getUserRepository(), user.getEmail(), "secret1");
        Room room = new Room();
        room.setRepository(models.getRoomRepository());
        room.setUserId(user.getId());
        assertEquals(null, save(room));

        String token = models.getUserRepository().getRestAdapter().loadAccessToken();
        Socket socket = IO.socket(LoopbackClient.getBaseUrl());
        AtomicReference<Object> joined = new AtomicReference<>();
        AtomicReference<Object> echoed = new AtomicReference<>();
        // Handlers are registered before connect so no event is missed: connect sends the token,
        // the authenticated event triggers the room join, and the join reply releases
        // await(joined).
        socket.on("authenticated", args -> socket.emit("room:join",
                object("roomId", room.getId(), "userId", user.getId())));
        socket.on("room:join", args -> joined.set(args[0]));
        // The backend broadcasts each sent message to the room under the same event name, carrying
        // the stored form of the message.
        socket.on("message:send", args -> echoed.set(args[0]));
        socket.on(Socket.EVENT_CONNECT, args -> socket.emit("authentication",
                object("id", token, "userId", user.getId())));
        socket.connect();
        try {
            await(joined);
            Message message = new Message();
            message.setRoomId(room.getId());
            message.setUserId(user.getId());
            message.setOwnerId(user.getId());
            message.setText("Hola");
            message.setUid("uid-1");
            // The message is sent only after the join, serialized with the repository's JSON
            // mapping, and the echo is parsed back through the same mapping.
            socket.emit("message:send", new JSONObject(models.getMessageRepository().toJson(message)));
            Message back = models.getMessageRepository().fromJson(await(echoed).toString());
            assertNotNull(back.getId());
            assertEquals("uid-1", back.getUid());
            assertEquals("Hola", back.getText());
            // The echo carries an id and createdAt set by the server, while the client's uid comes
            // back unchanged.
            assertNotNull(back.getCreatedAt());
        } finally {
            // Disconnecting in finally stops the socket even when an assertion fails.
            socket.disconnect();
        }
    }

    /**
     * Builds a JSONObject from alternating keys and values; for example object("roomId", 5,
     * "userId", 7) puts two entries, and any exception, including one from an odd argument count,
     * becomes an AssertionError.
     */
    private static JSONObject object(Object... pairs) {
        try {
            JSONObject json = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) {
                json.put((String) pairs[i], pairs[i + 1]);
            }
            return json;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
