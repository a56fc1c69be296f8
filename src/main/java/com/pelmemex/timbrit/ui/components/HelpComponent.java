package com.pelmemex.timbrit.ui.components;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

/**
 * A help note of a form: a text view whose text, background and padding come from the layout.
 * The form only shows and hides it.
 */
public class HelpComponent extends AppCompatTextView {

    public HelpComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
