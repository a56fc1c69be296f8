/*
 * Models a weekly schedule as one Timetable per index into days, open in the morning, the
 * afternoon, or during explicit hour ranges when range is true. createDefaultTimetables builds the
 * standard eight-entry set, and TimetableItem.generateFromTimetables walks such a list in order,
 * merging consecutive entries that compare equal so that getDays and getRanges can render one
 * summary per group. Equality ignores the day index, which is what lets different days share a
 * group, and isEmptyRange prunes incomplete ranges in place while grouping runs.
 */
package com.pelmemex.timbrit.models;

import android.text.TextUtils;

import com.strongloop.android.loopback.Model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Timetable extends Model {

    /**
     * The value stored in day indexes this array; index 6 is Domingo and index 7 is Festivos,
     * which getDays joins with " y " instead of " a ".
     */
    public static String[] days = {"Lunes","Martes","Miercoles","Jueves","Viernes","Sábado","Domingo","Festivos"};

    private int day;

    private Boolean morning = false;

    private Boolean afternoon = false;

    private Boolean range = false;

    private List<Range> ranges;

    public int getDay() {
        return day;
    }

    public void setDay(int day) {
        this.day = day;
    }

    public Boolean getMorning() {
        return morning;
    }

    public void setMorning(Boolean morning) {
        this.morning = morning;
    }

    public Boolean getAfternoon() {
        return afternoon;
    }

    public void setAfternoon(Boolean afternoon) {
        this.afternoon = afternoon;
    }

    public Boolean getRange() {
        return range;
    }

    public void setRange(Boolean range) {
        this.range = range;
    }

    public List<Range> getRanges() {
        return ranges;
    }

    public void setRanges(List<Range> ranges) {
        this.ranges = ranges;
    }

    public static ArrayList<Timetable> createDefaultTimetables() {
        ArrayList<Timetable> timetables = new ArrayList<>();
        // Produces one entry per label in days, so eight entries with day 0..7, each with range
        // off and an empty, non-null ranges list.
        for (int k = 0; k < Timetable.days.length; k++) {
            Timetable t = new Timetable();
            t.setDay(k);

            //Default morning y afternoon true excepto domingo y festivos (elementos 6 y 7)
            if (k < 6) {
                t.setMorning(true);
                t.setAfternoon(true);
            }
            else {
                t.setMorning(false);
                t.setAfternoon(false);
            }

            t.setRange(false);
            t.setRanges(new ArrayList<Timetable.Range>());
            timetables.add(t);
        }
        return timetables;
    }

    @Override
    public boolean equals(Object o) {
        Timetable t;
        // The day index is not compared, so Lunes and Martes with the same hours are equal;
        // generateFromTimetables depends on this to merge days.
        if (o instanceof Timetable && o != null) {
            t = (Timetable) o;
            if (t.getAfternoon().equals(getAfternoon()) && t.getMorning().equals(getMorning()) && t.getRange().equals(getRange())) {
                // Every range must also be present in the other timetable
                for (Range r : getRanges())
                    if (t.getRanges() == null || t.getRanges().indexOf(r) < 0) {
                        return false;
                    }
                // Containment is one-way: extra ranges in t do not make the result false, so with
                // a holding [X] and b holding [X, Y], a.equals(b) is true while b.equals(a) is
                // false.
                return true;
            }
            else return false;
        }
        else
            return false;
    }

    public static final class TimetableItem {
        private ArrayList<Timetable> timetableGroup;

        public TimetableItem() {
            timetableGroup = new ArrayList<>();
        }

        public ArrayList<Timetable> getTimetableGroup() {
            return timetableGroup;
        }

        public void setTimetableGroup(ArrayList<Timetable> timetableGroup) {
            this.timetableGroup = timetableGroup;
        }

        /**
         * Only the first and last entries are used: for days 0..4 the loop yields "Lunes", then
         * adds " a Viernes", giving "Lunes a Viernes"; a last entry with day 7 adds " y ", as in
         * "Domingo y Festivos", and a single entry gives just its name.
         */
        public String getDays() {
            String output = "";
            Timetable timetable;
            for (int k = 0; k < timetableGroup.size(); k++) {
                timetable = timetableGroup.get(k);
                if (k == 0)
                    output = days[timetable.getDay()];
                else if (k == timetableGroup.size() - 1) {
                    if (timetable.getDay() < 7)
                        output += " a ";
                    else
                        output += " y ";
                    output += days[timetable.getDay()];
                }
            }
            return output;
        }

        public String getRanges() {
            String range = "";
            Range r;
            // Only the first timetable of the group is read; an empty group yields the empty
            // string.
            if (timetableGroup.size() > 0) {
                Timetable timetable = timetableGroup.get(0);
                if (timetable.getRange()) {
                    for (int k = 0; k < timetable.getRanges().size(); k++) {
                        r = timetable.getRanges().get(k);
                        // Ranges missing a start or end hour are skipped; each kept range renders
                        // as "start - end", with newlines between entries.
                        if (!TextUtils.isEmpty(r.getStartHour()) && !TextUtils.isEmpty(r.getEndHour())) {
                            range += r.getStartHour() + " - " + r.getEndHour();
                            if (k < timetable.getRanges().size() - 1)
                                range += "\n";
                        }
                    }
                }
                else {
                    // With range off the label comes from the two flags alone; neither flag set
                    // leaves the empty string.
                    if (timetable.getMorning() && timetable.getAfternoon())
                        range = "Mañana y Tarde";
                    else if (timetable.getMorning())
                        range = "Mañana";
                    else if (timetable.getAfternoon())
                        range = "Tarde";
                }
            }
            return range;
        }

        public static ArrayList<TimetableItem> generateFromTimetables(List<Timetable> timetables) {
            ArrayList<TimetableItem> itemList = new ArrayList<>();
            TimetableItem item = new TimetableItem();

            // contains calls t.equals on each member, so t joins the current group when its flags
            // match a member and all its ranges are found there; otherwise the group is closed
            // first.
            for (Timetable t : timetables) {
                if (!item.getTimetableGroup().contains(t) && item.getTimetableGroup().size() > 0) {
                    // A closed group is kept only if its first member has at least one flag set,
                    // so groups of closed days are dropped.
                    if (!item.getTimetableGroup().get(0).empty())
                        itemList.add(item);
                    item = new TimetableItem();
                    // isEmptyRange also strips incomplete ranges from t, so a ranged day with no
                    // complete range starts no group and the next timetable enters the empty group
                    // through the else branch.
                    if (!t.isEmptyRange())
                        item.getTimetableGroup().add(t);
                }
                else {
                    if (!t.isEmptyRange())
                        item.getTimetableGroup().add(t);
                }
            }

            // Like the groups closed inside the loop, this final group is left out when empty().
            if (item.getTimetableGroup().size() > 0) {
                if (!item.getTimetableGroup().get(0).empty())
                    itemList.add(item);
            }

            // With createDefaultTimetables as input, days 0..5 form one group, day 6 closes it and
            // is then joined by day 7, and that last group is dropped as empty, leaving one item
            // that reads "Lunes a Sábado" and "Mañana y Tarde".
            return itemList;
        }
    }

    public boolean empty() {
        return !getAfternoon() && !getMorning() && !getRange();
    }

    public boolean isEmptyRange() {
        // With range on, this replaces ranges with a new list holding only entries that have both
        // hours (TextUtils.isEmpty treats null and "" alike) and reports whether none remain; with
        // range off it returns false without touching ranges.
        if (getRange()) {
            ArrayList<Range> newRanges = new ArrayList<>();
            for (Range range : ranges)
                if (!TextUtils.isEmpty(range.getStartHour()) && !TextUtils.isEmpty(range.getEndHour()))
                    newRanges.add(range);
            ranges = newRanges;
            return ranges.isEmpty();
        } else
            return false;
    }

    public static class Range extends Model {

        private Date startDate;
        private Date endDate;
        private String startHour;
        private String endHour;

        public Date getStartDate() {
            return startDate;
        }

        public void setStartDate(Date startDate) {
            this.startDate = startDate;
        }

        public Date getEndDate() {
            return endDate;
        }

        public void setEndDate(Date endDate) {
            this.endDate = endDate;
        }

        public String getStartHour() {
            return startHour;
        }

        public void setStartHour(String startHour) {
            this.startHour = startHour;
        }

        public String getEndHour() {
            return endHour;
        }

        public void setEndHour(String endHour) {
            this.endHour = endHour;
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Range && o != null) {
                Range r = (Range) o;
                // Only the hour strings are compared, startDate and endDate are ignored, and the
                // other range must have both hours non-null.
                return r.getStartHour() != null && r.getEndHour() != null && r.getStartHour().equals(getStartHour()) && r.getEndHour().equals(getEndHour());
            }
            else return false;
        }
    }

    public static class Repository extends BaseRepository<Timetable> {
        public Repository() {
            super("timetable", Timetable.class);
        }

        public static Repository newInstance() {
            return new Repository();
        }
    }

}
