/*
 * Stateless helpers for locale-dependent number formatting and parsing, fixed medication unit
 * labels, renumbering of result JSON, locale switching, screen size and density, and bitmap
 * capture, blur and rounding. Where no context is passed, they read DataManager's context or
 * locale. buildInformationPopup is an instance method that turns a JSON app setting into the
 * nested map a popup dialog reads.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.net.Uri;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;

import com.soltetix.contour.DataManager;
import com.soltetix.contour.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import app.model.NativeBridge;

/**
 * Static helpers for number and date text, units, language, bitmaps and screen sizes. Not final:
 * PopUpDialog extends it for buildInformationPopup.
 */
public class AppUtils {

    /**
     * The string fields copied, in this order, into every popup button map.
     */
    private static final String[] BUTTON_KEYS = {"ButtonText", "ButtonTextColour", "ButtonImage",
            "ButtonStatusToDB_Key", "ButtonStatusToDB_Value"};

    /**
     * Glucose text: bgunits 1 (mmol/L) gives one decimal with the locale separator, any other
     * value (mg/dL) a rounded whole number.
     */
    public static String formatFloatOneDecimal(float value, int bgunits) {
        // String.format uses the default locale, so 5.46 shows as 5.5 or 5,5. Math.round rounds
        // half up, so 99.5 mg/dL shows as 100.
        return bgunits == 1 ? String.format("%.1f", value) : String.format("%d", Math.round(value));
    }

    public static String formatGlucose(float level, int bgunits) {
        return formatFloatOneDecimal(level, bgunits);
    }

    /** Always shows the given number of decimals, e.g. (5.0, 1) gives "5.0". */
    public static String formatFloatFixed(float value, int decimals) {
        // decimals must be 0 or more, because a negative count builds a format such as %.-1f,
        // which String.format rejects. The default locale picks the separator.
        return String.format("%." + decimals + "f", value);
    }

    /** Shows at most maxDecimals decimals without trailing zeros, e.g. (12.50, 2) gives "12.5". */
    public static String formatFloatTrimmed(float value, int maxDecimals) {
        // A new DecimalFormat uses the default locale's separator and rounds half even, so (0.125,
        // 2) gives "0.12". Grouping is off, so 12345.5 gives "12345.5" rather than "12,345.5".
        DecimalFormat format = new DecimalFormat();
        format.setMaximumFractionDigits(maxDecimals);
        format.setGroupingUsed(false);
        return format.format(value);
    }

    public static String formatNumber(float value, int decimals) {
        return formatFloatTrimmed(value, decimals);
    }

    /** Rounds half up to the given decimals, e.g. (18.375, 2) gives 18.38. */
    public static float roundFloat(float value, int decimals) {
        float factor = (float) Math.pow(10, decimals);
        // Math.round returns an int, so a product beyond the int range is clamped: 30000000 at two
        // decimals gives 21474836.47.
        return Math.round(value * factor) / factor;
    }

