/*
 * Completes the date-then-time choice by setting hour and minute on the Calendar that
 * DateSetListener already changed. It then shows the resulting date and time, with the event's
 * zone abbreviation, in the start or end view.
 */
package app.attendees;

import android.app.TimePickerDialog;
import android.widget.TimePicker;

import com.melvovio.app.utils.DateFormatter;
import com.melvovio.app.utils.DateUtils3;
import com.melvovio.app.utils.StringUtil;
import com.melvovio.sisglobalforum20197935.R;

import java.util.Calendar;

class TimeSetListener implements TimePickerDialog.OnTimeSetListener {
    /**
     * Reaches the fragment and viewId through the DateSetListener, so both dialogs address the
     * same calendar.
     */
    final DateSetListener dateSetListener;

    TimeSetListener(DateSetListener dateSetListener) {
        this.dateSetListener = dateSetListener;
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        Calendar cal = (dateSetListener.viewId == R.id.start) ? dateSetListener.fragment.startCalendar : null;
        cal = (dateSetListener.viewId == R.id.end) ? dateSetListener.fragment.endCalendar : cal;
        // HOUR_OF_DAY is 24-hour, so 2 pm arrives as 14; seconds and milliseconds stay as they
        // were.
        cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
        cal.set(Calendar.MINUTE, minute);
        if (dateSetListener.viewId == R.id.start)
            dateSetListener.fragment.startCalendar = cal;

        if (dateSetListener.viewId == R.id.end)
            dateSetListener.fragment.endCalendar = cal;

        // The time text changes only here, so picking a date alone never updates the shown value.
        if (dateSetListener.viewId == R.id.start)
            dateSetListener.fragment.startTimeView.setText(StringUtil.joinWithSpace(DateFormatter.formatDateTimeLocalized(dateSetListener.fragment.getActivity(), cal.getTime()),
                    DateUtils3.getZoneAbbreviation(dateSetListener.fragment.eventId)));

        if (dateSetListener.viewId == R.id.end)
            dateSetListener.fragment.endTimeView.setText(StringUtil.joinWithSpace(DateFormatter.formatDateTimeLocalized(dateSetListener.fragment.getActivity(), cal.getTime()),
                    DateUtils3.getZoneAbbreviation(dateSetListener.fragment.eventId)));
    }
}
