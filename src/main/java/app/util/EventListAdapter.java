/*
 * Builds the rows of a blood-glucose event list from a shared Vector of ReadingItem entries. Each
 * row type gets its own layout, and reused views are refilled through a ViewHolder kept in the
 * view's tag. Reading rows show a pill coloured by event level, unit labels, a meal icon and an
 * expandable set of detail rows; the summary row is filled from a map passed in with
 * setWeeklySummary. Taps and horizontal drags on the pill and detail rows go through one touch
 * listener, which hands swipes to ReadingListView and taps to the ViewHost, so setActionHandler
 * must be called before rows are tapped. After each layout pass, pill bounds are copied into the
 * RowLayoutCache singleton.
 */
package app.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.OnyxTextView;
import com.soltetix.contour.R;
import com.soltetix.contour.editview.DeleteTableViewRow;
import com.soltetix.contour.editview.UiMetrics;

import app.model.CarbRecord;
import app.model.DeleteRowManager;
import app.model.EventSet;
import app.model.ExerciseEntry;
import app.model.FlaggedText;
import app.model.GlucoseRecord;
import app.model.LocaleContextActivity;
import app.model.NativeBridge;
import app.model.NoteRecord;
import app.model.ReadingEntry;
import app.model.RowLayoutCache;
import app.model.TextRecord;
import app.model.UnitValueRecord;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Vector;

/**
 * List adapter for the event list. It mixes five row layouts (reading, separator, weekly summary,
 * large reading, no readings), chosen by ReadingItem.getType(). It also routes taps and swipes on a
 * reading's pill and detail rows to the host.
 */
public class EventListAdapter extends BaseAdapter implements ActivityCallbacks {
    /**
     * Public and static, so every adapter instance and any outside reader share it. The add-more
     * tap sets it to true just before notifying the host; this class only ever sets it and never
     * clears it.
     */
    public static boolean addMoreRequested = false;
    /**
     * Static although the constructor assigns it through this. Each new adapter overwrites the
     * inflater used by all instances, so the latest context's inflater wins.
     */
    private static LayoutInflater inflater;
    private Context context;
    /**
     * The caller's Vector itself is stored, not a copy. Items added to or removed from it by the
     * caller show up on the next getCount/getView pass.
     */
    private Vector<ReadingItem> items;
    /**
     * Scratch field shared by getView and bindReadingRow. getView resets it to null and then sets
     * it to the item being bound, and bindReadingRow reads the item from here rather than from a
     * parameter, so it is only valid during a getView call.
     */
    ReadingItem currentItem = null;
    /**
     * Key to list-of-strings data for the summary row. "lowhighrangeweek" holds three counts (low,
     * in range, high), and "currentweek", "previousweek", "currentmonth" and "90days" each hold an
     * average at index 0 and a reading count at index 1. bindSummary treats a null or empty map as
     * having no data.
     */
    private HashMap<String, ArrayList<String>> weeklySummary = new HashMap<String, ArrayList<String>>();
    /**
     * Gate checked by showDeleteButton; while false, that method leaves the delete button as it
     * was.
     */
    private boolean markerEnabled = true;
    private boolean readOnly = false;
    private DataManager appContext = DataManager.getInstance();
    /**
     * Obtained from the DataManager singleton's getLogger(); in this class it is only asked
     * isUserMajor(), which decides whether the location detail row can appear.
     */
    private NativeBridge userProfile = appContext.getLogger();
    /**
     * Receives every row selection via setSelectionOffset and resolves a tapped view to its list
     * position. It is null until setActionHandler is called, and the click listener calls it
     * without a null check.
     */
    private ViewHost actionHandler;
    private View.OnClickListener onPillClick;
    private View.OnTouchListener onPillTouch;
    /**
     * Takes over a touch sequence once handleTouch decides the finger is swiping rather than
     * tapping.
     */
    private ReadingListView swipeListener;
    private UiMetrics editViewUtils;

