package middleware;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.soltetix.contour.ActivityCallbacks;
import com.soltetix.contour.DataManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import app.partner.network.FileDownloadTask;
import app.util.AppLogger;
import app.util.ViewHost;

/**
 * Stand-in for the app's native core (the "middleware" behind NativeBridge and the native methods
 * of EditviewActivity). It keeps the app settings, the diary records, the item lists and the places
 * on the device (SharedPreferences, as JSON) and feeds DataManager through its public methods, as
 * the core did. MainActivity hands the core's calls on to it.
 *
 * A record is kept as the JSON object DataManager.createEventList reads (seqNo, createdAt,
 * gmtTimeStamp, eventId, level, unit, source, mealMark, mealMarkSubset, notes, exercise, food,
 * insulin, Image, latitude, longitude). Its eventId is "source@number@yyyy-MM-dd HH:mm:ss";
 * manual readings have source "Manual" and seqNo -1.
 */
public class Middleware {

    private static final String UT_START = "<<UTSTART>>";
    private static final String UT_END = "<<UTEND>>";
    private static final String[] DEFAULT_INSULINS = ActivityCallbacks.KNOWN_EVENT_NAMES;

    private static Middleware instance;
    private final Context context;
    private final SharedPreferences settings;
    private final SharedPreferences data;

    private Middleware(Context context) {
        this.context = context.getApplicationContext();
        settings = this.context.getSharedPreferences("middleware_settings", Context.MODE_PRIVATE);
        data = this.context.getSharedPreferences("middleware_data", Context.MODE_PRIVATE);
    }

