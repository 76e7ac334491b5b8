/*
 * The Builder collects the range, formats, colours and flags, and build hands it to the
 * constructor. The constructor keeps the builder as config, fills days with one midnight Calendar
 * per day of the range, and attaches the DayAdapter. Each day cell is built in code: a weekday
 * label, a day number drawn in a filled circle when selected, and a marker dot. selectedPosition
 * is the only selection state: selectDate updates it and redraws the old and new cells, and a tap
 * goes through selectDate before the listener is told.
 */
package com.melvovio.app.modules.agenda.horizontalcalendar;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import calendarcore.DateSelectionListener;

/**
 * A horizontal row of days between two dates, shown in a HorizontalCalendarView. Days that have
 * something on them carry a marker; tapping a day selects it and tells the listener.
 */
public class HorizontalCalendar {

    private final HorizontalCalendarView calendarView;
    private final Builder config;
    /**
     * One midnight entry per day, in order, filled once in the constructor, so the range cannot
     * change after build.
     */
    private final List<Calendar> days = new ArrayList<>();
    private final DayAdapter adapter = new DayAdapter();
    /**
     * Stays -1 while no day is selected.
     */
    private int selectedPosition = -1;
    private DateSelectionListener listener;

    private HorizontalCalendar(Builder builder) {
        this.config = builder;
        // viewId must name a HorizontalCalendarView inside rootView for the cast and the calls
        // below to work.
        this.calendarView = (HorizontalCalendarView) builder.rootView.findViewById(builder.viewId);
        // Both ends are cut to midnight so the loop compares whole days: a start at 15:00 and an
        // end at 09:00 two days later give three days, where the raw times would stop after two.
        Calendar day = startOfDay(builder.startDate);
        Calendar end = startOfDay(builder.endDate);
        // The end day is included, and adding to DAY_OF_MONTH rolls over into the next month and
        // year; an end before the start leaves days empty.
        while (!day.after(end)) {
            // Clones go in the list because day keeps changing on each pass.
            days.add((Calendar) day.clone());
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        calendarView.setBackgroundColor(builder.backgroundColor);
        calendarView.setAdapter(adapter);
        // During construction the scroll is immediate; a date outside the range selects nothing.
        if (builder.selectedDate != null) {
            selectDate(builder.selectedDate, true);
        }
    }

    private static Calendar startOfDay(Calendar date) {
        // Works on a copy, so the builder's Calendars keep their times.
        Calendar day = (Calendar) date.clone();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private static boolean sameDay(Calendar a, Calendar b) {
        // Days match on year and day of year, so the time of day is ignored.
        return a.get(Calendar.YEAR) == b.get(Calendar.YEAR)
                && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
    }

    private int positionOf(Calendar date) {
        for (int i = 0; i < days.size(); i++) {
            if (sameDay(days.get(i), date)) {
                return i;
            }
        }
        return -1;
    }

    public void setOnDateSelectedListener(DateSelectionListener listener) {
        this.listener = listener;
    }

    /**
     * Selects the given day and scrolls to it; immediate scrolls without animation.
     */
    public void selectDate(Calendar date, boolean immediate) {
        // A day outside the range leaves the selection and scroll untouched.
        int position = positionOf(date);
        if (position < 0) {
            return;
        }
        int previous = selectedPosition;
        selectedPosition = position;
        // Both the old and new cells are rebound so that only one shows the circle.
        if (previous >= 0) {
            adapter.notifyItemChanged(previous);
        }
        adapter.notifyItemChanged(position);
        if (immediate) {
            calendarView.scrollToPosition(position);
        } else {
            calendarView.smoothScrollToPosition(position);
        }
    }

    /**
     * Selects today when it lies in the range.
     */
    public void setTodaySelected(boolean selected) {
        if (selected) {
            // Passing false does nothing; it does not clear an existing selection.
            selectDate(Calendar.getInstance(), true);
        }
    }

    private boolean isMarked(Calendar day) {
        // With no marked dates no day has a marker; null entries in the array are skipped.
        if (config.markedDates == null) {
            return false;
        }
        for (Calendar marked : config.markedDates) {
            if (marked != null && sameDay(marked, day)) {
                return true;
            }
        }
        return false;
    }

    private class DayAdapter extends RecyclerView.Adapter<DayHolder> {

        @Override
        public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout cell = new LinearLayout(parent.getContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            // Cells share the list's width evenly: a 1080 px list with the default 7 days per week
            // gives 154 px cells. Before layout the width is 0, so cells wrap their content.
            int width = parent.getWidth() > 0 ? parent.getWidth() / config.daysPerWeek : ViewGroup.LayoutParams.WRAP_CONTENT;
            cell.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new DayHolder(cell);
        }

        @Override
        public void onBindViewHolder(DayHolder holder, int position) {
            Calendar day = days.get(position);
            boolean selected = position == selectedPosition;
            // Compared with the current time on every bind, so the bold day follows the clock
            // whenever cells rebind.
            boolean today = sameDay(day, Calendar.getInstance());

            holder.weekday.setVisibility(config.showWeekdayHeader ? View.VISIBLE : View.GONE);
            holder.weekday.setText(DateFormat.format(config.weekdayFormat, day).toString().toUpperCase());
            holder.weekday.setTextColor(config.textColor);
            holder.weekday.setBackgroundColor(config.headerColor);

            holder.number.setText(DateFormat.format(config.dayNumberFormat, day));
            holder.number.setTypeface(null, config.highlightToday && today ? Typeface.BOLD : Typeface.NORMAL);
            // The selected day inverts the normal look: the circle takes the text colour and the
            // number takes the selected colour.
            if (selected) {
                GradientDrawable circle = new GradientDrawable();
                circle.setShape(GradientDrawable.OVAL);
                circle.setColor(config.textColor);
                holder.number.setBackground(circle);
                holder.number.setTextColor(config.selectedColor);
            } else {
                // Cleared explicitly because a reused holder may still carry a circle from another
                // day.
                holder.number.setBackground(null);
                holder.number.setTextColor(config.textColor);
            }
            holder.number.setContentDescription(DateFormat.format(config.dayFormat, day));

            // INVISIBLE rather than GONE keeps the dot's space, so marked and unmarked cells stay
            // the same height.
            holder.marker.setVisibility(isMarked(day) ? View.VISIBLE : View.INVISIBLE);
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(config.markerColor);
            holder.marker.setBackground(dot);

            // Without enableSelection the listener is set to null, so reused cells lose any
            // earlier one and days cannot be tapped.
            holder.itemView.setOnClickListener(config.selectionEnabled ? new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time because the holder may have been rebound
                    // since; NO_POSITION during pending updates is ignored.
                    int clicked = holder.getAdapterPosition();
                    if (clicked == RecyclerView.NO_POSITION) {
                        return;
                    }
                    selectDate(days.get(clicked), false);
                    if (listener != null) {
                        // The listener gets a copy, so changing it cannot alter the stored day.
                        listener.onDateSelected((Calendar) days.get(clicked).clone(), clicked);
                    }
                }
            } : null);
        }

        @Override
        public int getItemCount() {
            return days.size();
        }
    }

