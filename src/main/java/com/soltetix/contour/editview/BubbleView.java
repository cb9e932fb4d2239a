/*
 * Hosts six editing sections for one EventSet and shows at most one of them at a time, chosen by
 * selectedItem. loadEntries stores the event and copies its records into the sections.
 * hasUnsavedChanges and saveEntries then walk the sections in the same order (photo, note,
 * activity, food, manual carbs, insulin, location) and match each against the event's records by
 * type code and position. Every method that reads event needs loadEntries to have run first, since
 * the field stays null until then. The view must be inflated inside an EditviewActivity, because
 * the constructor casts its context to one.
 */
package com.soltetix.contour.editview;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;

import app.model.CarbRecord;
import app.model.EventSet;
import app.model.ExerciseEntry;
import app.model.LocaleContextActivity;
import app.model.NoteRecord;
import app.model.ReadingEntry;
import app.model.TextRecord;
import app.model.UnitValueRecord;
import app.util.AppLogger;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

import java.io.File;
import java.util.ArrayList;

public class BubbleView extends LinearLayout implements ActivityCallbacks
{
    /**
     * The event being edited; set only by loadEntries and changed in place by hasUnsavedChanges
     * and saveEntries.
     */
    EventSet event;

    /**
     * Created once in createSections and kept for the view's life, so each section keeps its state
     * while another is shown.
     */
    PhotoEditView photoSection;
    NoteEditView noteSection;
    EditActivityPanel activitySection;
    MealEntryView foodSection;
    InsulinEntryView insulinSection;
    LocationPicker locationSection;

    /**
     * Which section refreshSection shows: 1 photo, 2 note, 3 activity, 4 food, 5 insulin, 6
     * location; any other value shows none.
     */
    int selectedItem;
    boolean showView;

    int screenWidth;
    int screenHeight;
    float unitPadding;
    float halfPadding;
    float padding;
    /**
     * Section remembered by setBBVisibility while the bubble is hidden.
     */
    int lastSelectedItem;
    /**
     * Cleared by the first loadEntries so the insulin medication count is passed to the insulin
     * section once.
     */
    boolean firstLoad = true;

    Context context;

    EditviewActivity activity;

    public BubbleView(Context ctx, AttributeSet attrs)
    {
        super(ctx, attrs);

        // Index 0 of the BubbleView styleable gives the starting section (default 1, photo) and
        // index 1 the showView flag (default false); the array is recycled in finally even if
        // reading fails.
        TypedArray a = ctx.getTheme().obtainStyledAttributes(attrs, R.styleable.BubbleView, 0, 0);

        try
        {
            selectedItem = a.getInt(0, 1);
            showView = a.getBoolean(1, false);
        }
        finally
        {
            a.recycle();
        }
        context = ctx;
        // Throws ClassCastException when inflated under any other context type.
        activity = (EditviewActivity) ctx;

        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        screenWidth = size.x;
        screenHeight = size.y;
        // Padding is a share of screen width: a 1080 px wide display gives unitPadding 54 and
        // halfPadding 27.
        unitPadding = screenWidth * 0.05F;
        halfPadding = unitPadding * 0.5F;
        padding = halfPadding;

        // Sections must exist before refreshSection, which adds one of them as a child.
        createSections(ctx);
        refreshSection();
    }

    private void createSections(Context ctx)
    {
        photoSection = new PhotoEditView(ctx);
        activitySection = new EditActivityPanel(ctx);
        insulinSection = new InsulinEntryView(ctx);
        foodSection = new MealEntryView(ctx);
        noteSection = new NoteEditView(ctx);
        locationSection = new LocationPicker(ctx);
    }

    public void refreshSection()
    {
        ViewGroup sec;

        // Clearing first keeps the bubble holding a single section; an unknown selectedItem
        // returns below and leaves it empty.
        removeAllViews();

        if (selectedItem == 1)
        {
            sec = photoSection;
        }
        else if (selectedItem == 2)
        {
            sec = noteSection;
        }
        else if (selectedItem == 5)
        {
            sec = insulinSection;
        }
        else if (selectedItem == 3)
        {
            sec = activitySection;
        }
        else if (selectedItem == 4)
        {
            sec = foodSection;
        }
        else if (selectedItem == 6)
        {
            sec = locationSection;
        }
        else
            return;

        addView(sec);
    }

    public void resetSections()
    {
        foodSection.hideMealMarker();
        insulinSection.onReset();
    }

    public boolean hasAnyEntry()
    {
        // Any content in the first five sections counts as an entry; with none, a location only
        // counts when event.computeKind() is not -1, so event must already be loaded.
        if (photoSection.hasPhoto() == false &&
                noteSection.hasNote() == false &&
                activitySection.hasSelectedActivity() == false &&
                foodSection.hasCarbs() == false &&
                insulinSection.hasInsulin() == false)
            return locationSection.hasLocation() && event.computeKind() != -1;

        return true;
    }

