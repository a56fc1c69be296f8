package com.pelmemex.timbrit.lib.expandablecheckrecyclerview;

import android.view.View;
import android.view.ViewGroup;

import com.pelmemex.timbrit.lib.expandablecheckrecyclerview.listeners.OnChildCheckChangedListener;
import com.pelmemex.timbrit.lib.expandablecheckrecyclerview.models.CheckedExpandableGroup;
import com.pelmemex.timbrit.lib.expandablecheckrecyclerview.viewholders.CheckableChildViewHolder;
import com.pelmemex.timbrit.lib.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.pelmemex.timbrit.lib.expandablerecyclerview.models.ExpandableGroup;
import com.pelmemex.timbrit.lib.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

/**
 * Expandable adapter whose child rows are checkable. Each group remembers which of its children
 * are checked: a bound child row shows the state stored in its group, and a click on a child row
 * stores the new state in the group before the holder's own listener hears of it.
 */
public abstract class CheckableChildRecyclerViewAdapter<GVH extends GroupViewHolder, CCVH extends CheckableChildViewHolder>
        extends ExpandableRecyclerViewAdapter<GVH, CCVH> implements OnChildCheckChangedListener {

    public CheckableChildRecyclerViewAdapter(List<? extends CheckedExpandableGroup> groups) {
        super(groups);
    }

    public abstract CCVH onCreateCheckChildViewHolder(ViewGroup parent, int viewType);

    /**
     * Called after the holder already shows the child's checked state.
     */
    public abstract void onBindCheckChildViewHolder(CCVH holder, int flatPosition, CheckedExpandableGroup group, int childIndex);

    @Override
    public CCVH onCreateChildViewHolder(ViewGroup parent, int viewType) {
        CCVH holder = onCreateCheckChildViewHolder(parent, viewType);
        holder.setOnGroupCheckListener(this);
        return holder;
    }

    @Override
    public void onBindChildViewHolder(CCVH holder, int flatPosition, ExpandableGroup group, int childIndex) {
        CheckedExpandableGroup checkedGroup = (CheckedExpandableGroup) group;
        holder.setChecked(checkedGroup.isChildChecked(childIndex));
        onBindCheckChildViewHolder(holder, flatPosition, checkedGroup, childIndex);
    }

    /**
     * A child row was toggled: stores the new state in its group.
     */
    @Override
    public void onChildCheckChanged(View view, boolean isChecked, int flatPos) {
        CheckedExpandableGroup group = (CheckedExpandableGroup) getGroupAt(flatPos);
        int childIndex = getChildIndexAt(flatPos);
        if (isChecked) {
            group.checkChild(childIndex);
        } else {
            group.unCheckChild(childIndex);
        }
    }
}
