package com.pelmemex.timbrit.lib.expandablecheckrecyclerview.listeners;

import android.view.View;

/**
 * Listener called when the checked state of a child item changes
 */
public interface OnChildCheckChangedListener {
    /**
     * Receives the child's view, its new checked state and its flat position.
     */
    void onChildCheckChanged(View view, boolean isChecked, int flatPos);
}
