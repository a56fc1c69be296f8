/*
 * Holds the text view of a section separator row. setTitle writes the heading shown above the
 * subcategories or the categories.
 */
package com.pelmemex.timbrit.ui.home;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.pelmemex.timbrit.R;

public class SeparatorViewHolder extends RecyclerView.ViewHolder {
    private TextView titleText;

    public SeparatorViewHolder(View itemView) {
        super(itemView);
        titleText = (TextView) itemView.findViewById(R.id.item_separator);
    }

    public void setTitle(String title) {
        this.titleText.setText(title);
    }
}
