/*
 * Turns vertical touch drags, flings and programmatic scrolls into signed pixel deltas delivered
 * to a ScrollListener. Drags are measured directly in onTouch, while flings and smoothScrollBy run
 * a Scroller that a Handler steps by reposting the same message until it finishes. A finished
 * fling message calls onFlingEnd and queues an idle message, whose completion calls onScrollEnd,
 * so listeners see onFlingEnd before onScrollEnd. The scrolling flag keeps onScrollStart and
 * onScrollEnd paired once each per scroll.
 */
package com.soltetix.contour.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public class FlingScroller {
    public interface ScrollListener {
        void onScrollStart();
        void onScrollEnd();
        void onFlingEnd();
        void onScrolled(int delta);

    }

    private static final int flingMessage = 0;
    private static final int idleMessage = 1;
    private Context context;
    private ScrollListener listener;
    private Scroller scroller;
    private GestureDetector gestureDetector;
    private float lastTouchY;
    /**
     * Scroller position already reported, reset to 0 before each fling or smooth scroll so the
     * first step's delta counts from the start.
     */
    private int lastY;
    private Handler handler;
    /**
     * Set by beginScroll, cleared by endScroll; ACTION_DOWN leaves it set, so a drag that
     * interrupts a fling does not send a second onScrollStart.
     */
    private boolean scrolling;

    public FlingScroller(Context context, ScrollListener listener) {
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                FlingScroller.this.scroller.computeScrollOffset();
                int currY = FlingScroller.this.scroller.getCurrY();
                // Old minus new position, so a downward finger fling (positive velocityY) drives
                // currY negative and yields positive deltas, the same sign a downward drag gives
                // in onTouch.
                int delta = FlingScroller.this.lastY - currY;
                FlingScroller.this.lastY = currY;
                if (delta != 0) {
                    FlingScroller.this.listener.onScrolled(delta);
                }
                // Stop once the scroller is within a pixel of its target
                if (Math.abs(currY - FlingScroller.this.scroller.getFinalY()) < 1) {
                    FlingScroller.this.scroller.getFinalY();
                    FlingScroller.this.scroller.forceFinished(true);
                }
                if (!FlingScroller.this.scroller.isFinished()) {
                    // Re-sends the same message kind, so a fling step loops as a fling step and an
                    // idle step as an idle step.
                    FlingScroller.this.handler.sendEmptyMessage(message.what);
                } else if (message.what == flingMessage) {
                    FlingScroller.this.finishScroll();
                } else {
                    FlingScroller.this.endScroll();
                }
            }
        };
        this.gestureDetector = new GestureDetector(context, this.gestureListener);
        this.gestureDetector.setIsLongpressEnabled(false);
        this.scroller = new Scroller(context);
        this.listener = listener;
        this.context = context;
    }

    private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            FlingScroller.this.lastY = 0;
            // Starts at 0 with unbounded limits, so only the accumulated deltas matter, not an
            // absolute position.
            FlingScroller.this.scroller.fling(0, FlingScroller.this.lastY, 0, (int) (-velocityY), 0, 0, -Integer.MAX_VALUE, Integer.MAX_VALUE);
            FlingScroller.this.scheduleMessage(flingMessage);
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return true;
        }
    };

    private void cancelMessages() {
        this.handler.removeMessages(flingMessage);
        this.handler.removeMessages(idleMessage);
    }

    private void finishScroll() {
        this.listener.onFlingEnd();
        scheduleMessage(idleMessage);
    }

    /**
     * Clearing both kinds first keeps a single step loop running at a time.
     */
    private void scheduleMessage(int message) {
        cancelMessages();
        this.handler.sendEmptyMessage(message);
    }

    private void beginScroll() {
        if (!this.scrolling) {
            this.scrolling = true;
            this.listener.onScrollStart();
        }
    }

    void endScroll() {
        if (this.scrolling) {
            this.listener.onScrollEnd();
            this.scrolling = false;
        }
    }

    public boolean onTouch(MotionEvent event) {
        int delta;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stopping the scroller and dropping queued steps means an interrupted fling sends
                // neither onFlingEnd nor onScrollEnd.
                this.scroller.forceFinished(true);
                this.lastTouchY = event.getY();
                cancelMessages();
                break;
            case MotionEvent.ACTION_MOVE:
                delta = (int) (event.getY() - this.lastTouchY);
                if (delta != 0) {
                    beginScroll();
                    this.listener.onScrolled(delta);
                    this.lastTouchY = event.getY();
                    break;
                }
                break;
            default:
                break;
        }
        // The detector returns true for an ACTION_UP that produced a fling, so finishScroll runs
        // here only for a plain release; a fling ends through the handler instead.
        if (!this.gestureDetector.onTouchEvent(event) && event.getAction() == MotionEvent.ACTION_UP) {
            finishScroll();
        }
        return true;
    }

    public void smoothScrollBy(int yDistance, int duration) {
        this.scroller.forceFinished(true);
        this.lastY = 0;
        Scroller scroller = this.scroller;
        int startX = 0;
        int startY = 0;
        // A zero duration falls back to the default of 400 ms
        if (duration == 0) {
            duration = 400;
        }
        // With delta computed as lastY minus currY, a yDistance of 100 reaches the listener as
        // deltas adding up to -100.
        scroller.startScroll(startX, startY, 0, yDistance, duration);
        scheduleMessage(flingMessage);
        beginScroll();
    }

    public void setInterpolator(Interpolator interpolator) {
        this.scroller.forceFinished(true);
        // Later flings and smooth scrolls use the new scroller; the old one is stopped first.
        this.scroller = new Scroller(this.context, interpolator);
    }

    public void stopScroll() {
        // Queued steps keep running and see a finished scroller, so the usual onFlingEnd and
        // onScrollEnd callbacks still follow.
        this.scroller.forceFinished(true);
    }
}