    private static class DayHolder extends RecyclerView.ViewHolder {
        final TextView weekday;
        final TextView number;
        final View marker;

        DayHolder(LinearLayout cell) {
            super(cell);
            float density = cell.getResources().getDisplayMetrics().density;
            weekday = new TextView(cell.getContext());
            weekday.setGravity(Gravity.CENTER);
            weekday.setTextSize(11);
            cell.addView(weekday, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            number = new TextView(cell.getContext());
            number.setGravity(Gravity.CENTER);
            number.setTextSize(16);
            int size = (int) (36 * density);
            LinearLayout.LayoutParams numberParams = new LinearLayout.LayoutParams(size, size);
            numberParams.topMargin = (int) (4 * density);
            cell.addView(number, numberParams);
            marker = new View(cell.getContext());
            int dotSize = (int) (5 * density);
            LinearLayout.LayoutParams markerParams = new LinearLayout.LayoutParams(dotSize, dotSize);
            markerParams.topMargin = (int) (2 * density);
            markerParams.bottomMargin = (int) (4 * density);
            cell.addView(marker, markerParams);
        }
    }

    public static class Builder {
        private final View rootView;
        private final int viewId;
        /**
         * Start and end both default to the current moment, which gives a one-day range.
         */
        private Calendar startDate = Calendar.getInstance();
        private Calendar endDate = Calendar.getInstance();
        private int daysPerWeek = 7;
        private String dayFormat = "EEE";
        private String dayNumberFormat = "d";
        private String weekdayFormat = "EEE";
        private boolean showWeekdayHeader = true;
        private boolean highlightToday = true;
        private int backgroundColor = Color.TRANSPARENT;
        private int headerColor = Color.TRANSPARENT;
        private int selectedColor = Color.BLACK;
        private int textColor = Color.BLACK;
        private int markerColor = Color.BLACK;
        private boolean selectionEnabled;
        private Calendar selectedDate;
        private Calendar[] markedDates;

