/*
 * Drives the home search screen through Robolectric. A click on the home search box opens the
 * search activity, and typed text filters its list. Clicks on rendered rows then move from a
 * category to its services and on to the request form. rows turns the RecyclerView's attached
 * children into strings for the assertions, and child maps such a string back to its view, so
 * every check depends on the order the rows are laid out in.
 */
package com.pelmemex.timbrit.ui.home;

import static com.pelmemex.timbrit.Backend.await;
import static com.pelmemex.timbrit.Backend.follow;
import static com.pelmemex.timbrit.Backend.screenshot;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.pelmemex.timbrit.Backend;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.ui.main.MainActivity;
import com.pelmemex.timbrit.ui.solicitud.SolicitudFormActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The service search opened from the home's search box: keywords, a category, then the request
 * form for a service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SearchRubrosTest {

    @Test
    public void keywordsFindServicesAndACategoryRowListsItsOwn() throws Exception {
        // Resets the shared backend before the activity is built, so the rows asserted below start
        // from known data.
        Backend.reset();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.home_search_box).performClick();
        SearchRubrosActivity search = follow(main, SearchRubrosActivity.class);
        RecyclerView list = search.findViewById(R.id.search_rubros_recyclerview);
        EditText box = search.findViewById(R.id.search_box);

        // Results show up only after the text change is handled, so the test waits for more than
        // four rows before it compares the first six: first the matching services, then the full
        // category list.
        box.setText("pint");
        await(() -> rows(list).size() > 4);
        assertEquals(Arrays.asList("# Servicios encontrados", "Pintura / Pintura de exteriores",
                "Pintura / Pintura de interiores", "# Todas las categorías", "Plomería", "Electricidad"),
                rows(list).subList(0, 6));
        screenshot(search, "search-keywords");

        // With only two letters the list opens directly on the category separator, with no service
        // section above it.
        box.setText("pi");
        assertEquals("# Todas las categorías", rows(list).get(0));

        // Once the category is clicked, its services take the rows from index 1 onward, below the
        // separator at index 0.
        child(list, "Electricidad").performClick();
        await(() -> rows(list).get(1).startsWith("Electricidad / "));
        assertEquals(Arrays.asList("Electricidad / Instalaciones eléctricas", "Electricidad / Tableros y disyuntores",
                "Electricidad / Iluminación"), rows(list).subList(1, 4));

        // A service row opens the request form, and the form's label shows only the service name,
        // without the category.
        child(list, "Electricidad / Iluminación").performClick();
        SolicitudFormActivity form = follow(search, SolicitudFormActivity.class);
        assertEquals("Iluminación", ((TextView) form.findViewById(R.id.solicitud_subrubro_label)).getText().toString());
    }

    /**
     * The rows on the screen: "# title" for a separator, "category / service" for a service, the
     * name for a category.
     */
    static List<String> rows(RecyclerView list) {
        // Runs the main looper's pending work, such as adapter updates and layout, so the children
        // read below are current.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> rows = new ArrayList<>();
        // Only attached children are read, so rows scrolled out of view never appear in the
        // result.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView separator = row.findViewById(R.id.item_separator);
            TextView name = row.findViewById(R.id.list_item_rubro_name);
            TextView service = row.findViewById(R.id.list_item_subrubro_name);
            // A row is a separator if it has the separator view; otherwise it must have a name
            // view, and the service view is optional. For example, name "Electricidad" with
            // service "Iluminación" gives "Electricidad / Iluminación".
            rows.add(separator != null ? "# " + separator.getText()
                    : name.getText() + (service != null ? " / " + service.getText() : ""));
        }
        return rows;
    }

    static View child(RecyclerView list, String row) {
        // The index in rows is the child index, so it can be passed straight to getChildAt. A
        // missing row fails the assertion, with the row text as the message.
        int index = rows(list).indexOf(row);
        assertTrue(row, index >= 0);
        return list.getChildAt(index);
    }
}
