/*
 * Runs the user's side of requests and budgets through real activities under Robolectric, with a
 * native graphics mode and a fixed screen size, against the backend that the Backend helpers
 * reset, seed and query. Each test builds its data by saving models directly, opens a screen,
 * drives it through clicks and dialogs, and then checks both the views and the stored records.
 * Screens load asynchronously, so every wait goes through until, which advances the main looper
 * and sleeps until a condition holds. The fields professional and user are shared between a test
 * and its helpers: setUp fills the first, and a test or request fills the second.
 */
package com.pelmemex.timbrit.ui.requests;

import static com.pelmemex.timbrit.Backend.follow;
import static com.pelmemex.timbrit.Backend.latestDialog;
import static com.pelmemex.timbrit.Backend.save;
import static com.pelmemex.timbrit.Backend.screenshot;
import static com.pelmemex.timbrit.Backend.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RatingBar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelmemex.timbrit.Backend;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.Budget;
import com.pelmemex.timbrit.models.GeoPoint;
import com.pelmemex.timbrit.models.ImageModel;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Message;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Rating;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.models.Room;
import com.pelmemex.timbrit.models.Timetable;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.ui.chat.ChatActivity;
import com.pelmemex.timbrit.ui.components.MapsActivity;
import com.pelmemex.timbrit.ui.components.ViewPagerGallery;
import com.pelmemex.timbrit.ui.cotizaciones.CotizacionActivity;
import com.pelmemex.timbrit.ui.cotizaciones.user.CotizacionUserListActivity;
import com.pelmemex.timbrit.ui.listing.ProfesionalProfileActivity;
import com.pelmemex.timbrit.ui.listing.ProfessionalListingActivity;
import com.pelmemex.timbrit.ui.login.RegisterUserActivity;
import com.pelmemex.timbrit.ui.main.MainActivity;
import com.pelmemex.timbrit.ui.rating.RatingsActivity;
import com.pelmemex.timbrit.ui.solicitud.SolicitudActivity;
import com.pelmemex.timbrit.ui.solicitud.SolicitudFormActivity;
import com.pelmemex.timbrit.ui.solicitud.user.SolicitudUserListingActivity;
import com.sangcomz.fishbun.define.Define;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.remoting.Repository;
import com.strongloop.android.remoting.VirtualObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * A user's requests: made in the form, sent to every matching professional or to chosen ones,
 * listed; the budgets received, accepted or rejected; ratings; the full-screen image viewer.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h900dp")
public class UserRequestsTest {

    /**
     * Context used to create intents, read files and reach system services. It is the same
     * application object for the whole run.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Recreated by setUp before every test. Its category, geopoint and address are the ones
     * request() copies, so it is the one professional that matches the requests the tests create.
     */
    private Professional professional;
    /**
     * Stays null until a test signs in or request() does. JUnit makes a new instance for each
     * test, so a test that never sets it runs as a signed-out user.
     */
    private User user;

    /**
     * Order matters here: the looper is drained before Backend.reset, the professional is created
     * after it, and it is saved only once it has an address, a location and timetables.
     */
    @Before
    public void setUp() throws Exception {
        // Gives replies still in flight a little real time to reach the main looper, so the idle
        // on the next line can run them.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle(); // an earlier test's late replies land before the reset
        Backend.reset();
        // The professional is created in "cat2", the category request() puts every request in, so
        // it matches all of them.
        professional = Backend.createProfessional(Backend.uniqueEmail("pro"), "cat2");
        professional.setAddress("Cerrito 628");
        professional.setGeopoint(point());
        professional.setTimetables(Timetable.createDefaultTimetables());
        // save answers null on success, so any error object it returns fails the setup at once.
        assertNull(save(professional));
    }

