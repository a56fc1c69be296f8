/*
 * Adapts the activity's list of RequestProfessional entries to card views: each new holder
 * inflates card_professional_request_item, and each bind passes the entry at that position to the
 * holder's setRequest. The list is held by reference, so the caller edits it and calls
 * notifyDataSetChanged.
 */
package com.pelmemex.timbrit.ui.solicitud.professional;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.RequestProfessional;

import java.util.List;

public class SolicitudProfessionalListingViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<RequestProfessional> requestList;

    private Context context;



    public SolicitudProfessionalListingViewAdapter(Context context, List<RequestProfessional> requests) {
        this.context = context;
        this.requestList = requests;

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View layoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_professional_request_item,parent,false);
        return new SolicitudProfessionalListingViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates this holder type.
        SolicitudProfessionalListingViewHolder solicitudProfessionalListingViewHolder = (SolicitudProfessionalListingViewHolder)holder;

        RequestProfessional request = this.requestList.get(position);
        solicitudProfessionalListingViewHolder.setRequest(request);

    }

    @Override
    public int getItemCount() {
        // Read live from the shared list, so it follows the activity's clear and addAll.
        return this.requestList.size();
    }


}
