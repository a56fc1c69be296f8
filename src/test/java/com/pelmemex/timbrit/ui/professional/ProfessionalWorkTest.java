/*
 * Signs a professional in and drives the professional's screens under Robolectric against data
 * built directly through the LoopbackClient repositories. The fixture helpers are sentRequest for
 * a request sent to the professional, budget for a budget at a given status, and unreadChat for a
 * chat with one unread message. Each one saves through the repositories and, where the screens
 * need related data, reads the record back by id with included relations. The form helpers press
 * rows, answer the date, time and validity pickers, and fill concept rows. submit returns the
 * message the form shows. Screens built on their own receive each other's results through
 * receiveResult.
 */
package com.pelmemex.timbrit.ui.professional;

import static com.pelmemex.timbrit.Backend.await;
import static com.pelmemex.timbrit.Backend.createProfessional;
import static com.pelmemex.timbrit.Backend.dialogText;
import static com.pelmemex.timbrit.Backend.find;
import static com.pelmemex.timbrit.Backend.follow;
import static com.pelmemex.timbrit.Backend.latestDialog;
import static com.pelmemex.timbrit.Backend.nextStarted;
import static com.pelmemex.timbrit.Backend.save;
import static com.pelmemex.timbrit.Backend.text;
import static com.pelmemex.timbrit.Backend.uniqueEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.pelmemex.timbrit.Backend;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.Budget;
import com.pelmemex.timbrit.models.GeoPoint;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Message;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.models.Room;
import com.pelmemex.timbrit.ui.chat.ChatActivity;
import com.pelmemex.timbrit.ui.cotizaciones.CotizacionActivity;
import com.pelmemex.timbrit.ui.cotizaciones.CotizacionFormActivity;
import com.pelmemex.timbrit.ui.cotizaciones.professional.CotizacionesProfesionalActivity;
import com.pelmemex.timbrit.ui.login.RegisterProfessionalActivity;
import com.pelmemex.timbrit.ui.main.MainActivity;
import com.pelmemex.timbrit.ui.solicitud.SolicitudActivity;
import com.pelmemex.timbrit.ui.solicitud.professional.SolicitudProfessionalListingActivity;
import com.strongloop.android.remoting.VirtualObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * A professional's work through the app's screens: the dashboard, the requests sent to them, a
 * request, making, viewing and changing a budget, the budgets by status; then the rules of the budget.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfessionalWorkTest {

    /**
     * A fresh professional in category cat4 is created before each test, and every fixture is sent
     * to this account.
     */
    private Professional pro;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
        pro = createProfessional(uniqueEmail("pro"), "cat4");
    }

    private static RequestProfessional.Repository links() {
        return models().getRequestProfessionalRepository();
    }

    private static LoopbackClient.LoobackModels models() {
        return LoopbackClient.getInstance().getModels();
    }

    /**
     * The record is fetched by id with any named relations included. get(0) requires a match, so
     * an unknown id ends in an exception here.
     */
    private static <T extends VirtualObject> T byId(BaseRepository<T> repository, Object id, String... include) {
        BaseRepository.Filter filter = new BaseRepository.Filter();
        filter.getWhere().put("id", id);
        filter.getInclude().addAll(Arrays.asList(include));
        return find(repository, filter).get(0);
    }

    /** A new user Ana's request (cat4 / cat4-1) sent to the professional: the stored link. */
    private RequestProfessional sentRequest(String desc) {
        // A new user is created for each request, so each request has its own owner. The date,
        // time, subcategory, image and address ids are the ones the request screen is later
        // expected to show.
        Request request = new Request();
        request.setRepository(models().getRequestRepository());
        request.setUserId(Backend.createUser(uniqueEmail("user")).getId().toString());
        request.setDesc(desc);
        request.setDateId("date2");
        request.setTimeId("time3");
        request.setCategoryIds(new ArrayList<>(Arrays.asList("cat4")));
        request.setSubcategoryIds(new ArrayList<>(Arrays.asList("cat4-1")));
        request.setImageIds(new ArrayList<>(Arrays.asList("icon-cat7")));
        request.setAddress("Florida 100");
        request.setGeopoint(GeoPoint.build(-34.6, -58.37));
        assertNull(save(request));
        RequestProfessional link = new RequestProfessional();
        link.setRepository(links());
        link.setRequestId(request.getId());
        link.setProfessionalId(pro.getId());
        assertNull(save(link));
        // The link is read back rather than returned as the local object, because budget and
        // unreadChat read getUserId, which sentRequest never sets on the local link.
        return byId(links(), link.getId());
    }

    /** "Colocados": one concept, "1 mes", 10:30; then given the status. */
    private static Budget budget(RequestProfessional link, float amount, Budget.Status status) {
        // Builds a budget with one concept whose amount equals the budget's total.
        Budget budget = new Budget();
        budget.setRepository(models().getBugdetRepository());
        budget.setRequestprofessionalId(link.getId());
        budget.setRequestId(link.getRequestId());
        budget.setUserId(link.getUserId());
        budget.setProfessionalId(link.getProfessionalId());
        budget.setValidityId("validity4");
        budget.setDate(new Date());
        budget.setTime("10:30");
        budget.setDesc("Colocados");
        budget.setAmount(amount);
        Budget.Concept concept = new Budget.Concept();
        concept.setDesc("Azulejos");
        concept.setAmount(amount);
        budget.setConcepts(new ArrayList<>(Arrays.asList(concept)));
        assertNull(save(budget));
        // The status is applied by a second save of the same budget, after the first save has
        // created it.
        budget.setStatus(status.toString());
        assertNull(save(budget));
        return budget;
    }

    /** A chat with a message the professional has not read. */
    private static Room unreadChat(RequestProfessional link) {
        // The message is owned by the request's user, so the unread count is on the professional's
        // side.
        Room room = new Room();
        room.setRepository(models().getRoomRepository());
        room.setUserId(link.getUserId());
        room.setProfessionalId(link.getProfessionalId());
        room.setRequestId(link.getRequestId());
        room.setRequestprofessionalId(link.getId());
        assertNull(save(room));
        Message message = new Message();
        message.setRepository(models().getMessageRepository());
        message.setRoomId(room.getId());
        message.setOwnerId(link.getUserId());
        message.setText("Hola");
        assertNull(save(message));
        return room;
    }

    /**
     * Reads the link again with its budget included, so the caller sees what was saved rather than
     * a local copy.
     */
    private static Budget budgetOf(RequestProfessional link) {
        return byId(links(), link.getId(), "budget").getBudget();
    }

    /**
     * Signs in with "secret1", the password every login in these tests uses for accounts the
     * Backend helpers create.
     */
    private void signIn() {
        Backend.login(models().getProfessionalRepository(), pro.getEmail(), "secret1");
    }

    private static <T extends Activity> T open(Class<T> activity, Intent intent) {
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /** As a row of the request list opens it. */
    private static SolicitudActivity openRequest(RequestProfessional link) {
        // The link is loaded with the request, user, budget and room included and passed to
        // createIntent, so the screen gets the same data a list row gives it.
        return open(SolicitudActivity.class, SolicitudActivity.createIntent(RuntimeEnvironment.getApplication(),
                byId(links(), link.getId(), "request", "user", "budget", "room")));
    }

    /** Lets the frames run (layout) and writes the PNG. */
    private static void screenshot(Activity activity, String name) throws Exception {
        // 100 ms of main-looper time are run before the capture so that layout and posted work are
        // done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Backend.screenshot(activity, name);
    }

    private static String label(Activity activity, int id) {
        return text(activity.findViewById(id), R.id.component_select_option_label);
    }

    /** Presses the form's create button: the message shown. */
    private static String submit(Activity form) {
        // The returned text is whatever dialogText gives after the click. It is an error when the
        // form refuses, and the caller ignores it on success.
        form.findViewById(R.id.cta_crear).performClick();
        return dialogText();
    }

    /** Answers the date (year, month, day) or time (hour, minute) picker the row opens. */
    private static void pick(Activity form, int row, int... value) {
        form.findViewById(row).performClick();
        answer(value);
    }

    /** Answers the date or time picker shown last. */
    private static void answer(int... value) {
        // The latest dialog must be a date picker, which takes year, month and day, or a time
        // picker, which takes hour and minute. After the positive button the main looper is idled
        // so that the picked value reaches the form's labels before any check.
        AlertDialog dialog = (AlertDialog) latestDialog();
        if (dialog instanceof DatePickerDialog) {
            ((DatePickerDialog) dialog).updateDate(value[0], value[1], value[2]);
        } else {
            ((TimePickerDialog) dialog).updateTime(value[0], value[1]);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickValidity(Activity form, int index) {
        // The row at the given index in the validity list is clicked, and the neutral button
        // confirms the choice. The index must belong to a child the list has already laid out.
        form.findViewById(R.id.budget_validity).performClick();
        MaterialDialog validities = (MaterialDialog) latestDialog();
        validities.getRecyclerView().getChildAt(index).performClick();
        validities.getActionButton(DialogAction.NEUTRAL).performClick();
    }

    private static View conceptRow(Activity form, int index) {
        return ((ViewGroup) form.findViewById(R.id.budget_concepts)).getChildAt(index);
    }

    private static void concept(Activity form, int index, String desc, String digits) {
        ((EditText) conceptRow(form, index).findViewById(R.id.concept_text)).setText(desc);
        ((EditText) conceptRow(form, index).findViewById(R.id.concept_price)).setText(digits);
    }

    /** The built page of the budgets' tab for section 1..3, or null. */
    private static View tabPage(CotizacionesProfesionalActivity budgets, int section) {
        // Pages are matched by their "section_number" argument, which runs from 1 to 3, while the
        // ViewPager counts from 0. Null means the page has not been built yet.
        for (Fragment page : budgets.getSupportFragmentManager().getFragments()) {
            if (page.getArguments().getInt("section_number") == section) {
                return page.getView();
            }
        }
        return null;
    }

    private static RecyclerView tabRows(CotizacionesProfesionalActivity budgets, int section) {
        // tabPage is called a second time rather than stored. The null result lets awaits wait
        // safely for pages that have not been built yet.
        return tabPage(budgets, section) == null ? null : tabPage(budgets, section).findViewById(R.id.requestList);
    }

    private static View drawerBadge(MainActivity main, int item) {
        // Returns the item's action view, which holds the badge label.
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(item).getActionView();
    }

    private static String started(Activity activity) {
        // Consumes one started intent and returns its class name.
        return nextStarted(activity).getComponent().getClassName();
    }

    /**
     * One request with an accepted budget and one without are expected to give 2 requests, 1
     * budget and 1 accepted budget on the dashboard and its badges, and the dashboard's buttons
     * are expected to open the request list, the budgets and the profile screens.
     */
    @Test
    public void dashboardShowsTheStatsAndOpensTheLists() throws Exception {
        budget(sentRequest("Pintar el living"), 9000f, Budget.Status.accepted);
        sentRequest("Pintar la cocina");
        // The phone and description are filled in and saved before sign-in. The expected
        // percentage below depends on the profile as saved here.
        pro.setPhone("1155550000");
        pro.setDesc("Carpintero");
        assertNull(save(pro));
        signIn();

        MainActivity main = open(MainActivity.class, new Intent());
        View home = main.findViewById(R.id.content_main);
        // The counts load asynchronously, so the test waits for the request count before it takes
        // the screenshot.
        await(() -> "2".equals(text(home, R.id.dash_count_req)));
        screenshot(main, "pro-dashboard");
        assertEquals("1", text(home, R.id.dash_count_budget));
        assertEquals("1", text(home, R.id.dash_count_budget_accepted));
        assertEquals("2", text(home, R.id.request_badge));
        assertEquals("1", text(home, R.id.budget_badge));
        // The circle's alpha is expected to equal the shown percentage divided by 100, so "92%"
        // goes with 0.92.
        assertEquals("92%", text(home, R.id.text_percent));
        assertEquals(0.92f, home.findViewById(R.id.circle_percent).getAlpha(), 0.001f);
        assertEquals("2", text(drawerBadge(main, R.id.nav_sol), R.id.badge_label));
        assertEquals("1", text(drawerBadge(main, R.id.nav_budget), R.id.badge_label));

        // Each click is checked through started, which consumes that intent before the next button
        // is pressed.
        home.findViewById(R.id.dash_cta_req).performClick();
        assertEquals(SolicitudProfessionalListingActivity.class.getName(), started(main));
        home.findViewById(R.id.dash_cta_budget).performClick();
        assertEquals(CotizacionesProfesionalActivity.class.getName(), started(main));
        home.findViewById(R.id.dash_cta_profile).performClick();
        assertEquals(RegisterProfessionalActivity.class.getName(), started(main));
    }

    /**
     * The request list first shows its empty state. After two requests are sent and the list is
     * refreshed, both rows appear, and opening a row clears its notification count on the backend.
     */
    @Test
    public void requestsListTheOnesSentAndATapOpensOne() throws Exception {
        signIn();
        SolicitudProfessionalListingActivity list = open(SolicitudProfessionalListingActivity.class,
                SolicitudProfessionalListingActivity.createIntent(RuntimeEnvironment.getApplication()));
        await(() -> list.findViewById(R.id.no_results).getVisibility() == View.VISIBLE);
        assertEquals("Todavía no tienes solicitudes.", text(list, R.id.no_results_label));

        budget(sentRequest("Arreglar el techo"), 1500f, Budget.Status.none);
        RequestProfessional link = sentRequest("Cambiar la puerta");
        ((SwipeRefreshLayout.OnRefreshListener) list).onRefresh();
        RecyclerView rows = list.findViewById(R.id.requestList);
        await(() -> rows.getChildCount() == 2);
        assertEquals(View.GONE, list.findViewById(R.id.no_results).getVisibility());
        // Row 1 is the request with a pending budget of 1500. Row 0 is expected to hold the
        // request sent second, which has no budget yet.
        View row = rows.getChildAt(1);
        assertEquals("Ana", text(row, R.id.request_user_name));
        assertEquals("Muebles a medida", text(row, R.id.request_subcategory));
        assertEquals("Pendiente", text(row, R.id.request_status));
        assertEquals("$1,500.00", text(row, R.id.request_price));
        assertEquals("1", text(row, R.id.request_badge));
        assertEquals("Primero en cotizar", text(rows.getChildAt(0), R.id.request_status));

        // Opening row 0 is expected to bring that link's professional notification count to zero
        // on the backend, which is polled until it does.
        rows.getChildAt(0).performClick();
        follow(list, SolicitudActivity.class);
        await(() -> byId(links(), link.getId()).getNotificationsProfessional() == 0);
    }

    /**
     * A request with an unread chat shows its category, the user's text, the date and time
     * options, a chat badge of 1 and a "Cotizar" button. While no budget is accepted the address
     * stays hidden. The chat and budget buttons open their screens.
     */
    @Test
    public void theRequestShowsItsDetailsAndLeadsToBudgetAndChat() throws Exception {
        RequestProfessional link = sentRequest("Destapar la pileta");
        unreadChat(link);
        signIn();

        SolicitudActivity solicitud = openRequest(link);
        screenshot(solicitud, "pro-request");
        assertEquals(View.VISIBLE, solicitud.findViewById(R.id.gallery).getVisibility());
        assertEquals("Carpintería: Muebles a medida", text(solicitud, R.id.request_category_title));
        assertEquals("Ana solicita:", text(solicitud, R.id.request_user_name));
        assertEquals("Destapar la pileta", text(solicitud, R.id.request_desc));
        // The date2 and time3 ids that sentRequest set are expected to be shown as these texts.
        assertEquals("Esta semana", text(solicitud, R.id.request_date));
        assertEquals("Noche (18 a 22 h)", text(solicitud, R.id.request_time));
        assertEquals(View.GONE, solicitud.findViewById(R.id.cotizacion_address_container).getVisibility());
        assertEquals("1", text(solicitud, R.id.chat_badge));
        assertEquals("Cotizar", text(solicitud, R.id.cta_budget));

        solicitud.findViewById(R.id.cta_chat).performClick();
        assertEquals(ChatActivity.class.getName(), started(solicitud));
        solicitud.findViewById(R.id.cta_budget).performClick();
        assertEquals(CotizacionFormActivity.class.getName(), started(solicitud));
    }

    /**
     * A budget is filled in from the request: date, time, validity, a description and concepts
     * that are added and removed. Its total is then checked, it is saved, and the result is handed
     * back so that the request screen closes.
     */
    @Test
    public void aBudgetIsMadeFromTheRequest() throws Exception {
        RequestProfessional link = sentRequest("Pintar el frente");
        signIn();
        SolicitudActivity solicitud = openRequest(link);
        solicitud.findViewById(R.id.cta_budget).performClick();
        // The form is started for a result, so its intent is taken from the for-result record and
        // the form is built from it.
        Intent started = shadowOf(solicitud).getNextStartedActivityForResult().intent;
        CotizacionFormActivity form = open(CotizacionFormActivity.class, started);
        // The form is ready once the validity label shows its default option, "1 día".
        await(() -> "1 día".equals(label(form, R.id.budget_validity)));

        // The first refusal with nothing filled in is expected to be the missing date.
        assertEquals("Elige la fecha.", submit(form));
        // Months in DatePickerDialog count from 0, so 2027, 2, 15 means 15 March, and the label
        // later reads "15/03".
        pick(form, R.id.budget_date, 2027, 2, 15);
        pick(form, R.id.budget_time, 9, 45);
        pickValidity(form, 2);
        ((EditText) form.findViewById(R.id.budget_desc)).setText("Incluye materiales");
        // Row 0 is filled in, two rows are added to make three, the third is removed to leave two,
        // and the second is filled in. The form ends with the two rows counted below.
        concept(form, 0, "Pintura", "150000");
        form.findViewById(R.id.cta_add_concept).performClick();
        form.findViewById(R.id.cta_add_concept).performClick();
        conceptRow(form, 2).findViewById(R.id.concept_remove).performClick();
        concept(form, 1, "Mano de obra", "250050");
        screenshot(form, "budget-form");
        assertEquals("15/03", label(form, R.id.budget_date));
        assertEquals("09:45", label(form, R.id.budget_time));
        assertEquals(2, ((ViewGroup) form.findViewById(R.id.budget_concepts)).getChildCount());
        // The digits are entered in cents: 150000 is 1,500.00 and 250050 is 2,500.50, so the total
        // is 4,000.50.
        assertEquals("$4,000.50", text(form, R.id.total_price));

        submit(form);
        await(form::isFinishing);
        // The two activities were built separately, so the form's result is handed to the request
        // screen by hand. The request screen is then expected to finish.
        shadowOf(solicitud).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertTrue(solicitud.isFinishing());
        Budget saved = budgetOf(link);
        assertEquals(4000.5f, saved.getAmount(), 0f);
        assertEquals("Mano de obra", saved.getConcepts().get(1).getDesc());
        assertEquals("15 días", saved.getValidity().getName());
    }

    /**
     * A date or time picker opened before the form is recreated must still deliver its answer to
     * the recreated form. The labels are read from form.get(), which is the new instance.
     */
    @Test
    public void theBudgetFormsPickersStillAnswerWhenTheScreenIsRecreated() {
        RequestProfessional link = sentRequest("Cambiar el cuerito");
        signIn();
        SolicitudActivity solicitud = openRequest(link);
        solicitud.findViewById(R.id.cta_budget).performClick();
        ActivityController<CotizacionFormActivity> form = Robolectric.buildActivity(CotizacionFormActivity.class,
                shadowOf(solicitud).getNextStartedActivityForResult().intent).setup();
        form.get().findViewById(R.id.budget_date).performClick();
        form.recreate();
        answer(2027, 2, 15);
        assertEquals("15/03", label(form.get(), R.id.budget_date));
        form.get().findViewById(R.id.budget_time).performClick();
        form.recreate();
        answer(9, 45);
        assertEquals("09:45", label(form.get(), R.id.budget_time));
    }

    /**
     * The owner of a pending budget sees it, opens the form through "Modificar", finds the stored
     * values already filled in, and changes the validity and the concept. Both the screen and the
     * backend are expected to show the new values.
     */
    @Test
    public void theOwnerSeesAndChangesTheBudget() throws Exception {
        RequestProfessional link = sentRequest("Cambiar azulejos");
        budget(link, 800.99f, Budget.Status.none);
        signIn();
        SolicitudActivity solicitud = openRequest(link);
        assertEquals("Ver cotización", text(solicitud, R.id.cta_budget));
        solicitud.findViewById(R.id.cta_budget).performClick();
        CotizacionActivity view = follow(solicitud, CotizacionActivity.class);
        assertEquals("1 mes", text(view, R.id.budget_validity));
        assertEquals("Colocados", text(view, R.id.budget_desc));
        assertEquals("Azulejos", text(view, R.id.concept_text));

        assertEquals("Modificar", text(view, R.id.cta_acccept));
        view.findViewById(R.id.cta_acccept).performClick();
        Intent started = shadowOf(view).getNextStartedActivityForResult().intent;
        CotizacionFormActivity form = open(CotizacionFormActivity.class, started);
        // The validity label shows "Validez" until the stored budget has loaded into the form.
        await(() -> !"Validez".equals(label(form, R.id.budget_validity)));
        assertEquals("1 mes", label(form, R.id.budget_validity));
        assertEquals("10:30", label(form, R.id.budget_time));
        // The stored 800.99 is expected to come back as the text "800.99" in the price field.
        assertEquals("800.99", text(conceptRow(form, 0), R.id.concept_price));
        pickValidity(form, 1);
        // Entered as cents, 120000 becomes the total of 1,200.00 asserted after the form returns.
        concept(form, 0, "Azulejos importados", "120000");
        submit(form);
        await(form::isFinishing);
        // The form's result is handed to the budget screen, which is expected to show the changed
        // validity, concept and total without being opened again.
        shadowOf(view).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        assertEquals("1 semana", text(view, R.id.budget_validity));
        assertEquals("Azulejos importados", text(view, R.id.concept_text));
        assertEquals("$1,200.00", text(view, R.id.total_price));
        Budget saved = budgetOf(link);
        assertEquals("1 semana", saved.getValidity().getName());
        assertEquals(1200f, saved.getAmount(), 0f);
    }

    /**
     * A notification intent for an accepted budget opens the budgets screen on the accepted tab.
     * Pending and accepted budgets each list one row, the rejected tab shows its empty state, and
     * tapping a row opens the request.
     */
    @Test
    public void budgetsAreListedByStatusAndANotificationPicksTheTab() throws Exception {
        budget(sentRequest("Pulir el piso"), 700f, Budget.Status.none);
        Budget accepted = budget(sentRequest("Plastificar el piso"), 900f, Budget.Status.accepted);
        signIn();
        Map<String, String> data = new HashMap<>();
        // The array holds key and value pairs, which the loop puts into the map two at a time. The
        // request id is left empty.
        String[] fields = {"type", "Budget", "objectId", accepted.getId().toString(), "targetId", accepted.getId().toString(),
                "userId", pro.getId().toString(), "requestId", "", "status", "accepted"};
        for (int i = 0; i < fields.length; i += 2) {
            data.put(fields[i], fields[i + 1]);
        }
        MainActivity main = open(MainActivity.class, MainActivity.createIntentForNotification(RuntimeEnvironment.getApplication(), data));
        // All intents the home started are drained and the last one returned is kept. That one is
        // taken to be the budgets screen, the same screen the push tests find first among the
        // three started in order.
        Intent bottom = nextStarted(main);
        for (Intent next; (next = shadowOf(main).getNextStartedActivity()) != null; ) {
            bottom = next;
        }
        CotizacionesProfesionalActivity budgets = open(CotizacionesProfesionalActivity.class, bottom);
        // Each tab page loads on its own, so the test waits until section 1 and section 2 each
        // have one row and section 3 shows its empty view.
        await(() -> tabRows(budgets, 1) != null && tabRows(budgets, 1).getChildCount() == 1
                && tabRows(budgets, 2).getChildCount() == 1 && tabPage(budgets, 3).findViewById(R.id.no_results).getVisibility() == View.VISIBLE);
        // Pager item 1 is section 2, the accepted tab, which matches the notification's "accepted"
        // status.
        assertEquals(1, ((ViewPager) budgets.findViewById(R.id.container)).getCurrentItem());
        TabLayout tabs = budgets.findViewById(R.id.tabs);
        // The pending tab's badge is expected to read "1", and the accepted tab's badge to be
        // GONE.
        assertEquals("1", text(tabs.getTabAt(1).getCustomView(), R.id.tab_badge));
        assertEquals(View.GONE, tabs.getTabAt(2).getCustomView().findViewById(R.id.tab_badge).getVisibility());
        assertEquals("No tienes cotizaciones rechazadas", text(tabPage(budgets, 3), R.id.no_results_title));
        View row = tabRows(budgets, 1).getChildAt(0);
        assertEquals("Pulir el piso", text(row, R.id.request_desc));
        row = tabRows(budgets, 2).getChildAt(0);
        assertEquals("Plastificar el piso", text(row, R.id.request_desc));
        assertEquals("Aceptada", text(row, R.id.request_status));
        row.performClick();
        assertEquals("Ana solicita:", text(follow(budgets, SolicitudActivity.class), R.id.request_user_name));
    }

    /**
     * The form refuses a missing time, a concept without a description and a total above the
     * limit. With the country set to "co", prices are entered and shown as whole amounts without
     * cents.
     */
    @Test
    public void theBudgetFormRefusesEachMissingPartAndTooHighATotal() {
        // The country is switched to "co" before the form opens, which changes both the number
        // formatting and the highest total the form accepts.
        LoopbackClient.getInstance().updateCountry(byId(models().getCountryRepository(), "co"));
        RequestProfessional link = sentRequest("Reparar el techo");
        signIn();
        SolicitudActivity solicitud = openRequest(link);
        solicitud.findViewById(R.id.cta_budget).performClick();
        CotizacionFormActivity form = follow(solicitud, CotizacionFormActivity.class);
        await(() -> "1 día".equals(label(form, R.id.budget_validity)));

        // With zero-based months, 2027, 4, 2 is 2 May.
        pick(form, R.id.budget_date, 2027, 4, 2);
        assertEquals("Elige la hora.", submit(form));
        pick(form, R.id.budget_time, 8, 0);
        // The refusal for the empty concept comes after the date and time have been set.
        assertEquals("Cada concepto necesita una descripción.", submit(form));

        // Removing row 0 is expected to leave exactly one row, which is then filled in.
        conceptRow(form, 0).findViewById(R.id.concept_remove).performClick();
        assertEquals(1, ((ViewGroup) form.findViewById(R.id.budget_concepts)).getChildCount());
        // Entered as whole units, 60000000 is above the 50.000.000 limit in the error message, so
        // the form refuses it. The next entry, 1500000, is accepted and saved as 1500000.
        concept(form, 0, "Chapas", "60000000");
        assertEquals("60,000,000", text(conceptRow(form, 0), R.id.concept_price));
        assertEquals("El total no puede superar 50.000.000.", submit(form));

        concept(form, 0, "Chapas", "1500000");
        assertEquals("$1,500,000", text(form, R.id.total_price));
        submit(form);
        await(form::isFinishing);
        assertEquals(1500000f, budgetOf(link).getAmount(), 0f);
    }

    /**
     * With an accepted budget the request shows the map and the address, and the budget can no
     * longer be changed. With a rejected budget the chat button and its badge are hidden, and
     * opening the request clears the professional's unread count on the room.
     */
    @Test
    public void aDecidedBudgetShowsTheAddressOrEndsTheChatAndStaysAsItIs() {
        RequestProfessional won = sentRequest("Instalar una estufa");
        budget(won, 5000f, Budget.Status.accepted);
        RequestProfessional lost = sentRequest("Instalar un toldo");
        Room room = unreadChat(lost);
        budget(lost, 3000f, Budget.Status.rejected);
        signIn();

        SolicitudActivity accepted = openRequest(won);
        assertEquals(View.VISIBLE, accepted.findViewById(R.id.map).getVisibility());
        assertEquals(View.VISIBLE, accepted.findViewById(R.id.cotizacion_address_container).getVisibility());
        assertEquals("Florida 100", text(accepted, R.id.cotizacion_address));
        accepted.findViewById(R.id.cta_budget).performClick();
        CotizacionActivity view = follow(accepted, CotizacionActivity.class);
        assertEquals(View.VISIBLE, view.findViewById(R.id.layout_choice).getVisibility());
        // Pressing the button on an accepted budget is expected to show the refusal and start no
        // screen.
        view.findViewById(R.id.cta_acccept).performClick();
        assertEquals("Una cotización aceptada ya no se puede modificar.", dialogText());
        assertNull(shadowOf(view).getNextStartedActivity());

        SolicitudActivity rejected = openRequest(lost);
        assertEquals(View.GONE, rejected.findViewById(R.id.cta_chat).getVisibility());
        assertEquals(View.GONE, rejected.findViewById(R.id.chat_badge).getVisibility());
        // Opening the rejected request is expected to clear the professional's unread count on the
        // room, which is polled from the backend until it reaches zero.
        await(() -> byId(models().getRoomRepository(), room.getId()).getUnreadedProfessional() == 0);
    }
}