    /**
     * Takes the form from a too-short description through a date, a time, a located address and a
     * camera photo, up to the send dialog. Then it checks that the request was already stored with
     * every field.
     */
    @Test
    public void aUserMakesARequestWithAPhotoAndIsOfferedToSendIt() throws Exception {
        user = Backend.signInUser();
        SolicitudFormActivity form = openForm();
        // "Se tapó" has 7 characters, under the 10 that the validation test shows are needed, so
        // sending must stop at the description message.
        describe(form, "Se tapó");
        form.findViewById(R.id.select_professional_button).performClick();
        dialogSaying(form, R.string.validation_req_desc).dismiss();

        describe(form, "Se tapó la pileta");
        // pick takes the first option, which is why the stored ids are expected to be "date1" and
        // "time1".
        pick(form, R.id.cotizacion_date);
        pick(form, R.id.cotizacion_time);
        // The permission is granted before the map opens, so the map screen can use the simulated
        // location below.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        form.findViewById(R.id.cotizacion_geo).performClick();
        // The form opens the map for a result. The same intent starts a real MapsActivity, and its
        // result is later handed back to the form.
        ShadowActivity.IntentForResult toMap = shadowOf(form).getNextStartedActivityForResult();
        MapsActivity maps = start(MapsActivity.class, toMap.intent);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(-34.603722);
        here.setLongitude(-58.381592);
        // Feeding a network fix to the shadow LocationManager is what lets the map screen fill its
        // address field.
        shadowOf((LocationManager) app.getSystemService(Activity.LOCATION_SERVICE)).simulateLocation(here);
        // Waits for the address field to be filled from that location before the details are
        // typed.
        until(() -> text(maps, R.id.autoCompleteTextView).length() > 0);
        ((EditText) maps.findViewById(R.id.address_details)).setText("Piso 3");
        // Whatever result code and intent the map screen has set are passed to the form unchanged.
        // The assertions below expect an address, details and location, so this button must leave
        // them in place.
        maps.findViewById(R.id.btnCancel).performClick();
        shadowOf(form).receiveResult(toMap.intent, shadowOf(maps).getResultCode(), shadowOf(maps).getResultIntent());

        RecyclerView photos = form.findViewById(R.id.solicitud_gallery_recyclerview);
        // In the chooser that the first gallery cell opens, item 0 starts the camera. fromAlbum
        // uses item 1 for the album.
        cell(photos, 0).performClick();
        ((MaterialDialog) latestDialog()).getRecyclerView().findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult camera = shadowOf(form).getNextStartedActivityForResult();
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The test writes a real PNG under the file name the app put in EXTRA_OUTPUT, inside the
        // external Pictures directory, standing in for the camera.
        photo(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()));
        // The data is null because the picture is already at the output path the app chose.
        shadowOf(form).receiveResult(camera.intent, Activity.RESULT_OK, null);
        until(() -> ((ImageView) cell(photos, 0).findViewById(R.id.photo_imageview)).getDrawable() != null);
        screenshot(form, "request-form");

