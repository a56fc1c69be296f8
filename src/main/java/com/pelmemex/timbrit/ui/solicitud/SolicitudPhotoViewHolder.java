/*
 * Holds one cell of the request photo gallery: a placeholder icon view and a photo view, and only
 * one of the two is visible at a time. setFile and setUri both hide the icon and load the image
 * through Glide with fitCenter scaling into the photo view.
 */
package com.pelmemex.timbrit.ui.solicitud;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.services.GlideApp;

import java.io.File;

public class SolicitudPhotoViewHolder extends RecyclerView.ViewHolder {
    ImageView iconImageView;
    ImageView photoImageView;

    public SolicitudPhotoViewHolder(View itemView) {
        super(itemView);
        iconImageView = (ImageView) itemView.findViewById(R.id.icon_imageview);
        photoImageView = (ImageView) itemView.findViewById(R.id.photo_imageview);
    }

    public void setFile(File file) {
        iconImageView.setVisibility(View.GONE);
        photoImageView.setVisibility(View.VISIBLE);
        GlideApp.with(itemView.getContext())
                .load(file)
                .fitCenter()
                .into(photoImageView);
    }

    public void setUri(Uri uri) {
        iconImageView.setVisibility(View.GONE);
        photoImageView.setVisibility(View.VISIBLE);
        GlideApp.with(photoImageView.getContext())
                .load(uri)
                .fitCenter()
                .into(photoImageView);
    }

    /**
     * Shows the icon again and only hides the photo view; whatever image it last loaded stays in
     * place.
     */
    public void reset() {
        iconImageView.setVisibility(View.VISIBLE);
        photoImageView.setVisibility(View.GONE);
    }
}