    public String getManualEntryValue()
    {
        return "" + foodSection.getManualEntryValue();
    }

    public int getSelectedItem()
    {
        return selectedItem;
    }

    public boolean getShowView()
    {
        return showView;
    }

    public String getTotalValue()
    {
        return "" + foodSection.getTotalValueWithManual();
    }

    /**
     * Compares section contents with the loaded event and returns true at the first difference. It
     * copies section values into the event's existing records to test isModified, so those records
     * are changed in place even though nothing is added or replaced.
     */
    public boolean hasUnsavedChanges()
    {
        // Photo
        NoteRecord note = (NoteRecord) event.getItem(16, 0);

        // An existing record whose section is now empty counts as a change, as does section
        // content with no record; the note and activity checks below follow the same pattern.
        if (note != null)
        {
            if (photoSection.hasPhoto() == false)
                return true;

            note.setText(photoSection.getPhoto().getText());

            if (note.isModified())
                return true;
        }
        else
        {
            if (photoSection.hasPhoto())
                return true;
        }

        // Note
        TextRecord tRec = (TextRecord) event.getItem(4, 0);
        String newNote = noteSection.getNote();

        if (tRec != null)
        {
            if (noteSection.hasNote() == false)
                return true;

            tRec.setText(newNote);

            if (tRec.isModified())
                return true;
        }
        else
        {
            if (noteSection.hasNote())
                return true;
        }

        ExerciseEntry exEntry = (ExerciseEntry) event.getItem(5, 0);

        if (exEntry != null)
        {
            if (activitySection.hasSelectedActivity() == false)
                return true;

            exEntry.updateValues(activitySection.getSelectedAct(), activitySection.getSelectedActIntensity(), activitySection.getSelectedDuration());

            if (exEntry.isModified())
                return true;
        }
        else
        {
            if (activitySection.hasSelectedActivity())
                return true;
        }

        ArrayList<CarbRecord> foodList = foodSection.getFoodList();

        // Section items are paired with the event's type 6 records by position: indexes below
        // count compare with the stored record, later ones are new. For example, with 2 stored and
        // 3 listed, index 2 is a change unless it is already pending-sync.
        if (foodList.size() > 0)
        {
            int count = event.countItemsOfType(6);

            for (int i = 0; i < foodList.size(); i++)
            {
                CarbRecord cr = foodList.get(i);

                if (i < count)
                {
                    CarbRecord oldCR = (CarbRecord) event.getItem(6, i);
                    oldCR.update(cr.getLabel(), cr.getValue(), cr.getCarbs());

                    if (cr.isPendingSync())
                        return true;

                    if (oldCR.isPendingSync() || oldCR.isModified())
                        return true;
                }
                else
                {
                    if (!cr.isPendingSync())
                        return true;
                }
            }
        }

        // getManualEntryValue must parse as an int, otherwise Integer.parseInt throws
        // NumberFormatException.
        if (event.getBaseValue() != Integer.parseInt(getManualEntryValue()))
            return true;

        ArrayList<UnitValueRecord> insulinList = insulinSection.getInsulinList();

        if (insulinList.size() > 0)
        {
            // Same positional pairing as the food list, against type 7 records.
            int count = event.countItemsOfType(7);

            for (int i = 0; i < insulinList.size(); i++)
            {
                UnitValueRecord uvr = insulinList.get(i);

                if (i < count)
                {
                    boolean markAsPending = uvr.isPendingSync(); // Preserve prev. value

                    UnitValueRecord oldUVR = (UnitValueRecord) event.getItem(7, i);
                    oldUVR.setAll(uvr.getName(), uvr.getValue(), uvr.getUnit(), uvr.isFlagged(), uvr.getRawValue());

                    if (markAsPending)
                        return true;

                    if (oldUVR.isPendingSync() || oldUVR.isModified())
                        return true;
                }
                else
                {
                    if (!uvr.isPendingSync())
                        return true;
                }
            }
        }

        ReadingEntry loc = (ReadingEntry) event.getItem(8, 0);

        // A valid stored location reports a change unless the section also has one and merging it
        // leaves the record unmodified; an invalid or absent one only counts as a change when the
        // section has a location.
        if (loc != null && loc.isValid())
        {
            if (locationSection.hasLocation())
            {
                // Merge changes to it.
                loc.mergeFrom(locationSection.getLocation());

                if (!loc.isModified())
                    return false;
            }

            return true;
        }
        else if (locationSection.hasLocation())
            return true;

        return false;
    }

