/*
 * Shows ReadingItem rows in a ListView and ties scrolling to two overlay helpers: a PillView that
 * animates the pill of the event row at the top, and a ListTitleController that slides date titles
 * when a header row reaches the top. onScroll tracks the first visible adapter position. When that
 * position changes, it ends the old row's animation with stopAnimation and starts the new row's
 * with startAnimation. While the same row stays on top, it feeds that row's vertical offset to
 * doAnimate. Taps toggle event-row details, touches close an open delete row, and the title is set
 * from DataManager's note items when the list reaches either end.
 */
package app.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.R;
import com.soltetix.contour.editview.DeleteTableViewRow;

import app.analytics.AnalyticsProxy;
import app.model.DeleteRowManager;
import app.model.EventSet;

import java.util.Vector;

public class ReadingListView extends ListView implements AdapterView.OnItemClickListener, AbsListView.OnScrollListener, DeleteTableViewRow.OnDeleteTouchListener,
        ActivityCallbacks {


    private PillView swipeHelper;
    private ListTitleController pillHelper;
    /**
     * Adapter position whose animation is running; -1 means none. It starts at -1 and is reset to
     * -1 when the list comes to rest at the top.
     */
    private int selectedPosition;
    /**
     * Row whose animation was last started. setSelectionFromTop sets it to the jump target so the
     * next scroll can tell whether the top row actually changed.
     */
    private int previousPosition = -1;
    /**
     * Last state reported to onScrollStateChanged; onScroll animates only while this is not idle.
     */
    private int scrollState;
    private boolean pendingScroll = false;
    private Context context;
    private int touchSlop;
    private DeleteListener deleteListener;
    private float downX = 0;
    private float downY = 0;
    private PointProvider pointProvider;
    private ViewHost listHost;
    /**
     * Compared with the new first visible position so scrolling is announced only when the top row
     * changes.
     */
    private int lastFirstVisible;
    private TextToSpeech speech;

    View contentView;
    View listHeaderView;
    View leftArrowView;
    View rightArrowView;
    TranslateAnimation slideAnimation;
    /**
     * Static, so once any instance hides the arrows on scroll, no instance tries to hide them
     * again.
     */
    public static boolean downArrowShown = true;
    boolean swiped;

    public ReadingListView(Context context, ViewHost listHost) {
        super(context);
        this.context = context;
        this.listHost = listHost;
        ViewConfiguration vc = ViewConfiguration.get(context);
        touchSlop = vc.getScaledTouchSlop();
        init();
    }

    /**
     * deltaX is the top child's Y, which reaches 0 or below as the child scrolls off. Example with
     * headerHeight 120: y -50 gives offset 70, so the animation continues; y -130 gives -10, so
     * stopAnimation runs with down true.
     */
    private void doAnimate(int deltaX) {
        try {

            final ReadingItem ev = (ReadingItem) getAdapter().getItem(selectedPosition);

            if (ev == null) {
                return;
            }
            int type = ev.getType();
            switch (type) {
                case 1: // header row

                    pillHelper.setScrollOffset(pillHelper.headerHeight + deltaX);
                    if (pillHelper.headerHeight + deltaX >= 0) {

                        return;
                    }
                    stopAnimation(selectedPosition, true);
                    return;

                // Event rows whose kind is not 0 or 1 fall through to default and are not
                // animated.
                case 3:
                case 0:
                    // only event kinds 0 and 1 carry a pill
                    if (ev.getEventData().computeKind() == 0 ||
                            ev.getEventData().computeKind() == 1) {

                        Point result = pointProvider.getPoint(ev.getPosition());
                        swipeHelper.updateProgress(swipeHelper.viewHeight + deltaX, result);

                        if ((swipeHelper.viewHeight + deltaX) >= 0) {
                            return;
                        }
                        stopAnimation(selectedPosition, true);
                        return;
                    }
                default:
                    break;
            }
        } catch (Exception e) {
            if (AppLogger.logsEnabled) {
                e.printStackTrace();
                AppLogger.error("doAnimate", "Event is NULL !!");
            }
        }
    }

    /**
     * Starts with no selected row. The TextToSpeech engine is created here so onScroll can speak
     * later.
     */
    private void init() {

        swipeHelper = new PillView(context, listHost);
        pillHelper = new ListTitleController(context, listHost);
        setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
        setVerticalScrollBarEnabled(true);
        setOnItemClickListener(this);
        setOnScrollListener(this);
        setDivider(new ColorDrawable(Color.TRANSPARENT));
        selectedPosition = -1;

        speech = new TextToSpeech(context, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
            }
        });
    }

    /**
     * Moves the swipe helper's origin to the centre of the top row's pill: screen x, and screen y
     * minus the child's top. It does nothing when the helper reports it cannot dismiss or when the
     * list is empty.
     */
    private void updatePillPosition() {

        if (swipeHelper.canDismiss() == false) {
            return;
        }
        if (getChildCount() <= 0) {
            return;
        }
        View childView = getChildAt(0);

        int[] iForPositionInParent = new int[2];

        View pill = childView.findViewById(R.id.pill);
        if (pill != null) {
            pill.getLocationOnScreen(iForPositionInParent);
            iForPositionInParent[1] -= childView.getTop();
            swipeHelper.setOrigin(iForPositionInParent[0] + pill.getWidth() / 2, iForPositionInParent[1] + pill.getHeight() / 2);
        }
    }

    /**
     * An empty list counts as being at the top; otherwise the first child's top must be exactly 0.
     */
    private boolean isAtTop() {

        if (getChildCount() == 0) {
            return true;
        }

        View firstChildView = getChildAt(0);
        return (firstChildView.getTop() == 0);
    }

    /**
     * down is true when the list moved toward later rows. Header rows bind the title controller
     * with the date of the neighbouring row in that direction. Pill event rows select their event
     * and present the pill overlay.
     */
    private void startAnimation(int selectedPosition, View childView, boolean down) {

        try {
            ReadingItem ev1 = null;
            ReadingItem ev = (ReadingItem) getAdapter().getItem(selectedPosition);
            if (ev == null) {
                return;
            }

            int type = ev.getType();
            switch (type) {
                case 1: // header row
                    if (down) {
                        // At either end ev1 stays null, so no title is bound.
                        if (selectedPosition >= getAdapter().getCount()) {
                            ev1 = null;
                        } else {
                            ev1 = (ReadingItem) getAdapter().getItem(selectedPosition + 1);
                        }
                    } else {
                        if (selectedPosition <= 0) {
                            ev1 = null;
                        } else {
                            ev1 = (ReadingItem) getAdapter().getItem(selectedPosition - 1);
                        }
                    }
                    if (ev1 != null) {
                        String strDisplayDate = null;

                        // The date comes from the event index when the row has one, otherwise from
                        // the timestamp of a type 4 row; any other row yields a null date.
                        if (ev1.getPosition() >= 0) {
                            strDisplayDate = DataManager.getInstance().getEventDate(ev1.getPosition());
                        } else if (ev1.getType() == 4) {
                            strDisplayDate = DataManager.getInstance().getEventDateTime(ev1.getTimestamp());
                        }

                        pillHelper.bind(childView, selectedPosition, down, strDisplayDate);
                    }
                    break;
                case 0:
                case 3:
                    if (ev.getEventData().computeKind() == 0 ||
                            ev.getEventData().computeKind() == 1) {

                        listHost.selectEvent(ev.getEventData().getTimeMillis());
                        Point result = pointProvider.getPoint(ev.getPosition());
                        swipeHelper.present(childView, selectedPosition, down, ev, result, type);



                        // When scrolling up, the point fill moves to the alt time of the nearest
                        // event row above. For the first event, position 0, -1 is passed instead.
                        if (down == false) {

                            if (ev.getPosition() > 0) {

                                ReadingItem ev2 = (ReadingItem) getAdapter().getItem(selectedPosition - 1);
                                if (ev2 != null) {

                                    // ev2 already holds the row just above, so the search
                                    // continues two rows up. Example: with row 5 selected, if row
                                    // 4 is a header, row 3 is checked next, then row 2, until a
                                    // type 0 or 3 row is found.
                                    int it = selectedPosition - 2;

                                    // walk back to the nearest event row
                                    while (!(ev2.getType() == 0 || ev2.getType() == 3)) {
                                        ev2 = (ReadingItem) getAdapter().getItem(it);

                                        it = it - 1;
                                    }
                                    EventSet ev1_event = null;
                                    ev1_event = DataManager.getInstance().getEvent(ev2.getPosition());
                                    listHost.setPointFillX(ev1_event.getAltTimeMillis());

                                }
                            } else {
                                listHost.setPointFillX(-1);
                            }
                        }
                        return;
                    } else {
                        listHost.selectEvent(ev.getEventData().getTimeMillis());
                        return;
                    }
                // Type 4 rows select their own timestamp, except when they are the first row.
                case 4: // row with its own timestamp
                    if (selectedPosition > 0) {
                        listHost.selectEvent(ev.getTimestamp());
                    }
                    break;

                default:

                    break;
            }
        } catch (Exception e) {
            AppLogger.error("startAnimation", " event is NULL !!");
            if (AppLogger.logsEnabled) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A negative position is ignored, which covers the first scroll after a reset when
     * previousPosition is -1.
     */
    private void stopAnimation(int selectedPosition, boolean down) {

        if (selectedPosition < 0) {
            return;
        }

        try {
            ReadingItem ev = (ReadingItem) getAdapter().getItem(selectedPosition);
            if (ev == null) {
                return;
            }
            int type = ev.getType();
            switch (type) {
                case 1: // header row
                    pillHelper.resetAndCopyTitle(down);
                    break;
                case 3:
                case 0:
                    if (ev.getEventData().computeKind() == 0 ||
                            ev.getEventData().computeKind() == 1) {
                        // When scrolling down, the row has left the top, so the point fill moves
                        // to this event's alt time. When scrolling up, the row's own pill is made
                        // visible again if its view is on screen.
                        if (down) {
                            EventSet event = DataManager.getInstance().getEvent(ev.getPosition());
                            listHost.setPointFillX(event.getAltTimeMillis());


                        } else {

                            // Converts an adapter position to a child index. Example: position 7
                            // with first visible 5 gives child 2; a row off screen yields null and
                            // is skipped.
                            int localpos = selectedPosition - getFirstVisiblePosition();
                            View childView = getChildAt(localpos);
                            if (childView != null) {
                                View v = childView.findViewById(R.id.pill);
                                if (v != null) {
                                    v.setVisibility(View.VISIBLE);
                                }
                            }
                        }
                        // Resets the item's flag and hides every overlay, so the row shows its own
                        // pill whichever way the list moved.
                        ev.setPillVisible(true);
                        swipeHelper.hideAll();

                        return;
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            if (AppLogger.logsEnabled) {
                e.printStackTrace();
            }
            AppLogger.verbose("stopAnimation", "Event is NULL !!");
            DataManager.getInstance().getLogger().logMessage(5, "ANDROID",
                    23, "EventList.stopAnimation() Event is NULL !! ");
        }
    }

    /**
     * While a delete row is open, this touch is turned into ACTION_CANCEL before the list handles
     * it, and the open row's delete button is hidden.
     */
    public void cancelSwipeOnTouch(MotionEvent e) {
        DeleteRowManager deleteRowManager = DeleteRowManager.getInstance();
        if (deleteRowManager.getOpenState()) {
            e.setAction(MotionEvent.ACTION_CANCEL);
            // Example: lastIndex 4, first visible 3 and one header view give child index 4 - (3 -
            // 1) = 2.
            int localpos = deleteRowManager.getLastIndex() - (getFirstVisiblePosition() - getHeaderViewsCount());
            View childView = getChildAt(localpos);
            if (childView != null) {
                DeleteTableViewRow row = (DeleteTableViewRow) childView.findViewById(R.id.deleteBtnTxtView);
                if (row != null) {
                    row.hideDeleteRow();
                }
            }
        }
    }

    public void doDefaultItemClickEvents(View view, int position) {
        doExecuteClick(view, position);
        AppLogger.verbose("APPROACH5", " EventList : " + view + " position " + position);
        DataManager.getInstance().getLogger().logMessage(5, "ANDROID",
                23, "EventList.doDefaultItemClickEvents()  view : " + view + " position " + position);
    }

    /**
     * Only type 0 and 3 rows react. The row view comes from the host, not the view argument, so
     * that view must have details and icon_list children. The new state is stored on the item so
     * it survives rebinding, and the listener is told the position.
     */
    public void doExecuteClick(View view, int position) {

        AppLogger.debug("APPROACH5", "doExecuteClick : position " + position + " view :  " + view);
        LinearLayout carbsDeatils = null;
        View details = null;
        ReadingItem listItem = (ReadingItem) getAdapter().getItem(position);
        if (listItem == null) {
            return;
        }
        if (listItem.getType() == 0 || listItem.getType() == 3) {
            View listView = listHost.getViewAt(position);
            carbsDeatils = (LinearLayout) listView.findViewById(R.id.l_d_add_more);
            details = listView.findViewById(R.id.details);
            LinearLayout icons = (LinearLayout) listView.findViewById(R.id.icon_list);
            boolean bExpanded = listItem.isExpanded();
            if (bExpanded) {


                details.setVisibility(View.GONE);
                icons.setVisibility(View.VISIBLE);
                bExpanded = false;
            } else {

                details.setVisibility(View.VISIBLE);
                icons.setVisibility(View.GONE);
                bExpanded = true;
                // Analytics are sent only on expanding, not on collapsing.
                AnalyticsProxy.sendEventWithValue(context, "ListView", "ExpandCell");
            }
            listItem.setExpanded(bExpanded);
            if (deleteListener != null) {
                deleteListener.onItemExpanded(position);
            }
            // The background follows the stored state: details colour when expanded, item colour
            // when collapsed.
            if (listItem.isExpanded()) {

                listView.setBackgroundColor(getResources().getColor(R.color.list_details_bg));
            } else {
                listView.setBackgroundColor(getResources().getColor(R.color.list_item_bg));
            }
        }
    }

    public void setAnimationViews(View leftArrowView, View listHeaderView, View rightArrowView, View contentView, TranslateAnimation slideAnimation) {
        this.leftArrowView = leftArrowView;
        this.listHeaderView = listHeaderView;
        this.rightArrowView = rightArrowView;
        this.contentView = contentView;
        this.slideAnimation = slideAnimation;
    }

    /**
     * Same toggle path as doDefaultItemClickEvents, without its logging.
     */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long row) {
        doExecuteClick(view, position);
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        AppLogger.verbose("APPROACH5", " onScroll start ");
        // With accessibility enabled, a change of the top row in either direction speaks the
        // scrolling text; QUEUE_FLUSH drops any announcement still pending.
        if (MainActivity.accessibilityEnable(context)) {
            if (speech != null) {
                if (lastFirstVisible < firstVisibleItem)
                    speech.speak(context.getString(R.string.COMM_scrollingvoice), TextToSpeech.QUEUE_FLUSH, null);
                if (lastFirstVisible > firstVisibleItem)
                    speech.speak(context.getString(R.string.COMM_scrollingvoice), TextToSpeech.QUEUE_FLUSH, null);

            }
        }
        lastFirstVisible = firstVisibleItem;
        Vector<ReadingItem> noteItems;
        if (deleteListener != null) {
            deleteListener.onScrolled(true);
        }

        updatePillPosition();

        // Animation is driven only while the user drags or flings, not by layout-triggered
        // onScroll calls while idle.
        if (scrollState != OnScrollListener.SCROLL_STATE_IDLE) {

            boolean down = true;
            /*
             * body scrolled to a new item in list
             */

            if (selectedPosition != firstVisibleItem) {

                int operation = 1;

                // Example: after a reset, selectedPosition is -1. If previousPosition already
                // equals the new top row, as after setSelectionFromTop, the row is only started
                // and nothing is stopped. Otherwise, with previous 3 and new 4, down is true, row
                // 3 is stopped and row 4 is started.
                if (selectedPosition < 0) {
                    if (previousPosition == firstVisibleItem) {
                        selectedPosition = firstVisibleItem;
                        down = true;
                        operation = 0;
                    } else {
                        selectedPosition = firstVisibleItem;
                        down = (previousPosition < selectedPosition) ? true : false;
                        operation = 1;
                    }
                } else {
                    selectedPosition = firstVisibleItem;
                    down = (previousPosition < selectedPosition) ? true : false;
                    operation = 1;
                }

                if (operation != 0) {
                    stopAnimation(previousPosition, down);
                }

                // previousPosition advances only when there is a child to animate.
                if (getChildCount() > 0) {
                    View child = getChildAt(0);
                    startAnimation(selectedPosition, child, down);
                    previousPosition = selectedPosition;
                }
            } else {

                // Same row still on top: its current Y drives the in-progress animation.
                if (selectedPosition >= 0 && selectedPosition == firstVisibleItem) {
                    if (getChildCount() > 0) {
                        View child = getChildAt(0);
                        doAnimate((int) child.getY());
                    }
                }
            }
        }
        // Hides every visible down-arrow hint on the first real scroll.
        if (downArrowShown && scrollState != OnScrollListener.SCROLL_STATE_IDLE) {
            for (int i = 0; i < visibleItemCount; i++) {
                View childView = getChildAt(i);
                if (childView != null) {
                    ImageView imageView = (ImageView) childView.findViewById(R.id.downArrow);
                    if (imageView != null) {
                        imageView.setVisibility(View.INVISIBLE);
                        downArrowShown = false;
                    }
                }
            }
        }

        // At the very top the title uses the first note item's sortIndex. At the very bottom it
        // uses the second-to-last item; for example, with 10 items it uses index 8, and with fewer
        // than 2 items it returns.
        if (getAdapter() != null) {
            if (!absListView.canScrollVertically(-1)) {
                ReadingItem item = DataManager.getInstance().getNoteItems().firstElement();

                if (item == null) {
                    return;
                }
                pillHelper.setTitle(DataManager.getInstance().getEventDate(item.getSortIndex()));

            } else if (!absListView.canScrollVertically(1)) {
                noteItems = DataManager.getInstance().getNoteItems();

                int itemPosition = noteItems.size() - 2;

                if (itemPosition < 0 || itemPosition >= noteItems.size()) {
                    return;
                }

                ReadingItem item = noteItems.get(itemPosition);

                if (item == null) {
                    return;
                }

                pillHelper.setTitle(DataManager.getInstance().getEventDate(item.getSortIndex()));

            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState_id) {
        scrollState = scrollState_id;

        // Coming to rest at the top with more than one child shows the first row's pill again when
        // its kind is 0 or 1, hides the overlays and clears both positions, so the next scroll
        // starts fresh.
        if (scrollState_id == OnScrollListener.SCROLL_STATE_IDLE) {

            if (isAtTop()) {

                if (swipeHelper != null && getChildCount() > 1) {
                    /*
                     * List is back at the top: show the first row's pill again
                     * and reset the tracked positions.
                     */
                    View  child = getChildAt(0);


                    if (child != null) {
                        View pill = child.findViewById(R.id.pill);
                        if (pill != null) {
                            ReadingItem dp = (ReadingItem) getAdapter().getItem(0);
                            if(dp!=null){
                                if(dp.getEventData() != null) {
                                    int kind = dp.getEventData().computeKind();
                                    if (kind == 1 || kind == 0) {
                                        pill.setVisibility(View.VISIBLE);
                                        dp.setPillVisible(true);
                                    }
                                }
                            }
                            swipeHelper.hideAll();
                            previousPosition = -1;
                            selectedPosition = -1;
                        }
                    }
                }
            }
            if (getAdapter() != null) {

                // Reaching the end only logs a message.
                if ( (getLastVisiblePosition() == getAdapter().getCount() - 1) && (getChildAt(getChildCount() - 1).getBottom() <= getHeight())) {

                    AppLogger.debug("APPROACH5", "onScrollStateChanged(): scroll end reached");
                }
            }
        }
    }


    /**
     * DOWN and MOVE first pass through cancelSwipeOnTouch, which may turn the event into a cancel
     * before the list sees it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        final int action = e.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                cancelSwipeOnTouch(e);
                break;
        }
        return super.onTouchEvent(e);
    }

    public void setDeleteListener(DeleteListener listener) {
        this.deleteListener = listener;
    }


    public void setEventListListener(PointProvider listener) {
        this.pointProvider = listener;
    }


    public void setListSwiped(boolean swiped) {
        this.swiped = swiped;
    }

    /**
     * Records the jump target as previousPosition so the next scroll does not stop a row that
     * never started. It also resets both helpers to drop any overlay state left from the old
     * scroll position.
     */
    @Override
    public void setSelectionFromTop(int position, int offset) {
        super.setSelectionFromTop(position, offset);

        previousPosition = position;

        swipeHelper.restoreSource();
        pillHelper.reset();
    }
}
