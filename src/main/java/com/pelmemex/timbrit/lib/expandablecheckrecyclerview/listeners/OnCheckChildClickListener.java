package com.pelmemex.timbrit.lib.expandablecheckrecyclerview.listeners;

import android.view.View;

import com.pelmemex.timbrit.lib.expandablecheckrecyclerview.models.CheckedExpandableGroup;

/**
 * RecyclerView's child item expandable checked click listener, will be called when user clicks an expandable child item
 * in parent
 */
public interface OnCheckChildClickListener {
    /**
     * Called when a child item of expandable group is clicked
     *
     * @param v          clicked child item view
     * @param checked    state of expandable child checkbox
     * @param group      the group containing the clicked child
     * @param childIndex index of the clicked child within the group
     */
    void onCheckChildCLick(View v, boolean checked, CheckedExpandableGroup group, int childIndex);
}
