package com.pelmemex.timbrit.ui.solicitud;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmemex.timbrit.R;

import java.util.ArrayList;

/**
 * Photo cells of the request form, over the activity's own list of photos. Each photo shows in a
 * cell that offers to remove it when tapped. While there are fewer than MAX_IMAGES photos, a last
 * cell shows the icon and opens the image picker.
 */
public class SolicitudPhotoViewAdapter extends RecyclerView.Adapter<SolicitudPhotoViewHolder> {

    SolicitudFormActivity activity;
    ArrayList<Uri> images;

    public SolicitudPhotoViewAdapter(SolicitudFormActivity activity, ArrayList<Uri> images) {
        this.activity = activity;
        this.images = images;
    }

    @Override
    public SolicitudPhotoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.item_solicitud_photo, parent, false);

        return new SolicitudPhotoViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(SolicitudPhotoViewHolder holder, final int position) {
        if (position < images.size()) {
            holder.setUri(images.get(position));
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showDelete(position);
                }
            });
        } else {
            holder.reset();
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    activity.showAlbum();
                }
            });
        }
    }

    /**
     * The photos, plus the add cell while there is room for more.
     */
    @Override
    public int getItemCount() {
        return images.size() < SolicitudFormActivity.MAX_IMAGES ? images.size() + 1 : images.size();
    }
}
