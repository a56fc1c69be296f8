/*
 * Part of the FishBun stand-in (no counterpart in the real library): the settings FishBun
 * collects and AlbumPickerActivity reads. They hold drawables and an ImageAdapter, which no
 * Intent can carry, so the latest set is kept here.
 */
package com.sangcomz.fishbun;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.sangcomz.fishbun.adapter.image.ImageAdapter;
import com.sangcomz.fishbun.adapter.image.impl.GlideAdapter;

import java.util.ArrayList;

final class PickerOptions {

    static PickerOptions latest;

    ImageAdapter imageAdapter = new GlideAdapter();
    int maxCount = 10;
    ArrayList<Uri> selectedImages = new ArrayList<>();
    Drawable homeAsUpIndicator;
    Drawable okButtonDrawable;
    Integer actionBarColor;
    Integer statusBarColor;
    boolean lightStatusBar;
    Integer actionBarTitleColor;
    boolean buttonInAlbumActivity;
    boolean reachLimitAutomaticClose;
    String allViewTitle = "All";
    String actionBarTitle = "Album";
    String textLimitReached = "You can't select any more.";
    String textNothingSelected = "Select at least one image.";
}
