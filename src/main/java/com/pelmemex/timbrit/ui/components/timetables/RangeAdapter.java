/*
 * Shows an editable list of time ranges, one RangeViewHolder row each, over the list it is given
 * rather than a copy, so adding or removing rows changes the caller's data directly. The last
 * row's button appends an empty range and every other row's button removes its own range; both
 * then rebind all rows.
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

public class RangeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    Context mContext;
    List<Timetable.Range> rangeList;

    public RangeAdapter(Context context, List<Timetable.Range> ranges) {
        this.mContext = context;
        this.rangeList = ranges;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layoutView = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_timetable_range, parent, false);

        return new RangeViewHolder(layoutView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        final RangeViewHolder vh = (RangeViewHolder) holder;
        final Timetable.Range item = rangeList.get(position);
        // With three ranges, rows 0 and 1 get "-" and row 2 gets "+"; an empty list has no rows
        // and so no button.
        final boolean isLast = position == rangeList.size() - 1;

        vh.setRange(item);
        vh.getActionButton().setText(isLast ? "+" : "-");

        vh.getActionButton().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(isLast) {
                    rangeList.add(new Timetable.Range());
                    // Rebinding all rows moves the "+" to the new last row and refreshes the
                    // position each row's listener holds.
                    notifyDataSetChanged();
                } else {
                    rangeList.remove(position);
                    notifyDataSetChanged();
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return this.rangeList.size();
    }


}
