package com.pelmemex.timbrit.lib.expandablerecyclerview.listeners;

/**
 * Each toggle reports the flat position of the group's first child row and the number of its
 * children.
 */
public interface ExpandCollapseListener {
    void onGroupCollapsed(int positionStart, int itemCount);
    void onGroupExpanded(int positionStart, int itemCount);
}
