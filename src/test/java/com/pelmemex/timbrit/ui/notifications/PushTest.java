/*
 * Exercises the app's Firebase messaging service and the screens MainActivity opens when a push
 * message is tapped. A Deal fixture stores a user, a professional, a request, the link between
 * them, a chat room and a budget, and message builds the data map that deliver hands to the
 * service. With the app on screen the message appears as a popup banner. When the process is
 * marked cached it becomes a system notification instead. Tapping either one starts a chain of
 * screens, which opened reads back in the order it was started. awaitDevice polls the backend's
 * installation record for this device token to follow anonymous, signed-in and signed-out
 * registration.
 */
package com.pelmemex.timbrit.ui.notifications;

import static com.pelmemex.timbrit.Backend.await;
import static com.pelmemex.timbrit.Backend.createProfessional;
import static com.pelmemex.timbrit.Backend.createUser;
import static com.pelmemex.timbrit.Backend.dialogText;
import static com.pelmemex.timbrit.Backend.find;
import static com.pelmemex.timbrit.Backend.follow;
import static com.pelmemex.timbrit.Backend.latestDialog;
import static com.pelmemex.timbrit.Backend.login;
import static com.pelmemex.timbrit.Backend.save;
import static com.pelmemex.timbrit.Backend.screenshot;
import static com.pelmemex.timbrit.Backend.text;
import static com.pelmemex.timbrit.Backend.uniqueEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Process;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.pelmemex.timbrit.Backend;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.Budget;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.models.Room;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.ui.chat.ChatActivity;
import com.pelmemex.timbrit.ui.cotizaciones.CotizacionActivity;
import com.pelmemex.timbrit.ui.cotizaciones.professional.CotizacionesProfesionalActivity;
import com.pelmemex.timbrit.ui.cotizaciones.user.CotizacionUserListActivity;
import com.pelmemex.timbrit.ui.login.LoginUserActivity;
import com.pelmemex.timbrit.ui.login.UserProfileActivity;
import com.pelmemex.timbrit.ui.main.MainActivity;
import com.pelmemex.timbrit.ui.solicitud.SolicitudActivity;
import com.pelmemex.timbrit.ui.solicitud.professional.SolicitudProfessionalListingActivity;
import com.pelmemex.timbrit.ui.solicitud.user.SolicitudUserListingActivity;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Push messages: the banner or system notification the messaging service shows, and the screens
 * MainActivity opens from them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PushTest {

    /**
     * A chat message that arrives while the home is on screen becomes a banner. Tapping the banner
     * opens the user's request list, the request and then the chat, in that order.
     */
    @Test
    public void aMessageWhileTheAppIsOnScreenShowsABannerWhoseTapOpensTheChat() throws Exception {
        Backend.reset();
        Deal deal = new Deal();
        // The user is signed in through the repository before MainActivity is built, so the home
        // starts with an account already in place.
        login(LoopbackClient.getInstance().getModels().getUserRepository(), deal.user.getEmail(), "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // For a chat message the object id is the room and the target is the link between the
        // request and the professional.
        deliver(message("Message", deal.room.getId(), deal.link.getId(), deal.user.getId(), deal.request.getId(), "none"));
        PopupWindow banner = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(banner.isShowing());
        View view = banner.getContentView();
        assertEquals("Nuevo aviso", text(view, R.id.notification_title));
        assertEquals("Pablo te escribió", text(view, R.id.notification_subtitle));
        // The banner's icon is identified by the resource id its drawable was created from, not by
        // comparing pixels.
        assertEquals(R.drawable.ico_bubble_white, shadowOf(((ImageView) view.findViewById(R.id.notification_image)).getDrawable()).getCreatedFromResId());

        // Tapping the banner is expected to start exactly three screens. opened returns them in
        // the order they were started, so the chat is the third one.
        view.performClick();
        List<Intent> opened = opened(main, 3);
        assertScreens(opened, SolicitudUserListingActivity.class, SolicitudActivity.class, ChatActivity.class);
        // The chat is built from the third intent to check that this intent carries enough for the
        // chat to show the professional's name.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened.get(2)).setup().get();
        assertEquals("Pablo", text(chat.getWindow().getDecorView(), R.id.label_name));
        screenshot(chat, "push-chat");
    }

    /**
     * The device's installation is expected to belong to no account at first, to stay that way
     * after a failed login, to move to the user when the login succeeds, and to go back to
     * anonymous on logout.
     */
    @Test
    public void theDeviceIsRegisteredAnonymouslyThenForTheAccountThatSignsInAndOut() throws Exception {
        Backend.reset();
        User user = createUser(uniqueEmail("device"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Starting the service that the manifest lists for the instance-id event is what makes the
        // app register this device's token.
        service("com.google.firebase.INSTANCE_ID_EVENT").startCommand(0, 1);
        awaitDevice("anonymous");

        main.findViewById(R.id.register_home_button).performClick();
        latestDialog().findViewById(R.id.dialog_login_action).performClick();
        LoginUserActivity login = follow(main, LoginUserActivity.class);
        ((TextView) login.findViewById(R.id.login_user_email)).setText(user.getEmail());
        ((TextView) login.findViewById(R.id.login_user_password)).setText("wrong1");
        login.findViewById(R.id.login_action).performClick();
        // The login error dialog is waited for first, so that the anonymous check that follows
        // runs after the failed login has been handled.
        await(() -> main.getString(R.string.error_login).equals(dialogText()));
        awaitDevice("anonymous");
        ((TextView) login.findViewById(R.id.login_user_password)).setText("secret1");
        login.findViewById(R.id.login_action).performClick();
        awaitDevice(user.getId().toString());

        // The login screen must finish, and the home header must show the user's name, before the
        // header is clicked to reach the profile screen.
        await(login::isFinishing);
        await(() -> user.getName().equals(text(main.findViewById(R.id.nav_view), R.id.user_profile_name)));
        ((NavigationView) main.findViewById(R.id.nav_view)).getHeaderView(0).performClick();
        UserProfileActivity profile = follow(main, UserProfileActivity.class);
        profile.findViewById(R.id.logout_session).performClick();
        await(profile::isFinishing);
        awaitDevice("anonymous");
    }

    /**
     * With the app away, a budget message becomes a system notification. Its tap goes through
     * MainActivity, which opens the professional's budgets on the selected tab, the request and
     * then the budget.
     */
    @Test
    public void aMessageWhileTheAppIsAwayIsANotificationWhoseTapOpensTheBudget() throws Exception {
        Backend.reset();
        Deal deal = new Deal();
        // The budget is stored as accepted before delivery, and the message carries the same
        // status.
        deal.budget.setStatus("accepted");
        assertNull(save(deal.budget));
        login(LoopbackClient.getInstance().getModels().getProfessionalRepository(), deal.pro.getEmail(), "secret1");
        // The home is built and then paused and stopped, so no activity of the app is in the
        // foreground when the message arrives.
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        // The running-process list is replaced by a single entry for this pid marked
        // IMPORTANCE_CACHED, so any code that reads ActivityManager's process list sees the app as
        // not in the foreground.
        ActivityManager.RunningAppProcessInfo away = new ActivityManager.RunningAppProcessInfo();
        away.pid = Process.myPid();
        away.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(away));

        deliver(message("Budget", deal.budget.getId(), deal.budget.getId(), deal.user.getId(), deal.request.getId(), "accepted"));
        // No banner is expected this time, and exactly one system notification is expected, with
        // the same title and text the message was given.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        List<Notification> shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Nuevo aviso", shadowOf(shown.get(0)).getContentTitle());
        assertEquals("Pablo te escribió", shadowOf(shown.get(0)).getContentText());

        // Sending the content intent records a started activity on the application. That intent is
        // used to build a new MainActivity, which then starts the three screens.
        shown.get(0).contentIntent.send();
        Backend.reset(); // the tap may find the app's process gone: the account is fetched again
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        List<Intent> opened = opened(main, 3);
        CotizacionesProfesionalActivity budgets = Robolectric.buildActivity(CotizacionesProfesionalActivity.class, opened.get(0)).setup().get();
        TabLayout tabs = budgets.findViewById(R.id.tabs);
        // The budgets screen is expected to select tab 1, the tab that the accepted status leads
        // to.
        await(() -> tabs.getSelectedTabPosition() == 1);
        SolicitudActivity request = Robolectric.buildActivity(SolicitudActivity.class, opened.get(1)).setup().get();
        assertEquals("Arreglar la canilla", text(request.getWindow().getDecorView(), R.id.request_desc));
        CotizacionActivity budget = Robolectric.buildActivity(CotizacionActivity.class, opened.get(2)).setup().get();
        // The total is compared with Helpers.moneyFormat(1500), so the check follows the app's own
        // money formatting for the 1500 stored in the Deal.
        assertEquals(Helpers.moneyFormat(1500), text(budget.getWindow().getDecorView(), R.id.total_price));
        screenshot(budget, "push-budget");
    }

    /**
     * Each message type is tapped as a banner for the signed-in user. Only Budget opens screens
     * for a user. A link message, a chat message whose link cannot be found and a Rating message
     * start nothing. After switching to the professional, a link message opens that account's
     * request screens.
     */
    @Test
    public void eachTypeOpensTheScreensOfItsAccountAndOthersLeaveTheScreenAsItIs() throws Exception {
        Backend.reset();
        Deal deal = new Deal();
        login(LoopbackClient.getInstance().getModels().getUserRepository(), deal.user.getEmail(), "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(message("Budget", deal.budget.getId(), deal.budget.getId(), deal.user.getId(), deal.request.getId(), "none"));
        assertScreens(opened(main, 3), SolicitudUserListingActivity.class, CotizacionUserListActivity.class, CotizacionActivity.class);

        // A link message tapped by a user account shows a dialog. The test only waits for that
        // dialog to close.
        tap(message("Requestprofessional", deal.link.getId(), deal.link.getId(), deal.pro.getId(), deal.request.getId(), "none"));
        await(() -> !latestDialog().isShowing());
        // The link id does not exist, so the loading dialog that the tap shows is expected to
        // close without opening the chat.
        tap(message("Message", deal.room.getId(), "unknown-link", deal.user.getId(), deal.request.getId(), "none"));
        Dialog loading = latestDialog();
        await(() -> !loading.isShowing());
        // A Rating message is expected to show no new dialog, so the latest dialog is still the
        // loading one, and nothing has been started for any of the taps since the Budget one.
        tap(message("Rating", deal.budget.getId(), deal.budget.getId(), deal.user.getId(), deal.request.getId(), "none"));
        assertEquals(loading, latestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Logout goes through the repository's callback, and an AtomicBoolean serves as a flag the
        // anonymous callback can set and await can read. onError does nothing, so a failed logout
        // only shows up as this await never becoming true.
        AtomicBoolean out = new AtomicBoolean();
        LoopbackClient.getInstance().getModels().getUserRepository().logout(new VoidCallback() {
            @Override
            public void onSuccess() {
                out.set(true);
            }

            @Override
            public void onError(Throwable t) {
            }
        });
        await(out::get);
        login(LoopbackClient.getInstance().getModels().getProfessionalRepository(), deal.pro.getEmail(), "secret1");
        // The test waits until the installation has moved to the professional before it builds a
        // new home for that account.
        awaitDevice(deal.pro.getId().toString());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(message("Requestprofessional", deal.link.getId(), deal.link.getId(), deal.pro.getId(), deal.request.getId(), "none"));
        assertScreens(opened(main, 2), SolicitudProfessionalListingActivity.class, SolicitudActivity.class);
    }

    // ---- helpers ----

    /** A user's request sent to a professional, with a chat room and a budget on it. */
    static class Deal {
        /**
         * Field initialisers run in order before the constructor body, so the user and the
         * professional exist before the body links them.
         */
        final User user = createUser(uniqueEmail("pushuser"));
        final Professional pro = createProfessional(uniqueEmail("pushpro"), "cat1");
        final Request request = new Request();
        final RequestProfessional link = new RequestProfessional();
        final Room room = new Room();
        final Budget budget = new Budget();

        Deal() {
            // Every save must succeed before the next step, because the link, the room and the
            // budget are each built from ids that earlier saves produced.
            LoopbackClient.LoobackModels models = LoopbackClient.getInstance().getModels();
            request.setRepository(models.getRequestRepository());
            request.setUserId(user.getId().toString());
            request.setCategoryIds(new ArrayList<>(Arrays.asList("cat1")));
            request.setDesc("Arreglar la canilla");
            assertNull(save(request));
            link.setRepository(models.getRequestProfessionalRepository());
            link.setRequestId(request.getId());
            link.setProfessionalId(pro.getId());
            assertNull(save(link));
            room.setRepository(models.getRoomRepository());
            room.setUserId(user.getId());
            room.setProfessionalId(pro.getId());
            room.setRequestId(request.getId());
            room.setRequestprofessionalId(link.getId());
            assertNull(save(room));
            budget.setRepository(models.getBugdetRepository());
            budget.setRequestprofessionalId(link.getId());
            budget.setRequestId(request.getId());
            budget.setUserId(user.getId());
            budget.setProfessionalId(pro.getId());
            // The validity, date, time and amount make a complete budget. The budget screen opened
            // from a notification is expected to show this 1500 as its total.
            budget.setValidityId("validity2");
            budget.setDate(new Date());
            budget.setTime("10:00");
            budget.setAmount(1500f);
            assertNull(save(budget));
        }
    }

    /** Waits until this device's one installation on the backend belongs to userId. */
    static void awaitDevice(String userId) {
        // The installations repository is created on the user repository's REST adapter, so it
        // reads from the same backend as the rest of the app's models.
        Installations repository = LoopbackClient.getInstance().getModels().getUserRepository().getRestAdapter().createRepository(Installations.class);
        BaseRepository.Filter filter = new BaseRepository.Filter();
        // Only the installation that carries this device's Firebase token is fetched.
        filter.getWhere().put("deviceToken", FirebaseInstanceId.getInstance().getToken());
        await(() -> {
            List<Installation> found = find(repository, filter);
            // More than one installation for the token fails the test immediately, instead of
            // letting await keep polling.
            assertTrue(found.size() <= 1);
            // The installation must belong to the given user id, or to "anonymous", and must have
            // the expected app id.
            return found.size() == 1 && userId.equals(found.get(0).userId) && "timbrit".equals(found.get(0).appId);
        });
    }

    /**
     * A minimal model with just the two fields that awaitDevice compares.
     */
    public static class Installation extends Model {
        String userId;
        String appId;
    }

    /**
     * A repository for the backend's "installation" model that maps each record to an
     * Installation.
     */
    public static class Installations extends BaseRepository<Installation> {
        public Installations() {
            super("installation", Installation.class);
        }
    }

    /**
     * Every value goes through String.valueOf, so id objects of any type become text and a null
     * becomes the string "null".
     */
    static Map<String, String> message(String type, Object objectId, Object targetId, Object userId, Object requestId, String status) {
        Map<String, String> data = new HashMap<>();
        data.put("type", type);
        data.put("objectId", String.valueOf(objectId));
        data.put("targetId", String.valueOf(targetId));
        data.put("userId", String.valueOf(userId));
        data.put("requestId", String.valueOf(requestId));
        data.put("status", status);
        return data;
    }

    /** Hands the message to the app's messaging service, as Google's push service does. */
    static void deliver(Map<String, String> data) throws Exception {
        // The service for the messaging event is resolved through the manifest, created and cast,
        // and then given the message directly. The title and body are the ones the tests assert on
        // banners and notifications.
        FirebaseMessagingService service = (FirebaseMessagingService) service("com.google.firebase.MESSAGING_EVENT").get();
        service.onMessageReceived(new RemoteMessage(data, "Nuevo aviso", "Pablo te escribió"));
        // An await whose condition is already true, used here so that await's own processing takes
        // place before the caller looks for the banner or notification.
        await(() -> true);
    }

    /** The app's service that the manifest offers for a Firebase action, created. */
    static ServiceController<? extends Service> service(String action) throws Exception {
        // The intent is limited to the app's own package, and the service class is loaded by the
        // name that resolveService returns. The manifest therefore has to declare a service for
        // the action.
        Intent intent = new Intent(action).setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveService(intent, 0);
        return Robolectric.buildService(Class.forName(info.serviceInfo.name).asSubclass(Service.class), intent).create();
    }

    /** Delivers the message while the app is on screen and taps its banner. */
    static void tap(Map<String, String> data) throws Exception {
        deliver(data);
        // The banner is taken to be the latest popup window on the application. It is clicked the
        // same way the first test clicks it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().performClick();
    }

    @SafeVarargs
    static void assertScreens(List<Intent> opened, Class<? extends Activity>... screens) {
        // Only as many intents are checked as screens are passed. A shorter list of intents ends
        // the check with an IndexOutOfBoundsException.
        for (int i = 0; i < screens.length; i++) {
            assertEquals(screens[i].getName(), opened.get(i).getComponent().getClassName());
        }
    }

    /** The last n screens the activity started, in the order they were started. */
    static List<Intent> opened(Activity activity, int n) {
        // Each intent is inserted at the front of the list. If the calls yield C, then B, then A,
        // the list ends up as [A, B, C].
        List<Intent> intents = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            intents.add(0, Backend.nextStarted(activity));
        }
        return intents;
    }
}
