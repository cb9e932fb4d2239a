/*
 * Builds and hosts the readings list. After inflation it makes the list view and an adapter over
 * DataManager's shared note item vector, registers itself as DataManager's event listener and
 * fills the rows in refresh. Rows and the list call back through the ViewHost methods: taps open
 * the entry screen or scroll the list, floating views move into the overlay, and scrolling reports
 * times that move the day chart. selectEvent rebuilds the rows only when DataManager's events
 * differ from the snapshot refresh took (count and first event), then has the chart reload and
 * follow. onLayout shares the overlay's position with PillView and ListTitleController through
 * their static fields.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;
import com.soltetix.contour.editview.EditviewActivity;

import app.model.EventSet;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

/**
 * The readings screen: the logbook list of DataManager's events (a date separator for each day,
 * the readings oldest first with the newest as the big reading, then the "my week" summary), the
 * pinned date title, the overlay for the list's moving pill and separator, and the chart's place
 * (chart_container). It is the ViewHost that the list, its rows and DataManager call.
 */
public class ReadingPortView extends RelativeLayout implements ViewHost {

    private ReadingListView list;
    private EventListAdapter adapter;
    private ViewGroup overlay;
    /** The events the rows were built from: createEventList makes new ones on every change. */
    private EventSet shownFirst;
    /**
     * -1 until the first refresh, so the first count check always differs.
     */
    private int shownCount = -1;
    /** The day chart above the list. */
    private DayChartHost chart;

