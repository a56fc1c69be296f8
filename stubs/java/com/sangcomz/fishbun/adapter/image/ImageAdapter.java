/*
 * Stand-in for com.sangcomz.fishbun.adapter.image.ImageAdapter: how the stand-in album picker
 * loads an image's thumbnail into a grid cell.
 */
package com.sangcomz.fishbun.adapter.image;

import android.net.Uri;
import android.widget.ImageView;

public interface ImageAdapter {

    void loadImage(ImageView target, Uri uri);
}
