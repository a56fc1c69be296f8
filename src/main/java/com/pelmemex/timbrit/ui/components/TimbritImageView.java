package com.pelmemex.timbrit.ui.components;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.services.GlideApp;

public class TimbritImageView extends AppCompatImageView {
    /**
     * -1 means no src was found. Only the two-argument constructor reads src.
     */
    private int resId = -1;
    public TimbritImageView(Context context) {
        super(context);
    }

    public TimbritImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        String android_schemas =   "http://schemas.android.com/apk/res/android";
        resId = attrs.getAttributeResourceValue(android_schemas, "src", -1);
    }

    public TimbritImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

    }



    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        final TimbritImageView view = this;
        // After 1000 ms, Glide reloads the src resource into this view with fitCenter, replacing
        // the drawable set during inflation. Without a src, or once the screen is destroyed,
        // nothing is loaded.
        Helpers.setTimeout(new Runnable() {
            @Override
            public void run() {
                if (resId != -1 && !(getContext() instanceof Activity && ((Activity) getContext()).isDestroyed()))
                    GlideApp.with(getContext()).load(resId).fitCenter().into(view);
            }
        },1000);



    }
}
