/*
 * Lists subcategories and categories through SearchRubrosViewAdapter. Opened with no category, it
 * loads the category list. Opened with a category, carried as JSON in the intent, it first
 * searches that category's subcategories and then loads the categories. Typing three or more
 * characters runs a keyword search, and the adapter calls back into resetSearch, search and
 * initRequestFlow when rows are tapped. Every server reply lands in the adapter, and a failed
 * request shows a connection error dialog.
 */
package com.pelmemex.timbrit.ui.home;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Category;
import com.pelmemex.timbrit.models.LoopbackClient;
import com.pelmemex.timbrit.models.Subcategory;
import com.pelmemex.timbrit.ui.TimbritActivity;
import com.pelmemex.timbrit.ui.components.TimbritDialog;
import com.pelmemex.timbrit.ui.solicitud.SolicitudFormActivity;
import com.strongloop.android.loopback.callbacks.ListCallback;

import java.util.ArrayList;
import java.util.List;

public class SearchRubrosActivity extends TimbritActivity {

    /**
     * Extra key holding the category serialized to JSON by the category repository. onCreate reads
     * it back with fromJson.
     */
    public static final String CATEGORY_PARAM = "CATEGORY_PARAM";
    /**
     * The category the screen was opened for, or null. When set, each accepted search reply also
     * reloads the categories, and focus moves off the search box on resume.
     */
    Category category;
    SearchRubrosViewAdapter adapter;
    EditText searchBox;
    RecyclerView recyclerView;
    List<Category> categoryList = new ArrayList<>();

    public static Intent createIntent(Context context, Category category) {
        Intent intent = new Intent(context, SearchRubrosActivity.class);
        // A null category adds no extra, which onCreate treats as the plain category list.
        if(category != null) {
            intent.putExtra(CATEGORY_PARAM, LoopbackClient.getInstance().getModels().getCategoryRepository().toJson(category));
        }
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_rubros);

        recyclerView = (RecyclerView) findViewById(R.id.search_rubros_recyclerview);
        searchBox = (EditText) findViewById(R.id.search_box);

        LinearLayoutManager layoutManager = new LinearLayoutManager(SearchRubrosActivity.this);
        adapter = new SearchRubrosViewAdapter(SearchRubrosActivity.this);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // With no category, only categories load. With a category, its subcategories load first,
        // and categories are fetched from that search's success.
        Bundle params = getIntent().getExtras();
        if(params == null || !params.containsKey(CATEGORY_PARAM)) {
            this.category = null;
            loaCategories();
        } else {
            if(params.containsKey(CATEGORY_PARAM)) {
                category = LoopbackClient.getInstance()
                        .getModels()
                        .getCategoryRepository()
                        .fromJson(params.getString(CATEGORY_PARAM));

                // The category id is sent as a string with null keywords, so the stale-reply check
                // in search never drops this result.
                search(null, category.getId().toString());
            }
        }

        final SearchRubrosActivity activity = SearchRubrosActivity.this;
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                String keywords = searchBox.getText().toString();

                // Fewer than three characters clear the results instead of searching: "pl" empties
                // the subcategory rows, while "plo" sends a request. Clearing keeps any categories
                // already stored in the adapter.
                if(keywords.length() >= 3) {
                    activity.search(keywords, null);
                } else {
                    adapter.setSubcategories(new ArrayList<Subcategory>());
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // On a category screen, focus moves from the search box to the list each time the activity
        // finishes resuming.
        if(category != null) {
            searchBox.clearFocus();
            recyclerView.requestFocus();
        }
    }

    /**
     * Called before a category row starts a new search, so the new results are shown from the top
     * instead of the old scroll position.
     */
    public void resetSearch() {
        searchBox.clearFocus();
        recyclerView.requestFocus();
        recyclerView.scrollToPosition(0);
    }

    /**
     * Runs a subcategory search by keywords, by category id, or by both. Either argument may be
     * null.
     */
    public void search(String keywords, String categoryId) {
        LoopbackClient.getInstance()
                .getModels()
                .getSubcategoryRepository()
                .search(keywords, categoryId, new ListCallback<Subcategory>() {
                    @Override
                    public void onSuccess(List<Subcategory> objects) {
                        // A reply for keywords that are no longer in the box is dropped.
                        if (keywords != null && !keywords.equals(searchBox.getText().toString())) {
                            return;
                        }
                        adapter.setSubcategories(objects);
                        // On a category screen the categories are reloaded after each accepted
                        // reply, so they follow the new subcategories in the list.
                        if(category != null) {
                            loaCategories();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        TimbritDialog.with(SearchRubrosActivity.this).showError(R.string.error_conex);
                    }
                });
    }

    public void loaCategories() {
        LoopbackClient.getInstance().getModels().getCategoryRepository().findAllCategories(new ListCallback<Category>() {
            @Override
            public void onSuccess(List<Category> objects) {
                // setCategories alone does not rebuild the rows. When no search has replied yet,
                // the categories are only stored and appear with the next setSubcategories call.
                adapter.setCategories(objects);
                // Rows already built from a search are rebuilt, so the categories show.
                if (adapter.getSubcategories() != null) {
                    adapter.setSubcategories(adapter.getSubcategories());
                }
            }

            @Override
            public void onError(Throwable t) {
                TimbritDialog.with(SearchRubrosActivity.this).showError(R.string.error_conex);
            }
        });
    }

    /**
     * Opens the request form for the tapped subcategory.
     */
    public void initRequestFlow(Subcategory subcategory) {
        Intent intent = SolicitudFormActivity.createIntent(SearchRubrosActivity.this, subcategory);
        startActivity(intent);
    }
}
