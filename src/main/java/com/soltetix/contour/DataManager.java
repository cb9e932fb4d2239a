/*
 * Keeps one shared, in-memory copy of the app's logbook: events built from JSON into EventSet
 * objects, a string-valued settings map, food, insulin and location lists, and four day dividers
 * derived from the settings. getInstance creates the object and fills defaults, and init(Context)
 * must run before any call that reads resources, preferences or files. JSON strings are parsed
 * into this state by createEventList, updateAppSettings, updateDeviceSettings, updateLocationList
 * and updateGlucoseSummary. The getters then classify readings against the settings, find events
 * by id, date or text, and format dates. Changes go back out through the NativeBridge set by
 * setLogger. No lock guards the shared collections, so callers must not mutate them from several
 * threads at once; only getInstance is synchronized.
 */
package com.soltetix.contour;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import app.util.AppLogger;
import app.util.AppUtils;
import app.util.CsvBuilder;
import app.util.ReadingItem;
import app.util.ViewHost;

import app.model.CarbRecord;
import app.model.ExerciseEntry;
import app.model.FlaggedText;
import app.model.EventSet;
import app.model.GlucoseRecord;
import app.model.InsulinType;
import app.model.LabeledValue;
import app.model.LocaleContextActivity;
import app.model.NativeBridge;
import app.model.NoteRecord;
import app.model.PersistentRecord;
import app.model.ReadingEntry;
import app.model.SnoozeDialogCallback;
import app.model.TextRecord;
import app.model.TimeWindow;
import app.model.UnitValueRecord;

