/*
 * Holds one entry of type 8: an x/y position, descriptive text fields, flags, and separate markers
 * for having data, having unsaved changes and being deleted. A position of -999 means unset, and
 * isValid needs both coordinates set and data present. mergeFrom folds in another entry and marks
 * this one dirty only when it already had data that differs. serialize writes only the type and
 * the position.
 */
package app.model;

public class ReadingEntry implements PersistentRecord {

    private double posX;
    private double posY;
    private String timestamp;
    private String name;
    private String category;
    private String subject;
    private String note;
    private String tag;
    private String unit;
    private int flags;

    private int index = -1;

    private boolean hasData;
    private boolean dirty;
    private boolean deleted;

    /**
     * Starts invalid, with the position at the -999 sentinel and no data.
     */
    public ReadingEntry() {
        this.posX = -999;
        this.posY = -999;
        this.timestamp = "";
        this.name = "";
        this.category = "";
        this.subject = "";
        this.note = "";
        this.tag = "";
        this.unit = "";
        this.flags = 0;
        this.hasData = false;
        this.dirty = false;
        this.deleted = false;
    }

    public ReadingEntry(double x, double y) {
        this.posX = x;
        this.posY = y;
        this.timestamp = "";
        this.name = "";
        this.category = "";
        this.subject = "";
        this.note = "";
        this.tag = "";
        this.unit = "";
        this.flags = 0;
        this.hasData = false;
        this.dirty = false;
        this.deleted = false;
    }

    public void mergeFrom(ReadingEntry other) {
        // The position is copied even when the other entry is invalid; because it is assigned
        // before sameAs runs, a change of position alone never marks this entry dirty.
        this.posX = other.getPosX();
        this.posY = other.getPosY();
        if (other.isValid()) {
            if (!this.sameAs(other)) {
                // Filling an empty entry for the first time is not a change; only differing data
                // over existing data sets dirty.
                if (hasData) {
                    dirty = true;
                }
            }
            if (!this.hasData) {
                this.hasData = true;
            }
            this.timestamp = other.getTimestamp();
            this.name = other.getName();
            this.category = other.getCategory();
            this.subject = other.getSubject();
            this.note = other.getNote();
            this.tag = other.getTag();
            this.unit = other.getUnit();
            this.flags = other.getFlags();

            // Deletion carries over only as true; a live other entry does not clear an existing
            // mark.
            if (other.isPendingSync()) {
                this.deleted = true;
            }
        }
    }

    public void setFields(String timestamp, String name, String category,  String subject, String note, String tag, String unit) {
        // hasData turns on when any field is non-empty and is never turned off here; all arguments
        // must be non-null.
        if (!(timestamp.isEmpty() && name.isEmpty() && category.isEmpty() && subject.isEmpty() && note.isEmpty() && tag.isEmpty() && unit.isEmpty())) {
            this.hasData = true;
        }
        this.timestamp = timestamp;
        this.name = name;
        this.category = category;
        this.subject = subject;
        this.note = note;
        this.tag = tag;
        this.unit = unit;

    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setTimestamp(String dateTime) {
        this.timestamp = dateTime;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }

    public boolean sameAs(ReadingEntry o) {
        // Positions are compared with exact double equality and the text fields by value.
        return (this.posX == o.getPosX())
                && (this.posY == o.getPosY())
                && (this.timestamp.equals(o.getTimestamp()))
                && (this.name.equals(o.getName()))
                && (this.category.equals(o.getCategory()))
                && (this.subject.equals(o.getSubject()))
                && (this.note.equals(o.getNote()))
                && (this.tag.equals(o.getTag()))
                && (this.unit.equals(o.getUnit()))
                && (this.flags == o.getFlags());
    }

    public int getFlags() {
        return flags;
    }

    public String getName() {
        return name;
    }
    public String getCategory() {
        return category;
    }
    public String getSubject() {
        return subject;
    }
    public String getTag() {
        return tag;
    }

    public double getPosX() {
        return posX;
    }
    public double getPosY() {
        return posY;
    }
    public String getNote() {
        return note;
    }
    public String getTimestamp() {
        return timestamp;
    }
    public String getUnit() {
        return unit;
    }

    public boolean isValid() {
        // Example: (-999, 5) with data is invalid, and so is (3, 5) before any non-empty field has
        // been set.
        return !(this.posX == -999 || this.posY == -999) && this.hasData;
    }

    // PersistentRecord interface

    @Override
    public void setIndex(int index) {
        this.index = index;
    }
    @Override
    public String serialize() { return getType() + ";" + this.posX + ";" + this.posY; }
    @Override
    public boolean isPendingSync() {
        return this.deleted;
    }
    @Override
    public int getType() {
        return 8;
    }

    @Override
    public PersistentRecord copy() {

        // setFields sets hasData on the copy only if some text field is non-empty; dirty and
        // deleted start clear on the copy.
        ReadingEntry entry = new ReadingEntry(this.posX, this.posY);
        entry.setFields(this.timestamp, this.name, this.category, this.subject, this.note, this.tag, this.unit);
        entry.setFlags(this.flags);
        entry.setIndex(this.index);
        return entry;
    }

    @Override
    public boolean isModified() {
        return dirty;
    }
    @Override
    public void clearModified() {
        dirty = false;
    }
    @Override
    public int getIndex() {
        return this.index;
    }
    @Override
    public void markPendingSync() {
        this.deleted = true;
        // Flags are set to -1 along with the deletion mark, so a later mergeFrom from this entry
        // copies both.
        this.flags = -1;
    }
    public void markDirty() {
        dirty = true;
    }

    public void setFlags (int flags) {
        this.flags = flags;
    }
    public void setName (String name) {
        this.name = name;
    }
    public void setCategory (String category) {
        this.category = category;
    }
    public void setSubject (String subject) {
        this.subject = subject;
    }
    public void setTag (String tag) {
        this.tag = tag;
    }

    @Override
    public String toString() {
        // Starts from the name and appends each other part only if its text is not already in the
        // label; the unit is joined with a space and the others with a comma. Example: name Lunch,
        // category Meal and note Lunch give Lunch, Meal.
        StringBuilder listLabel = new StringBuilder(name);
        if (!category.isEmpty() && ( !listLabel.toString().contains(category))) {
            listLabel.append(", " + category);
        }

        if (!subject.isEmpty() && ( !listLabel.toString().contains(subject))) {
            listLabel.append(", " + subject);
        }

        if (!note.isEmpty() && ( !listLabel.toString().contains(note))) {
            listLabel.append(", " + note);
        }

        if (!unit.isEmpty() && ( !listLabel.toString().contains(unit))) {
            listLabel.append(" " + unit);
        }

        if (!tag.isEmpty() && ( !listLabel.toString().contains(tag))) {
            listLabel.append(", " + tag);
        }

        return listLabel.toString();
    }

}
