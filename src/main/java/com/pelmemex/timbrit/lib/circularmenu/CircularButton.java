/*
 * A round image button with a text label, both inflated from the circular_button layout into this
 * FrameLayout. Each constructor must inflate first, because the image and label setters write to
 * the views that inflation looks up. The image comes either from a resource id or from a URL
 * loaded through Glide.
 */
package com.pelmemex.timbrit.lib.circularmenu;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.services.GlideApp;

public class CircularButton extends FrameLayout
{

    ImageButton imageButton;
    TextView label;

    public CircularButton(Context context, @Nullable AttributeSet attrs, int imageResId, String labelText)
    {
        super(context, attrs);
        inflate(context);
        setImageResource(imageResId);
        setLabel(labelText);
    }

    public CircularButton(Context context, @Nullable AttributeSet attrs, String imageUrl, String labelText)
    {
        super(context, attrs);
        inflate(context);
        setImageResource(imageUrl);
        setLabel(labelText);
    }

    /**
     * Attaches the layout to this view and keeps the two child views that every setter uses.
     */
    private void inflate(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.circular_button, this, true);
        imageButton = (ImageButton) findViewById(R.id.circlar_button_image_button);
        label = (TextView) findViewById(R.id.circlar_button_text_view);
    }

    /**
     * The click is caught on the inner ImageButton, and the listener always receives that
     * ImageButton rather than this frame.
     */
    public void setOnClick(final View.OnClickListener listener)
    {
        imageButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                listener.onClick(imageButton);
            }
        });
    }

    public void setImageResource(int resourceId)
    {
        // -1 means no image resource
        if (resourceId != -1)
            imageButton.setImageResource(resourceId);
    }

    /**
     * Glide loads the URL asynchronously and scales it to fit, centered, in the button.
     */
    public void setImageResource(String url)
    {
        GlideApp.with(getContext())
                .load(url)
                .fitCenter()
                .into(imageButton);
    }

    public void setLabel(String labelText)
    {
        label.setText(labelText);
    }
}