    /** The core of this application (one per Application object). */
    public static synchronized Middleware get(Context context) {
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new Middleware(context);
        }
        return instance;
    }

    /** Loads what is stored into DataManager: settings, item lists, places, diary records. */
    public void start() {
        DataManager dataManager = DataManager.getInstance();
        sendSettings();
        int unitIndex = -1;
        for (int i = 0; i < ActivityCallbacks.FOOD_UNIT_KEYS.length; i++) {
            if (ActivityCallbacks.FOOD_UNIT_KEYS[i].equals(GetAppSetting("ActiveFoodUnit"))) {
                unitIndex = i;
            }
        }
        dataManager.setCarbUnitIndex(unitIndex);
        getMasterLists();
        dataManager.updateLocationList(read("locations", "[]"));
        sendEvents();
    }

    // Settings

    public String GetAppSetting(String name) {
        return settings.getString(name, "");
    }

    public void setAppSetting(String name, String value) {
        settings.edit().putString(name, value).commit();
    }

    /** A setting is on when it holds 1, as the app writes it (Integer.toString(1)). */
    public boolean getAppSetting(String name) {
        return "1".equals(settings.getString(name, ""));
    }

    /** Meter settings (thresholds, meterLO, bgunits ...) from the meter's part: kept and passed on. */
    public void setDeviceSettings(String json) throws JSONException {
        JSONObject values = new JSONObject(json);
        SharedPreferences.Editor editor = settings.edit();
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            editor.putString(key, values.getString(key));
        }
        editor.commit();
        DataManager.getInstance().updateDeviceSettings(json);
    }

    private void sendSettings() {
        JSONObject list = new JSONObject();
        try {
            for (String key : settings.getAll().keySet()) {
                list.put(key, settings.getString(key, ""));
            }
            DataManager.getInstance().updateAppSettings(new JSONObject().put("MeterInfoList", list).toString());
        } catch (JSONException e) {
            AppLogger.errorWithException("Middleware", "settings", e);
        }
    }

    // Framework calls

    public void writeToFramework(String name, String value) {
        try {
            if (name.equals("save-record")) {
                saveRecord(value);
            } else if (name.equals("save-location-data")) {
                saveLocation(value);
            } else if (name.equals("record-user-event")) {
                JSONArray events = new JSONArray(read("userEvents", "[]"));
                write("userEvents", events.put(new JSONObject(value)).toString());
            } else if (name.equals("setmmpagestatus")) {
                setAppSetting("mmpagestatus", value);
            } else if (name.equals("get-app-setting")) {
                sendSettings();
            } else {
                AppLogger.warn("Middleware", "unknown framework call " + name);
            }
        } catch (JSONException e) {
            AppLogger.errorWithException("Middleware", name + " " + value, e);
        }
    }

    /**
     * Takes the strings EventSet.buildRecordString makes: "1;date;1;glucose;units" (new manual
     * reading), "2;eventId;date;1;glucose;units", "0;date;type;item" (manual reading not yet
     * stored under an id) and "eventId;type;item"; for types 6 and 7 the item part is
     * "item:item[;base;total]".
     */
    private void saveRecord(String line) throws JSONException {
        List<String> fields = split(line, ';');
        String eventId = null;
        String date = null;
        int at;
        if (fields.get(0).equals("1") || fields.get(0).equals("0")) {
            date = fields.get(1);
            at = 2;
        } else if (fields.get(0).equals("2")) {
            eventId = fields.get(1);
            date = fields.get(2);
            at = 3;
        } else {
            eventId = fields.get(0);
            at = 1;
        }
        JSONObject records = new JSONObject(read("records", "{}"));
        JSONObject record = eventId != null ? records.optJSONObject(eventId) : findManual(records, date);
        if (record == null && eventId == null) {
            record = newRecord(-1, "Manual", date);
        } else if (record == null) {
            AppLogger.warn("Middleware", "no record " + eventId);
            return;
        } else if (eventId != null && date != null) {
            setTimes(record, date);
        }
        putItem(record, fields.subList(at, fields.size()));
        records.put(record.getString("eventId"), record);
        write("records", records.toString());
        sendEvents();
        tellListener(record);
    }

    private void putItem(JSONObject record, List<String> item) throws JSONException {
        switch (Integer.parseInt(item.get(0))) {
            case 1:
                record.put("level", item.get(1)).put("unit", item.get(2));
                break;
            case 3:
                record.put("mealMark", item.get(1)).put("mealMarkSubset", item.get(2));
                break;
            case 4:
                record.put("notes", item.get(1));
                break;
            case 5:
                record.put("exercise", new JSONObject().put("detail", item.get(1)).put("duration", item.get(2))
                        .put("type", item.get(4)));
                break;
            case 6:
                List<String[]> foods = parts(item.get(1), 3);
                record.put("food", foods.isEmpty() && Float.parseFloat(item.get(3)) == 0 ? null : new JSONObject()
                        .put("foodname", join(foods, 0)).put("carbsperserving", join(foods, 1))
                        .put("servings", join(foods, 2)).put("othercarbs", item.get(2))
                        .put("totalcarbs", item.get(3)).put("foodSource", ""));
                break;
            case 7:
                List<String[]> doses = parts(item.get(1), 5);
                record.put("insulin", doses.isEmpty() ? null : new JSONObject().put("detail", join(doses, 0))
                        .put("value", join(doses, 1)).put("units", join(doses, 2))
                        .put("bolusFlag", join(doses, 3)).put("suggestedBolus", join(doses, 4)));
                break;
            case 8:
                record.put("latitude", item.get(1)).put("longitude", item.get(2));
                break;
            case 16:
                record.put("Image", item.get(1));
                break;
            default:
                AppLogger.warn("Middleware", "unknown item type " + item.get(0));
        }
    }

    /** Items "a@b@c:a@b@c" of a carb or insulin record, as field arrays; empty items are skipped. */
    private static List<String[]> parts(String items, int count) {
        List<String[]> result = new ArrayList<>();
        for (String item : split(items, ':')) {
            if (!item.isEmpty()) {
                result.add(split(item, '@').toArray(new String[count]));
            }
        }
        return result;
    }

    private static String join(List<String[]> items, int field) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < items.size(); i++) {
            text.append(i > 0 ? ":" : "").append(items.get(i)[field]);
        }
        return text.toString();
    }

    /** Splits on sep outside <<UTSTART>> ... <<UTEND>>. */
    private static List<String> split(String text, char sep) {
        List<String> fields = new ArrayList<>();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < text.length(); i++) {
            if (text.startsWith(UT_START, i) || text.startsWith(UT_END, i)) {
                quoted = text.startsWith(UT_START, i);
                String mark = quoted ? UT_START : UT_END;
                field.append(mark);
                i += mark.length() - 1;
            } else if (text.charAt(i) == sep && !quoted) {
                fields.add(field.toString());
                field.setLength(0);
            } else {
                field.append(text.charAt(i));
            }
        }
        fields.add(field.toString());
        return fields;
    }

    /**
     * mode 0 deletes the diary record with that eventId (or, for a manual reading not stored under
     * an id yet, the one of DataManager's event number type); mode 1 deletes the item named id from
     * list type (5 activities, 6 foods, 7 insulins).
     */
    public void sendDeleteToMiddleware(int type, String id, int mode) {
        try {
            if (mode == 1) {
                JSONObject lists = new JSONObject(read("lists", "{}"));
                JSONObject list = lists.optJSONObject(Integer.toString(type));
                if (list != null) {
                    list.remove(id);
                    write("lists", lists.toString());
                }
                return;
            }
            JSONObject records = new JSONObject(read("records", "{}"));
            JSONObject record = records.optJSONObject(id == null ? "" : id);
            if (record == null && DataManager.getInstance().getEvent(type) != null) {
                record = findManual(records, DataManager.getInstance().getEvent(type).getDateTime());
            }
            if (record != null) {
                records.remove(record.getString("eventId"));
                write("records", records.toString());
                sendEvents();
                tellListener(record);
            }
        } catch (JSONException e) {
            AppLogger.errorWithException("Middleware", "delete " + id, e);
        }
    }

    /** Sets the meal mark of DataManager's event number eventIndex. */
    public boolean writeMealMark(int eventIndex, int mealMark, int mealType) {
        if (DataManager.getInstance().getEvent(eventIndex) == null) {
            return false;
        }
        String eventId = DataManager.getInstance().getEvent(eventIndex).getManualReading();
        writeToFramework("save-record", eventId + ";3;" + mealMark + ";" + mealType);
        return true;
    }

    /** The fasting-marked readings (meal mark 3) of a day given as yyyy-MM-dd. */
    public int getCountOfFastingOfTheDay(String date) {
        int count = 0;
        try {
            JSONObject records = new JSONObject(read("records", "{}"));
            for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
                JSONObject record = records.getJSONObject(keys.next());
                if (record.getString("createdAt").startsWith(date) && record.optString("mealMark").equals("3")) {
                    count++;
                }
            }
        } catch (JSONException e) {
            AppLogger.errorWithException("Middleware", "fasting count", e);
        }
        return count;
    }

    // Item lists

    /** "insertorupdatelistdata" with "5;name", "6;name;carbs" or "7;name" (names in UT marks). */
    public void addNewItemToDB(String name, String desc) {
        try {
            List<String> fields = split(desc, ';');
            JSONObject lists = new JSONObject(read("lists", "{}"));
            JSONObject list = lists.optJSONObject(fields.get(0));
            if (list == null) {
                lists.put(fields.get(0), list = new JSONObject());
            }
            list.put(fields.get(1).replace(UT_START, "").replace(UT_END, ""), fields.size() > 2 ? fields.get(2) : "0");
            write("lists", lists.toString());
        } catch (JSONException e) {
            AppLogger.errorWithException("Middleware", name + " " + desc, e);
        }
    }

    /** Sends the activity names, foods and insulins to DataManager. */
    public void getMasterLists() {
        DataManager dataManager = DataManager.getInstance();
        try {
            JSONObject lists = new JSONObject(read("lists", "{}"));
            List<String> activities = names(lists, "5");
            dataManager.setFoodNames(activities.toArray(new String[0]));
            dataManager.getNotes().clear();
            for (String activity : activities) {
                dataManager.addNote(activity);
            }
            List<String> foods = names(lists, "6");
            float[] carbs = new float[foods.size()];
            for (int i = 0; i < carbs.length; i++) {
                carbs[i] = Float.parseFloat(lists.getJSONObject("6").getString(foods.get(i)));
            }
            dataManager.setFoodUnits(foods.toArray(new String[0]), carbs);
            List<String> insulins = names(lists, "7");
            for (int i = DEFAULT_INSULINS.length - 1; i >= 0; i--) {
                insulins.remove(DEFAULT_INSULINS[i]);
                insulins.add(0, DEFAULT_INSULINS[i]);
            }
            dataManager.setInsulinTypes(insulins.toArray(new String[0]), new int[insulins.size()]);
        } catch (JSONException e) {
            AppLogger.errorWithException("Middleware", "lists", e);
        }
    }

    private static List<String> names(JSONObject lists, String type) {
        List<String> names = new ArrayList<>();
        JSONObject list = lists.optJSONObject(type);
        for (Iterator<String> keys = list == null ? null : list.keys(); keys != null && keys.hasNext(); ) {
            names.add(keys.next());
        }
        return names;
    }

    /** "lat;lon;accuracy;tag;address1;address2;city;state;countryCode;zip;" (texts in UT marks). */
    private void saveLocation(String line) throws JSONException {
        List<String> fields = split(line, ';');
        String[] keys = {"Latitude", "Longitude", "Accuracy", "LocationTag", "Address1", "Address2", "City", "State",
                "CountryCode", "Zipcode"};
        JSONObject place = new JSONObject().put("ActiveFlag", 1);
        for (int i = 0; i < keys.length; i++) {
            String field = fields.get(i).replace(UT_START, "").replace(UT_END, "");
            place.put(keys[i], i < 2 ? Double.parseDouble(field) : field);
        }
        JSONArray places = new JSONArray(read("locations", "[]"));
        JSONArray kept = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject old = places.getJSONObject(i);
            if (old.getDouble("Latitude") != place.getDouble("Latitude")
                    || old.getDouble("Longitude") != place.getDouble("Longitude")) {
                kept.put(old);
            }
        }
        write("locations", kept.put(place).toString());
        DataManager.getInstance().updateLocationList(kept.toString());
    }

    // Diary records

    private JSONObject newRecord(int seqNo, String source, String dateTime) throws JSONException {
        int number = data.getInt("recordNumber", 0) + 1;
        data.edit().putInt("recordNumber", number).commit();
        String time = dateTime.replace('T', ' ');
        JSONObject record = new JSONObject().put("seqNo", Integer.toString(seqNo))
                .put("eventId", source + "@" + number + "@" + time).put("source", source.equals("Manual") ? "" : source)
                .put("mealMark", "0").put("mealMarkSubset", "0");
        setTimes(record, time);
        return record;
    }

    /** createdAt in local time ("yyyy-MM-dd'T'HH:mm:ss"), gmtTimeStamp in UTC ("yyyy-MM-dd HH:mm:ss"). */
    private static void setTimes(JSONObject record, String dateTime) throws JSONException {
        SimpleDateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        SimpleDateFormat gmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        gmt.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            String time = dateTime.replace('T', ' ');
            record.put("createdAt", time.replace(' ', 'T')).put("gmtTimeStamp", gmt.format(local.parse(time)));
        } catch (ParseException e) {
            throw new JSONException("bad date " + dateTime);
        }
    }

    private static JSONObject findManual(JSONObject records, String dateTime) throws JSONException {
        String time = dateTime.replace(' ', 'T');
        for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
            JSONObject record = records.getJSONObject(keys.next());
            if (record.getString("seqNo").equals("-1") && record.getString("createdAt").equals(time)) {
                return record;
            }
        }
        return null;
    }

    /** Hands the records, oldest first, to DataManager.createEventList, then the glucose summary. */
    private void sendEvents() {
        try {
            JSONObject records = new JSONObject(read("records", "{}"));
            List<JSONObject> sorted = new ArrayList<>();
            for (Iterator<String> keys = records.keys(); keys.hasNext(); ) {
                sorted.add(records.getJSONObject(keys.next()));
            }
            Collections.sort(sorted, (a, b) -> a.optString("createdAt").compareTo(b.optString("createdAt")));
            JSONObject results = new JSONObject();
            for (int i = 0; i < sorted.size(); i++) {
                results.put(String.format(Locale.US, "Ideo %04d", i + 1), sorted.get(i));
            }
            DataManager.getInstance().createEventList(sorted.isEmpty() ? ""
                    : new JSONObject().put("results", results).toString());
            DataManager.getInstance().updateGlucoseSummary(summary(sorted).toString());
        } catch (JSONException e) {
            AppLogger.errorWithException("Middleware", "events", e);
        }
    }

    /**
     * Low / in range / high shares (percent) of the last 7 days' readings, and the average, count
     * and standard deviation of the readings of the last 7, 14, 30 and 90 days.
     */
    private JSONObject summary(List<JSONObject> records) throws JSONException {
        String[] sections = {"currentweek", "previousweek", "currentmonth", "90days"};
        int[] days = {7, 14, 30, 90};
        JSONObject summary = new JSONObject();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        for (int s = 0; s < sections.length; s++) {
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DATE, -days[s]);
            int[] levels = new int[3];
            double sum = 0;
            double squares = 0;
            int count = 0;
            for (JSONObject record : records) {
                float level = Float.parseFloat(record.optString("level", "0"));
                try {
                    if (level <= 0 || format.parse(record.getString("createdAt")).before(start.getTime())) {
                        continue;
                    }
                } catch (ParseException e) {
                    continue;
                }
                int kind = DataManager.getInstance().getGlucoseLevel(level, Integer.parseInt(record.optString("mealMark", "0")));
                levels[kind == 3 ? 0 : kind == 4 ? 2 : kind]++;
                sum += level;
                squares += level * level;
                count++;
            }
            double average = count == 0 ? 0 : sum / count;
            summary.put(sections[s], new JSONObject().put("averageclucose", String.format(Locale.US, "%.1f", average))
                    .put("readingcount", Integer.toString(count)).put("glucosevariation",
                            String.format(Locale.US, "%.1f", count == 0 ? 0 : Math.sqrt(Math.max(0, squares / count - average * average)))));
            if (s == 0) {
                summary.put("lowhighrangeweek", new JSONObject()
                        .put("low", Integer.toString(count == 0 ? 0 : Math.round(100f * levels[0] / count)))
                        .put("inrange", Integer.toString(count == 0 ? 0 : Math.round(100f * levels[1] / count)))
                        .put("high", Integer.toString(count == 0 ? 0 : Math.round(100f * levels[2] / count)))
                        .put("weekstartingday", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(start.getTime())));
            }
        }
        return summary;
    }

    /** Tells DataManager's event listener (the logbook) the time of the record that changed. */
    private void tellListener(JSONObject record) {
        ViewHost host = DataManager.getInstance().getEventListener();
        if (host != null) {
            try {
                host.selectEvent(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)
                        .parse(record.getString("createdAt")).getTime());
            } catch (JSONException | ParseException e) {
                AppLogger.errorWithException("Middleware", "listener", e);
            }
        }
    }

    // Other calls

    public void logMessage(int level, String tag, int code, String message) {
        if (level <= 2) {
            AppLogger.error(tag, code + ": " + message);
        } else {
            AppLogger.info(tag, code + ": " + message);
        }
    }

    /**
     * Fetches the licence agreement and privacy policy document of the code from the server the
     * "EulaPPServer" setting names into the app's data folder. A local broadcast "eulappfile" hands
     * its path on to the EULA screen; a failed fetch sends "finishspinner".
     */
    public void getFileNameForPrivacyPolicyEULA(int code) {
        String name = "EulaPP" + code + ".pdf";
        new FileDownloadTask(context, result -> {
            boolean fetched = result != null && !result.isEmpty();
            LocalBroadcastManager.getInstance(context).sendBroadcast(fetched
                    ? new Intent("eulappfile").putExtra("filename", new File(context.getDataDir(), result).getPath())
                    : new Intent("finishspinner"));
        }).execute(GetAppSetting("EulaPPServer") + name, name);
    }

    /** The user's id, made once on this device. */
    public String GetCloudUserId() {
        if (GetAppSetting("CloudUserId").isEmpty()) {
            setAppSetting("CloudUserId", UUID.randomUUID().toString());
        }
        return GetAppSetting("CloudUserId");
    }

    /** The app's string resource of that name, else the label itself. */
    public String getTranslatedStringFromMW(String label) {
        int id = context.getResources().getIdentifier(label, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : label;
    }

    /** Set by the health-partner part ("ThirdPartyExist" = 1) while a partner app is connected. */
    public boolean isThirdPartyExist() {
        return getAppSetting("ThirdPartyExist");
    }

    /** The user profile's age flag ("UserMajor"); an adult unless set to 0. */
    public boolean isUserMajor() {
        return !GetAppSetting("UserMajor").equals("0");
    }

    private String read(String key, String empty) {
        return data.getString(key, empty);
    }

    private void write(String key, String value) {
        data.edit().putString(key, value).commit();
    }
}
