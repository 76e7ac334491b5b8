/*
 * A RecyclerView preset to lay its items out as one horizontal, left-to-right scrolling row; both
 * constructors end in the same setup.
 */
package com.melvovio.app.modules.agenda.horizontalcalendar;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * The horizontal strip of days that a HorizontalCalendar fills.
 */
public class HorizontalCalendarView extends RecyclerView {

    public HorizontalCalendarView(Context context) {
        this(context, null);
    }

    public HorizontalCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        // Item changes don't resize the strip itself, so RecyclerView can skip re-measuring it.
        setHasFixedSize(true);
    }
}
