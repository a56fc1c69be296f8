/*
 * Stand-in for com.stfalcon.frescoimageviewer.ImageViewer (FrescoImageViewer), a library not
 * served by any registry. Builder.show() opens a full-screen Dialog with a ViewPager of the
 * images, each loaded with Glide, starting at the given position, and tells the
 * OnImageChangeListener the position of every page the user moves to. Back closes it.
 * getDialog() gives the shown Dialog, for a run to look at.
 */
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike FrescoImageViewer, which draws its pages with Fresco drawee views, each page here is a
 * plain ImageView filled by Glide, and the Builder takes only a start position and a change
 * listener, not the library's formatter, overlay or status-bar settings.
 */
public class ImageViewer {

    public interface OnImageChangeListener {
        void onImageChange(int position);
    }

    private final Dialog dialog;

    private ImageViewer(Dialog dialog) {
        this.dialog = dialog;
    }

    public Dialog getDialog() {
        return dialog;
    }

    public static class Builder<T> {

        private final Context context;
        private final List<T> images;
        private int startPosition;
        private OnImageChangeListener imageChangeListener;

        /**
         * images are what Glide loads: URL strings, or anything else Glide accepts as a model.
         */
        public Builder(Context context, List<T> images) {
            this.context = context;
            this.images = new ArrayList<>(images);
        }

        public Builder<T> setStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder<T> setImageChangeListener(OnImageChangeListener listener) {
            this.imageChangeListener = listener;
            return this;
        }

        public ImageViewer show() {
            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            ViewPager pager = new ViewPager(context);
            pager.setId(ViewCompat.generateViewId());
            pager.setBackgroundColor(Color.BLACK);
            pager.setAdapter(new ImagePagerAdapter());
            if (!images.isEmpty()) {
                pager.setCurrentItem(Math.max(0, Math.min(startPosition, images.size() - 1)),
                        false);
            }
            final OnImageChangeListener listener = imageChangeListener;
            if (listener != null) {
                pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                    @Override
                    public void onPageSelected(int position) {
                        listener.onImageChange(position);
                    }
                });
            }
            dialog.setContentView(pager, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            dialog.show();
            return new ImageViewer(dialog);
        }

        private final class ImagePagerAdapter extends PagerAdapter {

            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // A plain ImageView cannot be pinch-zoomed or swiped away, both of which
                // FrescoImageViewer pages allow by default, so here only Back closes the viewer.
                ImageView imageView = new ImageView(container.getContext());
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                container.addView(imageView, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                Glide.with(context).load((Object) images.get(position)).into(imageView);
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        }
    }
}
