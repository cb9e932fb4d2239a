/*
 * Draws adapter item views as a vertical wheel. buildItems keeps a LinearLayout of the items
 * around currentItem, measured and laid out by hand, and onDraw shifts it so that currentItem sits
 * in the shaded middle band, moved by scrollingOffset. Touches go to FlingScroller, whose
 * callbacks feed doScroll; doScroll turns whole item heights of offset into changes of currentItem
 * and keeps the remainder. When a fling ends the wheel is scrolled onto the nearest item, and
 * onScrollEnd zeroes the offset. Adapter changes, size changes and setters drop the cached item
 * views, so the next draw rebuilds them.
 */
package com.soltetix.contour.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import app.chart.options.ItemFilter;
import app.chart.options.OnWheelChangedListener;
import app.chart.options.OnWheelScrollListener;
import app.chart.options.OnWheelSelectedListener;
import app.chart.options.ViewRecycler;
import app.chart.options.WheelViewAdapter;

/**
 * A vertical wheel picker: the adapter's item views stacked on a wheel, the current item in the
 * middle band. Drags and flings turn it (FlingScroller), it settles on the nearest item; a tap on
 * the middle item reports it selected, a tap on another one turns the wheel to it.
 */
public class WheelView extends View {

    private static final int BAND_COLOR = 0x30FFFFFF;

    private WheelViewAdapter viewAdapter;
    /**
     * Index of the item in the middle band; setCurrentItem, doScroll and invalidateItems keep it
     * inside the adapter's range while the adapter has items.
     */
    private int currentItem;
    private int visibleItems = 5;
    /**
     * Pixel height of one item, the view's height divided by visibleItems; it is 0 until the first
     * size change, and the scroll, draw and tap paths skip their work while it is 0.
     */
    private int itemHeight;
    private boolean cyclic;
    /** How far the items are moved from their resting place (positive: down). */
    private int scrollingOffset;
    /**
     * True from onScrollStart to onScrollEnd; onTouchEvent reads it to tell a tap from the end of
     * a drag.
     */
    private boolean scrolling;

    /** The item views on the wheel now, from firstItem on; laid out and drawn by this view. */
    private LinearLayout itemsLayout;
    /**
     * Adapter index of itemsLayout's first child, so child i shows item firstItem + i; it may be
     * negative or past the count, where empty views fill in.
     */
    private int firstItem;
    private final ViewRecycler recycler = new ViewRecycler(this);
    private final FlingScroller scroller;

    private final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    private final List<OnWheelSelectedListener> clickingListeners = new ArrayList<>();
    private final Paint bandPaint = new Paint();

