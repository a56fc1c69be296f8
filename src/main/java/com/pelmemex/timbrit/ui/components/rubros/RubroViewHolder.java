/*
 * Group row holding a category's name, icon and selection switch. The views are looked up once in
 * the constructor and filled by setCategory, while the adapter attaches its own listener to the
 * exposed switch.
 */
package com.pelmemex.timbrit.ui.components.rubros;

import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.lib.expandablerecyclerview.viewholders.GroupViewHolder;
import com.pelmemex.timbrit.models.Category;
import com.pelmemex.timbrit.services.GlideApp;

public class RubroViewHolder extends GroupViewHolder {

    private Category category;
    private TextView nameTextView;
    private ImageView iconImageView;
    private Switch selectorSwitch;

    public Switch getSelectorSwitch() {
        return selectorSwitch;
    }

    public void setSelectorSwitch(Switch selectorSwitch) {
        this.selectorSwitch = selectorSwitch;
    }

    public Category getCategory() {
        return category;
    }

    /**
     * Stores the category, shows its name, and loads the icon from its URL with Glide, scaled with
     * fitCenter into the image view.
     */
    public void setCategory(Category category) {
        this.category = category;
        this.nameTextView.setText(category.getName());
        GlideApp.with(itemView.getContext())
                .load(category.getIcon().getsUrl())
                .fitCenter()
                .into(iconImageView);
    }

    public RubroViewHolder(View itemView) {
        super(itemView);
        nameTextView = (TextView) itemView.findViewById(R.id.list_item_rubro_name);
        iconImageView = (ImageView) itemView.findViewById(R.id.list_item_rubro_icon);
        selectorSwitch = (Switch) itemView.findViewById(R.id.list_item_rubro_switch);
    }
}
