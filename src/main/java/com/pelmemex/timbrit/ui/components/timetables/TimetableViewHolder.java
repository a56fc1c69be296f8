/*
 * Binds one day's timetable row: a day label, morning, afternoon and range toggles, and a nested
 * list of time ranges. The toggles write straight into the bound Timetable and keep range mode
 * exclusive. Checking range unchecks morning and afternoon, and checking either of those unchecks
 * range, whose listener then clears the ranges. The nested RangeAdapter works on the timetable's
 * own range list, so range edits also land in the model.
 */
package com.pelmemex.timbrit.ui.components.timetables;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.models.Timetable;

public class TimetableViewHolder extends RecyclerView.ViewHolder {

    TextView dayTextView;
    ToggleButton morningToggle;
    ToggleButton afternnonToggle;
    ToggleButton rangeToggle;
    RecyclerView rangeRecyclerView;
    RangeAdapter rangeAdapter;

    Timetable timetable;

    public Timetable getTimetable() {
        return timetable;
    }

    public void setTimetable(Timetable timetable) {

        // Assigned before the toggles are set, because each setChecked that changes a toggle's
        // state runs its listener, which writes to this timetable and can change the other
        // toggles.
        this.timetable = timetable;

        // getDay must be a valid index into Timetable.days.
        this.dayTextView.setText(Timetable.days[timetable.getDay()]);

        this.morningToggle.setChecked(timetable.getMorning());
        this.afternnonToggle.setChecked(timetable.getAfternoon());
        this.rangeToggle.setChecked(timetable.getRange());

        // A fresh layout manager and adapter are made on every bind, replacing the ones from any
        // earlier timetable this holder showed.
        LinearLayoutManager layoutManager = new LinearLayoutManager(itemView.getContext());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rangeRecyclerView.setLayoutManager(layoutManager);

        rangeAdapter = new RangeAdapter(itemView.getContext(), timetable.getRanges());
        rangeRecyclerView.setAdapter(rangeAdapter);
    }

    public TimetableViewHolder(View itemView) {
        super(itemView);

        dayTextView = (TextView) itemView.findViewById(R.id.timetable_day);
        morningToggle = (ToggleButton) itemView.findViewById(R.id.timetable_toggle_morning);
        afternnonToggle = (ToggleButton) itemView.findViewById(R.id.timetable_toggle_afternnon);
        rangeToggle = (ToggleButton) itemView.findViewById(R.id.timetable_toggle_range);
        rangeRecyclerView = (RecyclerView)itemView.findViewById(R.id.timetable_ranges_recycler_view);

        morningToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Skips the write when a change arrives before any timetable is bound.
                if(timetable != null) {
                    timetable.setMorning(isChecked);
                    // Morning and afternoon may both be on; only range is switched off.
                    if(isChecked) {
                        rangeToggle.setChecked(false);
                    }
                }
            }
        });

        afternnonToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(timetable != null) {
                    timetable.setAfternoon(isChecked);
                    if(isChecked) {
                        rangeToggle.setChecked(false);
                    }
                }
            }
        });

        rangeToggle.setOnCheckedChangeListener(new ToggleButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(timetable != null) {
                    timetable.setRange(isChecked);
                    if(isChecked) {
                        morningToggle.setChecked(false);
                        afternnonToggle.setChecked(false);

                        // Range mode always starts with at least one range, so a "+" row exists. On
                        // the first bind the adapter made after the toggles shows it.
                        if(timetable.getRanges().size() <= 0) {
                            timetable.getRanges().add(new Timetable.Range());
                            if(rangeAdapter != null)
                                rangeAdapter.notifyDataSetChanged();
                        }

                    } else {
                        // Leaving range mode drops every range, so turning it back on starts again
                        // from one empty range.
                        timetable.getRanges().clear();
                        rangeAdapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

}
