/*
 * Routes analytics calls from the app and from AnalyticsBridge to a single AnalyticsProvider held
 * in a static field, created as an AppCenterAnalytics instance when the class loads. The three
 * sendScreenEvent overloads do the real work: one string goes to trackScreen, an id and a value go
 * to sendEventWithValue, and an id with a dimension pair goes to sendEventWithProperties.
 * sendEventWithProperties, logEvent, sendEventWithValue and logScreen are aliases that call those
 * overloads. Several paths write a debug log line under the tag "TAAG" before delegating.
 */
package app.analytics;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AnalyticsProxy {
    /**
     * Shared by every static method, so replacing this instance redirects all analytics traffic,
     * including calls that arrive through AnalyticsBridge.
     */
    private static AnalyticsProvider provider = new AppCenterAnalytics();

    public static void initialize(Application application, String server) {
        provider.initialize(application, server);
    }

    public static void addUserCountry(Context context, String country) {
        provider.addUserCountry(context, country);
    }

    public static void addUserLocale(Context context, String locale) {
        provider.addUserLocale(context, locale);
    }

    public static void addUserProperties(Context context, String key, String value) {
        Log.d("TAAG", "AnalyticsProxy.addUserProperties - " + key + ", " + value);
        provider.addUserProperty(context, key, value);
    }

    public static void enableAnalytics(Context context, boolean enable) {
        provider.enableAnalytics(context, enable);
    }

    public static void sendScreenEvent(Context context, String eventName) {
        Log.d("TAAG", "AnalyticsProxy.sendScreenEvent - " + eventName);
        provider.trackScreen(context, eventName);
    }

    public static void sendScreenEvent(Context context, String eventKeyId, String dimensionId, String dimensionValue) {
        Log.d("TAAG", "AnalyticsProxy.sendScreenEvent - " + eventKeyId + ", " + dimensionId + ", " + dimensionValue);
        provider.sendEventWithProperties(context, eventKeyId, dimensionId, dimensionValue);
    }

    public static void sendEventWithProperties(Context context, String eventKeyId, String dimensionId, String dimensionValue) {
        sendScreenEvent(context, eventKeyId, dimensionId, dimensionValue);
    }

    public static void logEvent(Context context, String eventKeyId, String dimensionId, String dimensionValue) {
        sendScreenEvent(context, eventKeyId, dimensionId, dimensionValue);
    }

    public static void sendEventWithValue(Context context, String eventId, String value) {
        sendScreenEvent(context, eventId, value);
    }

    public static void logScreen(Context context, String eventId, String value) {
        sendScreenEvent(context, eventId, value);
    }

    /**
     * Example: sendScreenEvent(ctx, "login", "ok") logs both strings, then the provider receives
     * eventId "login" and value "ok".
     */
    public static void sendScreenEvent(Context context, String eventId, String value) {
        Log.d("TAAG", "AnalyticsProxy.sendScreenEvent - " + eventId + ", " + value);
        provider.sendEventWithValue(context, eventId, value);
    }
}
