/*
 * Binds one time range row: two text fields that open a time picker instead of the keyboard, plus
 * the action button that the adapter labels and wires. Touching a field forwards the touch with
 * soft input switched off. It then shows a picker seeded from the range's stored date or the
 * current time. The chosen time is written to the field and to both the date and the formatted
 * hour string of the range. A single touch flag shared by both fields drops further touches until
 * Helpers.setTimeout clears it, so one gesture opens one picker.
 */
package com.pelmemex.timbrit.ui.components.timetables;

import android.annotation.SuppressLint;
import android.app.TimePickerDialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TimePicker;

import com.pelmemex.timbrit.R;
import com.pelmemex.timbrit.helpers.Helpers;
import com.pelmemex.timbrit.models.Timetable;
import com.pelmemex.timbrit.ui.components.SelectTimeComponent;

import java.util.Calendar;
import java.util.Date;

@SuppressLint("ClickableViewAccessibility")
public class RangeViewHolder extends RecyclerView.ViewHolder {

    EditText startRange;
    EditText endRange;
    Button actionButton;
    Timetable.Range range;
    /**
     * Shared by both fields, so while it is set, touches on either field are ignored, not just
     * touches on the one that opened the picker.
     */
    Boolean isTouching = false;

    public Button getActionButton() {
        return actionButton;
    }

    public void setActionButton(Button actionButton) {
        this.actionButton = actionButton;
    }

    public Timetable.Range getRange() {
        return range;
    }

    /**
     * Must run before any field is touched, since both touch listeners read range. Only the hour
     * strings are shown; the stored dates are read later to seed the pickers.
     */
    public void setRange(Timetable.Range range) {
        this.range = range;

        startRange.setText(range.getStartHour());
        endRange.setText(range.getEndHour());
    }

    public RangeViewHolder(View itemView) {
        super(itemView);

        startRange = (EditText) itemView.findViewById(R.id.rangeStart);
        endRange = (EditText) itemView.findViewById(R.id.rangeEnd);
        actionButton = (Button) itemView.findViewById(R.id.actionRange);

        startRange.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // One touch gesture delivers several events to this listener; without this check
                // each one would open another picker.
                if(!isTouching) {
                    isTouching = true;

                    int inType = startRange.getInputType(); // backup the input type
                    startRange.setInputType(InputType.TYPE_NULL); // disable soft input
                    startRange.onTouchEvent(event); // call native handler
                    startRange.setInputType(inType); // restore input type

                    // Seeds the picker with the stored start date, or with the current time when
                    // none has been picked yet.
                    SelectTimeComponent.TimePickerFragment newFragment = SelectTimeComponent.TimePickerFragment.newInstance(
                            range.getStartDate() != null ? range.getStartDate() : new Date(),
                            new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                            // The result keeps today's date with the picked hour and minute,
                            // and no seconds.
                            Calendar calendar = Calendar.getInstance();
                            calendar.set(Calendar.SECOND, 0);
                            calendar.set(Calendar.MILLISECOND, 0);

                            // Picking 14:05 gives today's date at 14:05:00.000.
                            Date date = calendar.getTime();
                            date.setHours(hourOfDay);
                            date.setMinutes(minute);
                            String selectedDate = Helpers.timeDate(date);

                            startRange.setText(selectedDate);
                            // Date and hour string are both stored so setRange can show the text
                            // and the next picker can start from the date.
                            range.setStartDate(date);
                            range.setStartHour(selectedDate);
                        }
                    });

                    Context c = itemView.getContext();
                    // With any other kind of context no picker is shown, but the flag is still
                    // cleared below.
                    if (c instanceof AppCompatActivity) {
                        newFragment.show(((AppCompatActivity) c).getSupportFragmentManager(), "timePicker");
                    }

                    // Clears the flag through Helpers.setTimeout so a later gesture can open a
                    // picker again.
                    Helpers.setTimeout(new Runnable() {
                        @Override
                        public void run() {
                            isTouching = false;
                        }
                    });
                }

                return true; // consume touch event

            }
        });

        endRange.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(!isTouching) {
                    isTouching = true;

                    int inType = endRange.getInputType(); // backup the input type
                    endRange.setInputType(InputType.TYPE_NULL); // disable soft input
                    endRange.onTouchEvent(event); // call native handler
                    endRange.setInputType(inType); // restore input type

                    // Same flow as the start field, but it seeds from and writes to the end date
                    // and end hour.
                    SelectTimeComponent.TimePickerFragment newFragment = SelectTimeComponent.TimePickerFragment.newInstance(
                            range.getEndDate() != null ? range.getEndDate() : new Date(),
                            new TimePickerDialog.OnTimeSetListener() {
                                @Override
                                public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                    Calendar calendar = Calendar.getInstance();
                                    calendar.set(Calendar.SECOND, 0);
                                    calendar.set(Calendar.MILLISECOND, 0);

                                    // As with the start field, seconds and milliseconds are zeroed
                                    // so the stored end time holds only the hour and minute.
                                    Date date = calendar.getTime();
                                    date.setHours(hourOfDay);
                                    date.setMinutes(minute);
                                    String selectedDate = Helpers.timeDate(date);

                                    endRange.setText(selectedDate);
                                    range.setEndDate(date);
                                    range.setEndHour(selectedDate);
                                }
                            });

                    Context c = itemView.getContext();
                    if (c instanceof AppCompatActivity) {
                        newFragment.show(((AppCompatActivity) c).getSupportFragmentManager(), "timePicker");
                    }

                    Helpers.setTimeout(new Runnable() {
                        @Override
                        public void run() {
                            isTouching = false;
                        }
                    });
                }

                return true; // consume touch event

            }
        });

    }

}
