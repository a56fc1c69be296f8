package com.pelmemex.timbrit.lib.expandablerecyclerview.listeners;

/**
 * Each toggle reports both the flat position and the group index.
 */
public interface ExpandCollapseListener {
    void onGroupCollapsed(int flatPos, int groupIndex);
    void onGroupExpanded(int flatPos, int groupIndex);
}
