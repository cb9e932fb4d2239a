/*
 * Describes a time window with a mode, a label, a description and start and end calendars, and
 * classifies a timestamp against that window.
 */
package app.model;

import com.soltetix.contour.ActivityCallbacks;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class TimeWindow implements ActivityCallbacks {

    int mode;
    String label;
    String description;
    GregorianCalendar startTime;
    GregorianCalendar endTime;

    public int getMode() {
        return mode;
    }

    // 1 (3 in mode 1) inside the window, 2 up to two hours after its end, -1 otherwise
    public int classifyTime(long timeInMills) {

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timeInMills);

        long startTimeMillis = startTime.getTimeInMillis();
        long endTimeMillis = endTime.getTimeInMillis();
        // Two hours after the end time is 7,200,000 ms after it.
        long postPrandialMillis = endTime.getTimeInMillis() + 2 * 60 * 60 * 1000;

        // Both calendars must be set before the call. All bounds are strict, so a time exactly at
        // the start, at the end or at end plus two hours gives -1. Example: for a window from
        // 12:00 to 13:00, 12:30 gives 1 (3 in mode 1), 14:00 gives 2 and 15:00 gives -1.
        if (timeInMills > startTimeMillis && timeInMills < endTimeMillis) {
            if (this.mode == 1) {
                return 3;
            } else {
                return 1;
            }

        } else if (timeInMills > endTimeMillis && timeInMills < postPrandialMillis) {
            return 2;
        } else {
            return -1;
        }
    }

    public GregorianCalendar getStartTime() {
        return startTime;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setEndTime(GregorianCalendar calendar) {
        this.endTime = calendar;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setStartTime(GregorianCalendar calendar) {
        this.startTime = calendar;
    }

    public void setLabel(String label) {
        this.label = label;
    }
}
