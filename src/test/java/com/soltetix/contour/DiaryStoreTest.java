/*
 * Checks that diary records, list items and settings written through NativeBridge survive a
 * simulated process restart, that deletions also persist, that the day index separates dates, and
 * that the CSV and key-file exports write what is expected. restart() clears the static instance
 * fields of DataManager and Middleware by reflection and launches the app again. The next
 * getInstance calls therefore build new objects that must load their state from storage instead of
 * memory. saveManualReading writes one event as three records that share a time.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.GregorianCalendar;

import app.model.CarbRecord;
import app.model.EventSet;
import app.model.GlucoseRecord;
import app.model.NativeBridge;
import app.model.TextRecord;
import app.util.AppLogger;
import app.util.ViewHost;
import middleware.Middleware;

/** Diary records and settings kept by the core stand-in, loaded at start; the exports. */
@RunWith(RobolectricTestRunner.class)
public class DiaryStoreTest {

    /** Drops the process-wide objects, as a new process would, and starts the app. */
    static NativeBridge restart() throws Exception {
        // Both singletons must be cleared. If either kept its in-memory state, the restart checks
        // could pass without anything having been stored.
        for (Class<?> type : new Class<?>[]{DataManager.class, Middleware.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        AppStartTest.launch();
        // DataManager's logger is the NativeBridge that callers write records and settings
        // through.
        return DataManager.getInstance().getLogger();
    }

    /** Saves a manual reading with a note and carbs the way the edit screen's event writes it. */
    static void saveManualReading(NativeBridge core) {
        EventSet event = new EventSet();
        event.setRecordType(-1);
        // Calendar months start at zero, so 4 here is May; the time is 08:30.
        event.setTimeMillis(new GregorianCalendar(2024, 4, 1, 8, 30).getTimeInMillis());
        GlucoseRecord glucose = new GlucoseRecord();
        glucose.setGlucose(120f);
        event.addItem(glucose);
        TextRecord note = new TextRecord();
        note.setText("after a run");
        event.addItem(note);
        // The test later expects a total value of 30 for this event.
        event.addItem(new CarbRecord("Bread", 15f, 2f));
        // One save per item type: 1 for the glucose record, 4 for the note and 6 for the carbs.
        // getItem reads them back with these same numbers.
        for (int type : new int[]{1, 4, 6}) {
            core.writeToFramework("save-record", event.buildRecordString(type));
        }
    }

    @Test
    public void savedReadingAndSettingAreThereAfterRestartUntilDeleted() throws Exception {
        NativeBridge core = restart();
        saveManualReading(core);
        core.setAppSetting("HideDelManualReadingAlert", "1");

        core = restart();
        DataManager data = DataManager.getInstance();
        // Three records saved at the same time must load back as a single event.
        assertEquals(1, data.getEventCount());
        EventSet event = data.getEvent(0);
        assertEquals(120f, ((GlucoseRecord) event.getItem(1, 0)).getGlucose(), 0f);
        assertEquals("after a run", ((TextRecord) event.getItem(4, 0)).getText());
        assertEquals("Bread", ((CarbRecord) event.getItem(6, 0)).getLabel());
        assertEquals(30f, event.getTotalValue(), 0.01f);
        assertTrue(core.getAppSetting("HideDelManualReadingAlert"));

        // An array, so the proxy's lambda can write the time it is given.
        long[] told = {0};
        data.setEventListener((ViewHost) Proxy.newProxyInstance(ViewHost.class.getClassLoader(),
                new Class<?>[]{ViewHost.class}, (proxy, method, args) -> {
                    // Only selectEvent calls are recorded, and their first argument is kept; all
                    // other ViewHost calls leave the value as it was.
                    told[0] = method.getName().equals("selectEvent") ? (Long) args[0] : told[0];
                    return null;
                }));
        core.sendDeleteToMiddleware(0, event.getManualReading(), 0);
        assertEquals(0, data.getEventCount());
        // After the delete, the listener is expected to be told the deleted event's time.
        assertEquals(event.getTimeMillis(), told[0]);
        restart();
        assertEquals(0, DataManager.getInstance().getEventCount());
    }

    @Test
    public void dayIndexKeepsDatesApart() throws Exception {
        NativeBridge core = restart();
        core.writeToFramework("save-record", "1;2024-01-11 09:00:00;1;100.0;0");
        core.writeToFramework("save-record", "1;2024-11-01 09:00:00;1;140.0;0");
        // Month 0 is January. The two records use the same digits in a different order, 01-11 and
        // 11-01. A one-day query from noon on 11 January must return only the first.
        long january11 = new GregorianCalendar(2024, 0, 11, 12, 0).getTimeInMillis();
        assertEquals(1, DataManager.getInstance().getEventIdsForDays(january11, 1, 0).size());
    }

    @Test
    public void listItemsAreKeptUntilDeleted() throws Exception {
        NativeBridge core = restart();
        // The <<UTSTART>> and <<UTEND>> markers keep the semicolon in "Rice; boiled" from being
        // read as a field separator, as the label check below shows.
        core.addNewItemToDB("insertorupdatelistdata", "6;<<UTSTART>>Rice; boiled<<UTEND>>;45.0");
        core.addNewItemToDB("insertorupdatelistdata", "5;<<UTSTART>>Cycling<<UTEND>>");

        core = restart();
        DataManager data = DataManager.getInstance();
        assertEquals("Rice; boiled", data.getFoodItems().get(0).getLabel());
        assertEquals(45f, data.getFoodItems().get(0).getValue(), 0f);
        assertEquals("[Cycling]", data.getFoodNames().toString());
        // This insulin type is expected to exist without the test having added it.
        assertEquals("Fast-acting Insulin", data.getInsulinTypes().get(0).getName());
        // A list item is deleted by its type and label; the restart then confirms the delete was
        // stored.
        core.sendDeleteToMiddleware(6, "Rice; boiled", 1);
        restart();
        assertTrue(DataManager.getInstance().getFoodItems().isEmpty());
    }

    @Test
    public void csvReportHoldsTheReadings() throws Exception {
        saveManualReading(restart());
        String csv = new String(Files.readAllBytes(new File(DataManager.getInstance().createCsvReport()).toPath()),
                StandardCharsets.UTF_8);
        String[] rows = csv.split("\n");
        // A header line plus one data row, because the three saved records form one reading.
        assertEquals(2, rows.length);
        // Fields are quoted, and the row must begin with "1", contain the reading 120 and the
        // note, and be marked Manual.
        assertTrue(rows[1], rows[1].startsWith("\"1\",") && rows[1].contains(",\"120\",")
                && rows[1].contains("\"after a run\"") && rows[1].contains("\"Manual\""));
    }

    @Test
    public void startReadsLogConfigAndDataExportWritesItsFiles() throws Exception {
        restart().setAppSetting("bgunits", "0");
        // logsEnabled is set from configuration read while the app starts.
        assertTrue(AppLogger.logsEnabled);
        DataManager.getInstance().writeKeyFile("k1");
        File export = new File(MainActivity.getDownlaodDir(MainActivity.appContext), "OnyxDB");
        assertEquals("k1", new String(Files.readAllBytes(new File(export, "key.txt").toPath())));
        // The export also copies the middleware settings file from shared preferences.
        assertTrue(new File(export, "shared_prefs/middleware_settings.xml").isFile());
    }
}
