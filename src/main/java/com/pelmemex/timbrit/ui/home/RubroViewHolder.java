/*
 * Holds one category row, showing the category's name and loading its icon from the icon's URL.
 */
package com.pelmemex.timbrit.ui.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Category;
import com.pelmemex.timbrit.services.GlideApp;

public class RubroViewHolder extends RecyclerView.ViewHolder {
    private TextView nameTextView;
    private ImageView iconImageView;
    private Category category;

    public Category getCategory() {
        return category;
    }

    /**
     * Keeps the category for getCategory and binds the row. Glide loads the icon from its URL
     * asynchronously and scales it with fitCenter to fit inside the image view.
     */
    public void setCategory(Category category) {
        this.category = category;
        this.nameTextView.setText(category.getName());
        GlideApp
                .with(itemView.getContext())
                .load(category.getIcon().getsUrl())
                .fitCenter()
                .into(iconImageView);
    }

    public RubroViewHolder(View view) {
        super(view);
        nameTextView = (TextView) view.findViewById(R.id.list_item_rubro_name);
        iconImageView = (ImageView) view.findViewById(R.id.list_item_rubro_icon);
    }
}
