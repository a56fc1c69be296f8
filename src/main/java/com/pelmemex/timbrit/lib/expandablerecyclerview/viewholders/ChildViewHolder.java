/*
 * Base RecyclerView holder for child rows, handing the item view straight to ViewHolder.
 */
package com.pelmemex.timbrit.lib.expandablerecyclerview.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ChildViewHolder extends RecyclerView.ViewHolder {
    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
