/*
 * Stand-in for com.sangcomz.fishbun.FishBun, an image picker library not served by any registry.
 * FishBun.with(activity) starts a settings chain whose startAlbum() opens the stand-in picker
 * (AlbumPickerActivity, a grid of the device's images) for result with Define.ALBUM_REQUEST_CODE;
 * the picked image URIs come back in the result under Define.INTENT_PATH as an ArrayList<Uri>.
 * Camera and detail view are not offered by the stand-in picker, so setCamera and
 * setIsUseDetailView are accepted and have no effect.
 */
package com.sangcomz.fishbun;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.sangcomz.fishbun.adapter.image.ImageAdapter;
import com.sangcomz.fishbun.define.Define;

import java.util.ArrayList;

public final class FishBun {

    private final Activity activity;
    private final PickerOptions options = new PickerOptions();

    private FishBun(Activity activity) {
        this.activity = activity;
    }

    public static FishBun with(Activity activity) {
        return new FishBun(activity);
    }

    /**
     * How the thumbnails are loaded.
     */
    public FishBun setImageAdapter(ImageAdapter imageAdapter) {
        if (imageAdapter != null) {
            options.imageAdapter = imageAdapter;
        }
        return this;
    }

    /**
     * The most images the user may pick (at least 1).
     */
    public FishBun setMaxCount(int maxCount) {
        options.maxCount = Math.max(1, maxCount);
        return this;
    }

    /**
     * Images shown as already picked when the picker opens.
     */
    public FishBun setSelectedImages(ArrayList<Uri> selectedImages) {
        options.selectedImages = selectedImages == null
                ? new ArrayList<Uri>() : new ArrayList<>(selectedImages);
        return this;
    }

    public FishBun setIsUseDetailView(boolean useDetailView) {
        return this;
    }

    public FishBun setHomeAsUpIndicatorDrawable(Drawable drawable) {
        options.homeAsUpIndicator = drawable;
        return this;
    }

    public FishBun setOkButtonDrawable(Drawable drawable) {
        options.okButtonDrawable = drawable;
        return this;
    }

    public FishBun setActionBarColor(int actionBarColor, int statusBarColor,
                                     boolean isStatusBarLight) {
        options.actionBarColor = actionBarColor;
        options.statusBarColor = statusBarColor;
        options.lightStatusBar = isStatusBarLight;
        return this;
    }

    public FishBun setActionBarTitleColor(int color) {
        options.actionBarTitleColor = color;
        return this;
    }

    /**
     * Also shows an OK button under the grid, besides the one in the action bar.
     */
    public FishBun setButtonInAlbumActivity(boolean show) {
        options.buttonInAlbumActivity = show;
        return this;
    }

    public FishBun setCamera(boolean camera) {
        return this;
    }

    /**
     * Returns the picked images as soon as the maximum count is reached.
     */
    public FishBun setReachLimitAutomaticClose(boolean close) {
        options.reachLimitAutomaticClose = close;
        return this;
    }

    /**
     * The name of the all-images album, shown with the picked count under the title.
     */
    public FishBun setAllViewTitle(String title) {
        options.allViewTitle = title;
        return this;
    }

    public FishBun setActionBarTitle(String title) {
        options.actionBarTitle = title;
        return this;
    }

    public FishBun textOnImagesSelectionLimitReached(String text) {
        options.textLimitReached = text;
        return this;
    }

    public FishBun textOnNothingSelected(String text) {
        options.textNothingSelected = text;
        return this;
    }

    /**
     * Opens the picker for result with Define.ALBUM_REQUEST_CODE.
     */
    public void startAlbum() {
        PickerOptions.latest = options;
        activity.startActivityForResult(new Intent(activity, AlbumPickerActivity.class),
                Define.ALBUM_REQUEST_CODE);
    }
}
