/*
 * Holds one carbohydrate entry: a label, a portion count kept as value, and carbs per portion,
 * with their product kept as totalCarbs rounded to two decimals. The unit label is read from the
 * carbUnitString setting when the record is built. update replaces all three inputs together;
 * serialize, copy and the flags serve the PersistentRecord contract under type code 6.
 */
package app.model;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import app.util.AppUtils;

public class CarbRecord implements PersistentRecord{
    String label;
    private float value, carbs, totalCarbs;
    private int index = -1;
    private String carbUnit,fractionLabels[];
    private boolean modified, pendingSync;

    public CarbRecord() {
        this.label = "";
        this.value = -1;
        this.carbs = 0;
        this.totalCarbs = 0;
        this.carbUnit = DataManager.getInstance().getSettingAsString("carbUnitString");
        fractionLabels = ActivityCallbacks.FRACTION_LABELS;
        this.modified = false;
        this.pendingSync = false;
    }

    public CarbRecord(String label, float value, float carbs) {
        this.label = label;
        this.value = value;
        this.carbs = carbs;
        this.totalCarbs = AppUtils.roundFloat(value * carbs, 2);
        this.carbUnit = DataManager.getInstance().getSettingAsString("carbUnitString");
        fractionLabels = ActivityCallbacks.FRACTION_LABELS;
        this.modified = false;
        this.pendingSync = false;
    }

    public float getCarbs(){
        return this.carbs;
    }

    public String formatCarbs(String unit) {
        int wholeCarbNumber = (int) Math.floor(carbs);
        // For 2.75 the fraction 0.75 becomes 75, and 75/25 gives 3, so the text is "2", a space,
        // fractionLabels[2], then the unit. The fraction is below 1, so quarters is 0 to 3 and
        // fractionLabels needs at least three entries.
        int quarters = (int) (Math.floor((carbs - wholeCarbNumber) * 100) / 25);
        String quarterLabel = quarters > 0
                ? " " + fractionLabels[quarters - 1]
                : "";


        if (wholeCarbNumber == 0) {
            return String.format("%s %s", quarterLabel, unit);
        } else {
            return String.format("%d%s %s", wholeCarbNumber, quarterLabel, unit);
        }
    }

    public float getValue(){
        return this.value;
    }

    public void setIndex(int index){
        this.index = index;
    }

    public String serialize(){
        // Fields are joined with '@': the label sits between the start and end markers, then the
        // portion and the carbs per portion follow.
        return "<<UTSTART>>" + label + "<<UTEND>>@" + value + "@" + carbs;
    }

    public String toString(){
        return this.label + "<<f>>" + this.value + "<<f>>" + this.carbs + "<<f>>";
    }

    public String getLabel(){
        return this.label;
    }

    public boolean isPendingSync(){
        return this.pendingSync;
    }

    public int getType(){
        return 6;
    }

    public PersistentRecord copy(){
        // The copy goes through the three-argument constructor, so totalCarbs is recomputed and
        // modified and pendingSync start false; only the index is carried over separately.
        CarbRecord copy = new CarbRecord(this.label, this.value, this.carbs);
        copy.setIndex(this.index);
        return copy;
    }

    public boolean isModified(){
        return this.modified;
    }

    public float getTotalCarbs(){
        return this.totalCarbs;
    }

    public String formatTotalCarbs(int unitFormat) {
        String numberPart = AppUtils.formatFloatTrimmed(getTotalCarbs(), 2);

        // A unitFormat of 0 returns the bare number; any other value appends the unit read at
        // construction.
        if (unitFormat == 0) {
            return numberPart;
        }

        return String.format("%s %s", numberPart, carbUnit);
    }

    public void update(String name, float portion, float perPortion) {
        // Exact string and float comparisons decide modified; totalCarbs is recomputed even when
        // nothing changed.
        if (!label.equals(name) || value != portion || carbs != perPortion) {
            modified = true;
        }

        label = name;
        value = portion;
        carbs = perPortion;
        totalCarbs = AppUtils.roundFloat(value * carbs, 2);
    }
    public void setValue(float value) {
        // Changes only the portion: totalCarbs and modified are left as they were.
        this.value = value;
    }


    public void clearModified(){
        this.modified = false;
    }

    public int getIndex(){
        return this.index;
    }

    public void markPendingSync(){
        this.pendingSync = true;
    }


}