    /**
     * Only stores references and builds the two shared listeners. Every pill and detail row bound
     * later gets these same two instances, so they must not keep per-row state beyond the
     * touch-down X.
     */
    public EventListAdapter(Context context, Vector<ReadingItem> readings, ReadingListView listener) {
        this.context = context;
        this.swipeListener = listener;
        this.items = readings;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        appContext.setEventListener(actionHandler);
        // Setup pill and detail link click handlers.
        this.onPillClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clicked view's parent is the row container, and the host maps that container
                // to a list index. A negative result means the view is no longer in the list, so
                // the tap is dropped.
                int position = actionHandler.getPositionOf((View) v.getParent());
                if (position < 0)
                    return;

                // item.getPosition() is what the host receives, not the list index. The list index
                // only locates the ReadingItem in the vector.
                ReadingItem item = items.get(position);
                // Each tappable element sends its own fixed code as the second argument, so the
                // host can tell which part of the row was tapped. Keep these codes unchanged
                // unless the host's handling changes with them.
                switch (v.getId()) {
                    case R.id.pill:
                        actionHandler.setSelectionOffset(item.getPosition(), 1);
                        break;
                    case R.id.l_d_location:
                        actionHandler.setSelectionOffset(item.getPosition(), 13);
                        break;
                    case R.id.l_d_note:
                        actionHandler.setSelectionOffset(item.getPosition(), 4);
                        break;
                    case R.id.l_d_exercise:
                        actionHandler.setSelectionOffset(item.getPosition(), 5);
                        break;
                    case R.id.l_d_carb0:
                        actionHandler.setSelectionOffset(item.getPosition(), 6);
                        break;
                    case R.id.l_d_insulin:
                        actionHandler.setSelectionOffset(item.getPosition(), 7);
                        break;
                    case R.id.l_d_add_more:
                        // The static flag is set before the host is notified, so the host can read
                        // it during the setSelectionOffset call.
                        addMoreRequested = true;
                        actionHandler.setSelectionOffset(item.getPosition(), 8);
                        break;
                    case R.id.l_d_photo:
                        actionHandler.setSelectionOffset(item.getPosition(), 9);
                        break;
                    // Views whose id is not listed, such as the plane row, produce no selection.
                    default:
                        return;
                }
            }
        };

        // Shared by the pill and every detail row. Ids listed here are forwarded to handleTouch;
        // any other id falls to default and is consumed with no action.
        this.onPillTouch = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (v.getId()) {
                    case R.id.pill:
                    case R.id.l_d_location:
                    case R.id.l_d_note:
                    case R.id.l_d_exercise:
                    case R.id.l_d_carb0:
                    case R.id.l_d_photo:
                    case R.id.l_d_plane:
                    case R.id.l_d_add_more:
                        handleTouch(v, event);
                        break;

                    default:
                        return true;
                }
                // Returning true for every event consumes the whole gesture. The view's own click
                // handling therefore never runs, and a tap reaches onPillClick only through the
                // ACTION_UP branch of handleTouch.
                return true;
            }
        };
    }

    /**
     * X of the last ACTION_DOWN, in the touched view's pixel coordinates. It is shared by all rows
     * because only one touch sequence is handled at a time.
     */
    private float touchDownX;
    private float touchX;

    /**
     * Tells a tap from a rightward swipe using the horizontal distance since touch-down. The
     * threshold is 100 pixels. Leftward movement gives a negative delta and is never treated as a
     * swipe here. Other actions, including ACTION_CANCEL, are ignored and leave touchDownX as it
     * was.
     */
    private void handleTouch(View v, MotionEvent event)
    {
        switch (event.getActionMasked()) {
        // Only the start position is recorded. Nothing is forwarded yet, so a short touch still
        // ends as a click.
        case MotionEvent.ACTION_DOWN:
            touchDownX = event.getX();
            break;
        case MotionEvent.ACTION_MOVE:
            touchX = event.getX();
            // Example: down at x=40 and move to x=150 gives a delta of 110, which is above 100, so
            // the swipe owner takes over while the finger is still moving. A move to x=140 gives
            // exactly 100 and is not forwarded until the finger lifts.
            float swipeDelta = touchX - touchDownX;
            if (swipeDelta > 100) {
                swipeListener.cancelSwipeOnTouch(event);
            }
            break;
        case MotionEvent.ACTION_UP:
            touchX = event.getX();
            swipeDelta = touchX - touchDownX;
            // Release cancels instead of clicking when a delete row is already open (so the tap
            // only closes it) or when the finger moved at least 100 pixels right. Example: down at
            // 40 and up at 140 gives a delta of 100, so no click is sent.
            if (DeleteRowManager.getInstance().getOpenState() || swipeDelta >= 100)
            {
                swipeListener.cancelSwipeOnTouch(event);
                return;
            }

            // A short release is turned into a click through the shared click listener, which
            // routes by the view's id.
            onPillClick.onClick(v);
            break;
        }
    }

    /**
     * Fills the summary row: the low/in-range/high bar proportions and counts, the unit labels,
     * and averages with reading counts for four periods. It then makes the arrow and the stats
     * area open the summary through the host.
     */
    private void  bindSummary(LinearLayout weekLayout) {
        String lowStr="0";
        String inrangeStr="0";
        String highStr="0";
        String low1Str="lowhighrangeweek";
        // With a null or empty map the else branch writes zero counts and "-" averages. The bar
        // weights and accessibility descriptions are then left as the reused view had them.
        if (weeklySummary != null && weeklySummary.size() > 0) {
            // A bgunits value of 0 picks the mg and dL strings and 1 picks the mmol and L strings.
            // Any other value leaves the labels set when the row was inflated.
            if (appContext.getSettingAsInt("bgunits") == 0) {
                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitTop)).setText(context.getString(R.string.comm_mg));
                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitBottom)).setText(context.getString(R.string.comm_dlunit));

                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitTop14)).setText(context.getString(R.string.comm_mg));
                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitBottom14)).setText(context.getString(R.string.comm_dlunit));

                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitTop30)).setText(context.getString(R.string.comm_mg));
                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitBottom30)).setText(context.getString(R.string.comm_dlunit));

                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitTop90)).setText(context.getString(R.string.comm_mg));
                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitBottom90)).setText(context.getString(R.string.comm_dlunit));
            } else if (appContext.getSettingAsInt("bgunits") == 1) {
                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitTop)).setText(context.getString(R.string.comm_mmolunit));
                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitBottom)).setText(context.getString(R.string.comm_lunit));

                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitTop14)).setText(context.getString(R.string.comm_mmolunit));
                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitBottom14)).setText(context.getString(R.string.comm_lunit));

                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitTop30)).setText(context.getString(R.string.comm_mmolunit));
                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitBottom30)).setText(context.getString(R.string.comm_lunit));

                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitTop90)).setText(context.getString(R.string.comm_mmolunit));
                ((OnyxTextView) weekLayout.findViewById(R.id.avg_value_unitBottom90)).setText(context.getString(R.string.comm_lunit));
            }
            // All three lookups test the same key. When it is absent, the counts stay "0" and the
            // bars below get the minimum weight only.
            if (weeklySummary.containsKey(low1Str)) {
                lowStr = weeklySummary.get("lowhighrangeweek").get(0);
            }
            if (weeklySummary.containsKey(low1Str)) {
                inrangeStr = weeklySummary.get("lowhighrangeweek").get(1);
            }
            if (weeklySummary.containsKey(low1Str)) {
                highStr = weeklySummary.get("lowhighrangeweek").get(2);
            }
            LinearLayout lowLayout;
            LinearLayout inrangeLayout;
            LinearLayout highLayout;
            float lowWeight;
            float inrangeWeight;
            float highWeight;
            // The counts must be integer strings; anything else makes Integer.parseInt throw
            // NumberFormatException, which this method does not catch. If the key is present, its
            // list needs at least three entries.
            float totalValue = Integer.parseInt(lowStr)
                    + Integer.parseInt(inrangeStr)
                    + Integer.parseInt(highStr);
            // Each bar's weight is its share of 70, plus a fixed 10 added below, so an empty bar
            // stays visible. Example: counts 10, 70 and 20 give a total of 100, shares of 7, 49
            // and 14, and final weights of 17, 59 and 24. A total of 0 leaves every bar at weight
            // 10.
            if (totalValue != 0.0f) {
                lowWeight = ((float) (Integer.parseInt(lowStr)) / totalValue) * 70.0f;
                inrangeWeight = ((float) (Integer.parseInt(inrangeStr)) / totalValue) * 70.0f;
                highWeight = ((float) (Integer.parseInt(highStr)) / totalValue) * 70.0f;
            } else {
                lowWeight = 0.0f;
                inrangeWeight = 0.0f;
                highWeight = 0.0f;
            }
            lowLayout = (LinearLayout) weekLayout.findViewById(R.id.low);
            ((LinearLayout.LayoutParams) lowLayout.getLayoutParams()).weight = lowWeight + 10.0f;
            // Editing the LayoutParams weight in place does not trigger a new layout by itself, so
            // requestLayout is needed for the new proportions to appear.
            lowLayout.requestLayout();
            inrangeLayout = (LinearLayout) weekLayout.findViewById(R.id.inrange);
            ((LinearLayout.LayoutParams) inrangeLayout.getLayoutParams()).weight = inrangeWeight + 10.0f;
            inrangeLayout.requestLayout();
            highLayout = (LinearLayout) weekLayout.findViewById(R.id.high);
            ((LinearLayout.LayoutParams) highLayout.getLayoutParams()).weight = highWeight + 10.0f;
            highLayout.requestLayout();
            ((TextView) weekLayout.findViewById(R.id.lowPercentage)).setText(lowStr);
            ((TextView) weekLayout.findViewById(R.id.inrangePercentage)).setText(inrangeStr);
            ((TextView) weekLayout.findViewById(R.id.highPercentage)).setText(highStr);

            ((TextView) weekLayout.findViewById(R.id.lowPercentage)).setContentDescription(lowStr + context.getString(R.string.comm_belowtarget)  );
            ((TextView) weekLayout.findViewById(R.id.inrangePercentage)).setContentDescription(inrangeStr + context.getString(R.string.comm_withintarget)  );
            ((TextView) weekLayout.findViewById(R.id.highPercentage)).setContentDescription(highStr + context.getString(R.string.comm_abovetarget)  );

            // These four containers carry the spoken text for each average (value plus unit), so
            // screen readers read the number together with its unit.
            LinearLayout unitLayout = (LinearLayout) weekLayout.findViewById(R.id.unitLayout);
            LinearLayout unit14Layout = (LinearLayout) weekLayout.findViewById(R.id.unit14Layout);
            LinearLayout unit30Layout = (LinearLayout) weekLayout.findViewById(R.id.unit30Layout);
            LinearLayout unit90Layout = (LinearLayout) weekLayout.findViewById(R.id.unit90Layout);
            float avgReading = 0.0f;
            String low2Str="currentweek";
            // The tag string passed here still says createMyWeekSummary.
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 23, "EventListAdapter.createMyWeekSummary() lowStr : " +
                    lowStr + " inrangeStr : " + inrangeStr + " highStr : " + highStr);
            // A missing key counts as an average of "0". A present value must parse as a float, or
            // Float.parseFloat throws.
            avgReading = Float.parseFloat(weeklySummary.containsKey(low2Str) ? weeklySummary.get("currentweek").get(0) : "0");
            // An average of exactly 0 is shown as "-", and only the unit is spoken, with no
            // number.
            if (avgReading == 0) {
                ((TextView) weekLayout.findViewById(R.id.avg_value)).setText("-");
                if (appContext.getSettingAsInt("bgunits") == 0) {
                    unitLayout.setContentDescription(context.getString(R.string.COMM_mgvoicetxt)  );
                } else if (appContext.getSettingAsInt("bgunits") == 1) {
                    unitLayout.setContentDescription(context.getString(R.string.COMM_mmolvoicetxt)  );
                }
            } else {
                // The unit setting is passed to the formatter along with the value, so the same
                // number can format differently for mg/dL and mmol/L.
                String avgReadingStr = AppUtils.formatFloatOneDecimal(avgReading, appContext.getSettingAsInt("bgunits"));

                ((TextView) weekLayout.findViewById(R.id.avg_value)).setText(avgReadingStr);
                if (appContext.getSettingAsInt("bgunits") == 0) {
                    unitLayout.setContentDescription(avgReadingStr + context.getString(R.string.COMM_mgvoicetxt) );
                } else if (appContext.getSettingAsInt("bgunits") == 1) {
                    unitLayout.setContentDescription(avgReadingStr + context.getString(R.string.COMM_mmolvoicetxt));
                }

            }
            // The count is shown exactly as stored, with no parsing, so non-numeric text would
            // appear unchanged.
            String num_readingStr=weeklySummary.containsKey(low2Str) ? weeklySummary.get("currentweek").get(1) : "0";
            ((TextView) weekLayout.findViewById(R.id.num_reading)).setText(num_readingStr);

            // The previous-week, current-month and 90-day blocks repeat the current-week logic for
            // their own view ids. num_readingStr is only reassigned along the way and is not read
            // again.
            avgReading = Float.parseFloat(weeklySummary.containsKey("previousweek") ? weeklySummary.get("previousweek").get(0) : "0");
            if (avgReading == 0) {
                ((TextView) weekLayout.findViewById(R.id.avg_value_14)).setText("-");
                if (appContext.getSettingAsInt("bgunits") == 0) {
                    unit14Layout.setContentDescription(context.getString(R.string.COMM_mgvoicetxt)  );
                } else if (appContext.getSettingAsInt("bgunits") == 1) {
                    unit14Layout.setContentDescription(context.getString(R.string.COMM_mmolvoicetxt)  );
                }
            } else {
                String avgReadingStr = AppUtils.formatFloatOneDecimal(avgReading, appContext.getSettingAsInt("bgunits"));

                ((TextView) weekLayout.findViewById(R.id.avg_value_14)).setText(avgReadingStr);
                if (appContext.getSettingAsInt("bgunits") == 0) {
                    unit14Layout.setContentDescription(avgReadingStr + context.getString(R.string.COMM_mgvoicetxt) );
                } else if (appContext.getSettingAsInt("bgunits") == 1) {
                    unit14Layout.setContentDescription(avgReadingStr + context.getString(R.string.COMM_mmolvoicetxt) );
                }
            }
            ((TextView) weekLayout.findViewById(R.id.num_reading_14)).setText(num_readingStr=weeklySummary.containsKey("previousweek") ? weeklySummary.get("previousweek").get(1) : "0");



            // Same pattern for the current-month key, feeding the 30-day views.
            avgReading = Float.parseFloat(weeklySummary.containsKey("currentmonth") ? weeklySummary.get("currentmonth").get(0) : "0");
            if (avgReading == 0) {
                ((TextView) weekLayout.findViewById(R.id.avg_value_30)).setText("-");
                if (appContext.getSettingAsInt("bgunits") == 0) {
                    unit30Layout.setContentDescription(context.getString(R.string.COMM_mgvoicetxt)  );
                } else if (appContext.getSettingAsInt("bgunits") == 1) {
                    unit30Layout.setContentDescription(context.getString(R.string.COMM_mmolvoicetxt)  );
                }
            } else {
                String avgReadingStr = AppUtils.formatFloatOneDecimal(avgReading, appContext.getSettingAsInt("bgunits"));
                    ((TextView) weekLayout.findViewById(R.id.avg_value_30)).setText(avgReadingStr);
                    if (appContext.getSettingAsInt("bgunits") == 0) {
                        unit30Layout.setContentDescription(avgReadingStr + context.getString(R.string.COMM_mgvoicetxt) );
                    } else if (appContext.getSettingAsInt("bgunits") == 1) {
                        unit30Layout.setContentDescription(avgReadingStr + context.getString(R.string.COMM_mmolvoicetxt) );
                    }
            }
            ((TextView) weekLayout.findViewById(R.id.num_reading_30)).setText(num_readingStr=weeklySummary.containsKey("currentmonth") ? weeklySummary.get("currentmonth").get(1) : "0");

            // Same pattern for the 90days key, feeding the 90-day views.
            avgReading = Float.parseFloat(weeklySummary.containsKey("90days") ? weeklySummary.get("90days").get(0) : "0");
            if (avgReading == 0) {
                ((TextView) weekLayout.findViewById(R.id.avg_value_90)).setText("-");
                if (appContext.getSettingAsInt("bgunits") == 0) {
                    unit90Layout.setContentDescription(context.getString(R.string.COMM_mgvoicetxt)   );
                } else if (appContext.getSettingAsInt("bgunits") == 1) {
                    unit90Layout.setContentDescription(context.getString(R.string.COMM_mmolvoicetxt)  );
                }
            } else {
                String avgReadingStr = AppUtils.formatFloatOneDecimal(avgReading, appContext.getSettingAsInt("bgunits"));

                ((TextView) weekLayout.findViewById(R.id.avg_value_90)).setText(avgReadingStr);

                if (appContext.getSettingAsInt("bgunits") == 0) {
                    unit90Layout.setContentDescription(avgReadingStr + context.getString(R.string.COMM_mgvoicetxt) );
                } else if (appContext.getSettingAsInt("bgunits") == 1) {
                    unit90Layout.setContentDescription(avgReadingStr + context.getString(R.string.COMM_mmolvoicetxt) );
                }
            }
            ((TextView) weekLayout.findViewById(R.id.num_reading_90)).setText(num_readingStr=weeklySummary.containsKey("90days") ? weeklySummary.get("90days").get(1) : "0");
        } else {
            ((TextView) weekLayout.findViewById(R.id.lowPercentage)).setText("0");
            ((TextView) weekLayout.findViewById(R.id.inrangePercentage)).setText("0");
            ((TextView) weekLayout.findViewById(R.id.highPercentage)).setText("0");
            ((TextView) weekLayout.findViewById(R.id.avg_value)).setText("-");
            ((TextView) weekLayout.findViewById(R.id.num_reading)).setText("0");
            ((TextView) weekLayout.findViewById(R.id.avg_value_14)).setText("-");
            ((TextView) weekLayout.findViewById(R.id.num_reading_14)).setText("0");
            ((TextView) weekLayout.findViewById(R.id.avg_value_30)).setText("-");
            ((TextView) weekLayout.findViewById(R.id.num_reading_30)).setText("0");
            ((TextView) weekLayout.findViewById(R.id.avg_value_90)).setText("-");
            ((TextView) weekLayout.findViewById(R.id.num_reading_90)).setText("0");
        }
        // A single listener is shared by the arrow, stats and subtitle views. The host receives -1
        // as the position and 12 as the code, because the summary is not tied to any reading.
        View.OnClickListener summEh = new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                if (actionHandler != null) {
                    actionHandler.setSelectionOffset(-1, 12);
                }
            }
        };

        // The arrow's visibility follows the static ReadingListView.downArrowShown flag.
        ImageView indicator = (ImageView) weekLayout.findViewById(R.id.downArrow);
        // The down arrow may be absent from the layout, so both uses are null-checked. Its
        // visibility follows a static flag owned by ReadingListView, read each time the row is
        // bound.
        if (indicator != null)
            indicator.setVisibility(ReadingListView.downArrowShown? View.VISIBLE : View.INVISIBLE);

        if (indicator != null)
            indicator.setOnClickListener(summEh);
        // The stats and subtitle views are not null-checked, so the my_week layout must contain
        // both ids.
        weekLayout.findViewById(R.id.stats).setOnClickListener(summEh);
        weekLayout.findViewById(R.id.subtitle).setOnClickListener(summEh);
    }
    /*
     * Sets visibility of delete button to view GONE
     */
    private void hideDeleteButton(ViewHolder holder)
    {
        // GONE rather than INVISIBLE, so the delete area takes no space in the row.
        holder.deleteButtonLayout.setVisibility(View.GONE);
    }
    /**
     * Fills the expanded detail section of a reading row and the small icons that hint at each
     * detail. It reads the data from currentItem, so it must run inside getView after currentItem
     * is set; the event argument is used only for the travel flag. Each section reattaches the
     * shared listeners, because reused views may come from another reading.
     */
    private void bindReadingRow(ViewHolder holder, EventSet event)
    {
        RelativeLayout rowL;
        LinearLayout rowLl;

        // photo
        NoteRecord n = (NoteRecord) currentItem.getEventData().getItem(16, 0);
        // The photo row's listeners are attached whether or not a photo exists, so a reused view
        // always has them.
        rowL = (RelativeLayout) holder.detailsLayout.findViewById(R.id.l_d_photo);
        rowL.setOnClickListener(onPillClick);
        rowL.setOnTouchListener(onPillTouch);
        // A record of kind 16 names the photo file. Its text is appended directly to the photo
        // directory path, so the directory string must end with a separator.
        if (n != null) {
            setViewVisible(holder.cameraIcon, true);
            Bitmap photo = null;
            String mphotoDirPath = null;

            mphotoDirPath = DataManager.getInstance().getPhotoDir();
            String photofilename = mphotoDirPath + n.getText();
            try {
                // BitmapFactory.decodeFile returns null rather than throwing when the file is
                // missing or cannot be decoded, so the null check below handles both cases. The
                // catch covers any exception that is thrown.
                photo = BitmapFactory.decodeFile(photofilename);
            } catch(Exception e) {
                AppLogger.debug("","photo not available : " + n.getText());
                DataManager.getInstance().getLogger().logMessage(2, "ANDROID",412, "Error decoding photo");
                if (AppLogger.logsEnabled) e.printStackTrace();
            }
            if (photo != null) {
                int angle = 45; // for making rounded angle of image
                // The photo is stretched to a fixed box, 80% of the screen width wide and 40% of
                // that tall, without keeping its aspect ratio. Example: a width of 1080 gives 864
                // by 345 (345.6 truncated). The corners are then rounded with a radius of 45.
                int maxW = (int) (UiMetrics.getInstance(context).getScreenWidth() * 0.80);
                int maxH = (int) (maxW * 0.40);
                photo = Bitmap.createScaledBitmap(photo, maxW, maxH, false);
                Bitmap newbp = AppUtils.roundBitmapCorners(photo, angle);
                ((ImageView)holder.detailsLayout.findViewById(R.id.d_photo)).setImageBitmap(newbp);
                rowL.setVisibility(View.VISIBLE);
            } else {
                // An unreadable photo hides both the row and its camera icon, exactly as if there
                // were no photo record.
                rowL.setVisibility(View.GONE);
                setViewVisible(holder.cameraIcon, false);
            }

        } else {
            rowL.setVisibility(View.GONE);
            setViewVisible(holder.cameraIcon, false);
        }

        // insulins
        int count = currentItem.getEventData().countItemsOfType(7);
        // Insulin records are kind 7. The row and icon show when at least one exists, even if
        // every one of them later turns out to be pending sync.
        rowL = (RelativeLayout) holder.detailsLayout.findViewById(R.id.l_d_insulin);
        rowL.setOnClickListener(onPillClick);
        rowL.setOnTouchListener(onPillTouch);
        if (count == 0) {
            rowL.setVisibility(View.GONE);
            setViewVisible(holder.insulinIcon, false);
        } else {
            setViewVisible(holder.insulinIcon, true);
            // Slot views are looked up by names built at runtime ("d_insulin0" to "d_insulin2").
            // getIdentifier returns 0 for a missing name, so absent slots are skipped. All three
            // slots are hidden first so a reused view shows no leftover entries.
            for (int i = 0; i < 3; ++i) {
                int layoutId = this.context.getResources().getIdentifier("d_insulin" + i, "id", this.context.getPackageName());
                if (layoutId != 0)
                    ((RelativeLayout)holder.detailsLayout.findViewById(layoutId)).setVisibility(View.GONE);
            }
            // At most three slots are filled. Items pending sync are skipped, and count is raised
            // so the loop looks one item further. Shown items fill the slots in order, so a
            // skipped item leaves no gap.
            count = 3; // show at most 3 insulin items
            int slot = 0;
            // Example: items 0 and 2 are pending and items 1, 3 and 4 are not. Items 0 and 2 each
            // raise count, so the loop runs to i=4 and items 1, 3 and 4 fill slots 0, 1 and 2. A
            // null item does not raise count, so it uses up one of the loop's turns.
            for (int i = 0; i < count; ++i) {
                UnitValueRecord uvr = (UnitValueRecord) currentItem.getEventData().getItem(7, i);
                if (uvr != null) {
                    if (uvr.isPendingSync()) { // skip items pending sync, look one further
                        count++;
                        continue;
                    }
                    // The ids come from slot, not i, so shown entries pack into slots 0, 1, 2 with
                    // no gaps. Slot names above 2 have no matching views, so those lookups would
                    // return 0.
                    int layoutId = this.context.getResources().getIdentifier("d_insulin" + slot, "id", this.context.getPackageName());
                    int labelId = this.context.getResources().getIdentifier("d_insulin_label" + slot, "id", this.context.getPackageName());
                    int valueId = this.context.getResources().getIdentifier("d_insulin_value" + slot, "id", this.context.getPackageName());
                    int unitId = this.context.getResources().getIdentifier("d_insulin_unit" + slot, "id", this.context.getPackageName());
                    slot++;
                    TextView insulinLabel=(TextView) holder.detailsLayout.findViewById(labelId);

                    String insulinName=uvr.getName();
                    // Only these two exact English names are swapped for localized strings; any
                    // other name is shown unchanged.
                    if (uvr.getName().equals("Fast-acting Insulin")) {
                        insulinName = this.context.getResources().getString(R.string.comm_editviewfastactingtxt);
                    } else if (uvr.getName().equals("Long-acting Insulin")) {
                        insulinName = this.context.getResources().getString(R.string.comm_editviewlongactingtxt);
                    }
                    insulinLabel.setText(insulinName);
                    insulinLabel.setMaxLines(2);
                    insulinLabel.setEllipsize(TextUtils.TruncateAt.END);

                    ((TextView) holder.detailsLayout.findViewById(valueId)).setText("" + uvr.formatValue());
                    ((TextView) holder.detailsLayout.findViewById(unitId)).setText(uvr.getUnitLabel());
                    ((RelativeLayout) holder.detailsLayout.findViewById(layoutId)).setVisibility(View.VISIBLE);

                }
            }
            rowL.setVisibility(View.VISIBLE);

        }

        // carbs
        count = currentItem.getEventData().countItemsOfType(6);
        // The carb icon follows the count of kind-6 records, but the branch below can still turn
        // it on when there are none.
        if (count == 0) {
            setViewVisible(holder.carbsIcon, false);
        } else {

            setViewVisible(holder.carbsIcon, true);
        }
        // All three carb rows are hidden first. Only row 0 is refilled below, so rows 1 and 2
        // always stay hidden.
        for (int i = 0; i < 3; ++i) {
            int layoutId = this.context.getResources().getIdentifier("l_d_carb" + i, "id", this.context.getPackageName());
            if (layoutId != 0)
                ((RelativeLayout)holder.detailsLayout.findViewById(layoutId)).setVisibility(View.GONE);
        }
        // Only the row-0 ids are resolved, so every carb record writes into the same row.
        int labelId = this.context.getResources().getIdentifier("d_carb_label" + 0, "id", this.context.getPackageName());
        int layoutId = this.context.getResources().getIdentifier("l_d_carb" + 0, "id", this.context.getPackageName());
        int valueId = this.context.getResources().getIdentifier("d_carb_value" + 0, "id", this.context.getPackageName());
        int unitId = this.context.getResources().getIdentifier("d_carb_unit" + 0, "id", this.context.getPackageName());

        // getTotalValue() is a single total for the whole event, not a value taken from one carb
        // record.
        float carbValue = currentItem.getEventData().getTotalValue();

        // With no carb records but a positive total, row 0 shows the total under a meal title. The
        // title comes from the kind-3 record's minor index, or from the day divider for the
        // event's time when that index is missing or 0.
        if(count==0 && carbValue > 0) {
            RelativeLayout l_d_carb0_row = (RelativeLayout) holder.detailsLayout.findViewById(layoutId);
            l_d_carb0_row.setOnClickListener(onPillClick);
            l_d_carb0_row.setOnTouchListener(onPillTouch);
            LocaleContextActivity ltime = (LocaleContextActivity) currentItem.getEventData().getItem(3, 0);
            int ctxIndex;
            if(ltime != null) {
                ctxIndex=ltime.getMinorIndex();
            }else{
                ctxIndex = 0;
            }
            if(ctxIndex ==0){
                ctxIndex =  DataManager.getInstance().getDayDividerIndex(currentItem.getEventData().getTimeMillis());
            }
            String contextTitle;
            // Minor indexes 1 to 4 map to the breakfast, lunch, dinner and snack strings. Any
            // other value gives an empty title, but the row is still shown.
            switch (ctxIndex) {
                case 1:
                    contextTitle = this.context.getResources().getString(R.string.comm_breakfastreminder);
                    break;
                case 2:
                    contextTitle = this.context.getResources().getString(R.string.comm_lunchbtn);
                    break;
                case 3:
                    contextTitle = this.context.getResources().getString(R.string.comm_dinnerbtn);
                    break;
                case 4:
                    contextTitle = this.context.getResources().getString(R.string.comm_snackbtn);
                    break;
                default:
                    contextTitle="";
                    break;
            }
            ((TextView) holder.detailsLayout.findViewById(labelId)).setText(contextTitle);
            // The total is formatted with the trimmed two-decimal helper here, while reading
            // values elsewhere use formatFloatOneDecimal.
            String carbText=AppUtils.formatFloatTrimmed(carbValue, 2);

            ((TextView) holder.detailsLayout.findViewById(valueId)).setText(carbText);
            ((TextView) holder.detailsLayout.findViewById(unitId)).setText(appContext.getSettingAsString("carbUnitString"));
            l_d_carb0_row.setVisibility(View.VISIBLE);
            setViewVisible(holder.carbsIcon, true);
        }
        String carb_labelStr="";
        // The labels build up across iterations, and each pass rewrites the label view with the
        // whole string so far. Example: labels "A" and "B" give "A, " after i=0 and "A, B" after
        // i=1; the comma is left off only for the last index.
        for (int i = 0; i < count; ++i) {
            CarbRecord item = (CarbRecord) currentItem.getEventData().getItem(6, i);
            RelativeLayout l_d_carb0_row = (RelativeLayout) holder.detailsLayout.findViewById(layoutId);
            if(l_d_carb0_row!=null){
                l_d_carb0_row.setOnClickListener(onPillClick);
                l_d_carb0_row.setOnTouchListener(onPillTouch);

                // A null record hides row 0, but a later non-null record in the same loop shows it
                // again.
                if (item == null) {
                    l_d_carb0_row.setVisibility(View.GONE);
                } else {
                    if(i== count-1) {
                        carb_labelStr += item.getLabel()  ;
                    }else{
                        carb_labelStr += item.getLabel() +", ";
                    }
                    // Unlike the fallback branch above, this title ends with " : " and is left
                    // empty when there is no meal context record; there is no day-divider lookup
                    // here.
                    LocaleContextActivity ltime = (LocaleContextActivity) currentItem.getEventData().getItem(3, 0);
                    String contextTitle="";
                    if(ltime != null) {
                        switch (ltime.getMinorIndex()) {
                            case 1:
                                contextTitle = this.context.getResources().getString(R.string.comm_breakfastreminder)+" : ";
                                break;
                            case 2:
                                contextTitle = this.context.getResources().getString(R.string.comm_lunchbtn)+" : ";
                                break;
                            case 3:
                                contextTitle = this.context.getResources().getString(R.string.comm_dinnerbtn)+" : ";
                                break;
                            case 4:
                                contextTitle = this.context.getResources().getString(R.string.comm_snackbtn)+" : ";
                                break;
                        }
                    }

                    ((TextView) holder.detailsLayout.findViewById(labelId)).setText(contextTitle+carb_labelStr);
                    // Every iteration writes the same event total, so the value shown is the
                    // total, not the last record's amount.
                    carbValue = currentItem.getEventData().getTotalValue();

                    ((TextView) holder.detailsLayout.findViewById(valueId)).setText(AppUtils.formatFloatTrimmed(carbValue, 2));
                    ((TextView) holder.detailsLayout.findViewById(unitId)).setText(appContext.getSettingAsString("carbUnitString"));
                    l_d_carb0_row.setVisibility(View.VISIBLE);
                }
            }
        }

        // exercise
        ExerciseEntry e = (ExerciseEntry) currentItem.getEventData().getItem(5, 0);
        // Only the first kind-5 record is shown.
        rowL = (RelativeLayout) holder.detailsLayout.findViewById(R.id.l_d_exercise);
        rowL.setOnClickListener(onPillClick);
        rowL.setOnTouchListener(onPillTouch);
        if (e == null) {
            rowL.setVisibility(View.GONE);
            setViewVisible(holder.exerciseIcon, false);
        } else {
            setViewVisible(holder.exerciseIcon, true);
            TextView labl=null;
            // An intensity of 0 shows the name alone. Any other value puts the string resource
            // returned by getIntensityLabel() in front of the name, so that method must return a
            // valid resource id.
            if(e.getIntensity()==0){
                labl=(TextView)holder.detailsLayout.findViewById(R.id.d_exercise_label);
                labl.setText(e.getName());
            }else{
                labl=(TextView)holder.detailsLayout.findViewById(R.id.d_exercise_label);
                labl.setText(this.context.getResources().getString(e.getIntensityLabel()) + " "+ e.getName());
            }
            int amount = e.getDurationMinutes();
            // A duration of 0 blanks the value and hides the unit. The unit text is still set
            // afterwards, so it is correct when the view is reused for a row with a duration.
            if(amount==0) {
                ((TextView) holder.detailsLayout.findViewById(R.id.d_exercise_value)).setText("");
                holder.detailsLayout.findViewById(R.id.d_exercise_unit).setVisibility(View.GONE);
            }
            else {
                ((TextView) holder.detailsLayout.findViewById(R.id.d_exercise_value)).setText("" + amount);
                holder.detailsLayout.findViewById(R.id.d_exercise_unit).setVisibility(View.VISIBLE);

            }
            ((TextView) holder.detailsLayout.findViewById(R.id.d_exercise_unit)).setText(e.getUnit());
            rowL.setVisibility(View.VISIBLE);
        }

        // note
        TextRecord noteRecord = (TextRecord) currentItem.getEventData().getItem(4, 0);
        rowL = (RelativeLayout) holder.detailsLayout.findViewById(R.id.l_d_note);
        rowL.setOnClickListener(onPillClick);
        rowL.setOnTouchListener(onPillTouch);
        // A kind-4 record whose text is empty is treated the same as no note at all. getText()
        // must not return null here.
        if (noteRecord == null || noteRecord.getText().length() == 0) {
            rowL.setVisibility(View.GONE);
            setViewVisible(holder.noteIcon, false);

        } else {
            setViewVisible(holder.noteIcon, true);

            ((TextView) holder.detailsLayout.findViewById(R.id.d_note_label)).setText(noteRecord.getText());
            rowL.setVisibility(View.VISIBLE);
        }

        rowL = (RelativeLayout) holder.detailsLayout.findViewById(R.id.l_d_location);
        // The location row only appears when isUserMajor() is true. Otherwise the row and its icon
        // are hidden regardless of the data, and no listeners are attached to the row.
        if (userProfile.isUserMajor()) {
            ReadingEntry loc = (ReadingEntry) currentItem.getEventData().getItem(8, 0);
            rowL.setOnClickListener(onPillClick);
            rowL.setOnTouchListener(onPillTouch);
            holder.locationIcon.setAlpha((float) 0.8);
            holder.detailsLayout.findViewById(R.id.d_ic_location).setAlpha((float) 0.8);
            if (loc != null && loc.isValid()) {
                // A valid location with an empty getTimestamp() string shows a fixed
                // approximate-location heading; otherwise that string is shown as the label.
                if(loc.getTimestamp().isEmpty()) {
                    setViewVisible(holder.locationIcon, true);
                    ((TextView) holder.detailsLayout.findViewById(R.id.d_location_label)).setText(this.context.getResources().getString(R.string.comm_approximatelocationhdr));
                }
                else {
                    setViewVisible(holder.locationIcon, true);
                    ((TextView) holder.detailsLayout.findViewById(R.id.d_location_label)).setText(loc.getTimestamp());
                }
                rowL.setVisibility(View.VISIBLE);
            } else {
                rowL.setVisibility(View.GONE);
                setViewVisible(holder.locationIcon, false);
            }
        } else {
            setViewVisible(holder.locationIcon, false);
            rowL.setVisibility(View.GONE);
        }
        /* explicit ADD MORE */
        LinearLayout l_d_add_more = (LinearLayout) holder.detailsLayout.findViewById(R.id.l_d_add_more);
        // The add-more row always gets the listeners, but whether it is visible is decided at the
        // end by the partner-note check.
        l_d_add_more.setOnClickListener(onPillClick);
        l_d_add_more.setOnTouchListener(onPillTouch);
        rowL.setOnTouchListener(onPillTouch);
        // plane
        rowL = (RelativeLayout) holder.detailsLayout.findViewById(R.id.l_d_plane);
        // Uses the event argument instead of currentItem. A null event hides the plane row.
        if (event != null && event.isTravelFlag()) {
            setViewVisible(holder.planeIcon, true);
            rowL.setVisibility(View.VISIBLE);
        } else {
            setViewVisible(holder.planeIcon, false);
            rowL.setVisibility(View.GONE);
        }

        rowLl = (LinearLayout) holder.detailsLayout.findViewById(R.id.l_partner_note);
        // A glucose record whose note is exactly "HK" shows the partner-note row instead of
        // add-more; the two rows are never visible together. getNote() must not return null when a
        // record is present.
        GlucoseRecord gr = (GlucoseRecord) currentItem.getEventData().getItem(1, 0);
        if (gr != null && gr.getNote().equals("HK")) {
            rowLl.setVisibility(View.VISIBLE);
            l_d_add_more.setVisibility(View.GONE);
        } else{
            l_d_add_more.setVisibility(View.VISIBLE);
            rowLl.setVisibility(View.GONE);
        }
    }
    /**
     * Hides with GONE rather than INVISIBLE, so hidden icons take no space in the icon list.
     */
    private void setViewVisible(View v, boolean visible)
    {
        if (visible)
            v.setVisibility(View.VISIBLE);
        else
            v.setVisibility(View.GONE);
    }
    /*
     * Sets visibility of delete button to view VISIBLE
     */
    private void showDeleteButton(ViewHolder holder)
    {
        // Only shows the button. If markerEnabled is false the button keeps whatever visibility it
        // had, so callers hide it explicitly when needed.
        if(markerEnabled)
        {
            holder.deleteButtonLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * After layout, records the pill's hit rect and the row layout in the shared RowLayoutCache
     * for this position. Each call replaces the global-layout listener left by the previous bind of
     * the same row, so the recording repeats on every layout pass for the current position only.
     */
    public void trackPillRect(final RelativeLayout line1, final LinearLayout item, final int pos, final ViewHolder holder)
    {
        // A new listener is built on every bind, capturing this bind's position, views and holder.
        final ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Record the pill's hit rect and the row layout once the row is laid out.
                View pill = line1.getChildAt(0);
                Rect pivotRect = new Rect();
                // getHitRect gives the pill's bounds in its parent's coordinates, not screen
                // coordinates.
                pill.getHitRect(pivotRect);
                RowLayoutCache cache = RowLayoutCache.getInstance();
                // This first entry uses getItemViewType, which returns 0 for a position past the
                // end of the list. The keyed entries below are written only while the position is
                // still inside the list, because the list can shrink before the layout pass runs.
                cache.addRect(pivotRect, getItemViewType(pos), pos);
                if(pos < items.size()) {
                    ReadingItem tempValues = items.get(pos);

                    cache.putRectAt(pivotRect, tempValues.getType(), pos);
                    cache.putCellRect(pos, tempValues.getType(), pivotRect);
                    // The pill's grandparent is taken to be the row's LinearLayout. The layout
                    // files must keep that nesting, or this cast fails.
                    LinearLayout flag = (LinearLayout) pill.getParent().getParent();
                    // Stored both by the item's own position and by the list index, so the layout
                    // can be looked up either way.
                    cache.putLayoutAt(tempValues.getPosition(), pos, flag);
                    cache.putConstLayout(pos, flag);
                    AppLogger.debug("APPROACH3", " tempValues.getType() " + tempValues.getType() + " pillPivotRect.left : " + pivotRect.left +
                            " pillPivotRect.right : " + pivotRect.right + " pillPivotRect.top : " + pivotRect.top +
                            " pillPivotRect.bottom : " + pivotRect.bottom);
                    DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 23, "tempValues.getType() " + tempValues.getType() + " pillPivotRect.left : " + pivotRect.left +
                            " pillPivotRect.right : " + pivotRect.right + " pillPivotRect.top : " + pivotRect.top +
                            " pillPivotRect.bottom : " + pivotRect.bottom);
                }
            }
        };
        // Removing the holder's earlier listener stops a recycled row from recording rects for a
        // position it no longer shows. Without a holder, listeners are never removed and build up.
        if (holder != null) {
            if (holder.pillLayoutListener != null)
                line1.getViewTreeObserver().removeGlobalOnLayoutListener(holder.pillLayoutListener);
            holder.pillLayoutListener = listener;
        }
        // The listener stays registered after it fires, so it runs again on every global layout
        // until the next bind replaces it.
        line1.getViewTreeObserver().addOnGlobalLayoutListener(listener);

    }

    @Override
    public int getCount() {

        // An empty list still reports one row, so getView can show its "No Data" placeholder.
        if (items.size()<=0) {
            return 1;
        } else {
            return items.size();
        }

    }

    @Override
    public ReadingItem getItem(int position) {
        // Returns null for the placeholder row and for any other out-of-range position.
        if (position >= 0 && position < items.size()) {
            return items.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are list positions, so they change when items are inserted or removed.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the list, such as the empty-list placeholder, report type 0.
        if(position < items.size()) {
            return items.get(position).getType();
        }
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover every value getType() can return (0 to 4). If it did not, the list could hand
        // getView a convertView inflated for another row type.
        return 5;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates and caches views only when convertView is null, then always rebinds every
        // field. The list passes convertView only for the same view type, so a reused holder has
        // the fields for this item's type.
        ViewHolder holder = null;
        TextView text = null;
        // Cleared first so that the empty-list path and later checks never see the item from the
        // previous call.
        this.currentItem = null;
        View cv = convertView;
        if(position<items.size()) {
            this.currentItem = items.get(position);
            if (convertView == null) {
                holder = new ViewHolder();
                holder.rowIndex = position;

                // item types: 0 reading, 1 separator, 2 weekly summary, 3 large reading, 4 no readings
                if (this.currentItem.getType() == 0 || this.currentItem.getType() == 3) {
                    // The host DataManager is told the type (0 or 3) of the row whose view was
                    // just inflated; this happens only for newly inflated views, not on reuse.
                    appContext.setSelectedIndex(this.currentItem.getType());
                    if (this.currentItem.getType() == 0) {
                         cv = inflater.inflate(R.layout.reading_list_item, null);
                        }
                    else if (this.currentItem.getType() == 3) {
                            cv = inflater.inflate(R.layout.big_reading_list_item, null);
                        }

                    // Reading and large-reading layouts must share all of these ids. Holder fields
                    // for views missing from a layout stay null, and most of them are used later
                    // without null checks.
                    holder.addMoreNotesText = (TextView)cv.findViewById(R.id.d_text_add_more_notes);
                    holder.addMoreIcon =  (ImageView)cv.findViewById(R.id.iv_add_more);
                    holder.timeText = (TextView) cv.findViewById(R.id.time);
                    holder.meridiemText = (TextView) cv.findViewById(R.id.meridiem);
                    holder.pillView = (View) cv.findViewById(R.id.pill);
                    holder.readingText = (TextView) cv.findViewById(R.id.reading);
                    holder.lowHighText = (TextView) cv.findViewById(R.id.low_high_text);
                    holder.mealIcon = (ImageView) cv.findViewById(R.id.ic_meal);
                    holder.iconList = (LinearLayout) cv.findViewById(R.id.icon_list);
                    holder.detailsLayout = (LinearLayout) cv.findViewById(R.id.details);
                    holder.planeIcon = (ImageView) cv.findViewById(R.id.ic_plane);
                    holder.cameraIcon = (ImageView) cv.findViewById(R.id.ic_camera);
                    holder.carbsIcon = (ImageView) cv.findViewById(R.id.ic_carbs);
                    holder.insulinIcon = (ImageView) cv.findViewById(R.id.ic_insulin);
                    holder.exerciseIcon = (ImageView) cv.findViewById(R.id.ic_exercise);
                    holder.noteIcon = (ImageView) cv.findViewById(R.id.ic_note);
                    holder.locationIcon = (ImageView) cv.findViewById(R.id.ic_location);
                    holder.dividerView = (View) cv.findViewById(R.id.divider);
                    holder.unitLayout = (LinearLayout) cv.findViewById(R.id.unit);
                    holder.unitPart1Text = (TextView) cv.findViewById(R.id.unit_part1);
                    holder.unitPart2Text = (TextView) cv.findViewById(R.id.unit_part2);
                    holder.line1Layout = (RelativeLayout) cv.findViewById(R.id.line1);
                    holder.itemLayout = (LinearLayout) cv.findViewById(R.id.item);
                    holder.leftItemLayout = (RelativeLayout) cv.findViewById(R.id.leftItem);
                    // Like rowIndex, this records the position at inflation only and is not
                    // updated when the view is reused.
                    holder.position=position;
                    holder.deleteButtonLayout = (LinearLayout) cv.findViewById(R.id.deleteBtnLayout);
                    holder.deleteRowView = (DeleteTableViewRow) cv.findViewById(R.id.deleteBtnTxtView);
                    holder.partnerIcon = (ImageView) cv.findViewById(R.id.ic_partner);

                } else if (this.currentItem.getType() == 1) {
                    cv = inflater.inflate(R.layout.list_item_separator, null);
                    holder.titleText = (TextView) cv.findViewById(R.id.listTitle);
                } else if (this.currentItem.getType() == 2) {
                    // The period captions and unit labels are written only at inflation. Later
                    // binds refresh values and unit labels through bindSummary.
                    cv = inflater.inflate(R.layout.my_week, null);
                    holder.weekLayout = (LinearLayout) cv.findViewById(R.id.myweek_layout);
                    String past_day_txt=this.context.getResources().getString(R.string.comm_pastdaybtn);
                    // The pastday string is a format pattern that takes the day count. Example: a
                    // pattern of "%d days" gives "(7 days)" for the description and "14 days", "30
                    // days" and "90 days" for the other captions.
                    String description = "(" + String.format(past_day_txt, 7) + ")";
                    String past14DaysStr = String.format(past_day_txt, 14);
                    String past30DaysStr = String.format(past_day_txt, 30);
                    String past90DaysStr = String.format(past_day_txt, 90);
                    TextView descriptionText = (OnyxTextView) cv.findViewById(R.id.description);
                    TextView past_7days = (OnyxTextView) cv.findViewById(R.id.past7days);
                    TextView past_14Days = (OnyxTextView) cv.findViewById(R.id.past14Days);
                    TextView past_30Days = (OnyxTextView) cv.findViewById(R.id.past30Days);
                    TextView past_90Days = (OnyxTextView) cv.findViewById(R.id.past90Days);
                    descriptionText.setText(description);
                    past_7days.setText(String.format(past_day_txt, 7));
                    past_14Days.setText(past14DaysStr);
                    past_30Days.setText(past30DaysStr);
                    past_90Days.setText(past90DaysStr);
                    if (appContext.getSettingAsInt("bgunits") == 0) {
                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitTop)).setText(this.context.getString(R.string.comm_mg));
                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitBottom)).setText(context.getString(R.string.comm_dlunit));

                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitTop14)).setText(this.context.getString(R.string.comm_mg));
                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitBottom14)).setText(context.getString(R.string.comm_dlunit));

                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitTop30)).setText(this.context.getString(R.string.comm_mg));
                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitBottom30)).setText(context.getString(R.string.comm_dlunit));

                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitTop90)).setText(this.context.getString(R.string.comm_mg));
                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitBottom90)).setText(context.getString(R.string.comm_dlunit));
                    } else if (appContext.getSettingAsInt("bgunits") == 1) {
                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitTop)).setText(this.context.getString(R.string.comm_mmolunit));
                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitBottom)).setText(context.getString(R.string.comm_lunit));

                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitTop14)).setText(this.context.getString(R.string.comm_mmolunit));
                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitBottom14)).setText(context.getString(R.string.comm_lunit));

                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitTop30)).setText(this.context.getString(R.string.comm_mmolunit));
                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitBottom30)).setText(context.getString(R.string.comm_lunit));

                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitTop90)).setText(this.context.getString(R.string.comm_mmolunit));
                        ((OnyxTextView) cv.findViewById(R.id.avg_value_unitBottom90)).setText(context.getString(R.string.comm_lunit));
                    }
                } else if (this.currentItem.getType() == 4) {
                    // This layout has no holder fields, so binding does nothing for type 4 rows.
                    cv = inflater.inflate(R.layout.list_item_noreadings, null);
                }

                // Every new view is tagged with a holder, even an empty one, so the cast on reuse
                // never returns null.
                cv.setTag(holder);
            }else{
                // A reused view keeps its tag, so its cached child references are reused instead
                // of being looked up again.
                holder=(ViewHolder)convertView.getTag();
                cv = convertView;
            }
            if (this.currentItem.getType() == 0 || this.currentItem.getType() == 3) {
                // flagged events do not offer adding notes
                FlaggedText status = this.currentItem.getEventData().getStatus();
                // A flagged event hides the add-more text and icon. Both are set in each branch
                // because a reused view may come from an unflagged row.
                if(status!=null&&status.isFlagged()){
                    holder.addMoreNotesText.setVisibility(View.GONE);
                    holder.addMoreIcon.setVisibility(View.GONE);
                }else{
                    holder.addMoreNotesText.setVisibility(View.VISIBLE);
                    holder.addMoreIcon.setVisibility(View.VISIBLE);
                }
            }
        }else{
            // Reached only when the list is empty, since getCount reports exactly the list size
            // otherwise.
            cv = convertView;
        }
        // For an empty list a new TextView is created on each call and any convertView is ignored.
        if (items.size()<=0) {
            cv = new TextView(context);
            text = (TextView) cv;
            text.setText("No Data");
        } else {
            if (this.currentItem.getType() == 0 || this.currentItem.getType() == 3) {
                // If the item is a reading, populate the fields with data for the reading or set of readings.
                if(holder!=null){
                    if (holder.timeText!= null) {
                        holder.timeText.setText(this.currentItem.getTimeText());
                        // The spoken time assumes the text has two digits before a separator at
                        // index 2. Example: "09:45" becomes "09" plus the hour word plus "45" plus
                        // the minute word. Text shorter than 2 characters throws
                        // StringIndexOutOfBoundsException.
                        holder.timeText.setContentDescription(this.currentItem.getTimeText().substring(0, 2) + context.getResources().getString(R.string.comm_hour) +this.currentItem.getTimeText().substring(3) + context.getResources().getString(R.string.comm_minbtn));
                    }
                    if (holder.meridiemText != null) {
                        holder.meridiemText.setText(this.currentItem.getNotes());
                    }
                    // A positive TimeFormat setting hides the meridiem with INVISIBLE, so its
                    // space is kept and the time does not shift.
                    if (appContext.getSettingAsInt("TimeFormat") > 0) {
                        holder.meridiemText.setVisibility(View.INVISIBLE);
                    }else{
                        holder.meridiemText.setVisibility(View.VISIBLE);
                    }
                }

                float value = this.currentItem.getValue();
                // This one formatted string is used for the pill text and, with the unit suffix,
                // for its spoken description.
                String reading = AppUtils.formatFloatOneDecimal(value, appContext.getSettingAsInt("bgunits"));
                String voiceover = "";

                if (holder != null) {
                    if (appContext.getSettingAsInt("bgunits") == 0) {
                        holder.unitPart1Text.setText(this.context.getString(R.string.comm_mg));
                        holder.unitPart2Text.setText(this.context.getString(R.string.comm_dlunit));
                        voiceover = reading + this.context.getResources().getString(R.string.COMM_mgvoicetxt);
                    } else if (appContext.getSettingAsInt("bgunits") == 1) {
                        // For mmol/L rows in Russian or Ukrainian, type 0 rows get extra right
                        // padding on the unit block. Other locales and type 3 rows keep their
                        // current padding.
                        Locale locale = DataManager.getInstance().getCurrentLocale();

                        String deviceLanguage = locale.getLanguage();

                        Boolean shouldApplyMargin = false;
                        Locale ruLocale = new Locale("ru");
                        Locale ukLocale = new Locale("uk");
                        if (deviceLanguage.equals(ruLocale.getLanguage()) || deviceLanguage.equals(ukLocale.getLanguage())) {
                            shouldApplyMargin = true;
                        }
                        if (currentItem.getType() == 0 && shouldApplyMargin) {
                            // densityDpi / 160 is integer division before the multiply. Example:
                            // 480 dpi gives 3 * 2.5 = 7.5, cast to 7 pixels; 420 dpi gives 2 * 2.5
                            // = 5. Anything under 160 dpi gives 0.
                            int margin = (int) (context.getResources().getDisplayMetrics().densityDpi / 160 * 2.5);
                            holder.unitLayout.setPadding(0, 0, margin, 0);
                        }
                        holder.unitPart1Text.setText(this.context.getString(R.string.comm_mmolunit));
                        holder.unitPart2Text.setText(this.context.getString(R.string.comm_lunit));
                        voiceover = reading + this.context.getResources().getString(R.string.COMM_mmolvoicetxt);
                    }
                }
                FlaggedText status = this.currentItem.getEventData().getStatus();
                // Flagged events never offer delete. The type test cannot fail in this branch,
                // because only types 0 and 3 reach it.
                if ((status != null && status.isFlagged()) || (this.currentItem.getType() != 0 && this.currentItem.getType() != 3)) {
                    if (holder != null) {
                        hideDeleteButton(holder);
                    }
                } else {
                    // Only kinds 1 and 22 bind the swipe-to-delete row and start tracking the pill
                    // rect. Kind 22 also shows the delete button straight away; kind 1 leaves that
                    // to the level switch below.
                    int readingType = this.currentItem.getEventData().computeKind();
                    if (readingType == 1) {
                        AppLogger.verbose("DeleteRowModel", "reading : " + reading);
                        DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 23, "EventListAdapter.getView() readingText : " + reading);
                        if (holder != null) {
                            holder.deleteRowView.bindRow(position, (int) value, this.currentItem.getType(), this.currentItem.getEventData().computeKind(),
                                    actionHandler, holder.line1Layout, holder.leftItemLayout, holder.pillView, holder.deleteButtonLayout,
                                    holder.deleteRowView);
                            // Tracking starts only for rows that support deleting, so the cache
                            // holds rects only for those positions.
                            trackPillRect(holder.line1Layout, holder.itemLayout, position, holder);
                        }
                    }
                    if (this.currentItem.getEventData().computeKind() == 22) {
                        if (holder != null) {
                            holder.deleteRowView.bindRow(position, (int) value, this.currentItem.getType(), this.currentItem.getEventData().computeKind(),
                                    actionHandler, holder.line1Layout, holder.leftItemLayout, holder.pillView, holder.deleteButtonLayout,
                                    holder.deleteRowView);
                            trackPillRect(holder.line1Layout, holder.itemLayout, position, holder);
                            AppLogger.verbose("LOOSE_NOTES", "type : " + this.currentItem.getType() + " reading type : " + this.currentItem.getEventData().computeKind() +
                                    " position : " + position + " time : " + holder.timeText.getText().toString() + holder.meridiemText.getText().toString());
                            DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 23, "EventListAdapter.getView() type : " +
                                    this.currentItem.getType() + " reading type : " + this.currentItem.getEventData().computeKind() + " position : " + position +
                                    " time : " + holder.timeText.getText().toString() + holder.meridiemText.getText().toString());
                            showDeleteButton(holder);
                        }
                    }
                }

                    // event levels: 0 below target, 1 in target, 2 above target, 3 extreme low, 4 extreme high
                    switch (appContext.getEventLevel(this.currentItem.getEventData())) {
                        // For levels 0, 1 and 2, kind 1 rows get the manual pill background and
                        // the delete button, and every other kind gets the plain background with
                        // the button hidden. This can hide a button a kind-22 row showed just
                        // above.
                        case 1: {
                            if(holder!=null) {
                                holder.readingText.setText(reading);
                                if (this.currentItem.getEventData().computeKind() == 1) {
                                    showDeleteButton(holder);
                                    holder.pillView.setBackgroundResource(R.drawable.bg_pill_inrange_manual);
                                } else {
                                    holder.pillView.setBackgroundResource(R.drawable.bg_pill_inrange);
                                    holder.deleteButtonLayout.setVisibility(View.GONE);
                                }
                                holder.pillView.setContentDescription(this.context.getString(R.string.comm_withintarget)  + voiceover);
                            }
                            break;
                        }
                        case 2: {
                            if(holder!=null) {
                                holder.readingText.setText(reading);
                                holder.pillView.setContentDescription(this.context.getString(R.string.comm_abovetarget)  + voiceover);
                                if (this.currentItem.getEventData().computeKind() == 1) {
                                    showDeleteButton(holder);
                                    holder.pillView.setBackgroundResource(R.drawable.bg_pill_high_manual);
                                } else {
                                    holder.pillView.setBackgroundResource(R.drawable.bg_pill_high);
                                    holder.deleteButtonLayout.setVisibility(View.GONE);
                                }
                            }
                            break;
                        }
                        // Levels 4 and 3 set neither the reading text nor a spoken description.
                        // The next switch hides the number and shows the HI or LO label instead.
                        case 4: {
                            if(holder!=null) {
                                if (this.currentItem.getEventData().computeKind() == 1) {
                                    holder.pillView.setBackgroundResource(R.drawable.bg_pill_high_manual);
                                    showDeleteButton(holder);
                                } else {
                                    holder.pillView.setBackgroundResource(R.drawable.bg_pill_high);
                                    holder.deleteButtonLayout.setVisibility(View.GONE);
                                }
                            }
                            break;
                        }
                        case 0: {
                            if(holder!=null) {
                                holder.readingText.setText(reading);
                                holder.pillView.setContentDescription(this.context.getString(R.string.comm_belowtarget)  + voiceover);
                                if (this.currentItem.getEventData().computeKind() == 1) {
                                    showDeleteButton(holder);
                                    holder.pillView.setBackgroundResource(R.drawable.bg_pill_low_manual);
                                } else {
                                    holder.pillView.setBackgroundResource(R.drawable.bg_pill_low);
                                    holder.deleteButtonLayout.setVisibility(View.GONE);
                                }
                            }
                            break;
                        }
                        case 3: {
                            if(holder!=null) {
                                if (this.currentItem.getEventData().computeKind() == 1) {
                                    holder.pillView.setBackgroundResource(R.drawable.bg_pill_low_manual);
                                    showDeleteButton(holder);
                                } else {
                                    holder.pillView.setBackgroundResource(R.drawable.bg_pill_low);
                                    holder.deleteButtonLayout.setVisibility(View.GONE);
                                }
                            }
                            break;
                        }
                    }

                    // When there is no glucose record, the partner icon keeps the visibility left
                    // by the view's previous use.
                    if(holder!=null) {
                        GlucoseRecord grecord = (GlucoseRecord) this.currentItem.getEventData().getItem(1, 0);
                        if (grecord != null) {
                            String greco = grecord.getNote();
                            if (greco.equals("HK")) {
                                holder.partnerIcon.setVisibility(View.VISIBLE);
                            } else {
                                holder.partnerIcon.setVisibility(View.INVISIBLE);
                            }
                        }
                    }
                // The level is computed again here. This switch controls which views are shown,
                // while the one above chose colours.
                int eventLevel = appContext.getEventLevel(this.currentItem.getEventData());
                switch (eventLevel) {
                    case 4:
                    case 3: {
                        if(holder!=null) {
                            holder.readingText.setVisibility(View.GONE);
                            holder.mealIcon.setVisibility(View.GONE);
                            holder.unitLayout.setVisibility(View.GONE);
                            if (holder.lowHighText != null) {
                                holder.lowHighText.setVisibility(View.VISIBLE);
                                if (eventLevel == 4) {
                                    holder.lowHighText.setText(this.context.getString(R.string.comm_hibtn));
                                } else {
                                    holder.lowHighText.setText(this.context.getString(R.string.comm_lobtn));
                                }
                            }
                        }
                        break;
                    }
                    // Reverses what levels 3 and 4 hide, so a recycled view from a HI/LO row shows
                    // its number and unit again.
                    default: {
                        if(holder!=null) {
                            holder.readingText.setVisibility(View.VISIBLE);
                            holder.unitLayout.setVisibility(View.VISIBLE);
                            if (holder.lowHighText != null) {
                                holder.lowHighText.setVisibility(View.GONE);
                            }


                            // Major index 1, 2 or 3 picks the pre_apple, post_apple or fasting
                            // drawable, using the _big variant for type 3 rows. A missing record
                            // or any other index leaves an invisible placeholder so the layout
                            // does not shift.
                            LocaleContextActivity clocaleContext = (LocaleContextActivity) this.currentItem.getEventData().getItem(3, 0);
                            editViewUtils = UiMetrics.getInstance(context);
                            ImageView mealIcon = holder.mealIcon;
                            if (mealIcon != null)
                            {
                                // the meal context may be missing
                                if (clocaleContext == null) {
                                    holder.mealIcon.setVisibility(View.INVISIBLE);
                                }
                                else if (clocaleContext.getMajorIndex() == 1) {
                                    holder.mealIcon.setVisibility(View.VISIBLE);
                                    if (this.currentItem.getType() == 0) {
                                        holder.mealIcon.setImageResource(R.drawable.pre_apple_white);
                                    } else {
                                        holder.mealIcon.setImageResource(R.drawable.pre_apple_white_big);
                                    }
                                } else if (clocaleContext.getMajorIndex() == 2) {
                                    holder.mealIcon.setVisibility(View.VISIBLE);
                                    if (this.currentItem.getType() == 0) {
                                        holder.mealIcon.setImageResource(R.drawable.post_apple_white);
                                    } else {
                                        holder.mealIcon.setImageResource(R.drawable.post_apple_white_big);
                                    }
                                } else if (clocaleContext.getMajorIndex() == 3) {
                                    holder.mealIcon.setVisibility(View.VISIBLE);
                                    if (this.currentItem.getType() == 0) {
                                        holder.mealIcon.setImageResource(R.drawable.fastingicon);
                                    } else {
                                        holder.mealIcon.setImageResource(R.drawable.fastingicon_big);
                                    }
                                } else {
                                    holder.mealIcon.setVisibility(View.INVISIBLE);
                                }
                                holder.mealIcon.refreshDrawableState();

                            }
                        }
                        break;
                    }
                }
                // An expanded row swaps its icon strip for the detail section and takes the
                // details background colour.
                if(holder!=null) {
                    if (this.currentItem.isExpanded()) {
                        holder.iconList.setVisibility(View.GONE);
                        holder.detailsLayout.setVisibility(View.VISIBLE);
                        cv.setBackgroundColor(this.context.getResources().getColor(R.color.list_details_bg));
                    } else {
                        holder.iconList.setVisibility(View.VISIBLE);
                        holder.detailsLayout.setVisibility(View.GONE);
                        cv.setBackgroundColor(this.context.getResources().getColor(R.color.list_item_bg));
                    }

                    // The pill shows only for kinds 0 and 1, and only while the item says it is
                    // visible.
                    if (this.currentItem.isPillVisible() && (this.currentItem.getEventData().computeKind() == 0 || this.currentItem.getEventData().computeKind() == 1)) {
                        holder.pillView.setVisibility(View.VISIBLE);
                    } else {
                        holder.pillView.setVisibility(View.GONE);
                    }
                }


                // Runs for every reading row, collapsed or not, so the icon strip stays in sync
                // with the data that fills the details.
                bindReadingRow(holder, this.currentItem.getEventData());

                // The pill uses the same shared listeners as the detail rows, with id R.id.pill.
                // These calls do not check holder for null.
                holder.pillView.setOnClickListener(onPillClick);
                holder.pillView.setOnTouchListener(onPillTouch);

                if(holder!=null) {
                    // The divider uses INVISIBLE, so disabled rows keep the same height.
                    if (this.currentItem.isEnabled()) {
                        holder.dividerView.setVisibility(View.VISIBLE);
                    } else {
                        holder.dividerView.setVisibility(View.INVISIBLE);
                    }
                }

            } else if (this.currentItem.getType() == 1) {
                // separator title
                if(holder!=null) {
                    // Separator rows only need their title text.
                    if (holder.titleText != null) {
                        holder.titleText.setText(this.currentItem.getLabel());
                    }
                }
            } else if (this.currentItem.getType() == 2) {
               if(holder!=null) {
                    if (holder.weekLayout != null) {
                        // The summary is fully rebound on each call, so a new map from
                        // setWeeklySummary shows on the next getView.
                        bindSummary(holder.weekLayout);
                    }
               }
            }
        }

        // Only runs on a summary view that has already been measured. A freshly inflated view has
        // height 0 and is skipped until a later bind.
        if(this.currentItem!= null && this.currentItem.getType() == 2) {
            if(cv!=null && cv.getHeight() >0){
                View tableLayout = cv.findViewById(R.id.table);
                if( tableLayout != null)
                {
                    int y = (int)tableLayout.getY();
                    View view = cv.findViewById(R.id.myweekInnerlayout);
                    if(view  != null) {
                        ViewGroup.MarginLayoutParams rlp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                        if(rlp  != null) {
                            // The inner block's top margin is the item's getCount() minus the
                            // table's current Y, clamped at 0. Example: 300 and 120 give 180; 300
                            // and 400 give -100, which becomes 0.
                            rlp.topMargin = currentItem.getCount() - y;
                            if (rlp.topMargin <= 0)
                                rlp.topMargin = 0;
                            view.setLayoutParams(rlp);
                        }
                    }
                }
            }
        }

        // The holder, listeners and cache entries set above all stay attached to this view for its
        // next reuse.
        return cv;

    }

    /**
     * Must be set before any row is tapped and before rows are bound for deleting, because both
     * pass this handler on without a null check.
     */
    public void setActionHandler(ViewHost handler) { actionHandler = handler; }

    /**
     * Replaces the map used by bindSummary; null is accepted and shown as empty.
     */
    public void setWeeklySummary(HashMap<String, ArrayList<String>> summary) { weeklySummary = summary; }

    /**
     * Only stores the flag; nothing in this class reads readOnly.
     */
    protected void setReadOnly(boolean flag) { readOnly = flag; }


    /**
     * Holds child views looked up once at inflation. Reading rows fill most of the fields,
     * separators only titleText, summaries only weekLayout, and no-readings rows none.
     */
    public static class ViewHolder // for ViewHolder pattern
    {
        public TextView  addMoreNotesText;
        public ImageView addMoreIcon;
        public TextView timeText;
        public TextView meridiemText;
        public TextView readingText;
        public TextView lowHighText;
        public TextView titleText;
        public TextView unitPart1Text;
        public TextView unitPart2Text;
        public ImageView mealIcon;
        public ImageView planeIcon;
        public ImageView cameraIcon;
        public ImageView carbsIcon;
        public ImageView insulinIcon;
        public ImageView  exerciseIcon;
        public ImageView noteIcon;
        public ImageView locationIcon;
        public ImageView partnerIcon;
        public LinearLayout weekLayout;
        public LinearLayout iconList;
        public LinearLayout detailsLayout;
        public LinearLayout unitLayout;
        public LinearLayout itemLayout;
        public RelativeLayout line1Layout;
        public RelativeLayout leftItemLayout;
        public View pillView;
        public View dividerView;
        /**
         * Set only when the view is first inflated. It is not updated when the view is reused for
         * another position.
         */
        public int rowIndex;
        public int position;
        public LinearLayout deleteButtonLayout;
        public DeleteTableViewRow deleteRowView;
        /**
         * The global-layout listener trackPillRect last registered for this row, kept so the next
         * bind can remove it before adding its own.
         */
        ViewTreeObserver.OnGlobalLayoutListener pillLayoutListener;

    } 
}
