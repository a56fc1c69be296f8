package com.pelmemex.timbrit.lib.expandablecheckrecyclerview.viewholders;

import android.view.View;
import android.widget.Checkable;

import com.pelmemex.timbrit.lib.expandablecheckrecyclerview.listeners.OnChildCheckChangedListener;
import com.pelmemex.timbrit.lib.expandablerecyclerview.viewholders.ChildViewHolder;

/**
 * Base holder for checkable child rows. A click on the row toggles getCheckable(), then reports
 * the new state with the row's current adapter position as flatPos: first to the group listener,
 * which the adapter sets so the group remembers the state, then to the listener set with
 * setOnChildCheckedListener.
 */
public abstract class CheckableChildViewHolder extends ChildViewHolder {

    private OnChildCheckChangedListener groupListener;
    private OnChildCheckChangedListener listener;

    public CheckableChildViewHolder(View itemView) {
        super(itemView);
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Checkable checkable = getCheckable();
                checkable.toggle();
                boolean checked = checkable.isChecked();
                int flatPos = getAdapterPosition();
                if (groupListener != null) {
                    groupListener.onChildCheckChanged(v, checked, flatPos);
                }
                if (listener != null) {
                    listener.onChildCheckChanged(v, checked, flatPos);
                }
            }
        });
    }

    /**
     * The view that shows the checked state.
     */
    public abstract Checkable getCheckable();

    /**
     * Shows the given state without calling either listener. The adapter calls it on every bind.
     */
    public void setChecked(boolean checked) {
        getCheckable().setChecked(checked);
    }

    public void setOnChildCheckedListener(OnChildCheckChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Set by the adapter when it creates the holder; kept apart from setOnChildCheckedListener so
     * the app's listener does not replace it.
     */
    public void setOnGroupCheckListener(OnChildCheckChangedListener groupListener) {
        this.groupListener = groupListener;
    }
}