    /**
     * Sets bubble with newly selected item or restore bubble from clicking outside of bubble area
     *
     * @param oldSelection old bubble button
     * @param newSelection bubble button
     */
    public void setSelectedItem(int oldSelection, int newSelection)
    {
        // A value outside 1 to 6, such as the -1 from setBBVisibility, leaves the bubble empty.
        this.selectedItem = newSelection;
        refreshSection();
        // invalidate and requestLayout follow the child swap so the new section is drawn and
        // measured.
        invalidate();
        requestLayout();
    }

    /**
     * Applies section contents to the event. Changed records are updated in place and deleted ones
     * stay in the set marked pending-sync; new records are added.
     */
    public EventSet saveEntries()
    {
        // Photo
        NoteRecord note = (NoteRecord) event.getItem(16, 0);

        // A stored record is replaced only when isModified reports a change, so unchanged records
        // are not rewritten.
        if (note != null)
        {
            if (photoSection.hasPhoto())
            {
                // Update note
                note.setText(photoSection.getPhoto().getText());

                if (note.isModified())
                    event.replaceItem(note);
            }
            else
            {
                // The file path is built from the note text before clearText, which would
                // otherwise lose the name; a missing file is simply skipped.
                File f = new File(DataManager.getInstance().getPhotoDir() + note.getText());

                if (f.exists())
                    f.delete();

                // Clearing the name (and marking the record for sync) saves the entry without it.
                note.clearText();
                event.replaceItem(note);
            }
        }
        else if (photoSection.hasPhoto())
        {
            // Insert photo
            event.addItem(photoSection.getPhoto());
        }

        // Note
        TextRecord tRec = (TextRecord) event.getItem(4, 0);
        String newNote = noteSection.getNote();

        if (tRec != null)
        {
            if (noteSection.hasNote())
            {
                tRec.setText(newNote);

                if (tRec.isModified())
                    event.replaceItem(tRec);
            }
            else
            {
                tRec.markPendingSync();
                event.replaceItem(tRec);
            }
        }
        else if (noteSection.hasNote())
        {
            tRec = new TextRecord();
            tRec.setText(newNote);
            event.addItem(tRec);
        }

        ExerciseEntry exEntry = (ExerciseEntry) event.getItem(5, 0);

        if (exEntry != null)
        {
            if (activitySection.hasSelectedActivity())
            {
                exEntry.updateValues(activitySection.getSelectedAct(), activitySection.getSelectedActIntensity(), activitySection.getSelectedDuration());

                if (exEntry.isModified())
                    event.replaceItem(exEntry);
            }
            else
            {
                // Unlike the photo and note records, a cleared activity goes through
                // markItemDeleted on the event.
                event.markItemDeleted(5, 0);
            }
        }
        else if (activitySection.hasSelectedActivity())
        {
            exEntry = new ExerciseEntry(activitySection.getSelectedAct(), activitySection.getSelectedActIntensity(), activitySection.getSelectedDuration());
            event.addItem(exEntry);
        }

        ArrayList<CarbRecord> foodList = foodSection.getFoodList();

        if (foodList.size() > 0)
        {
            // Positional pairing with stored type 6 records: a pending-sync section item marks its
            // stored record for sync, and new items that are already pending are never added.
            // Stored records past the list's length are left as they are.
            int count = event.countItemsOfType(6);

            for (int i = 0; i < foodList.size(); i++)
            {
                CarbRecord cr = foodList.get(i);

                if (i < count)
                {
                    CarbRecord oldCR = (CarbRecord) event.getItem(6, i);
                    oldCR.update(cr.getLabel(), cr.getValue(), cr.getCarbs());

                    if (cr.isPendingSync())
                        oldCR.markPendingSync();

                    if (oldCR.isPendingSync() || oldCR.isModified())
                        event.replaceItem(oldCR);
                }
                else
                {
                    if (!cr.isPendingSync())
                        event.addItem(cr);
                }
            }
        }

        // Both strings come from the food section; a non-numeric value makes parseInt or
        // parseFloat throw and stops the save after the records above were already changed.
        event.setValues(Integer.parseInt(getManualEntryValue()), Float.parseFloat(getTotalValue()));

        ArrayList<UnitValueRecord> insulinList = insulinSection.getInsulinList();

        if (insulinList.size() > 0)
        {
            // Insulin follows the food pattern against type 7 records, with the pending flag read
            // before setAll.
            int count = event.countItemsOfType(7);

            for (int i = 0; i < insulinList.size(); i++)
            {
                UnitValueRecord uvr = insulinList.get(i);

                boolean markAsPending = uvr.isPendingSync(); // Preserve prev. value

                if (i < count)
                {
                    UnitValueRecord oldUVR = (UnitValueRecord) event.getItem(7, i);
                    oldUVR.setAll(uvr.getName(), uvr.getValue(), uvr.getUnit(), uvr.isFlagged(), uvr.getRawValue());

                    if (markAsPending)
                        oldUVR.markPendingSync();

                    if (oldUVR.isPendingSync() || oldUVR.isModified())
                        event.replaceItem(oldUVR);
                }
                else
                {
                    if (!markAsPending)
                        event.addItem(uvr);
                }
            }
        }

        ReadingEntry loc = (ReadingEntry) event.getItem(8, 0);

        if (loc != null && loc.isValid())
        {
            if (locationSection.hasLocation())
            {
                // Merge changes to it.
                loc.mergeFrom(locationSection.getLocation());

                if (loc.isModified())
                    event.replaceItem(loc);
            }
        }
        else if (locationSection.hasLocation())
        {
            // An absent location takes the section's object itself, while an invalid stored one
            // merges the section's data; both are marked dirty so they are saved even without a
            // detected change.
            if (loc == null)
            {
                loc = locationSection.getLocation();
                // A place new to the entry is saved with it.
                loc.markDirty();
                event.addItem(loc);
            }
            else
            {
                loc.mergeFrom(locationSection.getLocation());
                loc.markDirty();
                event.replaceItem(loc);
            }
        }

        return event;
    }

