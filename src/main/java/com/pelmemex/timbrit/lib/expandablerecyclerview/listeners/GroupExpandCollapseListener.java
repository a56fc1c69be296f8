/*
 * Callback that receives the ExpandableGroup object each time a group collapses or expands.
 */
package com.pelmemex.timbrit.lib.expandablerecyclerview.listeners;

import com.pelmemex.timbrit.lib.expandablerecyclerview.models.ExpandableGroup;

public interface GroupExpandCollapseListener {
    void onGroupCollapsed(ExpandableGroup group);
    void onGroupExpanded(ExpandableGroup group);
}
