/*
 * Drives partner requests through the activity and checks the JSON results that come back. Each
 * request gets a fresh id and `awaitResult` polls `PartnerLink` for that id while idling the main
 * looper, so queued callbacks can finish. Every data test connects first to grant read and write
 * types, then writes, deletes or reads. Reads put their records in a registry file named after the
 * given prefix, which the tests load back.
 */
package com.soltetix.contour;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.partner.DateTimeUtils;
import app.partner.HealthDataRegistry;
import com.soltetix.partner.shealth.utils.ADCSHResultAccumulatorFactory;
import middleware.PartnerLink;

/** The core's partner requests through MainActivity to the Samsung Health stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class PartnerLinkTest {

    /**
     * Static, so ids keep rising across every test in the run and a result stored under an earlier
     * id is never mistaken for a later request's.
     */
    private static int nextId = 1;
    private MainActivity activity;

    @Before
    public void launch() {
        // A new activity is launched before each test.
        activity = AppStartTest.launch();
    }

    /** Sends a request as the core does and waits for its completion. */
    private String request(int type, String json) throws Exception {
        // Request types used here are 2 to connect, 3 to read and 5 to write or delete.
        int id = nextId++;
        activity.sendPartnerRequest(id, type, "SamsungHealth", json);
        return awaitResult(id);
    }

    /** Waits for the completion of request id. */
    private static String awaitResult(int id) throws Exception {
        // Polls up to 500 times, idling the main looper each pass so posted work runs, then
        // sleeping 10 ms (about five seconds in all); returns null if no result arrived.
        for (int i = 0; i < 500 && PartnerLink.partnerResult(id) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return PartnerLink.partnerResult(id);
    }

    private String connect(String read, String write) throws Exception {
        // An empty argument gives an empty array, as in a read-only connect.
        return request(2, "{\"READ\":[" + read + "],\"WRITE\":[" + write + "]}");
    }

    private static String glucose(String id, long time, String mgdl) {
        // The metadata id is the key a later delete uses; unused fields are sent as empty strings.
        return "{\"startdate\":\"" + DateTimeUtils.format(time) + "\",\"enddate\":\"\",\"value\":\"" + mgdl
                + "\",\"unit\":\"mg/dL\",\"uuid\":\"\",\"healthsource\":\"Contour\",\"highvalue\":\"\",\"lowvalue\":\"\","
                + "\"metadata\":{\"id\":\"" + id + "\",\"originalunit\":\"mg/dL\"}}";
    }

    /** Writes 120 and 95 mg/dL within the current hour. */
    private void writeTwoGlucoseValues() throws Exception {
        long now = System.currentTimeMillis();
        // `now - now % 3600000` truncates to the hour boundary: for now = 7,250,000 ms the
        // remainder is 50,000, giving 7,200,000. Both values then fall in one hour.
        String result = request(5, "{\"Glucose\":[" + glucose("g1", now - now % 3600000, "120") + ","
                + glucose("g2", now, "95") + "]}");
        // The "Glucose" field holds a JSON string, so it is parsed a second time.
        assertTrue(result, new JSONObject(new JSONObject(result).getString("Glucose")).getBoolean("status"));
    }

    /** Reads a type from the start of today into result file <file>_0.json and returns its records. */
    private JSONArray read(String type, int aggregation, String file) throws Exception {
        String today = DateTimeUtils.format(com.soltetix.partner.shealth.utils.SHealthUtilityKt.getStartTimeOfToday());
        String response = request(3, "{\"read\":[{\"datatype\":\"" + type + "\",\"cda\":0,\"unit\":\"mg/dL\",\"aggregation\":"
                + aggregation + ",\"lastreadon\":\"" + today + "\",\"filename\":\"" + file + "\"}]}");
        JSONArray records = new JSONObject(HealthDataRegistry.registry.readRecord(file + "_0.json")).getJSONArray(type);
        // The response status must be true exactly when records were returned.
        assertEquals(records.length() > 0, new JSONObject(response).getJSONObject("readresponse").getBoolean("status"));
        return records;
    }

    @Test
    public void connectWithReadAndWriteReportsPermissionAcquired() throws Exception {
        String result = connect("\"Glucose\",\"HeartRate\"", "\"Glucose\",\"Carbohydrates\"");
        assertEquals("PermissionAcquired", new JSONObject(result).getString("status"));
    }

    @Test
    public void connectedAppsRowConnectsTheHealthPartner() throws Exception {
        ((ListView) activity.findViewById(R.id.menu_list)).performItemClick(null, 2, 2);
        // The third menu row sends a connect under the fixed `CONNECT_REQUEST_ID` rather than a
        // counter id.
        assertEquals("PermissionAcquired", new JSONObject(awaitResult(PartnerLink.CONNECT_REQUEST_ID)).getString("status"));
    }

    @Test
    public void writtenGlucoseValuesAreReadBackForTheDay() throws Exception {
        connect("\"Glucose\"", "\"Glucose\"");
        writeTwoGlucoseValues();
        JSONArray records = read("Glucose", 0, "SamsungHealthGlucoseDay");
        assertEquals(2, records.length());
        assertEquals(120, records.getJSONObject(0).getDouble("value"), 0.001);
        assertEquals(95, records.getJSONObject(1).getDouble("value"), 0.001);
    }

    @Test
    public void readOfTypeWithNothingStoredIsEmpty() throws Exception {
        connect("\"HeartRate\"", "");
        assertEquals(0, read("HeartRate", 0, "SamsungHealthHeart").length());
    }

    @Test
    public void hourlyReadAveragesTheHoursValues() throws Exception {
        connect("\"Glucose\"", "\"Glucose\"");
        writeTwoGlucoseValues();
        JSONArray records = read("Glucose", 1, "SamsungHealthGlucoseHourly");
        assertEquals(1, records.length());
        // The average is (120 + 95) / 2 = 107.5, and highvalue keeps the larger reading.
        assertEquals(107.5, records.getJSONObject(0).getDouble("value"), 0.001);
        assertEquals(120, records.getJSONObject(0).getDouble("highvalue"), 0.001);
    }

    @Test
    public void deletedGlucoseValueIsNotReadBack() throws Exception {
        connect("\"Glucose\"", "\"Glucose\"");
        writeTwoGlucoseValues();
        // Deletes by the metadata id given at write time, removing the 120 reading.
        request(5, "{\"Deletes\":{\"Glucose\":[\"g1\"]}}");
        JSONArray records = read("Glucose", 0, "SamsungHealthGlucoseDeleted");
        assertEquals(1, records.length());
        assertEquals(95, records.getJSONObject(0).getDouble("value"), 0.001);
    }

    @Test
    public void deletingTheResultsOfOneFilePrefixKeepsTheOthers() throws Exception {
        connect("\"Glucose\",\"HeartRate\"", "\"Glucose\"");
        writeTwoGlucoseValues();
        read("Glucose", 0, "SamsungHealthGlucoseKept");
        read("HeartRate", 0, "SamsungHealthHeartDeleted");
        // Removes only the files for this prefix; the glucose file read earlier must still hold
        // both records.
        ADCSHResultAccumulatorFactory.INSTANCE.deleteAccumulatedData("SamsungHealthHeartDeleted");
        assertNull(HealthDataRegistry.registry.readRecord("SamsungHealthHeartDeleted_0.json"));
        assertEquals(2, new JSONObject(HealthDataRegistry.registry.readRecord("SamsungHealthGlucoseKept_0.json"))
                .getJSONArray("Glucose").length());
    }

    @Test
    public void readOfTypeNotGrantedIsEmpty() throws Exception {
        connect("\"HeartRate\"", "\"Glucose\"");
        writeTwoGlucoseValues();
        // Glucose was written but only heart rate may be read, so the glucose read returns
        // nothing.
        assertEquals(0, read("Glucose", 0, "SamsungHealthNotGranted").length());
    }
}
