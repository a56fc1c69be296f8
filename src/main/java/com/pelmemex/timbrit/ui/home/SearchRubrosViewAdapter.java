/*
 * Shows three row kinds in one flat itemList: section separators, subcategories and categories.
 * setSubcategories rebuilds that list from the current subcategories and categories and notifies
 * the view, while setCategories only stores its list for the next rebuild. getItemViewType picks
 * the row kind from the item's class, and onCreateViewHolder inflates the matching layout.
 * onBindViewHolder binds the row and sends taps back to SearchRubrosActivity.
 */
package com.pelmemex.timbrit.ui.home;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.Category;
import com.pelmemex.timbrit.models.Subcategory;
import com.strongloop.android.loopback.Model;

import java.util.ArrayList;
import java.util.List;

public class SearchRubrosViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder.
     */
    private static final int ITEM_CATEGORY = 0;
    private static final int ITEM_SUBCATEGORY = 1;
    private static final int ITEM_SEPARATOR = 2;

    private Context context;
    List<Category> categories = new ArrayList<>();

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Replaces the stored list without notifying the view. The rows change only when
     * setSubcategories runs next.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    List<Subcategory> subcategories;
    public List<Subcategory> getSubcategories() {
        return subcategories;
    }

    /**
     * Rows are built in this order: a subcategory tip separator when both lists are non-empty,
     * then the subcategories, then a category tip separator and the categories when there are any.
     * Two subcategories and three categories give 7 rows: separator, s1, s2, separator, c1, c2,
     * c3. No subcategories and three categories give 4. The argument must not be null.
     */
    public void setSubcategories(List<Subcategory> subcategories) {
        this.subcategories = subcategories;

        itemList.clear();

        if(this.subcategories.size() > 0 && categories.size() > 0) {
            itemList.add(new Subcategory.Separator(Helpers.getString(R.string.search_subcategory_tip)));
        }

        itemList.addAll(subcategories);

        if(categories.size() > 0) {
            itemList.add(new Subcategory.Separator(Helpers.getString(R.string.search_category_tip)));
            itemList.addAll(categories);
        }

        notifyDataSetChanged();
    }

    /**
     * Flattened rows read by getItemViewType, onBindViewHolder and getItemCount. It holds
     * Category, Subcategory and Separator objects typed as Model.
     */
    List<Model> itemList = new ArrayList<>();

    public SearchRubrosViewAdapter(Context context) {
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        View layoutView;
        switch (viewType) {
            case ITEM_CATEGORY:
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_rubro_search, parent, false);
                viewHolder = new RubroViewHolder(layoutView);
                break;
            case ITEM_SEPARATOR:
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_separator_search, parent, false);
                viewHolder = new SeparatorViewHolder(layoutView);
                break;
            // Any other type code, which getItemViewType only produces as ITEM_SUBCATEGORY, gets
            // the subcategory row layout.
            default:
                layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_search, parent, false);
                viewHolder = new SubRubroViewHolder(layoutView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // The holder class chosen in onCreateViewHolder decides how the item at this position is
        // cast, so getItemViewType and itemList must agree.
        if(holder instanceof RubroViewHolder) {
            final Category category = (Category) itemList.get(position);

            RubroViewHolder rubroViewHolder = (RubroViewHolder) holder;
            rubroViewHolder.setCategory(category);
            rubroViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps act only when the adapter was created with a SearchRubrosActivity. A
                    // category tap scrolls to the top and searches that category's subcategories.
                    if(context instanceof SearchRubrosActivity) {
                        SearchRubrosActivity activity = (SearchRubrosActivity) context;
                        activity.resetSearch();
                        activity.search(null, category.getId().toString());
                    }
                }
            });

        } else if(holder instanceof SubRubroViewHolder) {
            final Subcategory subcategory = (Subcategory) itemList.get(position);

            SubRubroViewHolder subRubroViewHolder = (SubRubroViewHolder) holder;
            subRubroViewHolder.setSubcategory(subcategory);
            subRubroViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(context instanceof SearchRubrosActivity) {
                        SearchRubrosActivity activity = (SearchRubrosActivity) context;
                        activity.initRequestFlow(subcategory);
                    }
                }
            });
        } else if(holder instanceof SeparatorViewHolder) {
            Subcategory.Separator separator = (Subcategory.Separator) itemList.get(position);

            SeparatorViewHolder separatorViewHolder = (SeparatorViewHolder) holder;
            separatorViewHolder.setTitle(separator.getTitle());
        }
    }

    @Override
    public int getItemViewType(int position) {
        Model item = itemList.get(position);
        // Category is tested first, then Separator, and anything else is treated as a subcategory.
        return item instanceof Category ? ITEM_CATEGORY : (item instanceof Subcategory.Separator ? ITEM_SEPARATOR : ITEM_SUBCATEGORY) ;
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }
}
