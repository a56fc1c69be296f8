/*
 * Shows timetables in a RecyclerView, one list_item_timetable row per entry, each bound through
 * TimetableViewHolder.setTimetable. The item count and the binding both read the same held list.
 * Adding or removing entries therefore needs a notify call before the rows show the change.
 */
package com.pelmemex.timbrit.ui.components.timetables;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Timetable;

import java.util.List;

/**
 * One row per timetable of a list shared with the caller. The rows edit the timetables in place,
 * so getTimetables returns the edited list.
 */
public class TimetableAdapter extends RecyclerView.Adapter<TimetableViewHolder> {

    Context mContext;
    List<Timetable> timetables;

    public TimetableAdapter(Context context, List<Timetable> timetables) {
        this.mContext = context;
        this.timetables = timetables;
    }

    public List<Timetable> getTimetables() {
        return timetables;
    }

    @Override
    public TimetableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false so RecyclerView attaches the row itself, while the parent still
        // supplies the layout params.
        View layoutView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_timetable, parent, false);

        return new TimetableViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(TimetableViewHolder holder, int position) {
        holder.setTimetable(timetables.get(position));
    }

    @Override
    public int getItemCount() {
        return timetables.size();
    }
}
