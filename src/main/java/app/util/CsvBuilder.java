/*
 * Collects string values into rows keyed by 1-based column numbers and renders them as
 * comma-separated text, quoting each field that is present. Rows are held as JSON objects in a
 * JSON array, and toCsv emits as many columns per row as there are headers.
 */
package app.util;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CsvBuilder {
    private Vector<String> headers; // Headers titles
    private JSONArray rows;
    private JSONObject currentRow;

    public CsvBuilder() {
        reset();
    }

    /**
     * Replaces all three collections, so any earlier headers, rows and uncommitted values are gone
     * once it returns.
     */
    private void reset() {
        headers = new Vector<String>();
        rows = new JSONArray();
        currentRow = new JSONObject();
    }

    // Add values to a row
    public void addRecord(String... values) {

        // Because reset runs first, the builder holds only this record afterwards; for example
        // addRecord("a", "b") leaves two headers and one row {"1":"a","2":"b"}.
        reset();
        for (int i = 0; i < values.length; i++) {
            headers.add(values[i]);
            putValue(i + 1, values[i]);
        }

        commitRow();
    }

    public void commitRow() {
        rows.put(currentRow);
        currentRow = new JSONObject();
    }

    /**
     * If the put throws a JSONException, the value is logged and dropped and the row keeps its
     * other keys.
     */
    public void putValue(int index, String value) {
        try {

            currentRow.put(Integer.toString(index), value);
        } catch (JSONException e) {
            AppLogger.error("CsvCreator", "addValue value: " + value);
        }
    }

    // Convert the json array
    public String toCsv() {
        StringBuffer str = new StringBuffer();

        for (int i = 0; i < rows.length(); i++) {
            try {
                currentRow = rows.getJSONObject(i);

                // A row lacking key j still gets its separator; with two headers and only key "2"
                // set, the line is ,"x".
                for (int j = 1; j <= headers.size(); j++) {
                    // Quotes inside a value are doubled so the field stays intact
                    if (currentRow.has(Integer.toString(j)))
                        str.append("\"" + currentRow.get(Integer.toString(j)).toString().replace("\"", "\"\"") + "\"");
                    if (j != headers.size())
                        str.append(",");
                }
                str.append("\n");
            } catch (JSONException e) {
                AppLogger.error("CsvCreator", "Error in getCsvData ");
            }

        }
        return str.toString();
    }
}
