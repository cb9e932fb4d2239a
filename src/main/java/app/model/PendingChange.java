/*
 * Holds one swiped-away row: its list item, the row's view group, its list position and a type
 * code. All are set once at construction, and only the item and position are exposed.
 */
package app.model;

import android.view.ViewGroup;

import com.soltetix.contour.editview.ListItem;

/**
 * A list row removed by a swipe in the item picker, kept until Done commits the deletion.
 */
public class PendingChange {

    private ListItem item;
    private ViewGroup view;
    private int position;
    private int type;

    public PendingChange(ListItem item, ViewGroup view, int position, int type) {
        this.item = item;
        this.view = view;
        this.position = position;
        this.type = type;
    }

    public ListItem getItem() {
        return item;
    }

    public int getPosition() {
        return position;
    }
}
