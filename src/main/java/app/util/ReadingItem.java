/*
 * Models one row of the reading list. A row is either an event row built from an EventSet or a
 * label row, and it carries UI flags for expanded, enabled and pill visibility. The EventSet
 * constructor reads the glucose value and an interval index out of the set once, at construction.
 * getEventData looks the event up again in DataManager by unit code on every call, so callers get
 * the manager's current copy when one exists. getTimeText formats the event time per the
 * TimeFormat setting and falls back to the stored text when the row has no event.
 */
package app.util;

import android.graphics.Point;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;

import app.model.EventSet;
import app.model.GlucoseRecord;
import app.model.LocaleContextActivity;

import java.util.Calendar;

/**
 * The list view switches on type: 1 marks header rows, 0 and 3 mark event rows, and 4 marks rows
 * dated by their own timestamp.
 */
public class ReadingItem implements ActivityCallbacks {

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * A row built from an EventSet always ends with type 0, the field default, which the
     * constructor also sets explicitly for position 0. The label constructor sets 1.
     */
    private int type;

    /**
     * Example with the 12-hour setting: 00:05 gives HOUR 0, which becomes "12:05", and 09:07 gives
     * " 9:07", padded by %2d. The 24-hour form of 13:30 is "13:30". Neither form adds an AM/PM
     * marker.
     */
    public String getTimeText() {

        String strTime = "";
        if (eventData != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(eventData.getTimeMillis());
            // The setting is read on every call, so a change appears the next time the row is
            // drawn.
            int iTimeFormat = DataManager.getInstance().getSettingAsInt("TimeFormat");

            // 0 or less: 12-hour clock, otherwise 24-hour clock
            if (iTimeFormat <= 0) {
                // 12 hr
                int hourValue = calendar.get(Calendar.HOUR);

                // Calendar.HOUR is 0 at both midnight and noon, and a 12-hour clock shows 12
                // there.
                if (hourValue == 0) {
                    hourValue = 12;
                }
                strTime = String.format("%2d:%02d", hourValue, calendar.get(Calendar.MINUTE));
            } else {
                // 24 hour
                strTime = String.format("%2d:%02d", calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
            }
        } else {
            // Rows without an event show timeText, which stays null unless setTimeText was called.
            strTime = timeText;
        }
        return strTime;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    /**
     * All constructors start this true. ReadingListView hides the row's pill while the swipe
     * overlay stands in for it and sets this back to true when the animation ends.
     */
    private boolean pillVisible;

    public String getLabel() {
        return label;
    }

    private String label;

    public void setTimeText(String timeText) {
        this.timeText = timeText;
    }

    private String timeText;
    /**
     * Used by type 4 rows for selection and date text; every constructor starts it at 0.
     */
    private long timestamp;

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }

    private String notes;
    /**
     * Set from the context record's major index, or 0 when the set has none.
     */
    private int intervalCount;

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    /**
     * Starts at -1 from every constructor. ReadingListView passes it to DataManager.getEventDate
     * to title the list at its ends.
     */
    private int sortIndex;
    private float value;
    private boolean expanded;
    private EventSet eventData;
    private Point point;
    private int count;

    public boolean isEnabled() {
        return enabled;
    }

    private boolean enabled;

    public int getPosition() {
        return position;
    }

    /**
     * Stays -1 unless the EventSet constructor set it. ReadingListView treats values >= 0 as
     * indexes into DataManager's events.
     */
    private int position = -1;

    public ReadingItem(int type) {
        this.point = new Point();
        this.timestamp = 0;
        this.type = type;
        this.sortIndex = -1;
        this.count = 0;
        this.enabled = true;
        this.pillVisible = true;
    }

    /**
     * data must be non-null, because loadData calls getItem on it.
     */
    public ReadingItem(EventSet data, int position) {
        this.point = new Point();
        this.timestamp = 0;
        if (position == 0) {
            this.type = 0;
        }
        this.position = position;
        this.sortIndex = -1;
        loadData(data, position);
        this.count = 0;
        this.enabled = true;
        this.pillVisible = true;
    }

    public ReadingItem(String label) {
        this.point = new Point();
        this.timestamp = 0;
        this.sortIndex = -1;
        this.count = 0;
        this.enabled = true;
        this.pillVisible = true;
        type = 1;
        this.label = label;
    }

    private void loadData(EventSet data, int position) {

        setEventData(data);

        // A missing glucose record leaves value at its default of 0.
        GlucoseRecord record = (GlucoseRecord) eventData.getItem(1, 0);
        if (record != null) {
            value = record.getGlucose();
        }

        LocaleContextActivity record1 = (LocaleContextActivity) eventData.getItem(3, 0);
        if (record1 == null) {
            intervalCount = 0;
        } else {
            intervalCount = record1.getMajorIndex();
        }

    }

    public boolean isPillVisible() {
        return pillVisible;
    }

    public void setPillVisible(boolean visible) {
        pillVisible = visible;
    }

    public float getValue() {
        return value;
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }

    /**
     * Prefers DataManager's event with the same unit code over the stored one. It returns the
     * stored set when no match exists and null when none was set.
     */
    public EventSet getEventData() {

        if (eventData != null) {
            EventSet ev = DataManager.getInstance().getEvent(eventData.getUnitCode());
            if (ev != null) {
                return ev;
            }
        }
        return eventData;
    }

    public void setEventData(EventSet eventData) {
        this.eventData = eventData;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