import com.soltetix.contour.editview.EditviewActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataManager implements ActivityCallbacks
{
   /**
    * Created on the first setFoodNames call and then reused for every later sort of foodNames.
    */
   private static Comparator<String> ignoreCaseComparator;
   /**
    * Replaced with a new instance on every sortInsulinTypes call.
    */
   private static Comparator<InsulinType> insulinComparator;
   /**
    * Stays null until sortLocationTags first runs; getSortedLocationTags sorts with it, and
    * Collections.sort with a null comparator uses the strings' natural, case-sensitive order.
    */
   private static Comparator<String> locationTagComparator;
   private static DataManager instance = null;
   private NativeBridge logger;
   private SnoozeDialogCallback settingsListener;
   /**
    * Highest glucose level seen by the last createEventList; getHighThreshold compares it with
    * CriticalHigh.
    */
   private float maxGlucose;
   private float maxInsulin;
   /**
    * Reset to 0 at the start of createEventList and raised to the largest food total seen while
    * loading.
    */
   private float maxCarbs;
   private ArrayList<String> foodNames;
   private ArrayList<String> foodNotes;
   private ArrayList<CarbRecord> foodItems;
   /**
    * Working list changed by index through addPendingItem, insertPendingItem and removePending,
    * and emptied by clearPending.
    */
   private ArrayList<CarbRecord> pendingItems;
   /**
    * Stays null until setFoodUnits runs, so addFoodItem and findOrAddFoodUnit must not be called
    * before it; entries stay parallel to foodItems only while both are changed together.
    */
   private ArrayList<LabeledValue> foodUnits;
   private ArrayList<InsulinType> insulinTypes;
   private ArrayList<ReadingEntry> locations;
   private ArrayList<String> locationTags;
   /**
    * Maps a tag to its location and holds only active entries with a non-empty tag; locations
    * holds every entry read.
    */
   private HashMap<String, ReadingEntry> locationMap;
   private ReadingEntry currentLocation;
   private Context context;
   private int displayWidth;
   private String photoDir;
   private Locale locale;
   /**
    * Newest event time seen so far; addEventInternal and addEvent only raise it, and clearEvents
    * leaves it unchanged.
    */
   private long lastEventTime;
   private long lastSyncTime;
   /**
    * Cached result of findLatestEventIndex; once it is 0 or more, a later call keeps it when it
    * finds no match.
    */
   private int latestEventIndex = -1;
   private ViewHost eventListener;
   int selectedIndex;
   /**
    * Key is the event id (the EventSet unit code) written as a decimal string, such as "0" or
    * "17".
    */
   private HashMap<String, EventSet> eventsById;
   /**
    * Maps a key from dateKey to the ids of events on that local date, in the order they were
    * indexed.
    */
   private HashMap<String, Vector<Integer>> eventIdsByDate;
   /**
    * All values are strings and are parsed on each read by getSettingAsInt, getSettingAsFloat or
    * getSettingAsString.
    */
   private HashMap<String, String> settings;
   /**
    * Maps a divider mode from 1 to 4 to its window; updateDayDividers only overwrites entries and
    * never removes them.
    */
   private HashMap<Integer, TimeWindow> dayDividers;
   HashMap<String, ArrayList<String>> glucoseSummary = new HashMap<>();
   private int maxEventSeq = -1;
   private boolean flagEnabled = false;   
   private int unitMode = 0;
   List<String> pendingNames = new ArrayList<>();
   HashMap<String, Integer> nameIndex = new HashMap<>();
   /**
    * Next id that addEvent hands out; createEventList sets it past the highest loaded id and
    * clearEvents resets it to 0.
    */
   private int eventCount = 0;
   private int displayHeight = -1;
   private Vector<ReadingItem> noteItems = new Vector<>();
   private String deviceName = "";   
   private int deviceIndex = -1;   
   private String currentLocationTag = "";   
   private int selectedUnit = -1;
   private boolean ready = false;
   private int eulaCode = -1;
   /**
    * Replaced by setUnitStrings with the caller's own array, so edits the caller makes later show
    * through here.
    */
   private String[] unitStrings = {"", "", ""};


   /**
    * Private so getInstance stays the only way to create the object, which keeps initDefaults from
    * being skipped.
    */
   private DataManager()
   {
   }


   /**
    * Sorts insulinTypes by name, ignoring case, and then moves the two fixed type names to the
    * front. The list is changed in place.
    */
   private void sortInsulinTypes()
   {
      insulinComparator = new Comparator<InsulinType>()
      {
         private String previousLabel;
         private String currentLabel;


         // Compares names ignoring case, so "humalog" and "Humalog" compare equal and keep their
         // input order, because Collections.sort is stable.
         public int compare(InsulinType k1, InsulinType k2)
         {
            previousLabel = k1.getName();
            currentLabel = k2.getName();
            return previousLabel.compareToIgnoreCase(currentLabel);
         }
      };
      Collections.sort(insulinTypes, insulinComparator);
      // Fast-acting insulin goes first, long-acting insulin second
      for (int i = 0; i < insulinTypes.size(); ++i) {
         String s = insulinTypes.get(i).getName();
         // Moving an entry forward inserts it at the target slot and then removes its old slot,
         // which has shifted to i + 1. Tracing [A, Fast-acting Insulin, Long-acting Insulin, Z]:
         // at i = 1 it becomes [Fast-acting Insulin, A, Long-acting Insulin, Z], and at i = 2 it
         // becomes [Fast-acting Insulin, Long-acting Insulin, A, Z].
         if (s.equals("Fast-acting Insulin") && i != 0) {
            InsulinType k = insulinTypes.get(i);
            insulinTypes.add(0, k);
            insulinTypes.remove(i + 1);
         } else if (s.equals("Long-acting Insulin") && i != 1) {
            InsulinType k = insulinTypes.get(i);
            insulinTypes.add(1, k);
            insulinTypes.remove(i + 1);
         }
      }
   }


   /**
    * Builds one day window. i is the divider mode, and j and k are start and end times in minutes
    * after midnight. The fourth argument has no effect on the result.
    */
   private TimeWindow createDayDivider(int i, int j, int k, int l)
   {
      TimeWindow timewindow;
      // getSettingAsInt returns -1 when a key is missing or does not parse, so a missing setting
      // gives null here and updateDayDividers keeps whatever window that mode held before.
      if (j < 0 || k < 0) {
         AppLogger.debug("", "Daydivider upexpected value");
         timewindow = null;
      } else {
         timewindow = new TimeWindow();
         timewindow.setMode(i);
         // Integer division drops the minutes: a start of 330 becomes 5:00 and 345 also becomes
         // 5:00. The placeholder date matches the one that getDayDividerIndex and
         // getDividerIndexAt build, so the window and the time being tested fall on the same day.
         GregorianCalendar gregoriancalendar = new GregorianCalendar(0, 0, 0, j/60, 0, 0);
         timewindow.setStartTime(gregoriancalendar);
         timewindow.setEndTime(new GregorianCalendar(0, 0, 0, k/60, 0, 0));
         GregorianCalendar gregoriancalendar1;
         if (l == 0) {
            gregoriancalendar1 = new GregorianCalendar(0, 0, 0, k/60, 0, 0);
         } else {
            gregoriancalendar1 = new GregorianCalendar(0, 0, 0, k/60, 0, 0);
         }
         // The label is taken from the
         // end time, so an end of 840 minutes reads " 2:00" with "PM".
         timewindow.setLabel(String.format("%2d:%02d", Integer.valueOf(gregoriancalendar1.get(Calendar.HOUR)), Integer.valueOf(gregoriancalendar1.get(Calendar.MINUTE))));
         // The label uses the 12-hour HOUR field, so an end of 720 minutes (noon) reads " 0:00"
         // with "PM", and an end of 0 reads " 0:00" with "AM".
         String s = "AM";
         if (gregoriancalendar1.get(Calendar.AM_PM) != 0) {
            s = "PM";
         }
         timewindow.setDescription(s);
      }
      return timewindow;
   }


   /**
    * Runs once from getInstance, before init, so it touches no Context. It creates every
    * collection except foodUnits and sets default thresholds and divider starts.
    */
   private void initDefaults()
   {
      eventsById = new HashMap<>();
      eventIdsByDate = new HashMap<>();
      settings = new HashMap<>();
      dayDividers = new HashMap<>();
      insulinTypes = new ArrayList<>();
      foodNames = new ArrayList<>();
      foodNotes = new ArrayList<>();
      foodItems = new ArrayList<>();
      pendingItems = new ArrayList<>();
      locations = new ArrayList<>();
      locationTags = new ArrayList<>();
      locationMap = new HashMap<>();
      // These thresholds are on the scale used when bgunits is not 1; for that case
      // updateAppSettings also sets TargetHighBG to 600.
      settings.put("BeforeMealLowBG", "80");
      settings.put("AfterMealLowBG", "80");
      settings.put("BeforeMealHighBG", "140");
      settings.put("AfterMealHighBG", "180");
      settings.put("meterLO", "20");
      settings.put("TargetHighBG", "600");
      settings.put("CriticalLow", "50");
      settings.put("CriticalHigh", "400");
      // Divider starts are in minutes after midnight: 300 is 5:00, 540 is 9:00, 660 is 11:00, 840
      // is 14:00, 960 is 16:00, 1140 is 19:00 and 1260 is 21:00.
      settings.put("PreBreakfastDayDivStart", "300");
      settings.put("PostBreakfastDayDivStart", "540");
      settings.put("PreLunchDayDividerStart", "660");
      settings.put("PostLunchDayDividerStart", "840");
      settings.put("PreDinnerDayDividerStart", "960");
      settings.put("PostDinnerDayDividerStart", "1140");
      settings.put("OvernightDayDividerStart", "1260");
      if (new String("No").equals("YES")) {
         File logDir = new File("/storage/emulated/0/Download/", "OnyxDB");
         if (!logDir.exists()) {
            logDir.mkdirs();
         }
      }
   }

   /**
    * Checks only the threshold and divider keys listed below, and rejects a value that is empty or
    * parses to 0. Any other key, and a null key or value, passes. A non-numeric value throws
    * NumberFormatException, which both callers catch per key, so that key alone is skipped and
    * logged.
    */
   private boolean isValidSetting(String key, String value) {
      if (key != null && value != null &&
            (key.equals("meterLO") || key.equals("BeforeMealHighBG") || key.equals("BeforeMealLowBG")
                  || key.equals("AfterMealHighBG") || key.equals("AfterMealLowBG") || key.equals("TargetHighBG")
                  || key.equals("CriticalLow") || key.equals("CriticalHigh") || key.equals("PreBreakfastDayDivStart")
                  || key.equals("PostBreakfastDayDivStart") || key.equals("PreLunchDayDividerStart") || key.equals("PostLunchDayDividerStart")
                  || key.equals("PreDinnerDayDividerStart") || key.equals("PostDinnerDayDividerStart") || key.equals("OvernightDayDividerStart")))

      {
         // An empty string counts as 0 here, so it is rejected and does not overwrite the default
         // already in the map.
         float value2 = value.length() != 0 ? Float.parseFloat(value) : 0.0F;
         if (value2 == 0.0F) {
            AppLogger.debug("", "invalid setting received key: " + key + " value" + value);
            logMessage2(4, "ANDROID", 23, "DataManager.isValidSetting() invalid setting received key: " + key + " value" + value);
            return false;
         }
         return true;
      }
      return true;
   }

   /**
    * Builds the key used by eventIdsByDate from month, day and year, joined by "-". Month is
    * (MONTH + 1) % 12, so December becomes 0.
    */
   private String dateKey(long time) {
      // Uses the default time zone, so an event is filed under its local calendar date.
      // getEventIdsForDays builds its keys through this same method, so the two always agree.
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      return ""+(1 + calendar.get(Calendar.MONTH)) % 12 + "-" + calendar.get(Calendar.DAY_OF_MONTH) + "-" + calendar.get(Calendar.YEAR);
   }

   /**
    * Removes the marker tokens used around text fields in the JSON and in the location lines that
    * writeLocations sends.
    */
   private String stripUtTags(String text)
   {
      String s = null;
      boolean contains = text.contains("<<UTSTART>>");
      boolean contains2 = text.contains("<<UTEND>>");
      boolean contains3 = text.contains("<<UTBREAK>>");
      // Text with no marker is returned unchanged, as the same object.
      if (!contains && !contains2 && !contains3) {
         s = text;
      } else {
         // replaceAll treats its pattern as a regular expression, but these markers contain no
         // special characters, so each occurrence is removed literally.
         if (contains) {
            s = text.replaceAll("<<UTSTART>>", "");
            s = s.replaceAll("<<UTEND>>", "");
         }
         if (contains3) {
            if (s != null) {
               s = s.replaceAll("<<UTBREAK>>", "");
            } else {
               s = text.replaceAll("<<UTBREAK>>", "");
            }
         }
      }
      return s;
   }

   /**
    * Stores an event loaded from JSON under its already assigned id and adds it to the date index.
    * EditviewActivity is told only when the event is newer than every event seen so far.
    */
   private void addEventInternal(EventSet glucoseRecord)
   {
      long timeMillis = glucoseRecord.getTimeMillis();
      if (this.lastEventTime < timeMillis) {
         EditviewActivity.onNewerEventAdded();
         this.lastEventTime = timeMillis;
      }
      // The put must come before indexEvent, because indexEvent does nothing while eventsById is
      // empty; the first event would otherwise never be indexed.
      this.eventsById.put(Integer.toString(glucoseRecord.getUnitCode()), glucoseRecord);
      indexEvent(glucoseRecord);
   }


   /**
    * Gives a short weekday, month and day for a moment, or the localized "today" string when it
    * falls on today's month and day.
    */
   private String formatDateLabel(long timeMillis)
   {
      Calendar calendar = Calendar.getInstance();
      // Today's month and day are read before the calendar is moved to timeMillis, because the
      // same Calendar object is reused.
      int curMonth = ((calendar.get(Calendar.MONTH) + 1) % 12);
      int curDay = calendar.get(Calendar.DAY_OF_MONTH);
      calendar.setTimeInMillis(timeMillis);
      Locale defaultLocale = Locale.getDefault();
      // DateUtils formats with the process default locale, so the app's chosen language is swapped
      // in for the call. A locale with a script is forced to Latin script, and the country always
      // comes from the device default.
      Locale newLocale = !getCurrentLocale().getScript().isEmpty() ? new Locale.Builder().setLanguage(getCurrentLocale().getLanguage()).setRegion(defaultLocale.getCountry()).setScript("Latn").build()
            : new Locale(getCurrentLocale().getLanguage(), defaultLocale.getCountry());

      Locale.setDefault(newLocale);
      String dateStr = DateUtils.formatDateTime(this.context, calendar.getTimeInMillis(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_ABBREV_MONTH);
      if (curMonth == ((calendar.get(Calendar.MONTH) + 1) % 12) && curDay == calendar.get(Calendar.DAY_OF_MONTH)) {
         // The default locale is put back on both return paths, so other code that formats text
         // sees the device locale again.
         Locale.setDefault(defaultLocale);
         return context.getResources().getString(R.string.comm_modaldaytodayhdr);
      }
      Locale.setDefault(defaultLocale);
      return dateStr;
   }


   /**
    * Formats a date with the weekday, and adds the year only when it is not the current year.
    * shortFormat chooses between the plain "today" string and "today" followed by a comma and the
    * date.
    */
   private String formatDateTime(long dateMillis, boolean shortFormat)
   {
      String s = null;
      Calendar calendar = Calendar.getInstance();
      int curYear = calendar.get(Calendar.YEAR);
      int curMonth = ((1 + calendar.get(Calendar.MONTH)) % 12);
      int curDay = calendar.get(Calendar.DAY_OF_MONTH);
      calendar.setTimeInMillis(dateMillis);
      calendar.get(Calendar.DAY_OF_MONTH);
      Locale defaultLocale = Locale.getDefault();

      Locale newLocale = !getCurrentLocale().getScript().isEmpty() ? new Locale.Builder().setLanguage(getCurrentLocale().getLanguage()).setRegion(defaultLocale.getCountry()).setScript("Latn").build()
            : new Locale(getCurrentLocale().getLanguage(), defaultLocale.getCountry());
      // Same temporary default-locale swap as formatDateLabel; here it is undone right after
      // formatting, before the today check.
      Locale.setDefault(newLocale);
      int flags;
      if (curYear == calendar.get(Calendar.YEAR))
         flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_SHOW_WEEKDAY;
      else
         flags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY;

      String dateStr = DateUtils.formatDateTime(this.context, calendar.getTimeInMillis(), flags);
      Locale.setDefault(defaultLocale);
      // Year, month and day must all match for the today wording, so the same date in another year
      // is shown as an ordinary date.
      if (curYear == calendar.get(Calendar.YEAR) && curMonth == ((calendar.get(Calendar.MONTH) + 1) % 12) && curDay == calendar.get(Calendar.DAY_OF_MONTH)) {
         if (shortFormat) {
            return context.getResources().getString(R.string.comm_modaldaytodayhdr);
         } else {
            s = context.getResources().getString(R.string.comm_modaldaytodayhdr) + ", " + dateStr;
         }
      } else {
         s = dateStr;
      }
      return s;
   }

   /**
    * Copies a file or a whole directory tree. For a directory it creates the target folder with
    * mkdir and recurses into each child name. Because each recursive call catches its own
    * IOException, one failed file is logged and its siblings are still copied. Nothing tells the
    * caller whether the copy succeeded.
    */
   public static void copyDirectory(File sourceLocation, File targetLocation) {
      FileInputStream inputStream = null;
      FileOutputStream outputStream = null;
      try {
         if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
               targetLocation.mkdir();
            }
            String[] children = sourceLocation.list();
            // Child names come from list() and the count from listFiles(); both read the same
            // directory, so the two arrays index the same entries.
            for (int index = 0; index < sourceLocation.listFiles().length; ++index) {
               File out = new File(sourceLocation, children[index]);
               File in = new File(targetLocation, children[index]);
               copyDirectory(out, in);
            }
         } else {
            inputStream = new FileInputStream(sourceLocation);
            outputStream = new FileOutputStream(targetLocation);
            byte[] buffer = new byte[1024];
            int len = 0;
            // read returns -1 at end of file, so the loop stops there. Each pass writes only the
            // len bytes actually read into the 1024-byte buffer.
            while ((len = inputStream.read(buffer)) > 0) {
               outputStream.write(buffer, 0, len);
            }
            inputStream.close();
            outputStream.close();
         }
      } catch (IOException e) {
         if (AppLogger.logsEnabled) {
            e.printStackTrace();
         }
      } finally {
         // The finally block closes the streams again, which has no effect after a normal close
         // but releases them when the copy failed partway.
         if (inputStream != null) {
            try {
               inputStream.close();
            } catch (IOException e) {
               if (AppLogger.logsEnabled) {
                  e.printStackTrace();
               }
            }
         }
         if (outputStream != null) {
            try {
               outputStream.close();
            } catch (IOException e) {
               if (AppLogger.logsEnabled) {
                  e.printStackTrace();
               }
            }
         }
      }
   }


   /**
    * Creates the single instance on the first call and runs initDefaults once. The synchronized
    * keyword keeps two threads from each building an instance. init(Context) is a separate step
    * that callers must make before using resources, files or preferences.
    */
   public synchronized static DataManager getInstance()
   {
      if (instance == null) {
         instance = new DataManager();
         instance.initDefaults();
      }
      return instance;
   }


   /**
    * Adds an event's id to the list for its local date, creating that list when the date is new;
    * an id already in the list is not added again.
    */
   private void indexEvent(EventSet glucoseRecord)
   {
      // Skips indexing while eventsById is empty, so callers must store the event before calling
      // this.
      if (eventIdsByDate != null
            && eventsById != null
            && eventsById.size() > 0) {
         Calendar calendar = Calendar.getInstance();
         calendar.setTimeInMillis(glucoseRecord.getTimeMillis());
         String key = dateKey(glucoseRecord.getTimeMillis());
         Vector<Integer> events = eventIdsByDate.get(key);
         if (events == null) {
            events = new Vector<>();
         }
         // The int id is boxed, and contains compares by value, so the same id is detected even
         // though it is a different Integer object.
         if (!events.contains(glucoseRecord.getUnitCode())) {
            events.add(glucoseRecord.getUnitCode());
         }
         // The put is needed for a list created just above; for an existing list it stores the
         // same object again.
         eventIdsByDate.put(key, events);
      }
   }


   /**
    * Deletes every file in the download directory whose absolute path contains both the report
    * prefix and ".csv". createCsvReport calls it before writing, so only the newest report remains
    * there.
    */
   private void deleteOldReports()
   {
      String s = MainActivity.getDownlaodDir(context);
      File file = new File(s);
      File[] afile = file.listFiles();
      int i = 0;
      do {
         // The loop ends after the last entry; the array comes from listFiles, which returns null
         // when the directory cannot be listed.
         if (i >= afile.length) {
            return;
         }
         if (afile[i].getAbsolutePath().toString().contains("ContourCSVReport_") &&
               afile[i].getAbsolutePath().toString().contains(".csv"))
            afile[i].delete();
         i++;
      } while (true);
   }


   public void clearPending()
   {
      if (pendingItems != null && pendingItems.size() > 0) {
         pendingItems.clear();
      }
   }


   public int getUnitMode()
   {
      return unitMode;
   }


   /**
    * The manual carb amount picked in the meal section (kept in unitMode until the edit screen
    * closes), offered to the event being edited.
    */
   public int getDefaultFood()
   {
      return unitMode;
   }


   public ArrayList<String> getFoodNames()
   {
      return foodNames;
   }


   public float getMaxCarbs()
   {
      return maxCarbs;
   }


   /**
    * Reads the "MeterInfoList" object and copies each key that passes isValidSetting into
    * settings. A key that fails is logged and skipped. It returns false only when the outer JSON
    * or that object cannot be read. The steps after the try block run either way.
    */
   public boolean updateAppSettings(String jsonString)
   {
      boolean flag = false;
      try {
         JSONObject jsonObject = new JSONObject(jsonString);
         JSONObject jsonObject1 = jsonObject.getJSONObject("MeterInfoList");
         Iterator<String> iterator = jsonObject1.keys();
         do {
            if (!iterator.hasNext()) {
               break;
            }
            String key = iterator.next();
            try {
               String value = jsonObject1.getString(key);
               if (isValidSetting(key, value)) {
                  settings.put(key, value);
               }
            } catch (Exception jsonexception) {
               AppLogger.error("", "updateAppSettings Error " + key);
            }

         } while (true);
         flag = true;
      } catch (Exception jsonexception) {
         logMessage2(2, "ANDROID", 400, "updateAppSettings response");
         if (AppLogger.logsEnabled) {
            jsonexception.printStackTrace();
         }
      }

      // Sets TargetHighBG from the glucose unit, which replaces any TargetHighBG value just copied
      // from the JSON. bgunits 1 gives 33.3, and any other value, including a missing one (-1),
      // gives 600.
      int i = getSettingAsInt("bgunits");
      float f;

      if (i == 1) {
         f = 33.3F;
      } else {
         f = 600.0F;
      }

      // Float.toString stores "600.0", so getSettingAsInt on this key fails in parseInt and falls
      // back to the float path, giving 600.
      settings.put("TargetHighBG", Float.toString(f));
      // Divider windows are rebuilt here so that new divider settings take effect before the
      // method returns.
      updateDayDividers();
      if (android.text.format.DateFormat.is24HourFormat(context)) {
         settings.put("TimeFormat", "1");
      } else {
         settings.put("TimeFormat", "0");
      }
      return flag;
   }


   /**
    * Builds the locale used to format CSV dates: the app language and, if it has one, its own
    * script, with the device's country. Unlike formatDateLabel, it keeps the locale's own script
    * rather than forcing Latin.
    */
   public Locale getLocale()
   {
      Locale defaultLocale = Locale.getDefault();
      Locale newLocale = !getCurrentLocale().getScript().isEmpty() ? new Locale.Builder().setLanguage(getCurrentLocale().getLanguage()).setRegion(defaultLocale.getCountry()).setScript(getCurrentLocale().getScript()).build()
            : new Locale(getCurrentLocale().getLanguage(), defaultLocale.getCountry());

      return newLocale;
   }


   public float getMaxInsulin()
   {
      return maxInsulin;
   }


   /**
    * Rebuilds the four windows from settings: mode 1 runs from PreBreakfastDayDivStart to
    * PostBreakfastDayDivStart, modes 2 and 3 follow the same pattern for lunch and dinner, and
    * mode 4 runs from the overnight start to a fixed end.
    */
   public boolean updateDayDividers()
   {
      TimeWindow timewindow = createDayDivider(1, getSettingAsInt("PreBreakfastDayDivStart"), getSettingAsInt("PostBreakfastDayDivStart"), 0);
      if (timewindow != null) {
         dayDividers.put(timewindow.getMode(), timewindow);
      }
      timewindow = createDayDivider(2, getSettingAsInt("PreLunchDayDividerStart"), getSettingAsInt("PostLunchDayDividerStart"), 0);
      if (timewindow != null) {
         dayDividers.put(timewindow.getMode(), timewindow);
      }
      timewindow = createDayDivider(3, getSettingAsInt("PreDinnerDayDividerStart"), getSettingAsInt("PostDinnerDayDividerStart"), 0);
      if (timewindow != null) {
         dayDividers.put(timewindow.getMode(), timewindow);
      }

      // 23 * 60 is 1380 minutes, so with the default start of 1260 the overnight window runs from
      // 21:00 to 23:00.
      timewindow = createDayDivider(4, getSettingAsInt("OvernightDayDividerStart"), 23 * 60, 0);
      if (timewindow != null) {
         dayDividers.put(timewindow.getMode(), timewindow);
      }
      // The map is never cleared, so the result stays true once any window has been stored, even
      // if every setting is missing on this call.
      return  (dayDividers.size() != 0);
   }

   /**
    * Returns -1 when the map or the key is missing; otherwise it returns getSettingAsInt's result,
    * which also falls back to the float value.
    */
   public int getSettingInt(String key)
   {
      return (settings == null || settings.get(key) == null)? -1 : getSettingAsInt(key);
   }


   /**
    * Returns the index of the first divider that contains the time of day of the given moment, or
    * -1. Dividers are rebuilt first so
    * recent setting changes apply.
    */
   public int getDayDividerIndex(long timeMillis)
   {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(timeMillis);
      // Seconds are kept, and the date is the same placeholder that createDayDivider uses, so only
      // the time of day is compared.
      GregorianCalendar gregoriancalendar = new GregorianCalendar(0, 0, 0, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
      updateDayDividers();
      for (int i = 1; i <= 4; ++i) {
         TimeWindow timewindow = getDayDivider(i);
         // Modes are tried in order 1 to 4, and the first window whose classifyTime returns 0 or
         // more wins, so an earlier mode takes precedence where windows overlap.
         if (timewindow != null && timewindow.classifyTime(gregoriancalendar.getTimeInMillis()) >= 0) {
            return timewindow.getMode();
         }
      }

      return -1;
   }

   /**
    * Stores a setting without the isValidSetting check; a null key or value is ignored. A key
    * ending in "carbUnitIndex" also refreshes carbUnitString through getCarbUnitLabel, which needs
    * the Context from init. A non-numeric index throws NumberFormatException to the caller after
    * the index has already been stored.
    */
   public void putSetting(String key, String value)
   {
      if (key != null && value != null) {
         settings.put(key, value);
         if (key.endsWith("carbUnitIndex")) {
            settings.put("carbUnitString", getCarbUnitLabel(Integer.parseInt(value)));
         }
      }
   }


   /**
    * Produces "end – start", where the end is days away from startMillis. A negative days gives an
    * earlier date first in the text.
    */
   public String getDateRangeLabel(long startMillis, int days)
   {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(startMillis);
      String startLabel = formatDateLabel(startMillis);
      calendar.add(Calendar.DAY_OF_MONTH, days);
      long endMillis = calendar.getTimeInMillis();
      String endLabel = formatDateLabel(endMillis);
      // Each end goes through formatDateLabel, so an end that falls on today shows the "today"
      // string rather than a date.
      return endLabel + " \u2013 " + startLabel;
   }


   /**
    * Same search as getDayDividerIndex, but it returns the position that classifyTime reports
    * inside the matching window rather than the window's mode.
    */
   public int getDividerIndexAt(long timeMillis)
   {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(timeMillis);
      GregorianCalendar gregoriancalendar = new GregorianCalendar(0, 0, 0, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), calendar.get(Calendar.SECOND));
      updateDayDividers();
      for (int i = 1; i <= 4; ++i) {
         TimeWindow timewindow = getDayDivider(i);
         if (timewindow != null) {
            int position = timewindow.classifyTime(gregoriancalendar.getTimeInMillis());
            if (position >= 0) {
               return position;
            }
         }
      }
      return -1;
   }


   /**
    * Like updateAppSettings, but it reads keys from the top-level object and does not override
    * TargetHighBG or TimeFormat. Dividers are rebuilt even when parsing failed.
    */
   public boolean updateDeviceSettings(String json)
   {
      boolean flag = false;
      try {
         JSONObject jsonObject = new JSONObject(json);
         Iterator<String> iterator = jsonObject.keys();
         do {
            if (!iterator.hasNext()) {
               break;
            }
            String key = iterator.next();
            try {
               if (isValidSetting(key, jsonObject.getString(key))) {
                  settings.put(key, jsonObject.getString(key));
               }
            } catch (Exception jsonexception) {
               AppLogger.error("", "updateDeviceSettings Error " + key);
            }

         } while (true);
         flag = true;
      } catch (Exception jsonexception) {
         logMessage2(2, "ANDROID", 400, "updateDeviceSettings response");
         if (AppLogger.logsEnabled) {
            jsonexception.printStackTrace();
         }
      }

      updateDayDividers();
      return flag;
   }


   /**
    * Maps a carb unit index to its label: 1 to 4 choose their own strings, and 0 or any other
    * value falls back to grams. Needs the Context from init.
    */
   public String getCarbUnitLabel(int i)
   {
      int k = R.string.comm_gram;
      switch (i) {
         default:
            break;

         case 1:
            k = R.string.comm_carb_unitsketxt;
            break;

         case 2:
            k = R.string.comm_bread_unitsbetxt;
            break;

         case 3:
            k = R.string.comm_unitscctxt;
            break;

         case 4:
            k = R.string.comm_unitscptxt;
            break;
      }
      return context.getResources().getString(k);
   }


   public NativeBridge getLogger()
   {
      return logger;
   }


   /**
    * Replaces both foodUnits and foodItems with new lists built in parallel, so index i in each
    * holds the same decoded name and value. af must have at least as many entries as arr.
    */
   public void setFoodUnits(String arr[], float af[])
   {
      foodUnits = new ArrayList<>();
      foodItems = new ArrayList<>();

      int length = arr.length;
      for (int i = 0; i < length; i++) {
         // Names arrive escaped for non-ASCII characters and wrapped in markers; they are decoded
         // first and then stripped.
         String s = stripUtTags(MainActivity.decodeFromNonLossyAscii(arr[i]));
         LabeledValue foodUnit = new LabeledValue(s, af[i]);
         foodUnits.add(foodUnit);

         CarbRecord carb = new CarbRecord(s, af[i], 0);
         foodItems.add(carb);
      }
   }


   /**
    * Maps a reading onto a scale that runs from meterLO to the high threshold. Values up to
    * AfterMealHighBG take the lower two thirds, and values above it take the top third.
    */
   public double scaleGlucose(double value)
   {
      float f = getSettingAsFloat("AfterMealHighBG");
      // meterLO is read through getSettingAsInt, so a fractional setting such as 3.5 becomes 3
      // here.
      float f1 = getSettingAsInt("meterLO");
      float f2 = getHighThreshold();
      // Clamping first keeps the result inside the scale. With the defaults meterLO 20,
      // AfterMealHighBG 180 and a high threshold of 400, a reading of 450 is treated as 400.
      if (value > f2){
         value = f2;
      }
      else if (value < f1){
         value = f1;
      }
      // Values up to the after-meal high map onto the lower two thirds of the scale
      double d1 = 2F / 3F;
      double d3 = 1F / 3F;
      // Worked with the defaults: a reading of 100 gives (2/3)/160*80 = 1/3 and maps to 20 + 380/3
      // ≈ 146.7. A reading of 180 gives 2/3, which maps to ≈ 273.3. A reading of 290 gives 2/3 +
      // (110/3)/220 = 5/6, which maps to ≈ 336.7.
      double d5 = value <= (double)f ? d1 / (double)(f - f1) * (value - (double)f1) : 2F / 3F + ((value - (double)f) * d3) / (double)(f2 - f);
      return (double)f1 + d5 * (double)(f2 - f1);
   }


   /**
    * Returns 120 when both flags are set, 95 when one is set and 70 when neither is. With bgunits
    * 1 the value is multiplied by 0.0555, so 120 becomes about 6.66.
    */
   public double getTargetBg(boolean before, boolean fasting)
   {
      float f;
      if (before && fasting){
         f = 120.0F;
      }
      else if (before || fasting){
         f = 95.0F;
      }
      else{
         f = 70.0F;
      }
      if (getSettingAsInt("bgunits") == 1){
         f = f * 0.0555F;
      }
      return f;
   }


   /**
    * Replaces foodNames with the decoded, stripped names, sorted ignoring case. The existing list
    * object is reused, so references that callers already hold see the new contents.
    */
   public void setFoodNames(String arr[])
   {
      foodNames.clear();

      if (ignoreCaseComparator == null) {
         ignoreCaseComparator = new Comparator<String>()
         {
            public int compare(String s, String s1)
            {
               return s.compareToIgnoreCase(s1);
            }
         };
      }

      for (String name : arr) {
         name = stripUtTags(MainActivity.decodeFromNonLossyAscii(name));
         foodNames.add(name);
      }
      Collections.sort(foodNames, ignoreCaseComparator);
   }


   /**
    * Uses TargetHighBG as the top of the scale once any loaded reading is above CriticalHigh, and
    * CriticalHigh otherwise. With the defaults, the top is 400 until a reading above 400 is
    * loaded, and then it is 600.
    */
   public float getHighThreshold()
   {
      float f;
      if (maxGlucose > getSettingAsFloat("CriticalHigh")) {
         f = getSettingAsFloat("TargetHighBG");
      } else {
         f = getSettingAsFloat("CriticalHigh");
      }
      return f;
   }


   public long getLastSyncTime()
   {
      return lastSyncTime;
   }


   /**
    * Sets the value on every food item whose label matches ignoring case. The return value is
    * always the last index of the list (-1 when it is empty), whether or not anything matched.
    */
   public int updateFoodItem(CarbRecord carbrecord)
   {
      for (int i = 0; i < foodItems.size(); i++) {
         CarbRecord carbrecord1 = foodItems.get(i);
         if (carbrecord1.getLabel().equalsIgnoreCase(carbrecord.getLabel())) {
            carbrecord1.setValue(carbrecord.getValue());
         }
      }
      return -1 + foodItems.size();
   }


   public double getLowThreshold()
   {
      return getSettingAsInt("meterLO");
   }


   /**
    * Keeps a counter in SharedPreferences so notification ids keep rising across restarts; the
    * first call ever returns 1. commit writes synchronously, so the next call reads the updated
    * value.
    */
   public int nextNotificationId()
   {
      SharedPreferences preferences = context.getSharedPreferences("Onyx_Pref", 0);
      int i = 1 + preferences.getInt("notify_id", 0);
      SharedPreferences.Editor editor = preferences.edit();
      editor.putInt("notify_id", i);
      editor.commit();
      AppLogger.debug("", "Robin: notificationId: "+i);
      logMessage2(5, "ANDROID", 22, "DataManager.getNotificationID() notificationId "+i);
      return i;
   }


   /**
    * Rebuilds insulinTypes from decoded names and the parallel kinds in ai, then applies
    * sortInsulinTypes' ordering. ai must be at least as long as arr.
    */
   public void setInsulinTypes(String arr[], int ai[])
   {
      AppLogger.debug("DataManager.updateInsulinList()", " ");
      // initDefaults has always created the list by this point, so the list is replaced here on
      // every call.
      if (insulinTypes != null) {
         insulinTypes = new ArrayList<>();
      }
      int length = arr.length;
      for (int i = 0; i < length; i++) {
         String s = stripUtTags(MainActivity.decodeFromNonLossyAscii(arr[i]));
         InsulinType k = new InsulinType(s, ai[i]);
         insulinTypes.add(k);
      }

      sortInsulinTypes();
   }


   public Context getContext()
   {
      return context;
   }


   /**
    * Counts calendar days in local time, including both ends. startMillis is moved to the start of
    * its day and endMillis to the end of its day, so two times on the same date give 1.
    */
   public int countDaysBetween(long startMillis, long endMillis)
   {
      long days = 0L;
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(startMillis);
      calendar.set(Calendar.MILLISECOND, 0);
      calendar.set(Calendar.SECOND, 0);
      calendar.set(Calendar.MINUTE, 0);
      calendar.set(Calendar.HOUR_OF_DAY, 0);
      long dayStart = calendar.getTimeInMillis();
      Calendar calendar1 = Calendar.getInstance();
      calendar1.setTimeInMillis(endMillis);
      calendar1.set(Calendar.MILLISECOND, 999);
      calendar1.set(Calendar.SECOND, 59);
      calendar1.set(Calendar.MINUTE, 59);
      calendar1.set(Calendar.HOUR_OF_DAY, 23);
      long dayEnd = calendar1.getTimeInMillis();
      // Worked example: a start at 23:00 on one day and an end at 01:00 the next day give an
      // end-of-day minus start-of-day of two days less 1 ms. Integer division makes that 1, and
      // the method returns 2.
      days = (int) ((dayEnd - dayStart) / DateUtils.DAY_IN_MILLIS);
      return 1 + (int) days;
   }


   /**
    * Replaces the location lists from a JSON array. All three collections are cleared first, so a
    * JSONException partway through leaves only the entries read before it. Every entry goes into
    * locations.
    */
   public void updateLocationList(String json)
   {
      try {
         JSONArray jsonArray = new JSONArray(json);
         locations.clear();
         locationTags.clear();
         locationMap.clear();
         int size = jsonArray.length();
         for (int i = 0; i < size; i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            ReadingEntry location = new ReadingEntry(jsonObject.getDouble("Latitude"), jsonObject.getDouble("Longitude"));
            int activeFlag = jsonObject.getInt("ActiveFlag");
            location.setFlags(activeFlag);
            String tag = jsonObject.getString("LocationTag");
            // Default tag keys are swapped for their localized names, so later code compares
            // against resource strings; writeLocations turns them back into the keys.
            if (tag.equals("Default_GeoLocationTag_Home")) {
               tag = context.getResources().getString(R.string.comm_editviewhometxt);
            } else if (tag.equals("Default_GeoLocationTag_Work")) {
               tag = context.getResources().getString(R.string.comm_editviewworktxt);
            } else if (tag.equals("Default_GeoLocationTag_Gym")) {
               tag = context.getResources().getString(R.string.comm_editviewgymtxt);
            }

            location.setFields(tag, jsonObject.getString("Address1"), jsonObject.getString("Address2"), jsonObject.getString("City"),
                  jsonObject.getString("State"), jsonObject.getString("CountryCode"), jsonObject.getString("Zipcode"));

            // Only active entries (ActiveFlag 1) with a non-empty tag are offered as tags. A
            // repeated tag is added to locationTags twice, while locationMap keeps the last entry
            // for it.
            if (!tag.isEmpty() && activeFlag == 1) {
               locationTags.add(tag);
               locationMap.put(tag, location);
            }
            locations.add(location);
         }
         // Sorting puts the three default tags at the front; see sortLocationTags.
         sortLocationTags();
      } catch (JSONException jsonexception) {
         AppLogger.debug("", "failed to updateLocationList");
         logMessage2(4, "ANDROID", 23, "DataManager.updateLocationList() failed.");
         if (AppLogger.logsEnabled) {
            jsonexception.printStackTrace();
         }
      }
   }


   /**
    * Returns 5 for a reading of 0 or less, 7 below CriticalLow, 6 above CriticalHigh, and -1 in
    * range or when either setting is missing. With the defaults 50 and 400: 45 gives 7, 410 gives
    * 6 and 100 gives -1.
    */
   public int getCriticalLevel(float f)
   {
      int level;
      if (f <= 0.0F) {
         level = 5;
      } else if (getSettingAsFloat("CriticalLow") < 0.0F || getSettingAsFloat("CriticalHigh") < 0.0F) {
         AppLogger.debug("", "getCriticalLevel :: no settings found");
         level = -1;
      } else if (f < getSettingAsFloat("CriticalLow")) {
         level = 7;
      } else if (f > getSettingAsFloat("CriticalHigh")) {
         level = 6;
      } else {
         level = -1;
      }
      return level;
   }


   /**
    * The event must exist; getEvent returns null for an unknown id, and that null is dereferenced
    * here.
    */
   public int getEventItemCount(int eventId, int i)
   {
      return getEvent(eventId).countItemsOfType(i);
   }


   public ReadingEntry getCurrentLocation()
   {
      return currentLocation;
   }


   public String getCurrentLocationTag()
   {
      return currentLocationTag;
   }


   /**
    * Returns null before updateDayDividers has stored the mode, or while its settings are missing.
    */
   public TimeWindow getDayDivider(int i)
   {
      return dayDividers.get(Integer.valueOf(i));
   }


   public String getPhotoDir()
   {
      return photoDir;
   }


   public ArrayList<String> getNotes()
   {
      return foodNotes;
   }


   /**
    * Reads Settings.Secure.ANDROID_ID. A null result is logged and still returned to the caller.
    */
   public String getDeviceId()
   {
      String s = Settings.Secure.getString(context.getContentResolver(), "android_id");
      if (s == null) {
         logMessage2(2, "ANDROID", 407, "DeviceMacAddress not available");
         AppLogger.error("", "DeviceMacAddress not available");
      }
      return s;
   }


   /**
    * Returns null when there is no event with that id or when the event has no item at that type
    * and index.
    */
   public PersistentRecord getEventDetail(int eventId, int pendingType, int index)
   {
      PersistentRecord event = null;
      EventSet glucoserecord = getEvent(eventId);
      if (glucoserecord != null) {
         event = glucoserecord.getItem(pendingType, index);
      }
      return event;
   }

   /**
    * Tries an integer parse first. On failure it truncates the float value: "600.0" gives 600 and
    * "5.9" gives 5. A missing key gives -1, and an unparsable value also ends at -1 through
    * getSettingAsFloat, in which case the error is logged.
    */
   public int getSettingAsInt(String key) {
      int res = -1;
      try {
         if (settings != null && settings.get(key) != null)
            res = Integer.parseInt(settings.get(key));
      }
      catch (Exception e) {
         res = (int) getSettingAsFloat(key);
         if (res < 0)
            AppLogger.error("", "getDeviceSettings error: " + key);
      }
      return res;
   }


   /**
    * Walks ids from 0 up to getEventCount() - 1, which relies on ids being assigned from 0 upward.
    * It keeps the unit code of the last event whose manual reading equals tag exactly, or returns
    * -1.
    */
   public int findEventIdByTag(String tag)
   {
      int i = -1;
      for (int index = 0; index < getEventCount(); index++) {
         EventSet glucoserecord = getEvent(index);
         if (glucoserecord != null
               && glucoserecord.getManualReading().equals(tag)) {
            i = glucoserecord.getUnitCode();
         }
      }
      return i;
   }

   /**
    * Returns -1 for a missing key and also for a value that does not parse as a float, after
    * logging the key.
    */
   public float getSettingAsFloat(String key) {
      float res = -1;
      try {
         if (settings != null && settings.get(key) != null)
            res = Float.parseFloat(settings.get(key));
      }
      catch (Exception e) {
         AppLogger.error("", "getDeviceSettingsAsFloat error: " + key);
      }
      return res;
   }


   public SnoozeDialogCallback getSettingsListener()
   {
      return settingsListener;
   }


   /**
    * Returns the raw stored string, or null when the key is absent.
    */
   public String getSettingAsString(String key) {
      String res = null;
      try {
         if (settings != null && settings.get(key) != null)
            res = settings.get(key);
      }
      catch (Exception e) {
         AppLogger.error("", "getDeviceSettingsAsString error: " + key);
      }
      return res;
   }


   public int getSelectedUnit()
   {
      return selectedUnit;
   }


   public String[] getUnitStrings()
   {
      return unitStrings;
   }


   /**
    * Builds a fresh list from the map's keys, so it holds active tags only, each once. It sorts
    * them, then moves the home, work and gym names to the front when present. The result is
    * ordered home, work, gym, then the rest, because each move inserts at index 0.
    */
   public ArrayList<String> getSortedLocationTags()
   {
      ArrayList<String> arraylist = new ArrayList<>(locationMap.keySet());
      Collections.sort(arraylist, locationTagComparator);
      if (arraylist.contains(context.getResources().getString(R.string.comm_editviewgymtxt))) {
         arraylist.remove(context.getResources().getString(R.string.comm_editviewgymtxt));
         arraylist.add(0, context.getResources().getString(R.string.comm_editviewgymtxt));
      }
      if (arraylist.contains(context.getResources().getString(R.string.comm_editviewworktxt))) {
         arraylist.remove(context.getResources().getString(R.string.comm_editviewworktxt));
         arraylist.add(0, context.getResources().getString(R.string.comm_editviewworktxt));
      }
      if (arraylist.contains(context.getResources().getString(R.string.comm_editviewhometxt))) {
         arraylist.remove(context.getResources().getString(R.string.comm_editviewhometxt));
         arraylist.add(0, context.getResources().getString(R.string.comm_editviewhometxt));
      }
      return arraylist;
   }


   /**
    * Looks an event up only when the id is below the number of stored events. The map returns null
    * for any id it does not hold, including negative ones.
    */
   public EventSet getEvent(int eventId)
   {
      if (eventId < eventsById.size())
         return eventsById.get(Integer.toString(eventId));
      return null;
   }


   /**
    * Returns the live map, so changes that callers make affect this object's state.
    */
   public HashMap<String, ReadingEntry> getLocationsByTag()
   {
      return locationMap;
   }

   public int  getEventCount()
   {
      return eventsById.size();
   }


   /**
    * Marks the location for syncing and passes it to writeLocations, then drops its tag from
    * locationMap and locationTags. The code uses getTimestamp() as the location's tag, as
    * writeLocations does. The entry stays in locations.
    */
   public void deleteLocation(final ReadingEntry location)
   {
      location.markPendingSync();
      ArrayList<PersistentRecord> arraylist = new ArrayList<PersistentRecord>() {
         {
            add(location);
         }
      };
      writeLocations(arraylist);
      String tag = location.getTimestamp();
      locationMap.remove(tag);
      locationTags.remove(tag);
   }


   public int getDisplayWidth()
   {
      return displayWidth;
   }


   /**
    * Returns the unit code of the first event, in id order, that has the given record type and
    * whose manual reading contains name. A null name returns -1 at once.
    */
   public int findEventIdByName(String name, int type)
   {
      int i = -1;
      if (name != null) {
         for (int index = 0; index < getEventCount(); index++) {
            EventSet glucoserecord = getEvent(index);
            if (glucoserecord != null
                  && glucoserecord.getRecordType() == type
                  && glucoserecord.getManualReading() != null
                  && glucoserecord.getManualReading().contains(name)) {
               return glucoserecord.getUnitCode();
            }
         }
      }
      return i;
   }


   /**
    * Returns true when the stored TimeFormat disagrees with the device's 24-hour setting, meaning
    * the user changed it. Both paths then store the device's current value, so only the first call
    * after a change returns true. A missing setting (-1) counts as no change.
    */
   public boolean checkTimeFormat()
   {
      if (android.text.format.DateFormat.is24HourFormat(context) && getSettingAsInt("TimeFormat") == 0
            || !android.text.format.DateFormat.is24HourFormat(context) && getSettingAsInt("TimeFormat") == 1) {
         if (android.text.format.DateFormat.is24HourFormat(context)) {
            putSetting("TimeFormat", "1");
         } else {
            putSetting("TimeFormat", "0");
         }
         return true;
      } else {
         if (android.text.format.DateFormat.is24HourFormat(context)) {
            putSetting("TimeFormat", "1");
         } else {
            putSetting("TimeFormat", "0");
         }
         return false;
      }
   }


   /**
    * Collects event ids for nDays dates, starting at timeMsec's date and stepping forward when
    * afterDays is positive and backward otherwise. Each later date's ids are inserted at the
    * front. Going back three days from D gives [D-2, D-1, D], which is oldest first; going forward
    * gives the newest date first. Zero or negative counts give an empty list.
    */
   public Vector<Integer> getEventIdsForDays(long timeMsec, int afterDays, int beforeDays)
   {
      Vector<Integer> eventIds = new Vector<>();
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(timeMsec);
      int nDays = afterDays > 0 ? afterDays : beforeDays;
      for (int i = 0; i < nDays; i++) {
         String dateKey = dateKey(calendar.getTimeInMillis());
         Vector<Integer> v = eventIdsByDate.get(dateKey);
         if (v != null) {
            if (eventIds.size() > 0) {
               eventIds.addAll(0, v);
            } else {
               eventIds.addAll(v);
            }
         }
         calendar.add(Calendar.DATE, afterDays > 0 ? 1 : -1);
      }
      return eventIds;
   }


   public Vector<ReadingItem> getNoteItems()
   {
      return noteItems;
   }


   /**
    * Returns a blank entry when both coordinates are -999, the value createEventList uses for an
    * empty coordinate. Otherwise it returns the known location whose coordinates are exactly
    * equal, or a new entry. New entries are not added to locations.
    */
   public ReadingEntry findOrCreateLocation(double latitude, double longitude)
   {
      ReadingEntry location;
      if (latitude == -999 && longitude == -999) {
         location = new ReadingEntry();
      } else {
         if (locations.size() > 0) {
            for (int index = 0; index < locations.size(); index++) {
               double latitude1 = locations.get(index).getPosX();
               double longitude1 = locations.get(index).getPosY();
               if (latitude == latitude1 && longitude == longitude1) {
                  location = locations.get(index);
                  return location;
               }
            }
            location = newLocation(latitude, longitude);
         } else {
            location = newLocation(latitude, longitude);
         }
      }

      return location;
   }



   public ViewHost getEventListener()
   {
      AppLogger.info("Parent"," getting EventtListener "+eventListener);
      return eventListener;
   }


   /**
    * The index must be within pendingItems; ArrayList.remove(int) throws IndexOutOfBoundsException
    * otherwise.
    */
   public void removePending(int i)
   {
      if (pendingItems != null) {
         pendingItems.remove(i);
      }
   }


   /**
    * Messages are dropped silently until setLogger has supplied a bridge.
    */
   public void logMessage2(int msgType, String file, int line, String msg)
   {
      if (logger != null) {
         logger.logMessage(msgType, file, line, msg);
      }
   }


   public ArrayList<CarbRecord> getFoodItems()
   {
      return foodItems;
   }


   /**
    * Swaps in a new EventSet only when an event with the same id exists and both manual readings
    * match, ignoring case; other cases are only logged. eventIdsByDate is not touched, so the
    * event stays listed under the date of the one it replaced.
    */
   public void replaceEvent(EventSet event)
   {
      String s = null;
      if (event == null) {
         s = "replaceEvent ";
         AppLogger.error("", s + "NULL");
      } else {
         EventSet masterEvent = getEvent(event.getUnitCode());
         if (masterEvent != null) {
            if (masterEvent.getManualReading().equalsIgnoreCase(event.getManualReading())) {
               eventsById.put(Integer.toString(event.getUnitCode()), event);
            } else {
               s = "replaceEvent FAILED";
               AppLogger.error("", s);
            }
         } else {
            s = "replaceEvent :: master Event is NULL";
            AppLogger.error("", s);
         }
      }
   }


   /**
    * Returns the index of an existing item whose label matches ignoring case. Otherwise it appends
    * the record to foodItems and a unit of value 1.0 to foodUnits, keeping the two lists parallel,
    * and returns the new last index.
    */
   public int addFoodItem(CarbRecord carbrecord)
   {
      for (int itemIndex = 0; itemIndex < foodItems.size(); itemIndex++) {
         CarbRecord carbrecord1 = foodItems.get(itemIndex);
         if (carbrecord1.getLabel().equalsIgnoreCase(carbrecord.getLabel())) {
            return itemIndex;
         }
      }

      foodUnits.add(new LabeledValue(carbrecord.getLabel(), 1.0F));
      foodItems.add(carbrecord);
      return foodItems.size() - 1;
   }


   public ArrayList<CarbRecord> getPendingItems()
   {
      return pendingItems;
   }


   public void resetLastSync()
   {
      lastSyncTime = 0L;
   }


   public ArrayList<LabeledValue> getFoodUnits()
   {
      return foodUnits;
   }


   public void setUnitStrings(String arr[])
   {
      unitStrings = arr;
   }


   /**
    * Returns an empty string for an unknown id; otherwise it uses the long form, so today reads as
    * "today", a comma and the date.
    */
   public String getEventDate(int i)
   {
      EventSet glucoserecord = getEvent(i);
      String s;
      if (glucoserecord == null) {
         s = "";
      } else {
         s = formatDateTime(glucoserecord.getTimeMillis(), false);
      }
      return s;
   }


   public void setSelectedUnit(int i)
   {
      selectedUnit = i;
   }


   public void addNote(String s)
   {
      foodNotes.add(s);
   }


   public void setReady(boolean flag)
   {
      ready = flag;
   }


   public void setEulaCode(int code)
   {
      eulaCode = code;
   }


   /**
    * Short form: a moment on today's date gives only the "today" string.
    */
   public String getEventDateTime(long l)
   {
      return formatDateTime(l, true);
   }


   /**
    * Sends each valid location entry (type 8) that is not yet in locations, or that has been
    * modified, to the bridge as one semicolon-separated line under "save-location-data". setLogger
    * must have been called first.
    */
   public void writeLocations(ArrayList<PersistentRecord> entries)
   {
      new JSONArray();
      Iterator<PersistentRecord> iterator = entries.iterator();
      do {
         if (!iterator.hasNext()) {
            break;
         }
         PersistentRecord entry = iterator.next();
         if (entry.getType() == 8) {
            ReadingEntry containerentry = (ReadingEntry)entry;
            if (containerentry.isValid()) {
               if (!locations.contains(containerentry) || containerentry.isModified()) {
                  String s5 = containerentry.getTimestamp();
                  String s6;
                  // Reverses updateLocationList's mapping, so the bridge receives the fixed keys
                  // for the three default places and never the translated names.
                  if (s5.equals(context.getResources().getString(R.string.comm_editviewhometxt))) {
                     s6 = "Default_GeoLocationTag_Home";
                  } else if (s5.equals(context.getResources().getString(R.string.comm_editviewworktxt))) {
                     s6 = "Default_GeoLocationTag_Work";
                  } else if (s5.equals(context.getResources().getString(R.string.comm_editviewgymtxt))) {
                     s6 = "Default_GeoLocationTag_Gym";
                  } else {
                     s6 = s5;
                  }
                  // ReadingEntry keeps no fix accuracy; 0 stands for unknown.
                  String line = containerentry.getPosX() + ";" + containerentry.getPosY() + ";" + 0 + ";" +
                        "<<UTSTART>>" + s6 + "<<UTEND>>" + ";" +
                        "<<UTSTART>>" + containerentry.getName() + "<<UTEND>>" + ";" +
                        "<<UTSTART>>" + containerentry.getCategory() + "<<UTEND>>" + ";" +
                        "<<UTSTART>>" + containerentry.getSubject() + "<<UTEND>>" + ";" +
                        "<<UTSTART>>" + containerentry.getNote() + "<<UTEND>>" + ";" +
                        "<<UTSTART>>" + containerentry.getTag() + "<<UTEND>>" + ";" +
                        "<<UTSTART>>" + containerentry.getUnit() + "<<UTEND>>" + ";";
                  logger.writeToFramework("save-location-data", line);
               }
            }
         }
      } while (true);

   }


   /**
    * Stores the chosen carb unit and tells the bridge its key. Indexes 0 to 4 take their name and
    * key from ActivityCallbacks' parallel arrays. -1 takes the first name and an empty key, and
    * any other index leaves both empty.
    */
   public void setCarbUnitIndex(int index)
   {
      String name = "";
      String key = "";
      switch (index) {
         case -1:
            name = ActivityCallbacks.FOOD_UNIT_NAMES[0];
            break;
         case 0:
         case 1:
         case 2:
         case 3:
         case 4:
            name = ActivityCallbacks.FOOD_UNIT_NAMES[index];
            key = ActivityCallbacks.FOOD_UNIT_KEYS[index];
            break;

         default:
            break;
      }
      // Going through putSetting also refreshes carbUnitString. For -1 or an unknown index,
      // getCarbUnitLabel falls back to the gram label.
      putSetting("carbUnitIndex", Integer.toString(index));
      if (logger != null && name != null) {
         logger.setAppSetting("ActiveFoodUnit", key);
      }
   }


   /**
    * Rates a reading: 5 for exactly 0, 3 below meterLO and 4 above TargetHighBG. Otherwise it
    * gives 0 for low, 1 for in range and 2 for high, using the before-meal range for meal modes 1
    * and 3 and the after-meal range for every other mode.
    */
   public int getGlucoseLevel(float f, int mealMode)
   {
      int level;

      if (f == 0.0F) {
         level = 5;
      } else {
         if (f < getSettingAsFloat("meterLO")) {
            level = 3;
         } else if (f > getSettingAsFloat("TargetHighBG")) {
            level = 4;
         } else if (mealMode == 1 || mealMode == 3) {
            // Low bounds are exclusive and high bounds inclusive. With the defaults in mode 1, 80
            // and 140 both give 1, and 150 gives 2; in mode 2, 150 gives 1 because the after-meal
            // high is 180.
            if (f < getSettingAsFloat("BeforeMealLowBG")) {
               level = 0;
            } else if (f <= getSettingAsFloat("BeforeMealHighBG")) {
               level = 1;
            } else {
               level = 2;
            }
         } else if (f < getSettingAsFloat("AfterMealLowBG")) {
            level = 0;
         } else if (f <= getSettingAsFloat("AfterMealHighBG")) {
            level = 1;
         } else {
            level = 2;
         }
      }
      return level;
   }


   /**
    * Reads the text between the first two single quotes: "x='0'" clears the flag, and "x='1'" or
    * any other text sets it. A string without two quotes makes substring throw
    * StringIndexOutOfBoundsException.
    */
   public void parseTimeFlag(String s)
   {
      s = s.substring(1 + s.indexOf("'"));
      if (s.substring(0, s.indexOf("'")).equals("0")) {
         flagEnabled = false;
      } else {
         flagEnabled = true;
      }
   }


   /**
    * Adds a new event and returns its id. It returns -1 for null, for an event without meaningful
    * items, and for one that already has a nonzero unit code.
    */
   public int addEvent(EventSet glucoserecord)
   {
      int i = -1;
      if (glucoserecord != null
            && !glucoserecord.hasMeaningfulItems()) {
         AppLogger.debug("", "Manual record not valid");
      } else if (glucoserecord != null
            && glucoserecord.getUnitCode() == 0) {
         long l = glucoserecord.getTimeMillis();
         // Unlike addEventInternal, raising lastEventTime here does not notify EditviewActivity.
         if (lastEventTime < l) {
            lastEventTime = l;
         }
         // Ids come from eventCount, which createEventList leaves past the highest loaded id.
         // Record type -1 marks the event as manual, and createCsvReport prints the manual label
         // for it.
         glucoserecord.setUnitCode(eventCount++);
         glucoserecord.setRecordType(-1);
         eventsById.put(Integer.toString(glucoserecord.getUnitCode()), glucoserecord);
         indexEvent(glucoserecord);
         i = glucoserecord.getUnitCode();
      }
      return i;
   }


   /**
    * Rates an event from its glucose item (type 1) and meal marker (type 3). A missing glucose
    * item is rated as 0, which gives level 5, and a missing marker is rated as mode 0, which uses
    * the after-meal ranges.
    */
   public int getEventLevel(EventSet glucoserecord)
   {
      int i = 0;
      GlucoseRecord glucoserecord1 = (GlucoseRecord)glucoserecord.getItem(1, 0);
      LocaleContextActivity localecontextactivity = null;
      localecontextactivity = (LocaleContextActivity)glucoserecord.getItem(3, 0);
      if (glucoserecord1 != null && localecontextactivity != null) {
         i = getGlucoseLevel(glucoserecord1.getGlucose(), localecontextactivity.getMajorIndex());
      } else if (glucoserecord1 == null && localecontextactivity != null) {
         i = getGlucoseLevel(0.0F, localecontextactivity.getMajorIndex());
      } else if (glucoserecord1 != null && localecontextactivity == null) {
         i = getGlucoseLevel(glucoserecord1.getGlucose(), 0);
      } else {
         i = getGlucoseLevel(0.0F, 0);
      }

      return i;
   }


   /**
    * Must run once after getInstance and before any method that uses resources, preferences or
    * files. It records the device's time format and prepares the photo folder.
    */
   public void init(Context ctx)
   {
      context = ctx;

      if (android.text.format.DateFormat.is24HourFormat(context)) {
         settings.put("TimeFormat", "1");
      } else {
         settings.put("TimeFormat", "0");
      }

      // The folder is a nested MeterData/MeterData path inside the app's private files directory;
      // mkdirs creates both levels.
      File dir = new File(context.getFilesDir().getAbsolutePath()+ File.separator + "MeterData", "MeterData");

      if (!dir.exists()){
        if(!dir.mkdirs()){
           AppLogger.error("DataManager", "could not find photo dir");
        }
      }

      // A trailing separator is kept so that a name from newPhotoName can be appended directly.
      photoDir = dir.getAbsolutePath()+ File.separator;
   }


   /**
    * Handles a note in the form tag;type;text, after the markers have been stripped. Only type 4
    * is handled: the event whose manual reading equals the tag has its text item replaced.
    * Malformed input is caught and logged, and the method does not throw.
    */
   public void addNoteFromHtml(String text)
   {
      try {
         text = stripUtTags(text);
         String s = "";
         // Splitting on ";" means that any text after a third semicolon in the note is dropped,
         // because only as[2] is used.
         String as[] = text.split(";");
         String s1 = "addNoteReceivedFromHTML :: data: " + text;
         AppLogger.debug("", s1);
         String msg = "DataManager.addNoteReceivedFromHTML() text: " + text;
         logMessage2(5, "ANDROID", 23, msg);
         if (as.length > 2) {
            int i = Integer.parseInt(new String(as[1]));
            if (i == 4) {
               s = as[0];
               int j = findEventIdByTag(s);
               String s2 = "addNoteReceivedFromHTML :: eventId: " + j;
               AppLogger.debug("", s2);
               String msg2 = "DataManager.addNoteReceivedFromHTML() eventId: " + j;
               logMessage2(5, "ANDROID", 23, msg2);
               // findEventIdByTag returns -1 when no event matches, so the event lookup is skipped
               // and the miss is logged instead.
               if (j >= 0) {
                  EventSet glucoserecord = getEvent(j);
                  TextRecord containerentrytext = new TextRecord();
                  containerentrytext.setText(as[2]);
                  glucoserecord.replaceItem(containerentrytext);
               } else {
                  String s3 = "addNoteReceivedFromHTML :: event not found in datamanager";
                  AppLogger.debug("", s3);
                  String msg3 = "DataManager.addNoteReceivedFromHTML() event not found in datamanager ";
                  logMessage2(4, "ANDROID", 23, msg3);
               }
            }
         }
      } catch (Exception exception) {
         String s4 = "addNoteReceivedFromHTML :: invalid data received";
         AppLogger.debug("", s4);
         String msg4 = "DataManager.addNoteReceivedFromHTML() invalid data received ";
         logMessage2(4, "ANDROID", 23, msg4);
      }
   }


   public HashMap<String, ArrayList<String>> getGlucoseSummary()
   {
      return glucoseSummary;
   }


   /**
    * A null reading resets the current location to a blank entry. A valid reading is merged into
    * the existing entry, which is created on first use, so holders of the old object see the
    * change. An invalid reading leaves it as it is.
    */
   public void setCurrentLocation(ReadingEntry reading)
   {
      if (currentLocation == null || reading == null) {
         currentLocation = new ReadingEntry();
      }
      if (reading != null && reading.isValid()) {
         currentLocation.mergeFrom(reading);
      }
   }


   public void addName(String s)
   {
      foodNames.add(s);
   }


   public int getSelectedIndex()
   {
      return selectedIndex;
   }


   public void setDisplaySize(int i, int j)
   {
      displayWidth = i;
      displayHeight = j;
   }


   /**
    * Empties the events, the date index and the glucose summary, and restarts ids at 0.
    * lastEventTime and latestEventIndex are left unchanged.
    */
   public void clearEvents()
   {
      eventsById.clear();
      eventIdsByDate.clear();
      maxEventSeq = -1;
      eventCount = 0;
      glucoseSummary.clear();
   }


   /**
    * Names a photo after the current time in milliseconds, for example "1700000000000.png", to be
    * placed under photoDir.
    */
   public String newPhotoName()
   {
      Calendar calendar = Calendar.getInstance();
      return Long.toString(calendar.getTimeInMillis()) + ".png";
   }


   public void setNoteItems(Vector<ReadingItem> vector)
   {
      noteItems = vector;
   }


   /**
    * Stores 9, which is neither 0 nor 1, so createCsvReport writes no unit name and getTargetBg
    * and updateAppSettings take their non-1 branches.
    */
   public void resetBgUnits()
   {
      settings.put("bgunits", Integer.toString(9));
   }


   /**
    * Returns the index of a unit whose label matches ignoring case; otherwise it appends one with
    * i as its value and returns the new last index.
    */
   public int findOrAddFoodUnit(String s, int i)
   {
      boolean flag = false;
      for (int index = 0; index < foodUnits.size(); index++) {
         LabeledValue labeledvalue = foodUnits.get(index);
         if (labeledvalue.getLabel().equalsIgnoreCase(s)) {
            flag = true;
            return index;
         }
      }
      if (!flag) {
         foodUnits.add(new LabeledValue(s, i));
      }
      return foodUnits.size() - 1;
   }


   public void setEventListener(ViewHost eventlisthost)
   {
      eventListener = eventlisthost;
      AppLogger.info("Parent"," setting EventtListener "+eventListener);
   }


   /**
    * Same lookup for insulin types. A new type is appended without re-sorting, so it stays last
    * until setInsulinTypes runs again.
    */
   public int findOrAddInsulinType(String name, int kind)
   {
      boolean flag = false;
      for (int itemIndex = 0; itemIndex < insulinTypes.size(); itemIndex++) {
         InsulinType type = insulinTypes.get(itemIndex);
         if (type.getName().equalsIgnoreCase(name)) {
            flag = true;
            return itemIndex;
         }
      }

      if (!flag) {
         insulinTypes.add(new InsulinType(name, kind));
      }
      return insulinTypes.size() - 1;
   }


   public void addPendingItem(CarbRecord carbrecord)
   {
      if (pendingItems != null) {
         pendingItems.add(carbrecord);
      }
   }


   /**
    * i may be from 0 up to the current size; inserting at the size appends.
    */
   public void insertPendingItem(CarbRecord carbrecord, int i)
   {
      if (pendingItems != null) {
         pendingItems.add(i, carbrecord);
      }
   }


   /**
    * Replaces destinationFile with a channel copy of sourceFile. Errors are only printed when
    * logging is on, and the caller gets no result.
    */
   public void copyFile(File sourceFile, File destinationFile)
   {
      FileInputStream inStream = null;
      FileOutputStream outStream = null;
      try {
         if (destinationFile.exists()) {
            destinationFile.delete();
         }
         inStream = new FileInputStream(sourceFile);
         outStream = new FileOutputStream(destinationFile);
         FileChannel src = inStream.getChannel();
         FileChannel dst = outStream.getChannel();
         src.transferTo(0, src.size(), dst);
      } catch (FileNotFoundException e) {
         if (AppLogger.logsEnabled) {
            e.printStackTrace();
         }
      } catch (IOException e) {
         if (AppLogger.logsEnabled) {
            e.printStackTrace();
         }
      } finally {
         if (inStream != null) {
            try {
               inStream.close();
            } catch (IOException ex8) {
               if (AppLogger.logsEnabled) {
                  ex8.printStackTrace();
               }
            }
         }
         if (outStream != null) {
            try {
               outStream.close();
            } catch (IOException ex8) {
               if (AppLogger.logsEnabled) {
                  ex8.printStackTrace();
               }
            }
         }
      }
   }


   public ArrayList<InsulinType> getInsulinTypes()
   {
      return insulinTypes;
   }


   /**
    * Stores up to five summary sections, each present in the JSON, as string lists. The first
    * holds low, in range, high and the week's starting day; the others hold average, reading count
    * and variation, in that order.
    */
   public boolean updateGlucoseSummary(String json) {
      try {
         JSONObject mainJsonObject = new JSONObject(json);
         if (mainJsonObject.length() > 0) {
            // Sections absent from the JSON keep their previous lists, because the map is cleared
            // only by clearEvents.
            String[] elements = new String[]{"lowhighrangeweek", "currentweek", "currentmonth", "previousweek", "90days"};
            if (!mainJsonObject.isNull(elements[0])) {
               JSONObject jsonObject = mainJsonObject.getJSONObject(elements[0]);
               ArrayList<String> stringsList = new ArrayList<>();
               stringsList.add(jsonObject.getString("low"));
               stringsList.add(jsonObject.getString("inrange"));
               stringsList.add(jsonObject.getString("high"));
               stringsList.add(jsonObject.getString("weekstartingday"));
               glucoseSummary.put(elements[0], stringsList);
            }
            if (!mainJsonObject.isNull(elements[1])) {
               JSONObject jsonObject = mainJsonObject.getJSONObject(elements[1]);
               ArrayList<String> stringsList = new ArrayList<>();
               stringsList.add(jsonObject.getString("averageclucose"));
               stringsList.add(jsonObject.getString("readingcount"));
               stringsList.add(jsonObject.getString("glucosevariation"));
               glucoseSummary.put(elements[1], stringsList);
            }
            if (!mainJsonObject.isNull(elements[2])) {
               JSONObject jsonObject = mainJsonObject.getJSONObject(elements[2]);
               ArrayList<String> stringsList = new ArrayList<>();
               stringsList.add(jsonObject.getString("averageclucose"));
               stringsList.add(jsonObject.getString("readingcount"));
               stringsList.add(jsonObject.getString("glucosevariation"));
               glucoseSummary.put(elements[2], stringsList);
            }
            if (!mainJsonObject.isNull(elements[3])) {
               JSONObject jsonObject = mainJsonObject.getJSONObject(elements[3]);
               ArrayList<String> stringsList = new ArrayList<>();
               stringsList.add(jsonObject.getString("averageclucose"));
               stringsList.add(jsonObject.getString("readingcount"));
               stringsList.add(jsonObject.getString("glucosevariation"));
               glucoseSummary.put(elements[3], stringsList);
            }
            if (!mainJsonObject.isNull(elements[4])) {
               JSONObject jsonObject = mainJsonObject.getJSONObject(elements[4]);
               ArrayList<String> stringsList = new ArrayList<>();
               stringsList.add(jsonObject.getString("averageclucose"));
               stringsList.add(jsonObject.getString("readingcount"));
               stringsList.add(jsonObject.getString("glucosevariation"));
               glucoseSummary.put(elements[4], stringsList);
            }
         }
      } catch (JSONException e) {

         if (AppLogger.logsEnabled) {
            e.printStackTrace();
         }
         return false;
      } catch (Exception e) {
         AppLogger.debug("", "setGlucoseSummary");
      }
      return true;
   }

   /**
    * Writes key to key.txt in a subfolder of the download directory, then copies the app's whole
    * data directory into that same subfolder. The writer uses the platform's default charset.
    */
   public void writeKeyFile(String key) {
      File logDir = new File(MainActivity.getDownlaodDir(context), "OnyxDB");
      logDir.mkdirs();

      OutputStream ostream = null;
      OutputStreamWriter showTextStream = null;

      try {
         File file = new File(logDir.getPath() + File.separator + "key.txt");
         file.createNewFile();
         ostream = new FileOutputStream(file);
         showTextStream = new OutputStreamWriter(ostream);
         showTextStream.append(key);
      } catch (Exception e) {
         AppLogger.errorWithException("ERRR", "Could not create key file", e);
      } finally {
         if (showTextStream != null) {
            try {
               // Closing the OutputStreamWriter also closes ostream, so the second close that
               // follows has no further effect.
               showTextStream.close();
            } catch (IOException e) {
               if (AppLogger.logsEnabled)
                  e.printStackTrace();
            }
         }
         if (ostream != null) {
            try {
               ostream.close();
            } catch (IOException e) {
               if (AppLogger.logsEnabled)
                  e.printStackTrace();
            }
         }
      }

      File dbFile = new File(context.getApplicationInfo().dataDir);

      copyDirectory(dbFile, new File(logDir.getPath()));
   }


   /**
    * Returns the next id that addEvent will use; this can exceed getEventCount when loading
    * skipped keys.
    */
   public int getEventTotal()
   {
      return eventCount;
   }


   public void setSelectedIndex(int i)
   {
      selectedIndex = i;
   }


   public long getLastEventTime()
   {
      return lastEventTime;
   }


   public void setDevice(String name, int index)
   {
      deviceName = name;
      deviceIndex = index;
   }


   /**
    * Among events whose manual reading contains the SerialNumber setting, picks the one with the
    * highest record type, which createEventList sets from seqNo. Manual events carry -1, so they
    * never win. When nothing is found, it falls back to the last id.
    */
   public int findLatestEventIndex()
   {
      String namePart = getSettingAsString("SerialNumber");
      if (namePart != null) {
         int maxEventSeqNo = -1;
         for (int index = 0; index < getEventCount(); index++) {
            EventSet glucoserecord = getEvent(index);
            if (glucoserecord != null
                  && glucoserecord.getRecordType() > maxEventSeqNo
                  && glucoserecord.getManualReading() != null
                  && glucoserecord.getManualReading().contains(namePart)) {

               maxEventSeqNo = glucoserecord.getRecordType();
               latestEventIndex = glucoserecord.getUnitCode();
            }
         }
      }
      if (latestEventIndex < 0) {
         latestEventIndex = -1 + getEventCount();
      }
      return latestEventIndex;
   }


   public void setLastEventTime(long time)
   {
      lastEventTime = time;
   }


   /**
    * Builds a CSV with a header row and one row per stored event, in id order, writes it to the
    * download directory, and returns the file's absolute path. It returns null when an I/O step
    * fails.
    */
   public String createCsvReport()
   {
      CsvBuilder csvbuilder = new CsvBuilder();

      String bgunit = "";
      // bgunits 0 and 1 give their unit names in the header; any other value leaves the brackets
      // empty.
      if (getSettingAsInt("bgunits") == 0) {
         bgunit = context.getString(R.string.comm_mg) + "/" + context.getString(R.string.comm_dlunit);
      } else if (getSettingAsInt("bgunits") == 1) {
         bgunit = context.getString(R.string.comm_mmolunit) + "/" + context.getString(R.string.comm_lunit);
      }

      csvbuilder.addRecord("#", context.getString(R.string.comm_datebtn),
            context.getString(R.string.comm_readings) + " [" + bgunit + "]",
            context.getString(R.string.comm_mealmarkerbtn), context.getString(R.string.rawdatabgrecord),
            context.getString(R.string.comm_notesbtn), context.getString(R.string.comm_activitybtn),
            context.getString(R.string.comm_mealbtn) + "[" + getSettingAsString("carbUnitString") + "]",
            context.getString(R.string.comm_medicationbtn), context.getString(R.string.comm_countryregion));
      for (int eventIndex = 0; eventIndex < getEventCount(); eventIndex++) {
         EventSet glucoseRecord = getEvent(eventIndex);
         if (glucoseRecord != null) {
            csvbuilder.putValue(1, Integer.toString(eventIndex + 1));
            // The date uses the device's localized date pattern with getLocale(), and the time is
            // 12-hour unless TimeFormat is above 0, so a missing setting gives 12-hour times.
            String datePattern = ((SimpleDateFormat) DateFormat.getDateFormat(context)).toLocalizedPattern();
            csvbuilder.putValue(2, (new SimpleDateFormat(datePattern, getLocale())).format(new Date(glucoseRecord.getTimeMillis())) +
                  " " + (getSettingAsInt("TimeFormat") <= 0 ?
                  new SimpleDateFormat("h:mm a", getLocale()) : new SimpleDateFormat("H:mm", getLocale()))
                  .format(new Date(glucoseRecord.getTimeMillis())));
            GlucoseRecord glucoserecord1 = (GlucoseRecord) getEventDetail(eventIndex, 1, 0);
            if (glucoserecord1 != null) {
               // A glucose value of 0 leaves the reading column empty.
               if (glucoserecord1.getGlucose() != 0) {
                  csvbuilder.putValue(3, AppUtils.formatGlucose(glucoserecord1.getGlucose(),getSettingAsInt("bgunits")));
               }
            }
            String s3 = "";
            LocaleContextActivity localecontextactivity = (LocaleContextActivity) getEventDetail(eventIndex, 3, 0);
            if (localecontextactivity != null) {
               switch (localecontextactivity.getMajorIndex()) {
                  default:
                     // Marker codes other than 1 to 3 print the "no mark" label only when there is
                     // a nonzero reading; otherwise the column stays empty.
                     if (glucoserecord1 == null || glucoserecord1.getGlucose() == 0) {
                        break;
                     }
                     s3 = context.getResources().getString(R.string.comm_nomarkbtn);
                     break;

                  case 1:
                     s3 = context.getResources().getString(R.string.comm_beforemealbtn);
                     break;

                  case 2:
                     s3 = context.getResources().getString(R.string.comm_aftermealbtn);
                     break;

                  case 3:
                     s3 = context.getResources().getString(R.string.comm_fastingbtn);
                     break;
               }
            }
            csvbuilder.putValue(4, s3);
            String s4 = "";
            FlaggedText flaggedtext = glucoseRecord.getStatus();
            // Source column precedence: a glucose note of "HK" gives the "other" label, then a
            // flagged status gives a fixed label, then record type -1 gives the manual label, and
            // anything else gives the meter label.
            if (glucoserecord1 != null && glucoserecord1.getNote().equals("HK")) {
               s4 = context.getString(R.string.comm_otherbtn);
            } else if (flaggedtext != null && flaggedtext.isFlagged()) {
               s4 = "SNAQ";
            } else if (glucoseRecord.getRecordType() == -1) {
               s4 = context.getString(R.string.rawdatamanual);
            } else {
               s4 = context.getString(R.string.comm_meter);
            }
            csvbuilder.putValue(5, s4);
            String s5 = "";
            TextRecord containerentrytext = (TextRecord) getEventDetail(eventIndex, 4, 0);
            if (containerentrytext != null) {
               s5 = containerentrytext.getText();
               csvbuilder.putValue(6, s5);
            }
            String s6 = "";
            ExerciseEntry entry = (ExerciseEntry) getEventDetail(eventIndex, 5, 0);
            if (entry != null) {
               // An intensity of 0 adds no label, so the cell starts with the exercise name.
               if (entry.getIntensity() == 0) {
                  s6 = "";
               } else {
                  s6 = context.getResources().getString(entry.getIntensityLabel()) + " ";
               }
               s6 = s6 + entry.getName() + " " + entry.getDurationMinutes() + " " + entry.getUnit();
               csvbuilder.putValue(7, s6);
            }
            // Carbs are written only when the total is above 0, with two decimals from
            // AppUtils.formatNumber.
            if (glucoseRecord.getTotalValue() > 0.0F) {
               String cb = AppUtils.formatNumber(glucoseRecord.getTotalValue(), 2);
               csvbuilder.putValue(8, cb);
            }
            int itemCount = getEventItemCount(eventIndex, 7);
            String insulinStr = "";
            // Insulin entries are written as "name: value unit" and joined with commas, with no
            // comma after the last index.
            for (int index1 = 0; index1 < itemCount; index1++) {
               UnitValueRecord unitvaluerecord1 = (UnitValueRecord) glucoseRecord.getItem(7, index1);
               if (unitvaluerecord1 != null) {
                  insulinStr += unitvaluerecord1.getName() + ": " + unitvaluerecord1.formatValueWithUnit();
                  if (index1 != itemCount - 1) {
                     insulinStr += ",";
                  }
               }
            }
            if (insulinStr.length() > 0) {
               csvbuilder.putValue(9, insulinStr);
            }
            ReadingEntry containerentry = (ReadingEntry) glucoseRecord.getItem(8, 0);
            if (containerentry != null && containerentry.isValid()) {
               String s8 = "";
               // An empty tag is shown as the approximate-location label; name and category are
               // appended after commas when they are not empty.
               if (containerentry.getTimestamp().isEmpty()) {
                  s8 = context.getResources().getString(R.string.comm_approximatelocationhdr);
               } else {
                  s8 = s8 + containerentry.getTimestamp();
               }
               if (!containerentry.getName().isEmpty()) {
                  s8 = s8 + ", " + containerentry.getName();
               }
               if (!containerentry.getCategory().isEmpty()) {
                  s8 = s8 + ", " + containerentry.getCategory();
               }
               csvbuilder.putValue(10, s8);
            }
            csvbuilder.commitRow();
         }
      }

      FileOutputStream fOut = null;
      OutputStreamWriter myOutWriter = null;
      Calendar calendar = Calendar.getInstance();
      // Every run of characters that are not letters or digits in the numeric date becomes "_", so
      // a date written as a/b/c becomes "a_b_c". A trailing "_" is then trimmed.
      String s1 = "ContourCSVReport_" + DateUtils.formatDateTime(context, calendar.getTimeInMillis(), DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE
            | DateUtils.FORMAT_SHOW_YEAR).replaceAll("[^a-zA-Z0-9]+", "_");
      if (s1.charAt(s1.length()-1) == '_') {
         s1 = s1.substring(0, s1.length()-1);
      }
      String s9 = MainActivity.getDownlaodDir(context);
      String s = null;
      try {
         // Old reports are deleted first, so only the report written by this call remains in the
         // download directory.
         deleteOldReports();
         File file = new File(s9 + File.separator + s1 + ".csv");
         s = file.getAbsolutePath();

         if (file.exists())
            file.delete();
         file.createNewFile();
         fOut = new FileOutputStream(file);

         // UTF-8 byte order mark
         byte BOM_UTF8 [] = { (byte) 0xEF, (byte) 0xBB, (byte) 0xBF };
         // These bytes go straight to the file stream before the writer is attached, so they come
         // first in the file and do not pass through the encoder.
         fOut.write(BOM_UTF8[0 ]);
         fOut.write(BOM_UTF8[1 ]);
         fOut.write(BOM_UTF8[2]);

         myOutWriter = new OutputStreamWriter(fOut,  Charset.forName("UTF-8"));
         myOutWriter.append(csvbuilder.toCsv());
      } catch (FileNotFoundException f) {
         s = null;
      } catch (IOException e) {
         s = null;
      } catch (Exception ex) {
         if (AppLogger.logsEnabled) {
            ex.printStackTrace();
         }
      } finally {
         if (myOutWriter != null) {
            try {
               myOutWriter.close();
            } catch (Exception ex) {
               DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "ERROR :: DataManager :: " +
                     "createCsvReport :: Failed to close output stream myOutWriter");
            }
         }
         if (fOut != null) {
            try {
               fOut.close();
            } catch (Exception ex) {
               DataManager.getInstance().getLogger().logMessage(5, "ANDROID", 29, "ERROR :: DataManager :: " +
                     "createCsvReport :: Failed to close output stream fOut");
            }
         }
      }
      // s is set to the path just after the File object is made, and the I/O catches reset it to
      // null.
      return s;
   }


   public int getDisplayHeight()
   {
      return displayHeight;
   }


   /**
    * Turns a language code into the app locale: any "sr" code becomes Serbian in Latin script,
    * exactly "zh" becomes simplified Chinese and any other "zh" code becomes traditional Chinese.
    * Otherwise "pt-BR" is split at the first hyphen into language pt and country BR, and a plain
    * code such as "de" sets only the language.
    */
   public void setLocale(String newLocale)
   {
      if (newLocale.startsWith("sr")) {
         locale = new Locale.Builder().setLanguage("sr").setScript("Latn").build();
      } else if (newLocale.startsWith("zh")) {
         if (newLocale.equals("zh")) {
            locale = Locale.SIMPLIFIED_CHINESE;
         } else {
            locale = Locale.TRADITIONAL_CHINESE;
         }
      } else if (newLocale.contains("-")) {
         int index = newLocale.indexOf("-");
         locale = new Locale(newLocale.substring(0, index), newLocale.substring(index + 1));
      } else {
         locale = new Locale(newLocale);
      }
   }


   /**
    * Falls back to the device default until setLocale has been called.
    */
   public Locale getCurrentLocale()
   {
      Locale localeTemp;
      if (locale != null) {
         localeTemp = locale;
      } else {
         localeTemp = Locale.getDefault();
      }
      return localeTemp;
   }


   public void setUnitMode(int unit)
   {
      unitMode = unit;
   }


   /**
    * Rebuilds all events from a results object. Entries are read by key in order, each is turned
    * into an EventSet with its typed items, and each is stored under id i - 1. A null string
    * returns true with nothing changed, an empty string clears the events and returns true, and a
    * JSONException returns false with the events read so far kept.
    */
   public boolean createEventList(String jsonString)
   {
      Boolean flag = false;
      SharedPreferences sharedPref;
      sharedPref = context.getSharedPreferences("pref_editview_reminders", Context.MODE_PRIVATE);

      if (jsonString != null && !jsonString.equals("")) {

         try {
            int i = 0;
            JSONObject jsonObject = new JSONObject(jsonString);
            int numerOfRecords = 0;

            JSONObject jsonObject1;
            JSONObject jsonobject14;
            // The maxima and both event maps are reset before parsing, so values from an earlier
            // load cannot carry over.
            maxGlucose = 0.0f;
            maxCarbs = 0.0f;
            maxInsulin = 0.0f;
            eventsById.clear();
            eventIdsByDate.clear();
            jsonObject1 = AppUtils.normalizeResults((JSONObject) jsonObject.get("results"));
            i = 1;
            numerOfRecords = jsonObject1.length();
            String key = null;
            while (i <= numerOfRecords) {
               int seqNo = 0;
               EventSet glucoserecord = null;
               key = "Ideo ";
               // Keys run from "Ideo 0001" up to the number of entries. A missing key is logged
               // and skipped, which leaves its id unused.
               key = key + String.format(new Locale("en-US"), "%04d", i);
               if (jsonObject1.isNull(key)) {
                  AppLogger.debug("", "Expected JSON key not found --> " + i);
                  String msg = "DataManager.createEventList() Expected JSON key not found --> " + i;
                  logMessage2(5, "ANDROID", 23, msg);
               } else {
                  jsonobject14 = (JSONObject) jsonObject1.get(key);

                  // seqNo is required: getString throws JSONException when it is missing, which
                  // ends the whole load through the outer catch.
                  int j5 = Integer.parseInt(jsonobject14.getString("seqNo"));
                  seqNo = j5;
                  glucoserecord = new EventSet();
                  glucoserecord.setRecordType(j5);
                  Calendar.getInstance();
                  if (!jsonobject14.isNull("createdAt")) {
                     String createdAt = jsonobject14.getString("createdAt");

                     glucoserecord.setDateTime(createdAt);
                  }
                  if (!jsonobject14.isNull("gmtTimeStamp")) {
                     String gmtTimeStamp = jsonobject14.getString("gmtTimeStamp");
                     glucoserecord.setAltTimeMillis(gmtTimeStamp);
                  }
                  if (!jsonobject14.isNull("eventId")) {
                     String eventId = jsonobject14.getString("eventId");

                     glucoserecord.setManualReading(eventId);

                     // the stored reminder may still reference the event by its date-time suffix
                     String eventIDVal = eventId.substring(eventId.length() - 19);

                     String spEventID = sharedPref.getString("eventID", "");
                     if (spEventID != null && !spEventID.isEmpty()) {
                        if (spEventID.equals(eventIDVal)) {
                           AppLogger.debug("", "replacing dateTime value for eventID in SharedPref with actual EventID  ");

                           SharedPreferences.Editor editor = sharedPref.edit();
                           editor.putString("eventID", eventId);
                           editor.apply();
                        }
                     }

                  }
                  if (!jsonobject14.isNull("latitude") && !jsonobject14.isNull("longitude")) {
                     String latitudeStr = jsonobject14.getString("latitude");
                     String longitudeStr = jsonobject14.getString("longitude");

                     // -999 marks an empty coordinate; when both are empty, findOrCreateLocation
                     // returns a blank entry.
                     double latitude = -999;
                     if (!latitudeStr.isEmpty()) {
                        latitude = Double.parseDouble(latitudeStr);
                     }
                     double longitude = -999;
                     if (!longitudeStr.isEmpty()) {
                        longitude = Double.parseDouble(longitudeStr);
                     }
                     glucoserecord.addItem(findOrCreateLocation(latitude, longitude));
                  }
                  String image = "";
                  if (!jsonobject14.isNull("Image")) {
                     image = jsonobject14.getString("Image");

                     NoteRecord notes = new NoteRecord();
                     notes.setText(image);
                     glucoserecord.addItem(notes);
                  }
                  if (!jsonobject14.isNull("level")) {
                     String level = jsonobject14.getString("level");

                     GlucoseRecord glucoserecord1 = new GlucoseRecord();
                     float levelFloat = Float.parseFloat(level);
                     // The highest level loaded feeds maxGlucose, which switches getHighThreshold
                     // from CriticalHigh to TargetHighBG.
                     if (levelFloat > maxGlucose) {
                        maxGlucose = levelFloat;
                     }
                     glucoserecord1.setGlucose(levelFloat);

                     String unit = "";
                     int arrayUnit = 0;
                     if (!jsonobject14.isNull("unit")) {
                        unit = jsonobject14.getString("unit");
                        arrayUnit = Integer.parseInt(unit);
                        glucoserecord1.setUnits(arrayUnit);
                     }

                     String source = "";
                     if (!jsonobject14.isNull("source")) {
                        source = jsonobject14.getString("source");
                        glucoserecord1.setNote(source);
                     }
                     glucoserecord.addItem(glucoserecord1);
                  }
                  if (!jsonobject14.isNull("mealMark")) {
                     try {
                        String mealmark = "";
                        String mealsubset = "";
                        mealmark = jsonobject14.getString("mealMark");
                        // A missing subset counts as "0", and a non-numeric subset also becomes 0.
                        // An unparsable mealMark drops only the marker item, and the rest of the
                        // event is still loaded.
                        if (!jsonobject14.isNull("mealMarkSubset")) {
                           mealsubset = jsonobject14.getString("mealMarkSubset");
                        } else {
                           mealsubset="0";
                        }
                        LocaleContextActivity contextactivity = new LocaleContextActivity();
                        int k = 0;
                        try {
                           k = Integer.parseInt(mealsubset);
                        } catch (NumberFormatException nfe) {
                           AppLogger.debug("", "CreateEventList:: mealMarkSubset: "+mealsubset);
                           logMessage2(2, "ANDROID", 410, "Number format exception while parsing mealmark value");
                           k = 0;
                        }
                        contextactivity.setIndices(Integer.parseInt(mealmark), k);
                        glucoserecord.addItem(contextactivity);
                     } catch (Exception exception1) {
                        AppLogger.error("CreateEventList", "invalid data in MEAL_MARK");
                        if (AppLogger.logsEnabled) {
                           exception1.printStackTrace();
                        }
                     }
                  }
                  if (!jsonobject14.isNull("notes")) {
                     String notes = jsonobject14.getString("notes");
                     // Notes made only of whitespace add no text item.
                     if (notes.trim().length() > 0) {
                        notes = stripUtTags(notes);
                        TextRecord containerentrytext = new TextRecord();
                        containerentrytext.setText(notes);
                        glucoserecord.addItem(containerentrytext);
                     }
                  }
                  if (!jsonobject14.isNull("exercise")) {
                     try {
                        String activityType = "";
                         int activityDetail = 0;
                         int activityDuration = 0;

                        String detail = jsonobject14.getJSONObject("exercise").getString("detail");
                        activityDetail = Integer.parseInt(detail);
                        String durationInSeconds = jsonobject14.getJSONObject("exercise").getString("duration");
                        // The duration is parsed as a float and truncated, so "90.7" becomes 90.
                        // Any failure in this block drops only the exercise item.
                        activityDuration = (int) Float.parseFloat(durationInSeconds);
                        activityType = jsonobject14.getJSONObject("exercise").getString("type");
                        activityType = stripUtTags(activityType);

                        glucoserecord.addItem(new ExerciseEntry(activityType, activityDetail, activityDuration));
                     } catch (Exception exception2) {
                        AppLogger.error("CreateEventList", "invalid data in EXERCISE");
                        String msg2 = "DataManager.createEventList() invalid data in EXERCISE ";
                        logMessage2(4, "ANDROID", 23, msg2);
                        if (AppLogger.logsEnabled) {
                           exception2.printStackTrace();
                        }
                     }
                  }
                  if (!jsonobject14.isNull("food")) {
                     int carbType = 0;
                     float foodTotal = 0.0F;
                     try {
                        JSONObject jsonobject9 = jsonobject14.getJSONObject("food");
                        String s5 = "";
                        s5 = jsonobject9.getString("foodname");
                        // Food names are wrapped in markers, so the list is split on the end
                        // marker plus ":" so that names may contain colons. For example,
                        // "<<UTSTART>>Rice<<UTEND>>:<<UTSTART>>Bean<<UTEND>>" splits into two
                        // parts that stripUtTags reduces to "Rice" and "Bean", while "45:20" gives
                        // the carbs per serving.
                        String as[] = s5.split("<<UTEND>>:");

                        String carbsPerServing = jsonobject9.getString("carbsperserving");
                        carbsPerServing = stripUtTags(carbsPerServing);
                        String arr1[] = carbsPerServing.split(":");

                        String servings = jsonobject9.getString("servings");
                        servings = stripUtTags(servings);
                        String arr2[] = servings.split(":");

                        s5 = jsonobject9.getString("othercarbs");
                        carbType = (int) Float.parseFloat(s5);

                        s5 = jsonobject9.getString("totalcarbs");
                        foodTotal = Float.parseFloat(s5);

                        String externalFoodItem = "";
                        String foodSource = "";
                        foodSource = jsonobject9.getString("foodSource");
                        if (foodSource.equals("SNAQ")) {
                           externalFoodItem = jsonobject9.getString("externalFoodItem");

                           FlaggedText flaggedtext = new FlaggedText();
                           flaggedtext.setFlagged(true);
                           flaggedtext.setText(externalFoodItem);
                           glucoserecord.setStatus(flaggedtext);
                        }
                        // Individual items are added only when the names, carbs per serving and
                        // servings all have the same count; otherwise only the totals are stored.
                        if (as.length == 0) {
                           AppLogger.debug("", "");
                        } else if (as.length == arr1.length && arr1.length == arr2.length) {

                           for (int ii = 0; ii < as.length; ii++) {
                              as[ii] = stripUtTags(as[ii]);
                              CarbRecord carb = new CarbRecord(as[ii].trim(), Float.parseFloat(arr1[ii].trim()), Float.parseFloat(arr2[ii].trim()));
                              glucoserecord.addItem(carb);
                           }
                        }
                        glucoserecord.setValues(carbType, foodTotal);
                        // Loaded values are marked as unmodified so that they do not count as user
                        // edits.
                        glucoserecord.clearModified();
                     } catch (Exception exception3) {
                        if (AppLogger.logsEnabled) {
                           exception3.printStackTrace();
                        }
                        // After a failure, any totals parsed before it are still stored.
                        if (carbType != 0 || foodTotal != 0.0F) {
                           glucoserecord.setValues(carbType, foodTotal);
                           glucoserecord.clearModified();
                        }
                     }
                     if (foodTotal > maxCarbs) {
                        maxCarbs = foodTotal;
                     }

                  }
                  if (!jsonobject14.isNull("insulin")) {
                     try {
                        JSONObject jsonobject10 = jsonobject14.getJSONObject("insulin");

                        String insulinName = jsonobject10.getString("detail");
                        String arr2[] = insulinName.split("<<UTEND>>:");
                        String insulinValue = jsonobject10.getString("value");
                        String insulinValueArr[] = insulinValue.split(":");

                        String insulinUnit = jsonobject10.getString("units");

                        String insulinUnitArr[] = insulinUnit.split(":");
                        String bolusFlagString = jsonobject10.getString("bolusFlag");

                        String bolusFlagArr[] = bolusFlagString.split(":");

                        String s20 = jsonobject10.getString("suggestedBolus");
                        String s21[] = s20.split(":");
                        // Insulin entries are built only when the name, value and unit lists have
                        // the same length; empty names are skipped, and each unit key is turned
                        // into its label.
                        if (arr2.length == insulinValueArr.length && insulinValueArr.length == insulinUnitArr.length) {
                           for (int insulinArrIndex = 0; insulinArrIndex < arr2.length; insulinArrIndex++) {
                              if (!arr2[insulinArrIndex].isEmpty()) {
                                 boolean flag2 = false;

                                 UnitValueRecord unitvaluerecord1 = new UnitValueRecord();
                                 String unit = insulinUnitArr[insulinArrIndex].trim();
                                 unit = stripUtTags(unit);
                                 unit = getInsulinUnitLabel(unit);

                                 String bolusFlagStr = bolusFlagArr[insulinArrIndex].trim();
                                 bolusFlagStr = stripUtTags(bolusFlagStr);

                                 flag2 = Integer.parseInt(bolusFlagStr) == 1;

                                 insulinName = arr2[insulinArrIndex].trim();
                                 insulinName = stripUtTags(insulinName);

                                 String value = insulinValueArr[insulinArrIndex].trim();
                                 value = stripUtTags(value);

                                 String bolusValue = s21[insulinArrIndex].trim();
                                 bolusValue = stripUtTags(bolusValue);
                                 unitvaluerecord1.setAll(insulinName, Float.parseFloat(value), unit, flag2, Float.parseFloat(bolusValue));

                                 glucoserecord.addItem(unitvaluerecord1);
                                 // maxInsulin counts only flagged records whose unit index is 0.
                                 if (unitvaluerecord1.isFlagged() && unitvaluerecord1.indexOfUnit() == 0
                                       && unitvaluerecord1.getValue() > maxInsulin) {
                                    maxInsulin = unitvaluerecord1.getValue();
                                 }
                              }
                           }
                        }
                     } catch (Exception exception4) {
                        AppLogger.error("CreateEventList", "invalid data in INSULIN");
                        String msg3 = "DataManager.createEventList() invalid data in INSULIN ";
                        logMessage2(4, "ANDROID", 23, msg3);
                        if (AppLogger.logsEnabled) {
                           exception4.printStackTrace();
                        }
                     }
                  }
                  if (!jsonobject14.isNull("type")) {
                     String s13 = "";
                     s13 = jsonobject14.getString("type");
                     glucoserecord.setLabel(s13);
                  }
                  if (!jsonobject14.isNull("TravelMarkerFlag")) {
                     String s14 = "";
                     s14 = jsonobject14.getString("TravelMarkerFlag");
                     glucoserecord.setTravelFlag(s14);
                  }
                  // Key "Ideo 0001" becomes id 0, so a full set of keys gives ids 0 up to the
                  // number of entries minus one.
                  glucoserecord.setUnitCode(i - 1);
                  addEventInternal(glucoserecord);
                  if (seqNo > maxEventSeq) {
                     maxEventSeq = seqNo;
                  }
                  // eventCount follows the highest loaded id, so addEvent continues after it even
                  // when the last key is missing.
                  eventCount = i;
               }
               i++;
            }
            flag = true;
         } catch (JSONException jsonexception) {
            AppLogger.debug("", "failed to createEventList");
            String msg4 = "DataManager.createEventList() failed to createEventList ";
            logMessage2(4, "ANDROID", 23, msg4);
            flag = false;
            if (AppLogger.logsEnabled) {
               jsonexception.printStackTrace();
            }
         }
      } else {
         if (jsonString != null) {
            clearEvents();
         }
         flag = true;
      }
      return flag;

   }

   // Maps a stored insulin unit key to its display label
   public String getInsulinUnitLabel(String str) {
      int pos = 0;
      // Matches ignoring case, and the last matching key wins. An unknown key keeps pos 0, so it
      // gets the first label.
      for (int i = 0; i < ActivityCallbacks.INSULIN_UNIT_KEYS.length; i ++) {
         if (ActivityCallbacks.INSULIN_UNIT_KEYS[i].equalsIgnoreCase(str))
            pos = i;
      }
      return AppUtils.getInsulinUnitLabels()[pos];
   }


   /**
    * Drops the milliseconds, so a time of 12345 ms becomes 12000.
    */
   public void setLastSyncTime(long time)
   {
      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(time);
      calendar.set(Calendar.MILLISECOND, 0);
      lastSyncTime = calendar.getTimeInMillis();
   }


   /**
    * Sorts locationTags ignoring case and then forces the localized home, work and gym names to
    * the front. Unlike getSortedLocationTags, it adds them even when no location carries them, so
    * the list always starts with those three.
    */
   public void sortLocationTags()
   {
      if (locationTagComparator == null) {
         locationTagComparator = new Comparator<String>()
         {
            public int compare(String s, String s1)
            {
               return s.compareToIgnoreCase(s1);
            }
         };
      }
      Collections.sort(locationTags, locationTagComparator);
      if (locationTags.contains(context.getResources().getString(R.string.comm_editviewgymtxt))) {
         locationTags.remove(context.getResources().getString(R.string.comm_editviewgymtxt));
      }
      locationTags.add(0, context.getResources().getString(R.string.comm_editviewgymtxt));
      if (locationTags.contains(context.getResources().getString(R.string.comm_editviewworktxt))) {
         locationTags.remove(context.getResources().getString(R.string.comm_editviewworktxt));
      }
      locationTags.add(0, context.getResources().getString(R.string.comm_editviewworktxt));
      if (locationTags.contains(context.getResources().getString(R.string.comm_editviewhometxt))) {
         locationTags.remove(context.getResources().getString(R.string.comm_editviewhometxt));
      }
      locationTags.add(0, context.getResources().getString(R.string.comm_editviewhometxt));
   }


   public ReadingEntry newLocation(double latitude, double longitude)
   {
      return new ReadingEntry(latitude, longitude);
   }


   public void setLocationTag(String s)
   {
      currentLocationTag = s;
   }


   /**
    * Expects Latitude and Longitude, then gives the resulting entry to the open edit screen when
    * EditviewActivity has an event set, and makes it the current location otherwise. A
    * JSONException is logged and nothing is changed.
    */
   public void getLocationForManualReading(String s)
   {
      try {
         JSONObject jsonobject = new JSONObject(s);
         ReadingEntry containerentry = findOrCreateLocation(jsonobject.getDouble("Latitude"), jsonobject.getDouble("Longitude"));
         // A place not in the list yet takes the address of the reverse geocode (LocationHelper's
         // keys), in updateLocationList's order: no tag, then the address fields.
         if (!containerentry.isValid() && jsonobject.has("Address")) {
            JSONObject address = new JSONObject(jsonobject.getString("Address"));
            containerentry.setFields("", address.getString("Address1"), address.getString("Address2"), address.getString("City"),
                  address.getString("State"), address.getString("CountryCode"), address.getString("Zipcode"));
         }
         // EditviewActivity.getEventSet() is non-null only while an event is open for editing, so
         // the place goes to that event rather than to currentLocation.
         if (EditviewActivity.getEventSet() != null) {
            EditviewActivity.setLocation(containerentry);
         } else {
            setCurrentLocation(containerentry);
         }
      } catch (JSONException jsonexception) {
         AppLogger.debug("", "failed to getLocationForManualReading");
         String msg = "DataManager.getLocationForManualReading() failed.";
         logMessage2(4, "ANDROID", 23, msg);
         if (AppLogger.logsEnabled) {
            jsonexception.printStackTrace();
         }
      }
   }


   public void setSettingsListener(SnoozeDialogCallback snoozedialogcallback)
   {
      settingsListener = snoozedialogcallback;
   }


   /**
    * Removes one entry from the list chosen by itemType. Types 5 and 7 remove by position, type 6
    * removes a food item by exact label, type 8 removes a location tag by name, and any other type
    * does nothing.
    */
   public void removeItem(int itemType, int position, String name)
   {
      switch (itemType) {
         case 5:
            if (foodNames.size() == 0) {
               return;
            }
            // A position equal to the size removes the last name rather than throwing.
            if (position == foodNames.size()) {
               foodNames.remove(position - 1);
               return;
            }
            foodNames.remove(position);
            return;

         case 6:

            if (foodItems.size() == 0) {
               return;
            }
            Iterator iterator = foodItems.listIterator();

            do {
               if (!iterator.hasNext()) {
                  return;
               }
               CarbRecord carbrecord = (CarbRecord)iterator.next();
               // The label comparison is case-sensitive here, unlike addFoodItem. The method
               // returns right after removing, so the iterator is not advanced again after the
               // list has changed.
               if (carbrecord.getLabel().equals(name)) {
                  foodItems.remove(carbrecord);
                  return;
               }
            } while (true);

         case 7:
            if (insulinTypes.size() == 0) {
               return;
            }
            // An out-of-range position is ignored without error.
            if (position < insulinTypes.size()) {
               insulinTypes.remove(position);
            }
            break;

         case 8:
            // The tag is removed only when both the tag list and the map are non-empty; locations
            // keeps the entry.
            if (locationTags.size() > 0 && locationMap.size() > 0) {
               if (locationTags.contains(name)) {
                  locationTags.remove(name);
               }
               if (locationMap.containsKey(name)) {
                  locationMap.remove(name);
               }
            }
            break;
      }
   }


   public ArrayList<String> getLocationTags()
   {
      return locationTags;
   }


   public void setLogger(NativeBridge nativebridge)
   {
      logger = nativebridge;
   }

}
