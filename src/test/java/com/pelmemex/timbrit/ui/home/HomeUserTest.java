/*
 * Opens MainActivity against a reset backend and checks the user home fragment. The fragment loads
 * categories and shows the first eight, by their order field, as an open FloatingActionMenu. The
 * open button switches between that menu and a grid, and the grid's first cell switches back. Menu
 * items, grid cells and the search box all start the category search. Other tests cover a failed
 * load retried from the open button and a screen destroyed before the load returns. home and
 * openedMenu read HomeUserFragment's fields directly, and openedMenu waits for the menu to exist
 * and idles the main looper so its opening animation finishes.
 */
package com.pelmemex.timbrit.ui.home;

import static com.pelmemex.timbrit.Backend.await;
import static com.pelmemex.timbrit.Backend.find;
import static com.pelmemex.timbrit.Backend.follow;
import static com.pelmemex.timbrit.Backend.nextStarted;
import static com.pelmemex.timbrit.Backend.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.oguzdev.circularfloatingactionmenu.library.FloatingActionMenu;
import com.pelmemex.timbrit.Backend;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.BaseRepository;
import com.pelmemex.timbrit.models.Category;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.ui.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The user's home: the backend's categories as a circular menu and as a grid, and the search box.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeUserTest {

    @Test
    public void theCategoriesShowAsAMenuAndAsAGridThatOpenTheirServices() throws Exception {
        Backend.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeUserFragment home = home(main);
        FloatingActionMenu menu = openedMenu(home);

        BaseRepository.Filter byOrder = new BaseRepository.Filter();
        // The expected labels are the backend's categories sorted by "order ASC" and cut to eight.
        // subList(0, 8) throws if the backend holds fewer than eight.
        byOrder.getOrder().add("order ASC");
        List<String> expected = new ArrayList<>();
        for (Category category : find(LoopbackClient.getInstance().getModels().getCategoryRepository(), byOrder).subList(0, 8)) {
            expected.add(category.getName());
        }
        List<String> labels = new ArrayList<>();
        for (FloatingActionMenu.Item item : menu.getSubActionItems()) {
            assertTrue(item.view.isShown());
            labels.add(((TextView) item.view.findViewById(R.id.circlar_button_text_view)).getText().toString());
        }
        assertEquals(expected, labels);
        screenshot(main, "home-menu");

        // Tapping the third item's image button must open SearchRubrosActivity for that category.
        menu.getSubActionItems().get(2).view.findViewById(R.id.circlar_button_image_button).performClick();
        SearchRubrosActivity search = follow(main, SearchRubrosActivity.class);
        RecyclerView results = search.findViewById(R.id.search_rubros_recyclerview);
        await(() -> SearchRubrosTest.rows(results).contains("# Todas las categorías"));
        // Row 0 is taken by the all-categories entry, so row 1 holds the first service under the
        // opened category.
        assertEquals("Pintura / Pintura de interiores", SearchRubrosTest.rows(results).get(1));

        main.findViewById(R.id.home_btn_open_circularmenu).performClick();
        // Idling the looper for two seconds lets the switch animation finish before visibility and
        // menu state are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        RecyclerView grid = main.findViewById(R.id.home_rubros_recyclerview);
        assertFalse(menu.isOpen());
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.home_menu_layout).getVisibility());
        // The grid has one cell more than there are categories; position 0 is the extra cell that
        // returns to the menu, as the tap further down shows.
        assertEquals(home.categories.size() + 1, grid.getAdapter().getItemCount());
        screenshot(main, "home-grid");
        // After a forced measure and layout at the grid's current size, the last laid-out cell
        // must be fully opaque, so no cell is left faded by the switch animation.
        View last = grid.getChildAt(grid.getChildCount() - 1);
        grid.requestLayout();
        grid.measure(View.MeasureSpec.makeMeasureSpec(grid.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(grid.getHeight(), View.MeasureSpec.EXACTLY));
        grid.layout(grid.getLeft(), grid.getTop(), grid.getRight(), grid.getBottom());
        assertEquals(1f, last.getAlpha(), 0f);
        // Position 1 is the first category cell, because position 0 is the return-to-menu cell.
        View cell = grid.findViewHolderForAdapterPosition(1).itemView;
        String name = ((TextView) cell.findViewById(R.id.circlar_button_text_view)).getText().toString();
        cell.findViewById(R.id.circlar_button_image_button).performClick();
        Intent intent = nextStarted(main);
        // The opened category travels as JSON in CATEGORY_PARAM and is parsed back so its name can
        // be compared with the tapped cell's label.
        Category opened = LoopbackClient.getInstance().getModels().getCategoryRepository()
                .fromJson(intent.getStringExtra(SearchRubrosActivity.CATEGORY_PARAM));
        assertEquals(name, opened.getName());

        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.circlar_button_image_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(home.floatingActionMenu.isOpen());
        assertEquals(View.VISIBLE, main.findViewById(R.id.home_menu_layout).getVisibility());
        assertEquals(View.GONE, grid.getVisibility());

        main.findViewById(R.id.home_search_box).performClick();
        // The search box opens the search with no extras, unlike a category tap.
        assertNull(nextStarted(main).getExtras());
    }

    @Test
    public void aFailedLoadIsRetriedFromTheOpenButton() throws Exception {
        Backend.reset();
        Backend.offline(true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        HomeUserFragment home = home(main);
        // While offline the load fails; once loading stops, the menu was never built and the field
        // stays null.
        await(() -> !home.isLoading);
        assertNull(home.floatingActionMenu);

        Backend.offline(false);
        // With the backend back, the open button starts the load again, and the full eight-item
        // menu appears.
        main.findViewById(R.id.home_btn_open_circularmenu).performClick();
        assertEquals(8, openedMenu(home).getSubActionItems().size());
    }

    @Test
    public void leavingTheHomeBeforeTheCategoriesArriveIsQuiet() throws Exception {
        Backend.reset();
        // The executor's single thread is taken by a task blocked on the latch, so every call the
        // app queues behind it waits.
        ExecutorService calls = Executors.newSingleThreadExecutor();
        CountDownLatch held = new CountDownLatch(1);
        calls.submit(() -> {
            held.await();
            return null;
        });
        Backend.http().setThreadPool(calls); // the app's calls wait until the screen is gone
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        HomeUserFragment home = home(main.get());
        main.pause().stop().destroy();
        // The latch is released only after destroy, so the category callback arrives for a screen
        // that is gone. The test passes if loading ends without an exception.
        held.countDown();
        await(() -> !home.isLoading);
    }

    static HomeUserFragment home(MainActivity main) {
        // The home fragment sits in content_main; the cast fails if another fragment is shown
        // there.
        return (HomeUserFragment) main.getSupportFragmentManager().findFragmentById(R.id.content_main);
    }

    static FloatingActionMenu openedMenu(HomeUserFragment home) {
        // The menu is built only after the categories arrive, so wait for the field before idling
        // one second for the opening animation.
        await(() -> home.floatingActionMenu != null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(home.floatingActionMenu.isOpen());
        return home.floatingActionMenu;
    }
}
