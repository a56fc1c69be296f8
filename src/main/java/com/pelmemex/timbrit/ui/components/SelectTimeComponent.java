/*
 * Shows a time of day in a form row and lets the user pick a new one from a 24-hour dialog. A tap
 * calls showTimePicker, which hands the current date and a listener to a TimePickerFragment; the
 * fragment opens a TimePickerDialog seeded from that date's hour and minute or from now. When a
 * time is picked, the listener builds a Date for today at that time, setDate stores it and
 * rebuilds the label through Helpers.timeDate, and then timeCallback receives both. The fragment
 * is shown under the tag "timePicker" only from an AppCompatActivity, and onAttachedToWindow looks
 * up that tag to reopen a picker that has lost its listener.
 */
package com.pelmemex.timbrit.ui.components;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;

import java.util.Calendar;
import java.util.Date;

public class SelectTimeComponent extends SelectOptionComponent {
    private Date date;

    public SelectTimeComponent(@NonNull Context context) {
        super(context);
    }

    public SelectTimeComponent(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectTimeComponent(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initializeViews(Context context) {
        super.initializeViews(context);
        // Attached here because every superclass constructor calls initializeViews, so each
        // constructor path gets tap handling.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTimePicker();
            }
        });
    }

    /**
     * Told after each pick, once setDate has updated the label; while it is null, picks only
     * update the row.
     */
    SelectTimeCallback timeCallback;


    interface SelectTimeCallback {
        /**
         * Receives the picked time as a full Date along with the label already formatted from it.
         */
        void onDate(Date date, String textLabel);
    }



    /**
     * The seed date and the listener are kept only in fields, not in the fragment's arguments, so
     * a fragment that the framework rebuilds from its no-argument constructor has neither.
     */
    public static class TimePickerFragment extends android.support.v4.app.DialogFragment {


        private TimePickerDialog.OnTimeSetListener listener;
        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        Date date;

        public static TimePickerFragment newInstance(Date date, TimePickerDialog.OnTimeSetListener listener) {
            TimePickerFragment fragment = new TimePickerFragment();
            fragment.setListener(listener);
            fragment.setDate(date);
            return fragment;
        }


        public void setListener(TimePickerDialog.OnTimeSetListener listener) {
            this.listener = listener;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current time as the default time in the picker
            final Calendar calendar = Calendar.getInstance();
            // Date.getHours returns 0 to 23, like HOUR_OF_DAY, which matches the 24-hour mode set
            // by the final true argument.
            int hour = date != null ? date.getHours() : calendar.get(Calendar.HOUR_OF_DAY);
            int minute = date != null ? date.getMinutes() : calendar.get(Calendar.MINUTE);

            // Create a new instance of TimePickerDialog and return it
            return new TimePickerDialog(getActivity(), R.style.AppDialog, listener, hour, minute, true);
        }
    }

    public void showTimePicker() {
        final SelectTimeComponent component = this;
        // The current date is passed so the dialog reopens on the time already shown in the row.
        TimePickerFragment newFragment = TimePickerFragment.newInstance(this.date, new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                // Do something with the time chosen by the user
                Calendar calendar = Calendar.getInstance();
                calendar.set(Calendar.SECOND, 0);
                // Milliseconds are zeroed as well, so two picks of the same time on the same day
                // give equal Date values.
                calendar.set(Calendar.MILLISECOND, 0);

                // The hours and minutes are replaced and the seconds cleared; the day comes from
                // now: picking 14:30 at 09:12:45 gives today at 14:30:00.
                Date date = calendar.getTime();
                // setHours works in the default time zone, the same one Calendar.getInstance used,
                // so the day from the calendar is kept.
                date.setHours(hourOfDay);
                date.setMinutes(minute);
                // Stored before the callback runs, so getTextLabel already returns the label
                // formatted from the new time.
                component.setDate(date);
                if (component.timeCallback != null) {
                    component.timeCallback.onDate(date, getTextLabel());
                }
            }
        });
        // The picker needs the support fragment manager, so nothing opens from any other kind of
        // context.
        if(getContext() instanceof AppCompatActivity)
            newFragment.show(((AppCompatActivity)getContext()).getSupportFragmentManager(), "timePicker");

    }



    public SelectTimeCallback getTimeCallback() {
        return timeCallback;
    }

    public void setTimeCallback(SelectTimeCallback timeCallback) {
        this.timeCallback = timeCallback;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A picker left open when the activity was recreated comes back without its listener, so
        // it is closed and opened again for this row.
        Fragment picker = getContext() instanceof AppCompatActivity ? ((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentByTag("timePicker") : null;
        // A picker that still has its listener was opened during this activity's life and is left
        // open.
        if (picker instanceof TimePickerFragment && ((TimePickerFragment) picker).listener == null) {
            ((TimePickerFragment) picker).dismiss();
            showTimePicker();
        }
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        // The label is rebuilt from the date on every set, so the text always follows the stored
        // value.
        this.setTextLabel(Helpers.timeDate(date));
    }
}
