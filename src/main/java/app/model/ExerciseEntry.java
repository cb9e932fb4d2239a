/*
 * Represents one exercise item of type 5 within an event, with a name, an intensity level and a
 * duration in minutes, plus a modified flag and a deletion mark that are read when the event is
 * saved.
 */
package app.model;

import com.soltetix.contour.R;

public class ExerciseEntry implements PersistentRecord {

    private int index = -1;
    boolean changed;
    private String name;
    private int intensity;
    private int durationMinutes;
    private String unit;
    private boolean deleted;

    public ExerciseEntry(String name, int intensity, int time) {
        // The comparison runs before the fields are assigned, so this.name is null and the test is
        // always true: every new entry, copies included, starts modified. A null name throws.
        if (!name.equalsIgnoreCase(this.name) || intensity != this.intensity || time != this.durationMinutes) {
            this.changed = true;
        }
        this.intensity = intensity;
        this.durationMinutes = time;
        this.unit = "min";
        this.name = name;
        this.deleted = false;
    }

    public int getIntensity() {
        return this.intensity;
    }

    public int getIntensityLabel() {
        // intensity indexes the four labels, so it must be 0 to 3.
        return INTENSITY_LABELS[this.intensity];
    }

    public int getDurationMinutes() {
        return durationMinutes;
    }

    @Override
    public void setIndex(int index) {
        this.index = index;
    }

    @Override
    public String serialize() {
        // Example: name Run, intensity 2 and 30 minutes give
        // 5;2;30;minutes;<<UTSTART>>Run<<UTEND>>.
        return getType() + ";" + intensity + ";" + durationMinutes + ";minutes;"
                + "<<UTSTART>>" + name + "<<UTEND>>";
    }

    public String getUnit() {
        return this.unit;
    }

    @Override
    public boolean isPendingSync() {
        return this.deleted;
    }

    @Override
    public int getType() {
        return 5;
    }

    @Override
    public PersistentRecord copy() {
        ExerciseEntry copy = new ExerciseEntry(this.name, this.intensity,
                this.durationMinutes);
        // The copy keeps the index but not the deletion mark.
        copy.setIndex(this.index);

        return copy;
    }

    @Override
    public boolean isModified() {
        return changed;
    }

    public String getName() {
        return name;
    }

    public static final int INTENSITY_LABELS[] = {
            R.string.comm_nonebtn
            , R.string.comm_lightbtn
            , R.string.comm_moderatebtn
            , R.string.comm_intensebtn
    };

    public void updateValues(String name, int intensity, int time) {
        // Names are compared without regard to case; an update also clears the deletion mark, so
        // the entry is written again.
        if (!this.name.equalsIgnoreCase(name) || intensity != this.intensity || time != this.durationMinutes) {
            this.changed = true;
        }
        this.intensity = intensity;
        this.durationMinutes = time;
        this.name = name;
        this.deleted = false;
    }

    @Override
    public void clearModified() {
        this.changed = false;
    }

    @Override
    public int getIndex() {
        return this.index;
    }

    @Override
    public void markPendingSync() {
        this.deleted = true;
    }
}
