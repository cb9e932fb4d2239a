/*
 * Keeps one process-wide store of swipe-to-delete row state for a table: row models in insertion
 * order and by list position, a list of reading ids awaiting deletion, a single open flag, and the
 * active and last row indices. Callers register rows with putRow and look them up by position with
 * fetchRow when a row is swiped. Only getInstance is synchronized; the other methods read and
 * write the shared maps and lists without any locking of their own.
 */
package app.model;

import android.annotation.SuppressLint;

import app.util.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint("UseSparseArrays")
public class DeleteRowManager {
        /**
         * Created lazily by getInstance and never reset, so stored rows and ids last for the life
         * of the process.
         */
        private static DeleteRowManager instance = null;

        /**
         * A later putRow for the same position replaces the earlier model; a null model may be
         * stored, and fetchRow then returns null.
         */
        private HashMap<Integer, DeleteRowModel> rowsByPosition;
        /**
         * Only key 0 is ever used, so this map acts as a single open/closed flag.
         */
        private HashMap<Integer, Boolean> openStates;
        /**
         * Both indices start at -1 until a caller sets them.
         */
        private int activeIndex = -1;
        private int lastIndex = -1;
        private int swipeIndex = -1;
        private ArrayList<DeleteRowModel> fetchedRows;
        /**
         * This is a list, so the same id can be added more than once, and removePendingId drops
         * only the first occurrence.
         */
        private ArrayList<Integer> pendingIds = new ArrayList<Integer>();
        private ArrayList<DeleteRowModel> rows;

        private DeleteRowManager() { }

        /**
         * Synchronized so concurrent first calls cannot build two instances; initMaps runs only
         * for the one instance that is created.
         */
        public synchronized static DeleteRowManager getInstance() {
            if (instance == null) {
                instance = new DeleteRowManager();
                instance.initMaps();
            }
            return instance;
        }

        private void initMaps()
        {
            this.openStates = new HashMap<Integer, Boolean>();
            if (this.rows == null) {
                this.rows = new ArrayList<DeleteRowModel>();
            }
            if (this.rowsByPosition == null) {
                this.rowsByPosition = new HashMap<Integer, DeleteRowModel>();
            }
        }

        public void addPendingId(int readingId)
        {
            this.pendingIds.add(readingId);
        }

        public boolean hasPendingIds()
        {
            return this.pendingIds.size() > 0;
        }

        public boolean containsPendingId(int reading) {
            return pendingIds.contains(reading);
        }

        public void clearPendingIds()
        {
            // Removing every element of the list from itself leaves it empty.
            this.pendingIds.removeAll(this.pendingIds);
        }

        public void removePendingId(int readingId) {
            // Boxing with Integer.valueOf selects remove(Object), which removes the id value;
            // passing the int would select remove(int) and delete by position instead.
            this.pendingIds.remove(Integer.valueOf(readingId));
        }

        public void addRow(DeleteRowModel deleteRowModel) {
            // The model's reading is read for the log before the list check, so a null model
            // throws here.
            AppLogger.verbose("DeleteRowModel", "object reading : "+deleteRowModel.getReading());
            if (this.rows != null) {
                this.rows.add(deleteRowModel);
            }
        }

        public void putRow(int position, DeleteRowModel deleteRowModel) {
            if (this.rowsByPosition != null) {
                this.rowsByPosition.put(position, deleteRowModel);
                if (deleteRowModel != null) {
                    AppLogger.verbose("DeleteRowModel", " Data are Pushed :: "+ position + " th item and reading is : " +deleteRowModel.getReading()
                            +   " reading type is < Manual or Meter >: " +deleteRowModel.getReadingType()
                            +  " Delete is open or not ? : " +deleteRowModel.getDeleteRow().isDeleteOpen() + " object status : " +deleteRowModel.isSelected());
                }
            }
        }

        public DeleteRowModel fetchRow(int pos){
             // Returns null when nothing was stored at this position; fetchedRows is rebuilt on
             // every call and holds at most the one row found.
             DeleteRowModel fetchedRow = this.rowsByPosition.get(pos);
             fetchedRows = new ArrayList<>(1);
             if (fetchedRow != null) {
                 AppLogger.info("DeleteRowModel", "User has swiped  Fetched :: "+ pos + " th item and reading is : " +fetchedRow.getReading()
                         +   " reading type is < Manual or Meter >: " +fetchedRow.getReadingType()
                         +  " Delete is open or not ? : " +fetchedRow.getDeleteRow().isDeleteOpen() + " object status : " +fetchedRow.isSelected());

                     fetchedRows.add(fetchedRow);

             }

             return fetchedRow;
        }

        public int getLastIndex()
        {
            return this.lastIndex;
        }

        public Boolean getOpenState() {
            // The map holds Boolean values, so an unset key yields null, which is reported as
            // false.
            if (this.openStates.get(0) == null) {
                return false;
            } else {
                return this.openStates.get(0);
            }
        }

        public int getActiveIndex()
        {
            return this.activeIndex;
        }

        public void setLastIndex(int index)
        {
            this.lastIndex = index;
        }

        public void setOpenState(boolean open) {
            this.openStates.put(0, open);
        }

        public void setActiveIndex(int activeIndex) {
            this.activeIndex = activeIndex;
        }

    public void setSwipeIndex(int swipeIndex) {
        this.swipeIndex = swipeIndex;
    }
}
