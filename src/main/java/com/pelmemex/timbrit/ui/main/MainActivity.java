/*
 * Main screen that hosts a navigation drawer and a home fragment whose variant depends on whether
 * the signed-in account is a professional or a regular user. onCreate picks the cached account (a
 * cached professional wins), then refreshStatus either draws the drawer right away or fetches the
 * account first. updateMenu and updateBadge rebuild the drawer header, item visibility and badge
 * counts, and changeFragment swaps the home fragment. Sticky EventBus events, received only
 * between onStart and onStop, refresh the drawer or open the request listing. Notification data,
 * as a JSON string under EXTRA_NOTIFICATION or as flat extras, is parsed by configureNotifications
 * and sent to loaders that fetch a record and then start a stack of activities.
 */
package com.pelmemex.timbrit.ui.main;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.appsflyer.AppsFlyerLib;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.events.ReloadUserEvent;
import com.pelmemex.timbrit.events.RequestEvent;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.Budget;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.RequestProfessional;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.services.GlideApp;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.chat.ChatActivity;
import com.pelmemex.timbrit.ui.components.BadgeDrawerToggle;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.pelmemex.timbrit.ui.cotizaciones.CotizacionActivity;
import com.pelmemex.timbrit.ui.cotizaciones.professional.CotizacionesProfesionalActivity;
import com.pelmemex.timbrit.ui.cotizaciones.user.CotizacionUserListActivity;
import com.pelmemex.timbrit.ui.home.HomeProfessionalFragment;
import com.pelmemex.timbrit.ui.home.HomeUserFragment;
import com.pelmemex.timbrit.ui.login.RegisterProfessionalActivity;
import com.pelmemex.timbrit.ui.login.UserProfileActivity;
import com.pelmemex.timbrit.ui.rating.RatingsActivity;
import com.pelmemex.timbrit.ui.solicitud.SolicitudActivity;
import com.pelmemex.timbrit.ui.solicitud.professional.SolicitudProfessionalListingActivity;
import com.pelmemex.timbrit.ui.solicitud.user.SolicitudUserListingActivity;
import com.strongloop.android.loopback.callbacks.ObjectCallback;
import com.strongloop.android.loopback.callbacks.VoidCallback;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as its own drawer item listener. The fields isProfessional, currentUser, lastFragment and
 * currentMenu are shared by the drawer, fragment and notification code, and several of them are
 * written from network callbacks.
 */
