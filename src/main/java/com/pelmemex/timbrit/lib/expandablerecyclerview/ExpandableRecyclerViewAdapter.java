package com.pelmemex.timbrit.lib.expandablerecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.pelmemex.timbrit.lib.expandablerecyclerview.listeners.ExpandCollapseListener;
import com.pelmemex.timbrit.lib.expandablerecyclerview.listeners.OnGroupClickListener;
import com.pelmemex.timbrit.lib.expandablerecyclerview.models.ExpandableGroup;
import com.pelmemex.timbrit.lib.expandablerecyclerview.viewholders.ChildViewHolder;
import com.pelmemex.timbrit.lib.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Shows a list of groups as one flat list: each group is one row, followed by one row per item
 * while the group is expanded. A flat position counts group and child rows together.
 *
 * Which groups show their children is always asked through isGroupExpanded, so a subclass that
 * overrides it decides what is shown. expand and collapse keep the adapter's own record, which the
 * default isGroupExpanded reads, and report the child rows that appear or disappear through
 * onGroupExpanded and onGroupCollapsed. Those two receive (positionStart, itemCount): the flat
 * position of the group's first child and the number of its children.
 */
public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ExpandCollapseListener, OnGroupClickListener {

    private static final int VIEW_TYPE_GROUP = 1;
    private static final int VIEW_TYPE_CHILD = 2;

    private List<? extends ExpandableGroup> groups;
    private Set<ExpandableGroup> expandedGroups = new HashSet<>();

    /**
     * Every group starts collapsed. The list is kept as given.
     */
    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    /**
     * childIndex is the item's index within group.getItems().
     */
    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    /**
     * Group holders get the adapter as their click listener, so a click on a group row calls
     * onGroupClick.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_GROUP) {
            GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.setOnGroupClickListener(this);
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ExpandableGroup group = getGroupAt(position);
        int childIndex = getChildIndexAt(position);
        if (childIndex < 0) {
            onBindGroupViewHolder((GVH) holder, position, group);
        } else {
            onBindChildViewHolder((CVH) holder, position, group, childIndex);
        }
    }

    @Override
    public int getItemViewType(int position) {
        return getChildIndexAt(position) < 0 ? VIEW_TYPE_GROUP : VIEW_TYPE_CHILD;
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (ExpandableGroup group : groups) {
            count++;
            if (isGroupExpanded(group)) {
                count += group.getItems().size();
            }
        }
        return count;
    }

    /**
     * By default a group is expanded when expand was the last of expand and collapse called for
     * it.
     */
    public boolean isGroupExpanded(ExpandableGroup group) {
        return expandedGroups.contains(group);
    }

    /**
     * Records the group as expanded and reports its child rows as inserted. A group already
     * recorded as expanded is left alone.
     */
    public void expand(ExpandableGroup group) {
        if (expandedGroups.add(group)) {
            onGroupExpanded(getFlatPosition(group) + 1, group.getItems().size());
        }
    }

    /**
     * Records the group as collapsed and reports its child rows as removed. A group not recorded
     * as expanded is left alone.
     */
    public void collapse(ExpandableGroup group) {
        if (expandedGroups.remove(group)) {
            onGroupCollapsed(getFlatPosition(group) + 1, group.getItems().size());
        }
    }

    /**
     * Toggles the group at flatPos, as isGroupExpanded sees it. Returns true when the group was
     * expanded by this click.
     */
    @Override
    public boolean onGroupClick(int flatPos) {
        ExpandableGroup group = getGroupAt(flatPos);
        if (isGroupExpanded(group)) {
            collapse(group);
            return false;
        }
        expand(group);
        return true;
    }

    /**
     * itemCount child rows were inserted at positionStart.
     */
    @Override
    public void onGroupExpanded(int positionStart, int itemCount) {
        notifyItemRangeInserted(positionStart, itemCount);
    }

    /**
     * itemCount child rows were removed at positionStart.
     */
    @Override
    public void onGroupCollapsed(int positionStart, int itemCount) {
        notifyItemRangeRemoved(positionStart, itemCount);
    }

    /**
     * The group whose row, or one of whose child rows, is at flatPos.
     */
    protected ExpandableGroup getGroupAt(int flatPos) {
        int position = 0;
        for (ExpandableGroup group : groups) {
            int rows = 1 + (isGroupExpanded(group) ? group.getItems().size() : 0);
            if (flatPos < position + rows) {
                return group;
            }
            position += rows;
        }
        return null;
    }

    /**
     * The index within its group of the child row at flatPos, or -1 when flatPos is a group row.
     */
    protected int getChildIndexAt(int flatPos) {
        int position = 0;
        for (ExpandableGroup group : groups) {
            int rows = 1 + (isGroupExpanded(group) ? group.getItems().size() : 0);
            if (flatPos < position + rows) {
                return flatPos - position - 1;
            }
            position += rows;
        }
        return -1;
    }

    /**
     * The flat position of the group's own row.
     */
    private int getFlatPosition(ExpandableGroup group) {
        int position = 0;
        for (ExpandableGroup current : groups) {
            if (current == group) {
                break;
            }
            position += 1 + (isGroupExpanded(current) ? current.getItems().size() : 0);
        }
        return position;
    }
}
