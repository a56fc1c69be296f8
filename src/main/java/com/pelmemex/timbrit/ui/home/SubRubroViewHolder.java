/*
 * Holds a subcategory search row with two labels, one for the subcategory and one for its
 * category.
 */
package com.pelmemex.timbrit.ui.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Subcategory;

public class SubRubroViewHolder extends RecyclerView.ViewHolder {
    private TextView rubroText;
    private TextView subRubroText;

    public SubRubroViewHolder(View itemView) {
        super(itemView);

        rubroText = (TextView) itemView.findViewById(R.id.list_item_rubro_name);
        subRubroText = (TextView) itemView.findViewById(R.id.list_item_subrubro_name);
    }

    /**
     * Writes the parent category's name, read through getCategory, into the category label, and
     * the subcategory's own name into the second label.
     */
    public void setSubcategory(Subcategory subcategory) {
        rubroText.setText(subcategory.getCategory().getName());
        subRubroText.setText(subcategory.getName());
    }
}
