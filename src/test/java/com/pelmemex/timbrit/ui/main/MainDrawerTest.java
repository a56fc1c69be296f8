/*
 * Drives MainActivity under Robolectric to check its navigation drawer, toolbar and account-type
 * chooser as the session changes from signed out to a user, back to signed out and then to a
 * professional. Each test first calls Backend.reset and builds fixtures with the Backend helpers.
 * The home activity is held in an ActivityController so that it can be paused and stopped while a
 * login or profile screen runs, then restarted and resumed. Because the drawer's name, picture and
 * badges fill in asynchronously, assertions on them wait through await. Drawer items, badges and
 * the home fragment are read through the small static helpers at the end of the class.
 */
package com.pelmemex.timbrit.ui.main;

import static com.pelmemex.timbrit.Backend.await;
import static com.pelmemex.timbrit.Backend.createProfessional;
import static com.pelmemex.timbrit.Backend.createUser;
import static com.pelmemex.timbrit.Backend.dialogText;
import static com.pelmemex.timbrit.Backend.follow;
import static com.pelmemex.timbrit.Backend.latestDialog;
import static com.pelmemex.timbrit.Backend.nextStarted;
import static com.pelmemex.timbrit.Backend.save;
import static com.pelmemex.timbrit.Backend.screenshot;
import static com.pelmemex.timbrit.Backend.text;
import static com.pelmemex.timbrit.Backend.uniqueEmail;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmemex.timbrit.Backend;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.Budget;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Request;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.ui.cotizaciones.professional.CotizacionesProfesionalActivity;
import com.pelmemex.timbrit.ui.home.HomeProfessionalFragment;
import com.pelmemex.timbrit.ui.home.HomeUserFragment;
import com.pelmemex.timbrit.ui.login.LoginUserActivity;
import com.pelmemex.timbrit.ui.login.RegisterProfessionalActivity;
import com.pelmemex.timbrit.ui.login.RegisterUserActivity;
import com.pelmemex.timbrit.ui.login.UserProfileActivity;
import com.pelmemex.timbrit.ui.rating.RatingsActivity;
import com.pelmemex.timbrit.ui.solicitud.professional.SolicitudProfessionalListingActivity;
import com.pelmemex.timbrit.ui.solicitud.user.SolicitudUserListingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * MainActivity's drawer, toolbar and account-type chooser, signed out and signed in, against the
 * backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainDrawerTest {

    /**
     * Signed out, the drawer header, the toolbar's settings action and the home register button
     * all open the same chooser, and each chooser action either starts a registration or login
     * screen or only closes the dialog.
     */
    @Test
    public void signedOutTheToolbarHeaderAndHomeOfferTheAccountChooser() throws Exception {
        Backend.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View header = nav(main).getHeaderView(0);
        // The header background is cast to ColorDrawable, so this check also expects the
        // signed-out header to be a plain colour rather than some other drawable.
        assertEquals(Helpers.getColor(main, R.color.colorOrange), ((ColorDrawable) header.getBackground()).getColor());
        assertEquals(main.getString(R.string.user_profile_default_text), text(header, R.id.user_profile_name));
        // Every item that needs an account is expected to be hidden while signed out. The home
        // item is deliberately left out of this list.
        for (int id : new int[]{R.id.nav_sol, R.id.nav_budget, R.id.nav_val, R.id.nav_fav, R.id.nav_logout}) {
            assertFalse(item(main, id).isVisible());
        }

        // The settings action can be clicked only because nothing is signed in yet. After a user
        // signs in, the second test expects findViewById to return null for this id.
        main.findViewById(R.id.action_settings).performClick();
        Dialog chooser = latestDialog();
        screenshot(main, "main-signed-out");
        chooser.findViewById(R.id.dialog_reg_user_cta).performClick();
        follow(main, RegisterUserActivity.class);

        header.performClick();
        chooser = latestDialog();
        chooser.findViewById(R.id.dialog_reg_pro_cta).performClick();
        // A professional registration reached from the chooser carries no EXTRA_PROFESSIONAL
        // extra. Building the activity from this intent checks that it starts without one, whereas
        // the signed-in professional's header later sends the extra.
        Intent intent = nextStarted(main);
        assertFalse(intent.hasExtra(RegisterProfessionalActivity.EXTRA_PROFESSIONAL));
        Robolectric.buildActivity(RegisterProfessionalActivity.class, intent).setup();

        main.findViewById(R.id.register_home_button).performClick();
        chooser = latestDialog();
        chooser.findViewById(R.id.dialog_login_action).performClick();
        follow(main, LoginUserActivity.class);

        // The chooser is opened once more only to close it. The null check on the next started
        // activity holds because follow and nextStarted have already consumed every intent started
        // above.
        main.findViewById(R.id.register_home_button).performClick();
        chooser = latestDialog();
        chooser.findViewById(R.id.cta_close).performClick();
        assertFalse(chooser.isShowing());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * A user signs in, the drawer fills from that account and its news, the user signs out through
     * the profile screen, and then a professional signs in. The drawer, badges and home fragment
     * are expected to follow each change.
     */
    @Test
    public void theDrawerFollowsTheAccountThatSignsInAndOut() throws Exception {
        Backend.reset();
        User user = createUser(uniqueEmail("drawer"));
        // The picture id is set before the save so that the header has a picture to load. The
        // centre-pixel check further down expects exactly this icon.
        user.setPictureId("icon-cat1");
        assertNull(save(user));
        Professional professional = createProfessional(uniqueEmail("drawerpro"), "cat1");
        // budgetFor leaves one piece of news for each side. That is why both the user's request
        // badge and the professional's budget badge are later expected to read "1".
        budgetFor(user, professional);
        // The controller is kept, not only the activity, because openLogin and backTo need it to
        // stop the home and bring it back the way a real screen change would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View header = nav(main).getHeaderView(0);

        LoginUserActivity login = openLogin(controller);
        // A wrong password must produce the login error dialog and leave the login screen open,
        // which is checked before the right password is tried on the same screen.
        logIn(login, user.getEmail(), "wrong1");
        await(() -> main.getString(R.string.error_login).equals(dialogText()));
        assertFalse(login.isFinishing());
        logIn(login, user.getEmail(), "secret1");
        backTo(controller, login);
        // The account and its counts load asynchronously after the return, so the test waits for
        // the badge before it reads the rest of the header.
        await(() -> "1".equals(badge(main, R.id.nav_sol)));
        assertEquals("Ana", text(header, R.id.user_profile_name));
        ImageView picture = header.findViewById(R.id.user_profile_picture);
        // The picture arrives later and as a bitmap, so the test waits until the drawable is a
        // BitmapDrawable whose centre pixel has the icon's colour.
        await(() -> picture.getDrawable() instanceof BitmapDrawable && centre((BitmapDrawable) picture.getDrawable()) == 0xFF1E88E5);
        assertEquals(View.VISIBLE, header.findViewById(R.id.user_profile_help).getVisibility());
        assertTrue(item(main, R.id.nav_sol).isVisible() && item(main, R.id.nav_val).isVisible());
        // The budgets item belongs only to professional accounts. The same item is expected to
        // show a badge once the professional signs in.
        assertFalse(item(main, R.id.nav_budget).isVisible());
        assertEquals("1", main.toggle.getBadgeText());
        assertTrue(main.toggle.isBadgeEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.register_home_button).getVisibility());
        assertTrue(home(main) instanceof HomeUserFragment);
        // A null result here means the settings action has been removed from the toolbar for a
        // signed-in account, not merely hidden.
        assertNull(main.findViewById(R.id.action_settings));
        screenshot(main, "main-user");
        assertOpens(main, R.id.nav_sol, SolicitudUserListingActivity.class);
        assertOpens(main, R.id.nav_val, RatingsActivity.class);

        // Clicking the header while signed in starts the profile screen. The home is paused and
        // stopped before follow, as openLogin does, so that backTo can restart it afterwards.
        header.performClick();
        controller.pause().stop();
        UserProfileActivity profile = follow(main, UserProfileActivity.class);
        profile.findViewById(R.id.logout_session).performClick();
        backTo(controller, profile);
        // After logout there is no current user, and the drawer, the badge on the toggle, the
        // register button and the settings action are all expected to return to their signed-out
        // state.
        assertFalse(User.hasCurrent());
        assertEquals(main.getString(R.string.user_profile_default_text), text(header, R.id.user_profile_name));
        assertFalse(item(main, R.id.nav_sol).isVisible());
        assertFalse(main.toggle.isBadgeEnabled());
        assertEquals(View.VISIBLE, main.findViewById(R.id.register_home_button).getVisibility());
        assertTrue(main.findViewById(R.id.action_settings).isShown());

        login = openLogin(controller);
        logIn(login, professional.getEmail(), "secret1");
        backTo(controller, login);
        // The professional's home fragment and budget badge both arrive asynchronously, so the
        // test waits for both at once.
        await(() -> home(main) instanceof HomeProfessionalFragment && "1".equals(badge(main, R.id.nav_budget)));
        assertEquals("Pablo", text(header, R.id.user_profile_name));
        assertEquals("1", badge(main, R.id.nav_sol));
        screenshot(main, "main-professional");
        // For a professional the header is expected to open the registration screen with
        // EXTRA_PROFESSIONAL, which marks it as an edit of the existing account.
        header.performClick();
        Intent edit = nextStarted(main);
        assertEquals(RegisterProfessionalActivity.class.getName(), edit.getComponent().getClassName());
        assertTrue(edit.hasExtra(RegisterProfessionalActivity.EXTRA_PROFESSIONAL));
        assertOpens(main, R.id.nav_sol, SolicitudProfessionalListingActivity.class);
        assertOpens(main, R.id.nav_budget, CotizacionesProfesionalActivity.class);
        assertOpens(main, R.id.nav_val, RatingsActivity.class);
        // Choosing home is expected to keep the professional's fragment rather than swap it for
        // the user's.
        nav(main).getMenu().performIdentifierAction(R.id.nav_home, 0);
        assertTrue(home(main) instanceof HomeProfessionalFragment);
    }

    /**
     * The drawer's account data must be loaded when the activity is created and again on each
     * restart. A budget added while the home is stopped is expected to raise the request badge
     * from 1 to 2.
     */
    @Test
    public void theAccountIsReloadedAtLaunchAndOnEveryReturn() throws Exception {
        Backend.reset();
        User user = Backend.signInUser();
        Professional professional = createProfessional(uniqueEmail("reloadpro"), "cat1");
        budgetFor(user, professional);
        // This second reset comes after the fixtures exist and before MainActivity is built, so
        // the name and badge asserted next must appear at launch without any login step in this
        // test.
        Backend.reset();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        await(() -> "1".equals(badge(main, R.id.nav_sol)));
        assertEquals("Ana", text(nav(main).getHeaderView(0), R.id.user_profile_name));

        // The home is stopped before the second budgetFor and restarted after it, so only the
        // reload on return can bring the badge to "2".
        controller.pause().stop();
        budgetFor(user, professional);
        controller.restart().resume();
        await(() -> "2".equals(badge(main, R.id.nav_sol)));
        assertEquals("2", main.toggle.getBadgeText());
    }


    /** A request of user's sent to professional, with a budget on it: one piece of news for each. */
    static void budgetFor(User user, Professional professional) {
        // Each model is given its repository from the shared LoopbackClient models before it is
        // saved. Each save has to happen before the next step, because every later object is
        // linked by the id that the previous save produced.
        LoopbackClient.LoobackModels models = LoopbackClient.getInstance().getModels();
        Request request = new Request();
        request.setRepository(models.getRequestRepository());
        // The request takes the user id as a string, while the budget further down takes the id
        // object itself.
        request.setUserId(user.getId().toString());
        request.setCategoryIds(new ArrayList<>(Arrays.asList("cat1")));
        // save is expected to return null when it succeeds. Any other result fails the fixture at
        // this point, before a later step can use a missing id.
        assertNull(save(request));
        RequestProfessional link = new RequestProfessional();
        link.setRepository(models.getRequestProfessionalRepository());
        link.setRequestId(request.getId());
        link.setProfessionalId(professional.getId());
        assertNull(save(link));
        Budget budget = new Budget();
        budget.setRepository(models.getBugdetRepository());
        budget.setRequestprofessionalId(link.getId());
        budget.setRequestId(request.getId());
        budget.setUserId(user.getId());
        budget.setProfessionalId(professional.getId());
        assertNull(save(budget));
    }

    /** From the signed-out home: register button, chooser, login screen; the home is left. */
    static LoginUserActivity openLogin(ActivityController<MainActivity> controller) {
        // This works only while signed out, because the register button is GONE once an account is
        // signed in. The home is paused and stopped before follow, as it would be when the login
        // screen covers it.
        controller.get().findViewById(R.id.register_home_button).performClick();
        latestDialog().findViewById(R.id.dialog_login_action).performClick();
        controller.pause().stop();
        return follow(controller.get(), LoginUserActivity.class);
    }

    /**
     * Only fills in the two fields and presses login. The outcome arrives asynchronously, so
     * callers wait for the error dialog or for the screen to finish.
     */
    static void logIn(LoginUserActivity login, String email, String password) {
        ((TextView) login.findViewById(R.id.login_user_email)).setText(email);
        ((TextView) login.findViewById(R.id.login_user_password)).setText(password);
        login.findViewById(R.id.login_action).performClick();
    }

    /** Waits for the screen on top to close, then brings the home back. */
    static void backTo(ActivityController<MainActivity> controller, Activity top) {
        // The top screen is waited on until it finishes before the home is restarted and resumed,
        // so the home's reload sees the session that the top screen left behind. The always-true
        // await then runs once more before the caller asserts anything.
        await(top::isFinishing);
        controller.restart().resume();
        await(() -> true);
    }

    /**
     * The drawer item is triggered through the menu, and exactly one started intent is consumed to
     * check which screen it opened.
     */
    static void assertOpens(MainActivity main, int itemId, Class<? extends Activity> screen) {
        nav(main).getMenu().performIdentifierAction(itemId, 0);
        assertEquals(screen.getName(), nextStarted(main).getComponent().getClassName());
    }

    /**
     * The home is whichever fragment is currently in the content_main container, so the tests can
     * check the user or professional variant with instanceof.
     */
    static Fragment home(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    /** The badge on a drawer item, or "" while it is hidden. */
    static String badge(MainActivity main, int itemId) {
        // Each drawer badge is a label inside the item's action view. A hidden label reads as "",
        // so an await that waits for "1" keeps waiting while the badge is still hidden.
        TextView label = item(main, itemId).getActionView().findViewById(R.id.badge_label);
        return label.getVisibility() == View.VISIBLE ? label.getText().toString() : "";
    }

    /** The colour at the middle of the picture (the backend's icon-cat1 is plain 0xFF1E88E5). */
    static int centre(BitmapDrawable drawable) {
        // The pixel at half the width and half the height is read. For a 96 by 96 bitmap that is
        // pixel (48, 48).
        Bitmap bitmap = drawable.getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    static NavigationView nav(MainActivity main) {
        return main.findViewById(R.id.nav_view);
    }

    /**
     * findItem looks the id up in the navigation view's menu, so every id passed here must belong
     * to that menu.
     */
    static MenuItem item(MainActivity main, int id) {
        return nav(main).getMenu().findItem(id);
    }

}
