/*
 * Reads a CSV file line by line. The first line becomes the header list. Each later line is joined
 * with its continuation lines when it looks unfinished, then split on commas outside quotes and
 * padded to the header count. parseFile fills the fields that getHeaders and getRows return, so it
 * must run first. Reading stops at end of file or at the first empty line.
 */
package com.soltetix.contour.reportview;

import android.content.Context;

import app.util.AppLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Parses a CSV file into a header row and data rows.
 */
public class CsvParser {

    private ArrayList<String> headers;
    private ArrayList<ArrayList<String>> rows;
    private Context context;

    public CsvParser(Context context) {
        this.context = context;
    }

    /**
     * Only items of at least two characters change. The first item also loses its first character
     * before quotes are trimmed, so a first header of "id" becomes id" and then id.
     */
    private void unquoteAll(ArrayList<String> itemList) {
        for (int i = 0; i < itemList.size(); ++i) {
            if (itemList.get(i).length() > 1) {
                String item = itemList.get(i);
                if (i == 0)
                    item = item.substring(1);
                itemList.set(i, trimQuotes(item, '"', '"'));
            }
        }
    }

    /**
     * Appends the following lines, each after a newline, until one ends with a quote or with two
     * commas; that line is kept. An empty line or end of file also stops it, and the empty line is
     * consumed but not appended.
     */
    private String readMultilineRecord(String beginningSubstring, BufferedReader bufferedReader) throws IOException {
        StringBuilder builder = new StringBuilder(beginningSubstring);

        String line;
        while ((line = bufferedReader.readLine()) != null) {
            if (line.isEmpty())
                break;

            builder.append("\n");

            if (!line.endsWith("\"") && !line.endsWith(",,")) {
                builder.append(line);
                continue;
            } else {
                builder.append(line);
                break;
            }
        }

        return builder.toString();
    }

    /**
     * Items longer than two characters lose their surrounding quotes. With four headers and the
     * values a,b, two empty strings are added. Values beyond the header count are kept.
     */
    private ArrayList<String> parseRow(String[] items, int amount) {
        ArrayList<String> itemList = new ArrayList<>(Arrays.asList(items));

        for (int i = 0; i < items.length; ++i) {
            if (itemList.get(i).length() > 2) {
                itemList.set(i, trimQuotes(itemList.get(i), '"', '"'));
            }
        }

        if (items.length < amount) {
            for (int i = 0; i < amount - items.length; ++i) {
                itemList.add("");
            }
        }

        return itemList;
    }

    public void parseFile(String fileName) {
        BufferedReader bufferedReader = null;
        try {
            File file = new File(fileName);
            bufferedReader = new BufferedReader(new FileReader(file));

            String headerString = bufferedReader.readLine();
            // An empty file gives a null header line and yields no headers or rows.
            if (headerString == null) {
                headers = new ArrayList<>();
                rows = new ArrayList<>();
                return;
            }
            // The header is split on every comma, unlike data lines, so a quoted header name that
            // contains a comma becomes two headers.
            String[] headerArray = headerString.split(",");

            headers = new ArrayList<>(Arrays.asList(headerArray));
            unquoteAll(headers);

            rows = new ArrayList<>();
            while (true) {
                String newLine = bufferedReader.readLine();
                if (newLine == null || newLine.isEmpty())
                    break;

                // A line that ends with neither a quote nor a comma is taken as the start of a
                // record that continues on later lines.
                if (!newLine.endsWith("\"") && !newLine.endsWith(",")) {
                    newLine = readMultilineRecord(newLine, bufferedReader);
                }
                // Splits only at commas followed by an even number of quotes up to the line end,
                // that is, commas outside quoted fields. For example, a,"b,c",d gives a, "b,c" and
                // d. The limit of -1 keeps trailing empty fields.
                String[] values = newLine.split(",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)", -1);

                ArrayList<String> newRow = parseRow(values, headers.size());
                rows.add(newRow);
            }
        } catch (IOException e) {
            if (AppLogger.logsEnabled) {
                e.printStackTrace();
            }
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException ioe) {
                    AppLogger.error("OnyxCSVParser", "::ParseData::Failed to close reader");
                }
            }
        }
    }

    public CsvRows getRows() {
        return new CsvRows(rows);
    }

    public ArrayList<String> getHeaders() {
        return headers;
    }

    public String trimQuotes(String text, char open, char close) {
        return text.replaceAll("^[" + open + "]+|[" + close + "]+$", "");
    }

}
