/*
 * Stores a glucose reading with a units value, a note and a list index, under type code 1 of the
 * PersistentRecord contract. setGlucose and setUnits raise modified only when the value actually
 * changes, and the record never takes part in pending sync.
 */
package app.model;

import com.soltetix.contour.DataManager;

public class GlucoseRecord implements PersistentRecord{

    private int index, units;
    private float glucose;
    private boolean modified;
    private String note;

		public GlucoseRecord(){
        this.index = -1;
        this.note = "";
    }

    public String getNote() {
        return this.note;
    }

    public int getBgUnitsPref(){
        int bgUnitsPref = DataManager.getInstance().getSettingAsInt("bgunits");
        // Negative settings are clamped to 0.
        return bgUnitsPref < 0 ? 0 : bgUnitsPref;
    }

    public float getGlucose(){
        return this.glucose;
    }

    public void setIndex(int index){
        this.index = index;
    }

    public String serialize(){
				// Writes the type, the glucose and the current bgunits setting rather than the
				// units field, e.g. "1;5.5;0".
				return this.getType() + ";" + this.getGlucose() + ";" + this.getBgUnitsPref();
    }


    public void setNote(String note) {
        this.note = (note == null ? "" : note);
    }

    public boolean isPendingSync(){
        return false;
    }

    public int getType(){
        return 1;
    }

    public PersistentRecord copy(){
        GlucoseRecord copy = new GlucoseRecord();
        // The fresh copy has glucose and units at 0, so copying a nonzero reading marks the copy
        // modified.
        copy.setGlucose(this.glucose);
        copy.setUnits(this.units);
        copy.setIndex(this.index);
        copy.setNote(this.note);
        return copy;
    }

    public boolean isModified(){
        return this.modified;
    }

    public void setUnits(int units) {
        if(this.units != units){
            this.modified = true;
        }
        this.units = units;
    }

    public void setGlucose(float glucose) {
        if(this.glucose != glucose){
            this.modified = true;
        }
        this.glucose = glucose;

    }

    public void clearModified() {
        this.modified = false;
    }

    public int getIndex() {
        return index;
    }

    public void markPendingSync() {
        //NOOP
    }

}
