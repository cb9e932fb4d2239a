/*
 * Holds the position, grid row and column, priority, visibility, selection index, shape and
 * numeric value of one chart point, and turns the value into display text. Only originY can be
 * changed after construction, and originX is fixed by the constructor.
 */
package app.util;

import android.content.Context;

import app.chart.PointShape;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

public class DisplayItem implements ActivityCallbacks {
    private float originX;
    private float originY;
    private int priority;
    private boolean visible;
    private int row;
    private int column;
    private float value;
    private PointShape shape = PointShape.CIRCLE;
    /**
     * Stays -1 until setSelectedIndex is called.
     */
    private int selectedIndex = -1;
    private Context context;

    public DisplayItem(Context context, float originX, float originY) {
        this.originX = originX;
        this.originY = originY;
        this.context = context;
    }

    public int getPriority() { return priority; }
    public int getColumn() { return column; }
    public int getRow() { return row; }
    public int getSelectedIndex() { return selectedIndex; }
    public PointShape getShape() { return shape; }
    public String getDisplayValue() {
        // A value of exactly 0 produces null, so callers get no text for a point whose value was
        // never set.
        if (value != 0) {
            DataManager dataManager = DataManager.getInstance();
            int glucoseResult = dataManager.getGlucoseLevel(value, -1);
            // Level code 3 selects the comm_lobtn string and code 4 the comm_hibtn string; any
            // other code falls through to numeric formatting.
            if (glucoseResult == 3) {
                return context.getResources().getString(R.string.comm_lobtn);
            } else if (glucoseResult == 4) {
                return context.getResources().getString(R.string.comm_hibtn);
            }
            // The "bgunits" setting is read on every call, so a change in units shows up on the
            // next call without rebuilding the item.
            int bg_units = dataManager.getSettingAsInt("bgunits");
            return AppUtils.formatFloatOneDecimal(value, bg_units);
        }//eof if
        return null;
    }
    public float getOriginX() { return originX; }
    public float getOriginY() { return originY; }
    public boolean isVisible() { return visible; }

    public void setPriority(int priority) { this.priority = priority; }
    public void setColumn(int column) { this.column = column; }
    public void setRow(int row) { this.row = row; }
    public void setSelectedIndex(int selectedIndex) { this.selectedIndex = selectedIndex; }
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setShape(PointShape shape) { this.shape = shape; }
    public void setValue(float value) { this.value = value; }
    public void setOriginY(float originY) { this.originY = originY; }
}