        // With every field valid, sending shows the dialog offering the send-to-all action. The
        // request already exists in the backend by then.
        form.findViewById(R.id.select_professional_button).performClick();
        dialogWith(R.id.dialog_action_timbrar);
        // Finds requests by the signed-in user's id. Exactly one must exist, so the form saved it
        // once.
        BaseRepository.Filter mine = new BaseRepository.Filter();
        mine.getWhere().put("userId", user.getId());
        List<Request> stored = Backend.find(models().getRequestRepository(), mine);
        assertEquals(1, stored.size());
        Request r = stored.get(0);
        // Category "cat1" and subcategory "cat1-1" come from formIntent. The date and time ids
        // come from pick, and the address and details come from the map screen. The final 1 counts
        // the camera photo.
        assertEquals(List.of("Se tapó la pileta", "cat1", "cat1-1", "date1", "time1", "Av. 9 de Julio s/n, C1043 CABA, Argentina", "Piso 3", 1),
                List.of(r.getDesc(), r.getCategoryIds().get(0), r.getSubcategoryIds().get(0), r.getDateId(), r.getTimeId(),
                        r.getAddress(), r.getDetails(), r.getImages().size()));
        // The stored latitude must match the simulated one within 0.0001 degrees.
        assertEquals(-34.603722, r.getGeopoint().getLat(), 0.0001);
    }

    /**
     * The request is stored but never sent, so tapping it in the list offers to finish sending it.
     */
    @Test
    public void anUnsentRequestIsSentToEveryMatchingProfessional() throws Exception {
        Request request = request("Pintar el living");
        SolicitudUserListingActivity list = requests();
        sendFromList(list, R.id.dialog_action_timbrar);
        // The neutral button on the "sent" message leads on to the main screen.
        dialogSaying(list, R.string.requests_sended).getActionButton(DialogAction.NEUTRAL).performClick();

        MainActivity main = follow(list, MainActivity.class);
        // MainActivity starts its next screen asynchronously, so the check waits for a started
        // intent before reading it.
        until(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(SolicitudUserListingActivity.class.getName(), next(main));
        // The request must now be linked to the professional from setUp, which matched because
        // both are in "cat2".
        assertTrue(sent(request).stream().anyMatch(rp -> rp.getProfessionalId().equals(professional.getId())));
    }

    /**
     * Chooses the professional by hand. A second request from the listing or the profile must then
     * be refused, because the link already exists.
     */
    @Test
    public void theUserChoosesAProfessionalFromTheListingAndSeesItsProfile() throws Exception {
        Request request = request("Pintar la reja");
        SolicitudUserListingActivity list = requests();
        sendFromList(list, R.id.dialog_action_pro);

        ProfessionalListingActivity listing = follow(list, ProfessionalListingActivity.class);
        View card = row(listing, 0);
        screenshot(listing, "request-listing");
        // Distance shows "0.0 km" because request() and the professional both use point(), so the
        // two locations are identical.
        assertEquals(List.of("Pablo", "Electricidad", "Cerrito 628", "0.0 km"), List.of(text(card, R.id.card_professional_name),
                text(card, R.id.card_professional_rubros), text(card, R.id.card_professional_address), text(card, R.id.card_professional_distance)));
        card.findViewById(R.id.card_timbrar_cta).performClick();
        dialogWith(R.id.cta_request_continue).findViewById(R.id.cta_request_continue).performClick();
        // Confirming in the dialog creates exactly one link between the request and the
        // professional.
        assertEquals(1, sent(request).size());
        card.findViewById(R.id.card_timbrar_cta).performClick();
        dialogSaying(listing, R.string.request_exists).dismiss();

        card.performClick();
        ProfesionalProfileActivity profile = follow(listing, ProfesionalProfileActivity.class);
        until(() -> text(profile, R.id.card_professional_name).equals("Pablo"));
        // setUp gave the professional the default timetables, and the profile shows them as one
        // child view.
        assertEquals(1, ((ViewGroup) profile.findViewById(R.id.card_professional_timetables)).getChildCount());
        profile.findViewById(R.id.cta_timbrar).performClick();
        dialogSaying(profile, R.string.request_exists);
    }

    /**
     * Every screen and the form intent are prepared while the backend is reachable. Only the
     * actions taken after Backend.offline(true) must show the connection-error message.
     */
    @Test
    public void withoutANetworkARequestToAProfessionalAndTheFormsListsSaySo() throws Exception {
        Request request = request("Pintar el portón");
        // The listing card is taken while still online, so it can later be tapped while offline.
        View card = row(start(ProfessionalListingActivity.class, ProfessionalListingActivity.createIntent(app, request)), 0);
        ProfesionalProfileActivity profile = start(ProfesionalProfileActivity.class, ProfesionalProfileActivity.createIntent(app, professional, request));
        until(() -> text(profile, R.id.card_professional_name).equals("Pablo"));
        SolicitudFormActivity filled = openForm();
        describe(filled, "Cambiar la canilla de la cocina");
        pick(filled, R.id.cotizacion_date);
        pick(filled, R.id.cotizacion_time);
        filled.findViewById(R.id.cotizacion_geo).performClick();
        // A map result is built by hand instead of opening MapsActivity, with the same location
        // and address setUp gave the professional.
        shadowOf(filled).receiveResult(shadowOf(filled).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(MapsActivity.EXTRA_GEOPOINT, point().toJson()).putExtra(MapsActivity.EXTRA_ADDRESS, "Cerrito 628").putExtra(MapsActivity.EXTRA_ADDRESS_DETAILS, "Casa"));
        // formIntent queries the backend for the subcategory, so it has to run before going
        // offline.
        Intent toForm = formIntent();
        Backend.offline(true);

        filled.findViewById(R.id.select_professional_button).performClick();
        dialogSaying(filled, R.string.error_conex).dismiss();

        card.findViewById(R.id.card_timbrar_cta).performClick();
        dialogSaying(profile, R.string.error_conex).dismiss();
        profile.findViewById(R.id.cta_timbrar).performClick();
        dialogSaying(profile, R.string.error_conex).dismiss();
        // A form started offline gets its listeners only after its load fails. The check waits for
        // them and expects the connection error when the date is picked.
        SolicitudFormActivity form = start(SolicitudFormActivity.class, toForm);
        until(() -> form.findViewById(R.id.cotizacion_date).hasOnClickListeners());
        form.findViewById(R.id.cotizacion_date).performClick();
        dialogSaying(form, R.string.error_conex);
    }

    /**
     * One budget of 1500 makes the list card show one budget, the "with budgets" status and a
     * badge of 1. Opening the budgets then clears the request's notification count.
     */
    @Test
    public void theUsersRequestsShowTheirBudgetsAndASentOneOpensThem() throws Exception {
        Request request = request("Cambiar un enchufe");
        budget(link(request), 1500);
        SolicitudUserListingActivity list = requests();
        View card = row(list, 0);
        until(() -> text(card, R.id.request_desc).length() > 0);
        screenshot(list, "request-list");
        assertEquals(List.of("Electricidad", "Instalaciones eléctricas", "Cambiar un enchufe", "1 cotización", "Con cotizaciones", "1"),
                List.of(text(card, R.id.request_category), text(card, R.id.request_subcategory), text(card, R.id.request_desc),
                        text(card, R.id.request_budgets), text(card, R.id.request_status), text(card, R.id.request_badge)));

        request("Poner una lámpara");
        // onRefresh is called directly to reload the list after the second request is stored
        // behind its back.
        list.onRefresh();
        until(() -> ((RecyclerView) list.findViewById(R.id.requestList)).getChildCount() == 2);
        View first = row(list, 0);
        (text(first, R.id.request_desc).equals("Cambiar un enchufe") ? first : row(list, 1)).performClick();
        View header = row(follow(list, CotizacionUserListActivity.class), 0);
        until(() -> text(header, R.id.request_desc).equals("Cambiar un enchufe"));
        // Reading the stored request shows that opening its budgets reset its notifications to 0
        // in the backend.
        until(() -> byId(models().getRequestRepository(), request.getId()).getNotifications() == 0);
    }

    /**
     * A room and a message are stored beside the budget, so the budget row can show the last chat
     * text and an unread badge.
     */
    @Test
    public void theBudgetsOfARequestOpenTheirPartsAndOneIsAccepted() throws Exception {
        Request request = request("Cambiar la llave térmica");
        RequestProfessional link = link(request);
        Budget budget = budget(link, 2500);
        Room room = new Room();
        room.setUserId(user.getId());
        room.setProfessionalId(professional.getId());
        room.setRequestId(request.getId());
        room.setRequestprofessionalId(link.getId());
        Message message = new Message();
        // stored saves the room first, so it has an id the message can point to.
        message.setRoomId(stored(room, models().getRoomRepository()).getId());
        message.setOwnerId(professional.getId());
        message.setText("Puedo ir el lunes");
        stored(message, models().getMessageRepository());

        CotizacionUserListActivity budgets = budgets(request);
        View header = row(budgets, 0);
        View line = row(budgets, 1);
        until(() -> text(line, R.id.budget_user_name).length() > 0 && text(header, R.id.request_desc).length() > 0);
        screenshot(budgets, "budgets");
        // The price 2500 is expected as "$2,500.00". Row 0 is the request header and row 1 is the
        // budget.
        assertEquals(List.of("Cambiar la llave térmica", "Pablo", "$2,500.00", "Pendiente", "Puedo ir el lunes", "1"),
                List.of(text(header, R.id.request_desc), text(line, R.id.budget_user_name), text(line, R.id.budget_price),
                        text(line, R.id.request_status), text(line, R.id.last_chat_text), text(line, R.id.chat_badge)));

        // Each entry pairs a button of the budget row with the activity it must start. next pops
        // each started intent, so every check sees only the latest click.
        for (Object[] part : new Object[][] {{R.id.cta_cotizacion, CotizacionActivity.class},
                {R.id.cta_professional, ProfesionalProfileActivity.class}, {R.id.cta_chat, ChatActivity.class}}) {
            line.findViewById((Integer) part[0]).performClick();
            assertEquals(((Class<?>) part[1]).getName(), next(budgets));
        }
        line.findViewById(R.id.cta_choice).performClick();
        dialogWith(R.id.dialog_action_accept).findViewById(R.id.dialog_action_accept).performClick();
        // Waits first for the stored status, then for the row to redraw. Both the budget row and
        // the header must then show it as accepted.
        until(() -> "accepted".equals(byId(models().getBugdetRepository(), budget.getId()).getStatus()));
        until(() -> text(row(budgets, 1), R.id.request_status).equals("Aceptada"));
        // Once a budget is accepted, its choice button is hidden.
        assertEquals(View.GONE, row(budgets, 1).findViewById(R.id.cta_choice).getVisibility());
        assertEquals("Aceptada", text(row(budgets, 0), R.id.request_status));
    }

    @Test
    public void theUserRejectsABudgetOnItsScreen() throws Exception {
        Request request = request("Revisar la instalación");
        Budget budget = budget(link(request), 800);
        // A controller is kept instead of the bare activity, so the screen can later be paused and
        // resumed to reload.
        ActivityController<CotizacionUserListActivity> budgets = Robolectric.buildActivity(CotizacionUserListActivity.class,
                CotizacionUserListActivity.createIntent(app, request)).setup();
        View line = row(budgets.get(), 1);
        until(() -> text(line, R.id.budget_user_name).length() > 0);
        line.findViewById(R.id.cta_cotizacion).performClick();
        CotizacionActivity detail = follow(budgets.get(), CotizacionActivity.class);
        screenshot(detail, "budget");
        // validityId "validity2", set by budget(), is expected to read "1 semana". The single
        // concept gives one child in the concept list.
        assertEquals("1 semana", text(detail, R.id.budget_validity));
        assertEquals(1, ((ViewGroup) detail.findViewById(R.id.budget_concepts)).getChildCount());
        Backend.offline(true);
        // While offline, both accept and reject must fail with the connection-error message and
        // leave the screen open.
        for (int answer : new int[] {R.id.cta_acccept, R.id.cta_reject}) {
            detail.findViewById(answer).performClick();
            dialogSaying(detail, R.string.error_conex).dismiss();
        }
        Backend.offline(false);
        detail.findViewById(R.id.cta_reject).performClick();
        // A successful reject finishes the detail screen. The check waits for that before reading
        // the stored status.
        until(detail::isFinishing);
        assertEquals("rejected", byId(models().getBugdetRepository(), budget.getId()).getStatus());

        // Pausing and resuming makes the list load again, so it shows the new status and hides
        // chat for the rejected budget.
        budgets.pause().resume();
        until(() -> text(row(budgets.get(), 1), R.id.request_status).equals("Rechazada"));
        assertEquals(View.GONE, row(budgets.get(), 1).findViewById(R.id.cta_chat).getVisibility());
    }

    /**
     * The budget is stored already accepted, so the request card offers a rating instead of a
     * choice.
     */
    @Test
    public void theUserRatesTheProfessionalOfTheAcceptedBudget() throws Exception {
        Request request = request("Cambiar un toma");
        Budget budget = budget(link(request), 900);
        budget.setStatus("accepted");
        assertNull(save(budget));

        SolicitudUserListingActivity list = requests();
        View card = row(list, 0);
        until(() -> text(card, R.id.cta_rating).equals("Calificar"));
        card.findViewById(R.id.cta_rating).performClick();
        MaterialDialog dialog = dialogWith(R.id.rating_action);
        ((RatingBar) dialog.findViewById(R.id.rating_quality)).setRating(5);
        ((RatingBar) dialog.findViewById(R.id.rating_attention)).setRating(4);
        ((RatingBar) dialog.findViewById(R.id.rating_price)).setRating(3);
        ((EditText) dialog.findViewById(R.id.comments)).setText("Muy prolijo");
        // Each star score is stored as a float, so 5, 4 and 3 come back as 5f, 4f and 3f.
        dialog.findViewById(R.id.rating_action).performClick();

        // The rating is saved on its own and the request only holds its id, so the wait polls the
        // request first.
        until(() -> byId(models().getRequestRepository(), request.getId()).getRatingId() != null);
        Rating rating = byId(models().getRatingRepository(), byId(models().getRequestRepository(), request.getId()).getRatingId());
        assertEquals(List.of(5f, 4f, 3f, "Muy prolijo"),
                List.of(rating.getQuality(), rating.getAttention(), rating.getPrice(), rating.getComments()));
        until(() -> text(row(list, 0), R.id.cta_rating).equals("Ver calificación"));
        row(list, 0).findViewById(R.id.cta_rating).performClick();
        RatingsActivity ratings = follow(list, RatingsActivity.class);
        View line = row(ratings, 0);
        until(() -> text(line, R.id.user_name).length() > 0);
        screenshot(ratings, "rating");
        // "4.0" is the average of the three scores: (5 + 4 + 3) / 3 = 4. The comment is shown in
        // quotes.
        assertEquals(List.of("Pablo", "4.0", "\"Muy prolijo\""),
                List.of(text(line, R.id.user_name), text(line, R.id.rating_value), text(line, R.id.comments)));
    }

    /**
     * The same rating is seen from three places: the user's drawer list, the professional's
     * profile, and the drawer of the professional once signed in.
     */
    @Test
    public void ratingsListTheUsersFromTheDrawerAndAProfessionalsFromTheProfileAndTheDrawer() throws Exception {
        Request request = request("Colgar un ventilador");
        Rating rating = new Rating();
        rating.setProfessionalId(professional.getId());
        rating.setUserId(user.getId());
        rating.setBudgetId(budget(link(request), 100).getId());
        rating.setRequestId(request.getId());
        // The scores 5, 5 and 2 average 12 / 3 = 4, which is the "4.0" expected on the
        // professional card.
        rating.setQuality(5);
        rating.setAttention(5);
        rating.setPrice(2);
        stored(rating, models().getRatingRepository());

        RatingsActivity mine = drawerRatings();
        until(() -> text(row(mine, 0), R.id.user_name).equals("Pablo"));
        // In the user's own list each row names the professional, and the professional card stays
        // hidden.
        assertEquals(View.GONE, mine.findViewById(R.id.card_professional).getVisibility());

        ProfesionalProfileActivity profile = start(ProfesionalProfileActivity.class, ProfesionalProfileActivity.createIntent(app, professional));
        until(() -> profile.findViewById(R.id.rating_cta).getVisibility() == View.VISIBLE);
        profile.findViewById(R.id.rating_cta).performClick();
        RatingsActivity ofProfessional = follow(profile, RatingsActivity.class);
        until(() -> text(row(ofProfessional, 0), R.id.user_name).equals("Ana"));
        screenshot(ofProfessional, "ratings");
        assertEquals(List.of("Pablo", "4.0"), List.of(text(ofProfessional, R.id.card_professional_name),
                text(ofProfessional.findViewById(R.id.card_professional), R.id.rating_value)));

        // The reset drops the user's session, so the drawer below is opened by the professional.
        Backend.reset();
        Backend.login(models().getProfessionalRepository(), professional.getEmail(), "secret1");
        RatingsActivity own = drawerRatings();
        until(() -> text(row(own, 0), R.id.user_name).equals("Ana"));
        assertEquals("Pablo", text(own, R.id.card_professional_name));
    }

    /**
     * Two uploaded images are attached to the request, and paging in the full-screen viewer must
     * move the gallery behind it. The profile picture then opens a viewer with a single page.
     */
    @Test
    public void theRequestPhotosAndTheProfilePictureOpenFullScreen() throws Exception {
        Request request = request("Arreglar la luz");
        request.setImageIds(new ArrayList<>(List.of(upload(), upload())));
        assertNull(save(request));
        // A link is stored so the budgets screen has something to show beside the request header.
        link(request);

        CotizacionUserListActivity budgets = budgets(request);
        View header = row(budgets, 0);
        until(() -> text(header, R.id.request_desc).length() > 0);
        header.performClick();
        SolicitudActivity detail = follow(budgets, SolicitudActivity.class);
        ViewPager gallery = ((ViewPagerGallery) detail.findViewById(R.id.gallery)).gallery;
        until(() -> gallery.getChildCount() == 2);
        screenshot(detail, "request");
        (gallery.getChildAt(0).getLeft() == 0 ? gallery.getChildAt(0) : gallery.getChildAt(1)).performClick();
        viewer(2).setCurrentItem(1);
        // Moving the viewer to page 1 must also move the request's gallery to page 1.
        until(() -> gallery.getCurrentItem() == 1);

        professional.setPictureId(upload().toString());
        assertNull(save(professional));
        ProfesionalProfileActivity profile = start(ProfesionalProfileActivity.class, ProfesionalProfileActivity.createIntent(app, professional));
        until(() -> profile.findViewById(R.id.card_professional_picture).hasOnClickListeners());
        profile.findViewById(R.id.card_professional_picture).performClick();
        viewer(1);
    }

    /**
     * The user field stays null, so the form runs signed out. Each tap on send shows only the
     * first check that fails, in order: description, date, time, location, and finally the offer
     * to register.
     */
    @Test
    public void theFormTellsEachMissingPartAndAsksASignedOutUserToRegister() throws Exception {
        SolicitudFormActivity form = openForm();
        View send = form.findViewById(R.id.select_professional_button);
        // Nine characters are refused and ten are accepted, so the minimum is 10.
        describe(form, "123456789");
        send.performClick();
        dialogSaying(form, R.string.validation_req_desc).dismiss();
        describe(form, "1234567890");
        send.performClick();
        dialogSaying(form, R.string.validation_req_date).dismiss();
        pick(form, R.id.cotizacion_date);
        send.performClick();
        dialogSaying(form, R.string.validation_req_time).dismiss();
        pick(form, R.id.cotizacion_time);
        send.performClick();
        dialogSaying(form, R.string.validation_req_geo).dismiss();

        form.findViewById(R.id.cotizacion_geo).performClick();
        Intent place = new Intent().putExtra(MapsActivity.EXTRA_GEOPOINT, point().toJson())
                .putExtra(MapsActivity.EXTRA_ADDRESS, "Cerrito 628").putExtra(MapsActivity.EXTRA_ADDRESS_DETAILS, "Casa");
        shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivityForResult().intent, Activity.RESULT_OK, place);
        send.performClick();
        dialogSaying(form, R.string.confirm_register).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(RegisterUserActivity.class.getName(), next(form));
    }

    /**
     * The gallery's last cell adds photos. With two distinct photos (a, b, a minus the repeat) it
     * holds 3 cells. With six photos it holds 6 cells, and the last one is a photo with its add
     * icon hidden.
     */
    @Test
    public void photosSkipRepeatsStopAtSixAndGoOnlyAfterConfirming() throws Exception {
        SolicitudFormActivity form = openForm();
        RecyclerView photos = form.findViewById(R.id.solicitud_gallery_recyclerview);
        Uri a = photo("a");
        fromAlbum(form, a, photo("b"), a);
        until(() -> photos.getAdapter().getItemCount() == 3);
        fromAlbum(form, photo("c"), photo("d"), photo("e"), photo("f"));
        until(() -> photos.getAdapter().getItemCount() == 6);
        assertEquals(View.GONE, cell(photos, 5).findViewById(R.id.icon_imageview).getVisibility());

        cell(photos, 0).performClick();
        // The negative answer keeps the photo. The positive answer removes it, so cell 5 becomes
        // the add cell again and the count stays 6.
        dialogSaying(form, R.string.img_remove_desc).getActionButton(DialogAction.NEGATIVE).performClick();
        cell(photos, 0).performClick();
        dialogSaying(form, R.string.img_remove_desc).getActionButton(DialogAction.POSITIVE).performClick();
        until(() -> cell(photos, 5).findViewById(R.id.icon_imageview).getVisibility() == View.VISIBLE);
        assertEquals(6, photos.getAdapter().getItemCount());
    }

    @Test
    public void listsWithNothingToShowSaySo() throws Exception {
        user = Backend.signInUser();
        assertEmpty(requests(), R.string.no_requests);
        assertEmpty(start(RatingsActivity.class, RatingsActivity.createIntent(app)), R.string.no_ratings);
        Request request = request("Algo que nadie hace");
        // A category id made unique with nanoTime matches no professional, so the listing is
        // empty.
        request.setCategoryIds(new ArrayList<>(List.of("none" + System.nanoTime())));
        assertNull(save(request));
        assertEmpty(start(ProfessionalListingActivity.class, ProfessionalListingActivity.createIntent(app, request)), R.string.no_professional_matching);
        assertEmpty(budgets(request), R.string.no_budgets);
    }

    /** Taps the unsent request; once asked, sends it in the chosen way. */
    private static void sendFromList(Activity list, int way) {
        // Row 0 is the unsent request, since the test stored only one.
        row(list, 0).performClick();
        dialogSaying(list, R.string.request_uncompleted_content).getActionButton(DialogAction.POSITIVE).performClick();
        dialogWith(way).findViewById(way).performClick();
    }

    private static String next(Activity activity) {
        // Robolectric's getNextStartedActivity removes the intent it returns, so each call reads a
        // later start.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static void assertEmpty(Activity activity, int message) {
        // The label is compared only after the empty view is visible, because it appears once
        // loading ends.
        until(() -> activity.findViewById(R.id.no_results).getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(message), text(activity, R.id.no_results_label));
    }

    private static LoopbackClient.LoobackModels models() {
        return LoopbackClient.getInstance().getModels();
    }

    private static <T extends Activity> T start(Class<T> activity, Intent intent) {
        // setup() runs the activity through create, start and resume, so its views are ready on
        // return.
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Polls for up to 30 seconds of real time. Each round moves the main looper 100 ms of virtual
     * time and sleeps 20 ms so backend replies can arrive. A condition that never holds fails with
     * "timed out".
     */
    private static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last idle runs the work the condition's success just queued, so the caller sees a
        // settled screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MaterialDialog dialogWith(int viewId) {
        // Matches any showing dialog that contains the view, which tells dialogs apart by their
        // layout rather than by their text.
        until(() -> latestDialog() != null && latestDialog().isShowing() && latestDialog().findViewById(viewId) != null);
        return (MaterialDialog) latestDialog();
    }

    private static MaterialDialog dialogSaying(Activity activity, int text) {
        // Matches only a showing MaterialDialog whose content text equals the resource string
        // exactly. A dialog without content text never matches.
        until(() -> latestDialog() instanceof MaterialDialog && latestDialog().isShowing()
                && ((MaterialDialog) latestDialog()).getContentView() != null
                && activity.getString(text).equals(((MaterialDialog) latestDialog()).getContentView().getText().toString()));
        return (MaterialDialog) latestDialog();
    }

    private SolicitudUserListingActivity requests() {
        return start(SolicitudUserListingActivity.class, SolicitudUserListingActivity.createIntent(app));
    }

    private CotizacionUserListActivity budgets(Request request) {
        return start(CotizacionUserListActivity.class, CotizacionUserListActivity.createIntent(app, request));
    }

    private static View row(Activity activity, int position) {
        // The professional listing uses its own list id, and every other screen here uses
        // requestList.
        RecyclerView list = activity.findViewById(activity instanceof ProfessionalListingActivity ? R.id.listing_recyclerview : R.id.requestList);
        until(() -> list.getChildCount() > position);
        // getChildAt counts the views attached to the RecyclerView, not adapter positions. This
        // works for the first rows on this tall screen.
        return list.getChildAt(position);
    }

    private static <T extends Model> T stored(T model, Repository repository) {
        // The repository is set first because save depends on the model knowing where to store
        // itself.
        model.setRepository(repository);
        assertNull(save(model));
        return model;
    }

    private static <T extends VirtualObject> T byId(BaseRepository<T> repository, Object id) {
        BaseRepository.Filter filter = new BaseRepository.Filter();
        // The id is compared as a string. If nothing is found, get(0) throws instead of returning
        // null.
        filter.getWhere().put("id", id.toString());
        return Backend.find(repository, filter).get(0);
    }

    private static GeoPoint point() {
        // The same point is used for the professional, the requests and the map results, so
        // distances between them are zero.
        GeoPoint point = new GeoPoint();
        point.setLat(-34.601065);
        point.setLng(-58.383030);
        return point;
    }

    /** A request of a new signed-in user in the professional's category, as the form saves it. */
    private Request request(String desc) {
        if (user == null) {
            user = Backend.signInUser();
        }
        Request request = new Request();
        // The user's id is stored as a string, as in the where clauses used by the finders.
        request.setUserId(user.getId().toString());
        request.setDesc(desc);
        request.setDateId("date1");
        request.setTimeId("time1");
        request.setAddress("Cerrito 628");
        request.setDetails("Casa");
        request.setGeopoint(point());
        request.setCategoryIds(new ArrayList<>(List.of("cat2")));
        request.setSubcategoryIds(new ArrayList<>(List.of("cat2-1")));
        return stored(request, models().getRequestRepository());
    }

    private RequestProfessional link(Request request) {
        RequestProfessional link = new RequestProfessional();
        link.setRequestId(request.getId());
        link.setProfessionalId(professional.getId());
        // The link takes the user from the request, so it follows whoever owns the request.
        link.setUserId(request.getUserId());
        return stored(link, models().getRequestProfessionalRepository());
    }

    /** The professional's budget: one concept of the amount, valid a week. */
    private static Budget budget(RequestProfessional link, float amount) {
        Budget budget = new Budget();
        budget.setRequestprofessionalId(link.getId());
        budget.setRequestId(link.getRequestId());
        budget.setUserId(link.getUserId());
        budget.setProfessionalId(link.getProfessionalId());
        // The price and the only concept share the same amount, so the total equals that concept.
        budget.setValidityId("validity2");
        budget.setDate(new Date());
        budget.setTime("10:00");
        budget.setAmount(amount);
        Budget.Concept concept = new Budget.Concept();
        concept.setDesc("Mano de obra");
        concept.setAmount(amount);
        budget.setConcepts(new ArrayList<>(List.of(concept)));
        return stored(budget, models().getBugdetRepository());
    }

    private static List<RequestProfessional> sent(Request request) {
        BaseRepository.Filter filter = new BaseRepository.Filter();
        filter.getWhere().put("requestId", request.getId());
        return Backend.find(models().getRequestProfessionalRepository(), filter);
    }

    /** The form as the search opens it for the subcategory "Destapaciones" of "Plomería". */
    private SolicitudFormActivity openForm() {
        return start(SolicitudFormActivity.class, formIntent());
    }

    private Intent formIntent() {
        BaseRepository.Filter filter = new BaseRepository.Filter();
        // The category is included with the subcategory, as the form's intent needs both.
        filter.getWhere().put("id", "cat1-1");
        filter.getInclude().add("category");
        return SolicitudFormActivity.createIntent(app, Backend.find(models().getSubcategoryRepository(), filter).get(0));
    }

    private static void describe(Activity form, String text) {
        ((EditText) form.findViewById(R.id.solicitud_desc)).setText(text);
    }

    private static void pick(Activity form, int id) {
        // The options load asynchronously, and the click listener appears only once they are
        // there.
        until(() -> form.findViewById(id).hasOnClickListeners());
        form.findViewById(id).performClick();
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        // The first option is chosen and the neutral button confirms it.
        dialog.setSelectedIndex(0);
        dialog.getActionButton(DialogAction.NEUTRAL).performClick();
    }

    private static View cell(RecyclerView photos, int position) {
        // Scrolling first makes the RecyclerView bind a view holder for the position before it is
        // looked up.
        photos.scrollToPosition(position);
        until(() -> photos.findViewHolderForAdapterPosition(position) != null);
        return photos.findViewHolderForAdapterPosition(position).itemView;
    }

    private static void fromAlbum(SolicitudFormActivity form, Uri... images) {
        RecyclerView photos = form.findViewById(R.id.solicitud_gallery_recyclerview);
        // The last cell is the add cell. Item 1 of its chooser is the album, and its request code
        // is checked against the picker library's.
        cell(photos, photos.getAdapter().getItemCount() - 1).performClick();
        ((MaterialDialog) latestDialog()).getRecyclerView().findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowActivity.IntentForResult album = shadowOf(form).getNextStartedActivityForResult();
        assertEquals(Define.ALBUM_REQUEST_CODE, album.requestCode);
        shadowOf(form).receiveResult(album.intent, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Define.INTENT_PATH, new ArrayList<>(List.of(images))));
    }

    private Uri photo(String name) throws Exception {
        // Named photos go to the cache directory as PNG files, so the same name gives the same
        // path and the same Uri.
        File file = new File(app.getCacheDir(), name + ".png");
        photo(file);
        return Uri.fromFile(file);
    }

    private static void photo(File file) throws Exception {
        // A 60 by 40 bitmap of a single colour is enough to be decoded as an image.
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** An image uploaded as the app uploads one; answers its id. */
    private static Object upload() throws Exception {
        File file = File.createTempFile("photo", ".png");
        photo(file);
        AtomicReference<ImageModel> image = new AtomicReference<>();
        // The first callback stores the result and the second ignores progress. Backend.await then
        // waits for the reference to be filled.
        ImageModel.uploadImage(RuntimeEnvironment.getApplication(), file, (e, result) -> image.set(result), (done, total) -> { });
        return Backend.await(image).getId();
    }

    private static RatingsActivity drawerRatings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_val, 0);
        return follow(main, RatingsActivity.class);
    }

    private static ViewPager viewer(int count) {
        // The viewer dialog's content holds the pager as its first child.
        ViewPager pager = (ViewPager) ((ViewGroup) latestDialog().findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(count, pager.getAdapter().getCount());
        // Waits for the first page's image to be drawn, so the viewer has really loaded.
        until(() -> pager.getChildCount() > 0 && ((ImageView) pager.getChildAt(0)).getDrawable() != null);
        return pager;
    }
}
