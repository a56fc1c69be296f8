package com.pelmemex.timbrit.ui.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.support.annotation.StringRes;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.graphics.drawable.DrawerArrowDrawable;
import android.support.v7.widget.Toolbar;

/**
 * Drawer toggle whose icon can carry a badge: a filled circle in the icon's top right corner
 * with a short text, such as a count, in white. The badge starts disabled and red.
 */
public class BadgeDrawerToggle extends ActionBarDrawerToggle {

    private BadgeDrawable badgeDrawable;

    public BadgeDrawerToggle(Activity activity, DrawerLayout drawerLayout, Toolbar toolbar,
                             @StringRes int openDrawerContentDescRes, @StringRes int closeDrawerContentDescRes) {
        super(activity, drawerLayout, toolbar, openDrawerContentDescRes, closeDrawerContentDescRes);
        // The toolbar's context carries the theme the default arrow would have been styled with.
        badgeDrawable = new BadgeDrawable(toolbar.getContext());
        setDrawerArrowDrawable(badgeDrawable);
    }

    public void setBadgeColor(int color) {
        badgeDrawable.backgroundPaint.setColor(color);
        badgeDrawable.invalidateSelf();
    }

    public void setBadgeText(String text) {
        badgeDrawable.text = text;
        badgeDrawable.invalidateSelf();
    }

    public void setBadgeEnabled(boolean enabled) {
        badgeDrawable.enabled = enabled;
        badgeDrawable.invalidateSelf();
    }

    public boolean isBadgeEnabled() {
        return badgeDrawable.enabled;
    }

    public String getBadgeText() {
        return badgeDrawable.text;
    }

    /**
     * The usual hamburger/arrow icon, with the badge drawn over it while enabled. An empty or
     * null text draws the circle alone.
     */
    private static class BadgeDrawable extends DrawerArrowDrawable {

        private Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private Rect textBounds = new Rect();
        private boolean enabled = false;
        private String text;

        BadgeDrawable(Context context) {
            super(context);
            backgroundPaint.setColor(Color.RED);
            textPaint.setColor(Color.WHITE);
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            textPaint.setTextAlign(Paint.Align.CENTER);
        }

        @Override
        public void draw(Canvas canvas) {
            super.draw(canvas);
            if (!enabled) {
                return;
            }

            // The badge scales with the icon: its diameter is close to half the icon's size.
            Rect bounds = getBounds();
            float radius = Math.min(bounds.width(), bounds.height()) * 0.22f;
            float centerX = bounds.right - radius;
            float centerY = bounds.top + radius;
            canvas.drawCircle(centerX, centerY, radius, backgroundPaint);

            if (text != null && text.length() > 0) {
                textPaint.setTextSize(radius * 1.3f);
                textPaint.getTextBounds(text, 0, text.length(), textBounds);
                canvas.drawText(text, centerX, centerY - textBounds.exactCenterY(), textPaint);
            }
        }
    }
}