    public ReadingPortView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        overlay = findViewById(R.id.lists_overlay);
        // The list takes this view as its host.
        list = new ReadingListView(getContext(), this);
        // 93 of 100 parts of the width: a delete row's spacers fill that, its button waits beyond
        ((ViewGroup) findViewById(R.id.list_container)).addView(list,
                new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 93));
        DataManager dataManager = DataManager.getInstance();
        // The adapter holds DataManager's note item vector itself; refresh refills that same
        // vector in place.
        adapter = new EventListAdapter(getContext(), dataManager.getNoteItems(), list);
        adapter.setActionHandler(this);
        // DayChartHost.onWheelChanged finds this view through DataManager's event listener and
        // scrolls it with setSelectionOffset.
        dataManager.setEventListener(this);
        findViewById(R.id.ic_menu).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DataManager.getInstance().getLogger().openSlidingMenu();
            }
        });
        findViewById(R.id.ic_add).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // EventType 10: a new manual reading (no stored event at the index)
                openEditor(-1, 10);
            }
        });
        // Needs the list and the adapter, so it runs last.
        refresh();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The separator and the pill are placed in the overlay's space.
        int[] at = new int[2];
        // PillView.yOffset and ListTitleController.baseY are static and read by those classes;
        // they are set again on every layout pass, so they follow the overlay if it moves.
        overlay.getLocationOnScreen(at);
        PillView.yOffset = at[1];
        // The list container's top, measured from the overlay's top.
        ListTitleController.baseY = findViewById(R.id.list_container).getTop() - overlay.getTop();
    }

    /** Builds the rows again from DataManager's events and shows the newest. */
    private void refresh() {
        DataManager dataManager = DataManager.getInstance();
        Vector<ReadingItem> items = dataManager.getNoteItems();
        // Cleared in place because the adapter holds this same vector.
        items.clear();
        // Pattern "a" gives the AM/PM marker in the app's locale, stored as each row's notes.
        SimpleDateFormat meridiem = new SimpleDateFormat("a", dataManager.getCurrentLocale());
        String day = null;
        ReadingItem last = null;
        // Ids run oldest to newest, and null events are skipped. Ids 0 and 1 on one day and 2 on
        // the next give: separator (sort 0), 0, 1, separator (sort 2), 2 as the big reading, then
        // the summary.
        for (int id = 0; id < dataManager.getEventCount(); id++) {
            EventSet event = dataManager.getEvent(id);
            if (event == null) {
                continue;
            }
            String date = dataManager.getEventDate(id);
            // A separator starts each new date string and takes the sort index of that day's first
            // event.
            if (!date.equals(day)) {
                ReadingItem separator = new ReadingItem(date);
                separator.setSortIndex(id);
                items.add(separator);
                day = date;
            }
            last = new ReadingItem(event, id);
            last.setSortIndex(id);
            last.setNotes(meridiem.format(new Date(event.getTimeMillis())));
            items.add(last);
        }
        if (last != null) {
            // the newest event is the big reading
            last.setType(3);
        } else {
            // With no events, the list shows a type 4 row for the present time under its own date
            // separator, and the title shows that separator's label.
            ReadingItem none = new ReadingItem(4);
            none.setTimestamp(System.currentTimeMillis());
            items.add(new ReadingItem(dataManager.getEventDateTime(none.getTimestamp())));
            items.add(none);
            ((TextView) findViewById(R.id.listTitle)).setText(items.firstElement().getLabel());
        }
        // The summary row always closes the list.
        items.add(new ReadingItem(2));
        adapter.setWeeklySummary(dataManager.getGlucoseSummary());
        // Snapshot taken for selectEvent's change test.
        shownCount = dataManager.getEventCount();
        shownFirst = dataManager.getEvent(0);
        // a new adapter pass makes fresh rows: none keeps an open delete button
        list.setAdapter(adapter);
        // Scrolls to the last row, the summary, which sits right under the big reading.
        list.setSelection(items.size() - 1);
    }

    /** The day chart: it follows the list's reading and gives the moving pill its point. */
    public void setChart(DayChartHost chart) {
        this.chart = chart;
        // The list reports to the chart directly.
        list.setEventListListener(chart);
    }

    /** The height of the big reading's pill (the intro tour's spotlight). */
    public int getBigPillHeight() {
        return getResources().getDimensionPixelSize(R.dimen.big_pill_height);
    }

    private void openEditor(int index, int eventType) {
        Intent intent = new Intent(getContext(), EditviewActivity.class);
        // index is the event id; -1 with EventType 10 means a new manual reading.
        intent.putExtra("index", index);
        intent.putExtra("EventType", eventType);
        getContext().startActivity(intent);
    }

    // ViewHost

    @Override
    public View getChildView(int id) {
        return findViewById(id);
    }

    @Override
    public int getPositionOf(View view) {
        return list.getPositionForView(view);
    }

    /** Takes the list's floating views (pill, date separator) into the overlay. */
    @Override
    public void removeItemView(View view) {
        overlay.addView(view);
    }

    @Override
    public View getViewAt(int position) {
        // Adapter positions become child indexes of the visible rows; a position out of view gives
        // null from getChildAt.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    /** A tap on a row that its delete row passes on: the row's own click. */
    @Override
    public void setItemView(View view, int position) {
        list.doDefaultItemClickEvents(view, position);
    }

    @Override
    public boolean animateViews(View leftArrow, View listHeader, View rightArrow, View contentView, TranslateAnimation slideAnimation) {
        list.setAnimationViews(leftArrow, listHeader, rightArrow, contentView, slideAnimation);
        return true;
    }

    /**
     * A tap on part of a reading (EventListAdapter's codes): the pill (1) brings the reading to the
     * top; note 4, activity 5, carbs 6, insulin 7, add more 8, photo 9 and place 13 open the entry
     * screen on that part.
     */
    @Override
    public void setSelectionOffset(int position, int code) {
        switch (code) {
            case 1:
                for (int row = 0; row < adapter.getCount(); row++) {
                    ReadingItem item = adapter.getItem(row);
                    // Takes the first row that is not of type 1 and whose position equals the
                    // passed id.
                    if (item != null && item.getType() != 1 && item.getPosition() == position) {
                        // Puts that row at the list's top edge.
                        list.setSelectionFromTop(row, 0);
                        break;
                    }
                }
                break;
            case 8:
                // The static flag is cleared before the editor opens.
                EventListAdapter.addMoreRequested = false;
                openEditor(position, code);
                break;
            case 4:
            case 5:
            case 6:
            case 7:
            case 9:
            case 13:
                openEditor(position, code);
                break;
            // Other codes do nothing.
            default:
                break;
        }
    }

    /**
     * The event at the top of the list, or one the core has just changed: the rows are built again
     * when DataManager's events are not the ones shown.
     */
    @Override
    public void selectEvent(long timestamp) {
        DataManager dataManager = DataManager.getInstance();
        // Compares by identity: a new first event object means the events were rebuilt. A deleted
        // reading changes the count, and a changed set gives a new event 0.
        if (dataManager.getEventCount() != shownCount || dataManager.getEvent(0) != shownFirst) {
            refresh();
            if (chart != null) {
                chart.reload();
            }
        }
        if (chart != null) {
            // The chart follows the time even when nothing was rebuilt.
            chart.selectTime(timestamp);
        }
    }

    @Override
    public boolean requestScrollEnabled(boolean enabled) {
        list.setListSwiped(enabled);
        // Returns the value passed in.
        return enabled;
    }

    @Override
    public void setDeleteListener(DeleteListener deleteListener) {
        list.setDeleteListener(deleteListener);
    }

    /** The time of the reading that scrolled past the top (-1: none): the chart follows it to its day. */
    @Override
    public void setPointFillX(double timeMillis) {
        // A negative time means no reading; the cast drops any fraction of a millisecond.
        if (chart != null && timeMillis >= 0) {
            chart.selectTime((long) timeMillis);
        }
    }
}
