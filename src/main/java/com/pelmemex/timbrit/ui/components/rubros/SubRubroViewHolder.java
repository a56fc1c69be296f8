/*
 * Child row for one subcategory, backed by a single CheckedTextView that serves both as the label
 * set by setName and as the checkable view returned to the base class.
 */
package com.pelmemex.timbrit.ui.components.rubros;

import android.view.View;
import android.widget.CheckedTextView;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.lib.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;

public class SubRubroViewHolder extends CheckableChildViewHolder {

    private CheckedTextView childCheckedTextView;

    public SubRubroViewHolder(View itemView) {
        super(itemView);
        childCheckedTextView = (CheckedTextView) itemView.findViewById(R.id.list_item_multicheck_subrubro);
    }

    @Override
    public CheckedTextView getCheckable() {
        return childCheckedTextView;
    }

    public void setName(String itemName) {
        childCheckedTextView.setText(itemName);
    }
}
