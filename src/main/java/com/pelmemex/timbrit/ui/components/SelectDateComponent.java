/*
 * Shows a date in a form row and lets the user pick a new one from a dialog. A tap calls
 * showDatePicker, which hands the current date and a listener to a DatePickerFragment; the
 * fragment opens a DatePickerDialog seeded from that date or from today. When a date is picked,
 * the listener builds a Date, setDate stores it and rebuilds the label through Helpers.sortDate,
 * and then dateCallback receives the date and that label. The fragment is shown under the tag
 * "datePicker" only from an AppCompatActivity, and onAttachedToWindow looks up that tag to reopen
 * a picker that has lost its listener.
 */
package com.pelmemex.timbrit.ui.components;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.DatePicker;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;

import java.util.Calendar;
import java.util.Date;

public class SelectDateComponent extends SelectOptionComponent {
    private Date date;

    public SelectDateComponent(@NonNull Context context) {
        super(context);
    }

    public SelectDateComponent(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public SelectDateComponent(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void initializeViews(Context context) {
        super.initializeViews(context);
        // The listener is attached here because every superclass constructor calls
        // initializeViews, so each constructor path gets tap handling.
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }


    /**
     * Told after each pick, once setDate has updated the label; while it is null, picks only
     * update the row.
     */
    SelectDateCallback dateCallback;




    public SelectDateCallback getDateCallback() {
        return dateCallback;
    }

    public void setDateCallback(SelectDateCallback dateCallback) {
        this.dateCallback = dateCallback;
    }


    /**
     * Receives the picked date and the label that setDate has already formatted from it.
     */
    interface SelectDateCallback {
        void onDate(Date date, String textLabel);
    }


    /**
     * The seed date and the listener are kept only in fields, not in the fragment's arguments, so
     * a fragment that the framework rebuilds from its no-argument constructor has neither.
     */
    public static class DatePickerFragment extends android.support.v4.app.DialogFragment {


        private DatePickerDialog.OnDateSetListener listener;
        public Date getDate() {
            return date;
        }

        public void setDate(Date date) {
            this.date = date;
        }

        Date date;

        public static DatePickerFragment newInstance(Date date, DatePickerDialog.OnDateSetListener listener) {
            DatePickerFragment fragment = new DatePickerFragment();
            fragment.setListener(listener);
            fragment.setDate(date);
            return fragment;
        }


        public void setListener(DatePickerDialog.OnDateSetListener listener) {
            this.listener = listener;
        }

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar calendar = Calendar.getInstance();
            // Date.getYear() counts from 1900
            int year = date != null ? date.getYear() + 1900 : calendar.get(Calendar.YEAR);
            // Date.getMonth is zero-based, like Calendar.MONTH and DatePickerDialog, so no shift
            // is needed: March passes through as 2.
            int month = date != null ? date.getMonth() : calendar.get(Calendar.MONTH);
            // Date.getDate returns the day of the month, the value the dialog expects.
            int day = date != null ? date.getDate() : calendar.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            return new DatePickerDialog(getActivity(), R.style.AppDialog, listener, year, month, day);
        }
    }

    public void showDatePicker() {
        // Keeps a reference to this row so the anonymous listener can update it and reach its
        // callback.
        final SelectDateComponent component = this;
        DatePickerFragment newFragment = DatePickerFragment.newInstance(this.date, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                // Do something with the date chosen by the user
                Calendar calendar = Calendar.getInstance();
                // Only year, month and day are replaced, so the time of day at the moment of
                // picking is kept: picking 5 March at 09:12 gives 5 March 09:12.
                calendar.set(year, month, day);
                Date date = calendar.getTime();
                // The date is stored before the callback runs, so getTextLabel already returns the
                // label formatted from the new date.
                component.setDate(date);
                if (component.dateCallback != null) {
                    component.dateCallback.onDate(date, getTextLabel());
                }
            }
        });
        // The picker needs the support fragment manager, so nothing opens from any other kind of
        // context.
        if(getContext() instanceof AppCompatActivity)
        newFragment.show(((AppCompatActivity) getContext()).getSupportFragmentManager(), "datePicker");

    }


    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // A picker left open when the activity was recreated comes back without its listener, so
        // it is closed and opened again for this row.
        Fragment picker = getContext() instanceof AppCompatActivity ? ((AppCompatActivity) getContext()).getSupportFragmentManager().findFragmentByTag("datePicker") : null;
        // A picker that still has its listener was opened during this activity's life and is left
        // open.
        if (picker instanceof DatePickerFragment && ((DatePickerFragment) picker).listener == null) {
            ((DatePickerFragment) picker).dismiss();
            showDatePicker();
        }
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
        // The label is rebuilt from the date on every set, so the text always follows the stored
        // value.
        this.setTextLabel(Helpers.sortDate(date, false));
    }
}
