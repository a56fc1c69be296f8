/*
 * Category model with a name, a sort order, an icon, images and subcategories, plus a repository
 * that loads categories from the LoopBack server. The list queries build a BaseRepository.Filter
 * that includes related images and sorts by the order field. The search query calls a custom
 * remote method that createContract registers under the model's REST path.
 */
package com.pelmemex.timbrit.models;

import com.pelmemex.timbrit.helpers.Helpers;
import com.strongloop.android.loopback.Model;
import com.strongloop.android.loopback.callbacks.ListCallback;
import com.strongloop.android.remoting.adapters.Adapter;
import com.strongloop.android.remoting.adapters.RestContract;
import com.strongloop.android.remoting.adapters.RestContractItem;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;

public class Category extends Model {
    private String name;
    private int order;
    private ImageModel icon;
    private List<ImageModel> images;
    private List<Subcategory> subcategories;

    /**
     * Returns the name with its first letter capitalized, whereas toString returns the stored name
     * unchanged.
     */
    public String getName() {
        return Helpers.capitalizeFirstLetter(name);
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getOrder() {
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public ImageModel getIcon() {
        return icon;
    }

    public void setIcon(ImageModel icon) {
        this.icon = icon;
    }

    public List<ImageModel> getImages() {
        return images;
    }

    public void setImages(List<ImageModel> images) {
        this.images = images;
    }

    public List<Subcategory> getSubcategories() {
        return subcategories;
    }

    public void setSubcategories(List<Subcategory> subcategories) {
        this.subcategories = subcategories;
    }

    @Override
    public String toString() {
        return name;
    }

    public static class Repository extends BaseRepository<Category> {

        public Repository() {
            super("category", Category.class);
        }

        public static Repository newInstance() {
            return new Repository();
        }


        /**
         * Loads every category with its icon and images included, sorted by order ascending.
         */
        public void findAllCategories(ListCallback<Category> listCallback) {
            BaseRepository.Filter filter = new BaseRepository.Filter();
            filter.getInclude().add("icon");
            filter.getInclude().add("images");
            filter.getOrder().add("order ASC");
            find(filter, listCallback);
        }

        /**
         * Adds a nested include for the subcategories relation, whose scope also sorts by order
         * ascending. This way categories and their subcategories both arrive sorted.
         */
        public void findAllCategoriesAndSubcategories(ListCallback<Category> listCallback) {
            BaseRepository.Filter filter = new BaseRepository.Filter();
            filter.getInclude().add("icon");
            filter.getInclude().add("images");

            HashMap<String, Object> includeNested = new HashMap<>();
            HashMap<String, Object> scopeNested = new HashMap<>();
            includeNested.put("relation", "subcategories");
            scopeNested.put("order", "order ASC");
            includeNested.put("scope", scopeNested);
            filter.getInclude().add(includeNested);
            filter.getOrder().add("order ASC");
            find(filter, listCallback);
        }

        /**
         * Sends the keyword and category id to the search remote method. The raw JSON array is
         * parsed into categories by the shared category repository, and errors pass straight to
         * the callback.
         */
        public void search(String keyword, String categoryId, final ListCallback<Category> callback) {
            HashMap<String,Object> params=new HashMap<>();
            params.put("keyword",keyword);
            params.put("categoryId",categoryId);
            invokeStaticMethod("search", params, new Adapter.JsonArrayCallback() {
                @Override
                public void onSuccess(JSONArray response) {
                    callback.onSuccess(LoopbackClient.getInstance().getModels().getCategoryRepository().fromJsonList(response.toString()));
                }

                @Override
                public void onError(Throwable t) {
                    callback.onError(t);
                }
            });
        }

        /**
         * Registers a POST route at /<rest name>/search under <class name>.search, so that
         * invokeStaticMethod("search") can resolve to a URL.
         */
        @Override
        public RestContract createContract() {
            final RestContract contract = super.createContract();
            contract.addItem(new RestContractItem("/" + getNameForRestUrl() + "/search","POST"), getClassName() + ".search");
            return contract;

        }
    }
}
