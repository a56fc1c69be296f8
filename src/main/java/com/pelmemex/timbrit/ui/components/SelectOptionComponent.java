/*
 * Base form row: it inflates a layout holding an icon, a chevron and a label into itself, and
 * mirrors the textLabel and iconImage fields onto those views. Every constructor calls
 * initializeViews first; the ones that take XML attributes then call initializeAttrs, which reads
 * the textLabel and textImage styleable values. Subclasses override initializeViews to add tap
 * handling, and that override runs inside the superclass constructor, before the subclass's field
 * initializers.
 */
package com.pelmemex.timbrit.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmemex.timbrit.R;

public class SelectOptionComponent extends FrameLayout {

    private ImageView mIcon;
    private ImageView mChevron;
    private TextView mLabel;

    public String getTextLabel() {
        return textLabel;
    }

    public void setTextLabel(String textLabel) {
        // The field is kept even while no label view exists, so getTextLabel still returns it; the
        // null check guards calls made before initializeViews has found the view.
        this.textLabel = textLabel;
        if(this.mLabel!=null)
            this.mLabel.setText(this.textLabel);
    }

    private String textLabel;

    public int getIconImage() {
        return iconImage;
    }

    public void setIconImage(int iconImage) {
        this.iconImage = iconImage;
        if(this.mIcon!=null)
            this.mIcon.setImageResource(this.iconImage);
    }

    private int iconImage;
    public SelectOptionComponent(@NonNull Context context) {
        super(context);
        // This constructor reads no attributes, so the label and icon stay unset until their
        // setters are called.
        initializeViews(context);
    }

    public SelectOptionComponent(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initializeViews(context);
        initializeAttrs(context, attrs);
    }


    public SelectOptionComponent(@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initializeViews(context);
        initializeAttrs(context, attrs);
    }

    protected void initializeAttrs(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SelectOptionComponent);
        this.setTextLabel(a.getString(R.styleable.SelectOptionComponent_textLabel));
        // When textImage is absent the icon falls back to ico_geo; when textLabel is absent
        // getString returns null and the label is cleared.
        this.setIconImage(a.getResourceId(R.styleable.SelectOptionComponent_textImage, R.drawable.ico_geo));
        // Release the TypedArray so that it can be reused.
        a.recycle();
    }

    protected void initializeViews(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as the root attaches the layout's children to this FrameLayout,
        // which is why the findViewById calls below find them.
        inflater.inflate(R.layout.component_select_option, this);

        mIcon = (ImageView)findViewById(R.id.component_select_option_icon);
        mChevron = (ImageView)findViewById(R.id.component_select_option_chevron);
        mLabel = (TextView)findViewById(R.id.component_select_option_label);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();


    }
}
