/*
 * Runs each account flow through real activities under Robolectric: registering and logging in as
 * a user or a professional, Facebook sign-in, password recovery, profile editing, the category and
 * timetable pickers, and logout. A test resets the backend, builds MainActivity or a single
 * screen, then types, clicks and follows the activity each step starts. Child results go back to
 * the parent through result, and camera, place and facebook play the screens a flow opens outside
 * the app. The home field keeps the MainActivity controller, so a test can pause it while a child
 * screen is in front and resume it afterwards. Assertions check both what the screens show and
 * what the repositories hold afterwards.
 */
package com.pelmemex.timbrit.ui.login;

import static com.pelmemex.timbrit.Backend.*;
import static com.pelmemex.timbrit.Backend.follow;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.widget.*;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.pelmemex.timbrit.Backend;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.events.ReloadUserEvent;
import com.pelmemex.timbrit.models.*;
import com.pelmemex.timbrit.ui.components.MapsActivity;
import com.pelmemex.timbrit.ui.components.SelectOptionComponent;
import com.pelmemex.timbrit.ui.components.rubros.RubroSelectorActivity;
import com.pelmemex.timbrit.ui.components.timetables.TimetableActivity;
import com.pelmemex.timbrit.ui.main.MainActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.*;

/** The account jobs, each from where a user starts it, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountsTest {

    /**
     * Set by home(); it stays null until then, so a test that pauses or restarts it must call
     * home() first.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() throws Exception {
        Backend.reset();
    }

    MainActivity home() {
        // setup() takes the activity through creation to resumed and visible, as a user would find
        // it.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        return home.get();
    }

    <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        // Opens one screen directly from its intent, without going through the home.
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    /** Hands the finished child's result to the activity that started it. */
    static void result(Activity parent, Activity child) {
        // Precondition: the child has already called finish. The child's own intent is passed as
        // the request, so Robolectric can match it to the parent's startActivityForResult record.
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // The condition already holds, so this await ends on its first check.
        await(() -> true);
    }

    static boolean shows(int message) {
        // Matches only a showing dialog whose content text equals the resource string. A dialog
        // with a custom view has no content text, so it never matches.
        MaterialDialog dialog = (MaterialDialog) latestDialog();
        return dialog != null && dialog.isShowing() && dialog.getContentView() != null
                && dialog.getContentView().getText().toString().equals(app().getString(message));
    }

    static NavigationView drawer(MainActivity main) {
        return main.findViewById(R.id.nav_view);
    }

    static String header(MainActivity main) {
        return ((TextView) drawer(main).getHeaderView(0).findViewById(R.id.user_profile_name)).getText().toString();
    }

    static boolean signedOut(MainActivity main) {
        // A signed-out drawer is recognised only by its header showing the default profile text.
        return header(main).equals(app().getString(R.string.user_profile_default_text));
    }

    /** The signed-out drawer header's account-type chooser: one of its choices. */
    static void choose(MainActivity main, int choice) {
        // When signed out, a header click opens the chooser dialog; when signed in, the tests use
        // the same click to reach the profile screen.
        drawer(main).getHeaderView(0).performClick();
        latestDialog().findViewById(choice).performClick();
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static LoopbackClient.LoobackModels models() {
        return LoopbackClient.getInstance().getModels();
    }

    /** The last activity started for a result with this action or class. */
    static Intent startedForResult(Activity activity, String target) {
        Intent intent;
        do {
            // Each call takes the next intent off the started-for-result queue, so any intents
            // skipped before a match are gone for later calls. A match is either an equal action
            // or a component name containing the target.
            intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        } while (!target.equals(intent.getAction()) && !String.valueOf(intent.getComponent()).contains(target));
        return intent;
    }

    /** "Camera" in the image picker, and the camera app answers with a photo. */
    static void camera(Activity activity) throws Exception {
        RecyclerView sources = ((MaterialDialog) latestDialog()).getRecyclerView();
        // The picker's list is never laid out in the test, so it is measured and given a 400 by
        // 400 frame first; only then does position 0, the camera choice, have a view holder.
        sources.measure(0, 0);
        sources.layout(0, 0, 400, 400);
        sources.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent shot = startedForResult(activity, MediaStore.ACTION_IMAGE_CAPTURE);
        try (OutputStream out = activity.getContentResolver().openOutputStream((Uri) shot.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // A 40 by 30 PNG is written to the URI the screen passed as EXTRA_OUTPUT. The result
            // carries no data, so the screen must read the photo from that URI; the tests later
            // expect a stored picture height of 30.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(activity).receiveResult(shot, Activity.RESULT_OK, null);
    }

    /** The map screen the activity opened: a place is chosen there and returned. */
    void place(Activity activity) {
        MapsActivity maps = follow(activity, MapsActivity.class);
        // The place is set in code rather than picked on the map, and the details field is typed.
        // The tests expect "Av. Corrientes 1234" on the caller's label and "Piso 3" as the stored
        // details.
        maps.setSelectedLocation(GeoPoint.build(-34.6, -58.38), "Av. Corrientes 1234");
        type(maps, R.id.address_details, "Piso 3");
        click(maps, R.id.btnCancel);
        result(activity, maps);
    }

    /** Facebook's side of the login the activity started: an access token, or a cancel. */
    static void facebook(Activity activity, String token) throws Exception {
        click(activity, R.id.facebook_fake_button);
        Intent started = startedForResult(activity, "com.facebook.FacebookActivity");
        Intent answer = null;
        if (token != null) {
            // The result must answer the very request the login screen placed in the started
            // intent, so that request is read back out of its bundle.
            Object request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
            AccessToken accessToken = new AccessToken(token, "000000000000000", "fb" + token, Arrays.asList("email", "public_profile"),
                    null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null);
            // createTokenResult is not accessible from here, so it is looked up by reflection and
            // opened with setAccessible before the static call.
            Method create = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
            create.setAccessible(true);
            answer = new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) create.invoke(null, request, accessToken));
        }
        // A null token reports RESULT_CANCELED with no data.
        shadowOf(activity).receiveResult(started, token != null ? Activity.RESULT_OK : Activity.RESULT_CANCELED, answer);
        await(() -> true);
    }

    static RecyclerView.ViewHolder row(RecyclerView list, int position) {
        // Scrolling first lets the row at that adapter position get bound; the await then waits
        // until its holder exists.
        list.scrollToPosition(position);
        await(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    static Switch category(RecyclerView list, int position) {
        // Positions count every adapter row. Only category rows have the switch and only
        // subcategory rows have the checked text, so asking at the wrong kind of position gives
        // null.
        return row(list, position).itemView.findViewById(R.id.list_item_rubro_switch);
    }

    static CheckedTextView subcategory(RecyclerView list, int position) {
        return row(list, position).itemView.findViewById(R.id.list_item_multicheck_subrubro);
    }

    static RecyclerView loaded(RubroSelectorActivity selector) {
        RecyclerView list = selector.findViewById(R.id.recycler_view);
        // More than nine items means the categories have loaded; the tests then use positions up
        // to 20.
        await(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 9);
        return list;
    }

    static String label(Activity screen, int id) {
        return ((SelectOptionComponent) screen.findViewById(id)).getTextLabel();
    }

    @Test
    public void aUserRegistersFromTheHomeAndIsSignedIn() {
        String taken = createUser(uniqueEmail("tomado")).getEmail();
        String email = uniqueEmail("lucia");
        MainActivity main = home();
        choose(main, R.id.dialog_reg_user_cta);
        RegisterUserActivity register = follow(main, RegisterUserActivity.class);
        type(register, R.id.register_user_name, "Lucía");
        // Each step fills one more field, clicks register and expects the message for the next
        // thing still wrong. For example, once the email is typed the repeated email is missing.
        // The taken address gets past the form and is refused with error_email_exist.
        for (Object[] step : new Object[][]{{R.id.register_user_email, taken, R.string.validation_remail},
                {R.id.register_user_remail, taken, R.string.validation_password},
                {R.id.register_user_password, "secret1", R.string.error_email_exist}}) {
            type(register, (Integer) step[0], (String) step[1]);
            click(register, R.id.register_user_register_button);
            await(() -> shows((Integer) step[2]));
        }

        // Both email fields get a fresh address, since the taken one would be refused again.
        type(register, R.id.register_user_email, email);
        type(register, R.id.register_user_remail, email);
        click(register, R.id.register_user_register_button);
        await(register::isFinishing);
        await(() -> header(main).equals("Lucía"));
        // nav_sol is checked only after a user has signed in.
        assertTrue(drawer(main).getMenu().findItem(R.id.nav_sol).isVisible());
        // Logging in with the typed credentials proves the account was stored under that email and
        // password.
        assertEquals("Lucía", ((User) login(models().getUserRepository(), email, "secret1")).getName());
    }

    @Test
    public void aProfessionalLogsInAfterTheUserLoginFails() {
        // The professional signs in through the same login screen a user uses.
        Professional professional = createProfessional(uniqueEmail("pablo"), "cat3");
        MainActivity main = home();
        choose(main, R.id.dialog_login_action);
        LoginUserActivity login = follow(main, LoginUserActivity.class);
        type(login, R.id.login_user_email, professional.getEmail());
        type(login, R.id.login_user_password, "wrong1");
        click(login, R.id.login_action);
        await(() -> shows(R.string.error_login));

        type(login, R.id.login_user_password, "secret1");
        click(login, R.id.login_action);
        await(login::isFinishing);
        // dash_cta_profile exists only on the professional dashboard, so its appearance marks the
        // professional session.
        await(() -> main.findViewById(R.id.dash_cta_profile) != null);
        assertEquals("Pablo", header(main));
        assertEquals(professional.getId(), Professional.getCurrent().getId());
        // Only the professional session is current; no user session is set.
        assertFalse(User.hasCurrent());
    }

    @Test
    public void facebookSignsInFromTheRegisterAndLoginScreens() throws Exception {
        MainActivity main = home();
        choose(main, R.id.dialog_reg_user_cta);
        RegisterUserActivity register = follow(main, RegisterUserActivity.class);
        // A cancelled Facebook login leaves the register screen open.
        facebook(register, null);
        assertFalse(register.isFinishing());
        String token = "token" + System.nanoTime();
        facebook(register, token);
        await(register::isFinishing);
        await(() -> header(main).equals("Usuario de Facebook"));
        // The account id is kept so the second Facebook login can be shown to reach the same
        // account.
        Object account = User.getCurrent().getId();

        drawer(main).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        await(() -> signedOut(main));
        choose(main, R.id.dialog_login_action);
        LoginUserActivity login = follow(main, LoginUserActivity.class);
        facebook(login, token);
        await(login::isFinishing);
        await(() -> header(main).equals("Usuario de Facebook"));
        assertEquals(account, User.getCurrent().getId());
    }

    @Test
    public void aForgottenPasswordIsAskedForByEmail() {
        String userEmail = createUser(uniqueEmail("olvido")).getEmail();
        String proEmail = createProfessional(uniqueEmail("olvidopro"), "cat1").getEmail();
        LoginUserActivity login = open(LoginUserActivity.class, LoginUserActivity.createIntent(app()));
        // The attempts are a malformed address, an unknown address, a professional's address and a
        // user's address. Only the last two get the change-password message, and for those the
        // forgot dialog closes.
        for (Object[] attempt : new Object[][]{{"no-es-correo", R.string.validation_email},
                {uniqueEmail("nadie"), R.string.email_not_exist}, {proEmail, R.string.change_password_steps},
                {userEmail, R.string.change_password_steps}}) {
            click(login, R.id.login_forgot);
            MaterialDialog forgot = (MaterialDialog) latestDialog();
            ((TextView) forgot.findViewById(R.id.login_user_email)).setText((String) attempt[0]);
            forgot.findViewById(R.id.save_buttom).performClick();
            // The message is a new dialog, so the wait also requires that the latest dialog is no
            // longer the forgot dialog.
            await(() -> latestDialog() != forgot && shows((Integer) attempt[1]));
            assertEquals(attempt[1].equals(R.string.change_password_steps), !forgot.isShowing());
            forgot.dismiss();
        }
    }

    @Test
    public void aUserEditsTheProfileAndPassword() throws Exception {
        User user = signInUser();
        MainActivity main = home();
        drawer(main).getHeaderView(0).performClick();
        UserProfileActivity profile = follow(main, UserProfileActivity.class);
        // The home is paused and stopped while the profile is in front, and restarted once the
        // profile finishes, so the header has to refresh on return.
        home.pause().stop();

        click(profile, R.id.register_user_password);
        MaterialDialog password = (MaterialDialog) latestDialog();
        // The attempts are a password too short, two passwords that differ, and a valid change to
        // "nueva1".
        for (Object[] attempt : new Object[][]{{"12345", "12345", R.string.validation_password},
                {"nueva1", "nueva2", R.string.validation_repassword}, {"nueva1", "nueva1", R.string.password_changed}}) {
            ((TextView) password.findViewById(R.id.register_user_password)).setText((String) attempt[0]);
            ((TextView) password.findViewById(R.id.register_user_repassword)).setText((String) attempt[1]);
            password.findViewById(R.id.save_buttom).performClick();
            await(() -> shows((Integer) attempt[2]));
        }
        assertFalse(password.isShowing());

        // An empty name blocks saving, and the message is checked right after the click, with no
        // wait.
        type(profile, R.id.register_user_name, "");
        click(profile, R.id.save_buttom);
        assertTrue(shows(R.string.validation_name));
        type(profile, R.id.register_user_name, "Ana María");
        click(profile, R.id.user_picture);
        camera(profile);
        click(profile, R.id.register_select_geo);
        place(profile);
        assertEquals("Av. Corrientes 1234", label(profile, R.id.register_select_geo));
        click(profile, R.id.save_buttom);
        await(profile::isFinishing);
        home.restart().resume();
        await(() -> header(main).equals("Ana María"));

        // The new password now works, and the last assertion shows the old one is refused with
        // 401.
        User stored = (User) login(models().getUserRepository(), user.getEmail(), "nueva1");
        assertEquals("Ana María", stored.getName());
        assertEquals("Av. Corrientes 1234 / Piso 3", stored.getAddress() + " / " + stored.getDetails());
        assertEquals(-34.6, stored.getGeopoint().getLat(), 0.001);
        assertEquals(30, stored.getPicture().getHeight());
        assertEquals(401, status(login(models().getUserRepository(), user.getEmail(), "secret1")));
    }

    @Test
    public void aProfessionalRegistersWithEveryPartAndReachesTheDashboard() throws Exception {
        MainActivity main = home();
        choose(main, R.id.dialog_reg_pro_cta);
        RegisterProfessionalActivity screen = follow(main, RegisterProfessionalActivity.class);
        String email = uniqueEmail("pedro");
        // The first step clicks with nothing typed; its 0 id and null text are skipped. Each later
        // step fills one field and expects the message for the next missing one, in the order
        // email, repeated email, password, name, categories.
        for (Object[] step : new Object[][]{{0, null, R.string.validation_email},
                {R.id.register_user_email, email, R.string.validation_remail}, {R.id.register_user_remail, email, R.string.validation_password},
                {R.id.register_user_password, "secret1", R.string.validation_name}, {R.id.register_user_name, "Pedro", R.string.validation_rubros}}) {
            if (step[1] != null) {
                type(screen, (Integer) step[0], (String) step[1]);
            }
            click(screen, R.id.select_professional_button);
            assertTrue(shows((Integer) step[2]));
        }
        type(screen, R.id.register_user_corp, "Plomería Pedro");
        // The cover and the profile picture each go through the camera picker.
        click(screen, R.id.professional_bg_container);
        camera(screen);
        click(screen, R.id.professional_picture);
        camera(screen);

        click(screen, R.id.register_select_rubro);
        RubroSelectorActivity selector = follow(screen, RubroSelectorActivity.class);
        RecyclerView categories = loaded(selector);
        // Switching on category 0 checks its three subcategories in the rows right below it, at 1
        // to 3. Unchecking row 2 leaves cat1-1 and cat1-3, as the stored JSON confirms.
        category(categories, 0).setChecked(true);
        assertTrue(subcategory(categories, 1).isChecked() && subcategory(categories, 2).isChecked() && subcategory(categories, 3).isChecked());
        subcategory(categories, 2).performClick();
        click(selector, R.id.rubro_save);
        result(screen, selector);
        assertEquals("Plomería", label(screen, R.id.register_select_rubro));

        click(screen, R.id.register_select_timetable);
        TimetableActivity timetable = follow(screen, TimetableActivity.class);
        RecyclerView days = timetable.findViewById(R.id.recycler_view);
        // One toggle on day 0 and one on day 6 change the default timetables; the final assertions
        // check both days as stored.
        row(days, 0).itemView.findViewById(R.id.timetable_toggle_afternnon).performClick();
        row(days, 6).itemView.findViewById(R.id.timetable_toggle_morning).performClick();
        click(timetable, R.id.timetable_save);
        result(screen, timetable);

        click(screen, R.id.select_professional_button);
        // With every other part filled, the location is the last requirement the form checks.
        assertTrue(shows(R.string.validation_geo));
        click(screen, R.id.register_select_geo);
        place(screen);
        assertEquals("Av. Corrientes 1234", label(screen, R.id.register_select_geo));
        ((SeekBar) screen.findViewById(R.id.register_distance_seek)).setProgress(25);
        click(screen, R.id.select_professional_button);
        await(screen::isFinishing);
        await(() -> main.findViewById(R.id.dash_cta_profile) != null);
        assertEquals("Pedro", header(main));
        screenshot(main, "accounts-7-dashboard");

        Professional stored = Professional.getCurrent();
        // Several fields are joined into one string for a single comparison: email, business,
        // range 25, address and picture height 30.
        assertEquals(email + " Plomería Pedro 25 Av. Corrientes 1234 30", stored.getEmail() + " " + stored.getBusiness() + " "
                + stored.getRange() + " " + stored.getAddress() + " " + stored.getPicture().getHeight());
        String json = models().getProfessionalRepository().toJson(stored);
        assertTrue(json, json.contains("\"categoryIds\":[\"cat1\"],\"subcategoryIds\":[\"cat1-1\",\"cat1-3\"]"));
        // A non-empty coverId shows the cover photo was stored along with the profile.
        assertTrue(json, json.matches(".*\"coverId\":\"[^\"]+\".*"));
        Timetable monday = stored.getTimetables().get(0);
        Timetable sunday = stored.getTimetables().get(6);
        assertTrue(monday.getMorning() && !monday.getAfternoon() && sunday.getMorning() && !sunday.getAfternoon());
    }

    @Test
    public void aProfessionalEditsTheStoredProfileFromTheDashboard() throws Exception {
        Professional professional = signInProfessional("cat2");
        // The stored profile starts with cat2-1 and cat2-3 chosen. save returns null when it
        // succeeds.
        professional.setSubcategoryIds(new ArrayList<>(Arrays.asList("cat2-1", "cat2-3")));
        professional.setTimetables(Timetable.createDefaultTimetables());
        professional.setGeopoint(GeoPoint.build(-34.6, -58.38));
        professional.setAddress("Av. Corrientes 1234");
        assertNull(save(professional));
        MainActivity main = home();
        await(() -> main.findViewById(R.id.dash_cta_profile) != null);
        click(main, R.id.dash_cta_profile);
        RegisterProfessionalActivity screen = follow(main, RegisterProfessionalActivity.class);
        TextView name = screen.findViewById(R.id.register_user_name);
        await(() -> name.getText().toString().equals("Pablo"));
        assertEquals("Electricidad", label(screen, R.id.register_select_rubro));
        assertEquals("Av. Corrientes 1234", label(screen, R.id.register_select_geo));

        click(screen, R.id.register_select_rubro);
        RubroSelectorActivity selector = follow(screen, RubroSelectorActivity.class);
        RecyclerView categories = loaded(selector);
        // Checked categories show their subcategories below them. With cat1 unchecked,
        // Electricidad sits at position 1 and its subcategories at 2 to 4, the middle one
        // unchecked. Clicking row 4 leaves only cat2-1.
        await(() -> category(categories, 1).isChecked());
        assertTrue(subcategory(categories, 2).isChecked() && !subcategory(categories, 3).isChecked() && subcategory(categories, 4).isChecked());
        screenshot(selector, "accounts-8-saved-categories");
        subcategory(categories, 4).performClick();
        click(selector, R.id.rubro_save);
        result(screen, selector);

        click(screen, R.id.register_user_password);
        MaterialDialog password = (MaterialDialog) latestDialog();
        ((TextView) password.findViewById(R.id.register_user_password)).setText("nueva1");
        ((TextView) password.findViewById(R.id.register_user_repassword)).setText("nueva1");
        password.findViewById(R.id.save_buttom).performClick();
        await(() -> shows(R.string.password_changed));

        name.setText("");
        click(screen, R.id.select_professional_button);
        assertTrue(shows(R.string.validation_name));
        name.setText("Pablo Gómez");
        click(screen, R.id.select_professional_button);
        await(screen::isFinishing);

        // The new password and the new name are read back from the repository.
        Professional stored = (Professional) login(models().getProfessionalRepository(), professional.getEmail(), "nueva1");
        assertEquals("Pablo Gómez", stored.getName());
        String json = models().getProfessionalRepository().toJson(stored);
        assertTrue(json, json.contains("\"categoryIds\":[\"cat2\"],\"subcategoryIds\":[\"cat2-1\"]"));
    }

    @Test
    public void theCategorySelectorTakesFiveCategoriesAtMost() {
        RubroSelectorActivity selector = open(RubroSelectorActivity.class, RubroSelectorActivity.createIntent(app(), null, null));
        RecyclerView categories = loaded(selector);
        // A checked category opens its three subcategory rows, so the next category is four
        // positions on. That gives six categories at 0, 4, 8, 12, 16 and 20.
        for (int position = 0; position < 6; position++) {
            category(categories, position * 4).setChecked(true);
        }
        click(selector, R.id.rubro_save);
        // Six categories are refused and the selector stays open.
        assertTrue(shows(R.string.too_much_categories));
        assertFalse(selector.isFinishing());

        // With the first category dropped, five remain, each with its three subcategories. That
        // gives 15 "id" keys and no cat1 subcategory in the result.
        category(categories, 0).setChecked(false);
        click(selector, R.id.rubro_save);
        assertTrue(selector.isFinishing());
        String chosen = shadowOf(selector).getResultIntent().getStringExtra(RubroSelectorActivity.EXTRA_SUBCATEGORIES);
        assertFalse(chosen, chosen.contains("cat1-"));
        assertEquals(15, chosen.split("\"id\"").length - 1);
    }

    @Test
    public void aRangeDayWithoutRangesOpensWithOneAndWithoutANetworkNothingIsSavedOverTheProfile() throws Exception {
        Professional professional = signInProfessional("cat2");
        List<Timetable> days = Timetable.createDefaultTimetables();
        // Day 6 is in range mode with no ranges, and the screen opens it with one range row.
        days.get(6).setRange(true);
        TimetableActivity timetable = open(TimetableActivity.class, TimetableActivity.createIntent(app(), days));
        RecyclerView ranges = row(timetable.findViewById(R.id.recycler_view), 6).itemView.findViewById(R.id.timetable_ranges_recycler_view);
        assertEquals(1, ranges.getAdapter().getItemCount());

        // With the network off, the selector's loading dialog closes but saving does not finish
        // the selector. Editing the profile shows the connection error and the screen closes once
        // it is dismissed.
        Backend.offline(true);
        RubroSelectorActivity selector = open(RubroSelectorActivity.class, RubroSelectorActivity.createIntent(app(), null, null));
        await(() -> !latestDialog().isShowing());
        click(selector, R.id.rubro_save);
        assertFalse(selector.isFinishing());
        RegisterProfessionalActivity profile = open(RegisterProfessionalActivity.class, RegisterProfessionalActivity.createIntent(app(), professional));
        await(() -> shows(R.string.error_conex));
        latestDialog().dismiss();
        await(profile::isFinishing);
    }

    @Test
    public void loggingOutEndsTheSessionOfItsKindAndSigningInAgainWorks() {
        User user = signInUser();
        Professional professional = createProfessional(uniqueEmail("pablo"), "cat4");
        MainActivity main = home();
        drawer(main).getHeaderView(0).performClick();
        UserProfileActivity profile = follow(main, UserProfileActivity.class);
        home.pause().stop();
        click(profile, R.id.logout_session);
        await(profile::isFinishing);
        home.restart().resume();
        await(() -> signedOut(main));
        assertFalse(User.hasCurrent());
        choose(main, R.id.dialog_reg_user_cta);
        assertFalse(follow(main, RegisterUserActivity.class).isFinishing());

        // The professional goes first and then the user, both with the same password. The
        // dashboard button must exist only for the professional.
        for (User account : new User[]{professional, user}) {
            choose(main, R.id.dialog_login_action);
            LoginUserActivity login = follow(main, LoginUserActivity.class);
            type(login, R.id.login_user_email, account.getEmail());
            type(login, R.id.login_user_password, "secret1");
            click(login, R.id.login_action);
            await(() -> header(main).equals(account.getName()));
            // dash_cta_profile is present only while a professional is signed in.
            assertEquals(account instanceof Professional, main.findViewById(R.id.dash_cta_profile) != null);

            drawer(main).getMenu().performIdentifierAction(R.id.nav_logout, 0);
            await(() -> signedOut(main));
            // Logout clears whichever kind of session was current.
            assertFalse(User.hasCurrent() || Professional.hasCurrent());
        }
    }

    @Test
    public void thePreRegistrationScreenLeadsToTheProfessionalRegistration() {
        EventBus.getDefault().postSticky(new ReloadUserEvent(null)); // as a logout leaves it
        PreRegisterProfessionalActivity pre = open(PreRegisterProfessionalActivity.class,
                PreRegisterProfessionalActivity.createIntent(app()));
        // Both buttons start a new professional registration, one with no professional passed in.
        for (int button : new int[]{R.id.precheck_email_button, R.id.preck_code_button}) {
            click(pre, button);
            Intent intent = nextStarted(pre);
            assertEquals(RegisterProfessionalActivity.class.getName(), intent.getComponent().getClassName());
            assertFalse(intent.hasExtra(RegisterProfessionalActivity.EXTRA_PROFESSIONAL));
        }
        assertFalse(pre.isFinishing());
        // A reload event carrying a professional closes the pre-registration screen, which until
        // then stays open.
        EventBus.getDefault().post(new ReloadUserEvent(new Professional()));
        assertTrue(pre.isFinishing());
    }
}