    public void loadEntries(EventSet event)
    {
        this.event = event;

        // The event's unit code goes to the insulin section before any insulin records are added
        // to it.
        insulinSection.setEventIndex(this.event.getUnitCode());

        NoteRecord note = (NoteRecord) this.event.getItem(16, 0);

        if (note != null)
            photoSection.restorePhoto(note.getText());

        TextRecord textRec = (TextRecord) this.event.getItem(4, 0);

        if (textRec != null)
            noteSection.setNote(textRec);

        ExerciseEntry exRec = (ExerciseEntry) this.event.getItem(5, 0);

        if (exRec != null)
        {
            activitySection.restoreSelection(exRec.getName(), exRec.getIntensity(), exRec.getDurationMinutes());
        }

        int insulinCount = this.event.countItemsOfType(7);

        // Add insulin if there are some
        if (insulinCount > 0 && insulinSection.getInsulinNum() == 0)
        {
            // Records are copied only into an empty insulin section, so calling loadEntries again
            // does not duplicate them; records with an empty name are skipped.
            for (int i = 0; i < insulinCount; i++)
            {
                UnitValueRecord uvr = (UnitValueRecord) this.event.getItem(7, i);

                if (uvr != null && !uvr.getName().equalsIgnoreCase(""))
                {
                    insulinSection.addInsulin(uvr);
                }
            }
        }

        if (firstLoad)
        {
            firstLoad = false;
            // The medication count includes empty-named records that the loop above skipped.
            insulinSection.setMedsCountFromMiddleware(insulinCount);
        }

        // Load the meal type -
        LocaleContextActivity meal = (LocaleContextActivity) this.event.getItem(3, 0);

        if (meal != null)
        {
            foodSection.setMealType(meal.getMinorIndex());
        }

        int carbCount = this.event.countItemsOfType(6);

        // Foods load only into an empty list; each non-empty-labelled record's toString is
        // concatenated and handed to updateFoods in one string, which is skipped when nothing was
        // appended.
        if (carbCount > 0 && foodSection.getFoodList().size() == 0)
        {
            StringBuilder sb = new StringBuilder();

            for (int i = 0; i < carbCount; i++)
            {
                CarbRecord cr = (CarbRecord) this.event.getItem(6, i);

                if (cr != null && !cr.getLabel().equalsIgnoreCase(""))
                {
                    AppLogger.debug("Saved Food", "name : "+cr.getLabel());
                    sb.append(cr.toString());
                }
            }
            if (sb.length() > 0)
                foodSection.updateFoods(sb.toString());
        }

        // The manual carb entry is refreshed from the event's base value on every load, unlike
        // insulin and foods.
        foodSection.setManualCarbsEntryFromDB(this.event.getBaseValue());

        ReadingEntry location = (ReadingEntry) this.event.getItem(8, 0);

        if (location != null)
        {
            locationSection.setLocation(location);
        }
    }

    /**
     * Manage the bubble visibility, whenever bubble tap/un tap
     * @param showBubble
     */
    public void setBBVisibility(boolean showBubble) {
        // Hiding saves the current section and selects -1; showing restores it only when the saved
        // value is positive. For example, hiding with section 4 stores 4 and showing selects 4
        // again, but hiding twice stores -1 and showing then does nothing.
        if (showBubble) {
            if (lastSelectedItem > 0)
                setSelectedItem(-1, lastSelectedItem);
        }
        else {
            lastSelectedItem = selectedItem;
            setSelectedItem(selectedItem, -1);
        }
    }

    public void setShowView(boolean showView) {
        this.showView = showView;
        invalidate();
        requestLayout();
    }
}