public class MainActivity extends TimbritActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Draws the drawer indicator with a count badge. It stays null until onCreate assigns it,
     * which is why updateBadge checks it first.
     */
    BadgeDrawerToggle toggle;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Written by onCreate, by the refreshStatus callbacks, and by updateMenu from the runtime type
     * of the user. It decides the home fragment, the drawer items, the badge source, the profile
     * screen the header opens and which activity stacks notifications start.
     */
    boolean isProfessional = false;
    /**
     * Cached account, which may be a Professional. Null means no session is known.
     * onReloadUserEvent replaces it.
     */
    User currentUser;

    /**
     * Intent extra key whose value is the notification data map serialized as a JSON object
     * string.
     */
    public static final String EXTRA_NOTIFICATION = "EXTRA_NOTIFICATION";

    /**
     * Static handle to the most recently created instance. It is assigned at the end of onCreate,
     * stays null before that, and this class never clears it.
     */
    public static MainActivity instance;
    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Action bar menu captured in onCreateOptionsMenu. It is null until the menu exists, so
     * updateMenu checks it before clearing or re-inflating.
     */
    Menu currentMenu = null;
    /**
     * Fragment that changeFragment last put into content_main. It is used to skip re-adding the
     * same home type and to remove the old fragment.
     */
    Fragment lastFragment = null;

    /**
     * Packs the map as one JSON string. For example {type=Budget, targetId=b1} becomes
     * {"type":"Budget","targetId":"b1"}, which configureNotifications later reads back with
     * JSONObject.getString.
     */
    public static Intent createIntentForNotification(Context context, Map<String, String> data) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra(EXTRA_NOTIFICATION, new JSONObject(data).toString());

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The toggle must exist before refreshStatus runs, because updateBadge does nothing while
        // toggle is null.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Couples the drawer to the toolbar's hamburger button. The two string ids are the
        // accessibility descriptions for the open and closed states.
        toggle = new BadgeDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        // Aligns the indicator with the drawer's current open or closed state, for example after
        // the activity is recreated.
        toggle.syncState();

        toggle.setBadgeColor(Helpers.getColor(this, R.color.colorOrange));

        configureNavigationView();

        AppsFlyerLib.getInstance().sendDeepLinkData(this);

        // A cached professional overrides the cached user, so an account cached as both is treated
        // as a professional here.
        this.currentUser = User.getCurrent();
        if ( Professional.getCurrent() != null ) {
            this.isProfessional = true;
            this.currentUser = Professional.getCurrent();
        }

        setTitle("");

        // Runs before instance is set. It may return before its network callbacks fire.
        refreshStatus();

        instance = this;
    }

    /**
     * Logs an openScreen event with screenName Main. The analytics instance is fetched again on
     * each call.
     */
    public void testAnalytics() {
        Bundle params = new Bundle();
        params.putString("screenName", "Main");

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.logEvent("openScreen", params);
    }

    /**
     * Four paths. With a cached account, the drawer is drawn and notification extras are routed at
     * once. With no cached account but a stored session, the account is fetched first. On success
     * only the flag and notification routing are updated; on error the signed-out drawer is drawn.
     * With no session at all, the signed-out drawer is drawn.
     */
    public void refreshStatus() {
        if (currentUser == null) {
            if (Professional.hasCurrent()) {
                Professional.findCurrentProfessional(new ObjectCallback<Professional>() {
                    @Override
                    public void onSuccess(Professional object) {
                        MainActivity.this.isProfessional = true;
                        MainActivity.this.configureNotifications();
                    }

                    @Override
                    public void onError(Throwable t) {
                        // currentUser is still null on this path, so the drawer shows the
                        // signed-out state.
                        updateMenu(currentUser);
                        updateBadge(currentUser);
                    }
                });

            } else if (User.hasCurrent()) {
                User.findCurrent(new ObjectCallback<User>() {
                    @Override
                    public void onSuccess(User object) {
                        MainActivity.this.isProfessional = false;
                        MainActivity.this.configureNotifications();
                    }

                    @Override
                    public void onError(Throwable t) {
                        updateMenu(currentUser);
                        updateBadge(currentUser);
                    }
                });

            } else {
                updateMenu(currentUser);
                updateBadge(currentUser);
            }
        } else {
            // Drawer state comes first, then the badges, which read the isProfessional value
            // updateMenu just set, and then notification routing.
            updateMenu(currentUser);
            updateBadge(currentUser);
            this.configureNotifications();
        }
    }

    /**
     * The drawer header opens the profile editor that matches the account type. With no account it
     * opens the user-type choice dialog.
     */
    private void configureNavigationView() {
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);

        // Captured so the anonymous listener can start activities, because this inside it refers
        // to the listener.
        MainActivity activity = this;

        if ( navigationView != null ) {
            LinearLayout headerLayout = (LinearLayout) navigationView.getHeaderView(0);
            headerLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The fields are read at click time, so changes made after setup by updateMenu
                    // or onReloadUserEvent take effect.
                    if ( currentUser != null ) {
                        if ( isProfessional ) {
                            Intent intent = RegisterProfessionalActivity.createIntent(activity, Professional.getCurrent());
                            activity.startActivity(intent);
                        }
                        else {
                            Intent intent = UserProfileActivity.createIntent(activity, User.getCurrent());
                            activity.startActivity(intent);
                        }
                    }
                    else {
                        TimbritDialog.with(activity).showUsertypeChoice();
                    }
                }
            });
        }
    }

    /**
     * Derives isProfessional from the runtime type: a Professional gives true, while a plain User
     * or null gives false. The UI work is wrapped in runOnUiThread because network callbacks call
     * this method.
     */
    private void updateMenu(User user) {
        isProfessional = user instanceof Professional;

        MainActivity activity = this;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);

                LinearLayout headerView = (LinearLayout) navigationView.getHeaderView(0);
                final CircleImageView profileImageView = (CircleImageView) headerView.findViewById(R.id.user_profile_picture);
                TextView profileName = (TextView) headerView.findViewById(R.id.user_profile_name);
                TextView profileHelp = (TextView) headerView.findViewById(R.id.user_profile_help);

                Menu menu = navigationView.getMenu();

                // Signed-out state: orange header, white icon and text, every account-only item
                // hidden, the user home fragment, and the main action bar items re-inflated.
                if ( user == null ) {
                    headerView.setBackgroundResource(R.color.colorOrange);
                    profileImageView.setImageResource(R.drawable.ic_user_white);
                    profileName.setText(getString(R.string.user_profile_default_text));
                    profileHelp.setVisibility(View.GONE);

                    profileName.setTextColor(Helpers.getColor(activity, R.color.colorWhite));

                    menu.findItem(R.id.nav_fav).setVisible(false);
                    menu.findItem(R.id.nav_sol).setVisible(false);
                    menu.findItem(R.id.nav_budget).setVisible(false);
                    menu.findItem(R.id.nav_val).setVisible(false);
                    menu.findItem(R.id.nav_fav).setVisible(false);
                    menu.findItem(R.id.nav_logout).setVisible(false);

                    changeFragment(HomeUserFragment.newInstance());

                    if (currentMenu != null) {
                        currentMenu.clear();

                        // Clearing first avoids duplicate items when the menu was already inflated
                        // by onCreateOptionsMenu.
                        getMenuInflater().inflate(R.menu.main, currentMenu);
                    }
                }
                else {
                    // Signed-in state: white header with gray text. The default name is replaced
                    // by the account name further down.
                    headerView.setBackgroundResource(R.color.colorWhite);
                    profileImageView.setImageResource(R.drawable.ic_user);
                    profileName.setText(getString(R.string.user_profile_default_text));

                    profileName.setTextColor(Helpers.getColor(activity, R.color.colorGray));

                    menu.findItem(R.id.nav_fav).setVisible(! isProfessional);
                    // Budgets are offered only to professionals. Requests and ratings below are
                    // offered to every signed-in account.
                    menu.findItem(R.id.nav_budget).setVisible(isProfessional);
                    menu.findItem(R.id.nav_sol).setVisible(true);
                    menu.findItem(R.id.nav_val).setVisible(true);

                    // These run after the visibility line above, so for signed-in accounts
                    // favourites and logout end up hidden.
                    menu.findItem(R.id.nav_fav).setVisible(false);
                    menu.findItem(R.id.nav_logout).setVisible(false);

                    profileName.setText(user.getName());
                    profileHelp.setVisibility(View.VISIBLE);

                    // A placeholder icon is shown first, and Glide then replaces it with the
                    // remote picture once it loads.
                    if ( user.getPicture() != null ) {
                        profileImageView.setImageResource(R.drawable.ic_user_white);

                        GlideApp.with(activity)
                                .load(user.getPicture().getsUrl())
                                .fitCenter()
                                .centerCrop()
                                .dontAnimate()
                                .into(profileImageView);
                    }

                    // changeFragment skips the swap when the same home type is already shown.
                    if ( isProfessional ) {
                        changeFragment(HomeProfessionalFragment.newInstance());
                    } else {
                        changeFragment(HomeUserFragment.newInstance());
                    }

                    // Signed-in accounts are left with an empty action bar menu, so the settings
                    // action is reachable only while signed out.
                    if ( currentMenu != null ) {
                        currentMenu.clear();
                    }
                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer instead of leaving the screen.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if ( drawer.isDrawerOpen(GravityCompat.START) ) {
            drawer.closeDrawer(GravityCompat.START);
        }
        else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Kept so updateMenu can clear or re-inflate this menu later.
        currentMenu = menu;

        return true;
    }

    /**
     * Sets the toggle's total badge and the per-item badges. Users take their counts from the
     * passed user. Professionals ignore the argument and read Professional.getCurrent(), whose
     * stats split the counts. For example, notifications 3 with stats requests 2 and budgets 1
     * gives a toggle badge of 3, a requests badge of 2 and a budget badge of 1.
     */
    public void updateBadge(User user) {
        if (toggle != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
                    MenuItem itemSol = navigationView.getMenu().findItem(R.id.nav_sol);
                    // Each drawer item's action view holds a badge_label TextView, and the count
                    // is written into it.
                    TextView badgeSol = (TextView) itemSol.getActionView().findViewById(R.id.badge_label);

                    MenuItem itemBudget = navigationView.getMenu().findItem(R.id.nav_budget);
                    TextView badgeBudget = (TextView) itemBudget.getActionView().findViewById(R.id.badge_label);

                    // Reads the field rather than the argument's type. The field is current when
                    // updateMenu ran just before this call.
                    if (!isProfessional) {
                        // A count of zero or less hides both the toggle badge and the requests
                        // badge.
                        if (user != null && user.getNotifications() > 0) {
                            toggle.setBadgeText(String.valueOf(user.getNotifications()));
                            toggle.setBadgeEnabled(true);

                            badgeSol.setVisibility(View.VISIBLE);
                            badgeSol.setText(String.valueOf(user.getNotifications()));
                        } else {
                            toggle.setBadgeEnabled(false);
                            badgeSol.setVisibility(View.GONE);
                        }
                    } else {
                        Professional professional = Professional.getCurrent();
                        // A professional with no cached instance counts as having no
                        // notifications.
                        if (professional == null || professional.getNotifications() <= 0) {
                            toggle.setBadgeEnabled(false);
                        } else {
                            toggle.setBadgeText(String.valueOf(professional.getNotifications()));
                            toggle.setBadgeEnabled(true);
                        }

                        // Without a cached professional or stats the item badges keep whatever state
                        // they had.
                        if ( professional != null && professional.getStats() != null ) {
                            if ( professional.getStats().getRequestsNotifications() <= 0 ) {
                                badgeSol.setVisibility(View.GONE);
                            }
                            else {
                                badgeSol.setVisibility(View.VISIBLE);
                                badgeSol.setText(String.valueOf(professional.getStats().getRequestsNotifications()));
                            }

                            if ( professional.getStats().getBudgetNotifications() <= 0 ) {
                                badgeBudget.setVisibility(View.GONE);
                            } else {
                                badgeBudget.setVisibility(View.VISIBLE);
                                badgeBudget.setText(String.valueOf(professional.getStats().getBudgetNotifications()));
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // The settings action reuses the user-type choice dialog that the header shows when signed
        // out.
        if (id == R.id.action_settings) {
            TimbritDialog.with(this).showUsertypeChoice();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        switch (id) {
            case R.id.nav_home:
                // Home picks its variant from the flag. Choosing the variant already shown is
                // absorbed by changeFragment.
                if ( isProfessional ) {
                    changeFragment(HomeProfessionalFragment.newInstance());
                }
                else {
                    changeFragment(HomeUserFragment.newInstance());
                }
                break;
            case R.id.nav_sol:
                showRequests();
                break;
            case R.id.nav_budget: {
                Intent intent = CotizacionesProfesionalActivity.createIntent(this);
                startActivity(intent);
            }
            break;
            case R.id.nav_val:
                showRatings();
                break;
            // Favourites has no action here.
            case R.id.nav_fav:
                break;
            case R.id.nav_logout:
            {
                // The loading dialog is hidden on both success and error. No local state or drawer
                // is reset in this method.
                final MaterialDialog dialog = TimbritDialog.with(this).loading(R.string.closing_session);
                dialog.show();

                if (isProfessional) {
                    // The logout call goes to the repository that matches the account type.
                    LoopbackClient.getInstance().getModels().getProfessionalRepository().logout(new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            dialog.hide();
                        }

                        @Override
                        public void onError(Throwable t) {
                            dialog.hide();
                        }
                    });
                } else {
                    LoopbackClient.getInstance().getModels().getUserRepository().logout(new VoidCallback() {
                        @Override
                        public void onSuccess() {
                            dialog.hide();
                        }

                        @Override
                        public void onError(Throwable t) {
                            dialog.hide();
                        }
                    });
                }
            }
            break;
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);

        return true;
    }

    /**
     * Opens the ratings screen for the current account.
     */
    public void showRatings() {
        Intent intent = RatingsActivity.createIntent(this);
        startActivity(intent);
    }

    /**
     * Chooses the listing from the cached accounts, checking the professional first. With neither
     * account cached, nothing opens.
     */
    public void showRequests() {
        if ( Professional.getCurrent() != null ) {
            Intent intent = SolicitudProfessionalListingActivity.createIntent(this);
            startActivity(intent);
        } else if ( User.getCurrent() != null ) {
            Intent intent = SolicitudUserListingActivity.createIntent(this);
            startActivity(intent);
        }
    }

    /**
     * Three cases. If the same HomeUserFragment type is shown, the existing one is refreshed
     * through onResume and the new instance is dropped. If the same HomeProfessionalFragment type
     * is shown, nothing happens. Otherwise the old fragment is removed and the new one is placed.
     * When lastFragment is null, isInstance is false, so the swap happens.
     */
    public void changeFragment(Fragment fragment) {
        if ( fragment.getClass().isInstance(lastFragment) && fragment instanceof HomeUserFragment ) {
            ((HomeUserFragment)lastFragment).onResume();
        }
        else if ( fragment.getClass().isInstance(lastFragment) && fragment instanceof HomeProfessionalFragment ) {
            // The professional home is already shown; nothing to do
        }
        else {
            if ( fragment instanceof HomeUserFragment) {
                ((HomeUserFragment)fragment).onDetach();
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // Flushes any queued transactions so that removing lastFragment acts on the
                    // current state.
                    fragmentManager.executePendingTransactions();

                    FragmentTransaction transaction = fragmentManager.beginTransaction();

                    if ( lastFragment != null ) {
                        transaction.remove(lastFragment);
                    }

                    // commitNow applies the change synchronously, so lastFragment matches what is
                    // actually shown when the next call checks it.
                    transaction.replace(R.id.content_main, fragment).commitNow();

                    lastFragment = fragment;
                }
            });
        }
    }



    /**
     * Because the event is sticky, it is also delivered at registration in onStart, even if posted
     * earlier. It is removed after 1000 ms so later registrations do not replay it. Until then a
     * restart delivers it again.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReloadUserEvent(ReloadUserEvent event) {
        // updateMenu then recomputes isProfessional from the type of this user, and updateBadge
        // reads that flag.
        this.currentUser = event.getUser();

        updateMenu(this.currentUser);
        updateBadge(this.currentUser);

        Helpers.setTimeout(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().removeStickyEvent(event);
            }
        }, 1000);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onRequestEvent(RequestEvent event) {
        // An event without a request only clears itself.
        if ( event.getRequest() != null ) {
            showRequests();
        }

        Helpers.setTimeout(new Runnable() {
            @Override
            public void run() {
                // Removing the sticky event keeps the listing from reopening on the next onStart
                // registration.
                EventBus.getDefault().removeStickyEvent(event);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with unregister in onStop, so events are handled only while the screen is
        // started. Sticky events posted while stopped arrive here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // Refreshes the stored account on every resume. Here the user is checked first, while
        // onCreate lets a professional win.
        if (User.hasCurrent()) {
            User.reloadUser();
        } else if ( Professional.hasCurrent() ) {
            Professional.reloadProfessional();
        }
    }

    @Override
    public Boolean getShowBackButton() {
        // No back arrow is shown in the toolbar on this screen.
        return false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }


    /**
     * Writes the data into the current intent and routes it, then drops the extra so later
     * configureNotifications calls, such as those from refreshStatus, do not route it again. Each
     * loader has already copied its ids before it returns.
     */
    public void forceNotification(Map<String, String> data) {
        Intent intent = getIntent();
        if ( intent != null ) {
            intent.putExtra(MainActivity.EXTRA_NOTIFICATION, new JSONObject(data).toString());
        }

        this.configureNotifications();

        intent.removeExtra(EXTRA_NOTIFICATION);
    }

    /**
     * Accepts two formats, and the JSON extra wins when both are present. Message opens chat using
     * objectId as room, requestId and targetId as the request-professional id. Budget uses
     * targetId as budget id plus status. Requestprofessional uses objectId. A null or unknown type
     * does nothing, and the extras stay on the intent.
     */
    public void configureNotifications() {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();

        if (extras != null) {
            String type = null;
            String objectId = null;
            String targetId = null;
            String requestId = null;
            String status = null;

            if (extras.containsKey(EXTRA_NOTIFICATION)) {
                String json = extras.getString(EXTRA_NOTIFICATION);

                try {
                    JSONObject jsonData = new JSONObject(json);

                    // getString throws on the first missing key. The fields read before that key
                    // keep their values and the rest stay null.
                    type = jsonData.getString("type");
                    objectId = jsonData.getString("objectId");
                    targetId = jsonData.getString("targetId");
                    jsonData.getString("userId");
                    requestId = jsonData.getString("requestId");
                    status = jsonData.getString("status");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if ( extras.containsKey("type") ) {
                // Flat extras path. Bundle.getString returns null for absent keys, so missing
                // fields become null without an exception.
                type = extras.getString("type");
                objectId = extras.getString("objectId");
                targetId = extras.getString("targetId");
                extras.getString("userId");
                requestId = extras.getString("requestId");
                status = extras.getString("status");
            }

            // Comparing from the constant side means a null type simply matches no branch.
            if ("Message".equals(type)) {
                openChatFromNotification(objectId, requestId, targetId);
            } else if ("Budget".equals(type)) {
                openBudget(targetId, status);
            } else if ("Requestprofessional".equals(type)) {
                openRequestProfessional(objectId);
            }
        }
    }


    /**
     * Fetches the request-professional record by id along with its request, user, professional,
     * room and budget. Navigation is deferred to the dialog's dismiss listener, so activities
     * start only after the loader closes. The back stack is listing, then request, then chat, so
     * Back from chat returns to the request. On error the dialog only closes.
     */
    public void openChatFromNotification(String roomId, String requestId, String requestProfessionalId) {
        final MaterialDialog dialog = TimbritDialog.with(this).loading(R.string.notification_loading);
        dialog.show();

        BaseRepository.Filter filter = new BaseRepository.Filter();
        filter.getWhere().put("id", requestProfessionalId);
        filter.getInclude().add("request");
        filter.getInclude().add("user");
        filter.getInclude().add("professional");
        filter.getInclude().add("room");
        filter.getInclude().add("budget");

        MainActivity activity = this;

        LoopbackClient.getInstance().getModels().getRequestProfessionalRepository().findOne(filter.toMap(), new ObjectCallback<RequestProfessional>() {
            @Override
            public void onSuccess(final RequestProfessional requestProfessional) {
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Links the included user to the request, so the request screen can show
                        // who made it.
                        requestProfessional.getRequest().setUser(requestProfessional.getUser());

                        if ( isProfessional ) {
                            // Only the listing screen depends on the account type. The request and
                            // chat screens are the same for both.
                            Intent solsIntent = SolicitudProfessionalListingActivity.createIntent(activity);
                            Intent solIntent = SolicitudActivity.createIntent(activity, requestProfessional);
                            Intent chatIntent = ChatActivity.createIntent(activity, requestProfessional);

                            Intent[] intents = { solsIntent, solIntent, chatIntent };

                            activity.startActivities(intents);
                        } else {
                            Intent solsIntent = SolicitudUserListingActivity.createIntent(activity);
                            Intent solIntent = SolicitudActivity.createIntent(activity, requestProfessional);
                            Intent chatIntent = ChatActivity.createIntent(activity, requestProfessional);

                            Intent[] intents = { solsIntent, solIntent, chatIntent };

                            activity.startActivities(intents);
                        }
                    }
                });
                dialog.dismiss();
            }

            @Override
            public void onError(Throwable t) {
                dialog.dismiss();
            }
        });
    }

    /**
     * Fetches the budget with its user, professional, request-professional, validity and request,
     * then links these objects to each other before the dismiss listener starts the screens.
     */
    public void openBudget(String budgetId, String status) {
        final MaterialDialog dialog = TimbritDialog.with(this).loading(R.string.notification_loading);
        dialog.show();

        BaseRepository.Filter filterBudget = new BaseRepository.Filter();
        filterBudget.getWhere().put("id", budgetId);
        filterBudget.getInclude().add("user");
        filterBudget.getInclude().add("professional");
        filterBudget.getInclude().add("requestprofessional");
        filterBudget.getInclude().add("validity");
        filterBudget.getInclude().add("request");

        MainActivity activity = this;

        LoopbackClient.getInstance().getModels().getBugdetRepository().findOne(filterBudget.toMap(), new ObjectCallback<Budget>() {
            @Override
            public void onSuccess(final Budget budget) {
                // The wiring runs before the dialog is dismissed, so the intents built in the
                // listener carry the linked objects.
                budget.getRequest().setUser(budget.getUser());
                budget.getRequestprofessional().setRequest(budget.getRequest());
                budget.getRequestprofessional().setUser(budget.getUser());
                budget.getRequestprofessional().setProfessional(budget.getProfessional());

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if ( isProfessional ) {
                            // Professional stack: budgets list filtered by the notification
                            // status, then the request, then the budget.
                            Intent budgetsIntent = CotizacionesProfesionalActivity.createIntent(activity, status);
                            Intent solIntent = SolicitudActivity.createIntent(activity, budget.getRequestprofessional());
                            Intent budgetIntent = CotizacionActivity.createIntent(activity, budget);

                            Intent[] intents = { budgetsIntent, solIntent, budgetIntent };

                            activity.startActivities(intents);
                        } else {
                            // User stack: request listing, then the budgets of that request, then
                            // the budget.
                            Intent solsIntent = SolicitudUserListingActivity.createIntent(activity);
                            Intent budgetsIntent = CotizacionUserListActivity.createIntent(activity, budget.getRequest());
                            Intent budgetIntent = CotizacionActivity.createIntent(activity, budget);

                            Intent[] intents = { solsIntent, budgetsIntent, budgetIntent };

                            activity.startActivities(intents);
                        }
                    }
                });

                dialog.dismiss();
            }

            @Override
            public void onError(Throwable t) {
                // A failed fetch closes the loader without navigating.
                dialog.dismiss();
            }
        });
    }

    /**
     * Loads the record as openChatFromNotification does. Only professionals are taken to the
     * listing and then the request. For users the dialog just closes.
     */
    public void openRequestProfessional(String requestProfessionalId) {
        final MaterialDialog dialog = TimbritDialog.with(this).loading(R.string.notification_loading);
        dialog.show();

        BaseRepository.Filter filter = new BaseRepository.Filter();
        filter.getWhere().put("id", requestProfessionalId);
        filter.getInclude().add("request");
        filter.getInclude().add("user");
        filter.getInclude().add("professional");
        filter.getInclude().add("room");
        filter.getInclude().add("budget");

        MainActivity activity = this;

        LoopbackClient.getInstance().getModels().getRequestProfessionalRepository().findOne(filter.toMap(), new ObjectCallback<RequestProfessional>() {
            @Override
            public void onSuccess(final RequestProfessional requestProfessional) {
                requestProfessional.getRequest().setUser(requestProfessional.getUser());

                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if ( isProfessional ) {
                            Intent solsIntent = SolicitudProfessionalListingActivity.createIntent(activity);
                            Intent solIntent = SolicitudActivity.createIntent(activity, requestProfessional);

                            Intent[] intents = { solsIntent, solIntent };

                            activity.startActivities(intents);
                        }
                    }
                });
                dialog.dismiss();
            }

            @Override
            public void onError(Throwable t) {
                dialog.dismiss();
            }
        });
    }
}
