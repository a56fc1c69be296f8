/*
 * A RecyclerView that swallows touches until its children have played a staggered entry animation,
 * then dispatches them normally.
 */
package com.pelmemex.timbrit.ui.home;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class HomeRubrosRecyclerView extends RecyclerView {
    /**
     * While false, dispatchTouchEvent returns true without passing the event on, so no scroll or
     * tap reaches the children until the end-of-animation task sets it.
     */
    private boolean mScrollable;
    /**
     * Index of the first child not yet animated; resetAnimations sets it back to 0 so that the
     * next layout animates every child again.
     */
    int lastPosition = 0;

    public HomeRubrosRecyclerView(Context context) {
        super(context);
    }

    public HomeRubrosRecyclerView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public HomeRubrosRecyclerView(Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScrollable = false;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return !mScrollable || super.dispatchTouchEvent(ev);
    }

    public void resetAnimations() {
        lastPosition =0;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Each layout animates only children from lastPosition on, each 100 ms after the one
        // before. With 6 children and lastPosition 0, delays run from 0 to 500 ms, and after 500
        // ms touches are allowed and lastPosition becomes 6.
        for (int i = lastPosition; i < getChildCount(); i++) {
            animate(getChildAt(i), Math.abs(lastPosition - i));
            if (i == getChildCount() -1) {
                final int pos = i;
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mScrollable = true;
                        lastPosition = pos + 1;
                    }
                }, i * 100);
            }
        }
    }
    //Animate items sequentially
    private void animate(View view, int pos) {
        // Views that still carry a view Animation are skipped; otherwise any running property
        // animation is cancelled before restarting from 100 px below and fully transparent.
        if (view.getAnimation() != null) {
            return;
        }
        view.animate().cancel();
        //Initial state of the items
        view.setTranslationY(100);
        view.setAlpha(0.f);
        //Animate to 0 (Initial position of the items);
        view.animate().alpha(1.0f)
                .translationY(0)
                .setDuration(300)
                .setStartDelay(pos * 100);
    }
}
