/*
 * Defines the callbacks the reading list uses to reach its container: getting row views by
 * position, setting selection offsets, and sending the selected event time and a point-fill time
 * back to the host.
 */
package app.util;

import android.view.View;
import android.view.animation.TranslateAnimation;

/**
 * Container that hosts the rows of the reading list.
 */
public interface ViewHost {

    View getChildView(int maxFrameIndex);
    int getPositionOf(View view);
    void removeItemView(View view);



    View getViewAt(int position);
    void setItemView(View view, int position);
    boolean animateViews(View leftArrow, View listHeader, View rightArrow, View contentView, TranslateAnimation slideAnimation);

    void setSelectionOffset(int selectedPosition, int offset);
    void selectEvent(long timestamp);
    boolean requestScrollEnabled(boolean enabled);
    void setDeleteListener(DeleteListener deleteListener);
    void setPointFillX(double timeMillis);
}
