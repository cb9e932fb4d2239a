/*
 * Builds a TableLayout once, in the constructor: a bold header row, then a plain row for each
 * record of CsvRows, each cell a padded TextView. The table sits in a HorizontalScrollView inside
 * this vertical ScrollView, so it scrolls both ways.
 */
package com.soltetix.contour.reportview;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Shows a parsed CSV file as a table: the header row on top, then one row per record. The table
 * scrolls up and down, and sideways when it is wider than the screen.
 */
public class CsvTableView extends ScrollView {

    public CsvTableView(Context context, ArrayList<String> header, CsvRows rows) {
        super(context);
        TableLayout table = new TableLayout(context);
        table.addView(createRow(context, header, true));
        for (ArrayList<String> row : rows) {
            table.addView(createRow(context, row, false));
        }
        // A ScrollView holds a single child, so the sideways scroller wraps the table and is that
        // child.
        HorizontalScrollView horizontal = new HorizontalScrollView(context);
        horizontal.addView(table);
        addView(horizontal);
    }

    private TableRow createRow(Context context, ArrayList<String> cells, boolean isHeader) {
        TableRow row = new TableRow(context);
        // Six density-independent pixels on each side; on an xhdpi screen with density 2 that is
        // 12 px.
        int padding = (int) (6 * context.getResources().getDisplayMetrics().density);
        for (String cell : cells) {
            TextView text = new TextView(context);
            text.setText(cell);
            text.setPadding(padding, padding, padding, padding);
            if (isHeader) {
                text.setTypeface(Typeface.DEFAULT_BOLD);
            }
            row.addView(text);
        }
        return row;
    }
}
