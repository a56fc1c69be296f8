/*
 * Adapts a category list to the home grid, with one extra slot at position 0 before the
 * categories. Slot 0 uses the more-button layout, gets a null category and calls
 * backCircularMenuPage on tap. Slot n shows itemList[n-1] and, after a bounce, starts a request
 * for it through startSolicitud. Item views are sized to a third of the parent's width.
 */
package com.pelmemex.timbrit.ui.home;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Category;

import java.util.List;

public class HomeRubrosViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * Position 0 alone gets this type, as getItemViewType shows.
     */
    private static final int ITEM_MORE = 0;
    private static final int ITEM_NORMAL = 1;

    List<Category> itemList;
    private Context context;
    private HomeUserFragment mfragment;

    int lastPosition = 0;
    public HomeRubrosViewAdapter(Context context, List<Category> itemList, HomeUserFragment fragment) {
        this.itemList = itemList;
        this.context = context;
        this.mfragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        View layoutView = null;
        HomeRubroViewHolder vh = null;
        switch (viewType) {
            case ITEM_MORE:

                layoutView =  LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.circular_more_button, null);
                vh = new HomeRubroViewHolder(layoutView);
                break;
            // Falls through to default, so any type other than ITEM_MORE gets the normal layout.
            case ITEM_NORMAL:

            default:
                layoutView =  LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.circular_button, null);
                vh = new HomeRubroViewHolder(layoutView);
        }

        // three columns per row
        final int itemWidth = parent.getMeasuredWidth() / 3;
        // The width is reduced by 20 px and the height is the full third, so a 900 px parent gives
        // items 280 by 300.
        GridLayoutManager.LayoutParams lp = new GridLayoutManager.LayoutParams(itemWidth - 20, itemWidth);
        layoutView.setLayoutParams(lp);

        return vh;

    }
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        HomeRubroViewHolder vh = (HomeRubroViewHolder)holder;
        // Shifts by one because slot 0 has no category, so list index 0 shows at position 1.
        final Category item = position == 0 ? null:itemList.get(position - 1);
        vh.setButtonData(item);
        if(position == 0) {
            vh.imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mfragment.backCircularMenuPage();
                }
            });
        } else {
            vh.imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    YoYo.with(Techniques.BounceIn)
                            .duration(500)
                            .playOn(view);

                    mfragment.startSolicitud(item);
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        int itemViewType = ITEM_NORMAL;
        if (position == 0) {
            itemViewType = ITEM_MORE;
        }
        return itemViewType;
    }

    @Override
    public int getItemCount() {
        // One more than the list, for slot 0, so an empty list still shows the lone more button.
        return this.itemList.size() + 1;
    }
}