        public Builder(View rootView, int viewId) {
            this.rootView = rootView;
            this.viewId = viewId;
        }

        public Builder setRange(Calendar startDate, Calendar endDate) {
            this.startDate = startDate;
            this.endDate = endDate;
            return this;
        }

        public Builder setDaysPerWeek(int daysPerWeek) {
            this.daysPerWeek = daysPerWeek;
            return this;
        }

        /**
         * Starts from the default formats and colours.
         */
        public Builder useDefaults() {
            dayFormat = "EEE";
            dayNumberFormat = "d";
            weekdayFormat = "EEE";
            showWeekdayHeader = true;
            return this;
        }

        public Builder setDayFormat(String dayFormat) {
            this.dayFormat = dayFormat;
            return this;
        }

        public Builder setDayNumberFormat(String dayNumberFormat) {
            this.dayNumberFormat = dayNumberFormat;
            return this;
        }

        public Builder setWeekdayFormat(String weekdayFormat) {
            this.weekdayFormat = weekdayFormat;
            return this;
        }

        public Builder setShowWeekdayHeader(boolean showWeekdayHeader) {
            this.showWeekdayHeader = showWeekdayHeader;
            return this;
        }

        public Builder setHighlightToday(boolean highlightToday) {
            this.highlightToday = highlightToday;
            return this;
        }

        /**
         * Background of the day strip and of the weekday header.
         */
        public Builder setColors(int backgroundColor, int headerColor) {
            this.backgroundColor = backgroundColor;
            this.headerColor = headerColor;
            return this;
        }

        public Builder setSelectedColor(int selectedColor) {
            this.selectedColor = selectedColor;
            return this;
        }

        public Builder setTextColor(int textColor) {
            this.textColor = textColor;
            return this;
        }

        public Builder enableSelection() {
            this.selectionEnabled = true;
            return this;
        }

        public Builder setSelectedDate(Calendar selectedDate) {
            this.selectedDate = selectedDate;
            return this;
        }

        public Builder setMarkedDates(Calendar[] markedDates) {
            this.markedDates = markedDates;
            return this;
        }

        public Builder setMarkerColor(int markerColor) {
            this.markerColor = markerColor;
            return this;
        }

        /**
         * The built calendar keeps this builder as its config, so setters called later change
         * formats, text colours, marked dates and selection at the next rebind, but not the range
         * or background, which are read once.
         */
        public HorizontalCalendar build() {
            return new HorizontalCalendar(this);
        }
    }
}
