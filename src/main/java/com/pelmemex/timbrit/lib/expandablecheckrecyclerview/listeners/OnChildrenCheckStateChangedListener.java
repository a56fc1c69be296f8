package com.pelmemex.timbrit.lib.expandablecheckrecyclerview.listeners;

/**
 * Listener called to update the check state of a group's children
 */
public interface OnChildrenCheckStateChangedListener {
    /**
     * Asks for the checked state to be refreshed at a flat position and child index.
     */
    void updateChildrenCheckState(int flatPos, int childIndex);
}
