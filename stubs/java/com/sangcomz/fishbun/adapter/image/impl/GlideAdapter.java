/*
 * Stand-in for com.sangcomz.fishbun.adapter.image.impl.GlideAdapter: loads the album picker's
 * thumbnails with Glide, centre-cropped.
 */
package com.sangcomz.fishbun.adapter.image.impl;

import android.net.Uri;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.sangcomz.fishbun.adapter.image.ImageAdapter;

public class GlideAdapter implements ImageAdapter {

    public GlideAdapter() {
    }

    @Override
    public void loadImage(ImageView target, Uri uri) {
        Glide.with(target).load(uri).apply(RequestOptions.centerCropTransform()).into(target);
    }
}
