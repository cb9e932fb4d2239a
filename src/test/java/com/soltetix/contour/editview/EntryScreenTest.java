/*
 * Drives the entry screen end to end under Robolectric, from a real app start to what the core
 * keeps afterwards. Each test launches MainActivity so that DataManager loads the stored events.
 * It then stores or types a reading and works the screen's dialogs, keypad and bubble sections,
 * and launches MainActivity again to read the saved event back. Robolectric does not deliver
 * activity results by itself, so the helpers do it. A started screen is built from the intent the
 * entry queued, and its result goes back through receiveResult. Dialogs are taken from
 * ShadowDialog.getLatestDialog, so each dialog click must come right after the step that opened
 * that dialog.
 */
package com.soltetix.contour.editview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.MainActivity;
import com.soltetix.contour.R;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import app.model.CarbRecord;
import app.model.EventSet;
import app.model.ExerciseEntry;
import app.model.GlucoseRecord;
import app.model.LocaleContextActivity;
import app.model.NativeBridge;
import app.model.TextRecord;

import java.util.GregorianCalendar;

/** The entry screen and the meal mark, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class EntryScreenTest {

    /**
     * Building from the package's launcher intent and running setup() is how the tests make
     * DataManager reload events from the core, so it is called again after every save that is
     * checked.
     */
    private static MainActivity launch() {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * The tests pass getEventCount(), one past the last index, to start a new entry and 0 to open
     * the stored reading; the EventType extra picks the section the screen opens on.
     */
    private static EditviewActivity openEntry(MainActivity main, int index, int eventType) {
        Intent intent = new Intent(main, EditviewActivity.class).putExtra("index", index).putExtra("EventType", eventType);
        return Robolectric.buildActivity(EditviewActivity.class, intent).setup().get();
    }

    /** A manual reading of 120 with a note and a 30-minute walk, stored through the core. */
    private static void storeReading() {
        NativeBridge core = DataManager.getInstance().getLogger();
        EventSet event = new EventSet();
        event.setRecordType(-1);
        event.setTimeMillis(new GregorianCalendar(2024, 4, 1, 8, 30).getTimeInMillis());
        GlucoseRecord glucose = new GlucoseRecord();
        glucose.setGlucose(120f);
        event.addItem(glucose);
        TextRecord note = new TextRecord();
        note.setText("before lunch");
        event.addItem(note);
        event.addItem(new ExerciseEntry("Walking", 1, 30));
        // The one EventSet is written three times, each call saving the part that
        // buildRecordString yields for item types 1, 4 and 5; the later tests still expect a
        // single event afterwards.
        for (int type : new int[]{1, 4, 5}) {
            core.writeToFramework("save-record", event.buildRecordString(type));
        }
    }

    /**
     * A click can post work such as a dialog's dismissal, so the looper is idled to run it before
     * the test goes on.
     */
    private static void click(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Hands the result of the screen the entry started last to the entry screen. */
    private static void returnFrom(EditviewActivity entry, Activity started) {
        // Getting the request also removes it from the queue, so each started screen is answered
        // once, under the request code its intent was queued with.
        Intent request = shadowOf(entry).getNextStartedActivityForResult().intent;
        shadowOf(entry).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /**
     * Answers the entry's last request directly with RESULT_OK and the given extras, in place of
     * building the picker screen it started.
     */
    private static void pick(EditviewActivity entry, Intent choice) {
        Intent request = shadowOf(entry).getNextStartedActivityForResult().intent;
        shadowOf(entry).receiveResult(request, Activity.RESULT_OK, choice);
    }

    /** Opens the meal mark from the entry's pill and types the value on its keypad. */
    private static MealmarkActivity typeInMark(EditviewActivity entry, String value) {
        // The pill comes in two layouts, and the one whose pillViewBig is visible decides which
        // view takes the tap.
        View pill = entry.findViewById(R.id.pillViewBig).getVisibility() == View.VISIBLE
                ? entry.findViewById(R.id.editviewpill) : entry.findViewById(R.id.pill_editview);
        pill.performClick();
        // Peek rather than get leaves the request queued, so that a later returnFrom or pick can
        // take and answer it.
        Intent request = shadowOf(entry).peekNextStartedActivityForResult().intent;
        MealmarkActivity mark = Robolectric.buildActivity(MealmarkActivity.class, request).setup().get();
        for (char digit : value.toCharArray()) {
            // Keypad buttons are found by the name numberPad plus the digit, so "142" taps
            // numberPad1, numberPad4 and numberPad2; an empty value taps nothing and keeps the
            // value already shown.
            mark.findViewById(mark.getResources().getIdentifier("numberPad" + digit, "id", mark.getPackageName())).performClick();
        }
        return mark;
    }

    /** Opens the meal mark from the entry's pill, types the value on its keypad, marks it before a meal, continues. */
    private static void markOnKeypad(EditviewActivity entry, String value) {
        MealmarkActivity mark = typeInMark(entry, value);
        // Done closes the keypad before the meal choice; continue then lets the mark finish with
        // its result, and the entry answers with a meal prompt that is declined.
        mark.findViewById(R.id.doneKeypadButton).performClick();
        mark.findViewById(R.id.mmbeforemeal).performClick();
        mark.findViewById(R.id.mmcontinuebtn).performClick();
        returnFrom(entry, mark);
        Dialog mealPrompt = ShadowDialog.getLatestDialog();
        click(mealPrompt, R.id.btn_no);
    }

    /**
     * A new reading whose value, note, activity and food are all set in one screen must be saved
     * as one event with one item of each kind.
     */
    @Test
    public void newReadingWithNoteActivityAndFoodIsStoredAsOneRecord() {
        MainActivity main = launch();
        EditviewActivity entry = openEntry(main, DataManager.getInstance().getEventCount(), 10);
        // A new manual entry opens with a notice, and Yes dismisses it before the time picker can
        // be used.
        click(ShadowDialog.getLatestDialog(), R.id.btn_yes);          // first manual entry notice
        // The time picker opens first on a new entry, and its bar is the container's first child.
        ViewGroup pickerBar = (ViewGroup) entry.pickerContainer.getChildAt(0);
        pickerBar.getChildAt(1).performClick();                       // the time picker's Done
        markOnKeypad(entry, "142");

        entry.findViewById(R.id.notesImageView).performClick();
        BubbleView bubble = entry.findViewById(R.id.bubbleView);
        bubble.noteSection.noteEdit.setText("after a run");
        bubble.activitySection.activityButton.performClick();         // the picker returns its choice
        // Type 5 in NewCompType answers as an activity pick, with the chosen name in
        // NewActivities.
        pick(entry, new Intent().putExtra("NewCompType", 5).putExtra("NewActivities", "Walking"));
        bubble.activitySection.setSelectedDuration(30);
        bubble.foodSection.openAddFood();
        // Food comes back as type 6 with fields split by the marker string; the first field,
        // Apple, becomes the label checked below.
        pick(entry, new Intent().putExtra("NewCompType", 6).putExtra("NewActivities", "Apple<<f>>15.0<<f>>1.0<<f>>"));

        entry.findViewById(R.id.doneTextView).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.okBtn);            // confirm the manual entry
        assertTrue(entry.isFinishing());

        main = launch();                                              // the record comes back from the core
        // One event means the value, note, activity and food were joined into one record rather
        // than saved per section.
        assertEquals(1, DataManager.getInstance().getEventCount());
        EventSet stored = DataManager.getInstance().getEvent(0);
        assertEquals(142f, ((GlucoseRecord) stored.getItem(1, 0)).getGlucose(), 0f);
        assertEquals("after a run", ((TextRecord) stored.getItem(4, 0)).getText());
        ExerciseEntry activity = (ExerciseEntry) stored.getItem(5, 0);
        assertEquals("Walking", activity.getName());
        assertEquals(30, activity.getDurationMinutes());
        assertEquals("Apple", ((CarbRecord) stored.getItem(6, 0)).getLabel());
        // Exactly one type 6 item shows the food added once was not doubled on the way to the
        // core.
        assertEquals(1, stored.countItemsOfType(6));
    }

    @Test
    public void editingTheNoteOfAStoredReadingChangesOnlyTheNote() {
        MainActivity main = launch();
        storeReading();
        // Taken before the edit, so every part other than the note can be compared after the save.
        EventSet before = DataManager.getInstance().getEvent(0);
        EditviewActivity entry = openEntry(main, 0, 4);               // opens on its note
        BubbleView bubble = entry.findViewById(R.id.bubbleView);
        bubble.noteSection.noteEdit.setText("after lunch");
        // Only the note changed, and no confirmation dialog is clicked before isFinishing is
        // checked.
        entry.findViewById(R.id.doneTextView).performClick();
        assertTrue(entry.isFinishing());

        launch();
        assertEquals(1, DataManager.getInstance().getEventCount());
        EventSet after = DataManager.getInstance().getEvent(0);
        assertEquals("after lunch", ((TextRecord) after.getItem(4, 0)).getText());
        // Each part's record string must match exactly, type 3 included, which storeReading never
        // wrote, so the save rewrote only the note.
        for (int type : new int[]{1, 3, 5}) {
            assertEquals(before.buildRecordString(type), after.buildRecordString(type));
        }
    }

    @Test
    public void mealMarkSetInMealmarkIsShownOnTheReading() {
        MainActivity main = launch();
        storeReading();
        EditviewActivity entry = openEntry(main, 0, 0);
        markOnKeypad(entry, "");                                      // keeps 120, marks it before a meal
        // The meal icon sits in whichever pill layout is shown, as with the pill itself.
        boolean big = entry.findViewById(R.id.pillViewBig).getVisibility() == View.VISIBLE;
        assertEquals(View.VISIBLE, entry.findViewById(big ? R.id.icon_meal : R.id.ic_meal).getVisibility());
        entry.findViewById(R.id.doneTextView).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.okBtn);            // the changed manual reading is confirmed

        launch();
        EventSet stored = DataManager.getInstance().getEvent(0);
        // The before-meal choice made on the mark is stored as major index 1 on the type 3 item,
        // and the value stays the stored 120.
        assertEquals(1, ((LocaleContextActivity) stored.getItem(3, 0)).getMajorIndex());
        assertEquals(120f, ((GlucoseRecord) stored.getItem(1, 0)).getGlucose(), 0f);
    }

    /** A value under the meter's low limit, typed and continued without Done, is refused with the range notice. */
    @Test
    public void lowValueContinuedFromTheKeypadShowsTheRangeNotice() {
        MainActivity main = launch();
        EditviewActivity entry = openEntry(main, DataManager.getInstance().getEventCount(), 10);
        click(ShadowDialog.getLatestDialog(), R.id.btn_yes);          // first manual entry notice
        ((ViewGroup) entry.pickerContainer.getChildAt(0)).getChildAt(1).performClick();
        // The value is typed but Done is skipped, so the check runs on continue.
        MealmarkActivity mark = typeInMark(entry, "5");
        mark.findViewById(R.id.mmcontinuebtn).performClick();
        // The mark staying open shows the value was refused and not handed back to the entry.
        assertFalse(mark.isFinishing());
        TextView title = ShadowDialog.getLatestDialog().findViewById(R.id.txt_title);
        assertEquals(mark.getString(R.string.editviewmanualmealvaluerangehdr), title.getText().toString());
    }

    /** A meal mark changed after the core's update notice is dropped with the entry on Cancel. */
    @Test
    public void cancelAfterAnUpdateNoticeLeavesTheStoredMealMark() {
        MainActivity main = launch();
        storeReading();
        int before = ((LocaleContextActivity) DataManager.getInstance().getEvent(0).getItem(3, 0)).getMajorIndex();
        EditviewActivity entry = openEntry(main, 0, 0);
        // The update notice is sent on the local broadcast manager and delivered once the looper
        // idles, before any change is made.
        LocalBroadcastManager.getInstance(entry).sendBroadcast(new Intent("updateui"));
        ShadowLooper.idleMainLooper();
        typeInMark(entry, "");
        // The mark's answer is given directly as MealmarkType 2 and MealType 0, then the entry's
        // meal prompt is declined.
        pick(entry, new Intent().putExtra("MealmarkType", 2).putExtra("MealType", 0));
        click(ShadowDialog.getLatestDialog(), R.id.btn_no);           // the meal prompt
        entry.findViewById(R.id.cancelTextView).performClick();
        click(ShadowDialog.getLatestDialog(), R.id.discardButton);
        assertTrue(entry.isFinishing());
        // The major index read before the edit is still the stored one, so Cancel with discard
        // wrote nothing.
        assertEquals(before, ((LocaleContextActivity) DataManager.getInstance().getEvent(0).getItem(3, 0)).getMajorIndex());
    }

    /**
     * Opens the picker on its own with a list type; these tests use 5 for the activity list.
     */
    private static AddnewActivity openPicker(int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddnewActivity.class).putExtra("NewCompType", type);
        return Robolectric.buildActivity(AddnewActivity.class, intent).setup().get();
    }

    @Test
    public void emptySearchListsAllActivitiesAndATypedOneIsAdded() {
        launch();
        NativeBridge core = DataManager.getInstance().getLogger();
        // Each call adds one activity, type 5 followed by its name between the start and end
        // markers; getMasterLists reloads the lists so the next picker sees them.
        core.addNewItemToDB("insertorupdatelistdata", "5;<<UTSTART>>Running<<UTEND>>");
        core.addNewItemToDB("insertorupdatelistdata", "5;<<UTSTART>>Swimming<<UTEND>>");
        core.getMasterLists();
        AddnewActivity picker = openPicker(5);
        // Typing narrows the list and clearing must bring back all rows, here the two stored
        // activities.
        picker.searchEdit.setText("R");
        picker.searchEdit.setText("");
        assertEquals(2, picker.adapter.getGroupCount());

        // With an unknown name typed, the first row offers it; the row gets a down and up touch
        // pair, as a finger would give, instead of performClick.
        picker.searchEdit.setText("Yoga");
        View row = picker.adapter.getGroupView(0, false, null, picker.listView).findViewById(R.id.rootParent);
        long now = SystemClock.uptimeMillis();
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        picker.doneText.performClick();
        assertEquals("Yoga", shadowOf(picker).getResultIntent().getStringExtra("NewActivities"));

        // Reloading the lists shows the new name was stored: two activities plus Yoga make three
        // rows.
        core.getMasterLists();                                        // as stored by the core
        assertEquals(3, openPicker(5).adapter.getGroupCount());
        assertTrue(DataManager.getInstance().getFoodNames().contains("Yoga"));
    }

    /** Clearing a search keeps the listed item it named, and clearing or Done on an empty list is harmless. */
    @Test
    public void clearingASearchKeepsTheListedItems() {
        launch();
        AddnewActivity picker = openPicker(5);                        // no activities yet
        // With nothing listed, clearing a search and pressing Done on the keyboard must leave the
        // list empty without failing.
        picker.searchEdit.setText("a");
        picker.clearButton.performClick();
        picker.searchEdit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(0, picker.adapter.getGroupCount());

        NativeBridge core = DataManager.getInstance().getLogger();
        core.addNewItemToDB("insertorupdatelistdata", "5;<<UTSTART>>Running<<UTEND>>");
        core.addNewItemToDB("insertorupdatelistdata", "5;<<UTSTART>>Swimming<<UTEND>>");
        core.getMasterLists();
        picker = openPicker(5);
        // A search that names one stored item, once cleared, must bring back both rows and not
        // only the one it matched.
        picker.searchEdit.setText("Running");
        picker.clearButton.performClick();
        assertEquals(2, picker.adapter.getGroupCount());
    }
}