    /**
     * Returns the text with decimalSeparator replaced by '.', ready for Float.parseFloat, or "" when
     * it is not a number.
     */
    public static String parseFloatSafe(String text, String decimalSeparator) {
        // Replaces every occurrence of the separator, so "5,5" with "," becomes "5.5".
        // Float.parseFloat also accepts forms such as "1e3", "NaN" or surrounding spaces, and
        // these come back with only the separator changed. Null text throws NullPointerException.
        String number = text.replace(decimalSeparator, ".");
        try {
            Float.parseFloat(number);
            return number;
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** Returns the text unchanged when it is a whole number, otherwise "". */
    public static String parseIntSafe(String text, String decimalSeparator) {
        try {
            // A leading sign is accepted, so "-3" passes, while "3.0", " 3" and numbers beyond the
            // int range give "".
            Integer.parseInt(text);
            return text;
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /**
     * Medication unit labels by unit index: units, injections, pills, mg. The same strings are
     * stored as UnitValueRecord units, so every list below returns these.
     */
    public static String[] loadUnitLabels(Context context) {
        // The index order is fixed: 0 units, 1 injections, 2 pills, 3 mg. The strings come in the
        // given context's language.
        return new String[]{context.getString(R.string.comm_units), context.getString(R.string.comm_injections),
                context.getString(R.string.comm_pills), context.getString(R.string.comm_mg)};
    }

    public static String[] getUnitLabels() {
        // Resolved through DataManager's context, so the labels follow that context's language.
        return loadUnitLabels(DataManager.getInstance().getContext());
    }

    public static String[] getUnitNames() {
        return getUnitLabels();
    }

    /** Parallel to ActivityCallbacks.INSULIN_UNIT_KEYS. */
    public static String[] getInsulinUnitLabels() {
        return getUnitLabels();
    }

    /**
     * Renumbers the entries in key order as "Ideo 0001" to "Ideo NNNN", so createEventList finds
     * every key from 1 to length(). Shorter keys sort first, so "Ideo 9999" precedes "Ideo 10000".
     */
    public static JSONObject normalizeResults(JSONObject results) throws JSONException {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = results.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        // Keys are gathered first because JSONObject's key order is not defined. The length-first
        // order puts "Ideo 2" before "Ideo 10", which a plain string sort would reverse. For keys
        // "Ideo 10", "Ideo 1" and "Ideo 2", the results become "Ideo 0001" to "Ideo 0003", holding
        // the values of 1, 2 and 10.
        Collections.sort(keys, (a, b) -> a.length() != b.length() ? a.length() - b.length() : a.compareTo(b));
        JSONObject normalized = new JSONObject();
        for (int i = 0; i < keys.size(); i++) {
            // Locale.US keeps the zero-padded digits ASCII.
            normalized.put("Ideo " + String.format(Locale.US, "%04d", i + 1), results.get(keys.get(i)));
        }
        return normalized;
    }

    public static String getLocalizedText(int resId, Context context) {
        return context.getString(resId);
    }

    /** The app's chosen language as a locale string, e.g. "en_US" (DataManager's current locale). */
    public static String getLanguageCode(Context context) {
        return DataManager.getInstance().getCurrentLocale().toString();
    }

    /** Makes lang, e.g. "de", the default locale and the locale of the context's resources. */
    public static void setAppLocale(String lang, Context context) {
        Locale locale = new Locale(lang);
        // Setting the default locale also changes what String.format and DecimalFormat in this
        // class produce.
        Locale.setDefault(locale);
        Resources resources = context.getResources();
        // A copy of the current configuration is edited so that only the locale changes;
        // updateConfiguration then applies it to this context's resources.
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    /**
     * Formats "yyyy-MM-dd'T'HH:mm:ss" as a local date and time; text in another form is returned
     * as it is.
     */
    public static String formatDateTimeLocal(String dateTime, Context context) {
        try {
            // The text is read in the device's time zone, and parse ignores anything after the
            // seconds. Null input throws NullPointerException.
            long millis = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(dateTime).getTime();
            return DateUtils.formatDateTime(context, millis, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME);
        } catch (ParseException e) {
            return dateTime;
        }
    }

    /** Plain file path of a path or file URI string, with its escapes decoded. */
    public static String getFilePath(String uriString) {
        // An escaped space such as %20 comes back as a plain space.
        return Uri.parse(uriString).getPath();
    }

    /** Stores the IMB info values in Onyx_Pref under "imbInfoCache", joined with ';'. */
    public static void saveImbInfoCache(String[] values, Context context) {
        // Values must not contain ';', since the joined text marks value boundaries with it.
        context.getSharedPreferences("Onyx_Pref", Context.MODE_PRIVATE).edit()
                .putString("imbInfoCache", TextUtils.join(";", values)).apply();
    }

    /** Screen size class: 2 for xlarge, 1 for large, 0 for smaller screens. */
    public static int getDeviceConfig(Context context) {
        // Masks out the size bits; normal, small and undefined sizes all give 0.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size == Configuration.SCREENLAYOUT_SIZE_XLARGE ? 2 : (size == Configuration.SCREENLAYOUT_SIZE_LARGE ? 1 : 0);
    }

    public static int dpToPxInt(int dp) {
        // Uses the system display density rather than a context's. Half pixels round up, so 5 dp
        // at density 1.5 gives 7.5 and then 8 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Camera display orientation in degrees for a Surface.ROTATION_* value, for a back camera
     * whose sensor is mounted at 90 degrees.
     */
    public static int getCameraRotation(int displayRotation) {
        // Surface.ROTATION_0 to ROTATION_270 are 0 to 3, so rotation 1 gives 0 degrees, 2 gives
        // 270 and 3 gives 180. Adding 360 keeps the dividend positive, because Java's % keeps the
        // sign.
        return (90 - displayRotation * 90 + 360) % 360;
    }

    /** Draws the view, at its current size, into a new bitmap. */
    public static Bitmap viewToBitmap(View view) {
        // The view must already be laid out, because a width or height of 0 makes createBitmap
        // throw.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /**
     * Box blur at a quarter of the size, scaled back to the source size. The radius is in source
     * pixels.
     */
    public static Bitmap blurBitmap(Context context, Bitmap source, float radius) {
        // A 1000 x 800 source with radius 20 is blurred at 250 x 200 with r 5. The floor of 1
        // keeps tiny sources working, and raises radius 1, which rounds to r 0, to r 1.
        int width = Math.max(1, source.getWidth() / 4);
        int height = Math.max(1, source.getHeight() / 4);
        int r = Math.max(1, Math.round(radius / 4));
        int[] pixels = new int[width * height];
        Bitmap.createScaledBitmap(source, width, height, true).getPixels(pixels, 0, width, 0, 0, width, height);
        // The horizontal pass treats each of the height rows as a line, with pixels one index
        // apart and rows width apart.
        boxBlur(pixels, width, height, r, 1, width);
        // The vertical pass runs over the row-blurred pixels, with columns as lines, pixels width
        // apart and columns one apart. Together the two passes give a square box average.
        boxBlur(pixels, height, width, r, width, 1);
        Bitmap small = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        return Bitmap.createScaledBitmap(small, source.getWidth(), source.getHeight(), true);
    }

    /** Averages each pixel with its r neighbours on each side, along lines of length pixels. */
    private static void boxBlur(int[] pixels, int length, int lines, int r, int step, int lineStep) {
        // Each line is copied out first so the averages read this pass's input, not pixels already
        // overwritten earlier in the same line.
        int[] line = new int[length];
        for (int l = 0; l < lines; l++) {
            for (int i = 0; i < length; i++) {
                line[i] = pixels[l * lineStep + i * step];
            }
            for (int i = 0; i < length; i++) {
                int a = 0, red = 0, green = 0, blue = 0, count = 0;
                // The window is clipped at the line ends, so edge pixels average fewer neighbours:
                // with r 5, pixel 0 averages 6 pixels and a middle pixel 11.
                for (int k = Math.max(0, i - r); k <= Math.min(length - 1, i + r); k++, count++) {
                    // The >>> shift keeps alpha unsigned, and the channel sums stay far below the
                    // int limit.
                    a += line[k] >>> 24;
                    red += (line[k] >> 16) & 0xff;
                    green += (line[k] >> 8) & 0xff;
                    blue += line[k] & 0xff;
                }
                // Integer division truncates each channel average before the four channels are
                // packed back into ARGB.
                pixels[l * lineStep + i * step] = (a / count) << 24 | (red / count) << 16 | (green / count) << 8 | blue / count;
            }
        }
    }

    /** Copy of the bitmap with its corners rounded by radius pixels. */
    public static Bitmap roundBitmapCorners(Bitmap bitmap, int radius) {
        Bitmap rounded = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader paints the source through the rounded rectangle. Corners outside it stay
        // transparent in the new ARGB bitmap, and anti-aliasing softens their edge.
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(rounded).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return rounded;
    }

    /**
     * Popup map for PopUpDialog from the JSON that the app setting genericName holds: every
     * top-level value as a string, and "InformationAction" (a JSON array of buttons) as buttons
     * keyed 1..n, each with the five button strings ("" when absent) and, when present, its
     * "ButtonAction" object. Missing or bad JSON gives an empty map, which PopUpDialog skips.
     */
    protected HashMap<String, Object> buildInformationPopup(Activity activity, String genericName, NativeBridge settings) {
        HashMap<String, Object> data = new HashMap<>();
        // A null bridge or an unset setting gives an empty map.
        String definition = settings == null ? null : settings.GetAppSetting(genericName);
        if (definition == null) {
            return data;
        }
        try {
            JSONObject json = new JSONObject(definition);
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                // Non-string values are stored as their JSON text. The InformationAction array is
                // stored this way too, until the button map below replaces it.
                data.put(key, json.getString(key));
            }
            JSONArray actions = json.optJSONArray("InformationAction");
            HashMap<Integer, HashMap<String, Object>> buttons = new HashMap<>();
            // Checking actions in the loop condition skips the loop when the key is missing or is
            // not an array.
            for (int i = 0; actions != null && i < actions.length(); i++) {
                JSONObject action = actions.getJSONObject(i);
                HashMap<String, Object> button = new HashMap<>();
                for (String key : BUTTON_KEYS) {
                    // optString gives "" for an absent key, so every button map always has all
                    // five keys.
                    button.put(key, action.optString(key));
                }
                // ButtonAction is kept, as a JSONObject, only when it is an object; any other type
                // is left out.
                if (action.optJSONObject("ButtonAction") != null) {
                    button.put("ButtonAction", action.getJSONObject("ButtonAction"));
                }
                // Buttons are keyed from 1 in array order.
                buttons.put(i + 1, button);
            }
            // Always put, so the map holds an empty button map when the JSON has no actions.
            data.put("InformationAction", buttons);
        } catch (JSONException e) {
            // Any bad entry, such as an action that is not an object, empties the whole map
            // instead of leaving it half filled.
            data.clear();
        }
        return data;
    }
}
