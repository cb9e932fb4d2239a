/*
 * Models one logbook event: a timestamp kept both as milliseconds and as a formatted string, an
 * optional manual reading, a carb base value and factor, travel flags, and an ordered list of
 * typed PersistentRecord items. Items are addressed in two ways: by their stored index, which
 * matches their position in the full list, and by their ordinal among the items of one type
 * through itemsOfType and getItem. The event's own change flag and each item's modified flag
 * together decide isModified. buildRecordString turns one item type into the semicolon-separated
 * text that is saved.
 */
package app.model;

import android.content.res.Resources;
import android.text.TextUtils;

import app.util.AppLogger;

import com.soltetix.contour.DataManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class EventSet implements PersistentRecord {


    private long timeMillis;
    private long altTimeMillis;
    private FlaggedText status;
    private String dateTime;
    private String manualReading;
    private int baseValue;
    private float factor;
    private int unitCode;
    private int recordType;
    private String label;
    private boolean changed;
    private ArrayList<PersistentRecord> items = new ArrayList<>();
    boolean travelMarker = false;
    private boolean travelFlag = false;


    /**
     * Builds a new list of the non-null items of the given type, in list order; a position in this
     * list is the per-type ordinal that getItem and markItemDeleted take.
     */
    private ArrayList<PersistentRecord> itemsOfType(int type) {
        ArrayList<PersistentRecord> returnItems = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            PersistentRecord item = items.get(i);
            if (item != null && item.getType() == type) {
                returnItems.add(item);
            }
        }

        return returnItems;
    }

    public int getRecordType() { //-1 = glucose
        return recordType;
    }

    public FlaggedText getStatus () {
        return status;
    }

    /** Whether the event's own fields (time, items added or removed) changed, apart from its items. */
    public boolean isChanged() {
        return changed;
    }

    public boolean isTravelMarker() {
        return travelMarker;
    }

    public boolean isTravelFlag() {
        return travelFlag;
    }

    public boolean hasMeaningfulItems() {
        // An empty list counts as meaningful; only a list holding exactly one type-1 item with
        // zero glucose is rejected, and a type-1 item must be a GlucoseRecord for the cast.
        if (items != null && items.size() == 1) {//ignore glucose only records with a glucose value of 0
            PersistentRecord item = items.get(0);
            if (item.getType() == 1 && (((GlucoseRecord)item).getGlucose() == 0f)) {
                return false;
            }
        }
        return true;
    }


    public void setTravelMarker(boolean isTravelMarker) {
        this.travelMarker = isTravelMarker;
    }

    public void setTimeMillis(long timeMillis) {
        // The change flag is raised only when the time actually differs, but the string form is
        // always rebuilt.
        if (this.timeMillis != timeMillis) {
            this.changed = true;
        }
        this.timeMillis = timeMillis;
        // The pattern depends on recordType at the moment of the call, so setRecordType must be
        // called first, as copy does.
        SimpleDateFormat df;
        // Record type -1 (glucose) uses a space-separated format; other types use the 'T'
        // separator that setDateTime parses.
        if(recordType == -1) {
            //Arabic locales format the glucose date time with the en-US locale
            Locale local = Resources.getSystem().getConfiguration().locale;
            // getISO3Language returns three-letter codes, so an Arabic locale's ara code matches
            // the ar prefix.
            if(local.getISO3Language().toLowerCase().startsWith("ar")){
                Locale defaultLocale = new Locale("en-US");
                df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", defaultLocale);
            }else{
                df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            }
        }else{
            df=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        }
        // Here dateTime is derived from timeMillis, which keeps the two in step.
        dateTime = df.format(this.timeMillis);
    }

    public void setDateTime(String dateTime) {
        // A null previous string always counts as a change; a null argument throws before anything
        // is stored.
        if(!dateTime.equals(this.dateTime)){
            this.changed = true;
        }
        this.dateTime=dateTime;
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
            // If parsing fails, dateTime keeps the new text while timeMillis keeps its old value,
            // and the error is only logged.
            timeMillis = formatter.parse(dateTime).getTime();
        } catch (ParseException e) {
            DataManager.getInstance().getLogger().logMessage(2, "ANDROID", 414, "Date parse error setDateTime()");
            if (AppLogger.logsEnabled) {
                e.printStackTrace();
            }
        }
    }

    public void setManualReading(String manualReading) {
        this.manualReading = manualReading;
    }

    public void setValues(int baseValue, float factor) {
        // A change to either the base value or the factor sets travelMarker, not the change flag.
        // Example: a fresh event (0, 0.0) given setValues(10, 1.5) ends with travelMarker true.
        if (this.baseValue != baseValue || this.factor != factor) {
            this.travelMarker = true;
        }
        this.baseValue = baseValue;
        this.factor = factor;
    }

    public void setAltTimeMillis(String dateTime) {
        // An empty string leaves the previous alternate time unchanged; a null string throws.
        if (dateTime.length() == 0) {
            return;
        }

        try {
            // Unlike setDateTime, this parses the space-separated form.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            altTimeMillis = formatter.parse(dateTime).getTime();
        } catch (ParseException e) {
            DataManager.getInstance().getLogger().logMessage(2, "ANDROID", 414, "Date parse error setDateTime()");
            if (AppLogger.logsEnabled) {
                e.printStackTrace();
            }
        }
    }


    public void setUnitCode(int unitCode) {
        this.unitCode = unitCode;
    }

    public void setBaseValue(int baseValue) {
        this.baseValue = baseValue;
    }

    public void setRecordType(int recordType) {
        this.recordType = recordType;
    }

    public void setStatus(FlaggedText status) {
        this.status = status;
    }

    public void setTravelFlag (String travelMarker) {
        try {
            // Only the value 1 sets the flag; 0, other numbers and text leave it as it was, so
            // this method never clears it.
            if (Integer.parseInt(travelMarker) == 1 ) {
                this.travelFlag = true;
            }
        } catch (Exception e) {
            AppLogger.debug("", "EventSet.setTravelMarker could not processed"); //non numeric value is ignored
        }
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void replaceItem (PersistentRecord eventItem) {
        // Unmodified items are ignored. The item's own index picks the slot in the full list, so
        // it must be in range, and the change flag ends up true.
        if (eventItem.isModified()) {
            this.items.set(eventItem.getIndex(), eventItem);
            this.changed = eventItem.isModified();
        }
    }

    public void append(PersistentRecord item) {
        addItem(item);
    }

    public void addItem(PersistentRecord item) {
        // The new index equals the list size before the add, so stored indices match list
        // positions.
        item.setIndex(this.items.size());
        items.add(item);
        this.changed = true;
    }

    public boolean markItemDeleted(int pendingType, int index) {
        //get the item and mark as deleted
        if (itemsOfType(pendingType).size() > index) {
            PersistentRecord item = itemsOfType(pendingType).get(index);
            if (item != null) {
                item.markPendingSync();
                this.changed = true;
            }
            return true;
        }
        return false;
    }

    /**
     * The event itself has no index; the PersistentRecord methods below return fixed values, and
     * buildRecordString relies on getIndex returning 0 to pick the first item of a type.
     */
    @Override
    public void setIndex(int index) {

    }

    @Override
    public String serialize() {
        return null;
    }

    public boolean removeItem(PersistentRecord item) {
        // Removal uses the item's stored index, so that index must match the item's list position;
        // a negative index throws.
        int index = item.getIndex();
        if (item.getIndex() < this.getItems().size()) {
            // Example: with items at 0, 1 and 2, removing index 1 moves the old item 2 to position
            // 1, and the loop sets its index to 1.
            items.remove(item.getIndex());
            this.changed = true;
            for (int i = index; i < getItems().size(); i++) { //reindex the items after the removed one
                PersistentRecord pendingItem = items.get(i);
                pendingItem.setIndex(i);
            }
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isPendingSync() {
        return false;
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public PersistentRecord copy() {

        // Record type is set before the time, so the copied date string uses the same pattern.
        // Items are deep-copied through append, which renumbers them 0 to n-1. setValues may raise
        // travelMarker, so the original value is restored after it. clearModified comes last
        // because the setters and append raise the change flag; each item keeps whatever modified
        // flag its own copy gives it.
        EventSet copy = new EventSet();

        copy.setRecordType(this.recordType);
        copy.setTimeMillis(this.timeMillis);
        copy.setManualReading(this.manualReading);
        copy.setLabel(this.label);
        // The flag is passed as text because setTravelFlag takes a string; "0" leaves the copy's
        // default of false.
        copy.setTravelFlag(this.isTravelFlag() ? "1" : "0");
        copy.setUnitCode(this.unitCode);

        for (int i = 0; i < this.items.size(); i++) {
            PersistentRecord item = this.items.get(i).copy();
            copy.append(item);
        }

        copy.setValues(this.baseValue, this.factor);
        copy.setTravelMarker(this.travelMarker);
        copy.clearModified();

        return copy;
    }

    @Override
    public boolean isModified() {
        //check if the event itself has been changed
        if (!this.changed) {
            // The loop runs only when the event's own flag is clear; then any non-null modified
            // item makes the whole event modified.
            for (int i = 0; i < items.size(); i++) {
                PersistentRecord item = items.get(i);
                if (item != null) {
                    if (item.isModified()) {
                        return true;
                    }
                }
            }
        }
        return this.changed;
    }

    public long getTimeMillis() {return timeMillis; }

    public String getDateTime() {
        return dateTime;
    }

    public String getManualReading() {
        return manualReading;
    }

    public int getBaseValue() {
        return baseValue;
    }

    public float getTotalValue() {
        int count = 0;
        // Adds getTotalCarbs of every type-6 item to the base value, including items marked for
        // deletion; type-6 items must be CarbRecord. Example: base 10 with carb items of 15 and 20
        // gives 45.0.
        float basevalue = baseValue;
        count = countItemsOfType(6);
        for (int i = 0; i < count; i++) {
            CarbRecord item = (CarbRecord) getItem(6, i);
            if (item != null) {
                basevalue += item.getTotalCarbs();
            }
        }

        return basevalue;
    }



    public long getAltTimeMillis() {
        return altTimeMillis;
    }

    @Override
    public void clearModified() {
        // Clears only the event's own flag; items keep theirs, so isModified can still return true
        // afterwards.
        this.changed = false;
    }

    public int getUnitCode() {
        return unitCode;
    }

    public int countFlaggedItems() {
        // Counts the type-7 items whose isKnownName is true; those items must be UnitValueRecord
        // for the cast.
        ArrayList<PersistentRecord> flaggedItems = itemsOfType(7);
        int count;
        int i;
        UnitValueRecord item;
        count = 0;
        for(i = 0; i < flaggedItems.size(); i++)
        {
            if((item = (UnitValueRecord)flaggedItems.get(i)) != null && item.isKnownName())
            {
                count++;
            }
        }

        return count;
    }

    @Override
    public int getIndex() {
        return 0;
    }

    @Override
    public void markPendingSync() {

    }

    public int countItemsOfType(int type) {
        return itemsOfType(type).size();
    }

    public int computeKind() {
        // 1 or 0 (by record type) with a glucose value, 22 with other logbook items, -1 otherwise
        int kind = -1;
        // Only the first type-1 item is checked; a zero glucose value falls through to the checks
        // on other item types.
        GlucoseRecord glucoseItem = (GlucoseRecord) getItem(1, 0);
        if (glucoseItem != null && glucoseItem.getGlucose() != 0f) {
            kind = getRecordType() < 0 ? 1 : 0;
        } else {
            int countEventType = countItemsOfType(16);
            // Every branch yields 22, so the chain reduces to this: any item of type 16, 4, 5, 6
            // or 7 gives 22.
            if (countEventType > 0) {
                kind = 22;
            } else {
                countEventType = countItemsOfType(4);
                if (countEventType > 0) {
                    kind = 22;
                } else {
                    countEventType = countItemsOfType(5);
                    if (countEventType > 0) {
                        kind = 22;
                    } else {
                        countEventType = countItemsOfType(6);
                        if (countEventType > 0) {
                            kind = 22;
                        } else {
                            countEventType = countItemsOfType(7);
                            if (countEventType > 0) {
                                kind = 22;
                            }
                        }
                    }
                }
            }
        }
        return kind;
    }

    public String  buildRecordString(int type) {
        // Ins and Carb diferent format than Glucose and one record can have multiple items

        String recordString = "";
        int recordType = getRecordType();

        // Types 6 and 7 write every item of the type; all other types write a single item.
        if(type == 7 || type == 6) {
            AppLogger.debug("EventSet.getRecToSave()", "Record type Insulin");

            // For a type -1 event with no manual reading, the prefix is 0 followed by the date
            // with T turned into a space.
            if (recordType == -1 && TextUtils.isEmpty(manualReading)) {
                recordString = "0;" + getDateTime().replace("T", " ");
            } else {
                recordString = getManualReading();
            }

            recordString = recordString + ";" + type + ";";
            int count = countItemsOfType(type);
            boolean firstItem = true;

            // Example: a type-6 event with manual reading M, two live items A and B, base 10 and
            // total 45 gives M;6;A:B;10;45.0.
            for (int i = 0; i < count; i++) {
                PersistentRecord item = getItem(type, i);
                if (!item.isPendingSync()) {
                    // Items are separated by ":". Skipped deleted items add no separator.
                    if (!firstItem) {
                        recordString = recordString + ":";
                    }
                    recordString = recordString + item.serialize();
                    firstItem = false;
                    // Only items that are written have their modified flag cleared; skipped items
                    // keep theirs.
                    item.clearModified();
                }
            }
            if (type == 6) { //we have carbs, add base and total value
                recordString = recordString + ";" + getBaseValue() + ";" +getTotalValue();
            }

        } else {
            //we have logbook or glucose info
            if (recordType == -1) {
                // getIndex is always 0 for an event, so this takes the first item of the type,
                // which must exist because serialize is called on it.
                PersistentRecord item = getItem(type, getIndex());
                AppLogger.debug("EventSet.getRecToSave()", " recordType Glucose ");
                String eventId = "";
                if (type == 1) {
                    if (TextUtils.isEmpty(manualReading)) {
                        // Prefix 1 marks a reading with no manual reading; prefix 2 below carries
                        // the manual reading and the date.
                        eventId = "1;" + getDateTime();
                    } else {
                        AppLogger.debug("EventSet.getRecToSave()", " update manual reading");
                        //update if manual reading
                        String datetime = getDateTime().replace("T", " ");
                        eventId = "2;" +
                                getManualReading() + ";" + datetime;
                    }
                    AppLogger.debug("EventSet.getRecToSave()", " recordType Glucose eventId : " + eventId + " rec.getRecToSave() - " + item.serialize());
                    recordString = eventId + ";" + item.serialize();

                } else {
                    //log non glucose events against glucose
                    eventId = getManualReading();
                    // Without a manual reading, the prefix falls back to 0 and the date, as it
                    // does for types 6 and 7.
                    if (TextUtils.isEmpty(getManualReading())) {
                        //reading not known
                        eventId = "0;" + getDateTime().replace("T", " ");
                    }
                    recordString = eventId + ";" + item.serialize();
                }

            } else {
                // Other record types always use the manual reading as the prefix, followed by the
                // first item of the type.
                PersistentRecord item = getItem(type, getIndex());


                recordString = getManualReading()
                        + ";" + item.serialize();
            }
        }
        AppLogger.debug("EventSet.getRecToSave()", "data = " + recordString);

        return recordString;
    }

    public PersistentRecord getItem(int pendingType, int index) {
        // Returns null for any ordinal outside the filtered list, including negative ones.
        ArrayList<PersistentRecord> items = itemsOfType(pendingType);

        if (items == null || index >= items.size() || index < 0)
            return  null;

        return itemsOfType(pendingType).get(index);
    }

    public ArrayList<PersistentRecord> getItems() {
        // Returns the live list, so changes made through it bypass the change flag and the index
        // renumbering that addItem and removeItem do.
        return items;
    }
}
