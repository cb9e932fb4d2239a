/*
 * Lets callers iterate parsed rows, each a list of cell strings. It keeps the given list itself
 * rather than a copy.
 */
package com.soltetix.contour.reportview;

import java.util.ArrayList;
import java.util.Iterator;

public class CsvRows implements Iterable<ArrayList<String>> {

    private ArrayList<ArrayList<String>> rows;

    public CsvRows(ArrayList<ArrayList<String>> rows) {
        this.rows = rows;
    }

    @Override
    public Iterator<ArrayList<String>> iterator() {
        return rows.iterator();
    }

}
