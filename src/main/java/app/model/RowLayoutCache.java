/*
 * Keeps one process-wide set of row rectangles and row layouts for a table: a list of added rects
 * with the latest one remembered, rects keyed by view type, layouts keyed by position, one shared
 * constant layout, and cell rects wrapped in CellEntry. getInstance creates the instance and all
 * its maps once. Nothing is ever removed, and no method but getInstance is synchronized.
 */
package app.model;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.widget.LinearLayout;

import app.util.AppLogger;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Singleton cache of the rectangles and layouts used by the table rows.
 */
public class RowLayoutCache {
    private static RowLayoutCache instance = null;
    private boolean visible = true;
    private boolean locked =false;
    private boolean ready = false;

    // the most recently added rect
    private Rect lastRect;

    private ArrayList<Rect> rects;
    private HashMap<Integer, Rect> rectsByIndex;
    private HashMap<String, LinearLayout> layoutsByKey;

    private HashMap<Integer, CellEntry> cellEntries;


    HashMap <Integer, LinearLayout>layoutsByIndex;

    /**
     * Pairs a rect with the view type it was stored for.
     */
    public static class CellEntry {
        private Rect rect;
        private int id;
        public Rect getRect() {
            return rect;
        }
        public CellEntry(int id, Rect rect) {
            this.rect = rect;
            this.id = id;
        }
    }

    private RowLayoutCache() {
    }

    public synchronized static RowLayoutCache getInstance() {
        if (instance == null) {
            instance = new RowLayoutCache();
            instance.initMaps();
        }
        return instance;
    }

    private HashMap<Integer, CellEntry> getCellEntries(){
         return cellEntries;
    }

    @SuppressLint("UseSparseArrays")
    private void initMaps()
    {
        this.rects = new ArrayList<Rect>();
        this.rectsByIndex = new HashMap<Integer, Rect>();
        this.layoutsByKey = new HashMap<String, LinearLayout>();
        this.cellEntries = new HashMap<Integer, CellEntry>();
        this.layoutsByIndex = new HashMap <Integer, LinearLayout>();
    }


    public void addRect(Rect rect, int viewType, int position) {
        lastRect = rect;
        this.rects.add(rect);
    }

    public void putRectAt(Rect rect, int viewType, int position) {
        // Keyed by view type, so each view type keeps only its latest rect; getRectAt reads from
        // this same map.
        this.rectsByIndex.put(viewType, rect);
    }

    public void putConstLayout(int viewType, LinearLayout layout) {
        // Every call stores under the single key const, so it replaces the previous layout
        // whatever the view type.
        this.layoutsByKey.put("const", layout);
    }

    public void putLayoutAt(int viewType, int position, LinearLayout layout)
    {
        AppLogger.verbose("APPROACH3", "index : "+viewType +" pos : "+position);
        // Keyed by position alone; getLayoutAt looks up its first argument in this map.
        layoutsByIndex.put(position, layout);
    }


    public Rect getRectAt(int position) {
        return this.rectsByIndex.get(position);
    }

    public LinearLayout getLayoutAt(int index, int pos)
    {
        AppLogger.verbose("APPROACH3", "index : "+pos +" pos : "+index);
        return layoutsByIndex.get(index);
    }


    public Rect getCellRect(int viewType, int position) {
        CellEntry entry  = getCellEntries().get(viewType);
        if (entry != null) {
            return entry.getRect();
        } else {
            return new Rect(0,0,0,0);
        }
    }

    @SuppressLint("UseSparseArrays")
    public void putCellRect(int viewType, int position, Rect rect) {
        CellEntry cachedRect = new CellEntry(viewType, rect);
        // Stored under position, replacing any earlier entry at that position.
        this.cellEntries.put( position, cachedRect);
    }

    public void setLocked(boolean _locked) {
        locked = _locked;
    }

    public void setVisible(boolean _visible) {
        visible = _visible;
    }

}
