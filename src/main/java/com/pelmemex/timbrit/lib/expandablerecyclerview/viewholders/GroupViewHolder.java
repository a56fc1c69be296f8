package com.pelmemex.timbrit.lib.expandablerecyclerview.viewholders;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelmemex.timbrit.lib.expandablerecyclerview.listeners.OnGroupClickListener;

/**
 * Base holder for group rows. A click on the row is passed to the OnGroupClickListener with the
 * row's current adapter position. The adapter sets itself as the listener when it creates the
 * holder, so a click toggles the group unless another listener is set.
 */
public class GroupViewHolder extends RecyclerView.ViewHolder {

    private OnGroupClickListener listener;

    public GroupViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onGroupClick(getAdapterPosition());
                }
            }
        });
    }

    public void setOnGroupClickListener(OnGroupClickListener listener) {
        this.listener = listener;
    }
}