    private final DataSetObserver dataObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            invalidateItems();
        }

        @Override
        public void onInvalidated() {
            invalidateItems();
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        bandPaint.setColor(BAND_COLOR);
        scroller = new FlingScroller(context, new FlingScroller.ScrollListener() {
            @Override
            public void onScrollStart() {
                scrolling = true;
                for (OnWheelScrollListener listener : scrollingListeners) {
                    listener.onScrollingStarted(WheelView.this);
                }
            }

            @Override
            public void onScrolled(int delta) {
                doScroll(delta);
            }

            @Override
            public void onFlingEnd() {
                // settle on the nearest item
                if (Math.abs(scrollingOffset) > 1 && itemHeight > 0) {
                    int distance = scrollingOffset;
                    if (scrollingOffset > itemHeight / 2 && canMove(-1)) {
                        distance -= itemHeight;
                    } else if (scrollingOffset < -itemHeight / 2 && canMove(1)) {
                        distance += itemHeight;
                    }
                    scroller.smoothScrollBy(distance, 0);
                }
            }

            @Override
            public void onScrollEnd() {
                // Only the first end after a start reports finished, because scrolling is reset
                // here.
                if (scrolling) {
                    scrolling = false;
                    for (OnWheelScrollListener listener : scrollingListeners) {
                        listener.onScrollingFinished(WheelView.this);
                    }
                }
                // Whatever remainder the settle left is dropped, so the current item rests exactly
                // in the band.
                scrollingOffset = 0;
                invalidate();
            }
        });
    }

    public WheelViewAdapter getViewAdapter() {
        return viewAdapter;
    }

    /**
     * The old adapter's observer is removed first, so only the adapter on show can rebuild the
     * items.
     */
    public void setViewAdapter(WheelViewAdapter adapter) {
        if (viewAdapter != null) {
            viewAdapter.unregisterDataSetObserver(dataObserver);
        }
        viewAdapter = adapter;
        if (viewAdapter != null) {
            viewAdapter.registerDataSetObserver(dataObserver);
        }
        invalidateItems();
    }

    public boolean isCyclic() {
        return cyclic;
    }

    public void setCyclic(boolean cyclic) {
        this.cyclic = cyclic;
        invalidateItems();
    }

    public void setVisibleItems(int count) {
        visibleItems = count;
        invalidateItems();
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** Moves to the item; animated, the wheel turns there and reports each item it passes. */
    public void setCurrentItem(int index, boolean animated) {
        // With no items nothing changes. A cyclic wheel wraps any index, e.g. −1 with 7 items
        // becomes 6; a non-cyclic one ignores an index out of range.
        int count = itemCount();
        if (count == 0) {
            return;
        }
        if (cyclic) {
            index = ((index % count) + count) % count;
        } else if (index < 0 || index >= count) {
            return;
        }
        // The same index returns at once, even when the wheel sits off its resting place by
        // scrollingOffset.
        if (index == currentItem) {
            return;
        }
        // Animated, this only starts the scroller; doScroll then moves currentItem one step at a
        // time, so the changing listeners hear every item passed. A cyclic wheel takes the shorter
        // way round: with 10 items, going from 1 to 9 is 8 steps, more than 5, so −2 is used. The
        // current offset is added so the wheel ends at rest.
        if (animated && itemHeight > 0) {
            int steps = index - currentItem;
            if (cyclic && Math.abs(steps) > count / 2) {
                steps += steps > 0 ? -count : count;
            }
            scroller.smoothScrollBy(steps * itemHeight + scrollingOffset, 0);
            return;
        }
        // Unanimated, the wheel jumps at once, drops the offset and tells the changing listeners
        // the old and the new index.
        int old = currentItem;
        currentItem = index;
        scrollingOffset = 0;
        for (OnWheelChangedListener listener : changingListeners) {
            listener.onWheelChanged(this, old, currentItem);
        }
        invalidate();
    }

    public void addChangingListener(OnWheelChangedListener listener) {
        changingListeners.add(listener);
    }

    public void addScrollingListener(OnWheelScrollListener listener) {
        scrollingListeners.add(listener);
    }

    public void addClickingListener(OnWheelSelectedListener listener) {
        clickingListeners.add(listener);
    }

    private int itemCount() {
        return viewAdapter == null ? 0 : viewAdapter.getCount();
    }

    /** Whether the wheel can move by one item in that direction. */
    private boolean canMove(int direction) {
        int next = currentItem + direction;
        return cyclic || (next >= 0 && next < itemCount());
    }

    /** Drops the item views, so the next draw takes them from the adapter again. */
    private void invalidateItems() {
        recycler.clearAll();
        if (itemsLayout != null) {
            itemsLayout.removeAllViews();
        }
        // An adapter that shrank below the current item moves the wheel to its last item, e.g. 3
        // items with currentItem 5 gives 2, without telling the changing listeners.
        if (itemCount() > 0 && currentItem >= itemCount()) {
            currentItem = itemCount() - 1;
        }
        invalidate();
    }

    /**
     * A positive offset brings earlier items to the middle. With itemHeight 40, currentItem 3 and
     * offset 90, steps is 2, position 1, and 10 px remain. Integer division truncates toward zero,
     * so −50 gives −1 step and −10 px left over.
     */
    private void doScroll(int delta) {
        scrollingOffset += delta;
        // Before the first layout only the offset is kept.
        if (itemHeight == 0) {
            return;
        }
        int steps = scrollingOffset / itemHeight;
        int position = currentItem - steps;
        int count = itemCount();
        if (cyclic && count > 0) {
            position = ((position % count) + count) % count;
        } else if (position < 0) {
            steps = currentItem;
            position = 0;
        } else if (position >= count) {
            steps = currentItem - count + 1;
            position = count - 1;
        }
        int offset = scrollingOffset - steps * itemHeight;
        // no further than half an item past the ends
        if (!cyclic && position == 0) {
            offset = Math.min(offset, itemHeight / 2);
        }
        if (!cyclic && position == count - 1) {
            offset = Math.max(offset, -itemHeight / 2);
        }
        if (position != currentItem) {
            setCurrentItem(position, false);
        }
        // setCurrentItem zeroes scrollingOffset, so the remainder has to be stored after that
        // call.
        scrollingOffset = offset;
        invalidate();
    }

    /** Takes the item views that the wheel shows now into itemsLayout, reusing the others. */
    private void buildItems(int width) {
        // The layout is never attached to a parent; this view measures, lays out and draws it
        // itself.
        if (itemsLayout == null) {
            itemsLayout = new LinearLayout(getContext());
            itemsLayout.setOrientation(LinearLayout.VERTICAL);
        }
        // One item more than visible on each side, so items half scrolled into view are drawn as
        // well: currentItem 5 with 5 visible asks for 7 items starting at 2.
        int first = currentItem - visibleItems / 2 - 1;
        ItemFilter range = new ItemFilter(first, visibleItems + 2);
        // The recycler takes the children now outside the range and returns the new first index;
        // when no children are left, building starts afresh at first.
        if (itemsLayout.getChildCount() > 0) {
            firstItem = recycler.removeOutOfRange(itemsLayout, firstItem, range);
        } else {
            firstItem = first;
        }
        if (itemsLayout.getChildCount() == 0) {
            firstItem = first;
        }
        // Missing items before the kept ones are inserted at the front one by one, with firstItem
        // moving down alongside, so child i stays item firstItem + i.
        for (int index = firstItem - 1; index >= range.getFirst(); index--) {
            View view = itemView(index);
            itemsLayout.addView(view, 0);
            firstItem = index;
        }
        // Then the items after the last child are appended up to the range's end.
        for (int index = firstItem + itemsLayout.getChildCount(); index <= range.getLast(); index++) {
            itemsLayout.addView(itemView(index));
        }
        // Each child is forced to the full width and to exactly itemHeight, whatever the adapter's
        // view asked for; the layout then gets exactly one item height per child.
        int heightSpec = MeasureSpec.makeMeasureSpec(itemHeight, MeasureSpec.EXACTLY);
        itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        for (int i = 0; i < itemsLayout.getChildCount(); i++) {
            itemsLayout.getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
        }
        itemsLayout.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(itemHeight * itemsLayout.getChildCount(), MeasureSpec.EXACTLY));
        itemsLayout.layout(0, 0, width, itemHeight * itemsLayout.getChildCount());
    }

    private View itemView(int index) {
        int count = itemCount();
        View view;
        // A cyclic wheel wraps any index into the adapter; a non-cyclic one shows the adapter's
        // empty view before item 0 and after the last. The recycler offers a view to reuse for
        // each kind.
        if (count > 0 && (cyclic || (index >= 0 && index < count))) {
            view = viewAdapter.getItemView(((index % count) + count) % count, recycler.getInRangeView(), itemsLayout);
        } else {
            view = viewAdapter.getEmptyView(recycler.getOutOfRangeView(), itemsLayout);
        }
        // A null from the adapter becomes a blank View, so every index still has one child and the
        // firstItem + i mapping holds.
        if (view == null) {
            view = new View(getContext());
        }
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
        }
        return view;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // A view 200 px tall with 5 visible items gives 40 px items; the cached views are dropped
        // because their size changed.
        itemHeight = visibleItems > 0 ? h / visibleItems : 0;
        invalidateItems();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (itemCount() == 0 || itemHeight == 0) {
            return;
        }
        buildItems(getWidth());
        // The band is centred: height 200 and itemHeight 40 put its top at 80. The translation
        // puts child currentItem − firstItem at the band's top and then moves it by
        // scrollingOffset; currentItem 5 with firstItem 2 gives 80 − 3 × 40 = −40 plus the offset.
        int middleTop = (getHeight() - itemHeight) / 2;
        canvas.drawRect(0, middleTop, getWidth(), middleTop + itemHeight, bandPaint);
        canvas.save();
        canvas.translate(0, middleTop - (currentItem - firstItem) * itemHeight + scrollingOffset);
        itemsLayout.draw(canvas);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Disabled or empty, the wheel still takes the events, so no view behind it gets them.
        if (!isEnabled() || itemCount() == 0) {
            return true;
        }
        // Once a finger moves, the parents may no longer take the gesture from the wheel.
        if (event.getAction() == MotionEvent.ACTION_MOVE && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Read before the scroller sees the event, so the lift that ends a drag is not also taken
        // as a tap.
        boolean wasScrolling = scrolling;
        boolean handled = scroller.onTouch(event);
        if (event.getAction() == MotionEvent.ACTION_UP && !wasScrolling && itemHeight > 0) {
            // A tap's distance from the middle is rounded to whole items, half an item counting as
            // one. With itemHeight 40 and height 200, y 30 gives −70 and (−70 − 20) / 40 = −2, two
            // items up; y 95 gives −5 and 0, the middle item, which is reported selected. Any
            // other item is turned to with animation.
            int distance = (int) event.getY() - getHeight() / 2;
            int items = (distance + (distance > 0 ? itemHeight / 2 : -itemHeight / 2)) / itemHeight;
            if (items == 0) {
                for (OnWheelSelectedListener listener : clickingListeners) {
                    listener.onWheelSelected(this, currentItem);
                }
            } else {
                setCurrentItem(currentItem + items, true);
            }
        }
        return handled;
    }
}
