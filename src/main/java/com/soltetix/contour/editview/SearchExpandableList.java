/*
 * A list that must sit inside an AddnewActivity. Every touch on it hides the keyboard and the
 * activity's clear button.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListView;

public class SearchExpandableList   extends ExpandableListView{
    private AddnewActivity activity;
    public SearchExpandableList(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Any other context makes this cast throw ClassCastException.
        activity = (AddnewActivity)context;
    }
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        activity.toggleKeyboard(false);
        activity.clearButton.setVisibility(View.GONE);


        final int action = ev.getAction();

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {

            // close an open swiped row instead of passing the gesture on
            if (activity.touchMode == activity.modeSwipeOpen) {

                // Changing the action on this same event makes the list's own handling see a
                // cancel, which ends any press or scroll.
                ev.setAction(MotionEvent.ACTION_CANCEL);
                activity.adapter.animateSwipe(activity.swipedIndex, activity.modeSwipeClosed);
                // Marking the row closed lets the next down event reach the list unchanged.
                activity.touchMode = activity.modeSwipeClosed;
            }
        }
        return super.onTouchEvent(ev);
    }


}
