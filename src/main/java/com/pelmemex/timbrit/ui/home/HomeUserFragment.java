/*
 * Loads the categories, shows up to the first eight as a circular floating menu around an open
 * button, and shows the full sorted list as a three-column grid behind it. onCreateView wires the
 * register button and search box, builds the grid hidden, and starts loadCircularMenu. Its success
 * callback fills both lists and calls nextCircularMenuPage, which builds the menu and opens it
 * half a second later. Closing the menu reveals the grid, and backCircularMenuPage fades the grid
 * out and builds a new menu. A sticky EventBus subscription, live between onStart and onStop,
 * shows the register button only while the event carries no user.
 */
package com.pelmemex.timbrit.ui.home;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.events.ReloadUserEvent;
import com.pelmemex.timbrit.lib.circularmenu.CircularButton;
import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.oguzdev.circularfloatingactionmenu.library.SubActionButton;
import com.pelmemex.timbrit.models.Category;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.User;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.strongloop.android.loopback.callbacks.ListCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeUserFragment extends Fragment {

    boolean isFirstRun = true;
    /**
     * Full category list behind the grid, sorted by name except for one entry kept at the end. It
     * is cleared and refilled in place on each successful load rather than replaced.
     */
    List<Category> categories = new ArrayList<>();
    /**
     * Up to pageSize categories in the order the server returned them, before any sorting. These
     * become the circular menu's buttons.
     */
    List<Category> categoriesCircular = new ArrayList<>();

    HomeRubrosViewAdapter rubrosViewAdapter;
    private StaggeredGridLayoutManager rubrosGridLayoutManager;
    private HomeRubrosRecyclerView rubrosRecyclerView;
    private ImageButton btnOpenMenu;
    private LinearLayout searchBox;
    private LinearLayout menuLayout;
    private Button btnRegister;

    /**
     * pageSize caps the menu at 8 buttons. currentPage starts at 0 and is advanced and wrapped by
     * nextCircularMenuPage.
     */
    int pageSize = 8, currentPage = 0;

    /**
     * While a request is in flight, a second call to loadCircularMenu does nothing.
     */
    public boolean isLoading = false;
    boolean menuOpened = false;

    private OnFragmentInteractionListener mListener;

    public static HomeUserFragment newInstance() {
        return new HomeUserFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home_user, container, false);

        btnOpenMenu = (ImageButton) view.findViewById(R.id.home_btn_open_circularmenu);
        menuLayout = (LinearLayout) view.findViewById(R.id.home_menu_layout);
        btnRegister = (Button) view.findViewById(R.id.register_home_button);

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TimbritDialog.with(getContext()).showUsertypeChoice();
            }
        });

        // Hides the register button when a current user already exists. onReloadUserEvent keeps it
        // in step afterwards.
        if(User.getCurrent() != null) {
            btnRegister.setVisibility(View.GONE);
        }

        searchBox = (LinearLayout) view.findViewById(R.id.home_search_box);
        searchBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A null category opens the search screen with no category chosen, so it starts
                // from the plain category list.
                Intent intent = SearchRubrosActivity.createIntent(getContext(), null);
                startActivity(intent);
            }
        });

        // The grid and its adapter must exist before loading starts, because the load callback
        // writes into both.
        createRecyclerView(view);
        loadCircularMenu();
        return view;
    }

    private void createRecyclerView(View view) {
        rubrosRecyclerView = (HomeRubrosRecyclerView) view.findViewById(R.id.home_rubros_recyclerview);
        rubrosRecyclerView.setHasFixedSize(true);
        rubrosRecyclerView.setDrawingCacheEnabled(true);
        rubrosRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_HIGH);
        GridLayoutManager gridManager = new GridLayoutManager(getContext(), 3);
        rubrosRecyclerView.setLayoutManager(gridManager);

        rubrosRecyclerView.setHasFixedSize(true);

        rubrosViewAdapter = new HomeRubrosViewAdapter(getContext(), categories, this);
        rubrosRecyclerView.setAdapter(rubrosViewAdapter);
        // The grid starts invisible and is revealed only from onMenuClosed, after the circular
        // menu has been closed.
        rubrosRecyclerView.setVisibility(View.INVISIBLE);
    }

    /**
     * Pulses the open button, looping until stopped, while all categories load.
     * Both callbacks stop the animation and reset isLoading.
     */
    public void loadCircularMenu() {
        if (!isLoading) {
            isLoading = true;
            final YoYo.YoYoString rope = YoYo.with(Techniques.FadeInDown)
                    .duration(500)
                    .repeat(YoYo.INFINITE)
                    .playOn(btnOpenMenu);

            LoopbackClient.getInstance().getModels().getCategoryRepository().findAllCategories(new ListCallback<Category>() {
                @Override
                public void onSuccess(List<Category> objects) {


                    // The menu size is min(size, pageSize): 12 categories give 8 buttons, 5 give
                    // 5, and none gives an empty menu.
                    int end = objects.size() < pageSize ? objects.size() : pageSize;

                    categoriesCircular.clear();
                    categoriesCircular.addAll(objects.subList(0, end));

                    categories.clear();
                    // The last category is held out, the rest are sorted by name, and it is
                    // appended again, so [C, A, B, T] becomes [A, B, C, T]. An empty result leaves
                    // the list empty.
                    Category timbritCategory = objects.isEmpty() ? null : objects.get(objects.size() - 1);
                    categories.addAll(objects.subList(0, Math.max(0, objects.size() - 1)));

                    Collections.sort(categories, new Comparator<Category>() {
                        @Override
                        public int compare(Category category1, Category category2) {
                            return category1.getName().compareTo(category2.getName());
                        }
                    });

                    if (timbritCategory != null)
                        categories.add(timbritCategory);

                    preloadImages();

                    // One cached view per category lets the grid scroll back over every row
                    // without rebinding it.
                    rubrosRecyclerView.setItemViewCacheSize(categories.size());
                    rubrosRecyclerView.setDrawingCacheEnabled(true);
                    rubrosRecyclerView.setDrawingCacheQuality(View.DRAWING_CACHE_QUALITY_AUTO);

                    // The list was changed in place, so the adapter is told to rebind every row.
                    rubrosViewAdapter.notifyDataSetChanged();

                    // Builds the menu from categoriesCircular, only while the fragment still has
                    // its activity and view, because both are read for sizing.
                    if (isAdded())
                        nextCircularMenuPage();
                    rope.stop(true);
                    isLoading = false;
                }

                @Override
                public void onError(Throwable t) {
                    isLoading = false;
                    // After a failure, the open button becomes a retry. A tap reloads only while
                    // no menu has been built yet.
                    btnOpenMenu.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(floatingActionMenu == null) loadCircularMenu();
                        }
                    });
                    rope.stop(true);
                }
            });
        }
    }

    private void preloadImages() {
        for (Category category : categories) {
            if(!TextUtils.isEmpty(category.getIcon().getsUrl()))
            continue;
        }
    }

    /**
     * Goes back from the grid to the menu. When the grid's fade-out ends, it builds and opens a
     * new menu, shows the menu area, bounces the open button and removes the grid from the layout.
     */
    public void backCircularMenuPage() {
        YoYo.with(Techniques.FadeOut)
                .duration(500)
                .onEnd(new YoYo.AnimatorCallback() {
                    @Override
                    public void call(Animator animator) {
                        nextCircularMenuPage();
                        menuLayout.setVisibility(View.VISIBLE);
                        YoYo.with(Techniques.BounceIn).duration(500).playOn(btnOpenMenu);
                        rubrosRecyclerView.setVisibility(View.GONE);
                    }
                }).playOn(rubrosRecyclerView);
    }

    /**
     * Builds a new menu from every entry in categoriesCircular, attaches it to menuLayout and
     * opens it after 500 ms. Each call creates a fresh menu rather than reusing the previous one.
     */
    private void nextCircularMenuPage() {
        final DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // The button width is screen width / 3.7, and the height adds the small text size for the
        // label. On a 1080 px screen with a 1080 px wide view, itemW is about 291.9 and the radius
        // is 540 - 145.9, which intValue truncates to 394.
        Float itemW = (float) displayMetrics.widthPixels / 3.7f;
        Float itemH =  itemW + getResources().getDimensionPixelSize(R.dimen.text_size_small);
        Float radious = getView().getWidth() / 2 - itemW / 2f;
        Context context;

        isFirstRun = false;

        // currentPage counts 1, 2, ... and wraps to 1 once a page would start past the end. With
        // 10 categories, the calls give 1, then 2, then 3 becomes 1 because 2 * 8 >= 10. An empty
        // list gives 1 every time.
        currentPage = currentPage + 1;
        if (((currentPage - 1) * pageSize) >= categories.size()) currentPage = 1;

        context = getContext();

        ArrayList<CircularButton> circularButtons = new ArrayList<>();
        for (int i = 0; i < categoriesCircular.size(); i++) {
            final Category category = categoriesCircular.get(i);

            // Each button captures its own category, so a tap bounces the button and opens the
            // search screen for that category.
            final CircularButton circularBtn = new CircularButton(context, null, category.getIcon().getsUrl(), category.getName());

            circularBtn.setOnClick(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    YoYo.with(Techniques.BounceIn).duration(500).playOn(view);
                    startSolicitud(category);
                }
            });
            circularButtons.add(circularBtn);
        }

        SubActionButton.Builder itemBuilder = new SubActionButton.Builder(getActivity());
        // The 0 to 360 degree arc places the buttons all the way around the open button.
        FloatingActionMenu.Builder circleMenuBuilder = new FloatingActionMenu.Builder(getActivity())
                .setStartAngle(0)
                .setEndAngle(360)
                .setRadius(radious.intValue());

        for (int i = 0; i < circularButtons.size(); i++) {
            circleMenuBuilder.addSubActionView(circularButtons.get(i), itemW.intValue(), itemH.intValue());
        }

        circleMenuBuilder.setStateChangeListener(new FloatingActionMenu.MenuStateChangeListener() {
            @Override
            public void onMenuOpened(FloatingActionMenu menu) {
                // While the menu is open, a tap on the open button fades the button out, hides the
                // whole menu area when the fade ends, and closes the menu.
                menuOpened = true;

                btnOpenMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        YoYo.with(Techniques.FadeOut)
                                .duration(500)
                                .onEnd(new YoYo.AnimatorCallback() {
                                    @Override
                                    public void call(Animator animator) {
                                        menuLayout.setVisibility(View.GONE);
                                    }
                                }).playOn(btnOpenMenu);
                        floatingActionMenu.close(true);
                    }
                });
            }

            @Override
            public void onMenuClosed(FloatingActionMenu menu) {
                menuOpened = false;

                // After closing, the grid is rebound. 300 ms later its entry animations are reset
                // and its alpha is set back to 1, undoing the fade left by backCircularMenuPage,
                // before it is made visible.
                rubrosViewAdapter.notifyDataSetChanged();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        rubrosRecyclerView.setVisibility(View.GONE);
                        rubrosRecyclerView.resetAnimations();
                        rubrosRecyclerView.setAlpha(1);
                        rubrosRecyclerView.setVisibility(View.VISIBLE);
                    }
                }, 300);
            }
        });

        // The field is reassigned on every build, so the close call above and the retry check in
        // onError see the latest menu.
        floatingActionMenu = circleMenuBuilder.attachTo(menuLayout).build();
        // Until the menu reports itself open, a tap on the open button does nothing. This also
        // replaces the retry listener set in onError.
        btnOpenMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                floatingActionMenu.open(true);
            }
        }, 500);
    }

    FloatingActionMenu floatingActionMenu;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;

        // Each sub-action view is removed from the activity content view the menu reports, so it
        // does not stay on screen once this fragment is detached.
        if(floatingActionMenu != null) {
            List<FloatingActionMenu.Item> subItems = floatingActionMenu.getSubActionItems();

            for (FloatingActionMenu.Item item : subItems) {
                ((ViewGroup) floatingActionMenu.getActivityContentView()).removeView(item.view);
            }
        }
    }

    /**
     * Opens the search screen for the given category. Each circular menu button calls this.
     */
    public void startSolicitud(Category category) {
        Intent solicitudIntent = SearchRubrosActivity.createIntent(getContext(), category);
        startActivity(solicitudIntent);
    }

    /**
     * Because the subscription is sticky, the last posted ReloadUserEvent is delivered when
     * onStart registers, along with later ones. Delivery is on the main thread, where the button
     * can be changed.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onReloadUserEvent(ReloadUserEvent event) {
        if(event.getUser() == null) {
            btnRegister.setVisibility(View.VISIBLE);
        } else {
            btnRegister.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so events arrive only while the fragment is
        // started, after onCreateView has set btnRegister.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
