/*
 * Takes the date chosen in the dialog opened by AddMeetingRequestFragment.showDatePicker and
 * writes year, month and day into the fragment's start or end Calendar, chosen by viewId. It then
 * opens a time picker whose TimeSetListener completes the same Calendar.
 */
package app.attendees;

import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.melvovio.app.views.DialogFactory;
import com.melvovio.sisglobalforum20197935.R;

import java.util.Calendar;

class DateSetListener implements DatePickerDialog.OnDateSetListener {
    final AddMeetingRequestFragment fragment;
    final int viewId;

    DateSetListener(AddMeetingRequestFragment fragment, int id) {
        this.fragment = fragment;
        this.viewId = id;
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        Calendar cal = (viewId == R.id.start) ? fragment.startCalendar : null;
        cal = (viewId == R.id.end) ? fragment.endCalendar : cal;
        // DatePicker months are zero-based like Calendar.MONTH, so the values are stored
        // unchanged.
        cal.set(Calendar.YEAR, year);
        cal.set(Calendar.MONTH, month);
        cal.set(Calendar.DAY_OF_MONTH, day);
        if (viewId == R.id.start)
            fragment.startCalendar = cal;

        if (viewId == R.id.end)
            fragment.endCalendar = cal;

        DialogFactory.showTimePicker(fragment.getContext(),
                new TimeSetListener(this),
                cal.get(Calendar.HOUR_OF_DAY),
                cal.get(Calendar.MINUTE));
    }
}
