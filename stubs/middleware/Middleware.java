package middleware;

import android.content.Context;
import android.content.SharedPreferences;

import app.util.AppLogger;

/**
 * Stand-in for the app's native core (the "middleware" behind NativeBridge and the native methods
 * of EditviewActivity): keeps the app settings on the device. MainActivity hands the core's calls
 * on to it.
 */
public class Middleware {

    private static Middleware instance;
    private final Context context;
    private final SharedPreferences settings;

    private Middleware(Context context) {
        this.context = context.getApplicationContext();
        settings = this.context.getSharedPreferences("middleware_settings", Context.MODE_PRIVATE);
    }

    public static synchronized Middleware get(Context context) {
        if (instance == null) {
            instance = new Middleware(context);
        }
        return instance;
    }

    /** Loads what is stored into DataManager. */
    public void start() {
    }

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

    public void writeToFramework(String name, String value) {
    }

    public void sendDeleteToMiddleware(int type, String id, int mode) {
    }

    public void addNewItemToDB(String name, String desc) {
    }

    public boolean writeMealMark(int eventIndex, int mealMark, int mealType) {
        return false;
    }

    public void getMasterLists() {
    }

    public void logMessage(int level, String tag, int code, String message) {
        AppLogger.debug(tag, code + ": " + message);
    }

    public String GetCloudUserId() {
        return "";
    }

    public String getTranslatedStringFromMW(String label) {
        return label;
    }

    public int getCountOfFastingOfTheDay(String date) {
        return 0;
    }

    public boolean isThirdPartyExist() {
        return false;
    }

    public boolean isUserMajor() {
        return true;
    }
}
