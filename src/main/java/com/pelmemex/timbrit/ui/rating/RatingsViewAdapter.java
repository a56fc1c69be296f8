/*
 * Binds the caller's list of ratings to rows inflated from the rating_list_item layout, each held
 * by a RatingViewHolder. It stores a reference to the caller's list, so the item count and rows
 * follow whatever the caller changes before it calls notifyDataSetChanged. The single flag given
 * at construction is pushed into every holder before binding and decides whose name and picture a
 * row shows.
 */
package com.pelmemex.timbrit.ui.rating;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Rating;

import java.util.List;

public class RatingsViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<Rating> ratingList;
    private Boolean isProfessional = false;

    public RatingsViewAdapter(Context context, List<Rating> ratings, Boolean isProfessional) {
        this.context = context;
        this.ratingList = ratings;
        this.isProfessional = isProfessional;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Passing false leaves attaching the view to the RecyclerView.
        View layoutView= LayoutInflater.from(parent.getContext()).inflate(R.layout.rating_list_item, parent, false);
        return new RatingViewHolder(layoutView);

    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder creates only RatingViewHolder instances.
        RatingViewHolder ratingViewHolder= (RatingViewHolder) holder;
        Rating rating = ratingList.get(position);

        // The flag must be set first, because setRating reads it while building the row.
        ratingViewHolder.setProfessional(isProfessional);
        ratingViewHolder.setRating(rating);
    }

    @Override
    public int getItemCount() {
        return ratingList.size();
    }
}
