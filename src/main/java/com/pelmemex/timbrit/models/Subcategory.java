/*
 * Models a subcategory with its name, order, category id and optional nested category, and adds a
 * remote keyword search to its repository. search packs keyword and categoryId into a parameter
 * map and calls the static remote method "search". It then turns the JSON array reply into
 * Subcategory objects for the caller's callback. That call needs the route that createContract
 * registers, so the two must keep the same method name. Separator carries only a title and no
 * subcategory data.
 */
package com.pelmemex.timbrit.models;

import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

/**
 * A kind of service within a category; search results carry their category.
 */
public class Subcategory extends Model {

    private String name;
    private int order;
    private String categoryId;
    private Category category;

    public String getName() {
        return name;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public Category getCategory() {
        return category;
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * A titled divider between the groups of a search result list.
     */
    public static class Separator extends Model {
        private final String title;

        public Separator(String title) {
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }

    public static class Repository extends BaseRepository<Subcategory> {

        public Repository() {
            super("subcategory", Subcategory.class);
        }

        /**
         * Subcategories whose name matches keyword, within categoryId when it is given.
         */
        public void search(String keyword, String categoryId, final ListCallback<Subcategory> callback) {
            HashMap<String, Object> params = new HashMap<>();
            params.put("keyword", keyword);
            // Put even when null, since HashMap accepts null values; the key is present either
            // way.
            params.put("categoryId", categoryId);
            invokeStaticMethod("search", params, new Adapter.JsonArrayCallback() {
                @Override
                public void onSuccess(JSONArray response) {
                    // The array is turned back into text so fromJsonList can parse it into
                    // Subcategory instances.
                    callback.onSuccess(fromJsonList(response.toString()));
                }

                @Override
                public void onError(Throwable t) {
                    // Failures reach the caller unchanged, with no retry or wrapping.
                    callback.onError(t);
                }
            });
        }

        @Override
        public RestContract createContract() {
            // Starts from the parent's contract, so the standard routes stay registered.
            RestContract contract = super.createContract();
            // Maps getClassName() + ".search" to POST on the model's REST path plus "/search"; for
            // a REST name "subcategories" that gives "/subcategories/search". Without this entry,
            // invokeStaticMethod("search") has no route.
            contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/search", "POST"), getClassName() + ".search");
            return contract;
        }
    }
}
