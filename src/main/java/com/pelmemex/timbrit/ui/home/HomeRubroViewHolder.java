/*
 * Holds one circular category button of the home grid, made of an image button and a label. The
 * constructor loads a transparent drawable as a placeholder, and setButtonData later fills the
 * name and icon for a category.
 */
package com.pelmemex.timbrit.ui.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Category;
import com.pelmemex.timbrit.services.GlideApp;

public class HomeRubroViewHolder extends RecyclerView.ViewHolder {

    TextView label;
    ImageButton imageButton;
    /**
     * Last value given to setButtonData, stored even when null.
     */
    Category category;
    boolean isVisible = false;

    public HomeRubroViewHolder(final View view) {
        super(view);
        imageButton = (ImageButton)view.findViewById(R.id.circlar_button_image_button);
        label = (TextView)view.findViewById(R.id.circlar_button_text_view);
        // Each button starts with a transparent image, so nothing shows before an icon loads.
        GlideApp.with(view.getContext())
                .load(R.drawable.transparent)
                .fitCenter()
                .dontAnimate()
                .into(imageButton);
    }

    /**
     * The views are filled in a later UI-thread pass. A null category, used for the first slot,
     * leaves the label and image untouched. A category without an icon URL shows no image.
     */
    public void setButtonData(final Category category) {
        this.category = category;

        this.itemView.post(new Runnable()  {
            @Override
            public void run() {
                if (category != null) {
                    label.setText(category.getName());
                    // Clearing first cancels any earlier load, so a recycled button neither keeps
                    // nor later receives the previous category's icon.
                    GlideApp.with(itemView.getContext()).clear(imageButton);
                    if (category.getIcon() != null) {
                        if (category.getIcon().getsUrl() != null) {
                            GlideApp.with(itemView.getContext())
                                    .load(category.getIcon().getsUrl())
                                    .fitCenter()
                                    .dontAnimate()
                                    .into(imageButton);
                        }
                    }
                }
            }
        });
    }
}
