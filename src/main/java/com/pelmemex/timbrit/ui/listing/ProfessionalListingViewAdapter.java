/*
 * Adapts the listing activity's shared professional list to cards. Each position inflates
 * card_professional and hands all binding to ProfessionalListingViewHolder, giving every card the
 * same request. The item count follows the list size, so in-place changes appear after
 * notifyDataSetChanged.
 */
package com.pelmemex.timbrit.ui.listing;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Professional;
import com.pelmemex.timbrit.models.Request;

import java.util.ArrayList;

public class ProfessionalListingViewAdapter  extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Held by reference, so changes the activity makes to its list are what this adapter shows.
     */
    ArrayList<Professional> itemList;
    private Context context;
    private ProfessionalListingActivity actitivity;
    private Request request;

    public ProfessionalListingViewAdapter(Context context, ArrayList<Professional> itemList, ProfessionalListingActivity actitivity, Request request) {
        this.itemList = itemList;
        this.context = context;
        this.actitivity = actitivity;
        this.request = request;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_professional, parent, false);
        return new ProfessionalListingViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        ProfessionalListingViewHolder vh = (ProfessionalListingViewHolder)holder;
        // Binding happens in setProfessional; the request is only stored, and the holder reads it
        // later when clicked.
        final Professional item  = itemList.get(position);

        vh.setProfessional(item);
        vh.setRequest(request);
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }
}
