/*
 * Records a named event with a numeric value in one of the unit names from AppUtils.getUnitLabels,
 * plus a flag, a raw value, an index and sync flags, under type code 7. Only setAll writes these
 * fields, and the methods that read unit or name need it to have run first. Rounding and printing
 * depend on which unit slot matches: slot 0 keeps one decimal, slot 2 up to two, and other slots
 * print whole numbers.
 */
package app.model;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;
import app.util.AppUtils;

import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UnitValueRecord implements PersistentRecord{

    private float rawValue, value;
    private int index;
    private String name, unit;
    private boolean flagged, pendingSync, modified;
    String[] unitNames;

    public UnitValueRecord(){
        flagged = false;
        pendingSync = false;
        index = -1;
        unitNames = AppUtils.getUnitLabels();
    }

    private void roundToOneDecimal(){
        if(unit.equalsIgnoreCase(unitNames[0])){
            // The US locale keeps a dot separator so parseFloat can read the text back; e.g. 2.46
            // becomes 2.5. Values in other units are left as given.
            value = Float.parseFloat(String.format(new Locale("en", "US"), "%.1f", value));
        }
    }

    private String getUnitCode(){
        int offset;

        // Matching is case-insensitive and checked in slot order; anything outside slots 0 to 2
        // maps to code index 3, so UNIT_CODES needs four entries.
        if(unit.equalsIgnoreCase(unitNames[0])){
            offset = 0;
        }else if(unit.equalsIgnoreCase(unitNames[1])){
            offset = 1;
        }else if(unit.equalsIgnoreCase(unitNames[2])){
            offset = 2;
        }else{
            offset = 3;
        }
        return (ActivityCallbacks.UNIT_CODES[offset]);
    }

    public static String formatNumber(float number){
        int flooredNumber = (int)number;
        String.format("%d", flooredNumber);
        // Whole numbers print without decimals and others with one, then any dot is swapped for
        // the default locale's separator: 3.0 gives "3", and 2.4 gives "2,4" where that separator
        // is a comma.
        return (number % 1 == 0 ? String.format("%d", flooredNumber) : String.format("%.1f", number)).replace(".", "" + new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator());
    }

    public boolean isFlagged() {
        return this.flagged;
    }

    public void setIndex(int index){
        this.index = index;
    }

    public String serialize(){
        int flag = this.flagged ? 1 : 0;
        return "<<UTSTART>>" + this.name + "<<UTEND>>@" + this.value + "@" + this.getUnitCode() + "@" + flag + "@" + this.rawValue;
    }

    public float getValue(){
        return value;
    }

    public boolean isPendingSync(){
        return pendingSync;
    }

    public PersistentRecord copy(){
        UnitValueRecord copy = new UnitValueRecord();
        copy.setAll(name, value, unit, flagged, rawValue);
        copy.setIndex(index);
        return copy;

    }

    public boolean isModified() {
        return this.modified;
    }

    public String toString(){
        return name + "<<i>>" + value + "<<i>>" + unit + "<<i>>";
    }

    public String getName(){
        return this.name;

    }


    public int indexOfUnit(){
        // Keeps the last matching slot, or -1 when the unit matches none.
        int index = -1;
        for(int i = 0; i < unitNames.length; i++){
            if(unit.equalsIgnoreCase(unitNames[i])){
                index = i;
            }
        }
        return index;
    }

    public String formatValue(){
        // The starting text truncates toward zero and is kept for any unit outside slots 0 and 2,
        // so 2.7 prints "2".
        String ret = String.format("%d", (int)value);
        if(unit.equalsIgnoreCase(unitNames[0])){
            ret = (value % 1 == 0 ? String.format("%d", (int)value) : String.format("%.1f", value));
        }else if(unit.equalsIgnoreCase(unitNames[2])){
            // Slot 2 keeps halves at one decimal and other fractions at two: 3.0 gives "3", 1.5
            // gives "1.5", 1.25 gives "1.25".
            ret = (value % 1 == 0 ? String.format("%d", (int)value) : (value % 1 == 0.5f ? String.format("%.1f", value) : String.format("%.2f", value)));
        }

        return ret.replace(".", "" + new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator());
    }

    public String formatValueWithUnit(){
        String ret = String.format("%d %s", (int)value, unit);
        if(unit.equalsIgnoreCase(unitNames[0])){
            String unitStr = DataManager.getInstance().getContext().getString(R.string.comm_uunits);
            ret = (value % 1 == 0 ? String.format("%d %s", (int)value, unitStr) : String.format("%.1f %s", value, unitStr));
        }else if(unit.equalsIgnoreCase(unitNames[2])){
            ret = (value % 1 == 0 ? String.format("%d %s", (int)value, unit) : (value % 1 == 0.5f ? String.format("%.1f %s", value, unit) : String.format("%.2f %s", value, unit)));
        }
        // The separator swap runs over the whole string, so a dot inside the unit text is replaced
        // as well.
        return ret.replace(".", "" + new DecimalFormatSymbols(Locale.getDefault()).getDecimalSeparator());
    }

    public String getUnitLabel(){
        String unitStr = this.unit;
        if(this.unit.equalsIgnoreCase(unitNames[0])){
            unitStr = DataManager.getInstance().getContext().getString(R.string.comm_uunits);
        }
        return unitStr;
    }


    public void clearModified() {
        this.modified = false;
    }

    public float getRawValue(){
        return this.rawValue;
    }
    public String getUnit(){
        return this.unit;
    }

    public int getIndex(){
        return this.index;
    }

    public void markPendingSync(){
        pendingSync = true;
    }

    public int getType(){
        return 7;
    }

    public boolean isKnownName(){
        // Only records whose unit resolves to slot 0 can count as known; names are compared
        // without regard to case.
        if(indexOfUnit() == 0){
            for(int i = 0; i < ActivityCallbacks.KNOWN_EVENT_NAMES.length; i++){
                if(name.equalsIgnoreCase(ActivityCallbacks.KNOWN_EVENT_NAMES[i])){
                    return true;
                }
            }
        }
        return false;
    }

    public void setAll(String eventType, float reading, String units, boolean isUnique, float rwValue) {
        // Any difference raises modified; on a fresh record name is null, so the first test alone
        // raises it. The check compares the incoming reading before rounding.
        if(!eventType.equalsIgnoreCase(name) || value != reading || !unit.equalsIgnoreCase(units) || flagged != isUnique || rawValue != rwValue){
            this.modified = true;
        }
        name = eventType;
        value = reading;
        unit = units;
        flagged = isUnique;
        rawValue = rwValue;
        // Every setAll withdraws pending sync, whether or not anything changed; the rounding that
        // follows affects value only, never rawValue.
        pendingSync = false;

        roundToOneDecimal();
    }

}
