/*
 * Adapts the activity's list of Request objects to card views: each holder inflates
 * card_user_request_item, and each bind gives the request at that position to the holder's
 * setRequest. The list is kept by reference, so changes by the caller appear after
 * notifyDataSetChanged.
 */
package com.pelmemex.timbrit.ui.solicitud.user;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Request;

import java.util.List;

public class SolicitudUserListingViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<Request> requestList;
    private Context context;

    public SolicitudUserListingViewAdapter(Context context, List<Request> requests) {
        this.context = context;
        this.requestList = requests;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflated with the parent for layout parameters but not attached, as RecyclerView
        // attaches holders itself.
        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_user_request_item,parent,false);
        return new SolicitudUserListingViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only creates this holder type.
        SolicitudUserListingViewHolder solicitudUserListingViewHolder = (SolicitudUserListingViewHolder) holder;

        Request request = this.requestList.get(position);
        solicitudUserListingViewHolder.setRequest(request);

    }

    @Override
    public int getItemCount() {
        // Read live from the shared list that the activity clears and refills.
        return this.requestList.size();
    }
}
