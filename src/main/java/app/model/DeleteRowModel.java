/*
 * Holds one deletable table row: its reading id, reading type and list position, together with the
 * row's layout, delete control and container views, which DeleteRowManager logs and returns.
 */
package app.model;

import android.graphics.Rect;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.util.AppLogger;

import com.soltetix.contour.editview.DeleteTableViewRow;

public class DeleteRowModel {
    RelativeLayout rowLayout;
    DeleteTableViewRow deleteRow;
    LinearLayout container;

    /**
     * Package-private and false by default; nothing in this class sets it.
     */
    boolean selected;

    int reading;
        int readingType;
        int position;
        private DeleteRowModel self;


        /**
         * The delete control must be non-null, because its open state is read for the log at the
         * end of construction.
         */
        public DeleteRowModel(int reading, int readingType, int position, RelativeLayout rowLayout,
                              DeleteTableViewRow deleteRow, LinearLayout container, Rect rect) {
            this.reading = reading;
            this.readingType = readingType;
            this.position = position;

            this.rowLayout = rowLayout;
            this.deleteRow = deleteRow;
            this.container = container;
            self = this;
            AppLogger.verbose("DeleteRowModel", " mReading : " + this.reading + " isDeleteopen : " + this.deleteRow.isDeleteOpen());

        }

        public DeleteTableViewRow getDeleteRow() {
            return deleteRow;
        }

        public int getReading() {
            return reading;
        }

        public int getReadingType() {
            return readingType;
        }


        public boolean isSelected() {
            return selected;
        }

    }
