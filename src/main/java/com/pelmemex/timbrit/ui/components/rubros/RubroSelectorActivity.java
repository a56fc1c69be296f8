/*
 * Screen that lets the user pick categories and subcategories and returns the choice to its
 * caller. A starting choice arrives as JSON strings in the intent extras and is parsed in
 * initExtras. It is applied once the full catalogue has loaded asynchronously in initData.
 * Pressing save writes the adapter's current selection back under the same extra keys as the
 * result.
 */
package com.pelmemex.timbrit.ui.components.rubros;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.afollestad.materialdialogs.MaterialDialog;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.Category;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Subcategory;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.strongloop.android.loopback.callbacks.ListCallback;

import java.util.List;

public class RubroSelectorActivity extends TimbritActivity {

    public static int RUBRO_REQUEST_CODE = 222;
    public static String EXTRA_CATEGORIES = "EXTRA_CATEGORIES";
    public static String EXTRA_SUBCATEGORIES = "EXTRA_SUBCATEGORIES";
    List<Category> categories;
    RecyclerView recyclerView;
    RubroAdapter rubroAdapter;
    List<Subcategory> subcategories;
    Button saveRubros;

    /**
     * Extras are written only for non-null lists. A missing extra leaves the matching field null,
     * and the adapter then restores nothing.
     */
    public static Intent createIntent(Context context, List<Category> categories, List<Subcategory> subcategories) {
        Intent intent = new Intent(context, RubroSelectorActivity.class);
        if (categories != null)
            intent.putExtra(EXTRA_CATEGORIES, LoopbackClient.getInstance().getModels().getCategoryRepository().toJson(categories));
        if (subcategories != null)
            intent.putExtra(EXTRA_SUBCATEGORIES, LoopbackClient.getInstance().getModels().getSubcategoryRepository().toJson(subcategories));

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_rubro_selector);

        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        saveRubros = (Button) findViewById(R.id.rubro_save);
        saveRubros.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RubroSelectorActivity.this.save();
            }
        });

        // initExtras runs before initData, so the starting choice is in place when the load
        // callback passes it to updateSelected.
        initExtras();

        initData();
    }

    private void initExtras() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey(EXTRA_CATEGORIES)) {
                categories = LoopbackClient.getInstance().getModels().getCategoryRepository().fromJsonList(bundle.getString(EXTRA_CATEGORIES));
            }
            if (bundle.containsKey(EXTRA_SUBCATEGORIES)) {
                subcategories = LoopbackClient.getInstance().getModels().getSubcategoryRepository().fromJsonList(bundle.getString(EXTRA_SUBCATEGORIES));
            }
        }
    }

    private void initData() {
        final MaterialDialog dialog = TimbritDialog.with(this).loading(R.string.loading_data);
        final RubroSelectorActivity activity = this;
        // The loading dialog stays up until this callback finishes, on success or on error.
        LoopbackClient.getInstance().getModels().getCategoryRepository().findAllCategoriesAndSubcategories(new ListCallback<Category>() {
            @Override
            public void onSuccess(List<Category> objects) {
                // The adapter is built and attached only here, which is why save checks it for
                // null.
                rubroAdapter = RubroAdapter.createFromCategories(objects);
                recyclerView.setAdapter(rubroAdapter);

                // Restoring after setAdapter lets the notifyDataSetChanged call inside
                // updateSelected redraw the attached list.
                rubroAdapter.updateSelected(categories, subcategories);
                dialog.dismiss();
            }

            @Override
            public void onError(Throwable t) {
                dialog.dismiss();
                // The error dialog is shown 1000 ms after the loading dialog is dismissed, using
                // the activity captured above as its context.
                Helpers.setTimeout(new Runnable() {
                    @Override
                    public void run() {
                        TimbritDialog.with(activity).showError(R.string.error_conex);
                    }
                }, 1000);
            }
        });
    }

    private void save() {
        // At most 5 categories may be saved; the number of subcategories is not limited. Both
        // selections are written back as JSON. Nothing is saved before the catalogue has loaded.
        if (rubroAdapter == null) {
            return;
        }
        // Five selected categories are accepted; six are refused with an error dialog, and the
        // screen stays open.
        if (rubroAdapter.getSelectedCategories().size() <= 5) {
            Intent intent = new Intent();
            // Using the same keys and repositories as createIntent lets a caller parse the result
            // with fromJsonList, as initExtras does.
            intent.putExtra(EXTRA_CATEGORIES, LoopbackClient.getInstance().getModels().getCategoryRepository().toJson(rubroAdapter.getSelectedCategories()));
            intent.putExtra(EXTRA_SUBCATEGORIES, LoopbackClient.getInstance().getModels().getSubcategoryRepository().toJson(rubroAdapter.getSelectedSubcategories()));
            setResult(RESULT_OK, intent);
            finish();
        } else {
            TimbritDialog.with(this).showError(R.string.too_much_categories);
        }
    }
}
