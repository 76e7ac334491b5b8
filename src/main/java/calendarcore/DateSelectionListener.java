package calendarcore;

import java.util.Calendar;

public interface DateSelectionListener {

    void onDateSelected(Calendar date, int position);

    void onCalendarReset();

}
